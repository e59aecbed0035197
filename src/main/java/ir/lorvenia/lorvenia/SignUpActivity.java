/*
 * Drives the sign-up screen, which collects a username, password, phone number, SMS verification
 * code, a province, city and area, an address and an optional introducer, then submits them to the
 * server. When the phone field reaches 11 characters, a confirm dialog leads to a code request.
 * That request, like the resend button, is limited by a per-day counter kept in SharedPreferences.
 * The three region spinners are filled from comma-separated server lists, and picking one level
 * fetches the next. The sign-up button runs a chain of field checks, shows a confirm dialog and
 * then calls signUp. On success, signUp stores the credentials, settles the stored push token and
 * opens MainActivity.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field is looked up once in onCreate, and the listeners and the network callbacks read
 * the views through these fields. The callbacks run later on the main thread, so they see whatever
 * the user has typed or picked by then.
 */
public class SignUpActivity extends AppCompatActivity {

    EditText usernameInput;
    EditText passwordInput;
    EditText phoneNumberInput;
    /**
     * Holds the number that the last code request was made for, and starts empty. The first phone
     * watcher skips its dialog when the field equals this value, and the resend button sends to
     * it. A server-reported send failure clears it, so the same number can be typed again and will
     * reopen the dialog.
     */
    String savedPhoneNumber = "";
    EditText verificationCodeInput;
    /**
     * Made visible as soon as a code send starts, and hidden again only when the server answers
     * with success false.
     */
    Button resendCodeButton;
    Spinner chooseProvinceSpinner;
    Spinner chooseCitySpinner;
    Spinner chooseAreaSpinner;
    /**
     * These arrays back the three spinners, and every assignment puts the placeholder entry at
     * index 0. Spinner position 0 therefore always means "nothing chosen", both in the cascade
     * listeners and in the sign-up checks.
     */
    String[] provincesArray;
    String[] citiesArray;
    String[] areasArray;
    /**
     * Each bar is shown when its region request starts and hidden by the matching set method after
     * the adapter is swapped. A network error leaves the bar visible.
     */
    ProgressBar chooseProvinceProgressbar;
    ProgressBar chooseCityProgressbar;
    ProgressBar chooseAreaProgressbar;
    EditText locationInput;
    EditText introducerInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below, or the lookups would return
        // null.
        setContentView(R.layout.activity_sign_up);

        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);
        ToggleButton toggleButton = findViewById(R.id.password_visibility_toggle_button);
        // The toggle switches the password field between masked and plain text without touching
        // its content.
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked means visible: HideReturnsTransformationMethod shows the characters as
                // typed, and PasswordTransformationMethod masks them again.
                if (isChecked) {
                    passwordInput.setTransformationMethod (HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordInput.setTransformationMethod (PasswordTransformationMethod.getInstance());
                }
                // Swapping the transformation method can move the cursor, so it is put back at the
                // end of the text. The user can then keep typing where they left off.
                passwordInput.setSelection(passwordInput.getText().length());
            }
        });
        phoneNumberInput = findViewById(R.id.phone_number_input);
        // This first watcher on the phone field starts the verification flow. A second watcher on
        // the same field, added in textWatchers, only sets error hints, and both run on every
        // change.
        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The dialog opens only at exactly 11 characters and only for a number that
                // differs from savedPhoneNumber. For example, typing the eleventh digit of a new
                // number opens it, but a field reset to the already-saved number does not reopen
                // it. A 12th character also does not reopen it.
                if (phoneNumberInput.getText().toString().length() == 11 &&
                        !phoneNumberInput.getText().toString().equals(savedPhoneNumber)) {
                    AlertDialog alertDialog;
                    // On Lollipop and later the Material light alert theme is applied; older
                    // devices get the default dialog theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        alertDialog = new AlertDialog.Builder(SignUpActivity.this,
                                android.R.style.Theme_Material_Light_Dialog_Alert).create();
                    } else {
                        alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
                    }
                    // The string resource takes the typed number as a format argument, so the user
                    // sees which number the code will go to.
                    alertDialog.setMessage(getResources().getString(R.string.dialog_we_will_send_you_a_code,
                            phoneNumberInput.getText().toString()));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.cancel();

                                    // At most 5 code requests per day; the counter restarts when the date changes
                                    SharedPreferences sharedPreferences = getSharedPreferences("send verification check", MODE_PRIVATE);
                                    // The stored request count defaults to 0 when the key has
                                    // never been written.
                                    int hourCount = sharedPreferences.getInt("count", 0);

                                    // Today's date is formatted as year-month-day text. The stored
                                    // date is compared with it as plain text to decide whether the
                                    // day has changed.
                                    String expireDateShared = sharedPreferences.getString("expire date", "");
                                    Date date = new Date();
                                    String strDateFormat = "yyyy-MM-dd";
                                    DateFormat dateFormat = new SimpleDateFormat(strDateFormat, Locale.forLanguageTag("us"));
                                    String strDate = dateFormat.format(date);
                                    // On first use no date is stored yet, so today is recorded and
                                    // the count read above is kept as it is.
                                    if(Objects.equals(expireDateShared, "")) {
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("expire date", strDate);
                                        editor.apply();
                                    } else {
                                        // A different stored date means a new day has begun, so
                                        // the count is reset to 0 and today is recorded. For
                                        // example, a count of 5 left from an earlier day becomes
                                        // 0, and after this send the stored count is 1.
                                        if(!Objects.equals(expireDateShared, strDate)) {
                                            hourCount = 0;
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putString("expire date", strDate);
                                            editor.apply();
                                        }
                                    }

                                    // A request is allowed while fewer than 5 have been made
                                    // today. With a stored count of 4, the count becomes 5 and the
                                    // code is sent; the next attempt reads 5 and gets the limit
                                    // dialog instead.
                                    if(hourCount < 5) {
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putInt("count", hourCount + 1);
                                        editor.apply();
                                        // The number is saved before the request goes out, so the
                                        // resend button targets it. A later text change back to
                                        // this same number will also not reopen the confirm
                                        // dialog.
                                        savedPhoneNumber = phoneNumberInput.getText().toString();
                                        sendVerificationCode(savedPhoneNumber);
                                    } else {
                                        // The field is put back to the last number that got a
                                        // code. That value equals savedPhoneNumber, so the watcher
                                        // does not reopen the dialog. When no code was ever sent,
                                        // the field is simply emptied.
                                        phoneNumberInput.setText(savedPhoneNumber);
                                        AlertDialog alertDialog;
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                            alertDialog = new AlertDialog.Builder(SignUpActivity.this,
                                                    android.R.style.Theme_Material_Light_Dialog_Alert).create();
                                        } else {
                                            alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
                                        }
                                        alertDialog.setMessage(getResources().getString(R.string.verification_send_limit_description));
                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        alertDialog.cancel();
                                                    }
                                                });
                                        alertDialog.show();

                                        // The styling runs after show() because the dialog's
                                        // message view is only built once the dialog is shown.
                                        alertDialogConfiguration(alertDialog);
                                    }
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.dialog_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel empties the field, so typing an 11-character number
                                    // again will open the dialog again. The empty text has length
                                    // 0 and does not trigger the dialog itself.
                                    phoneNumberInput.setText("");
                                    alertDialog.cancel();
                                }
                            });
                    // The dialog is not cancelable, so the user must choose OK or Cancel. Backing
                    // out cannot leave 11 characters in the field with no code sent.
                    alertDialog.setCancelable(false);
                    alertDialog.show();

                    alertDialogConfiguration(alertDialog);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        verificationCodeInput = findViewById(R.id.verification_code_input);

        resendCodeButton = findViewById(R.id.resend_code_button);
        resendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Resend uses the same preference file, keys and daily rule as the confirm-dialog
                // path. Both paths therefore draw on one shared limit of 5 sends per day.
                SharedPreferences sharedPreferences = getSharedPreferences("send verification check", MODE_PRIVATE);
                int hourCount = sharedPreferences.getInt("count", 0);

                String expireDateShared = sharedPreferences.getString("expire date", "");
                Date date = new Date();
                String strDateFormat = "yyyy-MM-dd";
                DateFormat dateFormat = new SimpleDateFormat(strDateFormat, Locale.forLanguageTag("us"));
                String strDate = dateFormat.format(date);
                if(Objects.equals(expireDateShared, "")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("expire date", strDate);
                    editor.apply();
                } else {
                    if(!Objects.equals(expireDateShared, strDate)) {
                        hourCount = 0;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("expire date", strDate);
                        editor.apply();
                    }
                }

                if(hourCount < 5) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("count", hourCount + 1);
                    editor.apply();
                    // The code goes to savedPhoneNumber, not to the current field text. If the
                    // user edited the field without confirming, the resend still targets the
                    // previously confirmed number.
                    sendVerificationCode(savedPhoneNumber);
                } else {
                    AlertDialog alertDialog;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        alertDialog = new AlertDialog.Builder(SignUpActivity.this,
                                android.R.style.Theme_Material_Light_Dialog_Alert).create();
                    } else {
                        alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
                    }
                    alertDialog.setMessage(getResources().getString(R.string.verification_send_limit_description));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.cancel();
                                }
                            });
                    alertDialog.show();

                    alertDialogConfiguration(alertDialog);
                }
            }
        });

        chooseProvinceSpinner = findViewById(R.id.choose_province_spinner);
        chooseProvinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder, and any other position triggers a city fetch for
                // the selected province name.
                if(position != 0) {
                    getCities(chooseProvinceSpinner.getSelectedItem().toString());
                } else {
                    // Picking the placeholder resets the cities to the placeholder alone. The
                    // fresh adapter puts the city spinner back at position 0, and its listener
                    // then resets the areas the same way.
                    citiesArray = new String[]{"انتخاب کنید"};
                    setCities();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        chooseCitySpinner = findViewById(R.id.choose_city_spinner);
        chooseCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position != 0) {
                    // Areas are looked up with both the current province name and the chosen city
                    // name.
                    getAreas(chooseProvinceSpinner.getSelectedItem().toString(),
                            chooseCitySpinner.getSelectedItem().toString());
                } else {
                    areasArray = new String[]{"انتخاب کنید"};
                    setAreas();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        chooseAreaSpinner = findViewById(R.id.choose_area_spinner);
        chooseProvinceProgressbar = findViewById(R.id.choose_province_progressbar);
        chooseCityProgressbar = findViewById(R.id.choose_city_progressbar);
        chooseAreaProgressbar = findViewById(R.id.choose_area_progressbar);
        // This is called only after the progress bars are looked up, because getProvinces shows
        // the province bar at once. It must also come after the spinner lookup, which setProvinces
        // uses when the answer arrives.
        getProvinces();
        locationInput = findViewById(R.id.location_input);
        introducerInput = findViewById(R.id.introducer_input);

        Button signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen is finished after starting sign-in, so Back from the sign-in screen
                // does not return to this form.
                Intent intent = new Intent(SignUpActivity.this, SignInActivity.class);
                startActivity(intent);
                finish();
            }
        });

        Button readRulesButton = findViewById(R.id.read_rules_button);
        readRulesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rules screen is started without finishing this one, so Back returns to the
                // form with its input intact.
                Intent intent = new Intent(SignUpActivity.this, RulesActivity.class);
                startActivity(intent);
            }
        });

        Button signUpButton = findViewById(R.id.sign_up_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in a fixed order and stop at the first one that fails. Each tap
                // therefore shows exactly one error, with focus and a toast on that field.
                // Emptiness is tested before length, so an empty username reports "empty" and not
                // "too short".
                if(TextUtils.isEmpty(usernameInput.getText().toString())) {
                    usernameInput.setError("این مورد باید پر شود.");
                    usernameInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "نام کاربری نمی تواند خالی باشد!", Toast.LENGTH_SHORT).show();
                } else if(TextUtils.isEmpty(passwordInput.getText().toString())) {
                    passwordInput.setError("این مورد باید پر شود.");
                    passwordInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "گذرواژه نمی تواند خالی باشد!", Toast.LENGTH_SHORT).show();
                } else if(usernameInput.getText().length() < 4) {
                    usernameInput.setError("نام کاربری باید حداقل 4 حرف باشد.");
                    usernameInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "نام کاربری نمی تواند کمتر از 4 حرف باشد!", Toast.LENGTH_LONG).show();
                } else if(passwordInput.getText().length() < 4) {
                    passwordInput.setError("گذرواژه باید دست کم 4 حرف باشد.");
                    passwordInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "گذرواژه نمی تواند کمتر از 4 حرف باشد!", Toast.LENGTH_LONG).show();
                } else if(isInputInvalid(usernameInput.getText().toString(), "[^A-Za-z0-9.]")) {
                    usernameInput.setError("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.");
                    usernameInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "در نام کاربری فقط از حروف گفته شده می توانید استفاده کنید!", Toast.LENGTH_LONG).show();
                } else if(isInputInvalid(passwordInput.getText().toString(), "[^A-Za-z0-9.]")) {
                    passwordInput.setError("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.");
                    passwordInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "در گذرواژه فقط از حروف گفته شده می توانید استفاده کنید!", Toast.LENGTH_LONG).show();
                } else if(TextUtils.isEmpty(phoneNumberInput.getText().toString())) {
                    phoneNumberInput.setError("این مورد باید پر شود.");
                    phoneNumberInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "شماره موبایل نمی تواند خالی باشد!", Toast.LENGTH_SHORT).show();
                } else if(!phoneNumberInput.getText().toString().startsWith("0")) {
                    phoneNumberInput.setError("شماره موبایل را با صفر اول، وارد کنید.");
                    phoneNumberInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "شماره موبایل را با صفر اول، وارد کنید.", Toast.LENGTH_LONG).show();
                } else if(phoneNumberInput.length() != 11) {
                    phoneNumberInput.setError("شماره موبایل باید 11 رقم باشد.");
                    phoneNumberInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "شماره موبایل باید 11 رقم باشد.", Toast.LENGTH_SHORT).show();
                } else if(isInputInvalid(phoneNumberInput.getText().toString(), "[^0-9]")) {
                    phoneNumberInput.setError("فقط از اعداد می توانید استفاده کنید.");
                    phoneNumberInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "شماره موبایل فقط باید از عدد تشکیل شود!", Toast.LENGTH_LONG).show();
                } else if(TextUtils.isEmpty(verificationCodeInput.getText().toString())) {
                    verificationCodeInput.setError("این مورد باید پر شود.");
                    verificationCodeInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "کد تایید نمی تواند خالی باشد!", Toast.LENGTH_SHORT).show();
                } else if(verificationCodeInput.length() != 6) {
                    verificationCodeInput.setError("کد تایید باید 6 رقم باشد.");
                    verificationCodeInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "کد تایید باید 6 رقم باشد.", Toast.LENGTH_SHORT).show();
                } else if(isInputInvalid(verificationCodeInput.getText().toString(), "[^0-9]")) {
                    verificationCodeInput.setError("فقط از اعداد می توانید استفاده کنید.");
                    verificationCodeInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "کد تایید فقط باید از عدد تشکیل شود!", Toast.LENGTH_LONG).show();
                } else if(chooseProvinceSpinner.getSelectedItemPosition() == 0) {
                    chooseProvinceSpinner.requestFocus();
                    Toast.makeText(SignUpActivity.this, "استان حتما باید انتخاب شود.", Toast.LENGTH_SHORT).show();
                } else if(chooseCitySpinner.getSelectedItemPosition() == 0) {
                    chooseCitySpinner.requestFocus();
                    Toast.makeText(SignUpActivity.this, "شهر/شهرستان حتما باید انتخاب شود.", Toast.LENGTH_SHORT).show();
                } else if(chooseAreaSpinner.getSelectedItemPosition() == 0) {
                    chooseAreaSpinner.requestFocus();
                    Toast.makeText(SignUpActivity.this, "منطقه حتما باید انتخاب شود.", Toast.LENGTH_SHORT).show();
                } else if(TextUtils.isEmpty(locationInput.getText().toString())) {
                    locationInput.setError("این مورد باید پر شود.");
                    locationInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "آدرس دقیق حتما باید وارد شود.", Toast.LENGTH_SHORT).show();
                } else if(isInputInvalid(locationInput.getText().toString(), "[^\\u0600-\\u06FFA-Za-z0-9.، ]")) {
                    locationInput.setError("فقط از حروف فارسی و انگلیسی (A تا z) و اعداد (0 تا 9) و نقطه (.) و کاما (،) می توانید استفاده کنید.");
                    locationInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "در آدرس، فقط از حروف گفته شده می توانید استفاده کنید!", Toast.LENGTH_SHORT).show();
                } else if(isInputInvalid(introducerInput.getText().toString(), "[^A-Za-z0-9.]")) {
                    introducerInput.setError("فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.");
                    introducerInput.requestFocus();
                    Toast.makeText(SignUpActivity.this, "در قسمت معرف، فقط از حروف گفته شده می توانید استفاده کنید!", Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog alertDialog;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        alertDialog = new AlertDialog.Builder(SignUpActivity.this,
                                android.R.style.Theme_Material_Light_Dialog_Alert).create();
                    } else {
                        alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
                    }
                    // The confirm message lists the username, password, phone number and the full
                    // address. The address joins province, city, area and the typed location with
                    // the comma string resource.
                    alertDialog.setMessage(getResources().getString(R.string.dialog_username) + usernameInput.getText().toString() + "\n"
                            + getResources().getString(R.string.dialog_password) + passwordInput.getText().toString() + "\n"
                            + getResources().getString(R.string.dialog_phone_number) + phoneNumberInput.getText().toString() + "\n"
                            + getResources().getString(R.string.dialog_address) + chooseProvinceSpinner.getSelectedItem().toString()
                            + getResources().getString(R.string.comma) + chooseCitySpinner.getSelectedItem().toString()
                            + getResources().getString(R.string.comma) + chooseAreaSpinner.getSelectedItem().toString()
                            + getResources().getString(R.string.comma) + locationInput.getText().toString()
                            + getResources().getString(R.string.dialog_do_you_confirm));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String introducer;
                                    // An empty introducer is sent as the literal text "no
                                    // introducer", and a non-empty one is sent as typed.
                                    if (TextUtils.isEmpty(introducerInput.getText().toString())) {
                                        introducer = "no introducer";
                                    } else {
                                        introducer = introducerInput.getText().toString();
                                    }
                                    // All values are read from the views again at the moment OK is
                                    // tapped. The dialog has no snapshot of its own.
                                    signUp(usernameInput.getText().toString(), passwordInput.getText().toString(),
                                            phoneNumberInput.getText().toString(), chooseProvinceSpinner.getSelectedItem().toString(),
                                            chooseCitySpinner.getSelectedItem().toString(), chooseAreaSpinner.getSelectedItem().toString(),
                                            locationInput.getText().toString(), verificationCodeInput.getText().toString(), introducer);
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.dialog_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.cancel();
                                }
                            });
                    alertDialog.show();

                    alertDialogConfiguration(alertDialog);
                }
            }
        });

        // This is called at the end of onCreate, after every input field it touches has been
        // assigned.
        textWatchers();
    }

    /**
     * Adds live hints as the user types. Each watcher only calls setError when the text breaks its
     * rule and never clears an error itself. Nothing here blocks submission; the sign-up button
     * runs its own checks.
     */
    private void textWatchers() {
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same negated class as the sign-up check is used, so the hint and the final
                // check agree on which characters are allowed.
                if(isInputInvalid(usernameInput.getText().toString(), "[^A-Za-z0-9.]")) {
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
                if(isInputInvalid(passwordInput.getText().toString(), "[^A-Za-z0-9.]")) {
                    passwordInput.setError("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The leading zero is checked first, and the digits-only rule is checked only when
                // the zero is present. An empty field also fails startsWith("0"), so clearing the
                // field sets the leading-zero hint.
                if(!phoneNumberInput.getText().toString().startsWith("0")) {
                    phoneNumberInput.setError("شماره موبایل را با صفر اول، وارد کنید.");
                } else {
                    if (isInputInvalid(phoneNumberInput.getText().toString(), "[^0-9]")) {
                        phoneNumberInput.setError("فقط از اعداد می توانید استفاده کنید.");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        verificationCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only non-digit characters are flagged here; the 6-character length is left to
                // the sign-up check.
                if(isInputInvalid(verificationCodeInput.getText().toString(), "[^0-9]")) {
                    verificationCodeInput.setError("فقط از اعداد می توانید استفاده کنید.");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        locationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This uses the same character rule as the address check in the sign-up button.
                if(isInputInvalid(locationInput.getText().toString(), "[^\\u0600-\\u06FFA-Za-z0-9.، ]")) {
                    locationInput.setError("فقط از حروف فارسی و انگلیسی (A تا z) و اعداد (0 تا 9) و نقطه (.) و کاما (،) می توانید استفاده کنید.");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Sends a code request for the given number under a blocking progress dialog. Callers apply
     * the daily limit, but the Retry buttons inside this method call it again directly, so retries
     * do not raise the stored count.
     */
    private void sendVerificationCode(final String phoneNumber) {
        // The progress dialog cannot be cancelled, which keeps the user from acting until a
        // response or an error arrives. Every response and error path dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(SignUpActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getText(R.string.dialog_loading));
        progressDialog.show();

        // The resend button appears as soon as the send starts, not after a successful reply.
        resendCodeButton.setVisibility(View.VISIBLE);
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply must be JSON with a boolean "success" and a string "message". A
                    // non-JSON body or a missing key raises JSONException and ends in the catch
                    // below with a generic toast.
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean success = jsonResponse.getBoolean("success");
                    String serverResponse = jsonResponse.getString("message");
                    if(success) {
                        Toast.makeText(getApplicationContext(), "کد تایید، برایتان ارسال شد.", Toast.LENGTH_LONG).show();
                    } else {
                        // The field is cleared before savedPhoneNumber is reset. The watcher then
                        // sees an empty field, which cannot open the dialog, and the same number
                        // can be entered again later.
                        phoneNumberInput.setText("");
                        resendCodeButton.setVisibility(View.GONE);
                        savedPhoneNumber = "";
                        AlertDialog alertDialog;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            alertDialog = new AlertDialog.Builder(SignUpActivity.this,
                                    android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        } else {
                            alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
                        }
                        // The server message is matched as an exact string. A known message gets a
                        // localized text, and an unknown non-empty message is shown as it came.
                        if(serverResponse.equals("this phone number is already taken")) {
                            alertDialog.setMessage(getResources().getString(R.string.dialog_phone_number_already_exist));
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.cancel();
                                        }
                                    });
                        } else {
                            // A "failed" or empty message offers Retry, which sends to the same
                            // number again after the field and savedPhoneNumber were cleared
                            // above.
                            if (serverResponse.equals("failed") || serverResponse.equals("")) {
                                alertDialog.setMessage(getResources().getString(R.string.dialog_an_error_has_occur));
                                alertDialog.setCancelable(false);
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_retry),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.cancel();
                                                sendVerificationCode(phoneNumber);
                                            }
                                        });
                            } else {
                                if (!serverResponse.equals("")) {
                                    alertDialog.setMessage(serverResponse);
                                    alertDialog.setCancelable(false);
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    alertDialog.cancel();
                                                }
                                            });
                                }
                            }
                        }
                        alertDialog.show();

                        alertDialogConfiguration(alertDialog);
                    }
                    // The progress dialog is dismissed after any result dialog is shown, on both
                    // the success and failure branches.
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                }
            }
        };

        // Volley errors such as a timeout or no connection show a non-cancelable dialog whose
        // Retry button resends to the same number.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                AlertDialog alertDialog;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(SignUpActivity.this,
                            android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.cancel();
                                sendVerificationCode(phoneNumber);
                            }
                        });
                alertDialog.show();

                alertDialogConfiguration(alertDialog);
            }
        };

        SendVerificationCodeRequest sendVerificationCodeRequest = new SendVerificationCodeRequest(phoneNumber, responseListener, errorListener);
        // Each request has a 10000 ms timeout and 0 retries, so the backoff multiplier has no
        // effect. Retrying is left to the dialog buttons.
        sendVerificationCodeRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching is turned off, so every request goes to the network.
        sendVerificationCodeRequest.setShouldCache(false);
        // The queue is taken from RequestQueueSingleton with this activity as the context.
        RequestQueue queue = RequestQueueSingleton.get(SignUpActivity.this);
        queue.add(sendVerificationCodeRequest);
    }

    /**
     * Submits the validated form under a blocking progress dialog, together with the push token
     * chosen below. A successful reply leads to MainActivity, and a failure shows a dialog with a
     * Close button only.
     */
    private void signUp(final String username, final String password, final String phoneNumber, final String province,
                        final String city, final String area, final String address, final String code, final String introducer) {
        final ProgressDialog progressDialog = new ProgressDialog(SignUpActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getText(R.string.dialog_loading));
        progressDialog.show();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean success = jsonResponse.getBoolean("success");
                    String serverResponse = jsonResponse.getString("message");
                    if(success) {
                        // The username and password are stored before anything else, so they are
                        // in preferences before MainActivity starts.
                        saveSignInData(username, password);

                        SharedPreferences sharedPreferences = getSharedPreferences("fcm token", MODE_PRIVATE);
                        boolean isTokenSyncedWithServer = sharedPreferences.getBoolean("is token synced with server", false);
                        // If the token was not yet marked as synced, "new token" is moved into
                        // "token", the synced flag is set and "new token" is removed. This is the
                        // same key that was read when the request was built, so the stored "token"
                        // becomes the value that was sent.
                        if(!isTokenSyncedWithServer) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("token", sharedPreferences.getString("new token", "null"));
                            editor.putBoolean("is token synced with server", true);
                            editor.remove("new token");
                            editor.apply();
                        }

                        Toast.makeText(getApplicationContext(), "حساب شما ساخته شد.", Toast.LENGTH_LONG).show();
                        // MainActivity receives the username and phone number as extras. This
                        // activity is finished, so Back does not return to the form.
                        Intent intent = new Intent(SignUpActivity.this, MainActivity.class);
                        intent.putExtra("username", username);
                        intent.putExtra("phone number", phoneNumber);
                        startActivity(intent);
                        finish();
                    } else {
                        AlertDialog alertDialog;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            alertDialog = new AlertDialog.Builder(SignUpActivity.this,
                                    android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        } else {
                            alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
                        }
                        // Each known server message maps to a fixed text with a Close button, and
                        // none of them offers a retry. The user fixes the field and taps sign-up
                        // again.
                        if(serverResponse.equals("the username has already taken")) {
                            alertDialog.setMessage("این نام کاربری قبلا گرفته شده است!");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.cancel();
                                        }
                                    });
                        } else {
                            if (serverResponse.equals("the code is incorrect")) {
                                alertDialog.setMessage("کد تاییدی که وارد کردید، اشتباه است.");
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.cancel();
                                            }
                                        });
                            } else {
                                if (serverResponse.equals("failed")) {
                                    alertDialog.setMessage("مشکلی هست! دوباره تلاش کنید.");
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    alertDialog.cancel();
                                                }
                                            });
                                } else {
                                    if (!serverResponse.equals("")) {
                                        alertDialog.setMessage(serverResponse);
                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        alertDialog.cancel();
                                                    }
                                                });
                                    }
                                }
                            }
                        }
                        // An empty message shows no dialog
                        if (!serverResponse.equals("")) {
                            alertDialog.show();

                            alertDialogConfiguration(alertDialog);
                        }
                    }
                    // The progress dialog is dismissed on every path that parses, whether or not a
                    // dialog was shown.
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                }
            }
        };

        // A network error only offers Close; the user must tap sign-up again, which reopens the
        // confirm dialog.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                AlertDialog alertDialog;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(SignUpActivity.this,
                            android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.cancel();
                            }
                        });
                alertDialog.show();

                alertDialogConfiguration(alertDialog);
            }
        };

        // The token sent depends on the synced flag. When not synced, the pending "new token" is
        // used; otherwise the stored "token" is used. A missing key yields the text "null", not a
        // Java null.
        SharedPreferences sharedPreferences = getSharedPreferences("fcm token", MODE_PRIVATE);
        String token;
        boolean isTokenSyncedWithServer = sharedPreferences.getBoolean("is token synced with server", false);
        if(!isTokenSyncedWithServer) {
            token = sharedPreferences.getString("new token", "null");
        } else {
            token = sharedPreferences.getString("token", "null");
        }

        SignUpRequest signUpRequest = new SignUpRequest(username, password, phoneNumber, province, city, area,
                address, code, introducer, token, responseListener, errorListener);
        signUpRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        signUpRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(SignUpActivity.this);
        queue.add(signUpRequest);
    }

    /**
     * The credentials are written to the "sign in data" preference file. apply() writes to disk in
     * the background, but the values can be read back at once.
     */
    private void saveSignInData(String username, String password) {
        SharedPreferences sharedPreferences = getSharedPreferences("sign in data", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.apply();
    }

    /**
     * Fetches the province list and fills the province spinner. RegionsRequest is given null for
     * both province and city, while getCities and getAreas pass the names they need.
     */
    private void getProvinces() {
        chooseProvinceProgressbar.setVisibility(View.VISIBLE);
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The placeholder is put in front and the text is split on commas. For example, a
                // reply "A,B" becomes placeholder, A, B. An empty reply leaves only the
                // placeholder, because split drops the trailing empty string.
                String provinces = "انتخاب کنید," + response;
                provincesArray = provinces.split(",");
                setProvinces();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog alertDialog;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(SignUpActivity.this,
                            android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry issues the same request again. The progress bar shown by
                                // the first call is still visible and is hidden once a reply
                                // arrives.
                                getProvinces();
                            }
                        });
                alertDialog.show();

                alertDialogConfiguration(alertDialog);
            }
        };

        RegionsRequest regionsRequest = new RegionsRequest(null, null, responseListener, errorListener);
        regionsRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        regionsRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(SignUpActivity.this);
        queue.add(regionsRequest);
    }

    private void setProvinces() {
        // The adapter wraps the array directly, using the item_layout_spinner row layout. Setting
        // a new adapter puts the spinner back at position 0, the placeholder.
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, R.layout.item_layout_spinner, provincesArray);

        chooseProvinceSpinner.setAdapter(arrayAdapter);
        // The bar is hidden only once the new list is in place.
        chooseProvinceProgressbar.setVisibility(View.GONE);
    }

    /**
     * Fetches the cities of the named province. The name is captured so that Retry asks for the
     * same province even if the spinner has changed since.
     */
    private void getCities(final String province) {
        chooseCityProgressbar.setVisibility(View.VISIBLE);
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // This works the same way as the province list. For example, a reply "X,Y" gives
                // placeholder, X, Y for the city spinner.
                String cities = "انتخاب کنید," + response;
                citiesArray = cities.split(",");
                setCities();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog alertDialog;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(SignUpActivity.this,
                            android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getCities(province);
                            }
                        });
                alertDialog.show();

                alertDialogConfiguration(alertDialog);
            }
        };

        // Only the province is given, and the city stays null for this level.
        RegionsRequest regionsRequest = new RegionsRequest(province, null, responseListener, errorListener);
        regionsRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        regionsRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(SignUpActivity.this);
        queue.add(regionsRequest);
    }

    private void setCities() {
        // This is also called directly when the province placeholder is chosen; in that case the
        // city bar was never shown, and hiding it does nothing.
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, R.layout.item_layout_spinner, citiesArray);

        chooseCitySpinner.setAdapter(arrayAdapter);
        chooseCityProgressbar.setVisibility(View.GONE);
    }

    /**
     * Fetches the areas of the named city in the named province. Both names are captured for
     * Retry.
     */
    private void getAreas(final String province, final String city) {
        chooseAreaProgressbar.setVisibility(View.VISIBLE);
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty reply yields only the placeholder, so the area check in the sign-up
                // button cannot pass until a real area exists.
                String areas = "انتخاب کنید," + response;
                areasArray = areas.split(",");
                setAreas();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog alertDialog;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(SignUpActivity.this,
                            android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getAreas(province, city);
                            }
                        });
                alertDialog.show();

                alertDialogConfiguration(alertDialog);
            }
        };

        // Both province and city are passed for this level.
        RegionsRequest regionsRequest = new RegionsRequest(province, city, responseListener, errorListener);
        regionsRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        regionsRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(SignUpActivity.this);
        queue.add(regionsRequest);
    }

    private void setAreas() {
        // Setting this adapter puts the area spinner back at position 0, so any earlier area
        // choice is dropped when the city changes.
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, R.layout.item_layout_spinner, areasArray);

        chooseAreaSpinner.setAdapter(arrayAdapter);
        chooseAreaProgressbar.setVisibility(View.GONE);
    }

    // Returns true when the text contains a character matched by the (negated) pattern
    private boolean isInputInvalid(String txt, String pattern) {
        // The pattern is compiled on each call. find() succeeds on the first matching character
        // anywhere in the text, so a single bad character is enough to report the input as
        // invalid.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(txt);
        return m.find();
    }

    /**
     * Handles taps on the form's labels. Text labels move focus to their input and ask for the
     * soft keyboard. Region labels open their spinner's dropdown through performClick. A view id
     * not listed here does nothing.
     */
    public void labelClick(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        int id = view.getId();
        // Each branch looks the target view up again by id rather than using the fields, and
        // reaches the same views.
        if (id == R.id.username_text) {
            findViewById(R.id.username_input).requestFocus();
            inputMethodManager.showSoftInput(findViewById(R.id.username_input), InputMethodManager.SHOW_IMPLICIT);
        } else if (id == R.id.password_text) {
            findViewById(R.id.password_input).requestFocus();
            inputMethodManager.showSoftInput(findViewById(R.id.password_input), InputMethodManager.SHOW_IMPLICIT);
        } else if (id == R.id.phone_number_text) {
            findViewById(R.id.phone_number_input).requestFocus();
            inputMethodManager.showSoftInput(findViewById(R.id.phone_number_input), InputMethodManager.SHOW_IMPLICIT);
        } else if (id == R.id.verification_code_text) {
            findViewById(R.id.verification_code_input).requestFocus();
            inputMethodManager.showSoftInput(findViewById(R.id.verification_code_input), InputMethodManager.SHOW_IMPLICIT);
        } else if (id == R.id.location_province_text) {
            // Spinners take no keyboard input, so their labels open the dropdown instead of
            // requesting focus.
            findViewById(R.id.choose_province_spinner).performClick();
        } else if (id == R.id.location_city_text) {
            findViewById(R.id.choose_city_spinner).performClick();
        } else if (id == R.id.location_area_text) {
            findViewById(R.id.choose_area_spinner).performClick();
        } else if (id == R.id.location_text) {
            findViewById(R.id.location_input).requestFocus();
            inputMethodManager.showSoftInput(findViewById(R.id.location_input), InputMethodManager.SHOW_IMPLICIT);
        } else if (id == R.id.introducer_text) {
            findViewById(R.id.introducer_input).requestFocus();
            inputMethodManager.showSoftInput(findViewById(R.id.introducer_input), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Gives the dialog's message text the app font and a fixed size. It must run after show(),
     * since before that the dialog's message view has not been built.
     */
    private void alertDialogConfiguration(AlertDialog alertDialog) {
        TextView textView = alertDialog.findViewById(android.R.id.message);
        Typeface face = ResourcesCompat.getFont(this, R.font.shabnam);
        // The font is loaded through ResourcesCompat with this activity as the context.
        textView.setTypeface(face);
        // setTextSize with a plain float uses scaled pixels, so the message follows the user's
        // font-size setting.
        textView.setTextSize(13);
    }
}
