/*
 * POSTs a store value to the categories endpoint as a form field and hands the raw reply string to
 * the listeners.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class CategoriesRequest extends StringRequest {
    private static final String REGISTER_REQUEST_URL = "https://shop.example/application/v1/Categories.php";
    private Map<String, String> params;

    CategoriesRequest(String store, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, REGISTER_REQUEST_URL, listener, errorListener);

        params = new HashMap<>();
        params.put("store", store);
    }

    /**
     * Volley builds the form-encoded POST body from this map, which holds only the "store" entry.
     */
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
