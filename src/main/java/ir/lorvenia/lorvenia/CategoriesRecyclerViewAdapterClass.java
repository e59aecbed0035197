/*
 * Holds the image string and name shown for one category row, fixed at construction.
 */
package ir.lorvenia.lorvenia;

class CategoriesRecyclerViewAdapterClass {
    private String categoryImage, categoryName;

    CategoriesRecyclerViewAdapterClass(String categoryImage, String categoryName) {
        this.categoryImage = categoryImage;
        this.categoryName = categoryName;
    }

    String getCategoryImage() {
        return categoryImage;
    }

    String getCategoryName() {
        return categoryName;
    }
}
