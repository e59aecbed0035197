/*
 * Checks that the sign-up screen's rules button opens RulesActivity, and that its list, once the
 * server answers, replaces the progress bar and shows each of Shop.rules in order.
 */
package ir.lorvenia.lorvenia;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import shopserver.Shop;

import static org.junit.Assert.assertEquals;

public class RulesActivityTest extends ShopTest {

    @Test
    public void signUpsRulesButtonListsTheRules() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp.findViewById(R.id.read_rules_button).performClick();
        Intent rules = waitForStarted();
        assertEquals(RulesActivity.class.getName(), rules.getComponent().getClassName());
        RulesActivity activity = Robolectric.buildActivity(RulesActivity.class, rules).setup().get();
        ListView list = activity.findViewById(R.id.rules_list);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.rules_progressbar).getVisibility());
        synchronized (Shop.LOCK) {
            // The list is compared under Shop.LOCK, item by item, against the server's rules.
            assertEquals(Shop.rules.size(), list.getAdapter().getCount());
            for (int i = 0; i < Shop.rules.size(); i++)
                assertEquals(Shop.rules.get(i), list.getAdapter().getItem(i));
        }
        // Four rules are seeded, so the comparison above cannot pass on two empty lists.
        assertEquals(4, list.getAdapter().getCount());
    }
}
