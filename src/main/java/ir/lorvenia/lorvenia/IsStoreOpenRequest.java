/*
 * Builds a POST request that asks whether a store is open, with the store as its only form field.
 * getParams returns that field, and the raw reply goes to the caller's listener to interpret.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class IsStoreOpenRequest extends StringRequest
{
    private static final String REGISTER_REQUEST_URL = "https://shop-app.example/application/v1/IsStoreOpen.php";
    private Map<String, String> params;

    IsStoreOpenRequest(String store,
                         Response.Listener<String> responseListener,
                         Response.ErrorListener errorListener)
    {
        super(Method.POST, REGISTER_REQUEST_URL, responseListener, errorListener);
        params = new HashMap<>();
        params.put("store", store);
    }

    @Override
    public Map<String, String> getParams()
    {
        return params;
    }
}
