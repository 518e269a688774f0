/*
 * One order as the app shows it and as the tax invoice prints it. Amounts are minor-unit strings,
 * as the Store API sends them. fromJson reads the Store API order reply; ApiClient.fetchMyOrdersBulk
 * and fetchTracking fill the same fields from the site's tracking routes. A missing key, or a JSON
 * null, leaves a field empty.
 */
package com.eldevio.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class OrderInfo {
    public int id;
    public String number = "", status = "", date = "";
    public String total = "", subtotal = "", tax = "", shipping = "", discountTotal = "";
    public String paymentMethodCode = "", paymentMethod = "", transactionId = "";
    public String courierName = "", trackingNumber = "", trackingUrl = "", customerNote = "";
    public String custName = "", addr1 = "", addr2 = "", city = "", state = "", postcode = "", phone = "";
    public String billingEmail = "", billingGstin = "";
    public String shipName = "", shipAddr1 = "", shipAddr2 = "", shipCity = "", shipState = "", shipPostcode = "";
    /**
     * Order-level non-GST flags; nonGstFlagsKnown is false when the source did not send them.
     */
    public boolean hasNonGst, onlyNonGst, nonGstFlagsKnown;
    public List<TaxLine> taxLines = new ArrayList<>();
    public List<String> couponCodes = new ArrayList<>();
    public List<OrderLine> lines = new ArrayList<>();

    /**
     * One ordered item. nonGstKnown tells an explicit false apart from a missing flag.
     */
    static class OrderLine {
        public String name = "", total = "", subtotal = "", sku = "", image = "";
        public int quantity;
        public boolean nonGst, nonGstKnown;
    }

    /** The gateway title when it is not blank, else a name for the method code. */
    static String displayPaymentMethod(String title, String code) {
        if (title != null && !title.trim().isEmpty()) return title.trim();
        if ("cod".equals(code)) return "Cash on Delivery";
        return code == null ? "" : code;
    }

    /** Reads the Store API order reply (order/{id}). */
    static OrderInfo fromJson(JSONObject json) {
        OrderInfo o = new OrderInfo();
        o.id = json.optInt("id", 0);
        o.number = ApiClient.firstNonEmpty(json, "number");
        o.status = ApiClient.firstNonEmpty(json, "status");
        o.date = ApiClient.firstNonEmpty(json, "date_created");
        o.paymentMethodCode = ApiClient.firstNonEmpty(json, "payment_method");
        o.paymentMethod = displayPaymentMethod(ApiClient.firstNonEmpty(json, "payment_method_title"), o.paymentMethodCode);
        o.transactionId = ApiClient.firstNonEmpty(json, "transaction_id");
        o.customerNote = ApiClient.firstNonEmpty(json, "customer_note");

        JSONObject totals = json.optJSONObject("totals");
        if (totals != null) {
            o.total = ApiClient.minorString(totals, "total_price");
            o.subtotal = ApiClient.minorString(totals, "subtotal");
            o.tax = ApiClient.minorString(totals, "total_tax");
            o.shipping = ApiClient.minorString(totals, "total_shipping");
            o.discountTotal = ApiClient.minorString(totals, "total_discount");
        }
        // Tax lines, coupons and addresses have the cart's shapes.
        Cart cart = Cart.fromJson(json);
        o.taxLines = cart.taxLines;
        o.couponCodes = cart.couponCodes;
        SavedAddress b = cart.billingAddress;
        if (b != null) {
            o.custName = b.fullName();
            o.addr1 = b.address1; o.addr2 = b.address2; o.city = b.city; o.state = b.state;
            o.postcode = b.postcode; o.phone = b.phone; o.billingEmail = b.email;
        }
        SavedAddress s = cart.shippingAddress;
        if (s != null) {
            o.shipName = s.fullName();
            o.shipAddr1 = s.address1; o.shipAddr2 = s.address2; o.shipCity = s.city;
            o.shipState = s.state; o.shipPostcode = s.postcode;
        }

        JSONArray items = json.optJSONArray("items");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject li = items.optJSONObject(i);
            if (li == null) continue;
            OrderLine line = new OrderLine();
            line.name = ApiClient.decode(ApiClient.firstNonEmpty(li, "name"));
            line.quantity = li.optInt("quantity", 0);
            line.sku = ApiClient.decode(ApiClient.firstNonEmpty(li, "sku"));
            JSONObject lt = li.optJSONObject("totals");
            line.subtotal = ApiClient.minorString(lt, "line_subtotal");
            line.total = ApiClient.minorString(lt, "line_total");
            JSONArray images = li.optJSONArray("images");
            JSONObject image = images == null ? null : images.optJSONObject(0);
            if (image != null) line.image = image.optString("thumbnail", image.optString("src", ""));
            JSONObject ext = li.optJSONObject("extensions");
            JSONObject split = ext == null ? null : ext.optJSONObject("aadiveer_split_payments");
            if (split != null && split.has("non_gst")) { line.nonGst = CartItem.nonGstFlag(li); line.nonGstKnown = true; }
            o.lines.add(line);
        }
        return o;
    }
}
