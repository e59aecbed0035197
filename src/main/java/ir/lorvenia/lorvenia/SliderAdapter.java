/*
 * Supplies a ViewPager with its slides. getCount gives the number of images. instantiateItem
 * inflates one page, fills it from the image array and the two string arrays at the same position,
 * and adds it to the container. destroyItem removes that page again, and the page view itself is
 * the key object handed back to the pager.
 */
package ir.lorvenia.lorvenia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * The four intro slides, each an image with a title and a description from resources. The count
 * must match the four dots IntroSliderActivity draws.
 */
class SliderAdapter extends PagerAdapter
{
    private Context context;

    /**
     * Its length sets the slide count, so slide_titles and slide_descriptions need at least this
     * many entries or instantiateItem throws an index error.
     */
    private int[] slideImages = {
            R.drawable.slide_image_1,
            R.drawable.slide_image_2,
            R.drawable.slide_image_3,
            R.drawable.slide_image_4
    };

    SliderAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public int getCount()
    {
        return slideImages.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
    {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        // The page is inflated without attaching so the container's layout params apply, and it is
        // added by hand below, as PagerAdapter expects.
        View view = LayoutInflater.from(context).inflate(R.layout.item_layout_slide, container, false);

        ImageView slideImage = view.findViewById(R.id.slide_image);
        TextView slideTitle = view.findViewById(R.id.slide_title);
        TextView slideDescription = view.findViewById(R.id.slide_description);

        slideImage.setImageResource(slideImages[position]);
        slideTitle.setText(context.getResources().getStringArray(R.array.slide_titles)[position]);
        slideDescription.setText(context.getResources().getStringArray(R.array.slide_descriptions)[position]);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
    {
        container.removeView((View) object);
    }
}
