/*
 * Fetches a list of rule texts from the server and shows them in a ListView. onCreate binds the
 * list and progress bar, then calls getRules, which hides the list, shows the spinner and queues a
 * rules request. The response listener parses the JSON, fills an adapter and swaps the spinner for
 * the list. A network failure opens a non-cancelable dialog whose retry button calls getRules
 * again, so loading repeats until a request gets through.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RulesActivity extends AppCompatActivity {

    /**
     * Rule texts from the last parsed response, one per JSON object, in server order; replaced on
     * every successful parse.
     */
    String[] rulesArray;
    ListView rulesList;
    ProgressBar rulesProgressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);

        rulesList = findViewById(R.id.rules_list);
        rulesProgressbar = findViewById(R.id.rules_progressbar);

        getRules();
    }

    private void getRules() {
        rulesProgressbar.setVisibility(View.VISIBLE);
        rulesList.setVisibility(View.INVISIBLE);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray rules = new JSONArray(response);

                    // Expects an array of objects that each have a string field "rule". For
                    // example, [{"rule":"A"},{"rule":"B"}] gives rulesArray {"A","B"} and two
                    // rows. An empty array shows an empty list, and a missing field throws into
                    // the catch.
                    rulesArray = new String[rules.length()];

                    for(int i = 0; i < rules.length(); i++) {
                        JSONObject jsonObject = rules.getJSONObject(i);
                        String rule = jsonObject.getString("rule");

                        rulesArray[i] = rule;
                    }

                    // Copied into an ArrayList because ArrayAdapter's add and remove throw on the
                    // fixed-size list that Arrays.asList returns.
                    ArrayList<String> rulesArrayList = new ArrayList<>(Arrays.asList(rulesArray));
                    ArrayAdapter<String> rulesArrayAdapter = new ArrayAdapter<>
                            (RulesActivity.this, R.layout.item_layout_normal_listview, rulesArrayList);

                    rulesList.setAdapter(rulesArrayAdapter);

                    rulesProgressbar.setVisibility(View.GONE);
                    rulesList.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    rulesProgressbar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    alertDialog = new AlertDialog.Builder(RulesActivity.this,
                            android.R.style.Theme_Material_Light_Dialog_Alert).create();
                else
                    alertDialog = new AlertDialog.Builder(RulesActivity.this).create();
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                // Not cancelable, and retry is its only button, so leaving the dialog always
                // restarts the whole load through getRules.
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getRules();
                            }
                        });
                alertDialog.show();

                // Must follow show(), because the message view it styles exists only once the
                // dialog has been shown.
                alertDialogConfiguration(alertDialog);
            }
        };

        LorveniaRulesRequest lorveniaRulesRequest = new LorveniaRulesRequest(responseListener, errorListener);
        // Ten-second timeout and zero retries, so each failure reaches the dialog after one
        // attempt; caching is off so every load asks the server afresh.
        lorveniaRulesRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        lorveniaRulesRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(lorveniaRulesRequest);
    }

    /**
     * Sets the shabnam font resource and a 13sp size on the dialog's built-in message text view.
     */
    private void alertDialogConfiguration(AlertDialog alertDialog) {
        TextView alertDialogMessageTextView = alertDialog.findViewById(android.R.id.message);
        Typeface alertDialogTypeface = ResourcesCompat.getFont(this, R.font.shabnam);
        alertDialogMessageTextView.setTypeface(alertDialogTypeface);
        alertDialogMessageTextView.setTextSize(13);
    }
}
