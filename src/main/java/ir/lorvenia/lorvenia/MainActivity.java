/*
 * Runs the signed-in user's main screen. Four pages (ordering, wallet, order history, account)
 * share one layout, and pageChange shows one page at a time and can reload its data. Ordering is a
 * chain of server calls: location, then store types, then stores, then categories. After that
 * another activity fills a cart kept in SharedPreferences, and syncCart turns the cart into the
 * price and product fields that the payment requests read. Network callbacks write shared fields
 * such as store, storeType, deliveryPrice, minimumPrice and locationsArray, and later steps read
 * them, so each step depends on the reply of the one before. A failed request opens a dialog whose
 * retry calls the same method again.
 */
package ir.lorvenia.lorvenia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

/**
 * The page-definition methods bind their views into these fields once, from onCreate. Any method
 * that touches a view field or the main-page tour therefore depends on onCreate having already
 * called them.
 */
public class MainActivity extends AppCompatActivity {
    
    //variables
    private String[] storesArray, locationsArray, storeTypesArray;
    /**
     * Prices are kept as strings and parsed with Integer.parseInt wherever arithmetic is needed.
     * store and storeType hold the current selection and go back to null whenever a list above
     * them is reloaded. orderPrice and products are written by syncCart, deliveryPrice and
     * minimumPrice by getDeliveryPrice, deliveryTime by getDeliveryTime, and calPrice just before
     * a payment request is queued. paymentMethod only ever holds "wallet" or "credit card",
     * switched by the two pay buttons.
     */
    private String action = "", products, username, phoneNumber, store, storeType, deliveryTime, deliveryPrice, minimumPrice, calPrice, orderPrice, paymentMethod = "wallet";

    //numbers
    private int EDIT_ACCOUNT_REQUEST = 1, PAY_ORDER_REQUEST = 2, PAY_INCREASE_CREDIT_REQUEST = 3, CHOOSE_PRODUCTS_REQUEST = 4;

    //boolean
    private boolean confirmBoxOpen = false;

    //texts
    private TextView nothingChosenText, noOrderExistText, creditText, totalPriceText, minimumPriceText, confirmBoxStoreNameText, confirmBoxOrderPriceText, confirmBoxPaymentMethodText, confirmBoxDeliveryTimeText, titleText;

    //buttons
    private Button ordersPageButton, walletPageButton, mainPageButton, accountPageButton, makeOrderButton, confirmBoxMakeOrderButton, confirmBoxCancelButton, increaseCreditButton;

    //layouts
    private LinearLayout
    ordersLayout, walletLayout, mainLayout, minimumPriceLayout, accountLayout, confirmBox, chooseCategoryLayout, chooseStoreLayout;

    //views
    private View confirmBoxCover;

    //inputs
    private EditText giftCardCodeInput;

    //spinners
    private Spinner chooseLocationSpinner, chooseIncreaseCreditSpinner;

    //progress bars
    private ProgressBar chooseLocationProgressbar, ordersProgressbar, creditProgressbar, categoriesProgressbar, chooseStoreProgressbar, chooseStoreTypeProgressbar;

    //progress dialogs
    private ProgressDialog progressDialog;

    //recycler views
    private RecyclerView cartRecyclerView, storesRecyclerView, categoriesRecyclerView, ordersRecyclerView, addressesRecyclerView, storeTypesRecyclerView;

    //recycler view items
    private ArrayList<StoresRecyclerViewAdapterClass> storesRecyclerViewAdapterClassArrayList;
    /**
     * Each of these lists is replaced by a new one on every reload and handed to a freshly built
     * adapter. The click listeners look items up in the current list by the position the adapter
     * reports, so a list and its adapter always belong to the same reply.
     */
    private ArrayList<CartRecyclerViewAdapterClass> cartRecyclerViewAdapterClassArrayList;
    private ArrayList<CategoriesRecyclerViewAdapterClass> categoriesRecyclerViewAdapterClassArrayList;
    private ArrayList<OrdersRecyclerViewAdapterClass> ordersRecyclerViewAdapterClassArrayList;
    private ArrayList<AddressesRecyclerViewAdapterClass> addressesRecyclerViewAdapterClassArrayList;
    private ArrayList<StoreTypesRecyclerViewAdapterClass> storeTypesRecyclerViewAdapterClassArrayList;

    //recycler view adapters
    private StoresRecyclerViewAdapter storesRecyclerViewAdapter;
    /**
     * These stay null until their first list arrives. The make-order handler reads the selected
     * position of the store-type and store adapters and treats null or a negative position as
     * nothing chosen.
     */
    private CategoriesRecyclerViewAdapter categoriesRecyclerViewAdapter;
    private OrdersRecyclerViewAdapter ordersRecyclerViewAdapter;
    private AddressesRecyclerViewAdapter addressesRecyclerViewAdapter;
    private StoreTypesRecyclerViewAdapter storeTypesRecyclerViewAdapter;

    //firebase
    private FirebaseAnalytics firebaseAnalytics;

    //showcases
    private ShowcaseConfig showcaseConfig;
    /**
     * Built in mainPageDefinition and started both by pageChange(0, ...) and when the bottom-bar
     * tour ends. The id string passed to the library keeps this one-item tour apart from the
     * bottom-bar tour.
     */
    private MaterialShowcaseSequence mainPageShowcaseSequence;

