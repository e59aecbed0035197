/*
 * Posts a payment form to a gateway link inside a WebView and later reports the gateway's outcome
 * to the activity that started it. An intent carrying "link", "RefId" and "phone number" builds a
 * URL-encoded body and sets wentForPay. A later intent carrying "result" reaches this same
 * instance through onNewIntent; there "Payed", "Canceled" or "Failed" becomes RESULT_OK with a
 * matching boolean extra, and the activity finishes. If the activity is instead created from a
 * "result" intent, wentForPay is still false, so it opens SplashActivity and closes.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This activity is used to open a webView to go to the pay url
 * to finish the pay which is a process that is usually outside of the app
 */

public class PayActivity extends AppCompatActivity {
    WebView webView;
    /**
     * Holds the last result string delivered through onNewIntent.
     */
    String result = "";
    /**
     * Set only once the POST has been issued; onNewIntent ignores results while it is false.
     */
    boolean wentForPay = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        Intent intent = getIntent();
        // If this activity is started with a payment link
        if (intent.hasExtra("link")) {
            String link = intent.getStringExtra("link");
            String refId = intent.getStringExtra("RefId");
            String phoneNumber = intent.getStringExtra("phone number");
            // replaceFirst swaps the first "0" found anywhere in the string, so "09121234567"
            // becomes "989121234567".
            phoneNumber = phoneNumber.replaceFirst("0", "98");
            webView = findViewById(R.id.web_view);
            webView.setBackgroundColor(Color.TRANSPARENT);
            try {
                // POST method used to send phone number to the payment gateway
                String content = "RefId=" + URLEncoder.encode(refId, "UTF-8") +
                        "&MobileNo=" + URLEncoder.encode(phoneNumber, "UTF-8");
                // The flag is set before the page starts loading, so a result that arrives during
                // loading is still accepted.
                wentForPay = true;
                // postUrl sends the bytes as a form-encoded POST body; getBytes uses the platform
                // default charset, and the encoded text is plain ASCII.
                webView.postUrl(link, content.getBytes());
            } catch (UnsupportedEncodingException e) {
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(PayActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                }
                else {
                    alertDialog = new AlertDialog.Builder(PayActivity.this).create();
                }
                alertDialog.setMessage(getResources().getString(R.string.dialog_pay_activity_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.cancel();
                        // Closing the error dialog returns RESULT_CANCELED with an empty intent to
                        // the caller.
                        setResult(RESULT_CANCELED, new Intent());
                        finish();
                    }
                });
                alertDialog.show();
                // Looked up after show(), because the message view exists only once the dialog is
                // displayed.
                TextView textView = alertDialog.findViewById(android.R.id.message);
                Typeface typeface = ResourcesCompat.getFont(PayActivity.this, R.font.shabnam);
                textView.setTypeface(typeface);
                textView.setTextSize(13);
            }
        }
        // If this activity is started to receive the result of the pay
        else if (intent.hasExtra("result")) {
            // A fresh instance starts with wentForPay false, and only the "link" branch sets it.
            // So in this branch the app always restarts from SplashActivity.
            if (!wentForPay) {
                Intent splashActivity = new Intent(PayActivity.this, SplashActivity.class);
                startActivity(splashActivity);
                finish();
            }
        }
    }

    // The result is set and this activity is finished to return back to the previous activity
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("result")) {
            result = intent.getStringExtra("result");
            // An empty result does nothing. A non-empty value other than the three cases below
            // leaves the activity open with no result set.
            if (!result.equals("")) {
                if (wentForPay) {
                    switch (result) {
                        case "Payed":
                            setResult(RESULT_OK, new Intent().putExtra("payed", true));
                            finish();
                            break;
                        case "Canceled":
                            setResult(RESULT_OK, new Intent().putExtra("canceled", true));
                            finish();
                            break;
                        case "Failed":
                            setResult(RESULT_OK, new Intent().putExtra("failed", true));
                            finish();
                            break;
                    }
                }

            }
        }
    }
}
