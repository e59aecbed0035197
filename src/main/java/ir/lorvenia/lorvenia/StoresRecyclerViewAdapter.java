/*
 * Shows stores as rows with an image, a name and a description, and tracks at most one selected
 * row. The selection starts as the sentinel -2. The first bound row whose "name - description"
 * text equals the "store" value saved in the "cart items" preferences becomes the selection. A
 * click toggles the selection, reports the new position (or NO_POSITION) to the listener, and
 * rebinds every row. The selected row shows a checkmark in place of its Picasso-loaded image.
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

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;

class StoresRecyclerViewAdapter extends RecyclerView.Adapter<StoresRecyclerViewAdapter.ViewHolder> {

    // -2 means the selection saved in the cart has not been restored yet
    private int selectedItem = -2;
    /**
     * Kept by reference from the constructor, so rows reflect the caller's list at each bind.
     */
    private ArrayList<StoresRecyclerViewAdapterClass> recyclerViewAdapterArrayList;
    Context context;

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    StoresRecyclerViewAdapter(Context context, ArrayList<StoresRecyclerViewAdapterClass> recyclerViewAdapterArrayList) {
        this.context = context;
        this.recyclerViewAdapterArrayList = recyclerViewAdapterArrayList;
    }

    /**
     * Returns -2 until a saved store is matched, -1 after a deselect, otherwise the selected
     * index.
     */
    int getSelectedItemPosition() {

        return selectedItem;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView storeImage;
        TextView storeName, storeDescription;

        ViewHolder(View view) {
            super(view);
            storeImage = view.findViewById(R.id.store_image);
            storeName = view.findViewById(R.id.store_name);
            storeDescription = view.findViewById(R.id.store_description);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing, not even changing the selection, while no listener is
                    // set.
                    if (onItemClickListener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Second tap on the selected row clears it and reports -1; a tap on
                            // any other row moves the selection there and reports that index.
                            if (selectedItem == position) {
                                selectedItem = RecyclerView.NO_POSITION;
                                onItemClickListener.onItemClick(RecyclerView.NO_POSITION);
                            } else {
                                selectedItem = position;
                                onItemClickListener.onItemClick(position);
                            }
                            // Full rebind needed since the previously selected row must get its
                            // image back and the new one its checkmark.
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_layout_store_recycler_view, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        StoresRecyclerViewAdapterClass storesRecyclerViewAdapterClass = recyclerViewAdapterArrayList.get(position);

        String storeImage = storesRecyclerViewAdapterClass.getStoreImage();
        String storeName = storesRecyclerViewAdapterClass.getStoreName();
        String storeDescription = storesRecyclerViewAdapterClass.getStoreDescription();

        // The saved key joins name and description with " - ": a store named A with description B
        // matches the saved text "A - B". The check runs only while the sentinel is -2, so after
        // any click it is skipped.
        if (selectedItem == -2 && Objects.equals(context.getSharedPreferences("cart items", Context.MODE_PRIVATE).getString("store", ""), storeName + " - " + storeDescription)) {

            // Uses the holder's adapter position; the comparison below uses the bind position,
            // which normally agrees.
            selectedItem = holder.getAdapterPosition();

        }

        if (position == selectedItem) {

            // A load still pending for this view would replace the checkmark when it arrives.
            Picasso.with(context).cancelRequest(holder.storeImage);
            holder.storeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.textual_checkmark_30dp));

        } else {

            // Unselected rows reload their image, undoing a checkmark left in a recycled view.
            Picasso.with(context).load(storeImage).fit().centerInside().into(holder.storeImage);

        }

        holder.storeName.setText(storeName);
        holder.storeDescription.setText(storeDescription);

    }

    @Override
    public int getItemCount() {

        return recyclerViewAdapterArrayList.size();

    }

}
