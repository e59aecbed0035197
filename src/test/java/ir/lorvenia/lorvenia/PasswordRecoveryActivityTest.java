/*
 * Tests the password recovery screen, which has the server send a user's sign-in details by SMS to
 * their phone. send fills the phone field and taps recover. The tests then read Sms, the dialogs
 * and the toasts to see what was sent and shown, including both the app's and the server's daily
 * send limits.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import shopserver.Sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PasswordRecoveryActivityTest extends ShopTest {

    static final String PHONE = "09120000001";

    @Test
    public void entryInfoIsSentToTheUsersPhone() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.forgot_password_button).performClick();
        // The recovery screen is built from the intent the sign-in screen started, as the app
        // would open it.
        PasswordRecoveryActivity recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class, waitForStarted()).setup().get();
        send(recovery, PHONE);
        waitFor(recovery::isFinishing);
        String sms = Sms.lastTo(PHONE);
        // The SMS carries the seeded user's name and password.
        assertTrue(sms.contains("testuser") && sms.contains("test1234"));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneChecksStopBadNumbers() {
        PasswordRecoveryActivity recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class).setup().get();
        EditText phone = recovery.findViewById(R.id.phone_number_input);
        // An empty number and two ten-digit ones, one without the leading 0 and one cut short, are
        // each refused.
        for (String bad : new String[]{"", "9120000001", "0912000000"}) {
            // Clearing the error first means each assertNotNull proves that this send set it anew.
            phone.setError(null);
            send(recovery, bad);
            assertNotNull(phone.getError());
        }
        // the toast shows what the field shows
        assertEquals(phone.getError().toString(), ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
        // Bad numbers never reach the server: no dialog is shown and no SMS is sent.
        assertEquals(0, Sms.sent.size());
    }

    @Test
    public void entryInfoIsSentAtMostFiveTimesADay() {
        for (int i = 1; i <= 5; i++) {
            int sends = i;
            send(Robolectric.buildActivity(PasswordRecoveryActivity.class).setup().get(), PHONE);
            // Each send is waited for before the next, so the count after five sends is exactly
            // five.
            waitFor(() -> Sms.sent.size() == sends);
        }
        AlertDialog before = dialog();
        send(Robolectric.buildActivity(PasswordRecoveryActivity.class).setup().get(), PHONE);
        // The sixth send is stopped by the app itself, which keeps its own count in the
        // preferences cleared below.
        assertEquals(text(R.string.entry_info_send_limit_description), waitForAnswer(before));
        assertEquals(5, Sms.sent.size());
        // with the app's data cleared, the server's own limit answers, shown as it says it
        app().getSharedPreferences("send entry info check", Context.MODE_PRIVATE).edit().clear().commit();
        before = dialog();
        send(Robolectric.buildActivity(PasswordRecoveryActivity.class).setup().get(), PHONE);
        assertEquals("امروز بیشتر از 5 بار نمی توانید اطلاعات ورود بگیرید.", waitForAnswer(before));
        assertEquals(5, Sms.sent.size());
    }

    @Test
    public void unknownPhoneIsShown() {
        PasswordRecoveryActivity recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class).setup().get();
        send(recovery, "09129999999");
        assertEquals(text(R.string.dialog_phone_number_not_exist), waitForAnswer(dialog()));
        assertEquals("", ((EditText) recovery.findViewById(R.id.phone_number_input)).getText().toString());
        // For an unknown number the dialog is shown, the field is emptied and nothing is sent.
        assertEquals(0, Sms.sent.size());
    }

    @Test
    public void anUnreadableAnswerEndsTheWait() throws Exception {
        PasswordRecoveryActivity recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class).setup().get();
        serverAnswers("<html><body>Service Unavailable</body></html>");
        send(recovery, PHONE);
        // An HTML page in place of the answer closes the loading dialog with an error toast and
        // leaves the screen open for another try.
        assertEquals(text(R.string.dialog_an_error_has_occur), toastWhenClosed(dialog()));
        assertFalse(recovery.isFinishing());
    }

    static void send(PasswordRecoveryActivity recovery, String phone) {
        ((EditText) recovery.findViewById(R.id.phone_number_input)).setText(phone);
        recovery.findViewById(R.id.recovery_button).performClick();
    }
}
