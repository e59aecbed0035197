/*
 * Holds the display strings for one product row. They are set once in the constructor and read by
 * the adapter when it binds a row and when it filters by name.
 */
package ir.lorvenia.lorvenia;

class ProductsRecyclerViewAdapterClass {
    private String imageUrl;
    private String productName;
    private String productDescription;
    private String productPrice;
    /**
     * The exact text "no discount" tells the adapter there is no discounted price. Any other value
     * is shown as the discounted price, and the normal price is struck through.
     */
    private String productDiscountedPrice;
    ProductsRecyclerViewAdapterClass(String imageUrl, String productName, String productDescription, String productPrice, String productDiscountedPrice) {
        this.imageUrl = imageUrl;
        this.productName = productName;
        this.productDescription = productDescription;
        this.productPrice = productPrice;
        this.productDiscountedPrice = productDiscountedPrice;
    }
    String getImageUrl() {
        return imageUrl;
    }
    String getProductName() {
        return productName;
    }
    String getProductDescription() {
        return productDescription;
    }
    String getProductPrice() {
        return productPrice;
    }
    String getProductDiscountedPrice() {
        return productDiscountedPrice;
    }
}
