/*
 * Shows the user's introducer tag, taken from the intent's username, and shares it as a
 * screenshot. The share button starts a background thread that hides the button and waits until it
 * is gone. The thread then captures the window into a bitmap and writes it as a PNG in the cache's
 * images folder. It offers that file to other apps through a FileProvider URI and a chooser. If
 * saving fails the button reappears, and onResume shows it again after the user comes back.
 */
package ir.lorvenia.lorvenia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IntroducerTagActivity extends AppCompatActivity
{
    /**
     * This is a field because the worker thread, its posted Runnables and onResume all change its
     * visibility.
     */
    Button shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introducer_tag);

        String username = getIntent().getStringExtra("username");
        TextView introducerTagText = findViewById(R.id.introducer_tag_text);
        introducerTagText.setText(username);

        shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        // short delay before hiding the button
                        try
                        {
                            // sleep is a static Thread method, so this pauses the current worker
                            // thread for 500 ms.
                            this.sleep(500);
                        }
                        catch (InterruptedException interruptedException)
                        {
                        }

                        IntroducerTagActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                shareButton.setVisibility(View.GONE);
                            }
                        });

                        // wait until the button is hidden so it is not in the screenshot
                        try
                        {
                            // Polls every 100 ms until the UI thread has applied the hide posted
                            // above. This loop is what orders the hide before the capture.
                            while (shareButton.getVisibility() == View.VISIBLE)
                            {
                                this.sleep(100);
                            }
                        }
                        catch (InterruptedException interruptedException)
                        {
                        }

                        // Using the root view captures the whole window. The drawing cache is
                        // turned on only long enough for createBitmap to copy its pixels, then
                        // turned off.
                        View rootView = getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
                        rootView.setDrawingCacheEnabled(true);
                        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
                        rootView.setDrawingCacheEnabled(false);

                        // saved stays false if compress fails or an IOException is thrown, and
                        // that sends the thread into the restore branch below.
                        boolean saved = false;
                        try
                        {
                            File cachePath = new File(getApplicationContext().getCacheDir(), "images");
                            cachePath.mkdirs(); /// create folder if it doesn't exist
                            // The file name is fixed, so each share replaces the previous image
                            // instead of adding new files.
                            FileOutputStream stream = new FileOutputStream(cachePath + "/introducer_tag.png"); /// save image into folder
                            // compress returns false when it cannot encode the image. The quality
                            // value 100 has no effect for PNG, which is lossless.
                            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); //overwrites image
                            stream.close();
                        }
                        catch (IOException e) {}

                        // nothing new to share: the button comes back for another try
                        if (!saved)
                        {
                            IntroducerTagActivity.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    shareButton.setVisibility(View.VISIBLE);
                                }
                            });
                            return;
                        }

                        File imagePath = new File(getApplicationContext().getCacheDir(), "images");
                        File newFile = new File(imagePath, "introducer_tag.png");// get path of new image
                        // The authority must match the FileProvider declared for the app.
                        // getUriForFile throws IllegalArgumentException if the file is outside
                        // that provider's configured paths.
                        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                                "ir.lorvenia.lorvenia.FileProvider", newFile);
                        if (contentUri != null)
                        {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                            // The MIME type comes from the provider, which works it out from the
                            // .png extension.
                            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            // A chooser is used, so the user picks the receiving app on each
                            // share.
                            startActivity(Intent.createChooser(shareIntent, "برنامه ای را انتخاب کنید."));
                        }
                    }
                };
                thread.start();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The button is hidden during a share, and this shows it again when the activity returns
        // to the foreground, for example after the chooser or the target app closes.
        if (shareButton.getVisibility() != View.VISIBLE)
        {
            shareButton.setVisibility(View.VISIBLE);
        }
    }
}
