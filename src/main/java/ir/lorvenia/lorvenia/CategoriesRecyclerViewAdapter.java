/*
 * Binds product categories to RecyclerView rows, each with an image loaded from a string by
 * Picasso and a name. A tap anywhere on a row passes its current adapter position to an optional
 * item listener. The adapter holds the caller's list reference, so list changes must be followed
 * by a notify call.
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

class CategoriesRecyclerViewAdapter extends RecyclerView.Adapter<CategoriesRecyclerViewAdapter.ViewHolder> {
    private ArrayList<CategoriesRecyclerViewAdapterClass> recyclerViewAdapterArrayList;
    Context context;

    private OnItemClickListener onItemClickListener;
    void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    CategoriesRecyclerViewAdapter(Context context, ArrayList<CategoriesRecyclerViewAdapterClass> recyclerViewAdapterArrayList) {
        this.context = context;
        this.recyclerViewAdapterArrayList = recyclerViewAdapterArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.item_layout_category_recycler_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        CategoriesRecyclerViewAdapterClass categoriesRecyclerViewAdapterClass = recyclerViewAdapterArrayList.get(position);

        String categoryImage = categoriesRecyclerViewAdapterClass.getCategoryImage();
        String categoryName = categoriesRecyclerViewAdapterClass.getCategoryName();

        // fit() waits for the ImageView's measured size and resizes to it, and centerInside scales
        // the whole image to fit without cropping. Loading into a recycled holder's view replaces
        // any earlier Picasso request for that view.
        Picasso.with(context)
                .load(categoryImage)
                .fit()
                .centerInside()
                .into(holder.categoryImage);

        holder.categoryName.setText(categoryName);
    }

    @Override
    public int getItemCount() {
        return recyclerViewAdapterArrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView categoryImage;
        TextView categoryName;

        ViewHolder(View view) {
            super(view);

            categoryImage = view.findViewById(R.id.category_image);
            categoryName = view.findViewById(R.id.category_name);

            // The listener is set on the whole row view, so any tap in the row counts. Taps do
            // nothing until a listener is set, and a row without a valid position (NO_POSITION) is
            // skipped.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        final int itemPosition = getAdapterPosition();

                        if (itemPosition != RecyclerView.NO_POSITION)
                            onItemClickListener.onItemClick(itemPosition);
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
