/*
 * Lets the user browse one store category's products, narrow them by search or server-side
 * sorting, and add chosen quantities to a cart kept in SharedPreferences. On creation it reads
 * store type, store and category from the launching Intent, wires the buttons, then asks the
 * server for subcategories. That answer decides which subcategory getProducts loads first.
 * getProducts rebuilds the product list on each answer and opens a ChooseProductQuantityDialog
 * when an orderable product is tapped; the dialog reports back through addToCart. The fields
 * currentSubcategory and currentSortBy are shared between the click handlers and the network
 * callbacks, which read them when requests are built and answered.
 */
package ir.lorvenia.lorvenia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the quantity dialog's listener so that a dialog opened from a product tap hands the
 * chosen product, price and quantity back to this activity through addToCart.
 */
public class ChooseProductsActivity extends AppCompatActivity implements ChooseProductQuantityDialog.ChooseProductQuantityDialogListener {

    // store variables
    Button sortButton, searchButton;
    /**
     * The sort panel and the search field share the toolbar area, and each button's handler hides
     * the other one, so at most one of them is visible.
     */
    LinearLayout sortLayout;
    EditText searchInput;

    // current subcategory variables
    String currentSubcategory = "بدون زیرشاخه";

    // sort by
    String currentSortBy = "name";

    // subcategories variables
    SubcategoriesRecyclerViewAdapter subcategoriesRecyclerViewAdapter;
    RecyclerView subcategoriesRecyclerView;
    /**
     * The list and the array are filled in the same loop, so index i names the same subcategory in
     * both; the array supplies the first subcategory to load and the list serves item clicks.
     */
    ArrayList<SubcategoriesRecyclerViewAdapterClass> subcategoriesRecyclerViewAdapterClassArrayList;
    String[] subcategoriesArray;

    // products variables
    ProductsRecyclerViewAdapter productsRecyclerViewAdapter;
    RecyclerView productsRecyclerView;
    /**
     * Replaced by a new list on every successful product load; the item click handler reads tapped
     * positions from whichever list was built last.
     */
    ArrayList<ProductsRecyclerViewAdapterClass> productsRecyclerViewAdapterClassArrayList;
    /**
     * The progress bar is shown at the start of each product load, and the empty-category message
     * is shown when there are no subcategories or the server reports no products.
     */
    ProgressBar productsProgressbar;
    TextView nothingIsInThisCategory;

    // network variables
    String store, category, storeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups would return
        // null.
        setContentView(R.layout.activity_choose_products);

        /* ************* set store type and store and category *************** */
        storeType = getIntent().getStringExtra("store type");
        // store and category are sent with both server requests; store type and store are also
        // written into the cart each time a product is added.
        store = getIntent().getStringExtra("store");
        category = getIntent().getStringExtra("category");


        /* ***************** identify store variables ******************** */
        productsProgressbar = findViewById(R.id.product_progressbar);
        nothingIsInThisCategory = findViewById(R.id.nothing_is_in_this_category);
        searchInput = findViewById(R.id.search_input);
        sortLayout = findViewById(R.id.sort_layout);
        searchButton = findViewById(R.id.search_button);
        sortButton = findViewById(R.id.sort_button);

        Button nameSortButton, expensiveSortButton, cheapSortButton;
        nameSortButton = findViewById(R.id.name_sort_button);
        expensiveSortButton = findViewById(R.id.expensive_sort_button);
        cheapSortButton = findViewById(R.id.cheap_sort_button);


