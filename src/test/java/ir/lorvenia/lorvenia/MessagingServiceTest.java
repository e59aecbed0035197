/*
 * Tests the push messaging service. receive builds a RemoteMessage with a notification payload and
 * an optional action, and hands it to onMessageReceived. tap sends the posted notification's
 * content intent, follows SplashActivity into MainActivity and returns it, so each test checks
 * where the action leads. openedNewsUrl builds the NewsActivity that MainActivity started and
 * reads the URL its WebView loaded. The token test checks that onNewToken only keeps a token while
 * signed out and syncs it once signed in.
 */
package ir.lorvenia.lorvenia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import shopserver.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagingServiceTest extends ShopTest {

    @Test
    public void notificationIsPostedAndItsTapOpensTheOrdersPage() {
        signedIn("testuser", "test1234");
        Notification notification = receive("check-order");
        assertEquals("سفارش شما", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("سفارش شما ارسال شد.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        MainActivity main = tap(notification);
        assertEquals(View.VISIBLE, main.findViewById(R.id.orders_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_layout).getVisibility());
    }

    @Test
    public void notificationActionsOpenWalletNewsOrJustTheApp() {
        signedIn("testuser", "test1234");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The check-credit action must open the wallet section.
        MainActivity main = tap(receive(service, "check-credit"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.wallet_layout).getVisibility());

        tap(receive(service, "news-3"));
        // A news action carries its item number, and that number selects the page loaded.
        assertEquals("https://shop.example/news/3", openedNewsUrl());

        // A later message without data gives no action, though the same service had one before.
        main = tap(receive(service, null));
        assertFalse(main.getIntent().hasExtra("action"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
    }

    @Test
    public void theNotificationThatShowsOpensItsOwnMessagesNewsPage() throws IOException {
        signedIn("testuser", "test1234");
        receive("check-order");
        // The second message replaces the first in the one posted notification, and tapping it
        // must carry news-2.
        assertEquals("news-2", tap(receive("news-2")).getIntent().getStringExtra("action"));
        String url = openedNewsUrl();
        assertEquals("https://shop.example/news/2", url);
        // Fetches the page itself and checks that it holds this news item's content and not
        // another's.
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("کارت هدیه"));
            assertFalse(html.contains("آغاز به کار"));
        }
    }

    @Test
    public void newTokenIsStoredAndSentOnlyWhenSignedIn() {
        SharedPreferences tokens = app().getSharedPreferences("fcm token", Context.MODE_PRIVATE);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // While signed out, the token is only kept under "new token" and marked as not synced.
        service.onNewToken("token-1");
        assertEquals("token-1", tokens.getString("new token", null));
        assertFalse(tokens.getBoolean("is token synced with server", true));

        signedIn("testuser", "test1234");
        // When signed in, the sync runs in the background. Once it is done the token moves to the
        // "token" key, "new token" is removed, and the server's user holds the token.
        service.onNewToken("token-2");
        waitFor(() -> tokens.getBoolean("is token synced with server", false));
        assertEquals("token-2", tokens.getString("token", null));
        assertFalse(tokens.contains("new token"));
        synchronized (Shop.LOCK) {
            assertEquals("token-2", Shop.users.get("testuser").token);
        }
    }

    /** The service gets a message with a notification (and the action, if any) and posts it. */
    private static Notification receive(String action) {
        return receive(Robolectric.buildService(MyFirebaseMessagingService.class).create().get(), action);
    }

    private static Notification receive(MyFirebaseMessagingService service, String action) {
        Bundle bundle = new Bundle();
        // "gcm.n.e" set to "1" marks the bundle as carrying a notification, which the Firebase
        // library reads together with the title and body keys.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "سفارش شما");
        bundle.putString("gcm.n.body", "سفارش شما ارسال شد.");
        if (action != null)
            bundle.putString("action", action);
        service.onMessageReceived(new RemoteMessage(bundle));
        List<Notification> posted = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one posted notification is expected every time, so each new message must replace
        // any earlier one rather than add to it.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /** Opens the NewsActivity that MainActivity has just started and gives the page it loads. */
    private static String openedNewsUrl() {
        Intent news = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        NewsActivity page = Robolectric.buildActivity(NewsActivity.class, news).setup().get();
        return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /** Taps the notification: SplashActivity signs in again and gives MainActivity the action. */
    private static MainActivity tap(Notification notification) {
        // The notification must cancel itself when tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        try {
            notification.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Intent open = waitForStarted();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, open).setup();
        Intent main = waitForStarted();
        // SplashActivity must pass the action through unchanged, including its absence, where both
        // values are null.
        assertEquals(open.getStringExtra("action"), main.getStringExtra("action"));
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }
}
