/*
 * Lets a signed-in user change their password, their phone number, or both, then send the change
 * to the server. The username and current number come from the launching intent, and two switches
 * show or hide the password and phone sections. Typing a new 11-character number asks the user to
 * confirm, and then sendVerificationCode requests a code. Both this path and the resend button
 * share a limit of five sends per day, counted in shared preferences. The edit button checks the
 * fields in a fixed order, shows a summary to confirm, and calls EditAccount, which on success
 * saves the sign-in data and finishes with RESULT_OK.
 */
package ir.lorvenia.lorvenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate must assign the input fields before textWatchers, sendVerificationCode or EditAccount
 * run, because all of them read the fields directly.
 */
public class EditAccountActivity extends AppCompatActivity {

    /**
     * View fields are looked up once in onCreate and kept here because the listeners, textWatchers
     * and the Volley callbacks all reach them after onCreate returns.
     */
    EditText passwordInput;
    EditText newPasswordInput;
    EditText phoneNumberInput;
    EditText verificationCodeInput;
    /**
     * Made visible as soon as a code send starts, and hidden again when the server refuses the
     * number.
     */
    Button resendCodeButton;

    /**
     * Username from the launching intent, or null if that extra is missing. It is passed to the
     * edit request and saved with the password on success.
     */
    String username;
    /**
     * The number the account had when the activity opened. The phone field is reset to it on
     * cancel or on a refused send. Comparing against it decides whether a code is needed and
     * whether anything changed.
     */
    String phoneNumber;
    /**
     * Last number a code was requested for, so the text watcher does not prompt again for it. It
     * starts null and is set to empty after a refused send; neither value can equal an
     * 11-character entry, so the prompt returns.
     */
    String savedPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before any findViewById call below, or those lookups return
        // null.
        setContentView(R.layout.activity_edit_account);

        // The extra keys must match the ones the launching activity used, spaces included.
        username = getIntent().getStringExtra("username");
        phoneNumber = getIntent().getStringExtra("phone number");

        final SwitchCompat editPasswordSwitch = findViewById(R.id.edit_password_switch);
        final SwitchCompat editPhoneNumberSwitch = findViewById(R.id.edit_phone_number_switch);

        final LinearLayout editPasswordLayout = findViewById(R.id.edit_password_layout);
        final LinearLayout editPhoneNumberLayout = findViewById(R.id.edit_phone_number_layout);

