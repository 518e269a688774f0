/*
 * Holds a saved checkout address read from a snake_case JSON row. Every field defaults to an empty
 * string when its key is missing, so callers never see null from fromJson.
 */
package com.eldevio.app;

import org.json.JSONObject;

// A saved checkout address (snake_case JSON row).
class SavedAddress {
    public String firstName = "";
    public String lastName = "";
    public String company = "";
    public String address1 = "";
    public String address2 = "";
    public String city = "";
    public String state = "";
    public String postcode = "";
    public String country = "";
    public String email = "";
    public String phone = "";

    /**
     * Each missing key becomes "". A row with none of the keys gives an address that isEmpty
     * reports as empty.
     */
    public static SavedAddress fromJson(JSONObject row) {
        SavedAddress address = new SavedAddress();
        address.firstName = row.optString("first_name", "");
        address.lastName = row.optString("last_name", "");
        address.company = row.optString("company", "");
        address.address1 = row.optString("address_1", "");
        address.address2 = row.optString("address_2", "");
        address.city = row.optString("city", "");
        address.state = row.optString("state", "");
        address.postcode = row.optString("postcode", "");
        address.country = row.optString("country", "");
        address.email = row.optString("email", "");
        address.phone = row.optString("phone", "");
        return address;
    }

    // Empty when address line, city, postcode and phone are all blank.
    public boolean isEmpty() {
        // Only these four fields count. An address with just a name, email, state or country is
        // still treated as empty.
        return (address1 == null || address1.isEmpty())
                && (city == null || city.isEmpty())
                && (postcode == null || postcode.isEmpty())
                && (phone == null || phone.isEmpty());
    }

    /**
     * The name is joined by ApiClient.joinName.
     */
    public String fullName() { return ApiClient.joinName(firstName, lastName); }
}
