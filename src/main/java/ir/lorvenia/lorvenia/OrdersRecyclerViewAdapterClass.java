/*
 * Holds the seven display strings of one order. They are set once by the constructor, have no
 * setters, and are read back through getters when OrdersRecyclerViewAdapter binds a row.
 */
package ir.lorvenia.lorvenia;

class OrdersRecyclerViewAdapterClass {
    private String store, price, date, payStatus, orderCode, orderStatus,  products;

    /**
     * No value is checked, so nulls are stored as given; the adapter needs a non-null pay status.
     */
    OrdersRecyclerViewAdapterClass(String store, String price, String date, String payStatus, String orderCode, String orderStatus,  String products) {
        this.store = store;
        this.price = price;
        this.date = date;
        this.payStatus = payStatus;
        this.orderCode = orderCode;
        this.orderStatus = orderStatus;
        this.products = products;
    }

    String getStore() {
        return store;
    }

    String getPrice() {
        return price;
    }

    String getDate() {
        return date;
    }

    String getPayStatus() {
        return payStatus;
    }

    String getOrderCode() {
        return orderCode;
    }

    String getOrderStatus() {
        return orderStatus;
    }

    String getProducts() {
        return products;
    }
}
