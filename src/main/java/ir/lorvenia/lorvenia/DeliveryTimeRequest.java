/*
 * Builds a POST request for the delivery time of a store to a province, city and area. getParams
 * returns the four form fields, and the raw reply is left to the caller's listener.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class DeliveryTimeRequest extends StringRequest
{
    private static final String REGISTER_REQUEST_URL = "https://shop-app.example/application/v1/DeliveryTime.php";
    private Map<String, String> params;

    DeliveryTimeRequest(String store, String province, String city, String area,
                        Response.Listener<String> responseListener,
                        Response.ErrorListener errorListener)
    {
        super(Method.POST, REGISTER_REQUEST_URL, responseListener, errorListener);
        // These keys match DeliveryPriceRequest exactly, so callers can pass the same store and
        // address values to both requests.
        params = new HashMap<>();
        params.put("store", store);
        params.put("province", province);
        params.put("city", city);
        params.put("area", area);
    }

    @Override
    public Map<String, String> getParams()
    {
        return params;
    }
}
