/*
 * Shows the installed version name and offers two actions: opening the rules screen and checking
 * for an update. The check shows a blocking progress dialog, posts a request through the shared
 * request queue, and compares the installed version code with the number the server returns. A
 * higher server number opens the update screen; an equal or lower one shows an "up to date"
 * dialog. A network failure shows a dialog whose only button reruns the whole check, with a new
 * progress dialog and a new request.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView versionText = findViewById(R.id.version_text);

        Button updateButton = findViewById(R.id.update_button);
        Button rulesButton = findViewById(R.id.rules_button);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appVersionsDetailsRequest();
            }
        });

        rulesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AboutActivity.this, RulesActivity.class));
            }
        });

        // If the app's own package lookup fails, the exception is swallowed and the text view
        // keeps whatever the layout gave it.
        try {
            versionText.setText("نسخه " + getPackageManager().getPackageInfo(getPackageName(),0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /**
     * Each call shows a progress dialog that cannot be dismissed by the user, so the response and
     * error listeners must each cancel it. Each call adds its request to the app's one queue.
     */
    private void appVersionsDetailsRequest() {
        final ProgressDialog progressDialog = new ProgressDialog(AboutActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getText(R.string.dialog_loading));
        progressDialog.show();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.cancel();
                // Only the first comma-separated field is read. It must parse as an integer
                // version code, else an error toast is shown. A response with no comma is used
                // whole.
                String[] values = response.split(",");
                String latestVersionCode = values[0];

                try {
                    // Only a strictly higher server code leads to the update screen. For example,
                    // installed code 5 and reply "7,..." opens UpdateActivity, while a reply of
                    // "5" or "4" shows the up-to-date dialog.
                    if (getPackageManager().getPackageInfo(getPackageName(),0).versionCode < Integer.parseInt(latestVersionCode)) {
                        Intent intent = new Intent(AboutActivity.this, UpdateActivity.class);
                        startActivity(intent);
                    }

                    else {
                        AlertDialog alertDialog;

                        // API 21 and later get the Material light alert theme; older versions fall
                        // back to the default dialog theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            alertDialog = new AlertDialog.Builder(AboutActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        else
                            alertDialog = new AlertDialog.Builder(AboutActivity.this).create();

                        // The neutral button only dismisses the dialog; nothing else happens after
                        // an up-to-date result.
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.setMessage(getResources().getString(R.string.dialog_app_is_up_to_date));
                        alertDialog.show();

                        // The message view is looked up after show(), because the dialog builds
                        // its views then. The custom font and size are applied to that view.
                        TextView textView = alertDialog.findViewById(android.R.id.message);
                        textView.setTypeface(ResourcesCompat.getFont(AboutActivity.this, R.font.shabnam));
                        textView.setTextSize(13);
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.cancel();

                AlertDialog alertDialog;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    alertDialog = new AlertDialog.Builder(AboutActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                else
                    alertDialog = new AlertDialog.Builder(AboutActivity.this).create();

                // Back presses and outside taps cannot close this dialog, so the user must press
                // retry. Pressing it dismisses the dialog and starts a fresh check.
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                appVersionsDetailsRequest();
                            }
                        });
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.show();

                TextView textView = alertDialog.findViewById(android.R.id.message);
                textView.setTypeface(ResourcesCompat.getFont(AboutActivity.this, R.font.shabnam));
                textView.setTextSize(13);
            }
        };

        AppVersionsDetailsRequest appVersionsDetailsRequest = new AppVersionsDetailsRequest(responseListener, errorListener);
        // The request times out after 10 seconds with zero retries, so one failed attempt goes
        // straight to the error listener. The backoff multiplier has no effect when there are no
        // retries.
        appVersionsDetailsRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // With caching off, every check goes to the network instead of being answered from an
        // earlier reply.
        appVersionsDetailsRequest.setShouldCache(false);

        RequestQueue requestQueue = RequestQueueSingleton.get(AboutActivity.this);
        requestQueue.add(appVersionsDetailsRequest);
    }
}
