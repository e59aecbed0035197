/*
 * Shows the intro pages in a ViewPager with a row of dot indicators and back, next and start
 * buttons. Each page change calls addDotsIndicator, which rebuilds the dots and sets which buttons
 * are visible. The start button records in shared preferences that the intro was shown, opens
 * sign-up and closes this screen.
 */
package ir.lorvenia.lorvenia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

public class IntroSliderActivity extends AppCompatActivity
{
    private LinearLayout dotsLayout;
    private Button startButton, nextButton, backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_slider);

        ViewPager sliderViewPager = findViewById(R.id.sliderViewPager);
        dotsLayout = findViewById(R.id.dots_layout);
        startButton = findViewById(R.id.start_button);
        nextButton = findViewById(R.id.next_button);
        backButton = findViewById(R.id.back_button);

        SliderAdapter adapter = new SliderAdapter(this);
        sliderViewPager.setAdapter(adapter);
        // The page-change listener fires only on changes, so the dots and buttons for the first
        // page are set up here.
        addDotsIndicator(0);

        sliderViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                addDotsIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
        startButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveIntroShowed();
                Intent intent = new Intent(IntroSliderActivity.this, SignUpActivity.class);
                startActivity(intent);
                finish();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Next is hidden on the last page and back is hidden on the first, so these +1 and
                // -1 moves are only offered where a neighbouring page exists.
                sliderViewPager.setCurrentItem(sliderViewPager.getCurrentItem() + 1);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sliderViewPager.setCurrentItem(sliderViewPager.getCurrentItem() - 1);
            }
        });
    }

    public void addDotsIndicator(int position)
    {
        // The dot count is fixed at four, so position must be 0 to 3, and index 3 counts as the
        // final page.
        TextView[] dots = new TextView[4];
        // The old dots are removed first so that repeated calls do not stack extra indicators.
        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++)
        {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.silver));
            dotsLayout.addView(dots[i]);
        }

        // Only the current page's dot turns black; the rest stay silver.
        dots[position].setTextColor(getResources().getColor(R.color.black));

        // For example, position 3 shows start and hides next. Position 0 hides back. Positions 1
        // and 2 show both next and back.
        if (position == (dots.length - 1))
        {
            startButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
        }
        else
        {
            startButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }
        if (position == 0)
        {
            backButton.setVisibility(View.GONE);
        }
        else
        {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    private void saveIntroShowed()
    {
        // Stores "intro showed" = true in the private "intro data" preferences. apply() updates
        // memory at once and writes to disk in the background.
        SharedPreferences sharedPreferences = getSharedPreferences("intro data", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("intro showed", true);
        editor.apply();
    }
}
