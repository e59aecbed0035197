/*
 * Robolectric tests of the product chooser reached from a store's category. They cover choosing a
 * quantity into the cart, sorting and search, the out-of-stock and 100-per-product limits, merging
 * repeat adds, and empty or unreadable loads. Tests start ChooseProductsActivity either through
 * the main screen or directly with store type, store and category extras. They then check rows,
 * dialogs and toasts, and the cart stored under the "cart items" and "cart item 1" preferences.
 */
package ir.lorvenia.lorvenia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import shopserver.Shop;

import static ir.lorvenia.lorvenia.MainPageTest.AFTAB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChooseProductsActivityTest extends ShopTest {

    @Test
    public void choosesProductsOfATappedCategoryIntoTheCart() {
        MainActivity main = MainPageTest.startMain();
        // Store type, store and category are tapped in turn; the category tap starts the chooser,
        // and the chooser is built from that intent.
        row(main.findViewById(R.id.store_types_recycler_view), MainPageTest.SUPERMARKET).performClick();
        row(main.findViewById(R.id.stores_recycler_view), "سوپرمارکت آفتاب").performClick();
        row(main.findViewById(R.id.categories_recycler_view), "لبنیات").performClick();
        Intent started = waitForStarted();
        assertEquals(ChooseProductsActivity.class.getName(), started.getComponent().getClassName());
        ChooseProductsActivity choose = Robolectric.buildActivity(ChooseProductsActivity.class, started).setup().get();
        row(choose.findViewById(R.id.subcategories_recycler_view), "پنیر");
        View product = row(choose.findViewById(R.id.products_recycler_view), "شیر پرچرب");
        assertTrue(shows(product, "11000 تومان"));
        product.performClick();
        AlertDialog quantity = quantityDialog(choose);
        quantity.findViewById(R.id.product_image).performClick();
        assertEquals(View.VISIBLE, quantity.findViewById(R.id.big_image).getVisibility());
        quantity.findViewById(R.id.overlay_layout).performClick();
        assertEquals(View.GONE, quantity.findViewById(R.id.big_image).getVisibility());
        // The dialog starts at 1, so two taps give 3 and a price of 3 × 11000 = 33000.
        quantity.findViewById(R.id.increase_product_quantity_button).performClick();
        quantity.findViewById(R.id.increase_product_quantity_button).performClick();
        assertEquals("3", ((TextView) quantity.findViewById(R.id.product_quantity_text)).getText().toString());
        assertEquals("33000 تومان", ((TextView) quantity.findViewById(R.id.price_text)).getText().toString());
        // OK adds the product to the cart and confirms with a toast.
        quantity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "این محصول به سفارش شما اضافه شد!".equals(ShadowToast.getTextOfLatestToast()));
        choose.findViewById(R.id.complete_products_choose_button).performClick();
        assertTrue(choose.isFinishing());
        // Passes the chooser's result to the main screen, whose cart then shows the row and a
        // total of 33000 plus a separate 5000 fee.
        shadowOf(main).receiveResult(started, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        row(main.findViewById(R.id.cart_recycler_view), "3 عدد شیر پرچرب");
        TextView total = main.findViewById(R.id.total_price_text);
        waitFor(() -> total.getText().toString().equals("33000 تومان + 5000 تومان (پیک)"));
    }

    /**
     * A 1000dp-tall screen lets the RecyclerView lay out all three products as children, which
     * names() reads; a short screen would leave rows out.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void sortIsSentToTheServerAndSearchFilters() {
        synchronized (Shop.LOCK) {
            // Adds a third, in-stock milk at 20000 so that each sort gives a different order.
            Shop.Product almond = new Shop.Product();
            almond.store = AFTAB;
            almond.category = "لبنیات";
            almond.subcategory = "شیر";
            almond.name = "شیر بادام";
            almond.description = "یک لیتری";
            almond.image = "blue.png";
            almond.price = 20000;
            almond.discounted = -1;
            almond.inStock = true;
            Shop.products.add(almond);
        }
        ChooseProductsActivity choose = start("لبنیات");
        RecyclerView products = choose.findViewById(R.id.products_recycler_view);
        // The first order matches the name sort below.
        waitFor(() -> names(products).equals(List.of("شیر بادام", "شیر پرچرب", "شیر کم چرب")));
        choose.findViewById(R.id.sort_button).performClick();
        choose.findViewById(R.id.cheap_sort_button).performClick();
        // Cheapest first puts the 20000 milk last, and most expensive first puts it first; each
        // reorder arrives asynchronously, hence waitFor.
        waitFor(() -> names(products).equals(List.of("شیر پرچرب", "شیر کم چرب", "شیر بادام")));
        choose.findViewById(R.id.sort_button).performClick();
        choose.findViewById(R.id.expensive_sort_button).performClick();
        waitFor(() -> names(products).equals(List.of("شیر بادام", "شیر کم چرب", "شیر پرچرب")));
        choose.findViewById(R.id.sort_button).performClick();
        choose.findViewById(R.id.name_sort_button).performClick();
        waitFor(() -> names(products).equals(List.of("شیر بادام", "شیر پرچرب", "شیر کم چرب")));
        choose.findViewById(R.id.search_button).performClick();
        ((EditText) choose.findViewById(R.id.search_input)).setText("چرب");
        // The search keeps only names containing the typed text, dropping the almond milk.
        waitFor(() -> names(products).equals(List.of("شیر پرچرب", "شیر کم چرب")));
    }

    @Test
    public void outOfStockIsRefusedAndTheQuantityStopsAt100() {
        ChooseProductsActivity choose = start("لبنیات");
        RecyclerView products = choose.findViewById(R.id.products_recycler_view);
        // Waits for the first load's rows before switching subcategory, so the rows found next
        // come from the پنیر load.
        row(products, "شیر کم چرب");
        row(choose.findViewById(R.id.subcategories_recycler_view), "پنیر").performClick();
        row(products, "پنیر خامه ای").performClick();
        // The out-of-stock product is refused with a toast.
        assertEquals("محصول مورد نظر ناموجود، است!", ShadowToast.getTextOfLatestToast());
        row(products, "پنیر سفید").performClick();
        AlertDialog quantity = quantityDialog(choose);
        // Starting from 1, 99 taps reach 100 and the 100th tap is refused with the limit toast.
        for (int i = 0; i < 100; i++)
            quantity.findViewById(R.id.increase_product_quantity_button).performClick();
        assertEquals("در هر سفارش بیشتر از صد عدد از یک محصول نمی توانید سفارش دهید.", ShadowToast.getTextOfLatestToast());
        assertEquals("100", ((TextView) quantity.findViewById(R.id.product_quantity_text)).getText().toString());
        // The price follows the capped quantity: 100 × 45000.
        assertEquals("4500000 تومان", ((TextView) quantity.findViewById(R.id.price_text)).getText().toString());
    }

    @Test
    public void addingTheSameProductMergesUpTo100() {
        ChooseProductsActivity choose = start("نوشیدنی");
        View water = row(choose.findViewById(R.id.products_recycler_view), "آب معدنی کوچک");
        // Adding 60 and then 2 of the same product merges into one cart item of 62 for this store,
        // not two items.
        add(choose, water, 60);
        add(choose, water, 2);
        SharedPreferences items = app().getSharedPreferences("cart items", Context.MODE_PRIVATE);
        SharedPreferences item = app().getSharedPreferences("cart item 1", Context.MODE_PRIVATE);
        assertEquals(1, items.getInt("count", 0));
        assertEquals(AFTAB, items.getString("store", null));
        assertEquals(62, item.getInt("quantity", 0));
        // The limit message comes in a framework dialog, unlike the androidx quantity dialog.
        android.app.AlertDialog before = dialog();
        // 62 + 50 = 112 passes the limit, so a dialog warns, the item is capped at 100, and it
        // still counts as one.
        add(choose, water, 50);
        assertEquals("در هر سفارش، بیشتر از صد عدد از یک محصول، نمی توانید سفارش دهید.", waitForDialog(before));
        assertEquals(1, items.getInt("count", 0));
        assertEquals(100, item.getInt("quantity", 0));
    }

    @Test
    public void anEmptyCategoryOrAnUnreadableAnswerEndsTheLoading() throws Exception {
        synchronized (Shop.LOCK) {
            // Index 1 of each subcategory entry is its category; removing all of نوشیدنی's entries
            // makes that category empty.
            Shop.subcategories.removeIf(subcategory -> subcategory[1].equals("نوشیدنی"));
        }
        ChooseProductsActivity empty = start("نوشیدنی");
        waitFor(() -> empty.findViewById(R.id.nothing_is_in_this_category).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.product_progressbar).getVisibility());
        ChooseProductsActivity choose = start("لبنیات");
        row(choose.findViewById(R.id.products_recycler_view), "شیر کم چرب");
        // The HTML page is not JSON, so switching subcategory must end the progress bar with the
        // error toast.
        serverAnswers("<html><body>Service Unavailable</body></html>");
        row(choose.findViewById(R.id.subcategories_recycler_view), "پنیر").performClick();
        waitFor(() -> choose.findViewById(R.id.product_progressbar).getVisibility() == View.GONE);
        assertEquals(text(R.string.dialog_an_error_has_occur), ShadowToast.getTextOfLatestToast());
        // Clears the toast so the next check can only see a new one.
        ShadowToast.reset();
        // A fresh chooser whose first load also gets the unreadable answer.
        ChooseProductsActivity unreadable = start("لبنیات");
        waitFor(() -> unreadable.findViewById(R.id.product_progressbar).getVisibility() == View.GONE);
        assertEquals(text(R.string.dialog_an_error_has_occur), ShadowToast.getTextOfLatestToast());
    }

    /** Taps product, raises the quantity dialog to quantity and adds to the cart. */
    private static void add(ChooseProductsActivity choose, View product, int quantity) {
        product.performClick();
        AlertDialog dialog = quantityDialog(choose);
        // The dialog starts at 1, so this makes quantity − 1 taps; e.g. 60 needs 59.
        for (int i = 1; i < quantity; i++)
            dialog.findViewById(R.id.increase_product_quantity_button).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The add is done once the dialog's fragment is gone, so the next tap starts from a closed
        // dialog.
        waitFor(() -> choose.getSupportFragmentManager().findFragmentByTag("choose product quantity dialog") == null);
    }

    private static ChooseProductsActivity start(String category) {
        return Robolectric.buildActivity(ChooseProductsActivity.class, new Intent(app(), ChooseProductsActivity.class)
                .putExtra("store type", MainPageTest.SUPERMARKET).putExtra("store", AFTAB).putExtra("category", category)).setup().get();
    }

    /** The quantity dialog the tapped product opened. */
    private static AlertDialog quantityDialog(ChooseProductsActivity choose) {
        // A one-element array lets the lambda store the fragment it finds; the wait ends only when
        // the dialog exists and is showing.
        DialogFragment[] fragment = new DialogFragment[1];
        waitFor(() -> (fragment[0] = (DialogFragment) choose.getSupportFragmentManager()
                .findFragmentByTag("choose product quantity dialog")) != null && fragment[0].getDialog() != null
                && fragment[0].getDialog().isShowing());
        return (AlertDialog) fragment[0].getDialog();
    }

    private static List<String> names(RecyclerView products) {
        List<String> names = new ArrayList<>();
        // A hidden list gives no names, so a wait for a list of names can't pass while the list is
        // hidden.
        if (products.getVisibility() == View.VISIBLE)
            for (int i = 0; i < products.getChildCount(); i++)
                names.add(((TextView) products.getChildAt(i).findViewById(R.id.product_name)).getText().toString());
        return names;
    }
}
