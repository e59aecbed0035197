/*
 * Checks where SplashActivity sends the user. Saved sign-in data that the server accepts leads to
 * MainActivity, with the launch extras passed on. Otherwise the intro or the sign-in screen opens.
 * When the server cannot be reached, a dialog appears whose retry signs in once the server is up.
 * launch builds the activity and returns the next started intent.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import shopserver.Shop;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;

public class SplashActivityTest extends ShopTest {

    @Test
    public void signedInUserIsSignedInAgainAndOpensMainWithAction() {
        signedIn("testuser", "test1234");
        // The "action" extra given to the splash must reach MainActivity unchanged.
        Robolectric.buildActivity(SplashActivity.class,
                new Intent(app(), SplashActivity.class).putExtra("action", "check-order")).setup();
        Intent main = waitForStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("testuser", main.getStringExtra("username"));
        assertEquals("09120000001", main.getStringExtra("phone number"));
        assertEquals("check-order", main.getStringExtra("action"));
    }

    @Test
    public void firstLaunchSignedOutAndRefusedAreRouted() {
        // With fresh preferences the intro has not been shown yet.
        assertEquals(IntroSliderActivity.class.getName(), launch().getComponent().getClassName());
        app().getSharedPreferences("intro data", Context.MODE_PRIVATE).edit().putBoolean("intro showed", true).commit();
        assertEquals(SignInActivity.class.getName(), launch().getComponent().getClassName());
        // Saved data with a password the server rejects also ends on the sign-in screen.
        signedIn("testuser", "changed");
        assertEquals(SignInActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void networkErrorOffersRetryWhichSignsInWithTheSavedTokens() throws IOException {
        signedIn("testuser", "test1234");
        // Both an old and a new token are saved; after the retry, the server and the "token"
        // preference must both hold the new one.
        app().getSharedPreferences("fcm token", Context.MODE_PRIVATE).edit().putString("token", "old")
                .putString("new token", "fresh").commit();
        // Port 0 lets the system pick a free port. The try closes the socket, which leaves
        // shopserver.port pointing at a port nothing listens on.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("shopserver.port", String.valueOf(closed.getLocalPort()));
        }
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(text(R.string.dialog_internet_connection_error), waitForDialog(null));
        // The server is started only after the error shows, so the retry is the first request that
        // can succeed.
        ShopServer.start();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(MainActivity.class.getName(), waitForStarted().getComponent().getClassName());
        synchronized (Shop.LOCK) {
            assertEquals("fresh", Shop.users.get("testuser").token);
        }
        assertEquals("fresh", app().getSharedPreferences("fcm token", Context.MODE_PRIVATE).getString("token", null));
    }

    static Intent launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return waitForStarted();
    }
}
