/*
 * Shows a dialog where the user picks how many units of one product to order and hands the choice
 * back to the hosting activity. The arguments bundle supplies the image URL, the name and a price
 * string, while the starting quantity is read from the layout's own text. The plus and minus
 * buttons keep the quantity between 1 and 100 and refresh the displayed total. The positive button
 * passes name, unit price and quantity to the listener that onAttach stored, and onAttach runs
 * before onCreateDialog.
 */
package ir.lorvenia.lorvenia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.squareup.picasso.Picasso;

import java.util.Objects;

public class ChooseProductQuantityDialog extends AppCompatDialogFragment {

    ImageButton increaseProductQuantityButton, decreaseProductQuantityButton;

    ImageView productImage;
    TextView productNameText, productQuantityText, priceText;

    String productName;
    /**
     * productPrice holds the unit price, and productQuantity is the live count read by both button
     * listeners and the add-to-cart callback.
     */
    int productPrice, productQuantity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // initialization
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        View view = getActivity().getLayoutInflater().inflate(R.layout.item_layout_choose_product_quantity_dialog, null);
        builder.setView(view)
                .setPositiveButton(getResources().getText(R.string.dialog_add_to_cart), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //add to cart
                        chooseProductQuantityDialogListener.addToCart(productName, productPrice, productQuantity);
                    }
                })
                .setNegativeButton(getResources().getText(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // fetch data from bundle
        Bundle mBundle = getArguments();

        /////////// set views //////////

        // product image
        productImage = view.findViewById(R.id.product_image);
        final ImageView bigImage = view.findViewById(R.id.big_image);
        final View overlayLayout = view.findViewById(R.id.overlay_layout);
        String imageUrl = mBundle.getString("productImage", "");
        // Both views load the same URL, so the enlarged image is already filled before the
        // thumbnail is tapped.
        Picasso.with(getContext()).load(imageUrl).fit().centerInside().into(productImage);
        Picasso.with(getContext()).load(imageUrl).fit().centerInside().into(bigImage);
        productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayLayout.setVisibility(View.VISIBLE);
                bigImage.setVisibility(View.VISIBLE);
            }
        });
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayLayout.setVisibility(View.GONE);
                bigImage.setVisibility(View.GONE);
            }
        });

        productNameText = view.findViewById(R.id.product_name_Text);
        productName = mBundle.getString("productName", "");
        productNameText.setText(productName);

        productQuantityText = view.findViewById(R.id.product_quantity_text);
        // The initial quantity comes from the layout's preset text, which must parse as an integer
        // or this throws NumberFormatException.
        productQuantity = Integer.parseInt(productQuantityText.getText().toString());

        increaseProductQuantityButton = view.findViewById(R.id.increase_product_quantity_button);
        increaseProductQuantityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caps the count at 100; a tap at 100 shows the toast instead of incrementing.
                if (productQuantity < 100){
                    productQuantity++;
                    productQuantityText.setText(String.valueOf(productQuantity));
                    // The total is quantity times unit price, so 2 × 15000 displays 30000 followed
                    // by the currency suffix.
                    String newPriceString = (productQuantity * productPrice) + " تومان";
                    priceText.setText(newPriceString);
                }else{
                    Toast.makeText(getContext(), "در هر سفارش بیشتر از صد عدد از یک محصول نمی توانید سفارش دهید.", Toast.LENGTH_LONG).show();
                }
            }
        });

        decreaseProductQuantityButton = view.findViewById(R.id.decrease_product_quantity_button);
        decreaseProductQuantityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floor is 1; a tap at 1 changes nothing and shows no message.
                if (productQuantity > 1){
                    productQuantity--;
                    productQuantityText.setText(String.valueOf(productQuantity));
                    String newPriceString = (productQuantity * productPrice) + " تومان";
                    priceText.setText(newPriceString);
                }
            }
        });

        // The listeners above read priceText only when clicked, which happens after this
        // assignment has run.
        priceText = view.findViewById(R.id.price_text);
        String priceString = mBundle.getString("productPrice", "");
        // Strips the currency suffix before parsing, so "15000" plus suffix yields 15000. A
        // missing key gives "" and a NumberFormatException.
        productPrice = Integer.parseInt(priceString.replace(" تومان", ""));
        priceString = (productQuantity * productPrice) + " تومان";
        priceText.setText(priceString);


        return builder.create();
    }

    /**
     * Assigned in onAttach; it stays null when the host does not implement the interface.
     */
    ChooseProductQuantityDialogListener chooseProductQuantityDialogListener;

    public interface ChooseProductQuantityDialogListener{
        void addToCart(String productName, int price, int quantity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes this cast throw ClassCastException,
        // which the catch absorbs so attachment still completes.
        try {
            chooseProductQuantityDialogListener = (ChooseProductQuantityDialogListener) context;
        }catch (Exception e){
            // host does not implement the listener
        }
    }
}