        /* ************* store buttons onClickListener functions ***************** */
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening search closes the sort panel first, so the two never show together.
                if(searchInput.getVisibility() == View.GONE) {
                    sortLayout.setVisibility(View.GONE);
                    searchInput.setVisibility(View.VISIBLE);
                    searchInput.requestFocus();
                }else {
                    // Clearing the text before hiding it fires the TextWatcher, so the product
                    // filter runs again on empty text rather than keeping the last query.
                    searchInput.setText("");
                    searchInput.setVisibility(View.GONE);
                }
            }
        });
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(sortLayout.getVisibility() == View.GONE) {
                    // Opening the sort panel closes search the same way, clearing its text first
                    // so the filter is run on empty text.
                    searchInput.setText("");
                    searchInput.setVisibility(View.GONE);
                    sortLayout.setVisibility(View.VISIBLE);
                }else {
                    sortLayout.setVisibility(View.GONE);
                }
            }
        });
        nameSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortLayout.setVisibility(View.GONE);
                // Each sort button only changes the key sent to the server and reloads the current
                // subcategory; the list is never re-sorted on the device.
                currentSortBy = "name";
                getProducts(currentSubcategory);
            }
        });
        cheapSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortLayout.setVisibility(View.GONE);
                currentSortBy = "cheapest";
                getProducts(currentSubcategory);
            }
        });
        expensiveSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortLayout.setVisibility(View.GONE);
                currentSortBy = "most expensive";
                getProducts(currentSubcategory);
            }
        });


        /* *************** find recycler view's and set their fixed size ************* */
        subcategoriesRecyclerView = findViewById(R.id.subcategories_recycler_view);
        // setHasFixedSize tells the RecyclerView its own size does not depend on the adapter's
        // contents, so content changes skip a full re-measure.
        subcategoriesRecyclerView.setHasFixedSize(true);

        productsRecyclerView = findViewById(R.id.products_recycler_view);
        productsRecyclerView.setHasFixedSize(true);


        /* ********************* listen to finish choosing btn ********************* */
        Button completeProductsChooseButton = findViewById(R.id.complete_products_choose_button);
        completeProductsChooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing reports RESULT_OK with an empty Intent; the chosen items travel only
                // through SharedPreferences, not through the result.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });


        /* *************** get subcategories from server*************** */
        getSubcategories();


        /* *************** listen for search catch ************** */
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is non-null here because searchInput stays disabled from
                // getSubcategories until a product load succeeds and enables it.
                productsRecyclerViewAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is treated like finishing: the result is set before super.onBackPressed so it is in
        // place when the activity closes.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }


    /**
     * Disables search and sort until products arrive; getProducts enables them again only after a
     * successful load. The error dialog's retry calls this method again.
     */
    private void getSubcategories(){
        // make loading until data are fetched
        sortButton.setClickable(false);
        searchButton.setClickable(false);
        searchInput.setEnabled(false);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The answer is expected as a JSON array of objects, each with a "subcategory"
                    // string.
                    JSONArray jsonArray = new JSONArray(response);
                    // The subcategory strip is shown only when there are two or more
                    // subcategories. With exactly one, it is loaded directly and the strip keeps
                    // its layout visibility. With none, the category is shown as empty.
                    if (jsonArray.length() > 1) {

                        subcategoriesRecyclerView.setVisibility(View.VISIBLE);

                        subcategoriesArray = new String[jsonArray.length()];
                        // Horizontal with reverseLayout set to true, so the first subcategory is
                        // placed at the end where an ordinary horizontal list would place its last
                        // item.
                        subcategoriesRecyclerView.setLayoutManager(new LinearLayoutManager(ChooseProductsActivity.this, RecyclerView.HORIZONTAL, true));
                        subcategoriesRecyclerViewAdapterClassArrayList = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            String subcategoryName = object.getString("subcategory");
                            subcategoriesRecyclerViewAdapterClassArrayList.add(new SubcategoriesRecyclerViewAdapterClass(subcategoryName));
                            subcategoriesArray[i] = subcategoryName;
                        }
                        subcategoriesRecyclerViewAdapter = new SubcategoriesRecyclerViewAdapter(ChooseProductsActivity.this, subcategoriesRecyclerViewAdapterClassArrayList);
                        subcategoriesRecyclerView.setAdapter(subcategoriesRecyclerViewAdapter);

                        subcategoriesRecyclerViewAdapter.setOnItemClickListener(new SubcategoriesRecyclerViewAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                String subcategoryName = subcategoriesRecyclerViewAdapterClassArrayList.get(position).getSubcategoryName();

                                // Updated before getProducts is called, so the stale-answer check
                                // in getProducts accepts the answer for this tap and drops any
                                // answer still pending for the previous one.
                                currentSubcategory = subcategoryName;

                                getProducts(subcategoryName);
                            }
                        });

                        // set current subcategory to first subcategory
                        currentSubcategory = subcategoriesArray[0];
                        // The first subcategory in the server's order is loaded by default.
                        getProducts(subcategoriesArray[0]);
                    } else if (jsonArray.length() == 1) {
                        // With a single subcategory the strip is not built, but its name still
                        // becomes currentSubcategory so the product answer passes the stale-answer
                        // check.
                        currentSubcategory = jsonArray.getJSONObject(0).getString("subcategory");

                        getProducts(jsonArray.getJSONObject(0).getString("subcategory"));
                    } else {
                        // No subcategories: the load ends here and no product request is sent.
                        productsProgressbar.setVisibility(View.GONE);
                        nothingIsInThisCategory.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A malformed answer hides the progress bar and shows a toast; no retry is
                    // offered on this path.
                    productsProgressbar.setVisibility(View.GONE);
                    Toast.makeText(ChooseProductsActivity.this, R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                AlertDialog alertDialog;
                // The Material light alert theme is used on API 21 and above; older devices get
                // the default dialog style.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(ChooseProductsActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                }else {
                    alertDialog = new AlertDialog.Builder(ChooseProductsActivity.this).create();
                }

                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                // Not cancelable, so back presses and outside taps do not dismiss it; the retry
                // button is its only way out.
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry re-sends the whole subcategory request, which will again
                                // choose which subcategory's products to load.
                                getSubcategories();
                            }
                        });
                alertDialog.show();

                // Called after show() because the dialog's message view is created when the dialog
                // is shown; before that the lookup would find nothing.
                alertDialogConfiguration(alertDialog);
            }
        };


        SubcategoriesRequest subcategoriesRequest = new SubcategoriesRequest(store, category, responseListener, errorListener);
        // A 10-second timeout with zero retries: one failed attempt goes straight to the error
        // dialog.
        subcategoriesRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching is off, so every call reaches the server instead of reusing an earlier
        // subcategory list.
        subcategoriesRequest.setShouldCache(false);

        // The request goes to the shared queue returned by RequestQueueSingleton rather than to a
        // queue owned by this activity.
        RequestQueue requestQueue = RequestQueueSingleton.get(this);
        requestQueue.add(subcategoriesRequest);
    }

    /**
     * Public so the subcategory click handler and the sort buttons can reload. The subcategory is
     * captured by both callbacks, so retry and the stale-answer check use the value this call was
     * made with.
     */
    public void getProducts(String subcategory) {

        productsProgressbar.setVisibility(View.VISIBLE);
        // The old list is hidden and the controls disabled for the whole load; they come back only
        // on the success path below.
        productsRecyclerView.setVisibility(View.GONE);
        sortButton.setClickable(false);
        searchButton.setClickable(false);
        searchInput.setEnabled(false);


        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A late answer for a subcategory the user has since left is not shown.
                if (!subcategory.equals(currentSubcategory)) {
                    return;
                }
                try {
                    // if store categories doesn't have any products, show a message , else design recycler view
                    if(!response.equals("nothing found in this category")) {
                        JSONArray jsonArray = new JSONArray(response);

                        // A fresh layout manager and list are made on every load, so nothing from
                        // the previous subcategory or sort order is kept.
                        productsRecyclerView.setLayoutManager(new LinearLayoutManager(ChooseProductsActivity.this));
                        productsRecyclerViewAdapterClassArrayList = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            String image = object.getString("image");
                            String productName = object.getString("product");
                            String productDescription = object.getString("description");
                            String productPrice = object.getString("price");
                            // The currency suffix is added only to real prices, so "25000" becomes
                            // "25000 تومان" while the marker value stays exactly as sent, letting
                            // the click handler compare against it later.
                            if(!productPrice.equals("ناموجود")) {
                                productPrice += " تومان";
                            }
                            String productDiscountedPrice =  object.getString("discounted");
                            // Likewise, "no discount" is kept verbatim so the click handler can
                            // tell discounted products apart.
                            if(!productDiscountedPrice.equals("no discount")) {
                                productDiscountedPrice += " تومان";
                            }

                            productsRecyclerViewAdapterClassArrayList.add(new ProductsRecyclerViewAdapterClass(image, productName, productDescription, productPrice, productDiscountedPrice));
                        }
                        productsRecyclerViewAdapter = new ProductsRecyclerViewAdapter(ChooseProductsActivity.this, productsRecyclerViewAdapterClassArrayList);
                        productsRecyclerView.setAdapter(productsRecyclerViewAdapter);

                        // The layout animation is set before notifyDataSetChanged and then
                        // scheduled, so the newly bound rows play the from-bottom animation on
                        // each load.
                        final LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(productsRecyclerView.getContext(), R.anim.layout_animation_from_bottom);
                        productsRecyclerView.setLayoutAnimation(animationController);
                        productsRecyclerViewAdapter.notifyDataSetChanged();
                        productsRecyclerView.scheduleLayoutAnimation();

                        productsRecyclerViewAdapter.setOnItemClickListener(new ProductsRecyclerViewAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                // The position indexes into the list built by this load, which the
                                // adapter was created with.
                                ProductsRecyclerViewAdapterClass productsRecyclerViewAdapterClass = productsRecyclerViewAdapterClassArrayList.get(position);

                                String productPrice = productsRecyclerViewAdapterClass.getProductPrice();

                                // Only products whose price string is not the marker value open
                                // the quantity dialog; for the rest a toast is shown instead.
                                if(!productPrice.equals("ناموجود")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("productImage", productsRecyclerViewAdapterClass.getImageUrl());
                                    bundle.putString("productName", productsRecyclerViewAdapterClass.getProductName());

                                    String productDiscountedPrice = productsRecyclerViewAdapterClass.getProductDiscountedPrice();
                                    // The discounted price is passed when one exists, otherwise
                                    // the regular price; either way the string includes the
                                    // currency suffix added above.
                                    if(productDiscountedPrice.equals("no discount"))
                                        bundle.putString("productPrice", productsRecyclerViewAdapterClass.getProductPrice());
                                    else
                                        bundle.putString("productPrice", productsRecyclerViewAdapterClass.getProductDiscountedPrice());

                                    ChooseProductQuantityDialog chooseProductQuantityDialog = new ChooseProductQuantityDialog();
                                    chooseProductQuantityDialog.setArguments(bundle);
                                    // The dialog is shown through the support fragment manager
                                    // under a fixed tag and answers through addToCart.
                                    chooseProductQuantityDialog.show(getSupportFragmentManager(), "choose product quantity dialog");
                                }else {
                                    Toast.makeText(ChooseProductsActivity.this, "محصول مورد نظر ناموجود، است!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        // This is the only place that turns search and sort back on after a load.
                        productsRecyclerView.setVisibility(View.VISIBLE);
                        sortButton.setClickable(true);
                        searchButton.setClickable(true);
                        searchInput.setEnabled(true);
                    }else {
                        // On an empty answer the subcategory strip is hidden too, so the user
                        // cannot switch to another subcategory from this screen.
                        productsRecyclerView.setVisibility(View.GONE);

                        subcategoriesRecyclerView.setVisibility(View.GONE);
                        nothingIsInThisCategory.setVisibility(View.VISIBLE);
                    }

                    // Reached on both the filled and the empty path, so the progress bar is hidden
                    // either way.
                    productsProgressbar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    productsProgressbar.setVisibility(View.GONE);
                    Toast.makeText(ChooseProductsActivity.this, R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                }
            }
        };


        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress bar is hidden before the dialog so the screen does not show loading
                // behind the error.
                productsProgressbar.setVisibility(View.GONE);

                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(ChooseProductsActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                }else {
                    alertDialog = new AlertDialog.Builder(ChooseProductsActivity.this).create();
                }

                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry repeats the same subcategory, but currentSortBy is read
                                // again when the new request is built.
                                getProducts(subcategory);
                            }
                        });
                alertDialog.show();

                alertDialogConfiguration(alertDialog);
            }
        };


        // currentSortBy is read when the request is built, so a sort button must set it before
        // calling getProducts.
        ProductsRequest productsRequest = new ProductsRequest(store, category, subcategory, currentSortBy,responseListener, errorListener);
        // Same policy as the subcategory request: 10-second timeout, no retries, no caching.
        productsRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        productsRequest.setShouldCache(false);

        RequestQueue requestQueue = RequestQueueSingleton.get(this);
        requestQueue.add(productsRequest);
    }


    @Override
    public void addToCart(String product, int price, int quantity) {
        // The cart is updated first; the toast is shown in both the new-item and the
        // merged-quantity cases.
        addCartItem(product, price, quantity);

        Toast.makeText(this, "این محصول به سفارش شما اضافه شد!", Toast.LENGTH_SHORT).show();
    }


    /* *************************** managing cart ***************************** */
    // method for determining cart item name and increasing cart items in storage
    private String increaseCartItemsCount() {
        // Names a new cart entry and records it in the "cart items" index. New names continue from
        // the number in the last entry's name: with entries "cart item 1" and "cart item 3", the
        // next is "cart item 4".
        String[] cartItems = cartItems();

        String cartItem;
        if (cartItems.length > 0) {
            // Strips the "cart item " prefix and parses the rest, so every indexed entry must
            // follow that naming pattern.
            int lastCartItem = Integer.parseInt(cartItems[cartItems.length - 1].replace("cart item ", ""));
            cartItem = "cart item " + (lastCartItem + 1);
        } else {
            cartItem = "cart item 1";
        }

        SharedPreferences sharedPreferences = getSharedPreferences("cart items", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The index key counts entries, not name numbers: in the example above, two entries become
        // count 3, with "item 3" set to "cart item 4".
        editor.putInt("count", cartItems.length + 1);
        editor.putString("item " + (cartItems.length + 1), cartItem);
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // cartItems() call right after already sees the new entry.
        editor.apply();

        return cartItem;
    }

    // method for getting cart items
    private String[] cartItems() {
        SharedPreferences sharedPreferences = getSharedPreferences("cart items", MODE_PRIVATE);

        // The array is sized from "count", which is 0 when the cart is empty, giving an empty
        // array.
        String[] result = new String[sharedPreferences.getInt("count", 0)];

        for (int i = 0; i < result.length; i++) {
            // Keys are 1-based ("item 1" to "item count"); a missing key reads as an empty string.
            result[i] = sharedPreferences.getString("item " + (i + 1), "");
        }

        return result;
    }

    // method for adding item to cart
    private void addCartItem(String product, int price, int quantity) {
        SharedPreferences sharedPreferences;

        /* Add store to cart */
        sharedPreferences = getSharedPreferences("cart items", MODE_PRIVATE);
        // Store type and store are overwritten on every add, so the cart records only the store of
        // the latest addition.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("store type", storeType);
        editor.putString("store", store);
        editor.apply();

        /* ************* check if product exists in cart previously and add product to cart ********** */
        if(productExistsInCart(product)[0].equals("false")) {
            // increasing cart items count in storage
            String cartItem = increaseCartItemsCount();

            // A new product gets its own preferences file, named by its cart entry, holding
            // product, price and quantity.
            sharedPreferences = getSharedPreferences(cartItem, MODE_PRIVATE);
            editor = sharedPreferences.edit();
            editor.putString("product", product);
            editor.putInt("price", price);
            editor.putInt("quantity", quantity);
            editor.apply();
        }else {
            // productExistsInCart returns {exists, entry name, quantity as text}; here index 1
            // gives the entry to update.
            String cartItem = productExistsInCart(product)[1];

            // The stored quantity is parsed back from text and added to the new amount: 80 stored
            // plus 30 chosen gives 110.
            int finalQuantity = quantity + Integer.parseInt(productExistsInCart(product)[2]);
            if(finalQuantity > 100) {
                // Anything over 100 is cut to 100, so 110 becomes 100, and a dialog explains the
                // limit. The cap applies only when merging into an entry that already exists.
                finalQuantity = 100;
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                }else {
                    alertDialog = new AlertDialog.Builder(this).create();
                }

                alertDialog.setMessage("در هر سفارش، بیشتر از صد عدد از یک محصول، نمی توانید سفارش دهید.");
                // The neutral button just cancels the dialog; the clamped quantity is saved
                // whether or not it is dismissed.
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                alertDialog.show();

                alertDialogConfiguration(alertDialog);
            }

            // Only the quantity is rewritten; the price saved when the product was first added
            // stays as it was.
            sharedPreferences = getSharedPreferences(cartItem, MODE_PRIVATE);
            editor = sharedPreferences.edit();
            editor.putInt("quantity", finalQuantity);
            editor.apply();
        }
    }

    // method for checking if product is previously exists in cart
    private String[] productExistsInCart(String product) {
        SharedPreferences sharedPreferences;

        // Scans entries in index order and stops at the first one whose "product" matches.
        String[] cartItems = cartItems();

        // With no match the result is {"false", null, null}, so callers must check index 0 before
        // using the other two.
        String exists = "false";
        String cartItem = null;
        String itemQuantity = null;

        for(String item : cartItems) {
            sharedPreferences = getSharedPreferences(item, MODE_PRIVATE);
            // Objects.equals lets a null stored product or a null argument be compared without an
            // exception.
            if(Objects.equals(sharedPreferences.getString("product", null), product)) {
                exists = "true";
                cartItem = item;
                // A stored entry without a quantity reads as 0 and is returned as "0".
                itemQuantity = String.valueOf(sharedPreferences.getInt("quantity", 0));
                break;
            }
        }
        return new String[] {exists, cartItem, itemQuantity};
    }

    private void alertDialogConfiguration(AlertDialog alertDialog) {
        // The lookup finds the message view only once the dialog has been shown, which is why
        // every caller calls this after show().
        TextView message = alertDialog.findViewById(android.R.id.message);
        Typeface typeface = ResourcesCompat.getFont(this, R.font.shabnam);
        message.setTypeface(typeface);
        // setTextSize with a plain number uses scaled pixels, so 13 here follows the user's
        // font-size setting.
        message.setTextSize(13);
    }
}
