/*
 * Lets the user write a message and send it to the server, either under the username passed in the
 * launching intent or as "incognito" when the switch is on. onCreate wires the buttons.
 * sendMessage shows a progress dialog, builds a SendMessageRequest and adds it to the queue
 * returned by RequestQueueSingleton. The response or error listener then dismisses that dialog and
 * reports the outcome. A successful reply closes the activity, and any other reply shows an alert
 * whose text depends on the server's message field. labelClick lets taps on label views act on the
 * control they describe.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactWithUsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_with_us);

        // getStringExtra gives null when the intent has no "username" extra. The value is only
        // used when the incognito switch is off.
        final String username = getIntent().getStringExtra("username");

        final SwitchCompat sendIncognitoMessageSwitch = findViewById(R.id.send_incognito_message_switch);
        final EditText messageTextInput = findViewById(R.id.message_text_input);
        final Button sendMessageButton = findViewById(R.id.send_message_button);
        Button socialMediasButton = findViewById(R.id.our_social_medias_button);

        sendMessageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only a truly empty string is rejected here. A message made of spaces passes this
                // check and is sent as typed.
                if (TextUtils.isEmpty(messageTextInput.getText().toString()))
                {
                    messageTextInput.setError("این مورد باید پر شود.");
                    messageTextInput.requestFocus();
                    Toast.makeText(ContactWithUsActivity.this,
                            "متن پیام نمی تواند خالی باشد!", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The switch picks the sender name. Off sends the intent's username, and on
                    // sends the literal "incognito" in its place, so the account name is not part
                    // of the request.
                    if (!sendIncognitoMessageSwitch.isChecked())
                    {
                        sendMessage(username, messageTextInput.getText().toString());
                    }
                    else
                    {
                        sendMessage("incognito", messageTextInput.getText().toString());
                    }
                }
            }
        });

        socialMediasButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ContactWithUsActivity.this, SocialMediasActivity.class);
                startActivity(intent);
            }
        });
    }

    private void sendMessage(String username, String message)
    {
        // The dialog is not cancelable, so the screen and its send button are blocked while the
        // request is in flight. Each path in both listeners below dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getText(R.string.dialog_loading));
        progressDialog.show();

        Response.Listener<String> responseListener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    // The reply must be a JSON object with a boolean "success" and a string
                    // "message". A non-JSON body or a missing key throws JSONException and goes to
                    // the catch below.
                    JSONObject jsonObject = new JSONObject(response);
                    boolean success = jsonObject.getBoolean("success");
                    String message = jsonObject.getString("message");
                    if (success)
                    {
                        Toast.makeText(ContactWithUsActivity.this,
                                "پیام شما با موفقیت برای ما ارسال شد!", Toast.LENGTH_LONG).show();
                        // Execution continues after finish(), so the progressDialog.dismiss() at
                        // the end of the try still runs on success.
                        finish();
                    }
                    else
                    {
                        // The failure reply is handled in three ways. A message of "failed" shows
                        // a fixed retry text. Any other non-empty message is shown word for word.
                        // An empty message shows no alert, and only the progress dialog is
                        // dismissed.
                        if (message.equals("failed"))
                        {
                            AlertDialog alertDialog;
                            // From API 21 (Lollipop) the alert uses the Material light alert
                            // theme; older versions use the builder's default theme.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                alertDialog = new AlertDialog.Builder(ContactWithUsActivity.this,
                                        android.R.style.Theme_Material_Light_Dialog_Alert).create();
                            }
                            else
                            {
                                alertDialog = new AlertDialog.Builder(ContactWithUsActivity.this).create();
                            }
                            alertDialog.setMessage("مشکلی پیش آمد، لطفا دوباره تلاش کنید.");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                                    getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            alertDialog.cancel();
                                        }
                                    });
                            // The message TextView is looked up after show(), once the dialog's
                            // views exist. Then the shabnam font and a 13sp text size are applied
                            // to it.
                            alertDialog.show();
                            TextView alertDialogMessage = alertDialog.findViewById(android.R.id.message);
                            Typeface alertDialogTypeface = ResourcesCompat.getFont(ContactWithUsActivity.this, R.font.shabnam);
                            alertDialogMessage.setTypeface(alertDialogTypeface);
                            alertDialogMessage.setTextSize(13);
                        }
                        else if (!message.equals(""))
                        {
                            AlertDialog alertDialog;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                alertDialog = new AlertDialog.Builder(ContactWithUsActivity.this,
                                        android.R.style.Theme_Material_Light_Dialog_Alert).create();
                            }
                            else
                            {
                                alertDialog = new AlertDialog.Builder(ContactWithUsActivity.this).create();
                            }
                            // This branch shows the server's own message text as the alert body.
                            alertDialog.setMessage(message);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                                    getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            alertDialog.cancel();
                                        }
                                    });
                            alertDialog.show();
                            TextView alertDialogMessage = alertDialog.findViewById(android.R.id.message);
                            Typeface alertDialogTypeface = ResourcesCompat.getFont(ContactWithUsActivity.this, R.font.shabnam);
                            alertDialogMessage.setTypeface(alertDialogTypeface);
                            alertDialogMessage.setTextSize(13);
                        }
                    }
                    // This runs after every branch that did not throw, including after finish() on
                    // success.
                    progressDialog.dismiss();
                }
                catch (JSONException e)
                {
                    progressDialog.dismiss();
                    // A reply that cannot be parsed only shows a generic error toast. The activity
                    // stays open, so the user can send again.
                    Toast.makeText(getApplicationContext(), R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Any Volley failure lands here, including a timeout after the single 10-second
                // attempt set below. It shows the internet-connection error dialog.
                progressDialog.dismiss();
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    alertDialog = new AlertDialog.Builder(ContactWithUsActivity.this,
                            android.R.style.Theme_Material_Light_Dialog_Alert).create();
                }
                else
                {
                    alertDialog = new AlertDialog.Builder(ContactWithUsActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                // The dialog cannot be cancelled with back or an outside tap, so it closes only
                // through its Close button.
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                alertDialog.cancel();
                            }
                        });
                alertDialog.show();
                TextView alertDialogMessage = alertDialog.findViewById(android.R.id.message);
                Typeface alertDialogTypeface = ResourcesCompat.getFont(ContactWithUsActivity.this, R.font.shabnam);
                alertDialogMessage.setTypeface(alertDialogTypeface);
                alertDialogMessage.setTextSize(13);
            }
        };

        SendMessageRequest sendMessageRequest = new SendMessageRequest(username, message,
                responseListener, errorListener);
        // The timeout is 10000 ms with 0 retries, so there is exactly one attempt and a timed-out
        // message is never resent automatically. With zero retries the backoff multiplier never
        // takes effect.
        sendMessageRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching is off for this request, so a reply is never served from Volley's cache.
        sendMessageRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(ContactWithUsActivity.this);
        queue.add(sendMessageRequest);
    }

    /**
     * For a view id it knows, it sends the tap to the matching control. Tapping the incognito
     * label calls performClick on the switch, so the switch toggles as if it were tapped itself.
     * Tapping the message label focuses the input and asks for the soft keyboard. Any other id
     * does nothing.
     */
    public void labelClick(View view)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        switch (view.getId())
        {
            case R.id.send_incognito_message_text:
                findViewById(R.id.send_incognito_message_switch).performClick();
                break;

            case R.id.message_text_text:
                findViewById(R.id.message_text_input).requestFocus();
                // SHOW_IMPLICIT is a soft request, so the system may choose not to show the
                // keyboard.
                imm.showSoftInput(findViewById(R.id.message_text_input),
                        InputMethodManager.SHOW_IMPLICIT);
                break;
        }
    }
}
