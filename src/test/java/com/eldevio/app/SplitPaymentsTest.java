/*
 * Plain JUnit tests of SplitPayments' cart rules: whether a cart has any, or only, non-GST items,
 * and whether cash on delivery, its notice and codTrustVisible hold for a given list of enabled
 * payment methods.
 */
package com.eldevio.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SplitPaymentsTest {

    private static CartItem item(boolean nonGst) {
        CartItem i = new CartItem();
        i.nonGst = nonGst;
        return i;
    }

    @Test
    public void nonGstItemsHideCashOnDelivery() {
        List<CartItem> gst = Arrays.asList(item(false), item(false));
        List<CartItem> mixed = Arrays.asList(item(false), item(true));
        List<CartItem> nonGst = Arrays.asList(item(true), item(true));
        List<String> cod = Arrays.asList("razorpay", "cod");

        assertFalse(SplitPayments.hasNonGst(gst));
        assertTrue(SplitPayments.hasNonGst(mixed));
        assertFalse(SplitPayments.onlyNonGst(mixed));
        assertTrue(SplitPayments.onlyNonGst(nonGst));
        // An empty cart does not count as only non-GST.
        assertFalse(SplitPayments.onlyNonGst(Collections.<CartItem>emptyList()));

        assertTrue(SplitPayments.codVisible(gst, cod));
        // A null method list is treated as cash on delivery being available.
        assertTrue(SplitPayments.codVisible(gst, null));
        assertFalse(SplitPayments.codVisible(gst, Arrays.asList("razorpay")));
        // One non-GST item hides cash on delivery but shows the notice, and codTrustVisible turns
        // false with it.
        assertFalse(SplitPayments.codVisible(mixed, cod));
        assertTrue(SplitPayments.codNoticeVisible(mixed, cod));
        assertFalse(SplitPayments.codTrustVisible(mixed, cod));
        assertTrue(SplitPayments.codTrustVisible(gst, cod));
    }
}
