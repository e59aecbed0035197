/*
 * Builds a POST request that edits an account. It sends the current username and password together
 * with a new password, a phone number and a code as form fields, which getParams returns when
 * Volley builds the body.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class EditAccountRequest extends StringRequest {

    private static final String REGISTER_REQUEST_URL = "https://shop-app.example/application/v1/EditAccount.php";
    private Map<String, String> params;

    EditAccountRequest(String username, String password, String newPassword, String phoneNumber, String code,
                       Response.Listener<String> responseListener,
                       Response.ErrorListener errorListener){
        super(Method.POST, REGISTER_REQUEST_URL, responseListener, errorListener);
        // All five keys are put every time, even when a value is null. Form names are lowercase:
        // "newpassword" and "phonenumber".
        params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("newpassword", newPassword);
        params.put("phonenumber", phoneNumber);
        params.put("code", code);
    }

    @Override
    public Map<String, String> getParams(){
        return params;
    }
}
