/*
 * Maps one cart line item JSON object to a CartItem. The name passes through ApiClient.decode, and
 * the price and line total come from the nested "prices" and "totals" objects. Two extension
 * values, nonGst and material, come from the "aadiveer_split_payments" object inside "extensions",
 * and a failure in either helper falls back to false or empty. The thumbnail comes from the first
 * image.
 */
package com.eldevio.app;

import org.json.JSONArray;
import org.json.JSONObject;

class CartItem {
    public String key = "";
    public int id;
    public String name = "";
    public int quantity;
    public String price = "0";
    public String thumb = "";
    public String lineTotal = "0";
    // Read from the cart line's "aadiveer_split_payments" extension.
    public boolean nonGst;
    // Material of the line, read from the same extension.
    public String material = "";

    /**
     * True only when the extension object exists and its "non_gst" is true; null input, a missing
     * path or a thrown exception all give false.
     */
    static boolean nonGstFlag(JSONObject json) {
        try {
            JSONObject extensions = json != null ? json.optJSONObject("extensions") : null;
            JSONObject split = extensions != null
                    ? extensions.optJSONObject("aadiveer_split_payments") : null;
            return split != null && split.optBoolean("non_gst", false);
        } catch (Exception e) {
            return false;
        }
    }

    static String materialValue(JSONObject json) {
        try {
            JSONObject extensions = json != null ? json.optJSONObject("extensions") : null;
            JSONObject split = extensions != null
                    ? extensions.optJSONObject("aadiveer_split_payments") : null;
            String value = split != null ? split.optString("material", "") : "";
            // Surrounding whitespace is trimmed, and an absent value gives an empty string.
            return value != null ? value.trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static CartItem fromJson(JSONObject json) {
        CartItem item = new CartItem();
        item.key = json.optString("key");
        item.id = json.optInt("id");
        item.name = ApiClient.decode(json.optString("name"));
        item.quantity = json.optInt("quantity");
        item.nonGst = nonGstFlag(json);
        item.material = materialValue(json);
        JSONObject prices = json.optJSONObject("prices");
        if (prices != null) item.price = prices.optString("price", "0");
        JSONObject totals = json.optJSONObject("totals");
        if (totals != null) item.lineTotal = totals.optString("line_total", "");
        // This runs only when a totals object exists but line_total is missing or empty; with no
        // totals object, lineTotal stays "0". For example, price "1500" with quantity 2 gives
        // "3000". A price with a decimal point cannot be parsed as a long, so lineTotal then stays
        // empty.
        if (item.lineTotal == null || item.lineTotal.isEmpty()) {
            try {
                item.lineTotal = Long.toString(Long.parseLong(item.price) * item.quantity);
            } catch (Exception ignored) {}
        }
        JSONArray images = json.optJSONArray("images");
        if (images != null && images.length() > 0) {
            JSONObject image = images.optJSONObject(0);
            // The "thumbnail" field is preferred, then "src", then empty.
            if (image != null) item.thumb = image.optString("thumbnail", image.optString("src", ""));
        }
        return item;
    }
}
