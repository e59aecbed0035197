package ir.lorvenia.lorvenia;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for a request that goes to get the region data
 * The province and city are sent when they are given
 */
class RegionsRequest extends StringRequest {
    private static final String REGISTER_REQUEST_URL = "https://shop-app.example/application/v1/Regions.php";
    private Map<String, String> params;
    RegionsRequest(String province, String city, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, REGISTER_REQUEST_URL, listener, errorListener);
        if((province != null) && (city != null)) {
            params= new HashMap<>();
            params.put("province", province);
            params.put("city", city);
        }
        else if (province != null) {
            params= new HashMap<>();
            params.put("province", province);
        }
    }
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
