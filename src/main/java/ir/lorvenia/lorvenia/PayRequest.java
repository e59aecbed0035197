package ir.lorvenia.lorvenia;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * With this class a request is sent to the server to send user to the external payment gateway
 * that handles the payment
 */

class PayRequest extends StringRequest {
    private static final String REGISTER_REQUEST_URL = "https://shop-app.example/application/v1/PayRequest.php";
    private Map<String, String> params;
    // When store is null, products, province, city, area and location are not sent
    PayRequest(final String username, String calPrice, final String products, String description, String phone,
               final String store, final String province, final String city, final String area, final String location,
               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, REGISTER_REQUEST_URL, listener, errorListener);
        params = new HashMap<>();
        params.put("username", username);
        params.put("calprice", calPrice);
        params.put("description", description);
        params.put("phone", phone);
        if (store != null) {
            params.put("store", store);
            params.put("products", products);
            params.put("province", province);
            params.put("city", city);
            params.put("area", area);
            params.put("location", location);
        }

    }
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
