/*
 * Shows store types as rows with an image and a name, and tracks at most one selected row. The
 * selection starts as the sentinel -2. The first bound row whose name equals the "store type"
 * value saved in the "cart items" preferences becomes the selection. A click toggles the
 * selection, reports the new position (or NO_POSITION) to the listener, and rebinds every row. A
 * rebind draws a checkmark in the selected row in place of its Picasso-loaded image. Callers read
 * the current choice through getSelectedItemPosition.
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

class StoreTypesRecyclerViewAdapter extends RecyclerView.Adapter<StoreTypesRecyclerViewAdapter.ViewHolder> {

    // -2 means the selection saved in the cart has not been restored yet
    private int selectedItem = -2;
    /**
     * Kept by reference from the constructor, so every size and item read goes to the caller's
     * list.
     */
    private ArrayList<StoreTypesRecyclerViewAdapterClass> recyclerViewAdapterArrayList;
    Context context;

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    StoreTypesRecyclerViewAdapter(Context context, ArrayList<StoreTypesRecyclerViewAdapterClass> recyclerViewAdapterArrayList) {
        this.context = context;
        this.recyclerViewAdapterArrayList = recyclerViewAdapterArrayList;
    }

    /**
     * Returns -2 while no saved store type has been matched, NO_POSITION (-1) after the user
     * clears the selection, or a row index.
     */
    int getSelectedItemPosition() {

        return selectedItem;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView storeTypeImage;
        TextView storeTypeName;

        ViewHolder(View view) {
            super(view);
            storeTypeImage = view.findViewById(R.id.category_image);
            storeTypeName = view.findViewById(R.id.category_name);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener, clicks are ignored and the selection does not change
                    // either.
                    if (onItemClickListener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Tapping the selected row clears it: with row 3 selected, tapping 3
                            // sets -1 and reports -1, while tapping 5 sets and reports 5.
                            if (selectedItem == position) {
                                selectedItem = RecyclerView.NO_POSITION;
                                onItemClickListener.onItemClick(RecyclerView.NO_POSITION);
                            } else {
                                selectedItem = position;
                                onItemClickListener.onItemClick(position);
                            }
                            // Rebinds every row because both the old and the new selected rows
                            // must swap between image and checkmark.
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

        View view = LayoutInflater.from(context).inflate(R.layout.item_layout_category_recycler_view, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        StoreTypesRecyclerViewAdapterClass storeTypesRecyclerViewAdapterClass = recyclerViewAdapterArrayList.get(position);

        String storeTypeImage = storeTypesRecyclerViewAdapterClass.getStoreTypeImage();
        String storeTypeName = storeTypesRecyclerViewAdapterClass.getStoreTypeName();

        // The saved value is consulted only while the sentinel -2 holds. After any click,
        // including a deselect to -1, it is never read again, and only the first matching row
        // bound is taken.
        if (selectedItem == -2 && Objects.equals(context.getSharedPreferences("cart items", Context.MODE_PRIVATE).getString("store type", ""), storeTypeName)) {

            // Takes the holder's adapter position, while the check below compares the bind
            // position; normally these are the same.
            selectedItem = holder.getAdapterPosition();

        }

        if (position == selectedItem) {

            // A load still pending for this view would replace the checkmark when it arrives.
            Picasso.with(context).cancelRequest(holder.storeTypeImage);
            holder.storeTypeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.textual_checkmark_30dp));

        } else {

            // Unselected rows load their image again, so a row that loses the selection gets its
            // picture back instead of the checkmark.
            Picasso.with(context).load(storeTypeImage).fit().centerInside().into(holder.storeTypeImage);

        }

        holder.storeTypeName.setText(storeTypeName);

    }

    @Override
    public int getItemCount() {

        return recyclerViewAdapterArrayList.size();

    }

}
