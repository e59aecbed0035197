/*
 * Screen that fetches and shows details of the latest app release. On creation it shows a blocking
 * progress dialog and sends one AppVersionsDetailsRequest through the shared request queue. A
 * reply of the form code,name,size fills in the current and latest versions and wires the download
 * button to open the APK for that code. A network failure shows a dialog that cannot be dismissed,
 * whose retry button runs the whole fetch again.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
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

public class UpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update);

        getAppVersionsDetails();

    }

    private void getAppVersionsDetails() {

        final ProgressDialog progressDialog = new ProgressDialog(this);

        // Not cancelable, so the user cannot bypass the loading state; both listeners close it
        // before doing anything else.
        progressDialog.setCancelable(false);

        progressDialog.setMessage(getResources().getText(R.string.dialog_loading));

        progressDialog.show();

        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                progressDialog.cancel();

                // response format: versionCode,versionName,sizeInMegabytes
                String[] responseParts = response.split(",");
                // Fewer than three comma-separated parts shows an error toast and leaves the
                // screen unfilled. Parts past the third are ignored: a reply of "42,2.1,15" gives
                // code 42, name 2.1 and size 15.
                if (responseParts.length < 3) {
                    Toast.makeText(getApplicationContext(), R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                    return;
                }

                // Final because the download button's click listener below reads it.
                final String latestVersionCode = responseParts[0];
                String latestVersionName = responseParts[1];
                String latestVersionSize = responseParts[2];

                TextView appVersionText = findViewById(R.id.app_version_text);

                TextView latestVersionText = findViewById(R.id.latest_version_text);

                TextView latestVersionSizeText = findViewById(R.id.latest_version_size_text);

                Button downloadLatestVersionButton = findViewById(R.id.download_latest_version_button);

                try {

                    // If this lookup fails, the exception is swallowed and the current-version
                    // text keeps its layout default.
                    PackageInfo packageInfo = UpdateActivity.this.getPackageManager().getPackageInfo(UpdateActivity.this.getPackageName(), 0);

                    appVersionText.setText("نسخه فعلی : " + packageInfo.versionName);

                } catch (PackageManager.NameNotFoundException e) {

                }

                latestVersionText.setText("جدیدترین نسخه : " + latestVersionName);

                latestVersionSizeText.setText("حجم : " + latestVersionSize + " مگابایت");

                downloadLatestVersionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The file name is built from the version code, so code 42 opens
                        // StoreApp_42.apk in whatever app handles the view intent.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store-app.example/assets/app_release/StoreApp_" + latestVersionCode + ".apk"));

                        startActivity(browserIntent);

                    }

                });

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.cancel();

                AlertDialog internetAccessErrorDialog;

                // The Material alert theme exists only from API 21, so older devices get the
                // default builder theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    internetAccessErrorDialog = new AlertDialog.Builder(UpdateActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();

                } else {

                    internetAccessErrorDialog = new AlertDialog.Builder(UpdateActivity.this).create();

                }

                internetAccessErrorDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));

                internetAccessErrorDialog.setCancelable(false);

                internetAccessErrorDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Retrying runs the whole method again, with a fresh progress dialog
                        // and request.
                        getAppVersionsDetails();

                    }

                });

                // The dialog must be shown first, because its message view is only created once
                // the dialog is shown; looking it up earlier would return null.
                internetAccessErrorDialog.show();

                TextView dialogText = internetAccessErrorDialog.findViewById(android.R.id.message);

                // Font and size are applied after showing, to the already-created message view.
                dialogText.setTypeface(ResourcesCompat.getFont(UpdateActivity.this, R.font.shabnam));

                dialogText.setTextSize(13);

            }

        };

        AppVersionsDetailsRequest appVersionsDetailsRequest = new AppVersionsDetailsRequest(responseListener, errorListener);

        // Ten-second timeout with zero retries gives a single attempt; any further attempt is left
        // to the user's retry button.
        appVersionsDetailsRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Caching is disabled so each fetch asks the server for the current release rather than
        // reusing an earlier reply.
        appVersionsDetailsRequest.setShouldCache(false);

        RequestQueue queue = RequestQueueSingleton.get(UpdateActivity.this);

        queue.add(appVersionsDetailsRequest);

    }

}
