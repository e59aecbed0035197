/*
 * Checks the orders page of MainActivity: the test user's orders as the server lists them, the
 * order the rows appear in, and the text and colour each pay status and order status gets.
 * ordersPage opens the page. order adds orders straight into Shop.orders, with callers holding
 * Shop.LOCK, to set up each case.
 */
package ir.lorvenia.lorvenia;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import shopserver.Shop;

import static org.junit.Assert.assertEquals;

public class OrdersPageTest extends ShopTest {

    @Test
    public void listsOrdersNewestFirstWithStatusesAndSaysWhenThereAreNone() {
        MainActivity main = ordersPage();
        RecyclerView list = main.findViewById(R.id.orders_recycler_view);
        View bakery = row(list, "کد سفارش: 100002");
        // The bakery order, code 100002, is the first child, so the newest order is listed on top.
        assertEquals(bakery, list.getChildAt(0));
        assertEquals("نانوایی سنگک", textOf(bakery, R.id.store_text));
        assertEquals("24000 تومان", textOf(bakery, R.id.price_text));
        // The date and the time are shown on two lines.
        assertEquals("2026/12/10\n08:15", textOf(bakery, R.id.date_text));
        assertStatus(bakery, "ناموفق", R.color.lorveniaRed);
        View market = row(list, "کد سفارش: 100001");
        assertEquals("2 عدد شیر کم چرب\n1 عدد پنیر سفید", textOf(market, R.id.products_text));
        assertStatus(market, "پرداخت شده", R.color.emerland);
        // A paid order also shows its order status, and this seeded one has been sent.
        assertStatus(market.findViewById(R.id.order_status_text), "ارسال شده", R.color.emerland);

        synchronized (Shop.LOCK) {
            // With no orders left, the page shows its empty text, hides the progress bar and
            // leaves the list invisible rather than gone.
            Shop.orders.clear();
        }
        MainActivity empty = ordersPage();
        waitFor(() -> empty.findViewById(R.id.no_order_exist_text).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.orders_progressbar).getVisibility());
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.orders_recycler_view).getVisibility());
    }

    @Test
    public void everyPayAndOrderStatusHasItsTextAndColour() {
        synchronized (Shop.LOCK) {
            Shop.orders.clear();
            // Codes come from the list size at each add, so the five orders get codes 0 to 4. The
            // first four are paid, with order statuses 0, 1, -1 and 2.
            order("1", "0");
            order("1", "1");
            order("1", "-1");
            order("1", "2");
            order("0", "0");
        }
        RecyclerView list = ordersPage().findViewById(R.id.orders_recycler_view);
        String[] texts = {"در انتظار بررسی", "درحال آماده سازی", "رد شده", "ارسال شده"};
        // The texts and colours follow the order of those statuses, so row i must show texts[i] in
        // colours[i].
        int[] colours = {R.color.black3, R.color.colorPrimary, R.color.lorveniaRed, R.color.emerland};
        for (int i = 0; i < texts.length; i++) {
            View paid = row(list, "کد سفارش: " + i);
            assertStatus(paid, "پرداخت شده", R.color.emerland);
            assertStatus(paid.findViewById(R.id.order_status_text), texts[i], colours[i]);
        }
        View failed = row(list, "کد سفارش: 4");
        assertStatus(failed, "ناموفق", R.color.lorveniaRed);
        // A failed order shows no order status.
        assertEquals("", textOf(failed, R.id.order_status_text));
        // as when scrolling: the row of a paid order is reused for the failed one
        View reused = row(list, "کد سفارش: 3");
        ((OrdersRecyclerViewAdapter) list.getAdapter()).bindViewHolder((OrdersRecyclerViewAdapter.ViewHolder) list.getChildViewHolder(reused),
                list.getChildAdapterPosition(failed));
        assertStatus(reused, "ناموفق", R.color.lorveniaRed);
        assertStatus(reused.findViewById(R.id.order_status_text), "", R.color.black3);
    }

    private static MainActivity ordersPage() {
        MainActivity main = startMain();
        main.findViewById(R.id.orders_page_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.orders_layout).getVisibility());
        assertEquals(text(R.string.orders_fragment_name), textOf(main, R.id.title_text));
        return main;
    }

    private static void order(String payStatus, String orderStatus) {
        Shop.Order o = new Shop.Order();
        o.username = "testuser";
        o.code = String.valueOf(Shop.orders.size());
        o.store = "نانوایی سنگک";
        o.products = "1 عدد نان سنگک ساده";
        o.date = "2026/12/12 10:00";
        o.price = 8000;
        o.payStatus = payStatus;
        o.orderStatus = orderStatus;
        Shop.orders.add(o);
    }

    /** The pay status of a row (or the given status view itself) shows text in colour. */
    private static void assertStatus(View rowOrText, String text, int colour) {
        TextView status = rowOrText instanceof TextView ? (TextView) rowOrText : rowOrText.findViewById(R.id.pay_status_text);
        assertEquals(text, status.getText().toString());
        // Colours are compared as resolved ints, so the resource is looked up through the app's
        // context.
        assertEquals(app().getColor(colour), status.getCurrentTextColor());
    }
}
