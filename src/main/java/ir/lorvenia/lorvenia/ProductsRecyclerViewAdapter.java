/*
 * Shows a store's products in a RecyclerView and narrows them with a case-insensitive name search.
 * The displayed list is the same list object the caller passed in, while a copy taken in the
 * constructor keeps every product. The filter builds its matches from that copy, rewrites the
 * displayed list in place and then refreshes the view. Row taps send the adapter position to the
 * listener set through setOnItemClickListener.
 */
package ir.lorvenia.lorvenia;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * This is the adapter class use to show the products in a store in a recycler view
 * The products can be filtered using the search bar
 */

class ProductsRecyclerViewAdapter extends RecyclerView.Adapter<ProductsRecyclerViewAdapter.ViewHolder> implements Filterable {
    Context context;
    /**
     * This is the caller's own list object, so each filter pass also clears and refills the
     * caller's list.
     */
    private ArrayList<ProductsRecyclerViewAdapterClass> recyclerViewAdapterArrayList;
    /**
     * A snapshot taken at construction; products added to the caller's list later never appear in
     * search results.
     */
    private ArrayList<ProductsRecyclerViewAdapterClass> recyclerViewAdapterArrayListFull;
    /**
     * Carries the matches from performFiltering to publishResults.
     */
    ArrayList<ProductsRecyclerViewAdapterClass> fList;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    void setOnItemClickListener(OnItemClickListener listener){
        onItemClickListener = listener;
    }

    ProductsRecyclerViewAdapter(Context ct, ArrayList<ProductsRecyclerViewAdapterClass> arrayList) {
        context = ct;
        recyclerViewAdapterArrayList = arrayList;
        recyclerViewAdapterArrayListFull = new ArrayList<>(arrayList);
    }
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView productImage;
        TextView productName;
        TextView productDescription;
        TextView productPrice;
        TextView productDiscountedPrice;
        ViewHolder(View itemView) {
            super(itemView);
            productImage = itemView.findViewById(R.id.product_image);
            productName = itemView.findViewById(R.id.product_name);
            productDescription = itemView.findViewById(R.id.product_description);
            productPrice = itemView.findViewById(R.id.product_price);
            productDiscountedPrice = itemView.findViewById(R.id.product_discounted_price);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null){
                        // NO_POSITION comes back while the row is being removed or the data is
                        // being rebound; such taps are dropped.
                        int row = getAdapterPosition();
                        if (row != RecyclerView.NO_POSITION)
                            onItemClickListener.onItemClick(row);
                    }
                }
            });
        }
    }
    @Override
    public ProductsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_layout_product_recycler_view, parent, false);
        return new ProductsRecyclerViewAdapter.ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(ProductsRecyclerViewAdapter.ViewHolder holder, final int position) {
        final ProductsRecyclerViewAdapterClass currentItem = recyclerViewAdapterArrayList.get(position);
        String imageUrl = currentItem.getImageUrl();
        String productName = currentItem.getProductName();
        String productDescription = currentItem.getProductDescription();
        String productPrice = currentItem.getProductPrice();
        String productDiscountedPrice = currentItem.getProductDiscountedPrice();
        // Product image is loaded with Picasso
        Picasso.with(context).load(imageUrl).fit().centerInside().into(holder.productImage);
        holder.productName.setText(productName);
        holder.productDescription.setText(productDescription);
        holder.productPrice.setText(productPrice);
        // If the product does not have discount the discounted price text is cleared and the strike-through is removed from the normal price view
        if(!productDiscountedPrice.equals("no discount")) {
            holder.productPrice.setPaintFlags(holder.productPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.productDiscountedPrice.setText(productDiscountedPrice);
        }
        else {
            holder.productPrice.setPaintFlags(holder.productPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.productDiscountedPrice.setText("");
        }

    }

    @Override
    public int getItemCount() {
        return recyclerViewAdapterArrayList.size();
    }

    @Override
    public Filter getFilter() {
        return productNameFilter;
    }
    private final Filter productNameFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<ProductsRecyclerViewAdapterClass> filteredList = new ArrayList<>();
            if (constraint == null || constraint.length() == 0) {
                // A null or empty query restores every product from the full copy.
                filteredList.addAll(recyclerViewAdapterArrayListFull);
            }
            else {
                // Matching is a lower-cased substring test on the trimmed query. For example, "TEA
                // " matches "Green tea". A query of only spaces trims to "", which every name
                // contains, so all products show.
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (ProductsRecyclerViewAdapterClass item : recyclerViewAdapterArrayListFull) {
                    if (item.getProductName().toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            fList = filteredList;
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            recyclerViewAdapterArrayList.clear();
            // The displayed list is rebuilt from fList, not from results.values; both point at the
            // same list built by the last performFiltering call.
            recyclerViewAdapterArrayList.addAll(fList);
            notifyDataSetChanged();
        }
    };
}
