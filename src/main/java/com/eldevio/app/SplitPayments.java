/*
 * Decides from the cart's non-GST flags which payment options checkout shows. Cash on delivery,
 * its notice and its trust badge are all derived from codVisible.
 */
package com.eldevio.app;

import java.util.List;

final class SplitPayments {
    private SplitPayments() {}

    /**
     * A null list or a null item never counts as non-GST.
     */
    static boolean hasNonGst(List<CartItem> items) {
        if (items == null) return false;
        for (CartItem item : items) {
            if (item != null && item.nonGst) return true;
        }
        return false;
    }

    /**
     * An empty list or any null item gives false.
     */
    static boolean onlyNonGst(List<CartItem> items) {
        if (items == null || items.isEmpty()) return false;
        for (CartItem item : items) {
            if (item == null || !item.nonGst) return false;
        }
        return true;
    }

    /**
     * Any non-GST item hides COD. Otherwise COD shows when no method list is given or when the
     * list contains "cod".
     */
    static boolean codVisible(List<CartItem> items, List<String> methods) {
        if (hasNonGst(items)) return false;
        return methods == null || methods.isEmpty() || methods.contains("cod");
    }

    /**
     * The notice and the trust badge are exact opposites, so exactly one of them is shown.
     */
    static boolean codNoticeVisible(List<CartItem> items, List<String> methods) {
        return !codVisible(items, methods);
    }

    static boolean codTrustVisible(List<CartItem> items, List<String> methods) {
        return codVisible(items, methods);
    }
}
