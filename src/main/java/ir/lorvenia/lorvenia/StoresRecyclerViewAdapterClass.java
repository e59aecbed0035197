package ir.lorvenia.lorvenia;

/**
 * One store row: an image URL passed to Picasso, the store's name and its description.
 */
class StoresRecyclerViewAdapterClass {
    private String storeImage, storeName, storeDescription;

    StoresRecyclerViewAdapterClass(String storeImage, String storeName, String storeDescription) {
        this.storeImage = storeImage;
        this.storeName = storeName;
        this.storeDescription = storeDescription;
    }

    String getStoreImage() {
        return storeImage;
    }

    String getStoreName() {
        return storeName;
    }

    String getStoreDescription() {
        return storeDescription;
    }
}
