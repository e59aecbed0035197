/*
 * Volley POST request for the subcategories of a store and category, sent as form fields through
 * getParams, with the reply delivered to the listener as a string.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class SubcategoriesRequest extends StringRequest {

    private static final String REGISTER_REQUEST_URL = "https://store-app.example/application/v1/Subcategories.php";
    private Map<String, String> params;

    SubcategoriesRequest(String store, String category, Response.Listener<String> listener, Response.ErrorListener errorListener) {

        super(Method.POST, REGISTER_REQUEST_URL, listener, errorListener);
        // Built once per request; getParams hands Volley this same map.
        params = new HashMap<>();
        params.put("store", store);
        params.put("category", category);

    }

    @Override
    public Map<String, String> getParams() {

        return params;

    }

}
