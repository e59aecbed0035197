/*
 * Shows subcategory names as text rows, with the selected row drawn on a highlighted background
 * and all others transparent. Unlike the store adapters, the first row starts selected and a click
 * always selects, never clears. Each click stores the position, reports it to the listener and
 * rebinds every row.
 */
package ir.lorvenia.lorvenia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class SubcategoriesRecyclerViewAdapter extends RecyclerView.Adapter<SubcategoriesRecyclerViewAdapter.ViewHolder> {

    /**
     * Starts at 0, so the first row is highlighted before any click; with an empty list nothing is
     * drawn.
     */
    private int selectedItem = 0;
    private ArrayList<SubcategoriesRecyclerViewAdapterClass> recyclerViewAdapterArrayList;
    Context context;

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    SubcategoriesRecyclerViewAdapter(Context context, ArrayList<SubcategoriesRecyclerViewAdapterClass> recyclerViewAdapterArrayList) {

        this.context = context;
        this.recyclerViewAdapterArrayList = recyclerViewAdapterArrayList;

    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView subcategoryText;

        ViewHolder(View view) {
            super(view);
            subcategoryText = view.findViewById(R.id.subcategory_text);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Tapping the row that is already selected still reports it to the
                            // listener again.
                            selectedItem = position;
                            onItemClickListener.onItemClick(position);
                            // Rebinds all rows so the old highlight is removed and the new one
                            // drawn.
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

        View view = LayoutInflater.from(context).inflate(R.layout.item_layout_subcategory_recycler_view, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        SubcategoriesRecyclerViewAdapterClass subcategoriesRecyclerViewAdapterClass = recyclerViewAdapterArrayList.get(position);

        if (position == selectedItem) {

            holder.subcategoryText.setBackground(context.getResources().getDrawable(R.drawable.style_button_selected_background));

        } else {

            // Setting transparent explicitly matters because a recycled view may still carry the
            // highlighted background.
            holder.subcategoryText.setBackground(context.getResources().getDrawable(android.R.color.transparent));

        }

        holder.subcategoryText.setText(subcategoriesRecyclerViewAdapterClass.getSubcategoryName());

    }

    @Override
    public int getItemCount() {

        return recyclerViewAdapterArrayList.size();

    }

}
