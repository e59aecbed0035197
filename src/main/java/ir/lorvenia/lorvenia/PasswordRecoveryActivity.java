/*
 * Lets a user ask for their entry information to be sent to a mobile number, with at most five
 * requests per calendar day on this device. The button listener checks the number first. It then
 * reads a private SharedPreferences file that holds a send count and the day that count belongs
 * to; when the stored day is not today, the count starts again at zero. Allowed requests go to
 * sendEntryInfo, which shows a blocking progress dialog, queues a Volley SendEntryInfoRequest and
 * turns the JSON reply or the network error into a toast or a dialog. Each alert dialog is
 * restyled by alertDialogConfiguration once it has been shown.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In this activity the entry information is sent to the phone number that the user enters
 * The number of sends is limited per day
 */

public class PasswordRecoveryActivity extends AppCompatActivity {
    /**
     * Shared by the click listener, which reads the number, and by the response handler, which
     * clears the field when the server reports a failure.
     */
    EditText phoneNumberInput;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);
        phoneNumberInput = findViewById(R.id.phone_number_input);
        Button recoveryButton = findViewById(R.id.recovery_button);
        recoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty case is tested first, so the length and leading-zero tests below only
                // ever see non-empty text.
                if (TextUtils.isEmpty(phoneNumberInput.getText().toString())) {
                    phoneNumberInput.setError("\u0627\u06cc\u0646 \u0645\u0648\u0631\u062f \u0628\u0627\u06cc\u062f \u067e\u0631 \u0634\u0648\u062f.");
                    phoneNumberInput.requestFocus();
                    Toast.makeText(PasswordRecoveryActivity.this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u0646\u0645\u06cc \u062a\u0648\u0627\u0646\u062f \u062e\u0627\u0644\u06cc \u0628\u0627\u0634\u062f!", Toast.LENGTH_SHORT).show();
                }
                else if (phoneNumberInput.getText().toString().length() == 11 && phoneNumberInput.getText().toString().startsWith("0")) {
                    // Reached only for text of exactly 11 characters that begins with "0"; the
                    // characters themselves are not checked to be digits here.
                    SharedPreferences shPrefSIAC = getSharedPreferences("send entry info check", Context.MODE_PRIVATE);
                    // A missing key gives 0, so a first-ever request starts from zero sends.
                    int count = shPrefSIAC.getInt("count", 0);
                    String expireDate = shPrefSIAC.getString("expire date", "");
                    Calendar calendar = Calendar.getInstance();
                    Date date = calendar.getTime();
                    Locale locale = Locale.forLanguageTag("us");
                    // The day is stored and compared as a plain "yyyy-MM-dd" string, so any change
                    // of calendar day counts as a new day, whatever the time of day.
                    String currentDate = new SimpleDateFormat("yyyy-MM-dd", locale).format(date);
                    // On first use there is no stored day yet, so today is saved and the count
                    // read above is kept.
                    if (Objects.equals(expireDate, "")) {
                        SharedPreferences.Editor editor = shPrefSIAC.edit();
                        editor.putString("expire date", currentDate);
                        editor.apply();
                    }
                    else if (!Objects.equals(expireDate, currentDate)) {
                        // The stored day is not today, so the day is replaced and the count
                        // restarts. Example: 5 sends stored for an earlier day give count 0, so
                        // this request is allowed.
                        SharedPreferences.Editor editor = shPrefSIAC.edit();
                        editor.putString("expire date", currentDate);
                        editor.apply();
                        count = 0;
                    }
                    // The count is raised and saved before the request is sent, so a send that
                    // then fails still counts. Retries from the error dialogs call sendEntryInfo
                    // directly and are not counted. Example: 4 sends today gives 4 < 5, so 5 is
                    // saved and the request goes out; the next tap reads 5 and gets the limit
                    // dialog.
                    if (count < 5) {
                        SharedPreferences.Editor editor = shPrefSIAC.edit();
                        editor.putInt("count", count + 1);
                        editor.apply();
                        sendEntryInfo(phoneNumberInput.getText().toString());
                    }
                    else {
                        AlertDialog alertDialog;
                        // The Material alert theme only exists from API 21, so older devices use
                        // the default dialog theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            alertDialog = new AlertDialog.Builder(PasswordRecoveryActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        }
                        else {
                            alertDialog = new AlertDialog.Builder(PasswordRecoveryActivity.this).create();
                        }
                        alertDialog.setMessage(getResources().getString(R.string.entry_info_send_limit_description));
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.cancel();
                            }
                        });
                        alertDialog.show();
                        // Must come after show(), because alertDialogConfiguration looks up the
                        // dialog's message view.
                        alertDialogConfiguration(alertDialog);
                    }
                }
                else if (!phoneNumberInput.getText().toString().startsWith("0")) {
                    // Reached when the text is non-empty but does not begin with "0", whatever its
                    // length.
                    phoneNumberInput.setError("\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u0631\u0627 \u0628\u0627 \u0635\u0641\u0631 \u0627\u0648\u0644\u060c \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f.");
                    phoneNumberInput.requestFocus();
                    Toast.makeText(PasswordRecoveryActivity.this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u0631\u0627 \u0628\u0627 \u0635\u0641\u0631 \u0627\u0648\u0644\u060c \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f.", Toast.LENGTH_LONG).show();
                }
                else {
                    // Reached when the text begins with "0" but its length is not 11; for example,
                    // the 10-character "0912345678" ends up here.
                    phoneNumberInput.setError("\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u0628\u0627\u06cc\u062f 11 \u0631\u0642\u0645 \u0628\u0627\u0634\u062f.");
                    phoneNumberInput.requestFocus();
                    Toast.makeText(PasswordRecoveryActivity.this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u0628\u0627\u06cc\u062f 11 \u0631\u0642\u0645 \u0628\u0627\u0634\u062f.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Send entry information to user
    private void sendEntryInfo(final String phoneNumber) {
        // It cannot be cancelled, so the user waits for an outcome; both the response path and the
        // error path dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(PasswordRecoveryActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getText(R.string.dialog_loading));
        progressDialog.show();
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply must be JSON with a boolean "success" and a string "message".
                    // Non-JSON text or a missing key throws JSONException, which is handled by the
                    // catch below.
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean success = jsonResponse.getBoolean("success");
                    String message = jsonResponse.getString("message");
                    if (success) {
                        Toast.makeText(getApplicationContext(), "\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0648\u0631\u0648\u062f\u060c \u0628\u0631\u0627\u06cc\u062a\u0627\u0646 \u0627\u0631\u0633\u0627\u0644 \u0634\u062f.", Toast.LENGTH_LONG).show();
                        // On success the activity closes and the user returns to the screen that
                        // opened it.
                        finish();
                    }
                    else {
                        // Every failure reply clears the entered number before the dialog appears.
                        phoneNumberInput.setText("");
                        AlertDialog alertDialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            alertDialog = new AlertDialog.Builder(PasswordRecoveryActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        }
                        else {
                            alertDialog = new AlertDialog.Builder(PasswordRecoveryActivity.this).create();
                        }
                        // Server messages are matched as exact strings; an unmatched message is
                        // shown to the user word for word.
                        if (message.equals("the phone number is not exist")) {
                            alertDialog.setMessage(getResources().getString(R.string.dialog_phone_number_not_exist));
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.cancel();
                                }
                            });
                        }
                        else if (message.equals("failed") || message.equals("")) {
                            // "failed" and an empty message both offer a retry. The retry resends
                            // the same number without changing the daily count.
                            alertDialog.setMessage(getResources().getString(R.string.dialog_an_error_has_occur));
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.cancel();
                                    sendEntryInfo(phoneNumber);
                                }
                            });
                        }
                        else if (!message.equals("")) {
                            // Any other server text becomes the dialog message and can only be
                            // closed.
                            alertDialog.setMessage(message);
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.cancel();
                                }
                            });
                        }
                        alertDialog.show();
                        alertDialogConfiguration(alertDialog);
                    }
                    // The progress dialog is dismissed after the alert is shown, on both the
                    // success and failure branches.
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    // A reply that cannot be parsed only gives a toast. No retry dialog is
                    // offered, and the request still counts toward the daily limit.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called for Volley failures such as no connection or the 10-second timeout; the
                // user can resend the same number from the dialog.
                progressDialog.dismiss();
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(PasswordRecoveryActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                }
                else {
                    alertDialog = new AlertDialog.Builder(PasswordRecoveryActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.cancel();
                        sendEntryInfo(phoneNumber);
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };
        SendEntryInfoRequest sendEntryInfoRequest = new SendEntryInfoRequest(phoneNumber, responseListener, errorListener);
        // Each attempt waits 10000 ms and Volley makes 0 automatic retries, so a slow server
        // produces one error callback and the retry is left to the user.
        sendEntryInfoRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // With caching off, every request goes to the server and no earlier reply is reused.
        sendEntryInfoRequest.setShouldCache(false);
        // The request is added to the queue returned by RequestQueueSingleton.get, and Volley
        // delivers the callbacks above on the main thread.
        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(sendEntryInfoRequest);
    }

    private void alertDialogConfiguration(AlertDialog alertDialog) {
        // The message view exists only after the dialog has been shown. Called earlier, this
        // lookup returns null and setTypeface throws.
        TextView textView = alertDialog.findViewById(android.R.id.message);
        Typeface typeface = ResourcesCompat.getFont(PasswordRecoveryActivity.this, R.font.shabnam);
        textView.setTypeface(typeface);
        // The plain float overload takes scaled pixels, so this is 13sp.
        textView.setTextSize(13);
    }

    // When user clicks on the label the focus goes to the phone number input
    public void labelClick(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only a click on the phone-number label moves focus; other views passed in are ignored.
        if (view.getId()==R.id.phone_number_text) {
            findViewById(R.id.phone_number_input).requestFocus();
            // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
            imm.showSoftInput(findViewById(R.id.phone_number_input), InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
