/*
 * Volley POST request that sends one phone number as the form field "phonenumber" to the URL in
 * REGISTER_REQUEST_URL, handing the raw response string or the error to the caller's listeners.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class SendEntryInfoRequest extends StringRequest {

    private static final String REGISTER_REQUEST_URL = "https://service.example/application/v1/SendEntryInfo.php";
    private Map<String, String> params;

    SendEntryInfoRequest(String phoneNumber, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, REGISTER_REQUEST_URL, listener, errorListener);
        params = new HashMap<>();
        params.put("phonenumber", phoneNumber);
    }

    /**
     * Volley reads this map to build the form-encoded POST body.
     */
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
