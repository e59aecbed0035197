package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the shop's servers (shop.example, shop-app.example, service.example,
 * store-app.example): an in-process HTTP server on a free loopback port, answering the app's
 * form POSTs under /application/v1/ from the state in {@link Shop}, plus the images it names,
 * the gateway page ({@link Gateway}), the news pages (all at /news, news N at /news/N) and the
 * update file.
 *
 * Use: ShopServer.start() (idempotent; returns the port and points the shop's https hosts at it
 * through {@link UrlMapping}), ShopServer.reset() before each test. The state lives in this
 * class loader's copy of the classes; under Robolectric, start, reset and read the server from
 * the test (sandbox-loaded) classes only. The copy started last is the one the app reaches.
 */
public final class ShopServer {
    private static final Map<String, String> HOST_OF = new HashMap<>();

    static {
        for (String e : new String[]{"Addresses", "details", "Categories", "LorveniaRules", "Orders"})
            HOST_OF.put(e + ".php", "shop.example");
        for (String e : new String[]{"CreditPayRequest", "Credit", "DeliveryPrice", "DeliveryTime", "EditAccount",
                "EditAddress", "Gift", "IsStoreOpen", "PayRequest", "Products", "Regions"})
            HOST_OF.put(e + ".php", "shop-app.example");
        for (String e : new String[]{"SendEntryInfo", "SendMessage", "SendVerificationCode", "SetToken", "SignIn", "SignUp"})
            HOST_OF.put(e + ".php", "service.example");
        for (String e : new String[]{"StoreTypes", "Stores", "Subcategories"})
            HOST_OF.put(e + ".php", "store-app.example");
    }

    private static HttpServer server;

    private ShopServer() {
    }

    /** Starts the server once (seeded), sets the port for the URL mapping and installs it. */
    public static synchronized int start() {
        if (server == null) {
            Shop.load();
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", ShopServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "shop-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        int port = server.getAddress().getPort();
        System.setProperty(UrlMapping.PORT, String.valueOf(port));
        UrlMapping.install();
        return port;
    }

    /** Reloads the seed state and empties the SMS list and the gateway's paid set. */
    public static synchronized void reset() {
        if (server != null)
            System.setProperty(UrlMapping.PORT, String.valueOf(server.getAddress().getPort()));
        Shop.load();
        Sms.sent.clear();
        Gateway.paidRefIds.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("X-Shop-Host");
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String text = null;
            if (path.startsWith("/application/v1/")) {
                String endpoint = path.substring("/application/v1/".length());
                if (host == null || host.equals(HOST_OF.get(endpoint)))
                    text = Shop.answer(endpoint, form);
            } else if (path.startsWith("/images/") && is(host, "shop.example")) {
                Path file = Shop.dataDir().resolve("images").resolve(path.substring("/images/".length())).normalize();
                if (file.startsWith(Shop.dataDir().resolve("images")) && Files.isRegularFile(file)) {
                    send(ex, 200, "image/png", Files.readAllBytes(file));
                    return;
                }
            } else if (path.equals("/gateway") && is(host, "shop-app.example")) {
                text = Gateway.page(form);
            } else if (path.matches("/news(/[1-9]\\d{0,8})?") && is(host, "shop.example")) {
                int n = path.equals("/news") ? 0 : Integer.parseInt(path.substring("/news/".length()));
                synchronized (Shop.LOCK) {
                    if (n <= Shop.news.size())
                        text = "<!DOCTYPE html><html lang=\"fa\" dir=\"rtl\"><head><meta charset=\"utf-8\"><title>اخبار</title></head><body>"
                                + (n == 0 ? String.join("", Shop.news) : Shop.news.get(n - 1)) + "</body></html>";
                }
            } else if (path.startsWith("/assets/app_release/StoreApp_") && is(host, "store-app.example")
                    && path.equals("/assets/app_release/StoreApp_" + Shop.version.split(",")[0] + ".apk")) {
                send(ex, 200, "application/vnd.android.package-archive", "stand-in update file".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (text == null)
                send(ex, 404, "text/plain; charset=UTF-8", ("no such page: " + host + path).getBytes(StandardCharsets.UTF_8));
            else
                send(ex, 200, "text/html; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean is(String host, String expected) {
        return host == null || host.equals(expected);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
