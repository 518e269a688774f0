/*
 * Checks DeliveryEstimate's pincode rule and the dispatch and delivery dates it derives from a
 * given day, including a range that crosses into a new year.
 */
package com.eldevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class DeliveryEstimateTest {

    /**
     * Parses the given day at 23:30 in the +05:30 offset.
     */
    private static Date ist(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.ENGLISH).parse(day + " 23:30 +0530");
    }

    @Test
    public void pincodesAndDateRanges() throws Exception {
        // A pincode is valid with spaces around it, but not with a leading zero, five digits, a
        // letter, or null.
        assertTrue(DeliveryEstimate.isValidPincode(" 600001 "));
        assertFalse(DeliveryEstimate.isValidPincode("060001"));
        assertFalse(DeliveryEstimate.isValidPincode("60001"));
        assertFalse(DeliveryEstimate.isValidPincode("60000a"));
        assertFalse(DeliveryEstimate.isValidPincode(null));

        // From 10 Jun, dispatch is by 12 Jun and delivery runs from 16 to 19 Jun, 6 to 9 days
        // later. From 24 Dec the same offsets cross into the next year, so both ends of the range
        // show their year.
        assertEquals("Dispatch by 12 Jun", DeliveryEstimate.dispatchText(ist("2026-06-10")));
        assertEquals("16 Jun – 19 Jun", DeliveryEstimate.deliveryRange(ist("2026-06-10")));
        assertEquals("30 Dec 2026 – 2 Jan 2027", DeliveryEstimate.deliveryRange(ist("2026-12-24")));
    }
}