    /**
     * Reads the user's data from the launching intent, binds the shared views and listeners, then
     * builds every page. showcaseConfig has to exist before mainPageDefinition, which hands it to
     * the main-page tour. All four page definitions have to run before the tour listener or the
     * notification action can call pageChange, because pageChange touches the views and the tour
     * that those definitions create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //if the devices hasn't google play services, then:
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
            // When Play services are missing or need an update, this asks the library to show its
            // resolution flow. The call returns at once, so the rest of onCreate runs whatever the
            // outcome.
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        }

        //get extra string data
        Intent intent = getIntent();
        // username and phoneNumber are read only here; onNewIntent reads only "action". They go
        // out with most server requests and fill the account page texts, so every later request
        // uses the values from the first launch.
        username = intent.getStringExtra("username");
        phoneNumber = intent.getStringExtra("phone number");
        // action stays "" unless the launching intent carries it, which skips the notification
        // dispatch at the end of onCreate.
        if (intent.hasExtra("action")) {
            action = intent.getStringExtra("action");
        }

        //firebase
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //texts
        titleText = findViewById(R.id.title_text);

        //layouts
        mainLayout = findViewById(R.id.main_layout);
        ordersLayout = findViewById(R.id.orders_layout);
        walletLayout = findViewById(R.id.wallet_layout);
        accountLayout = findViewById(R.id.account_layout);

        //layouts 2
        LinearLayout bottomBar = findViewById(R.id.bottom_bar);
        LinearLayout optionsLayout = findViewById(R.id.options_layout);

        //buttons
        mainPageButton = findViewById(R.id.main_page_button);
        walletPageButton = findViewById(R.id.wallet_page_button);
        ordersPageButton = findViewById(R.id.orders_page_button);
        accountPageButton = findViewById(R.id.account_page_button);
        Button newsButton = findViewById(R.id.news_button);
        Button moreButton = findViewById(R.id.more_button);
        Button aboutUsButton = findViewById(R.id.about_button);
        Button ourSocialMediasButton = findViewById(R.id.our_social_medias_button);
        Button contactWithUsButton = findViewById(R.id.contact_with_us_button);

        //bottom bar buttons
        mainPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each bottom-bar tap passes refresh true, so returning to a page reloads it. The
                // main page reloads its store types and cart, the wallet its credit and the orders
                // page its list; the account page has nothing to reload.
                pageChange(0, true);
            }
        });

        walletPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageChange(1, true);
            }
        });

        ordersPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageChange(2, true);
            }
        });

        accountPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageChange(3, true);
            }
        });

        newsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // News opens without extras here. Only the notification path below passes it an
                // address.
                MainActivity.this.startActivity(new Intent(MainActivity.this, NewsActivity.class));
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The more button toggles the extra options row between shown and gone. The three
                // buttons in that row start their own activities and leave the row as it is.
                if (optionsLayout.getVisibility() == View.VISIBLE) {
                    optionsLayout.setVisibility(View.GONE);
                } else {
                    optionsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        //when level 2 buttons clicked, do what have to do!
        aboutUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, AboutActivity.class));
            }
        });

        ourSocialMediasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, SocialMediasActivity.class));
            }
        });

        contactWithUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Of the three option screens, only the contact screen receives the username.
                Intent intent = new Intent(MainActivity.this, ContactWithUsActivity.class);
                intent.putExtra("username", username);
                MainActivity.this.startActivity(intent);
            }
        });

        // The confirm-box views are bound here, not in mainPageDefinition. The make-order handler
        // defined there reads them only when clicked, after onCreate has returned, so the order of
        // binding does not matter for it.
        confirmBox = findViewById(R.id.order_box);
        confirmBoxCover = findViewById(R.id.order_box_mask);
        confirmBoxMakeOrderButton = findViewById(R.id.order_box_make_order_button);
        confirmBoxCancelButton = findViewById(R.id.order_box_cancel_button);
        confirmBoxStoreNameText = findViewById(R.id.order_box_store_name_text);
        confirmBoxOrderPriceText = findViewById(R.id.order_box_order_price_text);
        confirmBoxPaymentMethodText = findViewById(R.id.order_box_payment_method_text);
        confirmBoxDeliveryTimeText = findViewById(R.id.order_box_delivery_time_text);

        //showcase config
        showcaseConfig = new ShowcaseConfig();
        // Both tours share these settings: each item waits 100 ms before it appears and fades over
        // 500 ms on a semi-transparent mask, with a rectangular highlight.
        showcaseConfig.setDelay(100);
        showcaseConfig.setFadeDuration(500);
        showcaseConfig.setMaskColor(getResources().getColor(R.color.semiAlphaBlack));
        showcaseConfig.setShape(new RectangleShape(0, 0));

        // Each page definition ends with its first server call (locations, credit, orders and
        // addresses), so all four requests are in flight before onCreate returns. When the
        // locations reply sets the spinner adapter, the spinner's first selection starts the
        // store-type request.
        mainPageDefinition();
        walletPageDefinition();
        ordersPageDefinition();
        accountPageDefinition();

        // The bottom-bar tour has five items, at positions 0 to 4. The dismiss listener below
        // waits for the last of them.
        MaterialShowcaseSequence materialShowcaseSequence = new MaterialShowcaseSequence(this, "bottom bar showcase id");
        materialShowcaseSequence.setConfig(showcaseConfig);
        materialShowcaseSequence.addSequenceItem(bottomBar, "از طریق این نوار می توانید بین صفحات برنامه جا به جا شوید.", "بعدی");
        materialShowcaseSequence.addSequenceItem(mainPageButton, "برای ثبت کردن سفارش، از صفحه اصلی استفاده کنید.", "بعدی");
        materialShowcaseSequence.addSequenceItem(walletPageButton, "برای شارژ کردن حساب پولی خود از صفحه حساب پولی استفاده کنید.", "بعدی");
        materialShowcaseSequence.addSequenceItem(ordersPageButton, "برای دیدن سوابق سفارشات خود از صفحه سفارش ها استفاده کنید.", "بعدی");
        materialShowcaseSequence.addSequenceItem(accountPageButton, "و برای اصلاح حساب کاربری یا خروج از آن، به صفحه حساب کاربری بروید.", "بستن");
        materialShowcaseSequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                // Position 4 is the account-button item, the fifth one added above. Once it is
                // dismissed, the main page is shown and its own tour is started, so the two tours
                // play one after the other.
                if (position == 4/*because there is one extra item at first*/) {
                    pageChange(0, true);
                    mainPageShowcaseSequence.start();
                }
            }
        });
        materialShowcaseSequence.start();

        //if a notification have been opened, do what have to be done
        if (!action.equals("")) {
            if (action.equals("check-order")) {
                pageChange(2, true);
            } else if (action.equals("check-credit")) {
                pageChange(1, true);
            } else if (action.contains("news-")) {
                Intent newsIntent = new Intent(this, NewsActivity.class);
                newsIntent.putExtra("new address", action.replaceFirst("news-", "/"));
                startActivity(newsIntent);
            }
        }

    }

    /**
     * Same notification dispatch as onCreate, for an intent delivered to the activity while it is
     * already running. getIntent() is not updated here, and the username and phone number stay
     * those of the first launch; only "action" is taken from the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //get extra string data
        if (intent.hasExtra("action")) {
            action = intent.getStringExtra("action");
        } else {
            // Without an "action" extra there is nothing to do, whatever the last intent asked.
            action = "";
        }

        //if a notification have been opened, do what have to be done
        if (!action.equals("")) {
            if (action.equals("check-order")) {
                pageChange(2, true);
            } else if (action.equals("check-credit")) {
                pageChange(1, true);
            } else if (action.contains("news-")) {
                Intent newsIntent = new Intent(this, NewsActivity.class);
                newsIntent.putExtra("new address", action.replaceFirst("news-", "/"));
                startActivity(newsIntent);
            }
        }

    }

    @Override
    public void onBackPressed() {
        //hide order box but if it's not visible, normal:
        if (confirmBoxOpen) {
            // While the box is open, or still fading out (confirmBoxOpen only turns false when the
            // fade ends), the back key just starts hiding it. Once the fade has finished, the next
            // press leaves the activity as usual.
            hideConfirmBox();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles the four screens started for a result. An edited account or address restarts the
     * app. A paid order logs a purchase and empties the cart. A credit payment always lands back
     * on the wallet page. The product picker has already written its changes into the cart
     * preferences, so syncCart only needs to re-read them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_ACCOUNT_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The edit screens report a change through a boolean "edited" extra. Any other
                // result leaves this activity as it is.
                if (data.getBooleanExtra("edited", false)) {
                    Intent intent = new Intent (this, SplashActivity.class);
                    // After a change, control moves to SplashActivity and this activity finishes.
                    // The main screen is then built again from a new launch rather than updated in
                    // place.
                    startActivity(intent);
                    finish();
                }
            }
        } else if (requestCode == PAY_ORDER_REQUEST) {
            if (resultCode == RESULT_OK) {
                // PayActivity answers with three booleans. "canceled" sends the user back to the
                // main page without a dialog. Otherwise "payed" or "failed" decides the dialog
                // text and the page shown.
                if (!data.getBooleanExtra("canceled", false)) {
                    AlertDialog alertDialog;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                    } else {
                        alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    }
                    if (data.getBooleanExtra("payed", false)) {
                        Bundle mBundle = new Bundle(); //add firebase analytics data
                        mBundle.putString(FirebaseAnalytics.Param.CURRENCY, "rial");
                        // calPrice was set when the gateway request was built in the make-order
                        // flow, for example "55000", which parses to 55000.0 for the analytics
                        // value.
                        mBundle.putDouble(FirebaseAnalytics.Param.VALUE, Double.parseDouble(calPrice));
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, mBundle); //call firebase event
                        // A paid order empties the whole cart (id 0 means every item) and redraws
                        // it. The orders page is then reloaded so the new order shows.
                        deleteCartItem(0);
                        syncCart();
                        pageChange(2, true);
                        alertDialog.setMessage(getResources().getString(R.string.dialog_order_recorded));
                    } else if (data.getBooleanExtra("failed", false)) {
                        pageChange(0, true);
                        alertDialog.setMessage(getResources().getString(R.string.dialog_an_error_has_occur));
                    }
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.cancel();
                        }
                    });
                    alertDialog.show();
                    // Called after show() because the dialog's message view exists only once
                    // showing has created the dialog. Every dialog in this class follows this same
                    // order.
                    alertDialogConfiguration(alertDialog);
                } else {
                    // The payment was canceled, so only the main page is shown, with no dialog.
                    pageChange(0, true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A RESULT_CANCELED result, which is what an activity returns when it finishes
                // without setting a result, also lands on the main page.
                pageChange(0, true);
            }
        } else if (requestCode == PAY_INCREASE_CREDIT_REQUEST) {
            // The wallet page is shown and its credit reloaded first, whatever the result code, so
            // any dialog below appears over fresh credit.
            pageChange(1, true);
            if (resultCode == RESULT_OK) {
                if (!data.getBooleanExtra("canceled", false)) {
                    AlertDialog alertDialog;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                    } else {
                        alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    }
                    if (data.getBooleanExtra("payed", false)) {
                        alertDialog.setMessage(getResources().getString(R.string.dialog_credit_increased));
                    } else if (data.getBooleanExtra("failed", false)) {
                        alertDialog.setMessage(getResources().getString(R.string.dialog_an_error_has_occur));
                    }
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.cancel();
                        }
                    });
                    alertDialog.show();
                    alertDialogConfiguration(alertDialog);
                }
            }
        } else if (requestCode == CHOOSE_PRODUCTS_REQUEST) {
            // ChooseProductsActivity writes the cart straight into SharedPreferences, so the cart
            // is re-read whatever the result code. The main page is refreshed only when the cart
            // now holds at least one item.
            syncCart();
            if (cartItems().length > 0) {
                pageChange(0, true);
            }
        }
    }

    //page configurations
    private void mainPageDefinition() {

        //spinners
        chooseLocationSpinner = findViewById(R.id.choose_location_spinner);

        //progress bars
        chooseLocationProgressbar = findViewById(R.id.choose_location_progressbar);
        // mainPageDefinition binds the ordering page and wires the location spinner, the two
        // pay-method buttons and the make-order button. It also draws any cart left from earlier
        // and ends by requesting the locations that start the whole selection chain.
        chooseStoreTypeProgressbar = findViewById(R.id.choose_store_type_progressbar);
        chooseStoreProgressbar = findViewById(R.id.choose_store_progressbar);
        categoriesProgressbar = findViewById(R.id.choose_category_progressbar);

        //layouts
        chooseStoreLayout = findViewById(R.id.choose_store_layout);
        chooseCategoryLayout = findViewById(R.id.choose_category_layout);
        minimumPriceLayout = findViewById(R.id.minimum_price_layout);

        //texts
        nothingChosenText = findViewById(R.id.nothing_chosen_text);
        totalPriceText = findViewById(R.id.total_price_text);
        minimumPriceText = findViewById(R.id.minimum_price_text);

        // buttons
        Button creditCardPayButton = findViewById(R.id.credit_card_pay_button);
        Button walletPayButton = findViewById(R.id.wallet_pay_button);
        makeOrderButton = findViewById(R.id.make_order_button);

        //recycler views
        storeTypesRecyclerView = findViewById(R.id.store_types_recycler_view);
        storesRecyclerView = findViewById(R.id.stores_recycler_view);
        // The store and category lists are marked as keeping a fixed size whatever their contents.
        // The cart list grows and shrinks as items are added or deleted, so it is not.
        storesRecyclerView.setHasFixedSize(true);
        categoriesRecyclerView = findViewById(R.id.categories_recycler_view);
        categoriesRecyclerView.setHasFixedSize(true);
        cartRecyclerView = findViewById(R.id.cart_recycler_view);
        cartRecyclerView.setHasFixedSize(false);

        //when a location is selected do what have to be done
        chooseLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also runs for the automatic first selection made once getLocations sets the
                // adapter, and for every later change. The store-type load resets the store,
                // category and price sections beneath it for the new area.
                getStoreTypes();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // show cart items in cart

        syncCart(); //if any item have been chose, it will be shown in cart

        //pay buttons configurations
        ImageView walletPayCheck = findViewById(R.id.wallet_pay_check);
        ImageView creditCardPayCheck = findViewById(R.id.credit_card_pay_check);

        // The two check icons mark the chosen method. Tapping the method that is already chosen
        // changes nothing.
        creditCardPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (paymentMethod.equals("wallet")) {
                    walletPayCheck.setVisibility(View.GONE);
                    creditCardPayCheck.setVisibility(View.VISIBLE);
                    // In the confirm box, any value other than "wallet" takes the card gateway
                    // path.
                    paymentMethod = "credit card";
                }
            }
        });

        walletPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (paymentMethod.equals("credit card")) {
                    creditCardPayCheck.setVisibility(View.GONE);
                    walletPayCheck.setVisibility(View.VISIBLE);
                    paymentMethod = "wallet";
                }
            }
        });

        //images
        ImageView numberOneImageView = findViewById(R.id.number_one_image_view);

        //set showcase for numbers
        mainPageShowcaseSequence = new MaterialShowcaseSequence(this, "main page numbers showcase id");
        mainPageShowcaseSequence.setConfig(showcaseConfig);
        // A single item that points at the first step number. It is started after the bottom-bar
        // tour ends and on every visit to the main page.
        mainPageShowcaseSequence.addSequenceItem(numberOneImageView, "می توانید برای سفارش دادن، شماره ها را دنبال کرده و به ترتیب، مراحل را انجام دهید. ضمنا هر قسمت، توضیح مختصری نیز دارد.", "بستن");

        //when make order button clicked, do what have to be done:
        makeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order: a store type chosen; then a store chosen with its
                // name stored, a non-empty cart and a known delivery price. Only when all of them
                // hold does it ask for the delivery time. That reply then asks whether the store
                // is open, and the listener built here opens the confirm box.
                if (storeTypesRecyclerViewAdapter != null && storeTypesRecyclerViewAdapter.getSelectedItemPosition() >= 0) {
                    // deliveryPrice is null from the moment a store type or store is reloaded
                    // until getDeliveryPrice's reply arrives. This condition therefore also blocks
                    // ordering while prices are loading.
                    if (storesRecyclerViewAdapter != null && storesRecyclerViewAdapter.getSelectedItemPosition() >= 0 && store != null && cartItems().length != 0 && deliveryPrice != null) {
                        // Passed through getDeliveryTime to isStoreOpen, so it runs only after
                        // both the delivery time and the open check have come back. deliveryTime
                        // is already set when this listener reads it.
                        Response.Listener<String> storeOpenResponseListener = new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Only the exact reply "true" counts as open. Any other reply
                                // disables ordering in the else branch below.
                                if (response.equals("true")) {
                                    showConfirmBox();
                                    //buttons
                                    makeOrderButton.setClickable(true);
                                    // Gives back the label and clickability that isStoreOpen took
                                    // away while it was checking.
                                    makeOrderButton.setText("ثبت سفارش");
                                    //texts
                                    confirmBoxStoreNameText.setText(store);
                                    // The price line is copied exactly as syncCart last drew it:
                                    // the goods total next to the delivery part.
                                    confirmBoxOrderPriceText.setText(totalPriceText.getText().toString());
                                    if (paymentMethod.equals("wallet")) {
                                        confirmBoxPaymentMethodText.setText("پرداخت از اعتبار حساب پولی");
                                    } else {
                                        confirmBoxPaymentMethodText.setText("پرداخت با کارت بانکی عضو شتاب");
                                    }
                                    // deliveryTime was built from the getDeliveryTime reply that
                                    // led to this listener.
                                    confirmBoxDeliveryTimeText.setText(deliveryTime);
                                    //listeners
                                    //make order button's listener
                                    if (paymentMethod.equals("wallet")) {
                                        confirmBoxMakeOrderButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                //prevent clicking the button again while the order is being recorded
                                                confirmBoxMakeOrderButton.setClickable(false);
                                                Response.Listener<String> payResponseListener = new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        // progressDialog is assigned at the end of this
                                                        // click handler, right after the request is queued,
                                                        // and the reply only arrives later. The field
                                                        // therefore holds this waiting dialog when it is
                                                        // closed here.
                                                        progressDialog.cancel();
                                                        final AlertDialog alertDialog;
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                            alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                                                        } else {
                                                            alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                                        }
                                                        // The wallet payment replies with plain text rather
                                                        // than JSON. Four replies are recognised; any other
                                                        // text is shown to the user as it came.
                                                        switch (response) {
                                                            case "success":
                                                                Bundle mBundle = new Bundle(); //add firebase analytics data
                                                                mBundle.putString(FirebaseAnalytics.Param.CURRENCY, "rial");
                                                                mBundle.putDouble(FirebaseAnalytics.Param.VALUE, Double.parseDouble(calPrice));
                                                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, mBundle); //call firebase event
                                                                // A recorded order empties the cart and redraws it.
                                                                // Closing the dialog then hides the box and opens
                                                                // the orders page.
                                                                deleteCartItem(0);
                                                                syncCart();
                                                                alertDialog.setMessage(getResources().getString(R.string.dialog_order_recorded));
                                                                alertDialog.setCancelable(false);
                                                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        alertDialog.cancel();
                                                                        hideConfirmBox();
                                                                        pageChange(2, true);
                                                                    }
                                                                });
                                                                break;
                                                            case "failed":
                                                                alertDialog.setMessage(getResources().getString(R.string.dialog_an_error_has_occur));
                                                                alertDialog.setCancelable(false);
                                                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        alertDialog.cancel();
                                                                        hideConfirmBox();
                                                                    }
                                                                });
                                                                break;
                                                            // The server refused the cart as it stands. Closing
                                                            // the dialog empties the cart so the user picks
                                                            // products again.
                                                            case "please choose products again":
                                                                alertDialog.setMessage(getResources().getString(R.string.dialog_choose_products_again));
                                                                alertDialog.setCancelable(false);
                                                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        deleteCartItem(0);
                                                                        syncCart();
                                                                        alertDialog.cancel();
                                                                        hideConfirmBox();
                                                                    }
                                                                });
                                                                break;
                                                            // Not enough credit only closes the box. The cart
                                                            // stays, so the user can top up or switch to card
                                                            // payment and try again.
                                                            case "not enough credit":
                                                                alertDialog.setMessage(getResources().getString(R.string.dialog_not_enough_credit));
                                                                alertDialog.setCancelable(false);
                                                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        alertDialog.cancel();
                                                                        hideConfirmBox();
                                                                    }
                                                                });
                                                                break;
                                                            default:
                                                                alertDialog.setMessage(response);
                                                                alertDialog.setCancelable(false);
                                                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        alertDialog.cancel();
                                                                        hideConfirmBox();
                                                                    }
                                                                });
                                                                break;
                                                        }
                                                        alertDialog.show();
                                                        alertDialogConfiguration(alertDialog);
                                                        // Orders and credit are reloaded after every reply,
                                                        // whatever its text, so both pages match the server
                                                        // afterwards.
                                                        getOrders();
                                                        getCredit();
                                                    }
                                                };
                                                Response.ErrorListener payErrorListener = new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        // The waiting dialog is closed before the error
                                                        // dialog is built, so the two never show together.
                                                        progressDialog.cancel();
                                                        AlertDialog alertDialog;
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                            alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                                                        } else {
                                                            alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                                        }
                                                        // Closing this dialog hides the box and opens the
                                                        // orders page, which pageChange reloads from the
                                                        // server.
                                                        alertDialog.setMessage(getResources().getString(R.string.dialog_an_error_occur_with_order_record));
                                                        alertDialog.setCancelable(false);
                                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                alertDialog.cancel();
                                                                hideConfirmBox();
                                                                pageChange(2, true);
                                                            }
                                                        });
                                                        alertDialog.show();
                                                        alertDialogConfiguration(alertDialog);
                                                    }
                                                };
                                                // Delivery is free once the goods total reaches the
                                                // store's minimum; with no minimum (null) delivery
                                                // is never free. orderPrice 60000 with
                                                // minimumPrice 50000 gives calPrice "60000";
                                                // orderPrice 40000 with deliveryPrice 15000 gives
                                                // "55000". orderPrice comes from syncCart and both
                                                // prices from getDeliveryPrice, and all must be
                                                // integer strings for parseInt.
                                                String deliverPrice;
                                                if (minimumPrice != null && Integer.parseInt(orderPrice) >= Integer.parseInt(minimumPrice)) {
                                                    deliverPrice = "0";
                                                } else {
                                                    deliverPrice = deliveryPrice;
                                                }
                                                //pay
                                                calPrice = String.valueOf(Integer.parseInt(deliverPrice) + Integer.parseInt(orderPrice));
                                                // The entry has the form built in getLocations: four
                                                // parts joined with "، ", so indexes 0 to 3 are
                                                // province, city, area and location. The location is
                                                // split off whole, as it may itself contain "، ".
                                                // The spinner's selected position indexes
                                                // locationsArray, so the spinner adapter must always
                                                // be built from this same array.
                                                String province = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[0];
                                                String city = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[1];
                                                String area = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[2];
                                                String location = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ", 4)[3];
                                                // The amount sent is calPrice, the goods total plus
                                                // any delivery fee. products is the "-"-joined text
                                                // that syncCart builds, and the address parts come
                                                // from the selected location.
                                                CreditPayRequest payRequest = new CreditPayRequest(username, calPrice, products, store, province, city, area, location, phoneNumber, payResponseListener, payErrorListener);
                                                // A 10-second timeout with zero retries: Volley
                                                // sends each request once, and a timeout reaches the
                                                // error listener instead of sending the request
                                                // again. The other requests here use the same
                                                // policy, except signOut's.
                                                payRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                                payRequest.setShouldCache(false);
                                                // Every request in this class goes to the app's one
                                                // RequestQueue and turns caching off, so each answer
                                                // comes fresh from the server.
                                                RequestQueue queue = RequestQueueSingleton.get(MainActivity.this);
                                                queue.add(payRequest);
                                                //send a dialog for waiting
                                                progressDialog = new ProgressDialog(MainActivity.this);
                                                progressDialog.setCancelable(false);
                                                progressDialog.setMessage(getResources().getText(R.string.dialog_wait_for_order_record));
                                                progressDialog.show();
                                            }
                                        });
                                    } else {
                                        // Card payment does not pay at once. The server returns a
                                        // gateway link and a reference id, which PayActivity
                                        // opens.
                                        confirmBoxMakeOrderButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                //prevent clicking the button again while the pay gate is being prepared
                                                confirmBoxMakeOrderButton.setClickable(false);
                                                Response.Listener<String> gateResponseListener = new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        try {
                                                            // The reply is JSON, and "success" decides the path.
                                                            // On success "link" and "RefId" are read; otherwise
                                                            // "message" is read.
                                                            JSONObject jsonResponse = new JSONObject(response);
                                                            boolean success = jsonResponse.getBoolean("success");
                                                            if (success) {
                                                                String link = jsonResponse.getString("link");
                                                                String RefId = jsonResponse.getString("RefId");
                                                                Intent intent = new Intent(MainActivity.this, PayActivity.class);
                                                                intent.putExtra("link", link);
                                                                intent.putExtra("RefId", RefId);
                                                                intent.putExtra("phone number", phoneNumber);
                                                                // The payment result arrives later in
                                                                // onActivityResult under PAY_ORDER_REQUEST. The box
                                                                // is hidden now, so it is already closed when the
                                                                // user comes back.
                                                                startActivityForResult(intent, PAY_ORDER_REQUEST);
                                                                hideConfirmBox();
                                                            } else {
                                                                final AlertDialog alertDialog;
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                                                                } else {
                                                                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                                                }
                                                                // One known message is replaced by a local string.
                                                                // Any other message is shown as the server sent it.
                                                                String message = jsonResponse.getString("message");
                                                                switch (message) {
                                                                    case "please choose products again":
                                                                        alertDialog.setMessage(getResources().getString(R.string.dialog_choose_products_again));
                                                                        break;
                                                                    default:
                                                                        alertDialog.setMessage(message);
                                                                        break;
                                                                }
                                                                alertDialog.setCancelable(false);
                                                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        alertDialog.cancel();
                                                                        hideConfirmBox();
                                                                    }
                                                                });
                                                                alertDialog.show();
                                                                alertDialogConfiguration(alertDialog);
                                                            }
                                                        } catch (JSONException e) {
                                                            // For a reply that is not valid JSON only a toast
                                                            // appears. The box stays open with its order button
                                                            // unclickable until the user cancels or presses
                                                            // back.
                                                            Toast.makeText(MainActivity.this, R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                                                        }
                                                        // This dismissal sits outside the try, so the
                                                        // waiting dialog also closes when the response is
                                                        // not valid JSON, which is told in a toast.
                                                        progressDialog.dismiss();
                                                    }
                                                };
                                                Response.ErrorListener gateErrorListener = new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        progressDialog.cancel();
                                                        AlertDialog alertDialog;
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                            alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                                                        } else {
                                                            alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                                        }
                                                        // Network errors on the card path show the
                                                        // connection-error text and only close the box. The
                                                        // wallet path instead shows an order-record error
                                                        // and moves to the orders page.
                                                        alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                                                        alertDialog.setCancelable(false);
                                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                alertDialog.cancel();
                                                                hideConfirmBox();
                                                            }
                                                        });
                                                        alertDialog.show();
                                                        alertDialogConfiguration(alertDialog);
                                                    }
                                                };
                                                // Same free-delivery rule and location split as the
                                                // wallet branch, so the same cart gives the same
                                                // calPrice on both paths.
                                                String deliverPrice;
                                                if (minimumPrice != null && Integer.parseInt(orderPrice) >= Integer.parseInt(minimumPrice)) {
                                                    deliverPrice = "0";
                                                } else {
                                                    deliverPrice = deliveryPrice;
                                                }
                                                //pay
                                                calPrice = String.valueOf(Integer.parseInt(deliverPrice) + Integer.parseInt(orderPrice));
                                                String province = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[0];
                                                String city = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[1];
                                                String area = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[2];
                                                String location = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ", 4)[3];
                                                // PayRequest takes its arguments in a different
                                                // order from CreditPayRequest: a fixed description
                                                // text follows products, and the phone number comes
                                                // before the store. The wallet top-up uses the same
                                                // class with the store and address left null.
                                                PayRequest payRequest = new PayRequest(username, calPrice, products, "پرداخت هزینه سفارش", phoneNumber, store, province, city, area, location, gateResponseListener, gateErrorListener);
                                                payRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                                payRequest.setShouldCache(false);
                                                RequestQueue queue = RequestQueueSingleton.get(MainActivity.this);
                                                queue.add(payRequest);
                                                //send a dialog for waiting
                                                progressDialog = new ProgressDialog(MainActivity.this);
                                                progressDialog.setCancelable(false);
                                                progressDialog.setMessage(getResources().getText(R.string.dialog_wait_for_pay_gate));
                                                progressDialog.show();
                                            }
                                        });
                                    }
                                    //cancel button's listener
                                    confirmBoxCancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            hideConfirmBox();
                                        }
                                    });
                                } else {
                                    // The store did not answer "true". The button stays disabled
                                    // with an explanatory label until a new open check or a reload
                                    // of the store list enables it again.
                                    makeOrderButton.setClickable(false);
                                    makeOrderButton.setText("فروشگاه انتخاب شده بسته است و نمی توانید سفارش دهید");
                                    AlertDialog alertDialog;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                                    } else {
                                        alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                    }
                                    alertDialog.setMessage("فروشگاهی که انتخاب کرده اید، بسته است و نمی توانید سفارش دهید!");
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.cancel();
                                        }
                                    });
                                    alertDialog.show();
                                    alertDialogConfiguration(alertDialog);
                                }
                            }
                        };
                        // Starts the check chain for the stored store; the confirm box opens only
                        // from the listener built above.
                        getDeliveryTime(store, storeOpenResponseListener);
                    } else if (storesRecyclerViewAdapter != null && storesRecyclerViewAdapter.getSelectedItemPosition() >= 0 && store != null) {
                        //if cart is empty
                        if (cartItems().length == 0) {
                            // This branch repeats the store checks without the cart and price
                            // checks, so the two remaining causes each get their own toast. An
                            // empty cart is reported first.
                            Toast.makeText(MainActivity.this, "شما هیچ محصولی انتخاب نکرده اید!", Toast.LENGTH_SHORT).show();
                        } else {
                            // The cart has items, so the failing check was the missing delivery
                            // price. The user is told to wait for it and tap again.
                            Toast.makeText(MainActivity.this, "صبر کنید قیمت دریافت شود، بعد ثبت سفارش را لمس کنید.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        //if no store chose yet
                        Toast.makeText(MainActivity.this, "شما هیچ فروشگاهی انتخاب نکرده اید!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //if no store type chose yet
                    Toast.makeText(MainActivity.this, "شما هیچ فروشگاهی انتخاب نکرده اید!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //get locations
        getLocations();

    }

    /**
     * Sets up the wallet page: a fixed list of top-up amounts ending with a gift-card option, the
     * increase button that handles both, and the first credit request.
     */
    private void walletPageDefinition() {

        //spinners
        chooseIncreaseCreditSpinner = findViewById(R.id.choose_increase_credit_spinner);

        //progress bars
        creditProgressbar = findViewById(R.id.credit_progressbar);

        //input
        giftCardCodeInput = findViewById(R.id.gift_card_code_input);

        //buttons
        increaseCreditButton = findViewById(R.id.increase_credit_button);

        //texts
        creditText = findViewById(R.id.credit_text);

        //layouts
        final LinearLayout giftCardCodeLayout = findViewById(R.id.gift_card_code_layout);

        //spinner list
        String[] list = {"انتخاب کنید", "50,000 تومان", "100,000 تومان", "200,000 تومان", "500,000 تومان", "1,000,000 تومان", "کارت هدیه"};
        // Positions matter here. 0 is a prompt, 1 to 5 are fixed amounts matched to numbers in the
        // confirm handler below, and 6 is the gift-card option that shows the code field.
        // Reordering this list means changing the position checks in both listeners.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.item_layout_spinner, list);
        chooseIncreaseCreditSpinner.setAdapter(arrayAdapter);

        //gift card code layout show or hide:
        chooseIncreaseCreditSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the gift-card option shows the code input; every other choice hides it
                // again.
                if (position == 6) {
                    giftCardCodeLayout.setVisibility(View.VISIBLE);
                } else {
                    giftCardCodeLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //what should be done when increase button clicked:
        increaseCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions 1 to 5 pay through the gateway after a confirmation dialog, 6 redeems
                // a gift card, and 0 only gets a prompt toast.
                if (chooseIncreaseCreditSpinner.getSelectedItemPosition() != 0 && chooseIncreaseCreditSpinner.getSelectedItemPosition() != 6) {

                    //for prevent from clicking too many times
                    increaseCreditButton.setClickable(false);

                    //send a dialog for increase credit
                    AlertDialog alertDialog;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                    } else {
                        alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    }
                    // The confirmation text embeds the label of the chosen amount, taken straight
                    // from the spinner.
                    alertDialog.setMessage(getResources().getString(R.string.dialog_increase_credit_text, chooseIncreaseCreditSpinner.getSelectedItem().toString()));
                    alertDialog.setCancelable(false);
                    // Nothing is sent until the user confirms. The button stays disabled until a
                    // reply, an error or a cancel enables it again.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The gateway reply has the same JSON shape as on the card order path:
                            // success with "link" and "RefId", or failure with a "message".
                            Response.Listener<String> payResponseListener = new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonResponse = new JSONObject(response);
                                        boolean success = jsonResponse.getBoolean("success");
                                        if (success) {
                                            String link = jsonResponse.getString("link");
                                            String RefId = jsonResponse.getString("RefId");
                                            Intent intent = new Intent(MainActivity.this, PayActivity.class);
                                            intent.putExtra("link", link);
                                            intent.putExtra("RefId", RefId);
                                            intent.putExtra("phone number", phoneNumber);
                                            // The outcome comes back to onActivityResult as
                                            // PAY_INCREASE_CREDIT_REQUEST, which shows the wallet
                                            // page again and a result dialog.
                                            startActivityForResult(intent, PAY_INCREASE_CREDIT_REQUEST);
                                        } else {
                                            String message = jsonResponse.getString("message");
                                            final AlertDialog alertDialog;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                                            } else {
                                                alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                            }
                                            alertDialog.setMessage(message);
                                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    alertDialog.cancel();
                                                }
                                            });
                                            alertDialog.show();
                                            alertDialogConfiguration(alertDialog);
                                        }
                                        // The button is enabled again after every response; it
                                        // was disabled when the confirm dialog opened.
                                        progressDialog.dismiss();
                                        increaseCreditButton.setClickable(true);
                                    } catch (JSONException e) {
                                        progressDialog.dismiss();
                                        increaseCreditButton.setClickable(true);
                                        Toast.makeText(MainActivity.this, R.string.dialog_an_error_has_occur, Toast.LENGTH_LONG).show();
                                    }
                                }
                            };
                            Response.ErrorListener payErrorListener = new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Closing the network-error dialog needs no further step. The
                                    // increase button is made clickable again so the user can
                                    // retry by hand.
                                    progressDialog.cancel();
                                    AlertDialog alertDialog;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                                    } else {
                                        alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                    }
                                    alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                                    alertDialog.setCancelable(false);
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.cancel();
                                        }
                                    });
                                    alertDialog.show();
                                    alertDialogConfiguration(alertDialog);
                                    increaseCreditButton.setClickable(true);
                                }
                            };
                            // Maps the spinner position to the amount sent; for example, position
                            // 2 gives "100000". The value stays "0" only for a position outside 1
                            // to 5, which the outer check has already excluded.
                            String increase = "0";
                            if (chooseIncreaseCreditSpinner.getSelectedItemPosition() == 1) {
                                increase = "50000";
                            } else if (chooseIncreaseCreditSpinner.getSelectedItemPosition() == 2) {
                                increase = "100000";
                            } else if (chooseIncreaseCreditSpinner.getSelectedItemPosition() == 3) {
                                increase = "200000";
                            } else if (chooseIncreaseCreditSpinner.getSelectedItemPosition() == 4) {
                                increase = "500000";
                            } else if (chooseIncreaseCreditSpinner.getSelectedItemPosition() == 5) {
                                increase = "1000000";
                            }
                            // The top-up reuses PayRequest with "0" as products and a null store
                            // and address; the order path fills those in.
                            PayRequest payRequest = new PayRequest(username, increase, "0", "افزایش اعتبار حساب پولی", phoneNumber, null, null, null, null, null, payResponseListener, payErrorListener);
                            payRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            payRequest.setShouldCache(false);
                            RequestQueue queue = RequestQueueSingleton.get(MainActivity.this);
                            queue.add(payRequest);
                            //send a dialog for waiting
                            progressDialog = new ProgressDialog(MainActivity.this);
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getResources().getText(R.string.dialog_wait_for_pay_gate));
                            progressDialog.show();
                        }
                    });
                    // Cancelling enables the increase button again; it was disabled when this
                    // dialog opened.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.cancel();
                            increaseCreditButton.setClickable(true);
                        }
                    });
                    alertDialog.show();
                    alertDialogConfiguration(alertDialog);
                } else if (chooseIncreaseCreditSpinner.getSelectedItemPosition() == 6) {
                    //if incorrect gift card code:
                    if (isInputInvalid(giftCardCodeInput.getText().toString()))
                        giftCardCodeInput.setError("فقط از حروف و اعداد انگلیسی می توانید استفاده کنید.");
                    else if (giftCardCodeInput.getText().toString().length() == 10) {
                        // Reached only for a code of exactly 10 characters in which isInputInvalid
                        // found nothing.
                        Response.Listener<String> giftResponseListener = new Response.Listener<String>() {
                            // Reached only by the gift-card path. The plain-text reply picks a
                            // local message, and any unknown reply shows a generic error.
                            @Override
                            public void onResponse(final String response) {
                                progressDialog.cancel();
                                AlertDialog alertDialog;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                                } else {
                                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                }
                                String message;
                                // Three replies are recognised: an incorrect code, an already-used
                                // code and success.
                                switch (response) {
                                    case "the code is incorrect":
                                        message = getResources().getString(R.string.dialog_incorrect_code);
                                        break;
                                    case "the code is used":
                                        message = getResources().getString(R.string.dialog_code_already_used);
                                        break;
                                    case "success":
                                        message = getResources().getString(R.string.dialog_credit_increased);
                                        break;
                                    default:
                                        message = getResources().getString(R.string.dialog_an_error_has_occur);
                                        break;
                                }
                                alertDialog.setMessage(message);
                                alertDialog.setCancelable(false);
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.cancel();
                                        // Only on success is the code field cleared and the wallet
                                        // page reloaded to show the new credit.
                                        if (response.equals("success")) {
                                            giftCardCodeInput.setText("");
                                            pageChange(1, true);
                                        }
                                    }
                                });
                                alertDialog.show();
                                alertDialogConfiguration(alertDialog);
                                increaseCreditButton.setClickable(true);
                            }
                        };
                        Response.ErrorListener giftErrorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progressDialog.cancel();
                                AlertDialog alertDialog;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                                } else {
                                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                }
                                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                                alertDialog.setCancelable(false);
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.cancel();
                                    }
                                });
                                alertDialog.show();
                                alertDialogConfiguration(alertDialog);
                            }
                        };
                        // The code is sent exactly as typed; it has already passed the character
                        // check and the 10-character check.
                        GiftRequest giftCardRequest = new GiftRequest(username, giftCardCodeInput.getText().toString(), giftResponseListener, giftErrorListener);
                        giftCardRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        giftCardRequest.setShouldCache(false);
                        RequestQueue queue = RequestQueueSingleton.get(MainActivity.this);
                        queue.add(giftCardRequest);
                        //send a dialog for waiting
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getResources().getText(R.string.dialog_loading));
                        progressDialog.show();
                    } else if (giftCardCodeInput.getText().toString().length() == 0) {
                        // An empty code passes isInputInvalid, because an empty text has nothing
                        // for the pattern to find, and then fails the length test of 10, so it
                        // lands here.
                        Toast.makeText(MainActivity.this, "لطفا کد کارت هدیه خود را وارد کنید.", Toast.LENGTH_LONG).show();
                    } else {
                        // A code with no invalid characters whose length is neither 0 nor 10, such
                        // as "ABC123", lands here.
                        Toast.makeText(MainActivity.this, "کد کارت هدیه، باید 10 رقم باشد.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Position 0, the prompt, is still selected, so no amount has been chosen.
                    Toast.makeText(MainActivity.this, "لطفا مبلغ افزایش اعتبار را انتخاب کنید.", Toast.LENGTH_LONG).show();
                }
            }
        });

        //get credit
        getCredit();

    }

    /**
     * Binds the order-history views and loads the list. getOrders runs again on each visit to the
     * orders page and after every wallet payment reply.
     */
    private void ordersPageDefinition() {

        //progress bars
        ordersProgressbar = findViewById(R.id.orders_progressbar);

        //texts
        noOrderExistText = findViewById(R.id.no_order_exist_text);

        //recycler views
        ordersRecyclerView = findViewById(R.id.orders_recycler_view);
        ordersRecyclerView.setHasFixedSize(true);

        //get orders from server
        getOrders();

    }

    /**
     * Fills the account page with the username and phone number from the launch intent, wires its
     * four buttons and loads the saved addresses.
     */
    private void accountPageDefinition() {

        //buttons
        Button shareIntroducerTagButton = findViewById(R.id.share_introducer_tag_button);
        Button editAccountButton = findViewById(R.id.edit_account_button);
        Button editAddressesButton = findViewById(R.id.edit_addresses_button);
        Button signOutButton = findViewById(R.id.sign_out_button);

        //texts
        TextView usernameText = findViewById(R.id.username_view_text);
        TextView phoneNumberText = findViewById(R.id.phone_number_view_text);

        //recycler views
        addressesRecyclerView = findViewById(R.id.addresses_recycler_view);
        addressesRecyclerView.setHasFixedSize(false);

        //show username and phone number of client
        usernameText.setText(username);
        phoneNumberText.setText(phoneNumber);

        shareIntroducerTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is the only extra this screen receives.
                startActivity(new Intent(MainActivity.this, IntroducerTagActivity.class).putExtra("username", username));
            }
        });

        //edit account button
        editAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, EditAccountActivity.class);
                intent.putExtra("username", username);
                intent.putExtra("phone number", phoneNumber);
                // An "edited" result makes onActivityResult restart the app from the splash
                // screen.
                startActivityForResult(intent, EDIT_ACCOUNT_REQUEST);
            }
        });

        //edit address button
        editAddressesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AddAddressActivity.class);
                intent.putExtra("username", username);
                // Uses the account request code, so an address screen that reports "edited" also
                // restarts the app.
                startActivityForResult(intent, EDIT_ACCOUNT_REQUEST);
            }
        });

        //sign out button
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                }
                alertDialog.setMessage(getResources().getString(R.string.dialog_sign_out_notice));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming starts signOut, which contacts the server before any local
                        // data is cleared.
                        signOut();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.cancel();
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        });

        //get addresses from server
        getAddresses();

    }

    /**
     * Dims all four bottom-bar icons and hides all four pages, then lights the icon, sets the
     * title and shows the layout for pageIndex 0 to 3. Any other index leaves every page hidden.
     * With refresh true, the main page reloads its store types and cart, the wallet its credit and
     * the orders page its list; the account page has nothing to reload.
     */
    private void pageChange(int pageIndex, boolean refresh) {
        mainPageButton.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.navigation_disable_home_24dp), null, null);
        walletPageButton.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.navigation_disable_wallet_24dp), null, null);
        ordersPageButton.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.navigation_disable_shopping_cart_24dp), null, null);
        accountPageButton.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.navigation_disable_account_24dp), null, null);
        mainLayout.setVisibility(View.GONE);
        walletLayout.setVisibility(View.GONE);
        ordersLayout.setVisibility(View.GONE);
        accountLayout.setVisibility(View.GONE);
        if (pageIndex == 0) {
            mainPageButton.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.navigation_enable_home_24dp), null, null);
            titleText.setText(R.string.main_fragment_name);
            mainLayout.setVisibility(View.VISIBLE);
            // start is called on every visit to the main page, not only the first one.
            mainPageShowcaseSequence.start();
            if (refresh) {
                // getStoreTypes clears the store and price state and reloads the list for the
                // selected location. Its reply then selects the cart's store type, and after that
                // the cart's store, when they are still offered.
                getStoreTypes();
                syncCart();
            }
        } else if (pageIndex == 1) {
            walletPageButton.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.navigation_enable_wallet_24dp), null, null);
            titleText.setText(R.string.wallet_fragment_name);
            walletLayout.setVisibility(View.VISIBLE);
            if (refresh) {
                getCredit();
            }
        } else if (pageIndex == 2) {
            ordersPageButton.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.navigation_enable_shopping_cart_24dp), null, null);
            titleText.setText(R.string.orders_fragment_name);
            ordersLayout.setVisibility(View.VISIBLE);
            if (refresh) {
                getOrders();
            }
        } else if (pageIndex == 3) {
            accountPageButton.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.navigation_enable_account_24dp), null, null);
            titleText.setText(R.string.account_fragment_name);
            accountLayout.setVisibility(View.VISIBLE);
        }
    }

    //get locations and set them in spinner
    private void getLocations() {
        // getLocations asks for the user's saved addresses with the same request class as
        // getAddresses. It flattens each address into one string for the spinner. locationsArray
        // keeps those strings in spinner order, and every method that builds a location-based
        // request splits the selected entry back into its parts.
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    locationsArray = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String province = jsonObject.getString("province");
                        String city = jsonObject.getString("city");
                        String area = jsonObject.getString("area");
                        String location = jsonObject.getString("location");
                        // For province P, city C, area A and location L the entry is "P، C، A، L".
                        // The separator is an Arabic comma followed by a space, which every reader
                        // of this array splits on.
                        locationsArray[i] = province + "، " + city + "، " + area + "، " + location;
                    }
                    // Setting the adapter makes the spinner select its first entry and call
                    // onItemSelected, which loads the store types for that location.
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MainActivity.this, R.layout.item_layout_spinner, locationsArray);
                    chooseLocationSpinner.setAdapter(arrayAdapter);
                    // The progress bar is hidden only after a reply that parses; a JSON error is
                    // ignored and leaves it showing.
                    chooseLocationProgressbar.setVisibility(View.GONE);
                } catch (JSONException ignored) {
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                // The dialog cannot be cancelled and offers only retry, which sends the whole
                // request again.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getLocations();
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };
        // Sent with the username only; the reply is the same address list that the account page
        // shows.
        AddressesRequest addressesRequest = new AddressesRequest(username, responseListener, errorListener);
        addressesRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addressesRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(addressesRequest);
    }

    /**
     * Loads the saved addresses into the account page list and lets each row ask to delete its own
     * address.
     */
    private void getAddresses() {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // A new layout manager is set on each reply, along with a new list and
                    // adapter.
                    addressesRecyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
                    addressesRecyclerViewAdapterClassArrayList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String province = jsonObject.getString("province");
                        String city = jsonObject.getString("city");
                        String area = jsonObject.getString("area");
                        String location = jsonObject.getString("location");
                        addressesRecyclerViewAdapterClassArrayList.add(new AddressesRecyclerViewAdapterClass(province, city, area, location));
                    }
                    // The adapter is rebuilt on each reply and gets a fresh delete listener, which
                    // looks items up in the list built just above.
                    addressesRecyclerViewAdapter = new AddressesRecyclerViewAdapter(MainActivity.this, addressesRecyclerViewAdapterClassArrayList);
                    addressesRecyclerView.setAdapter(addressesRecyclerViewAdapter);
                    addressesRecyclerViewAdapter.setOnClickListener(new AddressesRecyclerViewAdapter.OnClickListener() {
                        @Override
                        public void onDeleteClick(final int position) {
                            // The clicked item is captured now, so the confirm button deletes that
                            // address even if the list is rebuilt meanwhile.
                            final AddressesRecyclerViewAdapterClass item = addressesRecyclerViewAdapterClassArrayList.get(position);
                            AlertDialog alertDialog;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                            } else {
                                alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                            }
                            // The four parts are joined with the comma string resource for the
                            // confirmation text.
                            String addressText = item.getProvince() + getResources().getString(R.string.comma) + item.getCity() + getResources().getString(R.string.comma) + item.getArea() + getResources().getString(R.string.comma) + item.getLocation();
                            alertDialog.setMessage(getResources().getString(R.string.dialog_delete_address, addressText));
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteAddress(item.getProvince(), item.getCity(), item.getArea(), item.getLocation());
                                }
                            });
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            alertDialogConfiguration(alertDialog);
                        }
                    });
                } catch (JSONException ignored) {
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getAddresses();
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };
        AddressesRequest addressesRequest = new AddressesRequest(username, responseListener, errorListener);
        addressesRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addressesRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(addressesRequest);
    }

    /**
     * Sends a "delete" for one address, identified by all four of its parts and authenticated with
     * the password stored at sign-in, then reports the server's answer in a dialog.
     */
    private void deleteAddress(final String province, final String city, final String area, final String location) {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    final boolean success = jsonResponse.getBoolean("success");
                    String message = jsonResponse.getString("message");
                    AlertDialog alertDialog;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                    } else {
                        alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    }
                    // Success always shows the local deleted message. Two known refusals are
                    // replaced by local strings, and any other message is shown as sent.
                    if (success) {
                        message = getResources().getString(R.string.dialog_address_deleted);
                    } else if (message.equals("the password is incorrect")) {
                        message = getResources().getString(R.string.dialog_incorrect_password);
                    } else if (message.equals("you most have at least one address")) {
                        message = getResources().getString(R.string.dialog_you_most_have_at_least_one_address);
                    }
                    alertDialog.setMessage(message);
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            // Both lists are reloaded only after a successful deletion. The
                            // account list and the location spinner are built from the same
                            // addresses, and resetting the spinner adapter also restarts the
                            // store-type chain.
                            if (success) {
                                getAddresses();
                                getLocations();
                            }
                        }
                    });
                    alertDialog.show();
                    alertDialogConfiguration(alertDialog);
                } catch (JSONException ignored) {
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAddress(province, city, area, location);
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };
        //password saved at sign in
        SharedPreferences sharedPreferences = getSharedPreferences("sign in data", Context.MODE_PRIVATE);
        // Returns null when no password has been stored, and that value is sent as it is.
        String password = sharedPreferences.getString("password", null);
        EditAddressRequest editAddressRequest = new EditAddressRequest(username, password, "delete", province, city, area, location, responseListener, errorListener);
        editAddressRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        editAddressRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(editAddressRequest);
    }

    /**
     * Resets the ordering page below the location and asks the server for the store types offered
     * in the selected area. The reply builds the row, wires its click handler, which keeps the
     * cart tied to one store type, and selects the cart's store type when it is offered. Every
     * later step hangs off this call: getStores, then getDeliveryPrice, getCategories and
     * isStoreOpen.
     */
    private void getStoreTypes() {
        // Without a location (the addresses have not arrived, or there are none) there is nothing
        // to load; the spinner's first selection loads the list once they arrive.
        if (locationsArray == null || chooseLocationSpinner.getSelectedItemPosition() < 0) {
            return;
        }
        //show what have to be done at first:
        chooseStoreTypeProgressbar.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the row's space while the progress bar shows; the sections below are
        // GONE until their own data arrives.
        storeTypesRecyclerView.setVisibility(View.INVISIBLE);
        categoriesRecyclerView.setVisibility(View.GONE);
        chooseCategoryLayout.setVisibility(View.GONE);
        storesRecyclerView.setVisibility(View.GONE);
        chooseStoreLayout.setVisibility(View.GONE);
        totalPriceText.setText(R.string.main_fragment_total_price_section_placeholder);
        minimumPriceLayout.setVisibility(View.GONE);
        minimumPriceText.setText(R.string.main_fragment_minimum_price_section_placeholder);
        makeOrderButton.setText(R.string.main_fragment_make_order_section_button);
        //string
        storeType = null;
        // Clearing the selection makes the make-order checks fail until a type, a store and a
        // delivery price are chosen again.
        store = null;
        deliveryPrice = null;
        //store types response listener
        Response.Listener<String> storeTypesResponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // storeTypesArray runs parallel to the adapter list, index for index, and is
                    // used for the cart match after the loop.
                    storeTypesArray = new String[jsonArray.length()];
                    //recycler View
                    storeTypesRecyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, true));
                    storeTypesRecyclerViewAdapterClassArrayList = new ArrayList<>();
                    //fill the recycler view
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String image = jsonObject.getString("image"); //get image
                        String storeType = jsonObject.getString("storetype"); //get store type name
                        storeTypesRecyclerViewAdapterClassArrayList.add(new StoreTypesRecyclerViewAdapterClass(image, storeType));
                        storeTypesArray[i] = storeType;
                    }
                    //set the recycler view
                    storeTypesRecyclerViewAdapter = new StoreTypesRecyclerViewAdapter(MainActivity.this, storeTypesRecyclerViewAdapterClassArrayList);
                    storeTypesRecyclerView.setAdapter(storeTypesRecyclerViewAdapter);
                    storeTypesRecyclerViewAdapter.setOnItemClickListener(new StoreTypesRecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            // This local hides the storeType field. The field is set through
                            // MainActivity.this only once a choice is accepted.
                            final String storeType;
                            // NO_POSITION is handled as "nothing selected". The store type becomes
                            // "" and the minimum price and make-order sections are reset.
                            if (position != RecyclerView.NO_POSITION) {
                                StoreTypesRecyclerViewAdapterClass item = storeTypesRecyclerViewAdapterClassArrayList.get(position);
                                storeType = item.getStoreTypeName(); //get clicked item store type name
                            } else {
                                storeType = "";
                                minimumPriceLayout.setVisibility(View.GONE);
                                minimumPriceText.setText(R.string.main_fragment_minimum_price_section_placeholder);
                                makeOrderButton.setText(R.string.main_fragment_make_order_section_button);
                                makeOrderButton.setClickable(true);
                            }
                            //if cart is empty, set this store type:
                            if (cartItems().length == 0) {
                                //if no store type chosen, reset all
                                if (position == RecyclerView.NO_POSITION) {
                                    // With an empty cart there is nothing to keep. A cleared
                                    // selection hides the sections below, and a real selection
                                    // loads its stores.
                                    categoriesRecyclerView.setVisibility(View.GONE);
                                    chooseCategoryLayout.setVisibility(View.GONE);
                                    storesRecyclerView.setVisibility(View.GONE);
                                    chooseStoreLayout.setVisibility(View.GONE);
                                    totalPriceText.setText(R.string.main_fragment_total_price_section_placeholder);
                                    MainActivity.this.storeType = null;
                                    store = null;
                                    deliveryPrice = null;
                                } else {
                                    MainActivity.this.storeType = storeType;
                                    getStores(storeType);
                                }
                            } else {
                                //compare the cart's store type with the selected store type
                                SharedPreferences sharedPreferences = getSharedPreferences("cart items", Context.MODE_PRIVATE);
                                // The cart's store type is written by increaseItemQuantity and
                                // decreaseItemQuantity below; when nothing has been written, the
                                // default "" is read.
                                String cartStoreType = sharedPreferences.getString("store type", "");
                                if (storeType.equals(cartStoreType)) {
                                    //same store type as the cart
                                    if (position == RecyclerView.NO_POSITION) {
                                        categoriesRecyclerView.setVisibility(View.GONE);
                                        chooseCategoryLayout.setVisibility(View.GONE);
                                        storesRecyclerView.setVisibility(View.GONE);
                                        chooseStoreLayout.setVisibility(View.GONE);
                                        totalPriceText.setText(R.string.main_fragment_total_price_section_placeholder);
                                        MainActivity.this.storeType = null;
                                        store = null;
                                        deliveryPrice = null;
                                    } else {
                                        MainActivity.this.storeType = storeType;
                                        getStores(storeType);
                                    }
                                } else {
                                    //an order can contain products of just one store, ask to empty the cart
                                    AlertDialog alertDialog;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                                    } else {
                                        alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                    }
                                    // A different store type while the cart holds goods.
                                    // Confirming accepts the new choice and empties the cart.
                                    // Cancelling reloads the store types, which selects the cart's
                                    // type again.
                                    alertDialog.setMessage(getResources().getString(R.string.dialog_every_order_can_contain_just_one_store));
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (position == RecyclerView.NO_POSITION) {
                                                categoriesRecyclerView.setVisibility(View.GONE);
                                                chooseCategoryLayout.setVisibility(View.GONE);
                                                storesRecyclerView.setVisibility(View.GONE);
                                                chooseStoreLayout.setVisibility(View.GONE);
                                                totalPriceText.setText(R.string.main_fragment_total_price_section_placeholder);
                                                MainActivity.this.storeType = null;
                                                store = null;
                                                deliveryPrice = null;
                                            } else {
                                                MainActivity.this.storeType = storeType;
                                                getStores(storeType);
                                            }
                                            // The cart is emptied after the new selection is
                                            // applied. getStores has already been sent, and its
                                            // reply finds no stored cart store.
                                            deleteCartItem(0);
                                            syncCart();
                                        }
                                    });
                                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancel keeps the cart. The full reload resets every
                                            // section and selects the cart's store type again
                                            // through the loop that runs after the list is set.
                                            getStoreTypes();
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                    alertDialogConfiguration(alertDialog);
                                }
                            }
                        }
                    });
                    //select the cart's store type if it is in the list:
                    SharedPreferences sharedPreferences = getSharedPreferences("cart items", Context.MODE_PRIVATE);
                    // After the list is set, the cart's store type, when it is offered here,
                    // becomes the selection without a click: its stores are fetched and the row
                    // scrolls to it.
                    String cartStoreType = sharedPreferences.getString("store type", "");
                    boolean storeTypeFound = false;
                    for (int i = 0; i < storeTypesArray.length; i++) {
                        if (storeTypesArray[i].equals(cartStoreType)) {
                            storeTypeFound = true;
                            // This storeType is the field, because the loop's local of the same
                            // name is out of scope here.
                            storeType = cartStoreType;
                            //get stores
                            getStores(storeType);
                            //scroll to position
                            storeTypesRecyclerView.scrollToPosition(i);
                            break;
                        }
                    }
                    // No offered type matches the cart's, so the cart is emptied and redrawn.
                    if (!storeTypeFound) {
                        //if the cart's store type isn't in the list, delete cart items
                        deleteCartItem(0);
                        syncCart();
                    }
                    //show what have to be done ending:
                    chooseStoreTypeProgressbar.setVisibility(View.GONE);
                    storeTypesRecyclerView.setVisibility(View.VISIBLE);
                    // The make-order button is clickable again once the row is up; its own checks
                    // still refuse until a store is chosen.
                    makeOrderButton.setClickable(true);
                } catch (JSONException ignored) {
                }
            }
        };
        Response.ErrorListener storeTypesErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getStoreTypes();
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };
        // Relies on locationsArray and a selected position, which the guard at the top checks. The
        // first three parts of the entry name the area whose store types are wanted.
        String province = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[0];
        String city = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[1];
        String area = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[2];
        StoreTypesRequest storeTypesRequest = new StoreTypesRequest(province, city, area, storeTypesResponseListener, storeTypesErrorListener);
        storeTypesRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        storeTypesRequest.setShouldCache(false);
        RequestQueue storeTypesQueue = RequestQueueSingleton.get(this);
        storeTypesQueue.add(storeTypesRequest);
    }

    /**
     * Same pattern as getStoreTypes, one level down. It resets the sections below the store row,
     * loads the stores of one type in the selected area, and wires a click handler that keeps the
     * cart tied to one store. It also selects the cart's store when that store is offered, which
     * requests its price, categories and open state.
     */
    private void getStores(final String storeType) {
        //show what have to be done at first:
        chooseStoreLayout.setVisibility(View.VISIBLE);
        chooseStoreProgressbar.setVisibility(View.VISIBLE);
        storesRecyclerView.setVisibility(View.INVISIBLE);
        categoriesRecyclerView.setVisibility(View.GONE);
        chooseCategoryLayout.setVisibility(View.GONE);
        totalPriceText.setText(R.string.main_fragment_total_price_section_placeholder);
        minimumPriceLayout.setVisibility(View.GONE);
        minimumPriceText.setText(R.string.main_fragment_minimum_price_section_placeholder);
        makeOrderButton.setText(R.string.main_fragment_make_order_section_button);
        // A new store list clears any closed-store state left on the button from an earlier store.
        makeOrderButton.setClickable(true);
        //string
        store = null;
        // deliveryPrice stays null until a store is picked and its price reply arrives.
        deliveryPrice = null;
        //stores response listener
        Response.Listener<String> storesResponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // storesArray holds one "name - description" key per row, in adapter order,
                    // for the cart match below.
                    storesArray = new String[jsonArray.length()];
                    //recycler View
                    MainActivity.this.storesRecyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, true));
                    MainActivity.this.storesRecyclerViewAdapterClassArrayList = new ArrayList<>();
                    //fill the recycler view
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String image = jsonObject.getString("image"); //get image
                        // The server sends each store as "name - description". For example, "Shop
                        // - North" gives the name "Shop" and the description "North", and joining
                        // them again rebuilds the key "Shop - North".
                        String storeName = jsonObject.getString("store").split(" - ")[0]; //get store name
                        String storeDescription = jsonObject.getString("store").split(" - ")[1];
                        storesRecyclerViewAdapterClassArrayList.add(new StoresRecyclerViewAdapterClass(image, storeName, storeDescription));
                        storesArray[i] = storeName + " - " + storeDescription;
                    }
                    //set the recycler view
                    storesRecyclerViewAdapter = new StoresRecyclerViewAdapter(MainActivity.this, storesRecyclerViewAdapterClassArrayList);
                    storesRecyclerView.setAdapter(storesRecyclerViewAdapter);
                    storesRecyclerViewAdapter.setOnItemClickListener(new StoresRecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            // This local hides the store field. The field is set through
                            // MainActivity.this only once the choice is accepted.
                            String store;
                            if (position != RecyclerView.NO_POSITION) {
                                StoresRecyclerViewAdapterClass item = storesRecyclerViewAdapterClassArrayList.get(position);
                                store = item.getStoreName() + " - " + item.getStoreDescription();
                                // Each real click checks at once whether the store is open, using
                                // the default listener, which only updates the button.
                                isStoreOpen(store, null);
                            } else {
                                store = "";
                                minimumPriceLayout.setVisibility(View.GONE);
                                minimumPriceText.setText(R.string.main_fragment_minimum_price_section_placeholder);
                                makeOrderButton.setText(R.string.main_fragment_make_order_section_button);
                                makeOrderButton.setClickable(true);
                            }
                            //if cart is empty, set this store:
                            if (cartItems().length == 0) {
                                //if no store chosen, reset all
                                if (position == RecyclerView.NO_POSITION) {
                                    categoriesRecyclerView.setVisibility(View.GONE);
                                    chooseCategoryLayout.setVisibility(View.GONE);
                                    totalPriceText.setText(R.string.main_fragment_total_price_section_placeholder);
                                    MainActivity.this.store = null;
                                    deliveryPrice = null;
                                } else {
                                    MainActivity.this.store = store;
                                    // The delivery price and the categories are requested
                                    // together; the price reply then redraws the cart total with
                                    // the new delivery part.
                                    getDeliveryPrice(MainActivity.this.store);
                                    getCategories(MainActivity.this.store);
                                }
                            } else {
                                //compare the cart's store with the selected store
                                SharedPreferences sharedPreferences = getSharedPreferences("cart items", Context.MODE_PRIVATE);
                                String cartStore = sharedPreferences.getString("store", "");
                                // The cart's store is written alongside its store type by the
                                // quantity methods below, so both sides compare the same "name -
                                // description" keys.
                                if (store.equals(cartStore)) {
                                    //same store as the cart
                                    if (position == RecyclerView.NO_POSITION) {
                                        categoriesRecyclerView.setVisibility(View.GONE);
                                        chooseCategoryLayout.setVisibility(View.GONE);
                                        totalPriceText.setText(R.string.main_fragment_total_price_section_placeholder);
                                        MainActivity.this.store = null;
                                        deliveryPrice = null;
                                    } else {
                                        MainActivity.this.store = store;
                                        getDeliveryPrice(MainActivity.this.store);
                                        getCategories(MainActivity.this.store);
                                    }
                                } else {
                                    //an order can contain products of just one store, ask to empty the cart
                                    AlertDialog alertDialog;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                                    } else {
                                        alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                    }
                                    // Same choice as for store types. Confirming takes the new
                                    // store and empties the cart. Cancelling reloads this store
                                    // list, which selects the cart's store again.
                                    alertDialog.setMessage(getResources().getString(R.string.dialog_every_order_can_contain_just_one_store));
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (position == RecyclerView.NO_POSITION) {
                                                categoriesRecyclerView.setVisibility(View.GONE);
                                                chooseCategoryLayout.setVisibility(View.GONE);
                                                totalPriceText.setText(R.string.main_fragment_total_price_section_placeholder);
                                                MainActivity.this.store = null;
                                                deliveryPrice = null;
                                            } else {
                                                MainActivity.this.store = store;
                                                getDeliveryPrice(MainActivity.this.store);
                                                getCategories(MainActivity.this.store);
                                            }
                                            deleteCartItem(0);
                                            syncCart();
                                        }
                                    });
                                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getStores(storeType);
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                    alertDialogConfiguration(alertDialog);
                                }
                            }
                        }
                    });
                    //select the cart's store if it is in the list:
                    SharedPreferences sharedPreferences = getSharedPreferences("cart items", Context.MODE_PRIVATE);
                    String cartStore = sharedPreferences.getString("store", "");
                    boolean storeFound = false;
                    // When the cart's store is in the new list, it becomes the selection without a
                    // click: its price, categories and open check are requested and the row
                    // scrolls to it.
                    for (int i = 0; i < storesArray.length; i++) {
                        if (storesArray[i].equals(cartStore)) {
                            storeFound = true;
                            // This store is the field; the match makes the cart's store the
                            // current one.
                            store = cartStore;
                            getDeliveryPrice(store);
                            //get categories
                            getCategories(store);
                            //check is store open or close
                            isStoreOpen(store, null);
                            //scroll to position
                            storesRecyclerView.scrollToPosition(i);
                            break;
                        }
                    }
                    // No offered store matches the cart's, so the cart is emptied and redrawn.
                    if (!storeFound) {
                        //if the cart's store isn't in the list, delete cart items
                        deleteCartItem(0);
                        syncCart();
                    }
                    //show what have to be done ending:
                    chooseStoreProgressbar.setVisibility(View.GONE);
                    storesRecyclerView.setVisibility(View.VISIBLE);
                } catch (JSONException ignored) {
                }
            }
        };
        Response.ErrorListener storesErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getStores(storeType);
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };
        String province = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[0];
        String city = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[1];
        String area = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[2];
        // Stores are asked for by store type and area; the location part of the entry is not sent.
        StoresRequest storesRequest = new StoresRequest(storeType, province, city, area, storesResponseListener, storesErrorListener);
        storesRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        storesRequest.setShouldCache(false);
        RequestQueue storesQueue = RequestQueueSingleton.get(this);
        storesQueue.add(storesRequest);
    }

    /**
     * Shows the category row for one store and, once the reply arrives, lets each category open
     * the product picker for that store.
     */
    private void getCategories(final String store) {
        //show progress bar
        chooseCategoryLayout.setVisibility(View.VISIBLE);
        categoriesProgressbar.setVisibility(View.VISIBLE);
        categoriesRecyclerView.setVisibility(View.INVISIBLE);
        //make and send category request
        Response.Listener<String> categoryResponseListener = new Response.Listener<String>() { // what should be done when we get response from server
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    //recycler View
                    categoriesRecyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, true));
                    categoriesRecyclerViewAdapterClassArrayList = new ArrayList<>();
                    //fill the recycler view
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String image = jsonObject.getString("image"); //get image
                        String categoryName = jsonObject.getString("category"); //get category name
                        categoriesRecyclerViewAdapterClassArrayList.add(new CategoriesRecyclerViewAdapterClass(image, categoryName));
                    }
                    //set the recycler view
                    categoriesRecyclerViewAdapter = new CategoriesRecyclerViewAdapter(MainActivity.this, categoriesRecyclerViewAdapterClassArrayList);
                    categoriesRecyclerView.setAdapter(categoriesRecyclerViewAdapter);
                    categoriesRecyclerViewAdapter.setOnItemClickListener(new CategoriesRecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            // storeType is the field, since this method receives only the store.
                            // The picker gets the type, the store and the category, and its cart
                            // changes come back through the CHOOSE_PRODUCTS_REQUEST branch of
                            // onActivityResult.
                            CategoriesRecyclerViewAdapterClass item = categoriesRecyclerViewAdapterClassArrayList.get(position);
                            Intent intent = new Intent(MainActivity.this, ChooseProductsActivity.class);
                            intent.putExtra("store type", storeType);
                            intent.putExtra("store", store);
                            intent.putExtra("category", item.getCategoryName());
                            startActivityForResult(intent, CHOOSE_PRODUCTS_REQUEST);
                        }
                    });
                    //hide progress bar
                    categoriesProgressbar.setVisibility(View.GONE);
                    categoriesRecyclerView.setVisibility(View.VISIBLE);
                } catch (JSONException ignored) {
                }
            }
        };
        Response.ErrorListener categoryErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getCategories(store);
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };
        CategoriesRequest categoriesRequest = new CategoriesRequest(store, categoryResponseListener, categoryErrorListener);
        categoriesRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        categoriesRequest.setShouldCache(false);
        RequestQueue categoryQueue = RequestQueueSingleton.get(this);
        categoryQueue.add(categoriesRequest);
    }

    /**
     * Disables the make-order button and asks the server whether the store is open. The reply goes
     * to the caller's listener, or to a default one when the caller passes null.
     */
    private void isStoreOpen(final String store, final Response.Listener<String> callerResponseListener) {
        makeOrderButton.setClickable(false);
        makeOrderButton.setText("درحال بررسی");

        // The default listener only updates the button, and shows a dialog when the reply is not
        // "true". The make-order flow passes its own listener, which opens the confirm box
        // instead.
        Response.Listener<String> responseListener = callerResponseListener == null ? new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equals("true")) {
                    makeOrderButton.setClickable(true);
                    makeOrderButton.setText("ثبت سفارش");
                } else {
                    makeOrderButton.setClickable(false);
                    makeOrderButton.setText("فروشگاه انتخاب شده بسته است و نمی توانید سفارش دهید");
                    AlertDialog alertDialog;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                    } else {
                        alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    }
                    alertDialog.setMessage("فروشگاهی که انتخاب کرده اید، بسته است و نمی توانید سفارش دهید!");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.cancel();
                        }
                    });
                    alertDialog.show();
                    alertDialogConfiguration(alertDialog);
                }
            }
        } : callerResponseListener;

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry passes the listener that has already been chosen. A retried
                        // default check stays a default check, and a retried make-order check
                        // still opens the box.
                        isStoreOpen(store, responseListener);
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };
        IsStoreOpenRequest isStoreOpenRequest = new IsStoreOpenRequest(store, responseListener, errorListener);
        isStoreOpenRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        isStoreOpenRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(isStoreOpenRequest);
    }

    /**
     * Fetches the delivery time for a store in the selected area and then always runs the open
     * check, handing the caller's listener on to isStoreOpen.
     */
    private void getDeliveryTime(final String store, final Response.Listener<String> responseListener) {
        makeOrderButton.setClickable(false);
        makeOrderButton.setText("درحال بررسی");
        //response listener, what should be done when get response:
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply text is placed into a fixed sentence that the confirm box shows later.
                deliveryTime = "حداکثر تا " + response + " دقیقه بعد از ثبت سفارش (در زمان های شلوغ، ممکن است سفارش تا 30 دقیقه دیر تر تحویل شود)";
                // The chain always continues to the open check, even before the caller's listener
                // has run.
                isStoreOpen(store, responseListener);
            }
        };
        //error listener, what should be done when isn't able to get response:
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry keeps both the store and the listener, so a successful retry
                        // continues the same chain.
                        getDeliveryTime(store, responseListener);
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };
        String province = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[0];
        String city = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[1];
        String area = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[2];
        DeliveryTimeRequest deliveryTimeRequest = new DeliveryTimeRequest(store, province, city, area, listener, errorListener);
        deliveryTimeRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        deliveryTimeRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(deliveryTimeRequest);
    }

    /**
     * Fetches the store's delivery price and minimum order for the selected area. Both fields are
     * cleared first, so the make-order checks refuse ordering while the reply is pending.
     */
    private void getDeliveryPrice(final String store) {
        //reset
        deliveryPrice = null;
        minimumPrice = null;
        //response listener, what should be done when get response:
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply is "price,minimum". For example, "15000,50000" gives a delivery price
                // of 15000 and a minimum of 50000, shown under the cart. "15000,-1" gives no
                // minimum and hides that row.
                String deliveryPrice = response.split(",")[0];
                String minimumPrice = response.split(",")[1];
                MainActivity.this.deliveryPrice = deliveryPrice;
                // -1 means the store has no minimum: delivery is then never free.
                MainActivity.this.minimumPrice = Integer.parseInt(minimumPrice) == -1 ? null : minimumPrice;
                if (Integer.parseInt(minimumPrice) == -1) {
                    minimumPriceLayout.setVisibility(View.GONE);
                } else {
                    minimumPriceText.setText(getResources().getString(R.string.main_fragment_minimum_price_section_text, minimumPrice));
                    minimumPriceLayout.setVisibility(View.VISIBLE);
                }
                // The cart total line includes the delivery part, so the cart is redrawn with the
                // new price.
                syncCart();
            }
        };
        //error listener, what should be done when isn't able to get response:
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getDeliveryPrice(store);
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };
        String province = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[0];
        String city = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[1];
        String area = locationsArray[chooseLocationSpinner.getSelectedItemPosition()].split("، ")[2];
        DeliveryPriceRequest deliveryPriceRequest = new DeliveryPriceRequest(store, province, city, area, listener, errorListener);
        deliveryPriceRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        deliveryPriceRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(deliveryPriceRequest);
    }

    /**
     * Replaces the order history with the server's current list, or shows the empty-state text
     * when the server reports no orders.
     */
    private void getOrders() {
        ordersRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        ordersProgressbar.setVisibility(View.VISIBLE);
        noOrderExistText.setVisibility(View.GONE);
        ordersRecyclerView.setVisibility(View.INVISIBLE);
        Response.Listener<String> responseListener = new Response.Listener<String>() { // what should be done when we get response from server
            @Override
            public void onResponse(String response) {
                // The server marks "no orders" with this plain-text reply instead of an empty JSON
                // array.
                if (!response.equals("no order exist")) {
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        ordersRecyclerViewAdapterClassArrayList = new ArrayList<>();
                        //fill the recycler view
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String storeName = jsonObject.getString("store"); //get store name
                            String price = jsonObject.getString("price") + " تومان"; //set price
                            // Each space in the date becomes a line break. In products, each "-"
                            // becomes a line break, which undoes the "-" joining that syncCart
                            // uses when an order is built, giving one product per line.
                            String date = jsonObject.getString("date").replace(" ", Objects.requireNonNull(System.getProperty("line.separator")));
                            String orderProducts = jsonObject.getString("products").replace("-", Objects.requireNonNull(System.getProperty("line.separator"))); //get products
                            String payStatus = null;
                            String orderCode;
                            String orderStatus = null;
                            // "paystatus" "1" means paid, and then "orderstatus" 2, 1, 0 or -1
                            // picks one of four labels; any other value leaves orderStatus null.
                            // "paystatus" "0" gets the failed label with no order status, and any
                            // other value leaves both null.
                            if (jsonObject.getString("paystatus").equals("1")) {
                                payStatus = "پرداخت شده";
                                switch (jsonObject.getString("orderstatus")) {
                                    case "2":
                                        orderStatus = "ارسال شده";
                                        break;
                                    case "1":
                                        orderStatus = "درحال آماده سازی";
                                        break;
                                    case "0":
                                        orderStatus = "در انتظار بررسی";
                                        break;
                                    case "-1":
                                        orderStatus = "رد شده";
                                        break;
                                }
                            } else if (jsonObject.getString("paystatus").equals("0")) {
                                payStatus = "ناموفق";
                            }
                            // The order code is shown after a fixed label.
                            orderCode = "کد سفارش: " + jsonObject.getString("ordercode");
                            ordersRecyclerViewAdapterClassArrayList.add(new OrdersRecyclerViewAdapterClass(storeName, price, date, payStatus, orderCode, orderStatus, orderProducts));
                        }
                        //set the recycler view
                        ordersRecyclerViewAdapter = new OrdersRecyclerViewAdapter(MainActivity.this, ordersRecyclerViewAdapterClassArrayList);
                        ordersRecyclerView.setAdapter(ordersRecyclerViewAdapter);
                        ordersProgressbar.setVisibility(View.GONE);
                        ordersRecyclerView.setVisibility(View.VISIBLE);
                    } catch (JSONException ignored) {
                    }
                } else {
                    // No orders: the empty-state text replaces the progress bar, and the list
                    // stays invisible as set at the start.
                    ordersProgressbar.setVisibility(View.GONE);
                    noOrderExistText.setVisibility(View.VISIBLE);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress bar is hidden before the retry dialog appears; a retry shows it
                // again.
                ordersProgressbar.setVisibility(View.GONE);
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getOrders();
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };
        OrdersRequest ordersRequest = new OrdersRequest(username, responseListener, errorListener);
        ordersRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ordersRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(ordersRequest);
    }

    /**
     * Shows the wallet credit as the server sends it, with the currency word appended.
     */
    private void getCredit() {
        creditProgressbar.setVisibility(View.VISIBLE);
        //response listener, what should be done when get response:
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // No parsing is done here, so the credit text is whatever the server returned.
                response = response + " تومان";
                creditText.setText(response);
                creditProgressbar.setVisibility(View.GONE);
            }
        };
        //error listener, what should be done when isn't able to get response:
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getCredit();
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };
        CreditRequest creditRequest = new CreditRequest(username, listener, errorListener);
        creditRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        creditRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(creditRequest);
    }

    /**
     * Tells the server to drop this user's notification token and waits for its confirmation
     * before clearing any local data. Only the exact success reply signs the user out. Any other
     * reply closes the waiting dialog and leaves everything as it was.
     */
    private void signOut() {
        final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getText(R.string.dialog_signing_out));
        progressDialog.show();
        // The stored notification token, or the text "null" when none is stored.
        final String token = getSharedPreferences("fcm token", Context.MODE_PRIVATE).getString("token", "null");
        Response.Listener<String> setTokenResponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // Only this exact reply counts as done.
                if (response.equals("token successfully had set")) {
                    SharedPreferences.Editor editor = getSharedPreferences("fcm token", Context.MODE_PRIVATE).edit();
                    // The token is moved to "new token" with its synced flag set to false, and
                    // "token" is removed.
                    editor.putString("new token", token);
                    editor.putBoolean("is token synced with server", false);
                    editor.remove("token");
                    editor.apply();
                    SharedPreferences.Editor editor2 = getSharedPreferences("sign in data", Context.MODE_PRIVATE).edit();
                    // Removing the stored credentials is what signs the user out on this device.
                    editor2.remove("username");
                    editor2.remove("password");
                    editor2.apply();
                    // The cart is emptied before SignInActivity starts and this activity finishes.
                    deleteCartItem(0);
                    Intent intent = new Intent(MainActivity.this, SignInActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        };
        Response.ErrorListener setTokenErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                AlertDialog alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                } else {
                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                }
                alertDialog.setMessage(getResources().getText(R.string.dialog_internet_connection_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signOut();
                    }
                });
                alertDialog.show();
                alertDialogConfiguration(alertDialog);
            }
        };
        SetTokenRequest setTokenRequest = new SetTokenRequest(username, token, "null", setTokenResponseListener, setTokenErrorListener);
        // Unlike the other requests here, this one allows two retries, so up to three attempts are
        // made before the error dialog appears.
        setTokenRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        setTokenRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueSingleton.get(this);
        queue.add(setTokenRequest);
    }

    /**
     * Opens the order confirmation box over a dimming cover. While the box is open, the make-order
     * button is disabled and the box's two buttons are enabled.
     */
    private void showConfirmBox() {
        if (!confirmBoxOpen) {
            //make order button is disabled while the box is open, box buttons are enabled
            makeOrderButton.setClickable(false);
            confirmBoxCancelButton.setClickable(true);
            confirmBoxMakeOrderButton.setClickable(true);
            //show order box:
            confirmBox.setVisibility(View.VISIBLE);
            confirmBoxCover.setVisibility(View.VISIBLE);
            confirmBoxOpen = true;
            Animation confirmBoxAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
            confirmBox.startAnimation(confirmBoxAnim);
            // The cover fades to 30% over 600 ms. Setting a listener here matters: a view's
            // animator keeps its listener for later animations, so without replacing it, the
            // listener from hideConfirmBox would hide the box again when this fade ends.
            confirmBoxCover.animate()
                    .alpha(0.3f)
                    .setDuration(600)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
        }
    }

    /**
     * Slides the box down and fades the cover out over 600 ms. The state that marks the box closed
     * changes only when the fade ends.
     */
    private void hideConfirmBox() {
        if (confirmBoxOpen) {
            Animation confirmBoxAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
            confirmBox.startAnimation(confirmBoxAnim);
            // The end listener set here stays on the animator until showConfirmBox replaces it.
            confirmBoxCover.animate()
                    .alpha(0f)
                    .setDuration(600)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Hides the box and cover, swaps which buttons are clickable and
                            // clears confirmBoxOpen, all only when the fade ends. Until then, a
                            // second hide call starts the animations again.
                            confirmBoxCover.setVisibility(View.GONE);
                            confirmBox.setVisibility(View.GONE);
                            makeOrderButton.setClickable(true);
                            confirmBoxCancelButton.setClickable(false);
                            confirmBoxMakeOrderButton.setClickable(false);
                            confirmBoxOpen = false;
                        }
                    });
        }
    }

    /**
     * Rebuilds the cart list from SharedPreferences and recomputes the totals that the order flow
     * reads. orderPrice gets the goods total, products gets the "-"-joined product text, and
     * totalPriceText shows goods and delivery side by side. It runs after every cart change and
     * after every delivery price reply.
     */
    private void syncCart() {
        cartRecyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
        cartRecyclerViewAdapterClassArrayList = new ArrayList<>();
        String[] cartItems = cartItems();

        if (cartItems.length > 0) {

            int totalPrice = 0;
            StringBuilder products = new StringBuilder();
            //fill the recycler view
            for (String item : cartItems) {
                SharedPreferences sharedPreferences = getSharedPreferences(item, Context.MODE_PRIVATE);
                String productName = sharedPreferences.getString("product", null);
                // price is a unit price in whole currency and defaults to 0 when missing. The row
                // shows it with the currency suffix, and the total multiplies it by quantity.
                int price = sharedPreferences.getInt("price", 0);
                String quantity = String.valueOf(sharedPreferences.getInt("quantity", 0));
                cartRecyclerViewAdapterClassArrayList.add(new CartRecyclerViewAdapterClass(productName, price + " تومان", quantity));
                // For example, 2 of an item at 10000 and 1 at 5000 give 20000 + 5000 = 25000.
                totalPrice = totalPrice + (Integer.parseInt(quantity) * price);
                products.append(quantity + " عدد " + productName + "-");
            }

            cartRecyclerView.setVisibility(View.VISIBLE);
            nothingChosenText.setVisibility(View.GONE);

            CartRecyclerViewAdapter cartRecyclerViewAdapter = new CartRecyclerViewAdapter(MainActivity.this, cartRecyclerViewAdapterClassArrayList);
            cartRecyclerView.setAdapter(cartRecyclerViewAdapter);
            cartRecyclerViewAdapter.setOnDeleteClickListener(new CartRecyclerViewAdapter.OnDeleteClickListener() {
                @Override
                public void onDeleteClick(int position) {
                    // Adapter positions start at 0 while cart keys start at "item 1", hence the
                    // +1.
                    deleteCartItem(position+1);
                    syncCart();
                }
            });
            cartRecyclerViewAdapter.setOnIncreaseClickListener(new CartRecyclerViewAdapter.OnIncreaseClickListener() {
                @Override
                public void onIncreaseClick(int position) {
                    CartRecyclerViewAdapterClass item = cartRecyclerViewAdapterClassArrayList.get(position);
                    // The item is found by product name, not by position; productExistsInCart
                    // locates it in the preferences.
                    increaseItemQuantity(item.getProductName());
                }
            });
            cartRecyclerViewAdapter.setOnDecreaseClickListener(new CartRecyclerViewAdapter.OnDecreaseClickListener() {
                @Override
                public void onDecreaseClick(int position) {
                    CartRecyclerViewAdapterClass item = cartRecyclerViewAdapterClassArrayList.get(position);
                    decreaseItemQuantity(item.getProductName());
                }
            });

            String deliverPrice;
            // Delivery is shown as 0 once the goods total reaches the store's minimum, e.g.
            // minimum 50000 and total 55000. Below the minimum, or with no minimum (null), the
            // store's delivery price is shown. The order flow applies the same rule to orderPrice
            // when it builds the amount to pay.
            if (minimumPrice != null && totalPrice >= Integer.parseInt(minimumPrice)) {
                deliverPrice = "0";
            } else {
                deliverPrice = deliveryPrice;
            }

            //set text of total price
            orderPrice = String.valueOf(totalPrice);
            // The goods total and the delivery part are shown side by side and not added together
            // here. The order flow adds them when it sets calPrice.
            String totalPriceString = totalPrice + " تومان + " + deliverPrice + " تومان (پیک)";
            totalPriceText.setText(totalPriceString);

            // Drops the "-" after the last product, so "a-b-" becomes "a-b". The cart is not empty
            // on this branch, so at least one "-" is present.
            this.products = products.toString().substring(0, products.toString().length() - 1); //delete last "-" in products

        } else {
            cartRecyclerView.setVisibility(View.GONE);
            nothingChosenText.setVisibility(View.VISIBLE);
            // With an empty cart, products becomes null and orderPrice keeps its last value. The
            // make-order checks refuse an empty cart before either is read.
            totalPriceText.setText(R.string.main_fragment_total_price_section_placeholder);

            //string
            products = null;
        }

    }

    /**
     * The "cart items" preferences hold "count" and the keys "item 1" to "item count". Each key's
     * value names another preferences file that holds one product's "product", "price" and
     * "quantity". This returns those file names in order.
     */
    private String[] cartItems() {
        SharedPreferences sharedPreferences = getSharedPreferences("cart items", Context.MODE_PRIVATE);

        //get count of cart items
        int count = sharedPreferences.getInt("count", 0);

        //make new string array
        String[] cartItems = new String[count];

        //fill string array
        for (int i = 0; i < count; i++) {
            // A missing key reads as "". A count of 0 gives an empty array.
            cartItems[i] = sharedPreferences.getString("item " + (i + 1), "");
        }

        return cartItems;
    }

    /**
     * id 0 empties the cart: every item's preferences file is cleared, count is set to 0, and the
     * cart's store type and store are removed. An id from 1 upwards removes that one entry by
     * shifting the later keys down one place, so the remaining keys stay numbered 1 to count.
     */
    private void deleteCartItem(int id) {
        String[] cartItems = cartItems();

        //delete cart items
        if (id == 0) {
            for (int i = 0; i < cartItems.length; i++) {
                SharedPreferences.Editor editor = getSharedPreferences(cartItems[i], Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.apply();
            }
            SharedPreferences.Editor editor = getSharedPreferences("cart items", Context.MODE_PRIVATE).edit();
            editor.putInt("count", 0);
            editor.remove("store type");
            editor.remove("store");
            editor.apply();
        } else {
            // For example, with count 3 and id 2: "item 2" takes "item 3", then "item 3" takes the
            // missing "item 4" as "". The lines after the loop then set count to 2 and remove
            // "item 3".
            for (int i = id; i <= cartItems.length; i++) {
                SharedPreferences sharedPreferences = getSharedPreferences("cart items", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // apply() updates the in-memory preferences at once, so the next iteration reads
                // the value this one has just shifted.
                editor.putString("item " + i, sharedPreferences.getString("item " + (i + 1), ""));
                editor.apply();
            }
            SharedPreferences.Editor editor = getSharedPreferences("cart items", Context.MODE_PRIVATE).edit();
            editor.putInt("count", cartItems.length - 1);
            editor.remove("item " + cartItems.length);
            editor.apply();
            // When the last item goes, the cart's store type and store are removed too, so any
            // store can be chosen next.
            if (cartItems.length - 1 == 0) {
                SharedPreferences.Editor editor2 = getSharedPreferences("cart items", Context.MODE_PRIVATE).edit();
                editor2.remove("store type");
                editor2.remove("store");
                editor2.apply();
            }
        }
    }

    /**
     * Records the current store type and store as the cart's own, then raises one product's
     * quantity by one, capped at 100, and redraws the cart. The product has to be in the cart
     * already; the cart rows are the only callers.
     */
    private void increaseItemQuantity(String product) {

        //set store type and store
        SharedPreferences.Editor editor1 = getSharedPreferences("cart items", Context.MODE_PRIVATE).edit();
        editor1.putString("store type", storeType);
        editor1.putString("store", store);
        editor1.apply();

        //find product
        String item = productExistsInCart(product)[1];
        int quantity = Integer.parseInt(productExistsInCart(product)[2]) + 1;

        // For example, a quantity of 100 becomes 101 here: the dialog appears and 100 is stored
        // again.
        if (quantity > 100) {
            AlertDialog alertDialog;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alertDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
            } else {
                alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            }
            alertDialog.setMessage("در هر سفارش، بیشتر از صد عدد از یک محصول، نمی توانید سفارش دهید.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.dialog_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.cancel();
                }
            });
            alertDialog.show();
            alertDialogConfiguration(alertDialog);
            quantity = 100;
        }

        //increase quantity
        SharedPreferences.Editor editor2 = getSharedPreferences(item, Context.MODE_PRIVATE).edit();
        editor2.putInt("quantity", quantity);
        editor2.apply();

        syncCart();

    }

    /**
     * Records the current store type and store as the cart's own and lowers one product's quantity
     * by one. When the quantity reaches 0, the item is deleted from the cart instead of being
     * stored. The cart is redrawn either way.
     */
    private void decreaseItemQuantity(String product) {

        //set store type and store
        SharedPreferences.Editor editor1 = getSharedPreferences("cart items", Context.MODE_PRIVATE).edit();
        editor1.putString("store type", storeType);
        editor1.putString("store", store);
        editor1.apply();

        String item = productExistsInCart(product)[1];
        int quantity = Integer.parseInt(productExistsInCart(product)[2]) - 1;

        if (quantity > 0) {
            //change quantity
            SharedPreferences.Editor editor2 = getSharedPreferences(item, Context.MODE_PRIVATE).edit();
            editor2.putInt("quantity", quantity);
            editor2.apply();
        } else if (quantity == 0) {
            // Turns the item's file name into its 1-based cart index, which deleteCartItem
            // expects; for example, the second entry gives 2.
            deleteCartItem(Arrays.asList(cartItems()).indexOf(item) + 1);
        }

        //sync cart
        syncCart();

    }

    /**
     * Looks the product up by name in the cart, and the first match wins. The result is {"true",
     * item file name, quantity} or {"false", null, null}, with the quantity as a string.
     */
    private String[] productExistsInCart(String product) {

        //get items
        String[] cartItems = cartItems();

        //search for products
        String available = "false";
        String currentItem = null;
        String quantity = null;
        for (String item : cartItems) {
            SharedPreferences sharedPreferences = getSharedPreferences(item, Context.MODE_PRIVATE);
            String productName = sharedPreferences.getString("product", null);
            if (Objects.equals(productName, product)) {
                available = "true";
                currentItem = item;
                quantity = String.valueOf(sharedPreferences.getInt("quantity", 0));
                break;
            }
        }

        //get boolean (available or no), item's name and quantity
        return new String[]{available, currentItem, quantity};
    }

    //returns true when the text contains a character that isn't an english letter or digit
    private boolean isInputInvalid(String text) {
        //make regex pattern
        Pattern pattern = Pattern.compile("[^A-Za-z0-9]");

        //match text
        return pattern.matcher(text).find();
    }

    //some things that should have to do for every single dialog
    private void alertDialogConfiguration(AlertDialog alertDialog) {
        //change font
        TextView text = alertDialog.findViewById(android.R.id.message);
        // Expects the dialog to be shown already, since the message view is looked up here. The
        // message gets the bundled font at size 13, which setTextSize(float) reads as scaled
        // pixels.
        text.setTypeface(ResourcesCompat.getFont(this, R.font.shabnam));
        text.setTextSize(13);
    }
}
