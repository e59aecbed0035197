/*
 * Signs a user in. The form checks the username and password locally, then signIn posts them with
 * the stored push token, the app version code and the SDK level through SignInRequest. On a
 * success response it saves the credentials, marks any pending token as synced in the "fcm token"
 * preferences and opens MainActivity. Known failure messages and network errors open alert dialogs
 * instead. The token choice in signIn and the promotion in its response listener read and write
 * the same preference keys, so the two must change together.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity {

    /**
     * Bound once in onCreate; the click handler, the text watchers and the visibility toggle all
     * read these same views.
     */
    private EditText usernameInput, passwordInput;
    /**
     * Package version code, sent as appversion; it stays 0 if the package lookup throws, because
     * the catch does nothing.
     */
    private int appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        ToggleButton passwordVisibilityToggleButton = findViewById(R.id.password_visibility_toggle_button);

        passwordVisibilityToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as typed; unchecked masks it again.
                if (isChecked) {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // set cursor on the end
                passwordInput.setSelection(passwordInput.getText().length());
            }
        });

        Button signInButton = findViewById(R.id.sign_in_button);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order, and only the first failure gets an error and focus:
                // empty username, empty password, bad characters in the username, then bad
                // characters in the password. For example, username "ali_1" with an empty password
                // reports the empty password first. Emptiness must come first because
                // isInputInvalid returns false for an empty string.
                if (TextUtils.isEmpty(usernameInput.getText().toString())) {
                    usernameInput.setError("این مورد باید پر شود.");
                    usernameInput.requestFocus();
                } else if (TextUtils.isEmpty(passwordInput.getText().toString())) {
                    passwordInput.setError("این مورد باید پر شود.");
                    passwordInput.requestFocus();
                } else if (isInputInvalid(usernameInput.getText().toString())) {
                    usernameInput.setError("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.");
                    usernameInput.requestFocus();
                } else if (isInputInvalid(passwordInput.getText().toString())) {
                    passwordInput.setError("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.");
                    passwordInput.requestFocus();
                } else {
                    // Sends the untrimmed text; any whitespace would already have failed the
                    // character check above.
                    signIn(usernameInput.getText().toString(), passwordInput.getText().toString());
                }
            }
        });

        Button signUpButton = findViewById(R.id.sign_up_button);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goSignUpActivity = new Intent(SignInActivity.this, SignUpActivity.class);
                startActivity(goSignUpActivity);
                // finish() removes this screen from the back stack. The recovery button below does
                // not call it, so this screen stays under PasswordRecoveryActivity.
                finish();
            }
        });

        Button forgotPasswordButton = findViewById(R.id.forgot_password_button);

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goPasswordRecoveryActivity = new Intent(SignInActivity.this, PasswordRecoveryActivity.class);
                startActivity(goPasswordRecoveryActivity);
            }
        });

        textWatchers();
    }

    /**
     * Flags bad characters live as the user types, with the same rule and message as the sign-in
     * check. The watchers only set errors; the button's checks remain what blocks the request.
     */
    private void textWatchers() {
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Tests the whole current text, not just the changed range, so a bad character
                // typed earlier raises the error again on every later edit.
                if (isInputInvalid(usernameInput.getText().toString())) {
                    usernameInput.setError("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isInputInvalid(passwordInput.getText().toString())) {
                    passwordInput.setError("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shows a non-cancelable progress dialog, builds both listeners, picks a token and queues the
     * request. Every listener path dismisses the progress dialog: after the message branches, in
     * the JSON catch, and first thing on a network error.
     */
    private void signIn(final String username, final String password) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getText(R.string.dialog_loading));
        progressDialog.show();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Expects a JSON object with a boolean "success" and a string "message". Both
                    // are read before branching, so a body missing either, or one that is not JSON
                    // at all, lands in the catch and shows a toast.
                    JSONObject jsonResponse = new JSONObject(response);

                    boolean success = jsonResponse.getBoolean("success");
                    String message = jsonResponse.getString("message");

                    if (success) {
                        // A success body must also carry "phone number". This read comes before
                        // saveSignInData, so if the field is missing the catch runs and nothing is
                        // saved.
                        String phoneNumber = jsonResponse.getString("phone number");
                        saveSignInData(username, password);

                        SharedPreferences fcmTokenSharedPreferences = getSharedPreferences("fcm token", MODE_PRIVATE);

                        // Promotes a pending token. When the flag was false, signIn below sent
                        // "new token", so after a successful sign-in that value becomes "token",
                        // the flag is set and "new token" is removed. For example, synced=false
                        // and new token="abc" give token="abc" and synced=true. With no "new
                        // token" stored, the text "null" is saved, which matches what was sent.
                        if (!fcmTokenSharedPreferences.getBoolean("is token synced with server", false)) {
                            SharedPreferences.Editor fcmTokenEditor = fcmTokenSharedPreferences.edit();
                            fcmTokenEditor.putString("token", fcmTokenSharedPreferences.getString("new token", "null"));
                            fcmTokenEditor.putBoolean("is token synced with server", true);
                            fcmTokenEditor.remove("new token");
                            fcmTokenEditor.apply();
                        }

                        // MainActivity receives the username and the phone number from the
                        // response as extras, and finish() removes the form from the back stack.
                        Intent main = new Intent(SignInActivity.this, MainActivity.class);
                        main.putExtra("username", username);
                        main.putExtra("phone number", phoneNumber);
                        startActivity(main);
                        finish();
                    } else if (message.equals("the username is not exist")) {
                        AlertDialog alertDialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            alertDialog = new AlertDialog.Builder(SignInActivity.this,
                                    android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        else
                            alertDialog = new AlertDialog.Builder(SignInActivity.this).create();
                        alertDialog.setMessage("حسابی با این نام وجود ندارد!");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.cancel();
                                    }
                                });
                        alertDialog.show();

                        // Styling needs the message view, which exists only after show(), so these
                        // lines must follow the show call.
                        TextView alertDialogMessageTextView = alertDialog.findViewById(android.R.id.message);
                        Typeface alertDialogTypeface = ResourcesCompat.getFont(SignInActivity.this, R.font.shabnam);
                        alertDialogMessageTextView.setTypeface(alertDialogTypeface);
                        alertDialogMessageTextView.setTextSize(13);
                    } else if (message.equals("the password is incorrect")) {
                        AlertDialog alertDialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            alertDialog = new AlertDialog.Builder(SignInActivity.this,
                                    android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        else
                            alertDialog = new AlertDialog.Builder(SignInActivity.this).create();
                        alertDialog.setMessage("نام کاربری یا گذرواژه اشتباه است!");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.cancel();
                                    }
                                });
                        alertDialog.show();

                        TextView alertDialogMessageTextView = alertDialog.findViewById(android.R.id.message);
                        Typeface alertDialogTypeface = ResourcesCompat.getFont(SignInActivity.this, R.font.shabnam);
                        alertDialogMessageTextView.setTypeface(alertDialogTypeface);
                        alertDialogMessageTextView.setTextSize(13);
                    } else if (!message.equals("")) {
                        AlertDialog alertDialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            alertDialog = new AlertDialog.Builder(SignInActivity.this,
                                    android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        else
                            alertDialog = new AlertDialog.Builder(SignInActivity.this).create();
                        alertDialog.setMessage(message);
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.cancel();
                                    }
                                });
                        alertDialog.show();

                        TextView alertDialogMessageTextView = alertDialog.findViewById(android.R.id.message);
                        Typeface alertDialogTypeface = ResourcesCompat.getFont(SignInActivity.this, R.font.shabnam);
                        alertDialogMessageTextView.setTypeface(alertDialogTypeface);
                        alertDialogMessageTextView.setTextSize(13);
                    }

                    // Also reached on success, after startActivity and finish, so the progress
                    // dialog closes in every branch that does not throw.
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                }
            }
        };

        // Runs when the request fails to produce a response, for example on a timeout or a
        // connection or HTTP error. There is no retry button here: the user closes the dialog and
        // presses sign in again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    alertDialog = new AlertDialog.Builder(SignInActivity.this,
                            android.R.style.Theme_Material_Light_Dialog_Alert).create();
                else
                    alertDialog = new AlertDialog.Builder(SignInActivity.this).create();
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.cancel();
                            }
                        });
                alertDialog.show();

                TextView alertDialogMessageTextView = alertDialog.findViewById(android.R.id.message);
                Typeface alertDialogTypeface = ResourcesCompat.getFont(SignInActivity.this, R.font.shabnam);
                alertDialogMessageTextView.setTypeface(alertDialogTypeface);
                alertDialogMessageTextView.setTextSize(13);
            }
        };

        // Sends the synced "token" when the flag is set, otherwise the pending "new token"; the
        // response listener's promotion depends on this choice. A missing key yields the literal
        // text "null".
        SharedPreferences fcmTokenSharedPreferences = getSharedPreferences("fcm token", MODE_PRIVATE);

        String token;

        if (fcmTokenSharedPreferences.getBoolean("is token synced with server", false)) {
            token = fcmTokenSharedPreferences.getString("token", "null");
        } else {
            token = fcmTokenSharedPreferences.getString("new token", "null");
        }

        // previousToken is null, so SignInRequest leaves out previoustoken. autosignin is the text
        // "false" on this manual path, and SDK_INT goes as androidversion.
        SignInRequest signInRequest = new SignInRequest(username, password, null, token, "false", appVersion,
                Build.VERSION.SDK_INT, responseListener, errorListener);
        // Ten-second timeout and no retries, so a slow server reaches the error dialog after one
        // attempt; with caching off, every sign-in goes to the server.
        signInRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        signInRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(signInRequest);
    }

    /**
     * Stores the credentials exactly as submitted under "sign in data"; apply() updates memory at
     * once and writes to disk in the background.
     */
    private void saveSignInData(String username, String password) {
        SharedPreferences signInDataSharedPreferences;
        signInDataSharedPreferences = getSharedPreferences("sign in data", MODE_PRIVATE);
        SharedPreferences.Editor signInDataEditor = signInDataSharedPreferences.edit();
        signInDataEditor.putString("username", username);
        signInDataEditor.putString("password", password);
        signInDataEditor.apply();
    }

    // true when the input contains a character outside the allowed set
    private boolean isInputInvalid(String input) {
        // Finds any character outside A-Z, a-z, 0-9 and the dot. "ali.b2" passes, while "ali_b"
        // and "ali b" fail. An empty string passes because it has nothing to match.
        return Pattern.compile("[^A-Za-z0-9.]").matcher(input).find();
    }

    /**
     * Focuses the input that belongs to the tapped label and asks for the soft keyboard; a view
     * with any other id is ignored.
     */
    public void labelClick(View view) {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        int id = view.getId();
        if (id == R.id.username_text) {
            findViewById(R.id.username_input).requestFocus();
            keyboard.showSoftInput(findViewById(R.id.username_input), InputMethodManager.SHOW_IMPLICIT);
        } else if (id == R.id.password_text) {
            findViewById(R.id.password_input).requestFocus();
            keyboard.showSoftInput(findViewById(R.id.password_input), InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