        // GONE removes the hidden section from the layout entirely. The edit button reads the
        // switch state, not this visibility.
        editPasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    editPasswordLayout.setVisibility(View.VISIBLE);
                else
                    editPasswordLayout.setVisibility(View.GONE);
            }
        });

        editPhoneNumberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    editPhoneNumberLayout.setVisibility(View.VISIBLE);
                else
                    editPhoneNumberLayout.setVisibility(View.GONE);
            }
        });

        passwordInput = findViewById(R.id.password_input);
        ToggleButton passwordVisibilityToggleButton = findViewById(R.id.password_visibility_toggle_button);
        // Checked shows the password as plain text; unchecked masks it again.
        passwordVisibilityToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // Swapping the transformation method redraws the text, so the cursor is moved back
                // to the end to let typing continue where it was.
                passwordInput.setSelection(passwordInput.getText().length());
            }
        });

        newPasswordInput = findViewById(R.id.new_password_input);
        ToggleButton newPasswordVisibilityToggleButton = findViewById(R.id.new_password_visibility_toggle_button);
        newPasswordVisibilityToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    newPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else
                    newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                newPasswordInput.setSelection(newPasswordInput.getText().length());
            }
        });

        phoneNumberInput = findViewById(R.id.phone_number_input);
        // The number is prefilled before any text watcher is attached, so this setText triggers
        // neither the code prompt nor the live error checks.
        phoneNumberInput.setText(phoneNumber);

        // Fires on every edit of the phone field. It is separate from the validation watcher that
        // textWatchers adds later, and both run.
        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Prompts only when the field reaches exactly 11 characters and holds neither the
                // original number nor the last number sent. Only the character count is checked
                // here; digits and the leading zero are checked elsewhere.
                if (phoneNumberInput.getText().toString().length() == 11 && !phoneNumberInput.getText().toString().equals(phoneNumber) &&
                        !phoneNumberInput.getText().toString().equals(savedPhoneNumber)) {
                    // On API 21 and above the dialog uses the platform Material light alert theme;
                    // older devices get the default dialog look.
                    final AlertDialog alertDialog;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        alertDialog = new AlertDialog.Builder(EditAccountActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                    else
                        alertDialog = new AlertDialog.Builder(EditAccountActivity.this).create();
                    // The typed number is formatted into the string resource so the user sees
                    // which number will receive the code.
                    alertDialog.setMessage(getResources().getString(R.string.dialog_we_will_send_you_a_code, phoneNumberInput.getText().toString()));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.cancel();

                            int sendCount = 0;
                            String expireDate = "";

                            // The "send verification check" preferences hold "count" and "expire
                            // date". The resend button reads the same pair, so both paths draw
                            // from one daily budget.
                            SharedPreferences sharedPreferences = getSharedPreferences("send verification check", MODE_PRIVATE);

                            sendCount = sharedPreferences.getInt("count", sendCount);
                            expireDate = sharedPreferences.getString("expire date", expireDate);

                            Date currentDate = new Date();

                            // Today is formatted as yyyy-MM-dd and compared as text with the
                            // stored date, so only the calendar day matters, not the time.
                            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.forLanguageTag("us"));
                            String currentDateString = dateFormatter.format(currentDate);

                            // The daily send counter starts over when the stored date differs from today
                            if (Objects.equals(expireDate, "")) {
                                // When no date is stored yet, today is recorded and the count read
                                // from storage is kept, which is 0 by default.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("expire date", currentDateString);
                                editor.apply();
                            } else if (!Objects.equals(expireDate, currentDateString)) {
                                // The reset happens only locally; the stored count is overwritten
                                // when the send goes ahead below.
                                sendCount = 0;

                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("expire date", currentDateString);
                                editor.apply();
                            }

                            // Five sends per day. With a count of 4, the send is allowed and 5 is
                            // stored; the next attempt reads 5 and shows the limit dialog instead.
                            // The count rises before the request is made, so failed sends count
                            // too.
                            if (sendCount < 5) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putInt("count", ++sendCount);
                                editor.apply();

                                // Recorded before sending so the watcher does not prompt again
                                // while this number stays in the field.
                                savedPhoneNumber = phoneNumberInput.getText().toString();

                                sendVerificationCode(phoneNumberInput.getText().toString());
                            } else {
                                // Shadows the outer dialog so that this close button cancels the
                                // limit dialog, not the confirmation dialog.
                                final AlertDialog alertDialog;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    alertDialog = new AlertDialog.Builder(EditAccountActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                                else
                                    alertDialog = new AlertDialog.Builder(EditAccountActivity.this).create();
                                alertDialog.setMessage(getResources().getString(R.string.verification_send_limit_description));
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.cancel();
                                    }
                                });
                                alertDialog.show();
                                // Called after show, because the dialog's message view exists only
                                // once the dialog has been shown.
                                alertDialogConfiguration(alertDialog);
                            }
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restoring the original number re-runs this watcher, but the text
                            // then equals phoneNumber, so no new prompt opens.
                            phoneNumberInput.setText(phoneNumber);
                            alertDialog.cancel();
                        }
                    });
                    // Back presses and outside touches do not close the prompt, so one of its two
                    // buttons always decides what happens to the typed number.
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
        // Resends to whatever the phone field holds now, using the same daily counter. It skips
        // the 11-character and changed-number checks and does not update savedPhoneNumber.
        resendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sendCount = 0;
                String expireDate = "";

                SharedPreferences sharedPreferences = getSharedPreferences("send verification check", MODE_PRIVATE);

                sendCount = sharedPreferences.getInt("count", sendCount);
                expireDate = sharedPreferences.getString("expire date", expireDate);

                Date currentDate = new Date();

                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.forLanguageTag("us"));
                String currentDateString = dateFormatter.format(currentDate);

                // The daily send counter starts over when the stored date differs from today
                if (Objects.equals(expireDate, "")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("expire date", currentDateString);
                    editor.apply();
                } else if (!Objects.equals(expireDate, currentDateString)) {
                    sendCount = 0;

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("expire date", currentDateString);
                    editor.apply();
                }

                // Same five-per-day rule as the prompt path. A count of 5 shows the limit dialog
                // and sends nothing.
                if (sendCount < 5) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("count", ++sendCount);
                    editor.apply();

                    sendVerificationCode(phoneNumberInput.getText().toString());
                } else {
                    final AlertDialog alertDialog;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        alertDialog = new AlertDialog.Builder(EditAccountActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                    else
                        alertDialog = new AlertDialog.Builder(EditAccountActivity.this).create();
                    alertDialog.setMessage(getResources().getString(R.string.verification_send_limit_description));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.cancel();
                        }
                    });
                    alertDialog.show();
                    alertDialogConfiguration(alertDialog);
                }
            }
        });

        Button forgotPasswordButton = findViewById(R.id.forgot_password_button);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens recovery without waiting for a result; this activity stays underneath.
                Intent intent = new Intent(EditAccountActivity.this, PasswordRecoveryActivity.class);
                startActivity(intent);
            }
        });

        Button editButton = findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch states are read once per click and captured as finals so the
                // confirmation callback sees the same values the checks used.
                final boolean editPassword = editPasswordSwitch.isChecked();
                final boolean editPhoneNumber = editPhoneNumberSwitch.isChecked();

                // The current password is required in every case, because EditAccount sends it as
                // the current password for both kinds of change. Each failed check below sets an
                // error, focuses the field, shows a toast and returns, so only the first problem
                // is reported.
                if (TextUtils.isEmpty(passwordInput.getText().toString())) {
                    passwordInput.setError("این مورد باید پر شود.");
                    passwordInput.requestFocus();
                    Toast.makeText(EditAccountActivity.this, "گذرواژه نمی تواند خالی باشد!", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (editPassword && TextUtils.isEmpty(newPasswordInput.getText().toString())) {
                        newPasswordInput.setError("این مورد باید پر شود.");
                        newPasswordInput.requestFocus();
                        Toast.makeText(EditAccountActivity.this, "گذرواژه جدید نمی تواند خالی باشد!", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (editPassword && newPasswordInput.getText().length() < 4) {
                        newPasswordInput.setError("گذرواژه جدید باید دست کم 4 حرف باشد.");
                        newPasswordInput.requestFocus();
                        Toast.makeText(EditAccountActivity.this, "گذرواژه جدید نمی تواند کمتر از 4 حرف باشد!", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The negated class matches any character other than an ASCII letter,
                        // digit or dot, so "ab c" is rejected for the space. This check on the
                        // current password runs only when the password switch is on.
                        if (editPassword && isInputInvalid(passwordInput.getText().toString(), "[^A-Za-z0-9.]")) {
                            passwordInput.setError("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.");
                            passwordInput.requestFocus();
                            Toast.makeText(EditAccountActivity.this, "در گذرواژه فقط از حروف گفته شده می توانید استفاده کنید!", Toast.LENGTH_LONG).show();
                            return;
                        } else if (editPassword && isInputInvalid(newPasswordInput.getText().toString(), "[^A-Za-z0-9.]")) {
                            newPasswordInput.setError("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.");
                            newPasswordInput.requestFocus();
                            Toast.makeText(EditAccountActivity.this, "در گذرواژه جدید فقط از حروف گفته شده می توانید استفاده کنید!", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    if (editPhoneNumber && TextUtils.isEmpty(phoneNumberInput.getText().toString())) {
                        phoneNumberInput.setError("این مورد باید پر شود.");
                        phoneNumberInput.requestFocus();
                        Toast.makeText(EditAccountActivity.this, "شماره موبایل نمی تواند خالی باشد!", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (editPhoneNumber && !phoneNumberInput.getText().toString().startsWith("0")) {
                        phoneNumberInput.setError("شماره موبایل را با صفر اول، وارد کنید.");
                        phoneNumberInput.requestFocus();
                        Toast.makeText(EditAccountActivity.this, "شماره موبایل را با صفر اول، وارد کنید.", Toast.LENGTH_LONG).show();
                        return;
                    } else if (editPhoneNumber && phoneNumberInput.length() != 11) {
                        phoneNumberInput.setError("شماره موبایل باید 11 رقم باشد.");
                        phoneNumberInput.requestFocus();
                        Toast.makeText(EditAccountActivity.this, "شماره موبایل باید 11 رقم باشد.", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        if (editPhoneNumber && isInputInvalid(phoneNumberInput.getText().toString(), "[^0-9]")) {
                            phoneNumberInput.setError("فقط از اعداد می توانید استفاده کنید.");
                            phoneNumberInput.requestFocus();
                            Toast.makeText(EditAccountActivity.this, "شماره موبایل فقط باید از عدد تشکیل شود!", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // A code is demanded only when the phone switch is on and the number differs
                    // from the original; an unchanged number needs none.
                    if (editPhoneNumber && !phoneNumberInput.getText().toString().equals(phoneNumber) && TextUtils.isEmpty(verificationCodeInput.getText().toString())) {
                        verificationCodeInput.setError("این مورد باید پر شود.");
                        verificationCodeInput.requestFocus();
                        Toast.makeText(EditAccountActivity.this, "کد تایید نمی تواند خالی باشد!", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (editPhoneNumber && !phoneNumberInput.getText().toString().equals(phoneNumber) && verificationCodeInput.length() != 6) {
                        verificationCodeInput.setError("کد تایید باید 6 رقم باشد.");
                        verificationCodeInput.requestFocus();
                        Toast.makeText(EditAccountActivity.this, "کد تایید باید 6 رقم باشد.", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        if (editPhoneNumber && !phoneNumberInput.getText().toString().equals(phoneNumber) && isInputInvalid(verificationCodeInput.getText().toString(), "[^0-9]")) {
                            verificationCodeInput.setError("فقط از اعداد می توانید استفاده کنید.");
                            verificationCodeInput.requestFocus();
                            Toast.makeText(EditAccountActivity.this, "کد تایید فقط باید از عدد تشکیل شود!", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // With both switches off nothing is sent, and the user is only told that no
                    // edit was made.
                    if (!editPassword && !editPhoneNumber) {
                        Toast.makeText(EditAccountActivity.this, "شما هیچ ویرایشی انجام نداده اید!", Toast.LENGTH_LONG).show();
                    } else {
                        final AlertDialog alertDialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            alertDialog = new AlertDialog.Builder(EditAccountActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        else
                            alertDialog = new AlertDialog.Builder(EditAccountActivity.this).create();
                        // Builds a two-line summary. If the password switch is on but the new
                        // password equals the current one, the line says the password is
                        // unchanged; the phone line follows the same rule.
                        String editInformationMessage = "";
                        if (editPassword && !passwordInput.getText().toString().equals(newPasswordInput.getText().toString()))
                            editInformationMessage += getResources().getString(R.string.dialog_new_password) + newPasswordInput.getText().toString();
                        else
                            editInformationMessage += getResources().getString(R.string.dialog_password_not_changed);
                        editInformationMessage += "\n";
                        if (editPhoneNumber && !phoneNumberInput.getText().toString().equals(phoneNumber))
                            editInformationMessage += getResources().getString(R.string.dialog_new_phone_number) + phoneNumberInput.getText().toString();
                        else
                            editInformationMessage += getResources().getString(R.string.dialog_phone_number_not_changed);
                        editInformationMessage += getResources().getString(R.string.dialog_do_you_confirm);
                        alertDialog.setMessage(editInformationMessage);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // With the password switch off, the current password is sent as
                                // the new one, so the server keeps it and saveSignInData stores it
                                // unchanged.
                                String newPassword = "";
                                if (editPassword)
                                    newPassword = newPasswordInput.getText().toString();
                                else
                                    newPassword = passwordInput.getText().toString();

                                // Compares the two password fields directly, whatever the switch
                                // states, and the phone field with the original number. When both
                                // match, the activity closes with RESULT_CANCELED and no request
                                // is made.
                                if (passwordInput.getText().toString().equals(newPasswordInput.getText().toString()) && phoneNumberInput.getText().toString().equals(phoneNumber)) {
                                    setResult(Activity.RESULT_CANCELED, new Intent());
                                    finish();
                                } else
                                    EditAccount(username, passwordInput.getText().toString(), newPassword, phoneNumberInput.getText().toString(), verificationCodeInput.getText().toString());
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.cancel();
                            }
                        });
                        alertDialog.show();
                        alertDialogConfiguration(alertDialog);
                    }
                }
            }
        });

        // Attached after the phone field is prefilled, so the live checks do not react to the
        // initial text.
        textWatchers();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, which finishes the activity, so the caller
        // receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

    /**
     * Adds live character checks to the four inputs. They only set an error on invalid text; the
     * edit button repeats the checks before sending.
     */
    private void textWatchers() {
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character outside letters, digits and dot marks the field as soon as it is
                // typed.
                if (isInputInvalid(passwordInput.getText().toString(), "[^A-Za-z0-9.]"))
                    passwordInput.setError("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        newPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the current password, applied to the new one while typing.
                if (isInputInvalid(newPasswordInput.getText().toString(), "[^A-Za-z0-9.]"))
                    newPasswordInput.setError("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.");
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
                // The leading-zero error takes precedence over the digits error: "9a" shows the
                // zero message. An empty field also fails startsWith("0"), so clearing the field
                // flags it.
                if (!phoneNumberInput.getText().toString().startsWith("0"))
                    phoneNumberInput.setError("شماره موبایل را با صفر اول، وارد کنید.");
                else if (isInputInvalid(phoneNumberInput.getText().toString(), "[^0-9]"))
                    phoneNumberInput.setError("فقط از اعداد می توانید استفاده کنید.");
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
                // Flags the code field as soon as a non-digit appears; the six-digit length is
                // checked only on submit.
                if (isInputInvalid(verificationCodeInput.getText().toString(), "[^0-9]"))
                    verificationCodeInput.setError("فقط از اعداد می توانید استفاده کنید.");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then posts the number and handles the JSON
     * reply. The parameter shadows the phoneNumber field, so the original number is reached
     * through EditAccountActivity.this.
     */
    private void sendVerificationCode(final String phoneNumber) {
        final ProgressDialog progressDialog = new ProgressDialog(EditAccountActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getText(R.string.dialog_loading));
        progressDialog.show();

        // Shown before the reply arrives; the failure branch hides it again.
        resendCodeButton.setVisibility(View.VISIBLE);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // getBoolean and getString throw JSONException when a key is missing or has
                    // the wrong type, which leads to the generic error toast in the catch block.
                    final boolean success = jsonResponse.getBoolean("success");
                    String message = jsonResponse.getString("message");

                    if (success)
                        Toast.makeText(getApplicationContext(), "کد تایید، برایتان ارسال شد.", Toast.LENGTH_LONG).show();
                    else {
                        // On a refused send the field goes back to the original number, which the
                        // watcher ignores, and the resend button is hidden.
                        phoneNumberInput.setText(EditAccountActivity.this.phoneNumber);
                        resendCodeButton.setVisibility(View.GONE);

                        // Clearing this lets the same number trigger the prompt again if the user
                        // retypes it.
                        savedPhoneNumber = "";

                        final AlertDialog alertDialog;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            alertDialog = new AlertDialog.Builder(EditAccountActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        else
                            alertDialog = new AlertDialog.Builder(EditAccountActivity.this).create();

                        // Known server messages get localized texts. "failed" or an empty message
                        // offers a retry with the same number, and any other text is shown as the
                        // server sent it. Retries do not touch the daily counter.
                        if (message.equals("this phone number is already taken")) {
                            alertDialog.setMessage(getResources().getString(R.string.dialog_phone_number_already_exist));
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.cancel();
                                }
                            });
                        } else if (message.equals("failed") || message.equals("")) {
                            alertDialog.setMessage(getResources().getString(R.string.dialog_an_error_has_occur));
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.cancel();
                                    sendVerificationCode(phoneNumber);
                                }
                            });
                        } else if (!message.equals("")) {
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

                    // The progress dialog is dismissed after either branch. The catch block
                    // dismisses it too, so it does not stay on screen after a malformed reply.
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                }
            }
        };

        // On a network error the field and savedPhoneNumber are left as they are. Retry calls this
        // method again with the same number, bypassing the daily counter.
        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                final AlertDialog alertDialog;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    alertDialog = new AlertDialog.Builder(EditAccountActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                else
                    alertDialog = new AlertDialog.Builder(EditAccountActivity.this).create();
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.cancel();
                        sendVerificationCode(phoneNumber);
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };

        SendVerificationCodeRequest sendVerificationCodeRequest = new SendVerificationCodeRequest(phoneNumber, responseListener, errorResponseListener);
        // A 10-second timeout and zero retries, so a failure reaches the error listener after a
        // single attempt. Caching is off so every send reaches the server.
        sendVerificationCodeRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        sendVerificationCodeRequest.setShouldCache(false);
        // The request goes on the queue returned by RequestQueueSingleton for this context.
        RequestQueue sendVerificationCodeQueue = RequestQueueSingleton.get(this);
        sendVerificationCodeQueue.add(sendVerificationCodeRequest);
    }

    /**
     * Posts the username, current password, new password, phone number and code. On success it
     * saves the sign-in data and finishes; on failure the activity stays open with an explanatory
     * dialog.
     */
    private void EditAccount(final String username, String password, final String newPassword, final String phoneNumber, String verificationCode) {

        final ProgressDialog progressDialog = new ProgressDialog(EditAccountActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getText(R.string.dialog_loading));
        progressDialog.show();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    final boolean success = jsonResponse.getBoolean("success");
                    String message = jsonResponse.getString("message");

                    if (success) {
                        // newPassword equals the current password when the password switch was
                        // off, so the stored sign-in data stays usable either way.
                        saveSignInData(username, newPassword);
                        Toast.makeText(EditAccountActivity.this, "حساب شما ویرایش شد.", Toast.LENGTH_LONG).show();
                        // The caller gets RESULT_OK together with the boolean extra "edited".
                        setResult(Activity.RESULT_OK, new Intent().putExtra("edited", true));
                        finish();
                    } else {
                        final AlertDialog alertDialog;
                        // Two known messages map to fixed texts, and any other non-empty message
                        // is shown verbatim. An empty message shows no dialog; only the progress
                        // dialog is closed.
                        if (message.equals("the username is not exist")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                alertDialog = new AlertDialog.Builder(EditAccountActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                            else
                                alertDialog = new AlertDialog.Builder(EditAccountActivity.this).create();
                            alertDialog.setMessage("حسابی با این نام وجود ندارد!");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.cancel();
                                }
                            });
                            alertDialog.show();
                            alertDialogConfiguration(alertDialog);
                        } else if (message.equals("the password is incorrect")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                alertDialog = new AlertDialog.Builder(EditAccountActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                            else
                                alertDialog = new AlertDialog.Builder(EditAccountActivity.this).create();
                            alertDialog.setMessage("نام کاربری یا گذرواژه اشتباه است!");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.cancel();
                                }
                            });
                            alertDialog.show();
                            alertDialogConfiguration(alertDialog);
                        } else if (!message.equals("")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                alertDialog = new AlertDialog.Builder(EditAccountActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                            else
                                alertDialog = new AlertDialog.Builder(EditAccountActivity.this).create();
                            alertDialog.setMessage(message);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.cancel();
                                }
                            });
                            alertDialog.show();
                            alertDialogConfiguration(alertDialog);
                        }
                    }

                    progressDialog.dismiss();
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                }
            }
        };

        // Unlike sendVerificationCode's error path, this dialog offers only close, with no retry;
        // the user has to press the edit button again.
        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                final AlertDialog alertDialog;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    alertDialog = new AlertDialog.Builder(EditAccountActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                else
                    alertDialog = new AlertDialog.Builder(EditAccountActivity.this).create();
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.cancel();
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };

        // The code is sent only when it has exactly six characters, and is blanked otherwise. A
        // leftover "123" with an unchanged number goes out as "", while a changed number has
        // already been forced to six digits by validation.
        if (verificationCode.length() != 6)
            verificationCode = "";

        EditAccountRequest editAccountRequest = new EditAccountRequest(username, password, newPassword, phoneNumber, verificationCode, responseListener, errorResponseListener);
        editAccountRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        editAccountRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(editAccountRequest);
    }

    /**
     * Writes username and password under those keys in the "sign in data" preferences. apply()
     * commits in memory at once and writes to disk in the background.
     */
    private void saveSignInData(String username, String password) {
        SharedPreferences signInPref = getSharedPreferences("sign in data", MODE_PRIVATE);
        SharedPreferences.Editor signInPrefEditor = signInPref.edit();
        signInPrefEditor.putString("username", username);
        signInPrefEditor.putString("password", password);
        signInPrefEditor.apply();
    }

    /**
     * The callers pass negated character classes, so find() returns true as soon as any character
     * falls outside the allowed set. Empty text has no match and counts as valid. The pattern is
     * compiled on every call.
     */
    private boolean isInputInvalid(String text, String pattern) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);
        return m.find();
    }

    /**
     * Takes a View so it can serve as a click handler for the labels. Input labels focus their
     * field and request the soft keyboard; switch labels call performClick, which toggles the
     * switch and runs its visibility listener.
     */
    public void labelClick(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        int id = view.getId();
        if (id == R.id.password_text) {
            findViewById(R.id.password_input).requestFocus();
            imm.showSoftInput(findViewById(R.id.password_input), InputMethodManager.SHOW_IMPLICIT);
        } else if (id == R.id.edit_password_text) {
            findViewById(R.id.edit_password_switch).performClick();
        } else if (id == R.id.new_password_text) {
            findViewById(R.id.new_password_input).requestFocus();
            imm.showSoftInput(findViewById(R.id.new_password_input), InputMethodManager.SHOW_IMPLICIT);
        } else if (id == R.id.edit_phone_number_text) {
            findViewById(R.id.edit_phone_number_switch).performClick();
        } else if (id == R.id.phone_number_text) {
            findViewById(R.id.phone_number_input).requestFocus();
            imm.showSoftInput(findViewById(R.id.phone_number_input), InputMethodManager.SHOW_IMPLICIT);
        } else if (id == R.id.verification_code_text) {
            findViewById(R.id.verification_code_input).requestFocus();
            imm.showSoftInput(findViewById(R.id.verification_code_input), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Applies the shabnam font and a 13sp size to the dialog's message text. It must run after
     * show(), because before then the message view is not found and setTypeface would fail on
     * null.
     */
    private void alertDialogConfiguration(final AlertDialog alertDialog) {
        TextView textView = alertDialog.findViewById(android.R.id.message);
        textView.setTypeface(ResourcesCompat.getFont(EditAccountActivity.this, R.font.shabnam));
        textView.setTextSize(13);
    }

}
