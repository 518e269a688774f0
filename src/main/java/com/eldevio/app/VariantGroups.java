/*
 * Groups products into families of variants that differ only in their size or variant attribute.
 * compute builds groups keyed by a strict family key. It keeps only groups of two or more members
 * whose chip labels are all distinct, sorted by price. groupFor finds a product's group by
 * recomputing every group, and chipLabel, sectionLabel and hintText produce the selector text.
 */
package com.eldevio.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Size-variant grouping of products into families of sibling variants. */
class VariantGroups {
    // Checked in this order; the first attribute present wins.
    private static final String[] VARIANT_ATTRS =
            {"Select Your Variant", "Rod Size", "Set Of", "Paneer Maker Sizes"};

    // [attr, value] of the first variant-size attribute present, else null.
    static String[] variantAttr(Product p) {
        // For example, a product with both "Rod Size" and "Set Of" is grouped by "Rod Size".
        for (String attr : VARIANT_ATTRS) {
            String v = p.attrTerm(attr);
            if (!v.isEmpty()) return new String[]{attr, v};
        }
        return null;
    }

    // An "All In One" bundle is its own product, never a family sibling.
    private static boolean isAllInOne(Product p) {
        // The check is a case-sensitive substring match on the name and on each category name.
        if (p.name != null && p.name.contains("All In One")) return true;
        for (String c : p.categoryNames) if (c.contains("All In One")) return true;
        return false;
    }

