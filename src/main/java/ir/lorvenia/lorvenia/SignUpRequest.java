/*
 * Builds one Volley POST to the sign-up endpoint. The constructor copies the ten values into a map
 * under the form keys the server reads, and Volley later calls getParams to form-encode that map
 * as the request body. The raw answer string goes to the listener passed in, and failures go to
 * the error listener.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class SignUpRequest extends StringRequest {

    private static final String REGISTER_REQUEST_URL = "https://service.example/application/v1/SignUp.php";
    private Map<String, String> params;

    SignUpRequest(String username, String password, String phoneNumber, String province, String city, String area,
                  String address, String code, String introducer, String token,
                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, REGISTER_REQUEST_URL, listener, errorListener);
        params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("phonenumber", phoneNumber);
        params.put("province", province);
        params.put("city", city);
        params.put("area", area);
        // Two keys differ from the Java names: the phone goes as "phonenumber" and the address as
        // "location".
        params.put("location", address);
        params.put("code", code);
        params.put("introducer", introducer);
        params.put("token", token);
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
