/*
 * Holds the four text fields shown for one address row, fixed at construction.
 */
package ir.lorvenia.lorvenia;

class AddressesRecyclerViewAdapterClass {
    private String province, city, area, location;

    AddressesRecyclerViewAdapterClass(String province, String city, String area, String location) {
        this.province = province;
        this.city = city;
        this.area = area;
        this.location = location;
    }

    String getProvince() {
        return province;
    }

    String getCity() {
        return city;
    }

    String getArea() {
        return area;
    }

    String getLocation() {
        return location;
    }
}