    private static final Pattern WITH_WORDS = Pattern.compile("\\s+with (steamer plate|mini idli|lid)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLATE_SUFFIX = Pattern.compile("\\s*-\\s*\\d+\\s*(plates?|plate)\\b.*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern ML_SUFFIX = Pattern.compile("\\s*-\\s*\\d+\\s*ml\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern IDLI_SUFFIX = Pattern.compile("\\s*-\\s*\\d+\\s*idlies\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLUS_STEAMER = Pattern.compile("\\s*\\+\\s*1 steamer plate", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLUS_MINI = Pattern.compile("\\s*\\+\\s*1 mini idli plates?", Pattern.CASE_INSENSITIVE);

    // Strip a trailing "with X" / "- N plates" / "- NNml" / "- 12 Idlies" so
    // steamer/lid/capacity variants of the SAME model fuse into one group.
    private static String modelStem(Product p) {
        // A missing "Model Name" gives "", so all such products share an empty stem.
        String m = p.attrTerm("Model Name");
        // The order matters. "Idli Maker with Lid - 4 Plates" loses " with Lid" first, then " - 4
        // Plates", leaving "idli maker".
        m = WITH_WORDS.matcher(m).replaceAll("");
        m = PLATE_SUFFIX.matcher(m).replaceAll("");
        m = ML_SUFFIX.matcher(m).replaceAll("");
        m = IDLI_SUFFIX.matcher(m).replaceAll("");
        return m.trim().toLowerCase();
    }

    private static String normPlates(Product p) {
        String s = p.attrTerm("Number Of Plates");
        // For example, "4 Plates + 1 Steamer Plate" becomes "4 plates".
        s = PLUS_STEAMER.matcher(s).replaceAll("");
        s = PLUS_MINI.matcher(s).replaceAll("");
        return s.trim().toLowerCase();
    }

    // comma-joined lowercased terms of an attribute (any product)
    private static String joinTerms(Product p, String attrName) {
        // Unlike attrTerm, this keeps every term in order, so two products match only when their
        // full term lists match.
        for (Product.Attr a : p.attributes) {
            if (a.name.equals(attrName)) return a.termString().toLowerCase();
        }
        return "";
    }

    // STRICT family id: same model stem + same quantity (Select Your Variant
    // only) + EVERY traits axis.
    private static String familyKey(Product p, String attr) {
        // The key has the form attr||stem||plates||trait1||…||trait7||. A difference in any trait
        // puts two products in separate families.
        StringBuilder b = new StringBuilder();
        b.append(attr).append("||").append(modelStem(p)).append("||");
        // The plates segment is filled only for "Select Your Variant". For the other attributes it
        // stays empty.
        if ("Select Your Variant".equals(attr)) b.append(normPlates(p));
        b.append("||");
        String[] traits = {"Brand","Material","Compatible With","Dishwasher Safe",
                "Dimensions","Handi Capacity","Included Components"};
        for (String t : traits) b.append(joinTerms(p, t)).append("||");
        return b.toString();
    }

    /**
     * members holds the family's products, and label is the selector heading from sectionLabel.
     */
    static class Group { public String attrName; public String label; public List<Product> members = new ArrayList<>(); }

    // All qualifying groups over a product list: group by familyKey, drop
    // size == 1, drop groups with a duplicate label, sort members by price ascending.
    static List<Group> compute(List<Product> products) {
        Map<String, Group> map = new HashMap<>();
        for (Product p : products) {
            if (isAllInOne(p)) continue;
            String[] variant = variantAttr(p);
            if (variant == null) continue;
            String key = familyKey(p, variant[0]);
            Group g = map.get(key);
            // The attribute and label come from the first member. Every later member has the same
            // attribute, because the key starts with it.
            if (g == null) { g = new Group(); g.attrName = variant[0]; g.label = sectionLabel(variant[0]); map.put(key, g); }
            g.members.add(p);
        }
        List<Group> out = new ArrayList<>();
        for (Group g : map.values()) {
            // A single product has no siblings to offer.
            if (g.members.size() < 2) continue;
            Set<String> labels = new HashSet<>();
            for (Product p : g.members) labels.add(chipLabel(p));
            // Two members with the same chip label could not be told apart, so the whole group is
            // dropped.
            if (labels.size() != g.members.size()) continue; // duplicate label -> skip
            // Products whose price fails to parse count as 0 and sort first. Collections.sort is
            // stable, so equal prices keep insertion order. Group order follows HashMap iteration
            // and is unspecified.
            Collections.sort(g.members, new Comparator<Product>() {
                public int compare(Product a, Product b) {
                    long x = priceMinor(a), y = priceMinor(b);
                    return x < y ? -1 : (x == y ? 0 : 1);
                }
            });
            out.add(g);
        }
        return out;
    }

    // The group containing the product, or null when it belongs to none.
    static Group groupFor(Product product, List<Product> all) {
        // Rebuilds every group on each call and matches by id, so the cost grows with the whole
        // list.
        if (product == null || all == null) return null;
        for (Group g : compute(all)) {
            for (Product p : g.members) if (p.id == product.id) return g;
        }
        return null;
    }

    // The differentiating part of the variant value; for rod sizes, the text in parentheses.
    static String chipLabel(Product p) {
        // Products without a variant attribute get "".
        String[] variant = variantAttr(p);
        if (variant == null) return "";
        String val = variant[1];
        if ("Rod Size".equals(variant[0])) {
            // For example, Rod Size "12 mm (Small)" gives "Small". A value with no parentheses is
            // returned whole.
            Matcher pm = PAREN.matcher(val);
            if (pm.find()) return pm.group(1);
        }
        return val;
    }
    /**
     * Captures the text inside the first pair of parentheses.
     */
    private static final Pattern PAREN = Pattern.compile("\\(([^)]+)\\)");

    static String sectionLabel(String attr) {
        if ("Rod Size".equals(attr)) return "Select Rod Size";
        if ("Paneer Maker Sizes".equals(attr)) return "Select Size";
        if ("Set Of".equals(attr)) return "Select Set";
        // "Select Your Variant", and any other attribute, gets the generic heading.
        return "Select Variant";
    }

    static String hintText(Group g) {
        boolean size = "Rod Size".equals(g.attrName) || "Paneer Maker Sizes".equals(g.attrName)
                || "Set Of".equals(g.attrName);
        // For example, three Rod Size members give "3 sizes", and three "Select Your Variant"
        // members give "3 variants".
        return g.members.size() + (size ? " sizes" : " variants");
    }

    /**
     * An empty or decimal price returns 0.
     */
    static long priceMinor(Product p) { try { return Long.parseLong(p.price); } catch (Exception e) { return 0; } }
}
