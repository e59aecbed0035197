/*
 * Fills a RecyclerView with one row per order, taking each row's seven texts from an
 * OrdersRecyclerViewAdapterClass in the list given at construction. Rows are inflated once per
 * holder and then rebound as they scroll. Binding therefore resets the pay and order status
 * colours before choosing new ones from the status texts.
 */
package ir.lorvenia.lorvenia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class OrdersRecyclerViewAdapter extends RecyclerView.Adapter<OrdersRecyclerViewAdapter.ViewHolder> {
    Context context;
    /**
     * The caller's list itself is kept, not a copy, so the row count and bound data follow
     * whatever it holds when RecyclerView asks.
     */
    private ArrayList<OrdersRecyclerViewAdapterClass> recyclerViewAdapterArrayList;

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView store, price, date, payStatus, orderCode, orderStatus, products;

        /**
         * Views are looked up once per inflated row here and reused on every rebind.
         */
        ViewHolder(View view) {
            super(view);
            store = view.findViewById(R.id.store_text);
            price = view.findViewById(R.id.price_text);
            date = view.findViewById(R.id.date_text);
            payStatus = view.findViewById(R.id.pay_status_text);
            orderCode = view.findViewById(R.id.order_code_text);
            orderStatus = view.findViewById(R.id.order_status_text);
            products = view.findViewById(R.id.products_text);
        }
    }

    OrdersRecyclerViewAdapter(Context context, ArrayList<OrdersRecyclerViewAdapterClass> recyclerViewAdapterArrayList) {
        this.context = context;
        this.recyclerViewAdapterArrayList = recyclerViewAdapterArrayList;
    }

    @Override
    public OrdersRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout parameters.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_layout_order_recycler_view, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Suppresses the warning for Resources.getColor(int), the form without a theme that is used
     * for every colour below.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(OrdersRecyclerViewAdapter.ViewHolder holder, int position) {
        OrdersRecyclerViewAdapterClass ordersRecyclerViewAdapterClass = recyclerViewAdapterArrayList.get(position);
        String store = ordersRecyclerViewAdapterClass.getStore();
        String price = ordersRecyclerViewAdapterClass.getPrice();
        String date = ordersRecyclerViewAdapterClass.getDate();
        String payStatus = ordersRecyclerViewAdapterClass.getPayStatus();
        String orderCode = ordersRecyclerViewAdapterClass.getOrderCode();
        String orderStatus = ordersRecyclerViewAdapterClass.getOrderStatus();
        String products = ordersRecyclerViewAdapterClass.getProducts();
        holder.store.setText(store);
        holder.price.setText(price);
        holder.date.setText(date);
        holder.products.setText(products);
        holder.payStatus.setText(payStatus);
        // A reused row would keep the last order's status text and colours: both start again
        // from the layout's black3.
        holder.orderStatus.setText(orderStatus);
        holder.payStatus.setTextColor(holder.itemView.getResources().getColor(R.color.black3));
        holder.orderStatus.setTextColor(holder.itemView.getResources().getColor(R.color.black3));
        // payStatus must not be null, since equals is called on it. Only the first value lets the
        // switch colour the order status. With the second value, the pay text turns lorveniaRed
        // and the order status stays black3. Any other value keeps both black3.
        if (payStatus.equals("پرداخت شده")) {
            holder.payStatus.setTextColor(holder.itemView.getResources().getColor(R.color.emerland));
            // This is only reached for the first pay status, so orderStatus must be non-null here;
            // unlisted statuses fall to default and keep black3.
            switch (orderStatus) {
                case "در انتظار بررسی":
                    holder.orderStatus.setTextColor(holder.itemView.getResources().getColor(R.color.black3));
                    break;
                case "رد شده":
                    holder.orderStatus.setTextColor(holder.itemView.getResources().getColor(R.color.lorveniaRed));
                    break;
                case "درحال آماده سازی":
                    holder.orderStatus.setTextColor(holder.itemView.getResources().getColor(R.color.colorPrimary));
                    break;
                case "ارسال شده":
                    holder.orderStatus.setTextColor(holder.itemView.getResources().getColor(R.color.emerland));
                    break;
                default:
                    break;
            }
        } else if (payStatus.equals("ناموفق")) {
            holder.payStatus.setTextColor(holder.itemView.getResources().getColor(R.color.lorveniaRed));
        }
        holder.orderCode.setText(orderCode);
    }

    @Override
    public int getItemCount() {
        // The row count comes straight from the list, so an empty list shows no rows.
        return recyclerViewAdapterArrayList.size();
    }
}
