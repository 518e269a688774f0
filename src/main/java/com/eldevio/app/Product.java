/*
 * Turns one JSON product row from the store API into a Product and derives the values the screens
 * show from it. fromJson fills every field and falls back to a default when a key is absent. It
 * keeps the gallery and gallery srcset lists at the same index for each image. The sizing helpers
 * pass a srcset to pickSrcset, with a plain image URL as the fallback. The price helpers parse the
 * stored price strings as whole numbers, either through ApiClient.money or through rsFormat's own
 * grouping.
 */
package com.eldevio.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Product parsed from a store API row, with display-size image picking and price formatting.
class Product {
    public int id;
    /**
     * Prices stay as the API's strings. discountPct, rsFormat and VariantGroups.priceMinor parse
     * them as whole numbers, so a decimal or empty string goes to their fallback paths.
     */
    public String name = "", slug = "", price = "0", regularPrice = "", salePrice = "";
    public String material = "";
    public String thumb = "", image = "";
    public List<String> gallery = new ArrayList<>();
    // srcset strings (resized variants) — picked per display size via pickSrcset
    public String imageSrcset = "";
    public List<String> gallerySrcsets = new ArrayList<>();
    public String shortDescription = "", description = "", sku = "", permalink = "";
    public boolean onSale, nonGst, inStock;
    public String averageRating = "0";
    public int reviewCount = 0;
    public List<String> categoryNames = new ArrayList<>();
    public List<Integer> categoryIds = new ArrayList<>();
    public List<Attr> attributes = new ArrayList<>();

    /**
     * One named attribute and its term names. Instances built by fromJson always have a non-empty
     * name and at least one term.
     */
    static class Attr {
        public String name = "", taxonomy = "";
        public List<String> terms = new ArrayList<>();
        /**
         * Joins the terms in list order, for example ["Steel", "Iron"] becomes "Steel, Iron".
         */
        public String termString() {
            StringBuilder sb = new StringBuilder();
            for (String t : terms) { if (sb.length() > 0) sb.append(", "); sb.append(t); }
            return sb.toString();
        }
        public String firstTerm() { return terms.isEmpty() ? "" : terms.get(0); }
    }

    // Image srcset ("url 300w, url2 800w, ...") pick by display size.
    // Returns smallest variant >= widthPx, else the largest, else fallback.
    public static String pickSrcset(String srcset, int widthPx, String fallback) {
        if (srcset == null || srcset.isEmpty()) return fallback;
        // bestW starts at MAX_VALUE and largestW at -1, so any parsed width replaces them on first
        // sight.
        String best = null, largest = null; int bestW = Integer.MAX_VALUE, largestW = -1;
        for (String part : srcset.split(",")) {
            // Each entry should read "url NNNw". Entries with no descriptor or a non-"w"
            // descriptor such as "2x" are skipped.
            String[] bits = part.trim().split("\\s+");
            if (bits.length < 2 || !bits[1].endsWith("w")) continue;
            int w;
            // Drops the trailing "w" and parses the rest. A non-numeric width skips the entry
            // instead of failing the whole pick.
            try { w = Integer.parseInt(bits[1].substring(0, bits[1].length() - 1)); }
            catch (Exception e) { continue; }
            if (w > largestW) { largestW = w; largest = bits[0]; }
            // The strict comparisons keep the first entry when two entries share a width. For
            // example, "a 300w, b 768w, c 1024w" with widthPx 500 gives b, and with widthPx 2000
            // gives c through the largest branch.
            if (w >= widthPx && w < bestW) { bestW = w; best = bits[0]; }
        }
        if (best != null) return best;
        if (largest != null) return largest;
        return fallback;
    }

    /**
     * The fallback is used only when the srcset yields no usable entry. It is the thumbnail for
     * widths up to 300 and the full image for larger widths.
     */
    public String sizedImage(int widthPx) { return pickSrcset(imageSrcset, widthPx, widthPx <= 300 ? thumb : image); }
    public String gallerySized(int index, int widthPx) {
        // An index past the gallery falls back to the main image with an empty srcset, so
        // pickSrcset returns that image directly.
        String fallback = index < gallery.size() ? gallery.get(index) : image;
        String srcset = index < gallerySrcsets.size() ? gallerySrcsets.get(index) : "";
        return pickSrcset(srcset, widthPx, fallback);
    }

    /**
     * Uses an exact, case-sensitive name match on the first such attribute and returns that
     * attribute's first term. It returns "" when the attribute is absent.
     */
    public String attrTerm(String name) {
        for (Attr a : attributes) if (a.name.equals(name)) return a.firstTerm();
        return "";
    }

    public int discountPct() {
        try {
            // Compares regularPrice with the current price, not salePrice. For example, reg 1000
            // and price 750 give round(25.0) = 25. Any parse failure, such as an empty
            // regularPrice, returns 0.
            long reg = Long.parseLong(regularPrice), sale = Long.parseLong(price);
            if (reg > sale && reg > 0) return (int) Math.round(((double) (reg - sale) * 100) / reg);
        } catch (Exception e) {}
        return 0;
    }

