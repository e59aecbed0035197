/*
 * Checks the guided tour of MainActivity, made of MaterialShowcaseView overlays added to the
 * content view. Opening a page shows five bottom-bar items in order and then one item for the main
 * page, and neither tour appears again in a later MainActivity. showing advances the main looper
 * past the item delay and returns the single overlay. dismiss presses the overlay's button after
 * checking its label.
 */
package ir.lorvenia.lorvenia;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;

import java.time.Duration;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TourTest extends ShopTest {

    @Test
    public void bottomBarTourThenMainPageTourShowOnlyOnce() {
        MainActivity main = startMain();
        // The tour starts even on the wallet page, and that page stays visible under every
        // bottom-bar item.
        main.findViewById(R.id.wallet_page_button).performClick();
        String[] items = {
                "از طریق این نوار می توانید بین صفحات برنامه جا به جا شوید.",
                "برای ثبت کردن سفارش، از صفحه اصلی استفاده کنید.",
                "برای شارژ کردن حساب پولی خود از صفحه حساب پولی استفاده کنید.",
                "برای دیدن سوابق سفارشات خود از صفحه سفارش ها استفاده کنید.",
                "و برای اصلاح حساب کاربری یا خروج از آن، به صفحه حساب کاربری بروید."};
        for (int i = 0; i < items.length; i++) {
            MaterialShowcaseView item = showing(main);
            assertTrue(shows(item, items[i]));
            assertEquals(View.VISIBLE, main.findViewById(R.id.wallet_layout).getVisibility());
            // The first four items carry the next button and the fifth the close button.
            dismiss(item, i < 4 ? "بعدی" : "بستن");
        }
        // Closing the last bar item returns to the main page, whose own tour follows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
        MaterialShowcaseView numbers = showing(main);
        assertTrue(shows(numbers, "می توانید برای سفارش دادن، شماره ها را دنبال کرده و به ترتیب، مراحل را انجام دهید. ضمنا هر قسمت، توضیح مختصری نیز دارد."));
        dismiss(numbers, "بستن");
        assertNull(showing(main));

        // A second MainActivity must not show the tour again, not even after the main page is
        // opened.
        MainActivity again = startMain();
        assertNull(showing(again));
        again.findViewById(R.id.main_page_button).performClick();
        assertNull(showing(again));
    }

    /** The tour item over main once its delay has passed, or null. */
    private static MaterialShowcaseView showing(MainActivity main) {
        // 200 ms of looper time lets a delayed item be added before the content view is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ViewGroup content = main.findViewById(android.R.id.content);
        MaterialShowcaseView found = null;
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof MaterialShowcaseView) {
                // More than one overlay at a time fails the test.
                assertNull(found);
                found = (MaterialShowcaseView) content.getChildAt(i);
            }
        return found;
    }

    private static void dismiss(View item, String button) {
        Button dismiss = find(item, Button.class);
        assertEquals(button, dismiss.getText().toString());
        dismiss.performClick();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * view of the type, or null; dismiss uses it to take the first Button under the item.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
