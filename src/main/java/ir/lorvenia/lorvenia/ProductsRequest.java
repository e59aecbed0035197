package ir.lorvenia.lorvenia;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for a request that goes to get the products of a store along information of each product
 */
class ProductsRequest extends StringRequest {
    private static final String REGISTER_REQUEST_URL = "https://shop-app.example/application/v1/Products.php";
    private Map<String, String> params;
    ProductsRequest(String store, String category, String subcategory, String sortBy, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, REGISTER_REQUEST_URL, listener, errorListener);
        params = new HashMap<>();
        params.put("store", store);
        params.put("category", category);
        params.put("subcategory", subcategory);
        params.put("sortby", sortBy);
    }
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
