/*
 * Builds a Volley POST request for a credit payment. The constructor puts the username, computed
 * price, products, store, delivery address and phone into form fields, and Volley reads them
 * through getParams to build the body. The reply goes unparsed to the caller's listener.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class CreditPayRequest extends StringRequest {

    private static final String REGISTER_REQUEST_URL = "https://shop-app.example/application/v1/CreditPayRequest.php";
    private Map<String, String> params;

    CreditPayRequest(String username, String calPrice, String products, String store,
                     String province, String city, String area, String location, String phone,
                     Response.Listener<String> responseListener, Response.ErrorListener errorListener){
        super(Method.POST, REGISTER_REQUEST_URL, responseListener, errorListener);
        // The map keys are lowercase, for example "calprice" for calPrice, and they are the field
        // names the server receives.
        params = new HashMap<>();
        params.put("username", username);
        params.put("calprice", calPrice);
        params.put("products", products);
        params.put("store", store);
        params.put("province", province);
        params.put("city", city);
        params.put("area", area);
        params.put("location", location);
        params.put("phone", phone);
    }

    @Override
    public Map<String, String> getParams(){
        return params;
    }
}
