package shopserver;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;

/**
 * Stand-in for the shop's hosts on the network: a JVM-wide "https" handler that sends the shop's
 * four hosts to the stub server at http://127.0.0.1:port (the port is read from the System
 * property shopserver.port on every connection, so a handler made in one class loader finds a
 * server started in another). Other https hosts keep the JDK's own handler; other protocols keep
 * the JDK defaults. The original host goes along in the header X-Shop-Host.
 */
final class UrlMapping implements URLStreamHandlerFactory {
    static final String PORT = "shopserver.port";
    static final String INSTALLED = "shopserver.urlmapping";
    static final Set<String> HOSTS = Set.of("shop.example", "shop-app.example", "service.example", "store-app.example");

    // Made before the factory is set, so it holds the JDK's https handler; new URL(jdkHttps, spec)
    // inherits that handler for any https spec.
    private final URL jdkHttps;

    private UrlMapping(URL jdkHttps) {
        this.jdkHttps = jdkHttps;
    }

    /** Once per JVM: URL.setURLStreamHandlerFactory may be called only once. */
    static synchronized void install() {
        if (System.getProperty(INSTALLED) != null)
            return;
        try {
            URL.setURLStreamHandlerFactory(new UrlMapping(new URL("https://localhost/")));
        } catch (Error alreadySet) {
            // Set before by a copy of this class from another class loader, or by someone else.
            try {
                if (new URL("https://shop.example/").openConnection() instanceof HttpsURLConnection)
                    throw new IllegalStateException("another URL stream handler factory is set", alreadySet);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(INSTALLED, "true");
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!protocol.equals("https"))
            return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return openConnection(u, null);
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                if (!HOSTS.contains(u.getHost())) {
                    URL real = new URL(jdkHttps, u.toExternalForm());
                    return proxy == null ? real.openConnection() : real.openConnection(proxy);
                }
                String port = System.getProperty(PORT);
                if (port == null)
                    throw new IOException("shop server stand-in is not started");
                URLConnection c = new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile())
                        .openConnection(Proxy.NO_PROXY);
                c.setRequestProperty("X-Shop-Host", u.getHost());
                return c;
            }
        };
    }
}
