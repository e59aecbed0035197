/*
 * Exercises the main page against the test shop server: choosing a location, store type and store,
 * cart rows with their totals and delivery fee, the 100-item cap, the one-store-per-order prompt,
 * and taps made before the lists load. fillCart writes a saved cart straight into
 * SharedPreferences before startMain, so each cart test starts from a known cart. waitForPrices
 * then blocks until that cart's store is chosen again with its prices loaded. Tests that change
 * server data do so inside Shop.LOCK.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import shopserver.Shop;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainPageTest extends ShopTest {

    /**
     * These texts are matched against row labels. AFTAB and MAHTAB are full store names, used both
     * as keys into Shop.stores and as the saved cart's store.
     */
    static final String SUPERMARKET = "سوپرمارکت";
    static final String AFTAB = "سوپرمارکت آفتاب - مواد غذایی و بهداشتی";
    static final String MAHTAB = "سوپرمارکت مهتاب - خرید شبانه";

    @Test
    public void choosesLocationStoreTypeAndStore() {
        // as on a first run: no image is in Picasso's memory yet, so each row waits for its own
        for (String image : new String[]{"blue.png", "green.png", "orange.png"})
            Picasso.with(app()).invalidate("https://shop.example/images/" + image);
        MainActivity main = startMain();
        Spinner location = main.findViewById(R.id.choose_location_spinner);
        // The location list fills asynchronously: two addresses are expected, with the first one
        // selected.
        waitFor(() -> location.getCount() == 2);
        assertEquals("تهران، تهران، ونک، خیابان ملاصدرا، پلاک 12", location.getSelectedItem());
        RecyclerView types = main.findViewById(R.id.store_types_recycler_view);
        row(types, "نانوایی");
        row(types, SUPERMARKET).performClick();
        RecyclerView stores = main.findViewById(R.id.stores_recycler_view);
        row(stores, "سوپرمارکت مهتاب").performClick();
        // Both lists load their icons through Picasso, so the tapped row must keep its checkmark
        // even when its neighbour's image arrives later.
        checkmarkStays(types, SUPERMARKET, "نانوایی", R.id.category_image);
        checkmarkStays(stores, "سوپرمارکت مهتاب", "سوپرمارکت آفتاب", R.id.store_image);
        // The chosen store is closed in the server data, so a dialog follows instead of an open
        // store.
        assertEquals("فروشگاهی که انتخاب کرده اید، بسته است و نمی توانید سفارش دهید!", waitForDialog(null));
        dialog().dismiss();
        RecyclerView categories = main.findViewById(R.id.categories_recycler_view);
        TextView minimum = main.findViewById(R.id.minimum_price_text);
        row(categories, "تنقلات");
        // Categories and the minimum price still load for the closed store, and its minimum is
        // 80000.
        waitFor(() -> minimum.getText().toString().equals(main.getString(R.string.main_fragment_minimum_price_section_text, "80000")));
        row(stores, "سوپرمارکت آفتاب").performClick();
        row(categories, "نوشیدنی");
        row(categories, "لبنیات");
        // Switching to the other store replaces the categories and the minimum, which becomes
        // 50000.
        waitFor(() -> minimum.getText().toString().equals(main.getString(R.string.main_fragment_minimum_price_section_text, "50000")));
        Button makeOrder = main.findViewById(R.id.make_order_button);
        // The order button gets its order label and becomes clickable only after this store is
        // chosen.
        waitFor(() -> makeOrder.getText().toString().equals("ثبت سفارش") && makeOrder.isClickable());
        location.setSelection(1);
        // The second address offers a single store type, so the types list shrinks to one row, the
        // supermarket.
        waitFor(() -> types.getAdapter().getItemCount() == 1);
        row(types, SUPERMARKET);
    }

    @Test
    public void cartRowsChangeAndTotalFollowsTheMinimum() {
        // 4 milks at 12000 plus 1 water at 5000 give 48000 + 5000 = 53000. That reaches the
        // store's 50000 minimum, so delivery costs 0.
        fillCart(AFTAB, "شیر کم چرب", 12000, 4, "آب معدنی کوچک", 5000, 1);
        MainActivity main = startMain();
        TextView total = main.findViewById(R.id.total_price_text);
        waitFor(() -> total.getText().toString().equals("53000 تومان + 0 تومان (پیک)"));
        RecyclerView cart = main.findViewById(R.id.cart_recycler_view);
        View milk = row(cart, "4 عدد شیر کم چرب");
        assertTrue(shows(milk, "قیمت: 48000 تومان"));
        milk.findViewById(R.id.cart_decrease_button).performClick();
        // One milk fewer gives 36000 + 5000 = 41000, which is under 50000, so the 5000 delivery
        // fee appears.
        waitFor(() -> total.getText().toString().equals("41000 تومان + 5000 تومان (پیک)"));
        row(cart, "3 عدد شیر کم چرب").findViewById(R.id.cart_increase_button).performClick();
        waitFor(() -> total.getText().toString().equals("53000 تومان + 0 تومان (پیک)"));
        // Decreasing a quantity of 1 removes the row. Milk alone is 48000, still under the
        // minimum, so the fee is 5000 again and one row is left.
        row(cart, "1 عدد آب معدنی کوچک").findViewById(R.id.cart_decrease_button).performClick();
        waitFor(() -> total.getText().toString().equals("48000 تومان + 5000 تومان (پیک)"));
        assertEquals(1, cart.getAdapter().getItemCount());
        // Deleting the last row empties the cart: the placeholder replaces the total and the
        // nothing-chosen text shows.
        row(cart, "4 عدد شیر کم چرب").findViewById(R.id.cart_delete_button).performClick();
        waitFor(() -> main.findViewById(R.id.nothing_chosen_text).getVisibility() == View.VISIBLE);
        assertEquals(text(R.string.main_fragment_total_price_section_placeholder), total.getText().toString());
    }

    @Test
    public void cartCapsAt100AndDeleteShiftsTheSlots() {
        // The slots are item 1 with 100 milks, item 2 with one full-fat milk, and item 3 with two
        // waters.
        fillCart(AFTAB, "شیر کم چرب", 12000, 100, "شیر پرچرب", 11000, 1, "آب معدنی کوچک", 5000, 2);
        MainActivity main = startMain();
        waitForPrices(main);
        RecyclerView cart = main.findViewById(R.id.cart_recycler_view);
        // Kept so that the cap's dialog can be told apart from any dialog already showing.
        AlertDialog before = dialog();
        row(cart, "100 عدد شیر کم چرب").findViewById(R.id.cart_increase_button).performClick();
        assertEquals("در هر سفارش، بیشتر از صد عدد از یک محصول، نمی توانید سفارش دهید.", waitForDialog(before));
        // After the refused increase the row must still read 100.
        row(cart, "100 عدد شیر کم چرب");
        // Deleting the middle slot shifts the later ones down: item 2 now points to cart item 3,
        // item 3 is gone, and count drops to 2.
        row(cart, "1 عدد شیر پرچرب").findViewById(R.id.cart_delete_button).performClick();
        waitFor(() -> cart.getAdapter().getItemCount() == 2);
        SharedPreferences items = app().getSharedPreferences("cart items", Context.MODE_PRIVATE);
        assertEquals(2, items.getInt("count", 0));
        assertEquals("cart item 1", items.getString("item 1", null));
        assertEquals("cart item 3", items.getString("item 2", null));
        assertFalse(items.contains("item 3"));
        row(cart, "2 عدد آب معدنی کوچک");
    }

    @Test
    public void anotherStoreAsksBeforeEmptyingTheCart() {
        // Opens the second store in the server data, so choosing it reaches the one-store prompt
        // instead of the closed-store dialog.
        synchronized (Shop.LOCK) {
            Shop.stores.get(MAHTAB).open = true;
        }
        fillCart(AFTAB, "شیر کم چرب", 12000, 1);
        MainActivity main = startMain();
        waitForPrices(main);
        RecyclerView stores = main.findViewById(R.id.stores_recycler_view);
        RecyclerView cart = main.findViewById(R.id.cart_recycler_view);
        row(cart, "1 عدد شیر کم چرب");
        AlertDialog before = dialog();
        row(stores, "سوپرمارکت مهتاب").performClick();
        assertEquals(text(R.string.dialog_every_order_can_contain_just_one_store), waitForDialog(before));
        AlertDialog prompt = dialog();
        RecyclerView.Adapter<?> shown = stores.getAdapter();
        // Declining keeps the cart. The stores list is then rebuilt with the cart's store selected
        // again, which the new adapter and its selected position show.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForPrices(main);
        assertTrue(stores.getAdapter() != shown && ((StoresRecyclerViewAdapter) stores.getAdapter()).getSelectedItemPosition() >= 0);
        row(cart, "1 عدد شیر کم چرب");
        row(stores, "سوپرمارکت مهتاب").performClick();
        waitForDialog(prompt);
        // Accepting empties the cart: the saved count becomes 0 and the new store's categories
        // load.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        row(main.findViewById(R.id.categories_recycler_view), "تنقلات");
        waitFor(() -> main.findViewById(R.id.nothing_chosen_text).getVisibility() == View.VISIBLE);
        assertEquals(0, app().getSharedPreferences("cart items", Context.MODE_PRIVATE).getInt("count", -1));
    }

    @Test
    public void tapsBeforeTheListsArriveOrWithoutAnAddressWaitForThem() throws Exception {
        // addresses that never arrive: as for every tap made before they do
        serverAnswers("<html><body>Service Unavailable</body></html>");
        MainActivity waiting = startMain();
        // With no list loaded, tapping order must only toast that no store is chosen.
        waiting.findViewById(R.id.main_page_button).performClick();
        waiting.findViewById(R.id.make_order_button).performClick();
        assertEquals("شما هیچ فروشگاهی انتخاب نکرده اید!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ShopServer.reset();
        MainActivity main = startMain();
        // The lists now load, yet choosing only a type, with no store, must still give the same
        // toast.
        row(main.findViewById(R.id.store_types_recycler_view), SUPERMARKET).performClick();
        main.findViewById(R.id.make_order_button).performClick();
        assertEquals("شما هیچ فروشگاهی انتخاب نکرده اید!", ShadowToast.getTextOfLatestToast());
        synchronized (Shop.LOCK) {
            // With the user's addresses emptied, the spinner gets an adapter but no rows, and the
            // main page button must leave it empty.
            Shop.users.get("testuser").addresses.clear();
        }
        MainActivity noAddress = startMain();
        Spinner location = noAddress.findViewById(R.id.choose_location_spinner);
        waitFor(() -> location.getAdapter() != null);
        noAddress.findViewById(R.id.main_page_button).performClick();
        assertEquals(0, location.getCount());
    }

    /** Once the other row's image has arrived, the row tapped before its own image still shows the checkmark. */
    static void checkmarkStays(RecyclerView list, String tapped, String other, int image) {
        // Picasso hands finished images to the main thread in batches 200 ms apart: the clock runs
        // until the other row's image is in, and a second more for any late one
        int[] afterOther = {0};
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Ticks are counted only once the other image is present, because && short-circuits.
            // Twenty more ticks of 50 ms each make up the extra second.
            return ((ImageView) row(list, other).findViewById(image)).getDrawable() != null && ++afterOther[0] > 20;
        });
        // Comparing the resource id tells the checkmark drawable apart from a loaded image.
        assertEquals(R.drawable.textual_checkmark_30dp, shadowOf(((ImageView) row(list, tapped).findViewById(image)).getDrawable()).getCreatedFromResId());
    }

    /** Waits until the cart's store is chosen again, with its prices and categories, and found open. */
    static void waitForPrices(MainActivity main) {
        Button makeOrder = main.findViewById(R.id.make_order_button);
        // All four conditions must hold at once: the minimum price and the categories are shown,
        // and the button is enabled with its order label.
        waitFor(() -> main.findViewById(R.id.minimum_price_layout).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.categories_recycler_view).getVisibility() == View.VISIBLE
                && makeOrder.isClickable() && makeOrder.getText().toString().equals("ثبت سفارش"));
    }

    /** A cart of store's products (name, price, quantity, ...), as ChooseProductsActivity saves it. */
    static void fillCart(String store, Object... products) {
        // The store type is the store name's first word, for example the supermarket word for
        // AFTAB. Count is the number of whole triples, so a trailing partial triple is ignored.
        SharedPreferences.Editor items = app().getSharedPreferences("cart items", Context.MODE_PRIVATE).edit()
                .putString("store type", store.split(" ")[0]).putString("store", store).putInt("count", products.length / 3);
        for (int i = 0; i < products.length / 3; i++) {
            items.putString("item " + (i + 1), "cart item " + (i + 1));
            // Each item has its own preferences file, named by its slot value. The casts throw
            // ClassCastException if a triple is out of order or a price is passed as a long.
            app().getSharedPreferences("cart item " + (i + 1), Context.MODE_PRIVATE).edit().putString("product", (String) products[3 * i])
                    .putInt("price", (Integer) products[3 * i + 1]).putInt("quantity", (Integer) products[3 * i + 2]).commit();
        }
        // The index is committed only after every item file has been committed.
        items.commit();
    }
}
