/*
 * Builds the Volley POST for sign-in, turning the credentials, the tokens, an auto-sign-in flag
 * and two version numbers into string form fields. The response reaches the caller's listener
 * unparsed; SignInActivity reads it as JSON.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class SignInRequest extends StringRequest {

    private static final String REGISTER_REQUEST_URL = "https://service.example/application/v1/SignIn.php";
    private Map<String, String> params;

    SignInRequest(String username, String password, String previousToken, String token, String autoSignIn,
                  int appVersion, int androidVersion, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, REGISTER_REQUEST_URL, listener, errorListener);
        params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        // previoustoken is sent only when the argument is not null; SignInActivity passes null, so
        // its requests leave this field out.
        if (previousToken != null)
            params.put("previoustoken", previousToken);
        params.put("token", token);
        params.put("autosignin", autoSignIn);
        // Integers are sent as decimal text, so an appVersion of 0 becomes "0".
        params.put("appversion", String.valueOf(appVersion));
        params.put("androidversion", String.valueOf(androidVersion));
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
