/*
 * Shows a news page from the shop site inside a WebView, with buttons to go back in its history
 * and to reload it. The start address comes from the launching intent. A WebViewClient rejects
 * pages with certificate errors. When the main page fails to load, it shows a dialog that either
 * reloads the page or closes the activity.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

public class NewsActivity extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        String url;
        Intent intent = getIntent();
        if (intent.hasExtra("new address")) {
            url = "https://shop.example/news" + intent.getStringExtra("new address");
        } else {
            url = "https://shop.example/news";
        }
        Button returnButton = findViewById(R.id.return_button);
        Button reloadButton = findViewById(R.id.reload_button);
        // webView is only assigned further down, but these listeners read it only when clicked,
        // which happens after onCreate has finished, so it is set by then.
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    Toast.makeText(NewsActivity.this, "صفحه ای برای بازگشت وجود ندارد!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();//reload webView
            }
        });
        webView = findViewById(R.id.web_view);
        webView.loadUrl(url);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Setting a WebViewClient also keeps link clicks inside this WebView instead of handing
        // them to an outside browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // Reject pages with invalid SSL certificates
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                //only the page itself failing asks for the dialog, not an image or script on it
                if (!request.isForMainFrame()) {
                    return;
                }
                //define a builder
                AlertDialog.Builder builder;
                //check Android version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //declare the builder for Android 5 or higher
                    builder = new AlertDialog.Builder(NewsActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    //declare the builder for Android less than 5
                    builder = new AlertDialog.Builder(NewsActivity.this);
                }
                //set builder's parameters
                final AlertDialog alertDialog = builder.create();
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                // Back and outside taps can't dismiss the dialog, so the user must pick retry or
                // leave.
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The reload can fail again, and each main-frame failure builds and shows
                        // a new dialog.
                        alertDialog.cancel();
                        webView.reload();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.dialog_cancel_pay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.cancel();
                        // Giving up ends this activity instead of leaving a blank page on screen.
                        finish();
                    }
                });
                alertDialog.show();
                // The message view exists only once show() has built the dialog, so this lookup
                // and the font change must come after show().
                TextView message = alertDialog.findViewById(android.R.id.message);
                Typeface fontTypeface = ResourcesCompat.getFont(NewsActivity.this, R.font.shabnam);
                message.setTypeface(fontTypeface);
                // The size is in scaled pixels, the default unit of setTextSize(float).
                message.setTextSize(13);
            }
        });
    }
}
