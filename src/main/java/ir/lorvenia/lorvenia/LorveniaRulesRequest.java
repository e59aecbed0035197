/*
 * Volley request that POSTs to the fixed rules endpoint and hands the raw response body, as a
 * String, to the listener or error listener passed in.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

class LorveniaRulesRequest extends StringRequest {

    private static final String REGISTER_REQUEST_URL = "https://shop.example/application/v1/LorveniaRules.php";
    private Map<String, String> params;

    LorveniaRulesRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, REGISTER_REQUEST_URL, listener, errorListener);

    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

}
