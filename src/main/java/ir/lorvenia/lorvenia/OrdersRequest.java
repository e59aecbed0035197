/*
 * Volley POST to the orders endpoint whose form body carries one field, the username passed in;
 * the response text goes to the listener given.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class OrdersRequest extends StringRequest {

    private static final String REGISTER_REQUEST_URL = "https://shop.example/application/v1/Orders.php";
    private Map<String, String> params;

    OrdersRequest(String username, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, REGISTER_REQUEST_URL, listener, errorListener);
        // Volley reads this map through getParams when it encodes the request body.
        params = new HashMap<>();
        params.put("username", username);
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

}
