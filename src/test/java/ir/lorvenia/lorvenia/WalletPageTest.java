package ir.lorvenia.lorvenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shopserver.Gateway;
import shopserver.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletPageTest extends ShopTest {

    @Test
    public void showsCreditIncreasesItThroughTheGatewayAndByGiftCard() {
        MainActivity main = walletPage();
        TextView credit = main.findViewById(R.id.credit_text);
        // testuser's credit starts at 100000.
        waitFor(() -> credit.getText().toString().equals("100000 تومان"));

        AlertDialog before = dialog();
        // Position 2 pays 100000, so a paid result raises the credit from 100000 to 200000.
        payFor(main, 2, "Payed");
        assertEquals(text(R.string.dialog_credit_increased), waitForDialog(before));
        waitFor(() -> credit.getText().toString().equals("200000 تومان"));

        before = dialog();
        // This gift card adds 50000, so 200000 becomes 250000 once the answer dialog is closed.
        giftCard(main, "GIFT500001");
        assertEquals(text(R.string.dialog_credit_increased), waitForAnswer(before));
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> credit.getText().toString().equals("250000 تومان"));
        // The code field is emptied after a card is accepted.
        assertEquals("", ((EditText) main.findViewById(R.id.gift_card_code_input)).getText().toString());
    }

    @Test
    public void creditIncreaseCountsOnlyWhenTheGatewaySaysPaid() throws Exception {
        MainActivity main = walletPage();
        TextView credit = main.findViewById(R.id.credit_text);
        waitFor(() -> credit.getText().toString().equals("100000 تومان"));
        AlertDialog before = dialog();
        // Gateway settles a credit increase that is not in paidRefIds as Failed: nothing is added
        // and the general error shows.
        payFor(main, 1, "Failed");
        assertEquals(text(R.string.dialog_an_error_has_occur), waitForDialog(before));
        dialog().dismiss();
        // A cancelled payment adds nothing and leaves no dialog showing.
        payFor(main, 5, "Canceled");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog().isShowing());
        waitFor(() -> credit.getText().toString().equals("100000 تومان"));
        synchronized (Shop.LOCK) {
            assertEquals(100000, Shop.users.get("testuser").credit);
        }
        // An unreadable answer to the payment request ends with the error toast, and the button is
        // clickable again.
        serverAnswers("<html><body>Service Unavailable</body></html>");
        ((Spinner) main.findViewById(R.id.choose_increase_credit_spinner)).setSelection(1);
        before = dialog();
        main.findViewById(R.id.increase_credit_button).performClick();
        waitForDialog(before);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(text(R.string.dialog_an_error_has_occur), toastWhenClosed(dialog()));
        assertTrue(main.findViewById(R.id.increase_credit_button).isClickable());
    }

    @Test
    public void giftCardCodeIsCheckedAndServerAnswersShown() {
        MainActivity main = walletPage();
        AlertDialog before = dialog();
        main.findViewById(R.id.increase_credit_button).performClick();
        // Without an amount picked, the tap only toasts.
        assertEquals("لطفا مبلغ افزایش اعتبار را انتخاب کنید.", ShadowToast.getTextOfLatestToast());
        giftCard(main, "");
        assertEquals("لطفا کد کارت هدیه خود را وارد کنید.", ShadowToast.getTextOfLatestToast());
        giftCard(main, "GIFT5");
        // Codes must be 10 characters long; GIFT5 has 5.
        assertEquals("کد کارت هدیه، باید 10 رقم باشد.", ShadowToast.getTextOfLatestToast());
        EditText code = main.findViewById(R.id.gift_card_code_input);
        // Right length but with a dash: the field shows an error, and the unchanged dialog shows
        // nothing was sent.
        giftCard(main, "GIFT-00001");
        assertEquals("فقط از حروف و اعداد انگلیسی می توانید استفاده کنید.", code.getError().toString());
        assertEquals(before, dialog());

        // Used and unknown codes get their own answers, and the credit stays 100000.
        giftCard(main, "USED000003");
        assertEquals(text(R.string.dialog_code_already_used), waitForAnswer(before));
        before = dialog();
        giftCard(main, "NOSUCH0001");
        assertEquals(text(R.string.dialog_incorrect_code), waitForAnswer(before));
        synchronized (Shop.LOCK) {
            assertEquals(100000, Shop.users.get("testuser").credit);
        }
    }

    private static MainActivity walletPage() {
        MainActivity main = startMain();
        main.findViewById(R.id.wallet_page_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.wallet_layout).getVisibility());
        return main;
    }

    /**
     * Selects position 6, the entry under which the code checks run, types the code and taps the
     * button.
     */
    private static void giftCard(MainActivity main, String code) {
        ((Spinner) main.findViewById(R.id.choose_increase_credit_spinner)).setSelection(6);
        ((EditText) main.findViewById(R.id.gift_card_code_input)).setText(code);
        main.findViewById(R.id.increase_credit_button).performClick();
    }

    /**
     * Picks amount position, confirms, follows PayRequest into PayActivity and brings the
     * gateway's result (outcome: "Payed", "Failed" or "Canceled") back to it and then to main.
     */
    private static void payFor(MainActivity main, int position, String outcome) {
        Spinner amount = main.findViewById(R.id.choose_increase_credit_spinner);
        amount.setSelection(position);
        AlertDialog before = dialog();
        main.findViewById(R.id.increase_credit_button).performClick();
        // The confirm text names the chosen amount as the spinner shows it.
        assertEquals(main.getString(R.string.dialog_increase_credit_text, amount.getSelectedItem().toString()), waitForDialog(before));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent pay = waitForStarted();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // The started PayActivity carries the gateway link and the RefId of the payment the server
        // recorded.
        assertEquals(Gateway.LINK, pay.getStringExtra("link"));
        String refId = pay.getStringExtra("RefId");
        synchronized (Shop.LOCK) {
            // The recorded amount follows the position: 1 is 50000, 2 is 100000, up to 5 for
            // 1000000.
            assertEquals(new String[]{"50000", "100000", "200000", "500000", "1000000"}[position - 1],
                    String.valueOf(Shop.payments.get(refId).amount));
        }
        ActivityController<PayActivity> gate = Robolectric.buildActivity(PayActivity.class, pay).setup();
        // Gateway reports Payed only for RefIds in paidRefIds. result otherwise gives Failed, and
        // cancel gives Canceled with nothing booked.
        if (outcome.equals("Payed"))
            Gateway.paidRefIds.add(refId);
        String result = outcome.equals("Canceled") ? Gateway.cancel(refId) : Gateway.result(refId);
        assertEquals(outcome, result);
        // The result reaches PayActivity as a new intent with the "result" extra, and PayActivity
        // must then finish with RESULT_OK.
        gate.newIntent(new Intent(app(), PayActivity.class).putExtra("result", result));
        assertTrue(gate.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gate.get()).getResultCode());
        // The activities were built separately, so PayActivity's result intent is delivered to
        // main by hand.
        shadowOf(main).receiveResult(pay, Activity.RESULT_OK, shadowOf(gate.get()).getResultIntent());
    }
}
