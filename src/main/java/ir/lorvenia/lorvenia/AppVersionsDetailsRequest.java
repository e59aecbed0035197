/*
 * POSTs to the version details endpoint with no parameters and hands the raw reply string to the
 * given listeners.
 */
package ir.lorvenia.lorvenia;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

class AppVersionsDetailsRequest extends StringRequest {
    private static final String REGISTER_REQUEST_URL = "https://shop.example/application/v1/details.php";

    AppVersionsDetailsRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, REGISTER_REQUEST_URL, listener, errorListener);
    }
}
