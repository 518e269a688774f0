/*
 * Builds a cart snapshot from a cart JSON object. It copies line items, the totals block with its
 * tax lines, coupon codes, payment method names, the shipping flag, the first shipping rate, and
 * the billing and shipping addresses. Money values stay as the strings the JSON holds. Every read
 * uses the opt accessors, so missing keys leave the field defaults listed here.
 */
package com.eldevio.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Cart {
    /**
     * Read from "items_count" and kept apart from items.size(); it is not checked against the
     * parsed items.
     */
    public int count;
    public List<CartItem> items = new ArrayList<>();
    /**
     * These totals default to "0" when the totals block or key is missing; totalShipping instead
     * defaults to empty.
     */
    public String totalPrice = "0";
    public String totalItems = "0";
    public String totalTax = "0";
    public String totalDiscount = "0";
    public String totalShipping = "";
    public List<TaxLine> taxLines = new ArrayList<>();
    public List<String> couponCodes = new ArrayList<>();
    public List<String> paymentMethods = new ArrayList<>();
    public boolean needsShipping;
    public String shippingName = "";
    public String shippingPrice = "";
    /**
     * Both addresses stay null when the JSON has no matching object.
     */
    public SavedAddress billingAddress;
    public SavedAddress shippingAddress;

    public static Cart fromJson(JSONObject json) {
        Cart cart = new Cart();
        cart.count = json.optInt("items_count");
        JSONArray itemArray = json.optJSONArray("items");
        if (itemArray != null) {
            for (int index = 0; index < itemArray.length(); index++) {
                JSONObject obj = itemArray.optJSONObject(index);
                // Non-object elements in the items array are skipped rather than parsed.
                if (obj != null) cart.items.add(CartItem.fromJson(obj));
            }
        }
        JSONObject totals = json.optJSONObject("totals");
        if (totals != null) {
            cart.totalPrice = totals.optString("total_price", "0");
            cart.totalItems = totals.optString("total_items", "0");
            cart.totalTax = totals.optString("total_tax", "0");
            cart.totalDiscount = totals.optString("total_discount", "0");
            cart.totalShipping = totals.optString("total_shipping", "");
            JSONArray taxArray = totals.optJSONArray("tax_lines");
            if (taxArray != null) {
                for (int index = 0; index < taxArray.length(); index++) {
                    JSONObject obj = taxArray.optJSONObject(index);
                    if (obj == null) continue;
                    TaxLine tax = new TaxLine();
                    tax.name = obj.optString("name", "");
                    tax.rate = obj.optString("rate", "");
                    tax.price = obj.optString("price", "0");
                    cart.taxLines.add(tax);
                }
            }
        }
        JSONArray couponArray = json.optJSONArray("coupons");
        if (couponArray != null) {
            for (int index = 0; index < couponArray.length(); index++) {
                JSONObject obj = couponArray.optJSONObject(index);
                if (obj == null) continue;
                String code = obj.optString("code", "");
                // Coupons with no code or an empty code are not kept.
                if (!code.isEmpty()) cart.couponCodes.add(code);
            }
        }
        JSONArray paymentArray = json.optJSONArray("payment_methods");
        if (paymentArray != null) {
            for (int index = 0; index < paymentArray.length(); index++) {
                cart.paymentMethods.add(paymentArray.optString(index));
            }
        }
        cart.needsShipping = json.optBoolean("needs_shipping");
        JSONArray shippingArray = json.optJSONArray("shipping_rates");
        // Only the first rate of the first shipping package is read; any other packages or rates
        // are ignored, and the name and price stay empty when there is none.
        if (shippingArray != null && shippingArray.length() > 0) {
            JSONObject firstPackage = shippingArray.optJSONObject(0);
            JSONArray packageRates = firstPackage != null ? firstPackage.optJSONArray("shipping_rates") : null;
            if (packageRates != null && packageRates.length() > 0) {
                JSONObject rate = packageRates.optJSONObject(0);
                cart.shippingName = rate.optString("name", "");
                cart.shippingPrice = rate.optString("price", "");
            }
        }
        JSONObject billingJson = json.optJSONObject("billing_address");
        if (billingJson != null) cart.billingAddress = SavedAddress.fromJson(billingJson);
        JSONObject shippingJson = json.optJSONObject("shipping_address");
        if (shippingJson != null) cart.shippingAddress = SavedAddress.fromJson(shippingJson);
        return cart;
    }
}
