/*
 * Builds a POST request to the credit endpoint with the username as its only form field. getParams
 * returns the map built in the constructor, and the raw reply string goes to the caller's listener
 * to parse.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class CreditRequest extends StringRequest
{
    private static final String REGISTER_REQUEST_URL = "https://shop-app.example/application/v1/Credit.php";
    private Map<String, String> params;

    CreditRequest(String username, Response.Listener<String> responseListener,
                  Response.ErrorListener errorListener)
    {
        super(Method.POST, REGISTER_REQUEST_URL, responseListener, errorListener);
        params = new HashMap<>();
        params.put("username", username);
    }

    @Override
    public Map<String, String> getParams()
    {
        return params;
    }
}
