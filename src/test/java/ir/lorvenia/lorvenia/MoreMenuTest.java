/*
 * Covers the pages reached from the main page's more menu and news button: news with back and
 * reload, about with the version, update check and rules, social links, contact messages, and the
 * update page. It also checks how these pages react to failed or unreadable server answers. open
 * builds whichever activity MainActivity started after checking its class. request fakes the
 * WebResourceRequest that a WebView client receives. Server state, such as the version or the
 * stored messages, is read and changed under Shop.LOCK.
 */
package ir.lorvenia.lorvenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import shopserver.Shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreMenuTest extends ShopTest {

    @Test
    public void newsOpensTheNewsPageWithBackAndReload() {
        MainActivity main = startMain();
        main.findViewById(R.id.news_button).performClick();
        NewsActivity news = open(main, NewsActivity.class);
        ShadowWebView web = shadowOf((WebView) news.findViewById(R.id.web_view));
        assertEquals("https://shop.example/news", web.getLastLoadedUrl());
        news.findViewById(R.id.return_button).performClick();
        // With no history, return only toasts. Once the shadow WebView reports it can go back, the
        // same tap calls goBack exactly once.
        assertEquals("صفحه ای برای بازگشت وجود ندارد!", ShadowToast.getTextOfLatestToast());
        web.setCanGoBack(true);
        news.findViewById(R.id.return_button).performClick();
        assertEquals(1, web.getGoBackInvocations());
        news.findViewById(R.id.reload_button).performClick();
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void aboutShowsTheVersionChecksForUpdatesAndOpensTheRules() {
        MainActivity main = startMain();
        main.findViewById(R.id.more_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.options_layout).getVisibility());
        main.findViewById(R.id.about_button).performClick();
        AboutActivity about = open(main, AboutActivity.class);
        assertEquals("نسخه 1.0", textOf(about, R.id.version_text));
        about.findViewById(R.id.update_button).performClick();
        // With the server's first version answer, the check opens UpdateActivity.
        assertEquals(UpdateActivity.class.getName(), waitForStarted().getComponent().getClassName());

        synchronized (Shop.LOCK) {
            // Once the server's version answer is changed, the same tap must show the up-to-date
            // dialog instead.
            Shop.version = "1,1.0,8";
        }
        AlertDialog before = dialog();
        about.findViewById(R.id.update_button).performClick();
        assertEquals(text(R.string.dialog_app_is_up_to_date), waitForAnswer(before));
        about.findViewById(R.id.rules_button).performClick();
        // The rules page is the next activity started from about, not from main.
        assertEquals(RulesActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void socialMediasOpenTheirPages() {
        MainActivity main = startMain();
        main.findViewById(R.id.more_button).performClick();
        main.findViewById(R.id.our_social_medias_button).performClick();
        SocialMediasActivity social = open(main, SocialMediasActivity.class);
        social.findViewById(R.id.instagram_button).performClick();
        Intent page = shadowOf(social).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(text(R.string.social_media_instagram_url), page.getDataString());
    }

    @Test
    public void contactUsSendsSignedAndIncognitoMessages() {
        MainActivity main = startMain();
        main.findViewById(R.id.more_button).performClick();
        main.findViewById(R.id.contact_with_us_button).performClick();
        Intent contact = shadowOf(main).getNextStartedActivity();
        ContactWithUsActivity signed = Robolectric.buildActivity(ContactWithUsActivity.class, contact).setup().get();
        signed.findViewById(R.id.send_message_button).performClick();
        // An empty message is refused with a toast.
        assertEquals("متن پیام نمی تواند خالی باشد!", ShadowToast.getTextOfLatestToast());
        ((EditText) signed.findViewById(R.id.message_text_input)).setText("ارسال سریع بود.");
        signed.findViewById(R.id.send_message_button).performClick();
        // Sending runs in the background, and the activity finishes after the send succeeds.
        waitFor(signed::isFinishing);
        assertEquals("پیام شما با موفقیت برای ما ارسال شد!", ShadowToast.getTextOfLatestToast());

        // A second activity is built from the same intent. With the incognito switch on, its
        // message is stored under "incognito" instead of the username.
        ContactWithUsActivity incognito = Robolectric.buildActivity(ContactWithUsActivity.class, contact).setup().get();
        ((SwitchCompat) incognito.findViewById(R.id.send_incognito_message_switch)).setChecked(true);
        ((EditText) incognito.findViewById(R.id.message_text_input)).setText("پیشنهادی دارم.");
        incognito.findViewById(R.id.send_message_button).performClick();
        waitFor(incognito::isFinishing);
        synchronized (Shop.LOCK) {
            // The server keeps messages in arrival order as sender and text pairs.
            assertEquals(2, Shop.messages.size());
            assertArrayEquals(new String[]{"testuser", "ارسال سریع بود."}, Shop.messages.get(0));
            assertArrayEquals(new String[]{"incognito", "پیشنهادی دارم."}, Shop.messages.get(1));
        }
    }

    @Test
    public void updateShowsTheLatestVersionAndItsDownloadLink() throws IOException {
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        TextView latest = update.findViewById(R.id.latest_version_text);
        // The latest version arrives asynchronously, so the test waits for its text.
        waitFor(() -> latest.getText().toString().equals("جدیدترین نسخه : 1.1"));
        assertEquals("نسخه فعلی : 1.0", textOf(update, R.id.app_version_text));
        assertEquals("حجم : 8 مگابایت", textOf(update, R.id.latest_version_size_text));
        update.findViewById(R.id.download_latest_version_button).performClick();
        Intent download = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://store-app.example/assets/app_release/StoreApp_2.apk", download.getDataString());
        // The download link is fetched as well, so the test fails unless it serves a non-empty
        // file with status 200.
        HttpURLConnection file = (HttpURLConnection) new URL(download.getDataString()).openConnection();
        assertEquals(200, file.getResponseCode());
        try (InputStream in = file.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).length() > 0);
        }
    }

    @Test
    public void newsAsksToRetryWhenThePageFailsNotWhenAnImageOnItFails() {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        WebView web = news.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A failed sub-resource such as an image must raise no dialog. Only a failure of the main
        // frame asks to retry.
        client.onReceivedError(web, request("https://shop.example/news/logo.png", false), null);
        assertNull(dialog());
        client.onReceivedError(web, request("https://shop.example/news", true), null);
        assertEquals(text(R.string.dialog_internet_connection_error), dialogMessage());
    }

    @Test
    public void anUnreadableVersionAnswerEndsTheWaitWithAMessage() throws IOException {
        // An answer the app cannot read must end in the general error message on the about page
        // and on the update page alike.
        serverAnswers("<html><body>Service Unavailable</body></html>");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.update_button).performClick();
        assertEquals(text(R.string.dialog_an_error_has_occur), toastWhenClosed(dialog()));
        // The earlier toast is cleared so that the update page's own message is the one checked.
        ShadowToast.reset();
        Robolectric.buildActivity(UpdateActivity.class).setup();
        assertEquals(text(R.string.dialog_an_error_has_occur), toastWhenClosed(dialog()));
    }

    @Test
    public void anUnreadableAnswerToAMessageEndsTheWaitWithAMessage() throws IOException {
        serverAnswers("<html><body>Service Unavailable</body></html>");
        // The intent carries a username extra so that the message is sent as a signed-in user.
        ContactWithUsActivity contact = Robolectric.buildActivity(ContactWithUsActivity.class,
                new Intent().putExtra("username", "testuser")).setup().get();
        ((EditText) contact.findViewById(R.id.message_text_input)).setText("ارسال سریع بود.");
        contact.findViewById(R.id.send_message_button).performClick();
        assertEquals(text(R.string.dialog_an_error_has_occur), toastWhenClosed(dialog()));
    }

    /** What the WebView hands its client for url: the page itself (mainFrame) or a part of it. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A dynamic proxy answers isForMainFrame and getUrl. Every other method returns null,
        // which throws NullPointerException for a primitive return such as hasGesture.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame")
                        ? mainFrame : method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    /** Builds the activity main has just started, checking it is of the given class. */
    private static <T extends Activity> T open(MainActivity main, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // opened only once.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }
}
