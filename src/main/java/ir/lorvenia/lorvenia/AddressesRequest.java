/*
 * POSTs a username to the addresses endpoint as a form parameter; the reply string is passed
 * unparsed to the caller's listener.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class AddressesRequest extends StringRequest {
    private static final String REGISTER_REQUEST_URL = "https://shop.example/application/v1/Addresses.php";
    private Map<String, String> params;

    AddressesRequest(String username, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, REGISTER_REQUEST_URL, listener, errorListener);

        params = new HashMap<>();
        params.put("username", username);
    }

    /**
     * Volley reads this map to build the POST body, so it always sends exactly the username set in
     * the constructor.
     */
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
