package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import shopserver.Shop;
import shopserver.Sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpActivityTest extends ShopTest {

    static final String PHONE = "09123456789";
    /**
     * The placeholder each region spinner shows first; it leads every expected items string.
     */
    static final String CHOOSE = "انتخاب کنید";

    @Test
    public void newUserSignsUpAndOpensMain() {
        SignUpActivity signUp = start();
        fill(signUp, "newuser", PHONE);
        // confirm has already tapped OK, so the text read here is what the box showed: it must
        // name the user, the phone and the full address.
        String asked = ((TextView) confirm(signUp).findViewById(android.R.id.message)).getText().toString();
        assertTrue(asked.contains("newuser") && asked.contains(PHONE) && asked.contains("تهران، تهران، ونک، خیابان ولیعصر پلاک 5"));
        Intent main = waitForStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("newuser", main.getStringExtra("username"));
        assertEquals(PHONE, main.getStringExtra("phone number"));
        synchronized (Shop.LOCK) {
            Shop.User user = Shop.users.get("newuser");
            assertEquals("pass1234", user.password);
            assertEquals(PHONE, user.phone);
            // With the introducer field left empty, the server record holds the marker "no
            // introducer".
            assertEquals("no introducer", user.introducer);
            // The four address parts are joined with slashes only to compare them in one
            // assertion.
            assertEquals("تهران/تهران/ونک/خیابان ولیعصر پلاک 5", user.addresses.get(0).province + "/"
                    + user.addresses.get(0).city + "/" + user.addresses.get(0).area + "/" + user.addresses.get(0).location);
        }
        // A successful sign-up saves the username and the password in the "sign in data"
        // preferences.
        assertEquals("newuser", app().getSharedPreferences("sign in data", Context.MODE_PRIVATE).getString("username", null));
        assertEquals("pass1234", app().getSharedPreferences("sign in data", Context.MODE_PRIVATE).getString("password", null));
    }

    @Test
    public void regionSpinnersCascadeFromPlaceholders() {
        SignUpActivity signUp = start();
        Spinner province = signUp.findViewById(R.id.choose_province_spinner);
        Spinner city = signUp.findViewById(R.id.choose_city_spinner);
        Spinner area = signUp.findViewById(R.id.choose_area_spinner);
        // Only the province list is sure to be ready when start returns; the city and area lists
        // are awaited.
        assertEquals(CHOOSE + ",تهران,البرز", items(province));
        waitFor(() -> items(city).equals(CHOOSE) && items(area).equals(CHOOSE));
        choose(province, "البرز");
        // Picking a province reloads the city list, here with one city after the placeholder.
        waitFor(() -> items(city).equals(CHOOSE + ",کرج"));
        choose(city, "کرج");
        waitFor(() -> items(area).equals(CHOOSE + ",عظیمیه,گوهردشت"));
        // Going back to the placeholder cuts both lower lists back to the placeholder alone.
        choose(province, CHOOSE);
        waitFor(() -> items(city).equals(CHOOSE) && items(area).equals(CHOOSE));
    }

    @Test
    public void badCharacterInUsernameIsShownAndNothingIsSent() {
        SignUpActivity signUp = start();
        fill(signUp, "new user", PHONE);
        // The code dialog is kept so that assertSame can show the tap opened no confirm box and
        // sent nothing.
        AlertDialog before = dialog();
        signUp.findViewById(R.id.sign_up_button).performClick();
        // A bad username gets both a toast and an error on the field.
        assertEquals("در نام کاربری فقط از حروف گفته شده می توانید استفاده کنید!", ShadowToast.getTextOfLatestToast());
        assertEquals("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.",
                ((EditText) signUp.findViewById(R.id.username_input)).getError().toString());
        assertSame(before, dialog());
    }

    @Test
    public void verificationCodeIsSentAtMostFiveTimesADay() {
        SignUpActivity signUp = start();
        ((EditText) signUp.findViewById(R.id.phone_number_input)).setText(PHONE);
        // Typing the phone alone opens the dialog that asks to send the code.
        assertEquals(signUp.getString(R.string.dialog_we_will_send_you_a_code, PHONE), dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> Sms.sent.size() == 1);
        View resend = signUp.findViewById(R.id.resend_code_button);
        assertEquals(View.VISIBLE, resend.getVisibility());
        // Sends two to five come from the resend button. sends copies i because the lambda needs
        // an effectively final value, and each round also waits for the dialog to close before the
        // next tap.
        for (int i = 2; i <= 5; i++) {
            int sends = i;
            resend.performClick();
            waitFor(() -> Sms.sent.size() == sends && !dialog().isShowing());
        }
        AlertDialog before = dialog();
        // The sixth request is answered with the limit text, and the count stays at five.
        resend.performClick();
        assertEquals(text(R.string.verification_send_limit_description), waitForAnswer(before));
        assertEquals(5, Sms.sent.size());
    }

    @Test
    public void serverMessagesAreShown() {
        SignUpActivity signUp = start();
        EditText phone = signUp.findViewById(R.id.phone_number_input);
        // 09120000001 already belongs to testuser, so the code request is refused, the field is
        // cleared and no SMS goes to that number.
        phone.setText("09120000001");
        AlertDialog before = dialog();
        before.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(text(R.string.dialog_phone_number_already_exist), waitForAnswer(before));
        assertEquals("", phone.getText().toString());
        assertNull(Sms.lastTo("09120000001"));
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // testuser is taken, so the first confirm is refused on the username.
        fill(signUp, "testuser", PHONE);
        assertEquals("این نام کاربری قبلا گرفته شده است!", waitForAnswer(confirm(signUp)));
        ((EditText) signUp.findViewById(R.id.username_input)).setText("newuser");
        EditText code = signUp.findViewById(R.id.verification_code_input);
        String sent = code.getText().toString();
        // The wrong code only has to differ from the sent one: if the SMS code is 000000 the test
        // types 000001, otherwise it types 000000.
        code.setText(sent.equals("000000") ? "000001" : "000000");
        assertEquals("کد تاییدی که وارد کردید، اشتباه است.", waitForAnswer(confirm(signUp)));
        code.setText(sent);
        ((EditText) signUp.findViewById(R.id.introducer_input)).setText("nobody");
        assertEquals("معرفی با این نام کاربری وجود ندارد.", waitForAnswer(confirm(signUp)));
        // None of the three refusals created the account.
        synchronized (Shop.LOCK) {
            assertFalse(Shop.users.containsKey("newuser"));
        }
    }

    @Test
    public void unreadableAnswersToACodeAndToTheSignUpEndTheWait() throws Exception {
        SignUpActivity signUp = start();
        fill(signUp, "newuser", PHONE);
        // From here the server answers with an HTML page, so both the resend and the sign-up get
        // an answer that cannot be read.
        serverAnswers("<html><body>Service Unavailable</body></html>");
        signUp.findViewById(R.id.resend_code_button).performClick();
        assertEquals(text(R.string.dialog_an_error_has_occur), toastWhenClosed(dialog()));
        confirm(signUp);
        assertEquals(text(R.string.dialog_an_error_has_occur), toastWhenClosed(dialog()));
        // The failed sign-up leaves the activity open.
        assertFalse(signUp.isFinishing());
    }

    /**
     * Waits until the province spinner holds more than its placeholder, which shows the province
     * list has arrived.
     */
    static SignUpActivity start() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        waitFor(() -> ((Spinner) signUp.findViewById(R.id.choose_province_spinner)).getCount() > 1);
        return signUp;
    }

    /** Types every field as a user would: the phone asks for a code, the SMS gives it, the spinners cascade. */
    static void fill(SignUpActivity signUp, String username, String phone) {
        ((EditText) signUp.findViewById(R.id.username_input)).setText(username);
        ((EditText) signUp.findViewById(R.id.password_input)).setText("pass1234");
        ((EditText) signUp.findViewById(R.id.phone_number_input)).setText(phone);
        // Taps OK on the send-code dialog that typing the phone opened.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for Sms.lastTo to give a message for this phone; only its digits are then typed as
        // the code, so "code: 123456" becomes 123456.
        waitFor(() -> Sms.lastTo(phone) != null);
        ((EditText) signUp.findViewById(R.id.verification_code_input)).setText(Sms.lastTo(phone).replaceAll("\\D", ""));
        Spinner province = signUp.findViewById(R.id.choose_province_spinner);
        Spinner city = signUp.findViewById(R.id.choose_city_spinner);
        Spinner area = signUp.findViewById(R.id.choose_area_spinner);
        choose(province, "تهران");
        // The leading comma matches an entry after the placeholder. Each choice waits for the next
        // list to load before picking from it.
        waitFor(() -> items(city).contains(",تهران"));
        choose(city, "تهران");
        waitFor(() -> items(area).contains(",ونک"));
        choose(area, "ونک");
        ((EditText) signUp.findViewById(R.id.location_input)).setText("خیابان ولیعصر پلاک 5");
    }

    /** Taps sign up and OK on the confirm box, which it gives back. */
    static AlertDialog confirm(SignUpActivity signUp) {
        // The previous dialog is kept so that assertNotSame proves the tap opened a new confirm
        // box.
        AlertDialog before = dialog();
        signUp.findViewById(R.id.sign_up_button).performClick();
        AlertDialog box = dialog();
        assertNotSame(before, box);
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by OK before the box is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return box;
    }

    /**
     * Joins all entries with commas, placeholder first: entries A, B, C give "A,B,C", and a single
     * entry gives just that entry.
     */
    static String items(Spinner spinner) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++)
            items.append(i == 0 ? "" : ",").append(spinner.getItemAtPosition(i));
        return items.toString();
    }
}
