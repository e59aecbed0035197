/*
 * Chooses the first screen at launch and, for a saved account, signs in again before moving on.
 * onCreate reads the version code, the saved intro flag and the saved credentials, then either
 * opens another screen at once or calls signIn, which keeps this screen up until the answer
 * arrives. signIn sends the credentials with push tokens from the "fcm token" preferences, and a
 * success promotes an unsynced new token. A network failure opens a retry dialog that calls signIn
 * again.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. A first launch goes to the intro slider, a signed-out user to the sign-in screen,
 * and a signed-in user is signed in again with the saved data and sent to the main screen with
 * the notification's "action" extra, if this activity was given one.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Stays 0 if the package lookup below throws, and is sent with the sign-in request.
     */
    private int appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        SharedPreferences introDataSharedPreferences = getSharedPreferences("intro data", MODE_PRIVATE);
        SharedPreferences signInDataSharedPreferences = getSharedPreferences("sign in data", MODE_PRIVATE);
        String username = signInDataSharedPreferences.getString("username", null);
        String password = signInDataSharedPreferences.getString("password", null);

        // The intro flag is checked before the credentials, so a device that never finished the
        // intro goes there first; each immediate branch calls finish so Back does not return to
        // the splash.
        if (!introDataSharedPreferences.getBoolean("intro showed", false)) {
            startActivity(new Intent(SplashActivity.this, IntroSliderActivity.class));
            finish();
        } else if (username == null || password == null) {
            startActivity(new Intent(SplashActivity.this, SignInActivity.class));
            finish();
        } else {
            signIn(username, password);
        }
    }

    private void signIn(final String username, final String password) {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any JSON error, including a missing "phone number" when success is true, leaves
                // success false and ends in the sign-in screen.
                boolean success = false;
                String phoneNumber = null;
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    success = jsonResponse.getBoolean("success");
                    if (success) {
                        phoneNumber = jsonResponse.getString("phone number");
                    }
                } catch (JSONException e) {
                    success = false;
                }

                if (success) {
                    SharedPreferences fcmTokenSharedPreferences = getSharedPreferences("fcm token", MODE_PRIVATE);

                    // Not synced means signIn sent the "new token" value as the token (see the
                    // branch below), so after the server accepts it that value becomes the stored
                    // token and the pending one is dropped; e.g. token A with new token B becomes
                    // token B, synced.
                    if (!fcmTokenSharedPreferences.getBoolean("is token synced with server", false)) {
                        SharedPreferences.Editor fcmTokenEditor = fcmTokenSharedPreferences.edit();
                        fcmTokenEditor.putString("token", fcmTokenSharedPreferences.getString("new token", "null"));
                        fcmTokenEditor.putBoolean("is token synced with server", true);
                        fcmTokenEditor.remove("new token");
                        fcmTokenEditor.apply();
                    }

                    Intent main = new Intent(SplashActivity.this, MainActivity.class);
                    main.putExtra("username", username);
                    main.putExtra("phone number", phoneNumber);
                    // The extra is copied only when present, so a plain launch gives the main
                    // screen no action extra.
                    if (getIntent().hasExtra("action")) {
                        main.putExtra("action", getIntent().getStringExtra("action"));
                    }
                    startActivity(main);
                } else {
                    // a refused (or unreadable) answer sends the user to sign in by hand
                    startActivity(new Intent(SplashActivity.this, SignInActivity.class));
                }
                // This runs on both branches, so every parsed or unparsed answer leaves the
                // splash.
                finish();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Shown when the request fails, a timeout included. It can't be dismissed, and its
                // only button closes it and runs signIn again with the same credentials, which
                // reads the token state afresh.
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    alertDialog = new AlertDialog.Builder(SplashActivity.this,
                            android.R.style.Theme_Material_Light_Dialog_Alert).create();
                else
                    alertDialog = new AlertDialog.Builder(SplashActivity.this).create();
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.cancel();
                                signIn(username, password);
                            }
                        });
                // The message view is looked up after show(), once the dialog has built its
                // content; before that it would not be found.
                alertDialog.show();

                TextView alertDialogMessageTextView = alertDialog.findViewById(android.R.id.message);
                // Sets the message font from resources and a size of 13sp, because
                // setTextSize(float) takes sp.
                Typeface alertDialogTypeface = ResourcesCompat.getFont(SplashActivity.this, R.font.shabnam);
                alertDialogMessageTextView.setTypeface(alertDialogTypeface);
                alertDialogMessageTextView.setTextSize(13);
            }
        };

        // the same tokens SignInActivity sends; a new token not yet synced replaces the stored one
        SharedPreferences fcmTokenSharedPreferences = getSharedPreferences("fcm token", MODE_PRIVATE);

        String token, previousToken;

        // When synced, only the stored token is sent, with no previous one. When not synced, the
        // pending new token is sent as the token and the stored one as the previous token. A
        // missing value becomes the string "null".
        if (fcmTokenSharedPreferences.getBoolean("is token synced with server", false)) {
            token = fcmTokenSharedPreferences.getString("token", "null");
            previousToken = null;
        } else {
            token = fcmTokenSharedPreferences.getString("new token", "null");
            previousToken = fcmTokenSharedPreferences.getString("token", "null");
        }

        SignInRequest signInRequest = new SignInRequest(username, password, previousToken, token, "true", appVersion,
                Build.VERSION.SDK_INT, responseListener, errorListener);
        // A 10 s timeout and zero retries mean one failed attempt goes straight to the error
        // listener's retry dialog.
        signInRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // No cached answer is reused, so each attempt reaches the server.
        signInRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(signInRequest);
    }
}
