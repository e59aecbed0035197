/*
 * Holds one store type's image address and name, set once in the constructor with no setters, read
 * by StoreTypesRecyclerViewAdapter when it binds a row.
 */
package ir.lorvenia.lorvenia;

class StoreTypesRecyclerViewAdapterClass {

    private String storeTypeImage;
    private String storeTypeName;

    StoreTypesRecyclerViewAdapterClass(String storeTypeImage, String storeTypeName) {

        this.storeTypeImage = storeTypeImage;
        this.storeTypeName = storeTypeName;

    }

    String getStoreTypeImage() {

        return storeTypeImage;

    }

    String getStoreTypeName() {

        return storeTypeName;

    }

}
