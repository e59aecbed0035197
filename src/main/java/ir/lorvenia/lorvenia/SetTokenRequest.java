/*
 * Volley POST request that sends a username together with a previous and a new token as the form
 * fields "username", "previoustoken" and "newtoken". The caller's listeners get the raw response
 * string or the Volley error.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class SetTokenRequest extends StringRequest {

    private static final String REGISTER_REQUEST_URL = "https://service.example/application/v1/SetToken.php";
    private Map<String, String> params;

    SetTokenRequest(String username, String previousToken, String newToken, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, REGISTER_REQUEST_URL, listener, errorListener);
        params = new HashMap<>();
        params.put("username", username);
        params.put("previoustoken", previousToken);
        params.put("newtoken", newToken);
    }

    /**
     * Returns the map filled in the constructor, which Volley reads for the POST body.
     */
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
