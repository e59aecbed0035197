/*
 * Drives the main screen's order flow from end to end against the shop server that ShopTest starts
 * fresh for each test, then checks both the screen and the shared Shop state. Each test fills a
 * cart, opens the confirm box through orderBox and taps make order. Wallet orders are answered by
 * a dialog, while card orders start PayActivity, whose result payAndReturn carries back to
 * MainActivity as a browser return would. Reads and writes of Shop's lists and users happen inside
 * synchronized (Shop.LOCK), since the server answers on its own threads.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import shopserver.Gateway;
import shopserver.Shop;

import static ir.lorvenia.lorvenia.MainPageTest.AFTAB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends ShopTest {

    /**
     * The products text the server records for the mainWithCart cart: the quantity and name of
     * each line, joined by a hyphen.
     */
    static final String PRODUCTS = "2 عدد شیر کم چرب-1 عدد آب معدنی کوچک";

    @Test
    public void orderPaidFromTheWallet() {
        MainActivity main = mainWithCart();
        // Only the start of the delivery-time text is checked, so the rest of that line may vary.
        assertTrue(orderBox(main).startsWith("حداکثر تا 45 دقیقه بعد از ثبت سفارش"));
        assertEquals("پرداخت از اعتبار حساب پولی", textOf(main, R.id.order_box_payment_method_text));
        // 29000 is 2 × 12000 + 5000 for the goods; the 5000 delivery is added because that total
        // is under the store's 50000 minimum.
        assertEquals("29000 تومان + 5000 تومان (پیک)", textOf(main, R.id.order_box_order_price_text));
        // The dialog shown before the tap is kept so waitForAnswer can tell the new answer from
        // it, skipping the loading ProgressDialog as well.
        AlertDialog before = dialog();
        main.findViewById(R.id.order_box_make_order_button).performClick();
        assertEquals(text(R.string.dialog_order_recorded), waitForAnswer(before));
        assertEquals(View.VISIBLE, main.findViewById(R.id.nothing_chosen_text).getVisibility());
        synchronized (Shop.LOCK) {
            Shop.Order order = Shop.orders.get(Shop.orders.size() - 1);
            // Two orders are seeded, so the new one makes three and is the last in the list.
            assertEquals(3, Shop.orders.size());
            assertEquals(PRODUCTS, order.products);
            // 34000 is the 29000 of goods plus the 5000 delivery.
            assertEquals(34000, order.price);
            assertEquals(AccountPageTest.VANAK, order.location);
            assertEquals("1", order.payStatus);
            // The wallet is charged for the whole order: 100000 − 34000 = 66000.
            assertEquals(66000, Shop.users.get("testuser").credit);
        }
        // Closing the recorded dialog moves the screen to the orders page, where the new order
        // appears with code 100003.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> main.findViewById(R.id.orders_layout).getVisibility() == View.VISIBLE);
        View row = row(main.findViewById(R.id.orders_recycler_view), "کد سفارش: 100003");
        assertEquals("34000 تومان", textOf(row, R.id.price_text));
        assertEquals("پرداخت شده", textOf(row, R.id.pay_status_text));
    }

    @Test
    public void orderPaidByCard() {
        MainActivity main = mainWithCart();
        // Choosing card payment before the box opens changes the payment method that the box
        // shows.
        main.findViewById(R.id.credit_card_pay_button).performClick();
        orderBox(main);
        assertEquals("پرداخت با کارت بانکی عضو شتاب", textOf(main, R.id.order_box_payment_method_text));
        main.findViewById(R.id.order_box_make_order_button).performClick();
        // A card order shows no answer dialog here; it starts PayActivity with the gateway link,
        // the user's phone and the payment's RefId.
        Intent pay = waitForStarted();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(Gateway.LINK, pay.getStringExtra("link"));
        assertEquals("09120000001", pay.getStringExtra("phone number"));
        String refId = pay.getStringExtra("RefId");
        synchronized (Shop.LOCK) {
            // The server has stored the payment under that RefId for the full 34000.
            assertEquals(34000, Shop.payments.get(refId).amount);
        }
        // With the RefId marked as paid, the result below leads to a recorded order. Without it,
        // as in gatewayFailedCanceledAndRefused, the same call leads to an error.
        Gateway.paidRefIds.add(refId);
        AlertDialog before = dialog();
        payAndReturn(main, pay, Gateway.result(refId));
        assertEquals(text(R.string.dialog_order_recorded), waitForDialog(before));
        // Unlike the wallet path, the orders page is already showing while the recorded dialog is
        // still open.
        assertEquals(View.VISIBLE, main.findViewById(R.id.orders_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nothing_chosen_text).getVisibility());
        synchronized (Shop.LOCK) {
            Shop.Order order = Shop.orders.get(Shop.orders.size() - 1);
            assertEquals(PRODUCTS, order.products);
            assertEquals(AccountPageTest.VANAK, order.location);
            assertEquals("1", order.payStatus);
            // Credit stays at 100000, because a card order does not touch the wallet.
            assertEquals(100000, Shop.users.get("testuser").credit);
        }
        row(main.findViewById(R.id.orders_recycler_view), "کد سفارش: 100003");
    }

    @Test
    public void walletOrderAnswers() {
        synchronized (Shop.LOCK) {
            // 30000 is less than the 34000 total, so the wallet order must be refused.
            Shop.users.get("testuser").credit = 30000;
        }
        MainActivity main = mainWithCart();
        assertEquals(text(R.string.dialog_not_enough_credit), confirm(main));
        synchronized (Shop.LOCK) {
            Shop.users.get("testuser").credit = 100000;
            // The store's delivery areas are replaced by one that does not cover the user's
            // address, so the order fails with the general error.
            Shop.stores.get(AFTAB).areas = ";البرز/کرج/عظیمیه;";
        }
        assertEquals(text(R.string.dialog_an_error_has_occur), confirm(main));
        synchronized (Shop.LOCK) {
            // Restoring the area and marking the first product out of stock makes the server ask
            // for the products to be chosen again.
            Shop.stores.get(AFTAB).areas = ";تهران/تهران/ونک;";
            Shop.products.get(0).inStock = false;
        }
        assertEquals(text(R.string.dialog_choose_products_again), confirm(main));
        // That answer also empties the cart on screen.
        waitFor(() -> main.findViewById(R.id.nothing_chosen_text).getVisibility() == View.VISIBLE);
        synchronized (Shop.LOCK) {
            // None of the three refusals recorded an order or took any credit.
            assertEquals(2, Shop.orders.size());
            assertEquals(100000, Shop.users.get("testuser").credit);
        }
    }

    @Test
    public void gatewayFailedCanceledAndRefused() throws Exception {
        MainActivity main = mainWithCart();
        main.findViewById(R.id.credit_card_pay_button).performClick();
        orderBox(main);
        main.findViewById(R.id.order_box_make_order_button).performClick();
        Intent pay = waitForStarted();
        AlertDialog before = dialog();
        // Without the RefId in Gateway.paidRefIds, the result counts as a failure: the app shows
        // its error, stays on the main page, and the server keeps the order with pay status 0.
        payAndReturn(main, pay, Gateway.result(pay.getStringExtra("RefId")));
        assertEquals(text(R.string.dialog_an_error_has_occur), waitForDialog(before));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
        synchronized (Shop.LOCK) {
            assertEquals("0", Shop.orders.get(Shop.orders.size() - 1).payStatus);
        }
        // Closing the error, waiting for the box to hide and for the prices to reload prepares the
        // same cart for a second try.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        boxClosed(main);
        MainPageTest.waitForPrices(main);
        orderBox(main);
        main.findViewById(R.id.order_box_make_order_button).performClick();
        pay = waitForStarted();
        before = dialog();
        // A cancel at the gateway closes the box with no new dialog and leaves the cart in place.
        payAndReturn(main, pay, Gateway.cancel(pay.getStringExtra("RefId")));
        boxClosed(main);
        assertEquals(before, dialog());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
        row(main.findViewById(R.id.cart_recycler_view), "2 عدد شیر کم چرب");
        synchronized (Shop.LOCK) {
            // Only the failed attempt added an order; the cancel did not.
            assertEquals(3, Shop.orders.size());
            Shop.products.get(0).inStock = false;
        }
        MainPageTest.waitForPrices(main);
        // The out-of-stock product stops the next card order before any PayActivity starts, which
        // the null next activity confirms.
        assertEquals(text(R.string.dialog_choose_products_again), confirm(main));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        orderBox(main);
        // From here every request gets an HTML page instead of the server's answer, so the app
        // closes the loading dialog and shows its error as a toast.
        serverAnswers("<html><body>Service Unavailable</body></html>");
        main.findViewById(R.id.order_box_make_order_button).performClick();
        assertEquals(text(R.string.dialog_an_error_has_occur), toastWhenClosed(dialog()));
    }

    @Test
    public void aStoreWithoutMinimumAddsDeliveryToEveryAmount() {
        // This bakery has no order minimum, so its 3000 delivery is added even to a single 8000
        // item.
        String bakery = "نانوایی سنگک - نان تازه هر روز";
        MainPageTest.fillCart(bakery, "نان سنگک ساده", 8000, 1);
        MainActivity main = startMain();
        // Waiting for the total to read 8000 + 3000 shows that the server's prices have arrived.
        waitFor(() -> textOf(main, R.id.total_price_text).equals("8000 تومان + 3000 تومان (پیک)")
                && main.findViewById(R.id.categories_recycler_view).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.credit_card_pay_button).performClick();
        main.findViewById(R.id.make_order_button).performClick();
        waitFor(() -> main.findViewById(R.id.order_box).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.order_box_make_order_button).performClick();
        String refId = waitForStarted().getStringExtra("RefId");
        synchronized (Shop.LOCK) {
            // The card payment asks for 11000, the goods plus delivery.
            assertEquals(11000, Shop.payments.get(refId).amount);
        }
        // The PayActivity is never run; closing the box lets the same cart be tried again with the
        // wallet.
        boxClosed(main);
        main.findViewById(R.id.wallet_pay_button).performClick();
        main.findViewById(R.id.make_order_button).performClick();
        waitFor(() -> main.findViewById(R.id.order_box).getVisibility() == View.VISIBLE);
        AlertDialog before = dialog();
        main.findViewById(R.id.order_box_make_order_button).performClick();
        assertEquals(text(R.string.dialog_order_recorded), waitForAnswer(before));
        synchronized (Shop.LOCK) {
            // The wallet order is recorded at the same 11000.
            assertEquals(11000, Shop.orders.get(Shop.orders.size() - 1).price);
        }
    }

    /** Opens the confirm box, confirms, closes the answer's dialog and gives its message. */
    private static String confirm(MainActivity main) {
        orderBox(main);
        AlertDialog before = dialog();
        main.findViewById(R.id.order_box_make_order_button).performClick();
        // Because waitForAnswer skips the loading dialog, the message returned is the server's
        // answer.
        String message = waitForAnswer(before);
        // The neutral button closes the answer, and boxClosed waits for the box to hide so the
        // next orderBox tap starts fresh.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        boxClosed(main);
        return message;
    }

    /** Runs the confirm box's closing animation to its end. */
    private static void boxClosed(MainActivity main) {
        // idle alone, as waitFor runs it, does not move the paused looper's clock forward, so
        // idleFor is what runs the animation's delayed steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> main.findViewById(R.id.order_box).getVisibility() == View.GONE);
    }

    /** Starts the main page with a cart of 29000 at AFTAB (5000 delivery under 50000) and waits for its prices. */
    private static MainActivity mainWithCart() {
        // Two milk at 12000 and one water at 5000 make 29000.
        MainPageTest.fillCart(AFTAB, "شیر کم چرب", 12000, 2, "آب معدنی کوچک", 5000, 1);
        MainActivity main = startMain();
        MainPageTest.waitForPrices(main);
        return main;
    }

    /** Taps make order and waits for the confirm box; gives its delivery time text. */
    private static String orderBox(MainActivity main) {
        main.findViewById(R.id.make_order_button).performClick();
        waitFor(() -> main.findViewById(R.id.order_box).getVisibility() == View.VISIBLE);
        // Each order here goes to AFTAB, the store the cart was filled from.
        assertEquals(AFTAB, textOf(main, R.id.order_box_store_name_text));
        return textOf(main, R.id.order_box_delivery_time_text);
    }

    /** Plays the browser: brings the gateway's result to PayActivity, then PayActivity's result to main. */
    private static void payAndReturn(MainActivity main, Intent pay, String result) {
        // setup runs PayActivity on the pay intent, as when main started it. newIntent then brings
        // the gateway's result, as the browser's return link would.
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, pay).setup();
        controller.newIntent(new Intent(app(), PayActivity.class).putExtra("result", result));
        PayActivity payActivity = controller.get();
        // PayActivity is expected to finish on that result. Its result code and intent are then
        // handed to main as the answer to the pay intent.
        assertTrue(payActivity.isFinishing());
        shadowOf(main).receiveResult(pay, shadowOf(payActivity).getResultCode(), shadowOf(payActivity).getResultIntent());
    }

}
