/*
 * Collects a password, a province, city and area chosen through three chained spinners, and a
 * free-text location, then sends them to the server as a new address for the username passed in
 * the intent. Province names load at start; picking a province fetches its cities and picking a
 * city fetches its areas. Each list arrives as one comma-separated string and gets a placeholder
 * entry at index 0 that means nothing is chosen. The edit button checks the fields in a fixed
 * order and asks for confirmation before calling AddAddress, which parses a JSON reply. Success
 * returns RESULT_OK with an "edited" flag, the back key returns RESULT_CANCELED, and every request
 * goes through the shared queue from RequestQueueSingleton with a ten-second timeout and no
 * retries.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////  AddAddressActivity  //////////////////////////////////////////////
public class AddAddressActivity extends AppCompatActivity {
    /**
     * Entries for the three spinners, each built by prefixing the placeholder to a server reply
     * and splitting on commas, so index 0 always holds the placeholder and real names start at 1.
     */
    String[] provincesArray, citiesArray, areasArray;
    EditText passwordInput, locationInput;
    Spinner chooseProvinceSpinner, chooseCitySpinner, chooseAreaSpinner;
    /**
     * Each bar is shown when its list is requested and hidden only by the matching setX method, so
     * after a failed request it stays visible until a retry succeeds.
     */
    ProgressBar chooseProvinceProgressbar, chooseCityProgressbar, chooseAreaProgressbar;
    /**
     * username comes from the launching intent (null if the extra is absent) and is sent with the
     * add request. When province, city or area is non-null, the matching setX method moves its
     * spinner to that name once and then clears the field.
     */
    String username, province, city, area;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);

        username = getIntent().getStringExtra("username");

        passwordInput = findViewById(R.id.password_input);

        ToggleButton togglePasswordVisibility = findViewById(R.id.password_visibility_toggle_button);
        togglePasswordVisibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text; unchecked masks it again.
                if (isChecked)
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // Swapping the transformation method moves the cursor, so it is put back at the
                // end of the text.
                passwordInput.setSelection(passwordInput.getText().length());
            }
        });

        chooseProvinceSpinner = findViewById(R.id.choose_province_spinner);
        chooseProvinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder: no request is made, and the city list collapses
                // to the placeholder alone, which in turn leaves no area to choose. Any other
                // position fetches that province's cities by its displayed name.
                if (position == 0) {
                    citiesArray = new String[1];
                    citiesArray[0] = "انتخاب کنید";
                    setCities();
                } else
                    getCities(chooseProvinceSpinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        chooseCitySpinner = findViewById(R.id.choose_city_spinner);
        chooseCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same pattern one level down: the placeholder clears the areas, and a real city
                // fetches its areas using both the province and city names currently selected.
                if (position == 0) {
                    areasArray = new String[1];
                    areasArray[0] = "انتخاب کنید";
                    setAreas();
                } else
                    getAreas(chooseProvinceSpinner.getSelectedItem().toString(),
                            chooseCitySpinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        chooseAreaSpinner = findViewById(R.id.choose_area_spinner);

        // These must be looked up before getProvinces runs, because it makes the province bar
        // visible at once.
        chooseProvinceProgressbar = findViewById(R.id.choose_province_progressbar);
        chooseCityProgressbar = findViewById(R.id.choose_city_progressbar);
        chooseAreaProgressbar = findViewById(R.id.choose_area_progressbar);

        // Both spinner listeners are already attached, so when the province list arrives the
        // cascade to cities and areas runs through them.
        getProvinces();

        locationInput = findViewById(R.id.location_input);

        // Opens password recovery on top of this screen; this activity stays underneath and keeps
        // its input.
        Button forgotPasswordButton = findViewById(R.id.forgot_password_button);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddAddressActivity.this, PasswordRecoveryActivity.class);
                startActivity(intent);
            }
        });

        Button editButton = findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog;
                // Checks run in this order and stop at the first failure, each setting an error or
                // focusing the widget and showing a toast; the confirmation dialog appears only
                // when all of them pass.
                if (TextUtils.isEmpty(passwordInput.getText().toString())) {
                    passwordInput.setError("این مورد باید پر شود.");
                    passwordInput.requestFocus();
                    Toast.makeText(AddAddressActivity.this, "گذرواژه نمی تواند خالی باشد!", Toast.LENGTH_SHORT).show();
                } else if (isInputInvalid(passwordInput.getText().toString(), "[^A-Za-z0-9.]")) {
                    passwordInput.setError("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.");
                    passwordInput.requestFocus();
                    Toast.makeText(AddAddressActivity.this, "در گذرواژه فقط از حروف گفته شده می توانید استفاده کنید!", Toast.LENGTH_LONG).show();
                } else if (chooseProvinceSpinner.getSelectedItemPosition() == 0) {
                    chooseProvinceSpinner.requestFocus();
                    Toast.makeText(AddAddressActivity.this, "استان حتما باید انتخاب شود.", Toast.LENGTH_SHORT).show();
                } else if (chooseCitySpinner.getSelectedItemPosition() == 0) {
                    chooseCitySpinner.requestFocus();
                    Toast.makeText(AddAddressActivity.this, "شهر/شهرستان حتما باید انتخاب شود.", Toast.LENGTH_SHORT).show();
                } else if (chooseAreaSpinner.getSelectedItemPosition() == 0) {
                    chooseAreaSpinner.requestFocus();
                    Toast.makeText(AddAddressActivity.this, "منطقه حتما باید انتخاب شود.", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(locationInput.getText().toString())) {
                    locationInput.setError("این مورد باید پر شود.");
                    locationInput.requestFocus();
                    Toast.makeText(AddAddressActivity.this, "آدرس دقیق، نمی تواند خالی باشد!", Toast.LENGTH_SHORT).show();
                } else if (isInputInvalid(locationInput.getText().toString(), "[^\\u0600-\\u06FFA-Za-z0-9.، ]")) {
                    locationInput.setError("فقط از حروف فارسی و انگلیسی (A تا z) و اعداد (0 تا 9) و نقطه (.) و کاما (،) می توانید استفاده کنید.");
                    locationInput.requestFocus();
                    Toast.makeText(AddAddressActivity.this, "در آدرس، فقط از حروف گفته شده می توانید استفاده کنید!", Toast.LENGTH_SHORT).show();
                } else {
                    // API 21 and later get the Material light alert theme; older versions use the
                    // default dialog theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        dialog = new AlertDialog.Builder(AddAddressActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                    else
                        dialog = new AlertDialog.Builder(AddAddressActivity.this).create();
                    // Shows the chosen province, city, area and location joined by the comma
                    // resource, so the user can check them before anything is sent.
                    dialog.setMessage(getResources().getString(R.string.dialog_address) +
                            "\n" + chooseProvinceSpinner.getSelectedItem().toString() + getResources().getString(R.string.comma) +
                            chooseCitySpinner.getSelectedItem().toString() + getResources().getString(R.string.comma) +
                            chooseAreaSpinner.getSelectedItem().toString() + getResources().getString(R.string.comma) +
                            locationInput.getText().toString() + getResources().getString(R.string.dialog_do_you_confirm));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The fields are read again at click time, so the request carries
                            // their values as they are when OK is pressed.
                            AddAddress(username, passwordInput.getText().toString(),
                                    chooseProvinceSpinner.getSelectedItem().toString(),
                                    chooseCitySpinner.getSelectedItem().toString(),
                                    chooseAreaSpinner.getSelectedItem().toString(),
                                    locationInput.getText().toString());
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                    alertDialogConfiguration(dialog);
                }
            }
        });

        // Watchers are added last because they need both passwordInput and locationInput to be
        // assigned.
        textWatchers();
    }

    @Override
    public void onBackPressed() {
        // Tells the caller nothing was added; only the success path in AddAddress returns
        // RESULT_OK.
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

    /**
     * Flags bad characters while the user types, using the same patterns and error texts as the
     * edit button, so problems show before submission. The watchers only set an error; they never
     * clear one themselves.
     */
    private void textWatchers() {
        passwordInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isInputInvalid(passwordInput.getText().toString(), "[^A-Za-z0-9.]")) {
                    passwordInput.setError("برای امنیت بیشتر، فقط از حروف انگلیسی (A تا z) و اعداد انگلیسی (0 تا 9) و نقطه (.) می توانید استفاده کنید.");
                }
            }

            public void afterTextChanged(Editable s) {

            }
        });
        locationInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isInputInvalid(locationInput.getText().toString(), "[^\\u0600-\\u06FFA-Za-z0-9.، ]")) {
                    locationInput.setError("فقط از حروف فارسی و انگلیسی (A تا z) و اعداد (0 تا 9) و نقطه (.) و کاما (،) می توانید استفاده کنید.");
                }
            }

            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Sends the new address and turns the JSON reply into feedback. A non-cancelable progress
     * dialog blocks the screen until the reply, a parse failure or a network error dismisses it.
     * The reply must carry "success" and "message"; if either is missing, getBoolean or getString
     * throws JSONException and the catch shows a generic error toast.
     */
    private void AddAddress(final String username, final String password,
                            final String province, final String city, final String area, final String location) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getText(R.string.dialog_loading));
        progressDialog.show();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean success = jsonResponse.getBoolean("success");
                    String message = jsonResponse.getString("message");
                    // On success the result carries edited=true and the activity finishes.
                    // Otherwise three known server messages get fixed local texts, any other
                    // non-empty message is shown as is, and an empty message shows nothing beyond
                    // closing the progress dialog.
                    if (success) {
                        Toast.makeText(AddAddressActivity.this, "آدرس با موفقیت اضافه شد.", Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK, new Intent()
                                .putExtra("edited", true));
                        finish();
                    } else if (message.equals("the password is incorrect")) {
                        AlertDialog dialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            dialog = new AlertDialog.Builder(AddAddressActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        else
                            dialog = new AlertDialog.Builder(AddAddressActivity.this).create();
                        dialog.setMessage("گذرواژه اشتباه است!");
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                        alertDialogConfiguration(dialog);
                    } else if (message.equals("your max quota reached")) {
                        AlertDialog dialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            dialog = new AlertDialog.Builder(AddAddressActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        else
                            dialog = new AlertDialog.Builder(AddAddressActivity.this).create();
                        dialog.setMessage("بیشتر از ده آدرس نمی توانید اضافه کنید.");
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                        alertDialogConfiguration(dialog);
                    } else if (message.equals("this address has already saved")) {
                        AlertDialog dialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            dialog = new AlertDialog.Builder(AddAddressActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        else
                            dialog = new AlertDialog.Builder(AddAddressActivity.this).create();
                        dialog.setMessage("این آدرس، قبلا برایتان ثبت شده است!");
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                        alertDialogConfiguration(dialog);
                    } else if (!message.equals("")) {
                        AlertDialog dialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            dialog = new AlertDialog.Builder(AddAddressActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        else
                            dialog = new AlertDialog.Builder(AddAddressActivity.this).create();
                        dialog.setMessage(message);
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                        alertDialogConfiguration(dialog);
                    }
                    // Reached by every branch above, including after finish() on success.
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and timeouts land here. The dialog can only be closed with its
                // button, and the user may press edit again to resend.
                progressDialog.dismiss();
                AlertDialog dialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dialog = new AlertDialog.Builder(AddAddressActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                else
                    dialog = new AlertDialog.Builder(AddAddressActivity.this).create();
                dialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog.show();
                alertDialogConfiguration(dialog);
            }
        };

        // The literal "add" is passed as the third argument alongside the credentials and the four
        // address parts.
        EditAddressRequest editAddressRequest = new EditAddressRequest(username, password, "add",
                province, city, area, location, responseListener, errorListener);
        // A 10000 ms timeout with 0 retries means one attempt; the error listener fires if no
        // reply comes within ten seconds.
        editAddressRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // timeout, number of retries, backoff multiplier
        // The reply is not stored in Volley's cache, so each send reaches the network.
        editAddressRequest.setShouldCache(false);

        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(editAddressRequest);
    }

    /**
     * Fetches all province names by sending RegionsRequest with no province and no city; the reply
     * is treated as a comma-separated list.
     */
    private void getProvinces() {
        chooseProvinceProgressbar.setVisibility(View.VISIBLE);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Worked example: reply "A,B,C" becomes the placeholder followed by A,B,C, and
                // splits into four entries with the placeholder at 0. An empty reply leaves only
                // the placeholder, since split drops the trailing empty string.
                String provinces = "انتخاب کنید," + response;
                provincesArray = provinces.split(",");
                setProvinces();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog dialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dialog = new AlertDialog.Builder(AddAddressActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                else
                    dialog = new AlertDialog.Builder(AddAddressActivity.this).create();
                dialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                // The dialog cannot be dismissed by back or outside taps and has only a retry
                // button, so the user stays here until the load succeeds; each retry builds a
                // fresh request.
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getProvinces();
                    }
                });
                dialog.show();
                alertDialogConfiguration(dialog);
            }
        };

        RegionsRequest regionsRequest = new RegionsRequest(null, null, responseListener, errorListener);
        regionsRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // timeout, number of retries, backoff multiplier
        regionsRequest.setShouldCache(false);

        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(regionsRequest);
    }

    /**
     * Installs the list; the new adapter starts at entry 0, which runs the province listener's
     * placeholder branch.
     */
    private void setProvinces() {
        ArrayAdapter<String> provincesAdapter = new ArrayAdapter<>(this, R.layout.item_layout_spinner, provincesArray);
        chooseProvinceSpinner.setAdapter(provincesAdapter);
        chooseProvinceProgressbar.setVisibility(View.GONE);
        // If a province name is pending, steps the selection forward one entry at a time from the
        // current position until the text matches, then clears the field so a later reload starts
        // at the placeholder.
        if (province != null) {
            while (!chooseProvinceSpinner.getSelectedItem().toString().equals(province))
                chooseProvinceSpinner.setSelection(chooseProvinceSpinner.getSelectedItemPosition() + 1);
            province = null;
        }
    }

    /**
     * Loads the cities of the given province name; the retry button resends the same name,
     * captured as a final parameter.
     */
    private void getCities(final String province) {
        chooseCityProgressbar.setVisibility(View.VISIBLE);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Same placeholder-plus-split step as for provinces, after which the city spinner
                // is rebuilt.
                String cities = "انتخاب کنید," + response;
                citiesArray = cities.split(",");
                setCities();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog dialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dialog = new AlertDialog.Builder(AddAddressActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                else
                    dialog = new AlertDialog.Builder(AddAddressActivity.this).create();
                dialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getCities(province);
                    }
                });
                dialog.show();
                alertDialogConfiguration(dialog);
            }
        };

        RegionsRequest regionsRequest = new RegionsRequest(province, null, responseListener, errorListener);
        regionsRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // timeout, number of retries, backoff multiplier
        regionsRequest.setShouldCache(false);

        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(regionsRequest);
    }

    /**
     * Replacing the adapter moves the city spinner back to entry 0, so its listener clears the
     * areas until a city is chosen again.
     */
    private void setCities() {
        ArrayAdapter<String> citiesAdapter = new ArrayAdapter<>(this, R.layout.item_layout_spinner, citiesArray);
        chooseCitySpinner.setAdapter(citiesAdapter);
        chooseCityProgressbar.setVisibility(View.GONE);
        // Same one-time stepping as for provinces, driven by the pending city name.
        if (city != null) {
            while (!chooseCitySpinner.getSelectedItem().toString().equals(city))
                chooseCitySpinner.setSelection(chooseCitySpinner.getSelectedItemPosition() + 1);
            city = null;
        }
    }

    /**
     * Needs both names because the request carries the province and the city; the retry resends
     * the same pair.
     */
    private void getAreas(final String province, final String city) {
        chooseAreaProgressbar.setVisibility(View.VISIBLE);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String areas = "انتخاب کنید," + response;
                areasArray = areas.split(",");
                setAreas();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog dialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dialog = new AlertDialog.Builder(AddAddressActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                else
                    dialog = new AlertDialog.Builder(AddAddressActivity.this).create();
                dialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getAreas(province, city);
                    }
                });
                dialog.show();
                alertDialogConfiguration(dialog);
            }
        };

        RegionsRequest regionsRequest = new RegionsRequest(province, city, responseListener, errorListener);
        regionsRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // timeout, number of retries, backoff multiplier
        regionsRequest.setShouldCache(false);

        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(regionsRequest);
    }

    /**
     * Rebuilds the area spinner. It has no listener, so only the edit button reads its selection.
     */
    private void setAreas() {
        ArrayAdapter<String> areasAdapter = new ArrayAdapter<>(this, R.layout.item_layout_spinner, areasArray);
        chooseAreaSpinner.setAdapter(areasAdapter);
        chooseAreaProgressbar.setVisibility(View.GONE);
        // Same one-time stepping as for provinces, driven by the pending area name.
        if (area != null) {
            while (!chooseAreaSpinner.getSelectedItem().toString().equals(area))
                chooseAreaSpinner.setSelection(chooseAreaSpinner.getSelectedItemPosition() + 1);
            area = null;
        }
    }

    /**
     * Returns true when the filter matches anywhere in the input. The filters used here are
     * negated character classes, so one disallowed character is enough: "ab.1" with [^A-Za-z0-9.]
     * finds nothing and returns false, while "ab-1" finds '-' and returns true. An empty input
     * finds nothing. The pattern is compiled on every call, including each keystroke from the
     * watchers.
     */
    private boolean isInputInvalid(String input, String filter) {
        Pattern pattern = Pattern.compile(filter);
        Matcher matcher = pattern.matcher(input);
        return matcher.find();
    }

    /**
     * Handles taps on the field labels by view id. Labels for text fields focus the matching input
     * and ask for the soft keyboard with SHOW_IMPLICIT. Labels for regions open their spinner's
     * dropdown through performClick, and any other id does nothing.
     */
    public void labelClick(View view) {
        InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (view.getId()) {
            case R.id.password_text:
                findViewById(R.id.password_input).requestFocus();
                input.showSoftInput(findViewById(R.id.password_input), InputMethodManager.SHOW_IMPLICIT);
                break;
            case R.id.location_province_text:
                findViewById(R.id.choose_province_spinner).performClick();
                break;
            case R.id.location_city_text:
                findViewById(R.id.choose_city_spinner).performClick();
                break;
            case R.id.location_area_text:
                findViewById(R.id.choose_area_spinner).performClick();
                break;
            case R.id.location_text:
                findViewById(R.id.location_input).requestFocus();
                input.showSoftInput(findViewById(R.id.location_input), InputMethodManager.SHOW_IMPLICIT);
                break;
        }
    }

    /**
     * Sets the app font and a 13sp message size on a dialog. It must run after show(), because
     * before that the message view does not exist and findViewById returns null.
     */
    private void alertDialogConfiguration(AlertDialog dialog) {
        TextView tv = dialog.findViewById(android.R.id.message);
        tv.setTypeface(ResourcesCompat.getFont(this, R.font.shabnam));
        tv.setTextSize(13);
    }
}
