/*
 * Feeds hand-written JSON to the fromJson parsers of Product, Cart, Category, Review and
 * SavedAddress and checks the fields they derive, along with the money formatters. The inputs
 * include HTML entities, tags, empty values and malformed entries. Each test fixes how the parser
 * cleans up or skips these.
 */
package com.eldevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueParsingTest {

    @Test
    public void productParsesGalleryPricesAndAttributes() throws Exception {
        // Entities in the name are decoded. A price of 75000 against a regular price of 100000
        // gives a 25% discount and ₹750. The srcset mixes width and 2x descriptors, and the second
        // attribute has no terms.
        Product p = Product.fromJson(new JSONObject("{\"id\":5,\"name\":\"Rod &amp; Cap\","
                + "\"prices\":{\"price\":\"75000\",\"regular_price\":\"100000\"},"
                + "\"images\":[{\"src\":\"full.jpg\",\"thumbnail\":\"t.jpg\",\"srcset\":\"a.jpg 300w, x.jpg 2x, b.jpg 768w, c.jpg 1024w\"},"
                + "{\"src\":\"g2.jpg\"}],"
                + "\"attributes\":[{\"name\":\"Rod Size\",\"terms\":[{\"name\":\"12 mm (Small)\"}]},{\"name\":\"Empty\",\"terms\":[]}],"
                + "\"average_rating\":\"4.5\",\"extensions\":{\"aadiveer_split_payments\":{\"non_gst\":true,\"material\":\" Steel \"}}}"));
        assertEquals("Rod & Cap", p.name);
        // For 500, the 768w entry is the smallest one at least that wide. For 2000 none is wide
        // enough, so the widest, 1024w, is used. The 2x entry plays no part in either case.
        assertEquals("b.jpg", p.sizedImage(500));
        assertEquals("c.jpg", p.sizedImage(2000));
        // Gallery index 1 is the second image. Index 7 is past the end and falls back to the first
        // image's src.
        assertEquals("g2.jpg", p.gallerySized(1, 500));
        assertEquals("full.jpg", p.gallerySized(7, 500));
        assertEquals(Arrays.asList("full.jpg", "g2.jpg"), p.gallery);
        // The attribute without terms is dropped, and attrTerm matches names case-sensitively.
        assertEquals(1, p.attributes.size());
        assertEquals("12 mm (Small)", p.attrTerm("Rod Size"));
        assertEquals("", p.attrTerm("rod size"));
        assertTrue(p.nonGst);
        // The material has its surrounding spaces trimmed.
        assertEquals("Steel", p.material);
        assertEquals(25, p.discountPct());
        assertEquals("₹750", p.displayPrice());
        // The regular price of 100000 becomes Rs.1,000/- in the M.R.P. form.
        assertEquals("Rs.750/- Only", p.displaySellingOnly());
        assertEquals("M.R.P.: Rs.1,000/-", p.displayMrp());
        assertEquals(4.5, p.averageRatingValue(), 0.0);

        // With no srcset, sizedImage returns src. Without prices the discount is 0, and an
        // unparseable rating reads as 0.0.
        Product bare = Product.fromJson(new JSONObject("{\"images\":[{\"src\":\"only.jpg\"}],\"average_rating\":\"n/a\"}"));
        assertEquals("only.jpg", bare.sizedImage(100));
        assertEquals(0, bare.discountPct());
        assertEquals(0.0, bare.averageRatingValue(), 0.0);
    }

    @Test
    public void moneyFormats() {
        // Minor units become rupees and paise with Indian grouping: 123456789 is 1234567.89,
        // grouped as 12,34,567.89. A minus sign is kept, and a value that already has a point is
        // kept as given. money drops a zero paise part, and an empty amount leaves only the symbol
        // and counts as zero.
        assertEquals("Rs.12,34,567.89/-", Product.rsFormat("123456789"));
        assertEquals("Rs.-5.50/-", Product.rsFormat("-550"));
        assertEquals("Rs.12.5/-", Product.rsFormat("12.5"));
        assertEquals("₹123.45", ApiClient.money("12345"));
        assertEquals("₹1,500", ApiClient.money("150000"));
        assertEquals("₹", ApiClient.money(""));
        assertTrue(ApiClient.isZeroAmount(""));
        assertFalse(ApiClient.isZeroAmount("12.50"));
    }

    @Test
    public void cartReadsItemsTotalsCouponsAndFirstRate() throws Exception {
        // Item A has an empty line_total, so it is computed as 1500 × 2 = 3000, and the "junk"
        // element is skipped. The empty coupon code is dropped, and only the first rate of the
        // first package is used.
        Cart cart = Cart.fromJson(new JSONObject("{\"items_count\":3,\"items\":["
                + "{\"key\":\"k1\",\"id\":5,\"name\":\"A\",\"quantity\":2,\"prices\":{\"price\":\"1500\"},\"totals\":{\"line_total\":\"\"},"
                + "\"images\":[{\"src\":\"a.jpg\"}]},"
                + "{\"key\":\"k2\",\"quantity\":1,\"prices\":{\"price\":\"1000\"},\"totals\":{\"line_total\":\"900\"}},\"junk\"],"
                + "\"totals\":{\"total_price\":\"4000\",\"tax_lines\":[{\"name\":\"CGST\",\"rate\":\"9%\",\"price\":\"180\"}]},"
                + "\"coupons\":[{\"code\":\"SAVE\"},{\"code\":\"\"}],\"payment_methods\":[\"cod\",\"razorpay\"],\"needs_shipping\":true,"
                + "\"shipping_rates\":[{\"shipping_rates\":[{\"name\":\"Flat\",\"price\":\"5000\"},{\"name\":\"Other\",\"price\":\"1\"}]}],"
                + "\"billing_address\":{\"first_name\":\"Asha\",\"city\":\"Chennai\"}}"));
        assertEquals(2, cart.items.size());
        assertEquals("3000", cart.items.get(0).lineTotal);
        assertEquals("a.jpg", cart.items.get(0).thumb);
        assertEquals("900", cart.items.get(1).lineTotal);
        assertEquals("4000", cart.totalPrice);
        // totals has no total_shipping, which reads as an empty string.
        assertEquals("", cart.totalShipping);
        assertEquals("CGST", cart.taxLines.get(0).name);
        assertEquals(Arrays.asList("SAVE"), cart.couponCodes);
        assertEquals(Arrays.asList("cod", "razorpay"), cart.paymentMethods);
        assertEquals("Flat", cart.shippingName);
        assertEquals("5000", cart.shippingPrice);
        assertEquals("Chennai", cart.billingAddress.city);
        // A reply without shipping_address leaves it null rather than empty.
        assertNull(cart.shippingAddress);
    }

    @Test
    public void categoryReviewAndAddressParse() throws Exception {
        // The entity is decoded, the image src is pulled out, and a missing parent reads as 0.
        Category c = Category.fromJson(new JSONObject("{\"id\":3,\"name\":\"Kitchen &amp; Dining\",\"image\":{\"src\":\"s.jpg\"}}"));
        assertEquals("Kitchen & Dining", c.name);
        assertEquals("s.jpg", c.image);
        assertEquals(0, c.parent);

        // The date keeps only its day part, and the review text has its HTML tags removed and its
        // entities decoded.
        Review r = Review.fromJson(new JSONObject("{\"id\":1,\"rating\":4,\"reviewer\":\"Asha\","
                + "\"date_created\":\"2026-01-02T10:00:00\",\"review\":\"<p>Good &amp; sturdy</p>\"}"));
        assertEquals("Asha", r.authorName);
        assertEquals("2026-01-02", r.date);
        assertEquals("Good & sturdy", r.text);

        // Names and a state alone leave the address empty; setting a city makes it non-empty. The
        // full name does not repeat a last name that the first name already ends with.
        SavedAddress a = SavedAddress.fromJson(new JSONObject("{\"first_name\":\"Jo Ann\",\"last_name\":\"Ann\",\"state\":\"TN\"}"));
        assertTrue(a.isEmpty());
        assertEquals("Jo Ann", a.fullName());
        a.city = "Chennai";
        assertFalse(a.isEmpty());
    }
}
