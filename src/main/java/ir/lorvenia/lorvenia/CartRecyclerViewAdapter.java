/*
 * Binds cart entries to RecyclerView rows, showing the quantity with the product name and a line
 * total computed from the unit price. Each row has delete, increase and decrease icons. Each icon
 * reports the row's current adapter position to its own optional listener. The adapter never
 * changes quantities or the list itself; callers update the shared list and notify the adapter so
 * the row is rebound with new totals.
 */
package ir.lorvenia.lorvenia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class CartRecyclerViewAdapter extends RecyclerView.Adapter<CartRecyclerViewAdapter.ViewHolder> {
    /**
     * This is the caller's own list, not a copy, so caller edits followed by a notify call are
     * reflected here.
     */
    private ArrayList<CartRecyclerViewAdapterClass> recyclerViewAdapterArrayList;
    Context context;

    private OnDeleteClickListener onDeleteClickListener;
    void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener) {
        this.onDeleteClickListener = onDeleteClickListener;
    }

    /**
     * Like the other two listeners, this may stay null, and then clicks on its icon do nothing.
     */
    private OnIncreaseClickListener onIncreaseClickListener;
    void setOnIncreaseClickListener(OnIncreaseClickListener onIncreaseClickListener) {
        this.onIncreaseClickListener = onIncreaseClickListener;
    }

    private OnDecreaseClickListener onDecreaseClickListener;
    void setOnDecreaseClickListener(OnDecreaseClickListener onDecreaseClickListener) {
        this.onDecreaseClickListener = onDecreaseClickListener;
    }

    CartRecyclerViewAdapter(Context context, ArrayList<CartRecyclerViewAdapterClass> recyclerViewAdapterArrayList) {
        this.context = context;
        this.recyclerViewAdapterArrayList = recyclerViewAdapterArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.item_layout_cart_recycler_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CartRecyclerViewAdapterClass cartRecyclerViewAdapterClass = recyclerViewAdapterArrayList.get(position);

        String productName = cartRecyclerViewAdapterClass.getProductName();
        String productPrice = cartRecyclerViewAdapterClass.getProductPrice();
        String productQuantity = cartRecyclerViewAdapterClass.getProductQuantity();
        // The " تومان" suffix is stripped from the unit price, and both strings must then parse as
        // plain integers, or parseInt throws during binding. For example, quantity "3" and price
        // "12000 تومان" give 36000, shown as "قیمت: 36000 تومان". The product is int arithmetic,
        // so it wraps past 2,147,483,647.
        String productPriceText = "قیمت: " + (Integer.parseInt(productQuantity) * Integer.parseInt(productPrice.replace(" تومان", ""))) + " تومان";
        // With quantity "3" and name "X", the row title reads "3 عدد X".
        String productNameText = productQuantity + " عدد " + productName;

        holder.productName.setText(productNameText);
        holder.productPrice.setText(productPriceText);
    }

    @Override
    public int getItemCount() {
        return recyclerViewAdapterArrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView productName, productPrice;
        ImageView cartDeleteButton, cartIncreaseButton, cartDecreaseButton;

        ViewHolder(View view) {
            super(view);

            productName = view.findViewById(R.id.product_name);
            productPrice = view.findViewById(R.id.product_price);
            cartDeleteButton = view.findViewById(R.id.cart_delete_button);
            cartIncreaseButton = view.findViewById(R.id.cart_increase_button);
            cartDecreaseButton = view.findViewById(R.id.cart_decrease_button);

            // Each of the three icon handlers checks its listener first. It then reads the
            // position at click time rather than bind time, so a row that moved since binding
            // still reports its current index.
            cartDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDeleteClickListener != null) {
                        final int itemPosition = getAdapterPosition();

                        // NO_POSITION means the row's data is being removed or changed, so no
                        // index is reported.
                        if (itemPosition != RecyclerView.NO_POSITION)
                            onDeleteClickListener.onDeleteClick(itemPosition);
                    }
                }
            });
            cartIncreaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onIncreaseClickListener != null) {
                        final int itemPosition = getAdapterPosition();

                        if (itemPosition != RecyclerView.NO_POSITION)
                            onIncreaseClickListener.onIncreaseClick(itemPosition);
                    }
                }
            });
            cartDecreaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onDecreaseClickListener != null) {
                        final int itemPosition = getAdapterPosition();

                        if (itemPosition != RecyclerView.NO_POSITION)
                            onDecreaseClickListener.onDecreaseClick(itemPosition);
                    }
                }
            });
        }
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }

    public interface OnIncreaseClickListener {
        void onIncreaseClick(int position);
    }

    public interface OnDecreaseClickListener {
        void onDecreaseClick(int position);
    }
}
