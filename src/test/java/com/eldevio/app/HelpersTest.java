/*
 * Runs as plain JUnit with no Android runtime and pins the outputs of AmountInWords.convert and of
 * ApiClient's static name and courier-link helpers for fixed inputs.
 */
package com.eldevio.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpersTest {

    @Test
    public void spellsRupeesAndPaiseInIndianGrouping() {
        assertEquals("One Hundred Seventy Seven Rupees Only", AmountInWords.convert("177"));
        // The third decimal is not simply dropped: 177.505 is expected to give Fifty One Paise,
        // not Fifty.
        assertEquals("One Hundred Seventy Seven Rupees and Fifty One Paise Only", AmountInWords.convert("177.505"));
        assertEquals("One Rupee and One Paisa Only", AmountInWords.convert("1.01"));
        // Indian grouping: 1234567 splits into 12 lakh, 34 thousand and 567, and 10000567 splits
        // into 1 crore and 567, with the zero groups left out.
        assertEquals("Twelve Lakh Thirty Four Thousand Five Hundred Sixty Seven Rupees Only", AmountInWords.convert("1234567"));
        assertEquals("One Crore Five Hundred Sixty Seven Rupees Only", AmountInWords.convert("10000567"));
        assertEquals("Minus Twenty Rupees Only", AmountInWords.convert("-20"));
        // Text that is not a number gives zero instead of an exception.
        assertEquals("Zero Rupees Only", AmountInWords.convert("abc"));
    }

    @Test
    public void namesAndCourierLinks() {
        assertEquals("Jo Ann", ApiClient.joinName("Jo Ann", "Ann"));
        assertEquals("Jo Lee", ApiClient.joinName("Lee", "Jo Lee"));
        assertEquals("Jo Lee", ApiClient.joinName("Jo", " Lee "));
        // An adjacent repeated word is dropped regardless of case, while dedupeName below keeps a
        // repeat that is not adjacent.
        assertEquals("Jo Lee", ApiClient.joinName("", "Jo jo Lee"));
        assertEquals("Jo Lee Jo", ApiClient.dedupeName("Jo Lee Jo"));

        // The URL passed in is not always used: one courier always gets a fixed home page, and
        // another keeps the URL it is given.
        assertEquals("https://www.delhivery.com/", ApiClient.courierTrackingUrl("Delhivery", "1", "https://x/1"));
        assertEquals("https://t.example/1", ApiClient.courierTrackingUrl("Shadowfax", "1", "https://t.example/1"));
        assertEquals("https://www.xpressbees.com/shipment/tracking?awb=A+1", ApiClient.courierTrackingUrl("XpressBees", "A 1", ""));
        assertEquals("https://tracker.shadowfax.in/#/awb/77", ApiClient.courierTrackingUrl("Shadowfax", "77", null));
        // An unknown courier, or an empty tracking number, gives an empty string.
        assertEquals("", ApiClient.courierTrackingUrl("Unknown", "77", null));
        assertEquals("", ApiClient.courierTrackingUrl("Amazon", "", null));
    }
}
