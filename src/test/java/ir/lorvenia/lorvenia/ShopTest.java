package ir.lorvenia.lorvenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.CacheDispatcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What every test here shares: the shop server stand-in, fresh for each test, and waiting for its answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {

    private static HttpServer outOfForm;
    private static volatile byte[] outOfFormAnswer;
    private long queuesBefore;

    @Before
    public void startShopServer() {
        ShopServer.start();
        ShopServer.reset();
        queuesBefore = requestQueues();
    }

    /** The app keeps one request queue: a test may start it, never a second one. */
    @After
    public void noSecondRequestQueueStarted() {
        assertTrue("request queues started: " + (requestQueues() - queuesBefore), requestQueues() - queuesBefore <= 1);
    }

    private static long requestQueues() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count();
    }

    /** Until the next test, the shop's hosts answer every request with body, as a server out of order would. */
    static synchronized void serverAnswers(String body) throws IOException {
        outOfFormAnswer = body.getBytes(StandardCharsets.UTF_8);
        if (outOfForm == null) {
            outOfForm = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            outOfForm.createContext("/", ex -> {
                ex.sendResponseHeaders(200, outOfFormAnswer.length == 0 ? -1 : outOfFormAnswer.length);
                ex.getResponseBody().write(outOfFormAnswer);
                ex.close();
            });
            // As in ShopServer: a daemon starter gives the server's thread its daemon flag.
            Thread starter = new Thread(outOfForm::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        System.setProperty("shopserver.port", String.valueOf(outOfForm.getAddress().getPort()));
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (where Volley delivers the server's answers) until done holds. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for a dialog other than the one shown before and gives its message. */
    static String waitForDialog(AlertDialog before) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return dialogMessage();
    }

    static String waitForDialog() {
        return waitForDialog(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Waits for a dialog other than before that is not a "loading" ProgressDialog, and gives its message. */
    static String waitForAnswer(AlertDialog before) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return dialogMessage();
    }

    /** Waits for the waiting dialog to close and gives the toast shown then. */
    static String toastWhenClosed(AlertDialog waiting) {
        waitFor(() -> !waiting.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    static String dialogMessage() {
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The next activity the app started, waiting for it if the server has still to answer. */
    static Intent waitForStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** As after the intro and a sign-in: the preferences SplashActivity routes by. */
    static void signedIn(String username, String password) {
        app().getSharedPreferences("intro data", Context.MODE_PRIVATE).edit().putBoolean("intro showed", true).commit();
        app().getSharedPreferences("sign in data", Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("password", password).commit();
    }

    /** The main screen as SplashActivity opens it for the seeded test user, signed in. */
    static MainActivity startMain() {
        signedIn("testuser", "test1234");
        return Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)
                .putExtra("username", "testuser").putExtra("phone number", "09120000001")).setup().get();
    }

    static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Picks item in the spinner as a user would, once the server has filled it: once, since
     * Robolectric's setSelection(int) tells the listener twice and a doubled region request can
     * reset the next level.
     */
    static void choose(Spinner spinner, String item) {
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < spinner.getCount(); i++)
                if (spinner.getItemAtPosition(i).equals(item))
                    at[0] = i;
            return at[0] >= 0;
        });
        spinner.setSelection(at[0], false);
        waitFor(() -> spinner.getSelectedItem().equals(item));
    }

    static String text(int string) {
        return app().getString(string);
    }

    /** The row of list that shows text, waiting for the server's answer to fill the list. */
    static View row(RecyclerView list, String text) {
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (shows(list.getChildAt(i), text))
                    found[0] = list.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString().equals(text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
