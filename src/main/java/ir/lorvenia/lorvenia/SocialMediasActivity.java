/*
 * Links each social media button to its address from string resources; a tap starts an ACTION_VIEW
 * intent, which Android hands to an app able to open that address.
 */
package ir.lorvenia.lorvenia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the shop's social media pages; each button opens its page in the browser.
 */
public class SocialMediasActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_medias);

        linkButton(R.id.instagram_button, R.string.social_media_instagram_url);
        linkButton(R.id.telegram_button, R.string.social_media_telegram_url);
        linkButton(R.id.twitter_button, R.string.social_media_twitter_url);
    }

    /**
     * urlId is final because the anonymous listener captures it, and the string is looked up at
     * tap time, not when the listener is set.
     */
    private void linkButton(int buttonId, final int urlId)
    {
        Button button = findViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(urlId))));
            }
        });
    }
}
