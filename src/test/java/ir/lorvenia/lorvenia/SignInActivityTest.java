package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import shopserver.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInActivityTest extends ShopTest {

    @Test
    public void signsInAndOpensMain() {
        // The token is saved under "new token" before the tap, so the final check can find it on
        // the server's testuser record after a successful sign-in.
        app().getSharedPreferences("fcm token", Context.MODE_PRIVATE).edit().putString("new token", "token-1").commit();
        SignInActivity signIn = type("testuser", "test1234");
        signIn.findViewById(R.id.sign_in_button).performClick();
        Intent main = waitForStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("testuser", main.getStringExtra("username"));
        // 09120000001 is the phone number the server holds for testuser, and it must reach
        // MainActivity as the "phone number" extra.
        assertEquals("09120000001", main.getStringExtra("phone number"));
        assertTrue(signIn.isFinishing());
        // A successful sign-in keeps the password in the "sign in data" preferences.
        assertEquals("test1234", app().getSharedPreferences("sign in data", Context.MODE_PRIVATE).getString("password", null));
        synchronized (Shop.LOCK) {
            assertEquals("token-1", Shop.users.get("testuser").token);
        }
    }

    @Test
    public void linksOpenPasswordRecoveryAndSignUp() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.forgot_password_button).performClick();
        // Each check takes the next started intent, so the second check sees only the sign-up
        // launch.
        assertEquals(PasswordRecoveryActivity.class.getName(), waitForStarted().getComponent().getClassName());
        signIn.findViewById(R.id.sign_up_button).performClick();
        assertEquals(SignUpActivity.class.getName(), waitForStarted().getComponent().getClassName());
    }

    @Test
    public void emptyPasswordAndBadCharacterAreShownAndNothingIsSent() {
        SignInActivity signIn = type("testuser", "");
        signIn.findViewById(R.id.sign_in_button).performClick();
        EditText password = signIn.findViewById(R.id.password_input);
        // A tap with an empty password sets an error on the field itself instead of sending
        // anything.
        assertEquals("این مورد باید پر شود.", password.getError().toString());
        // A space is not an allowed character, and setting the text alone already replaces the
        // error, before any tap.
        password.setText("test 1234");
        assertEquals("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.",
                password.getError().toString());
        signIn.findViewById(R.id.sign_in_button).performClick();
        // No dialog at all shows that neither tap sent a request.
        assertNull(dialog());
    }

    @Test
    public void serverRefusalsAreShown() {
        SignInActivity signIn = type("nobody", "test1234");
        signIn.findViewById(R.id.sign_in_button).performClick();
        // An unknown username gets its own refusal text in the answer dialog.
        assertEquals("حسابی با این نام وجود ندارد!", waitForAnswer(dialog()));
        // The neutral button closes the first answer before the second try.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ((EditText) signIn.findViewById(R.id.username_input)).setText("testuser");
        ((EditText) signIn.findViewById(R.id.password_input)).setText("wrong");
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertEquals("نام کاربری یا گذرواژه اشتباه است!", waitForAnswer(dialog()));
        // A refused sign-in starts no activity and saves no username.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(app().getSharedPreferences("sign in data", Context.MODE_PRIVATE).getString("username", null));
    }

    @Test
    public void aRefusalWithoutPhoneNumberIsShownAndAnUnreadableAnswerEndsTheWait() throws Exception {
        SignInActivity signIn = type("testuser", "wrong");
        // The faked answer has success false and a message but no phone number, and it must still
        // map to the wrong-password text.
        serverAnswers("{\"success\":false,\"message\":\"the password is incorrect\"}");
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertEquals("نام کاربری یا گذرواژه اشتباه است!", waitForAnswer(dialog()));
        // An HTML page cannot be read as an answer, yet the wait must end, with the general error
        // shown as a toast once the dialog closes.
        serverAnswers("<html><body>Service Unavailable</body></html>");
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertEquals(text(R.string.dialog_an_error_has_occur), toastWhenClosed(dialog()));
    }

    /**
     * Builds a fresh, fully set-up SignInActivity and types both fields without tapping anything,
     * so each caller chooses which button to press.
     */
    static SignInActivity type(String username, String password) {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.username_input)).setText(username);
        ((EditText) signIn.findViewById(R.id.password_input)).setText(password);
        return signIn;
    }
}
