/*
 * Drives the intro slider under Robolectric. The test pages through all four slides with the next
 * button, steps back once, then taps start, and assertDots checks the page indicator at each step.
 * The visibility checks hold two rules: back is hidden only on the first slide, and next gives way
 * to start only on the last slide.
 */
package ir.lorvenia.lorvenia;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IntroSliderActivityTest extends ShopTest {

    @Test
    public void fourSlidesWithDotsAndStartOpensSignUp() {
        IntroSliderActivity intro = Robolectric.buildActivity(IntroSliderActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.sliderViewPager);
        View back = intro.findViewById(R.id.back_button);
        View next = intro.findViewById(R.id.next_button);
        View start = intro.findViewById(R.id.start_button);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(shows(pager, intro.getResources().getStringArray(R.array.slide_titles)[0]));
        assertDots(intro, 0);
        assertEquals(View.GONE, back.getVisibility());
        // Pages 1 to 3 are reached one click at a time. After each click the pager index, the dark
        // dot and the visible back button must all follow, so a skipped or doubled page fails
        // here.
        for (int page = 1; page <= 3; page++) {
            next.performClick();
            assertEquals(page, pager.getCurrentItem());
            assertDots(intro, page);
            assertEquals(View.VISIBLE, back.getVisibility());
        }
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, start.getVisibility());
        // Stepping back from the last slide (page 3 to page 2) must bring next back and hide start
        // again.
        back.performClick();
        assertDots(intro, 2);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.GONE, start.getVisibility());
        next.performClick();
        start.performClick();
        assertEquals(SignUpActivity.class.getName(), waitForStarted().getComponent().getClassName());
        // Start must record the intro as seen under the "intro showed" key of "intro data" and
        // must finish the slider.
        assertTrue(app().getSharedPreferences("intro data", Context.MODE_PRIVATE).getBoolean("intro showed", false));
        assertTrue(intro.isFinishing());
    }

    /** Four dots, only the one of page dark. */
    static void assertDots(IntroSliderActivity intro, int page) {
        LinearLayout dots = intro.findViewById(R.id.dots_layout);
        assertEquals(4, dots.getChildCount());
        // Colours are compared as resolved ints. For example, on page 2 only child 2 must be
        // black, while children 0, 1 and 3 must be silver.
        for (int i = 0; i < 4; i++)
            assertEquals(intro.getResources().getColor(i == page ? R.color.black : R.color.silver),
                    ((TextView) dots.getChildAt(i)).getCurrentTextColor());
    }
}
