/*
 * Binds a list of saved addresses to rows of a RecyclerView. Each row shows province, city and
 * area on one line, with the location text below. A delete icon reports the row's current position
 * to a single listener that the caller sets. The adapter itself removes nothing; the caller must
 * change the list and notify the adapter.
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

class AddressesRecyclerViewAdapter extends RecyclerView.Adapter<AddressesRecyclerViewAdapter.ViewHolder> {
    /**
     * The constructor stores the caller's list reference, so edits the caller makes to that list
     * are what later binds and item counts see.
     */
    private ArrayList<AddressesRecyclerViewAdapterClass> recyclerViewAdapterArrayList;
    Context context;

    private OnClickListener onClickListener;
    void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    AddressesRecyclerViewAdapter(Context context, ArrayList<AddressesRecyclerViewAdapterClass> recyclerViewAdapterArrayList) {
        this.context = context;
        this.recyclerViewAdapterArrayList = recyclerViewAdapterArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.item_layout_address_recycler_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AddressesRecyclerViewAdapterClass addressesRecyclerViewAdapterClass = recyclerViewAdapterArrayList.get(position);

        String province = addressesRecyclerViewAdapterClass.getProvince();
        String city = addressesRecyclerViewAdapterClass.getCity();
        String area = addressesRecyclerViewAdapterClass.getArea();
        String location = addressesRecyclerViewAdapterClass.getLocation();
        // The three parts are joined with an Arabic comma and a space. For example, "A", "B", "C"
        // becomes "A، B، C".
        String address = province + "، " + city + "، " + area;

        holder.title.setText(address);
        holder.subtitle.setText(location);
    }

    @Override
    public int getItemCount() {
        return recyclerViewAdapterArrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, subtitle;
        ImageView cartDeleteButton;

        ViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.address_title);
            subtitle = view.findViewById(R.id.address_description);
            cartDeleteButton = view.findViewById(R.id.address_delete_button);

            cartDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored until a listener is set. NO_POSITION is skipped because a
                    // row whose data is being removed or changed has no valid position to report.
                    if (onClickListener != null) {
                        final int itemPosition = getAdapterPosition();

                        if (itemPosition != RecyclerView.NO_POSITION)
                            onClickListener.onDeleteClick(itemPosition);
                    }
                }
            });
        }
    }

    public interface OnClickListener {
        void onDeleteClick(int position);
    }
}
