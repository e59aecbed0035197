/*
 * Builds a POST request that edits an address. The username, password and type are always sent,
 * and the address fields are added as a group when a province is given.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class EditAddressRequest extends StringRequest {

    private static final String REGISTER_REQUEST_URL = "https://shop-app.example/application/v1/EditAddress.php";
    private Map<String, String> params;

    EditAddressRequest(String username, String password, String type, String province, String city, String area, String location,
            Response.Listener<String> responseListener, Response.ErrorListener errorListener){
        super(Method.POST, REGISTER_REQUEST_URL, responseListener, errorListener);
        params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("type", type);
        // Only province is checked. A null province sends just the username, password and type
        // keys. A non-null province puts city, area and location too, even when any of them is
        // null.
        if (province != null) {
            params.put("province", province);
            params.put("city", city);
            params.put("area", area);
            params.put("location", location);
        }
    }

    @Override
    public Map<String, String> getParams(){
        return params;
    }
}
