/*
 * Holds one subcategory name, set in the constructor and read by SubcategoriesRecyclerViewAdapter
 * for each row's text.
 */
package ir.lorvenia.lorvenia;

class SubcategoriesRecyclerViewAdapterClass {

    private String subcategoryName;

    SubcategoriesRecyclerViewAdapterClass(String subcategoryName) {

        this.subcategoryName = subcategoryName;

    }

    String getSubcategoryName() {

        return subcategoryName;

    }

}
