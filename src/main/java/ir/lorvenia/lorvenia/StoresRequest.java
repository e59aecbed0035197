/*
 * Volley POST request for the stores of a given store type in a province, city and area, sent as
 * form fields that Volley reads through getParams; the reply reaches the listener as a string.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class StoresRequest extends StringRequest {

    private static final String REGISTER_REQUEST_URL = "https://store-app.example/application/v1/Stores.php";
    private Map<String, String> params;

    StoresRequest(String storeType, String province, String city, String area, Response.Listener<String> listener, Response.ErrorListener errorListener) {

        super(Method.POST, REGISTER_REQUEST_URL, listener, errorListener);
        params = new HashMap<>();
        // Form field names are lowercase, so the store type goes under "storetype", not the Java
        // parameter name.
        params.put("storetype", storeType);
        params.put("province", province);
        params.put("city", city);
        params.put("area", area);

    }

    @Override
    public Map<String, String> getParams() {

        return params;

    }

}