    public static Product fromJson(JSONObject row) {
        Product p = new Product();
        p.id = row.optInt("id");
        p.name = ApiClient.decode(row.optString("name"));
        p.slug = row.optString("slug");
        p.sku = ApiClient.decode(row.optString("sku"));
        p.permalink = row.optString("permalink", "");
        p.onSale = row.optBoolean("on_sale");
        // Both flags come from CartItem helpers that read the same row.
        p.nonGst = CartItem.nonGstFlag(row);
        p.material = CartItem.materialValue(row);
        p.inStock = row.optBoolean("is_in_stock");
        p.averageRating = row.optString("average_rating", "0");
        p.reviewCount = row.optInt("review_count", 0);
        JSONObject prices = row.optJSONObject("prices");
        // Without a prices object, price stays "0" and the other two stay empty, so discountPct
        // gives 0.
        if (prices != null) {
            p.price = prices.optString("price", "0");
            p.regularPrice = prices.optString("regular_price", "");
            p.salePrice = prices.optString("sale_price", "");
        }
        JSONArray images = row.optJSONArray("images");
        if (images != null) for (int i = 0; i < images.length(); i++) {
            JSONObject img = images.optJSONObject(i);
            if (img == null) continue;
            String src = img.optString("src", "");
            String thumb = img.optString("thumbnail", "");
            String set = img.optString("srcset", "");
            // Only the first image sets image, imageSrcset and thumb, and thumb falls back to src
            // when there is no thumbnail. That image is also added to the gallery, so gallery
            // index 0 is the main image.
            if (i == 0) { p.image = src; p.thumb = thumb.isEmpty() ? src : thumb; p.imageSrcset = set; }
            // Each image adds one entry to both lists, even when its srcset is empty, and null
            // entries are skipped in both. This keeps gallerySized's index valid across the two
            // lists.
            p.gallery.add(src.isEmpty() ? thumb : src);
            p.gallerySrcsets.add(set);
        }
        p.shortDescription = row.optString("short_description", "");
        p.description = row.optString("description", "");
        JSONArray cats = row.optJSONArray("categories");
        // Names and ids are added together, so the same index refers to the same category.
        if (cats != null) for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.optJSONObject(i);
            if (c == null) continue;
            p.categoryNames.add(ApiClient.decode(c.optString("name")));
            p.categoryIds.add(c.optInt("id"));
        }
        JSONArray attrs = row.optJSONArray("attributes");
        if (attrs != null) for (int i = 0; i < attrs.length(); i++) {
            JSONObject a = attrs.optJSONObject(i);
            if (a == null) continue;
            Attr av = new Attr();
            av.name = ApiClient.decode(a.optString("name"));
            av.taxonomy = a.optString("taxonomy", "");
            JSONArray terms = a.optJSONArray("terms");
            if (terms != null) for (int t = 0; t < terms.length(); t++) {
                JSONObject term = terms.optJSONObject(t);
                if (term != null) av.terms.add(ApiClient.decode(term.optString("name")));
            }
            // Attributes without a name or without any term are dropped.
            if (!av.name.isEmpty() && !av.terms.isEmpty()) p.attributes.add(av);
        }
        return p;
    }

    public String displayPrice() { return ApiClient.money(price); }
    public String displayRegular() { return ApiClient.money(regularPrice); }

    // Indian format: "650000" paise -> "Rs.6,500/-", decimals shown only when
    // fractional.
    public static String rsFormat(String paiseStr) {
        // Input that is not an integer, such as "" or "12.5", reaches the catch and is wrapped
        // unchanged, for example "Rs./-".
        try {
            long paise = Long.parseLong(paiseStr);
            // r is whole rupees and p is the paise remainder. Cents print only when p is non-zero.
            long r = paise / 100, p = Math.abs(paise % 100);
            String s = Long.toString(Math.abs(r));
            // For example, 123456789 paise gives r = 1234567 and s = "1234567", so last3 = "567"
            // and rest = "1234". The loop adds ",34" and leaves "12", so the result is
            // "Rs.12,34,567.89/-".
            if (s.length() > 3) {                       // Indian 3-2-2 grouping
                String last3 = s.substring(s.length() - 3), rest = s.substring(0, s.length() - 3);
                StringBuilder b = new StringBuilder();
                while (rest.length() > 2) {
                    b.insert(0, "," + rest.substring(rest.length() - 2));
                    rest = rest.substring(0, rest.length() - 2);
                }
                s = rest + b.toString() + "," + last3;
            }
            String out = "Rs." + (r < 0 ? "-" : "") + s;
            if (p != 0) out += "." + String.format("%02d", p);
            return out + "/-";
        } catch (Exception e) { return "Rs." + paiseStr + "/-"; }
    }
    /**
     * The selling price uses price, while the M.R.P. line below uses regularPrice.
     */
    public String displaySellingOnly() { return rsFormat(price) + " Only"; }
    public String displayMrp() { return "M.R.P.: " + rsFormat(regularPrice); }

    // Rating: numeric value of the rating string, 0 when unparsable.
    public double averageRatingValue() { try { return Double.parseDouble(averageRating); } catch (Exception e) { return 0; } }
}
