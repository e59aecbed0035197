package ir.lorvenia.lorvenia;

/**
 * One cart row: the product's name, its unit price as shown (e.g. "1500 تومان") and its quantity
 * as a decimal string.
 */
class CartRecyclerViewAdapterClass {
    private String productName, productPrice, productQuantity;

    CartRecyclerViewAdapterClass(String productName, String productPrice, String productQuantity) {
        this.productName = productName;
        this.productPrice = productPrice;
        this.productQuantity = productQuantity;
    }

    String getProductName() {
        return productName;
    }

    String getProductPrice() {
        return productPrice;
    }

    String getProductQuantity() {
        return productQuantity;
    }
}
