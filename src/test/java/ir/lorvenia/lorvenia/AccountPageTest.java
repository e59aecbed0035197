/*
 * Robolectric tests of the account page and the screens it opens: deleting and adding addresses,
 * editing the account with a texted verification code, sharing the introducer tag, and signing
 * out. Each test drives activities through clicks and follows started intents with
 * shadowOf(...).getNextStartedActivity or waitForStarted. It then waits on dialogs and toasts
 * through the ShopTest helpers. Results are checked on screen, in the app's shared preferences and
 * in the shopserver state, which is read under Shop.LOCK. A dialog captured before a tap is passed
 * to waitForDialog so the wait is for a newer one.
 */
package ir.lorvenia.lorvenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shopserver.Shop;
import shopserver.Sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountPageTest extends ShopTest {

    /**
     * These are the location texts of testuser's two starting addresses, Vanak first and Karaj
     * second, as the tests below expect; row() finds address rows by this text.
     */
    static final String VANAK = "خیابان ملاصدرا، پلاک 12";
    static final String KARAJ = "میدان مادر کوچه سوم";

    @Test
    public void showsUserAndDeletesAnAddressWithTheSavedPassword() {
        MainActivity main = accountPage();
        assertEquals("testuser", textOf(main, R.id.username_view_text));
        assertEquals("09120000001", textOf(main, R.id.phone_number_view_text));
        RecyclerView list = main.findViewById(R.id.addresses_recycler_view);
        View vanak = row(list, VANAK);
        assertTrue(shows(vanak, "تهران، تهران، ونک"));
        String comma = text(R.string.comma);
        // The question joins province, city, area and location with the comma string, e.g. تهران +
        // comma + تهران + comma + ونک + comma + VANAK.
        assertEquals(main.getString(R.string.dialog_delete_address, "تهران" + comma + "تهران" + comma + "ونک" + comma + VANAK),
                delete(vanak));
        AlertDialog before = dialog();
        // Confirming sends the delete, and its answer opens the deleted notice; after that
        // notice's OK the list is expected to shrink.
        before.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(text(R.string.dialog_address_deleted), waitForDialog(before));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // waitFor is needed because the list changes only after the asynchronous answer, leaving
        // Karaj as the one row.
        waitFor(() -> list.getChildCount() == 1 && shows(list.getChildAt(0), KARAJ));
        // Shop.LOCK guards the shop state that the server side changes, so reads here are taken
        // under it.
        synchronized (Shop.LOCK) {
            assertEquals(1, Shop.users.get("testuser").addresses.size());
            assertEquals(KARAJ, Shop.users.get("testuser").addresses.get(0).location);
        }
    }

    @Test
    public void addressDeleteNeedsTheSavedPasswordAndKeepsTheLastAddress() {
        synchronized (Shop.LOCK) {
            // Leaves only the Vanak address so that the second delete hits the last-address rule.
            Shop.users.get("testuser").addresses.remove(1);
        }
        MainActivity main = accountPage();
        View vanak = row(main.findViewById(R.id.addresses_recycler_view), VANAK);
        // The delete sends the password saved under "sign in data", not a typed one; commit()
        // writes it before the tap, so a wrong value brings the incorrect-password answer.
        app().getSharedPreferences("sign in data", Context.MODE_PRIVATE).edit().putString("password", "wrong").commit();
        delete(vanak);
        AlertDialog before = dialog();
        before.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(text(R.string.dialog_incorrect_password), waitForDialog(before));
        // With the right password the next rule applies: the last address can't be removed, and
        // the count stays 1.
        app().getSharedPreferences("sign in data", Context.MODE_PRIVATE).edit().putString("password", "test1234").commit();
        delete(vanak);
        before = dialog();
        before.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(text(R.string.dialog_you_most_have_at_least_one_address), waitForDialog(before));
        synchronized (Shop.LOCK) {
            assertEquals(1, Shop.users.get("testuser").addresses.size());
        }
    }

    @Test
    public void addsAnAddressAndRestartsTheMainScreen() {
        MainActivity main = accountPage();
        // The edit-addresses button starts AddAddressActivity, and the intent it started is reused
        // to build that activity.
        main.findViewById(R.id.edit_addresses_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.password_input)).setText("test1234");
        choose(add.findViewById(R.id.choose_province_spinner), "تهران");
        choose(add.findViewById(R.id.choose_city_spinner), "تهران");
        choose(add.findViewById(R.id.choose_area_spinner), "تجریش");
        ((EditText) add.findViewById(R.id.location_input)).setText("خیابان شریعتی، پلاک 5");
        AlertDialog before = dialog();
        add.findViewById(R.id.edit_button).performClick();
        waitForDialog(before);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(add::isFinishing);
        synchronized (Shop.LOCK) {
            // The new address is appended third, after the two starting ones.
            assertEquals(3, Shop.users.get("testuser").addresses.size());
            assertEquals("تجریش", Shop.users.get("testuser").addresses.get(2).area);
            assertEquals("خیابان شریعتی، پلاک 5", Shop.users.get("testuser").addresses.get(2).location);
        }
        // Hands AddAddressActivity's result back to the main screen, which then starts
        // SplashActivity and finishes itself.
        shadowOf(main).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void addAddressChecksItsFields() {
        AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class,
                new Intent(app(), AddAddressActivity.class).putExtra("username", "testuser")).setup().get();
        View edit = add.findViewById(R.id.edit_button);
        // The checks run in order and stop at the first failure: an empty password first, then a
        // missing province, then a location with a character outside the allowed set ("@" here).
        edit.performClick();
        assertEquals("گذرواژه نمی تواند خالی باشد!", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.password_input)).setText("test1234");
        edit.performClick();
        assertEquals("استان حتما باید انتخاب شود.", ShadowToast.getTextOfLatestToast());
        choose(add.findViewById(R.id.choose_province_spinner), "البرز");
        choose(add.findViewById(R.id.choose_city_spinner), "کرج");
        choose(add.findViewById(R.id.choose_area_spinner), "گوهردشت");
        ((EditText) add.findViewById(R.id.location_input)).setText("کوچه @ سوم");
        edit.performClick();
        assertEquals("در آدرس، فقط از حروف گفته شده می توانید استفاده کنید!", ShadowToast.getTextOfLatestToast());
        // No dialog was ever opened, so none of the failed checks got as far as the confirm step.
        assertEquals(null, dialog());
    }

    @Test
    public void anUnreadableAnswerToAnAddEndsTheWait() throws Exception {
        AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class,
                new Intent(app(), AddAddressActivity.class).putExtra("username", "testuser")).setup().get();
        ((EditText) add.findViewById(R.id.password_input)).setText("test1234");
        choose(add.findViewById(R.id.choose_province_spinner), "البرز");
        choose(add.findViewById(R.id.choose_city_spinner), "کرج");
        choose(add.findViewById(R.id.choose_area_spinner), "گوهردشت");
        ((EditText) add.findViewById(R.id.location_input)).setText(KARAJ);
        // The HTML body is not JSON, so the screen must treat the answer to the add as unreadable.
        serverAnswers("<html><body>Service Unavailable</body></html>");
        add.findViewById(R.id.edit_button).performClick();
        // ok() confirms and returns the waiting dialog. Closing that dialog must come with the
        // general error toast, and the screen stays open for another try.
        assertEquals(text(R.string.dialog_an_error_has_occur), toastWhenClosed(ok()));
        assertFalse(add.isFinishing());
    }

    @Test
    public void editsPasswordAndPhoneWithTheTextedCode() {
        MainActivity main = accountPage();
        main.findViewById(R.id.edit_account_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Built from the intent the main screen started, the way a user would reach it.
        EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.password_input)).setText("test1234");
        ((SwitchCompat) edit.findViewById(R.id.edit_password_switch)).setChecked(true);
        ((EditText) edit.findViewById(R.id.new_password_input)).setText("newpass1");
        ((SwitchCompat) edit.findViewById(R.id.edit_phone_number_switch)).setChecked(true);
        EditText phone = edit.findViewById(R.id.phone_number_input);
        // The phone field starts with the account's current number. On the next line, codeFor
        // types the new number, accepts the send-code question and returns the six digits texted
        // to it, so the edit carries a real code.
        assertEquals("09120000001", phone.getText().toString());
        ((EditText) edit.findViewById(R.id.verification_code_input)).setText(codeFor(edit, "09121111111"));
        AlertDialog before = dialog();
        edit.findViewById(R.id.edit_button).performClick();
        // The confirm dialog lists each change: the new-password label, the password and a
        // newline, then the new-phone label, the number and the closing question.
        assertEquals(text(R.string.dialog_new_password) + "newpass1\n" + text(R.string.dialog_new_phone_number) + "09121111111"
                + text(R.string.dialog_do_you_confirm), waitForDialog(before));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        synchronized (Shop.LOCK) {
            assertEquals("newpass1", Shop.users.get("testuser").password);
            assertEquals("09121111111", Shop.users.get("testuser").phone);
        }
        // The saved password is updated too, so the next automatic sign-in at the splash uses the
        // new one.
        assertEquals("newpass1", app().getSharedPreferences("sign in data", Context.MODE_PRIVATE).getString("password", null));
        // RESULT_OK makes the main screen restart through the splash.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editAccountChecksItsFields() {
        EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class, new Intent(app(), EditAccountActivity.class)
                .putExtra("username", "testuser").putExtra("phone number", "09120000001")).setup().get();
        View button = edit.findViewById(R.id.edit_button);
        // The field checks run in order: an empty password, no change chosen, a new password under
        // 4 letters ("abc" has 3), a phone that is not 11 digits ("0912111111" has 10), then a
        // code that is not 6 digits.
        button.performClick();
        assertEquals("گذرواژه نمی تواند خالی باشد!", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.password_input)).setText("test1234");
        button.performClick();
        assertEquals("شما هیچ ویرایشی انجام نداده اید!", ShadowToast.getTextOfLatestToast());
        ((SwitchCompat) edit.findViewById(R.id.edit_password_switch)).setChecked(true);
        ((EditText) edit.findViewById(R.id.new_password_input)).setText("abc");
        button.performClick();
        assertEquals("گذرواژه جدید نمی تواند کمتر از 4 حرف باشد!", ShadowToast.getTextOfLatestToast());
        ((SwitchCompat) edit.findViewById(R.id.edit_password_switch)).setChecked(false);
        ((SwitchCompat) edit.findViewById(R.id.edit_phone_number_switch)).setChecked(true);
        ((EditText) edit.findViewById(R.id.phone_number_input)).setText("0912111111");
        button.performClick();
        assertEquals("شماره موبایل باید 11 رقم باشد.", ShadowToast.getTextOfLatestToast());
        // A real code is requested for a valid number, so the wrong code later is judged by the
        // server, not by the length rule.
        String code = codeFor(edit, "09121111111");
        EditText codeInput = edit.findViewById(R.id.verification_code_input);
        codeInput.setText("123");
        button.performClick();
        assertEquals("کد تایید باید 6 رقم باشد.", ShadowToast.getTextOfLatestToast());
        // Makes a six-digit code that always differs from the texted one by adding 1, wrapping at
        // 1000000 and zero-padding; e.g. 123456 becomes 123457 and 999999 becomes 000000.
        codeInput.setText(String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        AlertDialog before = dialog();
        button.performClick();
        waitForDialog(before);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server refuses the wrong code, and the stored phone stays the old one.
        assertEquals("کد تاییدی که وارد کردید، اشتباه است.", waitForAnswer(dialog()));
        synchronized (Shop.LOCK) {
            assertEquals("09120000001", Shop.users.get("testuser").phone);
        }
    }

    @Test
    public void aNewPhoneTheServerRefusesGoesBackToTheOwnNumber() {
        EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class, new Intent(app(), EditAccountActivity.class)
                .putExtra("username", "testuser").putExtra("phone number", "09120000001")).setup().get();
        ((SwitchCompat) edit.findViewById(R.id.edit_phone_number_switch)).setChecked(true);
        EditText phone = edit.findViewById(R.id.phone_number_input);
        AlertDialog before = dialog();
        // Typing a full 11-digit number by itself opens the send-code question, with no edit
        // button tap; this number starts with 08 rather than 09.
        phone.setText("08123456789");
        waitForDialog(before);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForAnswer(dialog());
        // After the refusal the field goes back to the account's own number, and no text reaches
        // the refused number.
        assertEquals("09120000001", phone.getText().toString());
        assertEquals(null, Sms.lastTo("08123456789"));
    }

    @Test
    public void unreadableAnswersToAnEditAndToACodeEndTheWait() throws Exception {
        EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class, new Intent(app(), EditAccountActivity.class)
                .putExtra("username", "testuser").putExtra("phone number", "09120000001")).setup().get();
        // Both the edit request and the code request below get this non-JSON page.
        serverAnswers("<html><body>Service Unavailable</body></html>");
        ((EditText) edit.findViewById(R.id.password_input)).setText("test1234");
        ((SwitchCompat) edit.findViewById(R.id.edit_password_switch)).setChecked(true);
        ((EditText) edit.findViewById(R.id.new_password_input)).setText("newpass1");
        edit.findViewById(R.id.edit_button).performClick();
        assertEquals(text(R.string.dialog_an_error_has_occur), toastWhenClosed(ok()));
        ((EditText) edit.findViewById(R.id.phone_number_input)).setText("09121111111");
        // Typing the number asks to send a code; ok() confirms, and this unreadable answer too
        // must end the wait with the error toast.
        assertEquals(text(R.string.dialog_an_error_has_occur), toastWhenClosed(ok()));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void sharesTheIntroducerTagAsAScreenshot() {
        MainActivity main = accountPage();
        // The share button starts IntroducerTagActivity, which shows the username as the tag.
        main.findViewById(R.id.share_introducer_tag_button).performClick();
        IntroducerTagActivity tag = Robolectric.buildActivity(IntroducerTagActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("testuser", textOf(tag, R.id.introducer_tag_text));
        tag.findViewById(R.id.share_button).performClick();
        // The share goes out as a chooser wrapping ACTION_SEND of a PNG. The image is served
        // through the app's FileProvider authority with a read grant, so the receiving app can
        // open it.
        Intent chooser = waitForStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ir.lorvenia.lorvenia.FileProvider", image.getAuthority());
        assertEquals("image/png", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The screenshot is written to images/introducer_tag.png in the cache directory and must
        // not be empty.
        File shot = new File(new File(app().getCacheDir(), "images"), "introducer_tag.png");
        assertTrue(shot.length() > 0);
        assertEquals(View.GONE, tag.findViewById(R.id.share_button).getVisibility());
    }

    @Test
    public void signsOutThroughSetTokenAndOpensSignIn() {
        synchronized (Shop.LOCK) {
            // The server and the device hold the same token, so the sign-out can be seen resetting
            // it on the server side.
            Shop.users.get("testuser").token = "device-token-1";
        }
        app().getSharedPreferences("fcm token", Context.MODE_PRIVATE).edit().putString("token", "device-token-1").commit();
        MainActivity main = accountPage();
        AlertDialog before = dialog();
        main.findViewById(R.id.sign_out_button).performClick();
        assertEquals(text(R.string.dialog_sign_out_notice), waitForDialog(before));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the notice opens the sign-in screen and finishes the main one.
        assertEquals(SignInActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
        synchronized (Shop.LOCK) {
            // The server keeps the literal string "null", not a null value, and the saved username
            // is gone.
            assertEquals("null", Shop.users.get("testuser").token);
        }
        assertEquals(null, app().getSharedPreferences("sign in data", Context.MODE_PRIVATE).getString("username", null));
    }

    /**
     * Starts the main screen and switches it to the account page, failing at once if the account
     * layout isn't visible.
     */
    private static MainActivity accountPage() {
        MainActivity main = startMain();
        main.findViewById(R.id.account_page_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.account_layout).getVisibility());
        return main;
    }

    /** Taps the row's delete icon and gives the question asked. */
    private static String delete(View row) {
        AlertDialog before = dialog();
        row.findViewById(R.id.address_delete_button).performClick();
        return waitForDialog(before);
    }

    /** Taps OK on the latest box and gives the waiting dialog that its answer opens. */
    private static AlertDialog ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the dialog opened by the tap is showing before dialog() reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog();
    }

    /** Types the new phone, accepts sending the code and gives the code the SMS stand-in got. */
    private static String codeFor(EditAccountActivity edit, String phone) {
        AlertDialog before = dialog();
        ((EditText) edit.findViewById(R.id.phone_number_input)).setText(phone);
        // The question names the number the code will be sent to.
        assertEquals(edit.getString(R.string.dialog_we_will_send_you_a_code, phone), waitForDialog(before));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The text arrives asynchronously, so this waits until a message to that number exists.
        waitFor(() -> Sms.lastTo(phone) != null);
        // The code is the first run of six digits in the message.
        Matcher code = Pattern.compile("\\d{6}").matcher(Sms.lastTo(phone));
        assertTrue(code.find());
        return code.group();
    }

}
