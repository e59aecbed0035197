/*
 * Volley POST request for the list of store types in a province, city and area, sent as form
 * fields. Volley calls getParams when it builds the body, and the reply reaches the listener as a
 * plain string.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class StoreTypesRequest extends StringRequest {

    private static final String REGISTER_REQUEST_URL = "https://store-app.example/application/v1/StoreTypes.php";
    private Map<String, String> params;

    StoreTypesRequest(String province, String city, String area, Response.Listener<String> listener, Response.ErrorListener errorListener) {

        super(Method.POST, REGISTER_REQUEST_URL, listener, errorListener);
        // Filled once in the constructor; getParams returns this same map every time Volley asks.
        params = new HashMap<>();
        params.put("province", province);
        params.put("city", city);
        params.put("area", area);

    }

    @Override
    public Map<String, String> getParams() {

        return params;

    }

}
