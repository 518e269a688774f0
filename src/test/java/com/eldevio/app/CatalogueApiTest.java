/*
 * Reads the catalogue through ApiClient under Robolectric: product pages and categories, one
 * product and an unknown one, the category list, reels and product reviews. The checks cover
 * parsed fields, derived values such as the discount and the image size, and exact error texts.
 */
package com.eldevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Catalogue jobs through ApiClient against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueApiTest {
    private final ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());

    @Test
    public void browsesPagesAndCategoriesOfProducts() throws Exception {
        // Page 1, with two products per page, starts with the tawa at ₹899 and a 25% discount.
        // Asking for a 500-wide image picks the 768 variant, the smallest one at least that wide,
        // as the parsing test shows.
        List<Product> page = api.products("per_page=2&page=1");
        assertEquals(2, page.size());
        Product tawa = page.get(0);
        assertEquals("Iron Dosa Tawa", tawa.name);
        assertEquals("₹899", tawa.displayPrice());
        assertEquals(25, tawa.discountPct());
        assertTrue(tawa.sizedImage(500).endsWith("/wp-content/uploads/tawa-768x768.jpg"));
        assertEquals(4.5, tawa.averageRatingValue(), 0.0);
        assertEquals("Roti Rolling Pin", api.products("per_page=2&page=2").get(0).name);
        // Category 11 holds four products, which VariantGroups folds into a single group.
        List<Product> pins = api.products("category=11&per_page=20");
        assertEquals(4, pins.size());
        assertEquals(1, VariantGroups.compute(pins).size());
    }

    @Test
    public void readsOneProductAndRefusesAnUnknownOne() throws Exception {
        // Product 106 is flagged non-GST and carries its material. An unknown id throws, with the
        // HTTP status and the API's message in the text.
        Product diya = api.product(106);
        assertTrue(diya.nonGst);
        assertEquals("Brass", diya.material);
        try {
            api.product(999);
            fail();
        } catch (Exception e) {
            assertEquals("Product failed (404): Invalid product ID.", e.getMessage());
        }
    }

    @Test
    public void listsCategories() throws Exception {
        // The categories keep the order in which the site sends them; one without an image gets an
        // empty string.
        List<Category> categories = api.categories();
        assertEquals(4, categories.size());
        assertEquals("Pooja & Festive", categories.get(2).name);
        assertEquals(4, categories.get(1).count);
        assertEquals(10, categories.get(1).parent);
        assertEquals("", categories.get(3).image);
    }

    @Test
    public void reelsDropEntriesWithoutVideoAndDerivePosters() throws Exception {
        // Entries without a video are dropped, leaving two. The second reel's poster is built on
        // SITE under uploads/reels, and the reel links to product 102, which can be added to the
        // cart.
        List<ApiClient.Reel> reels = api.reels();
        assertEquals(2, reels.size());
        assertTrue(reels.get(0).poster.endsWith("/reels/tawa-poster.jpg"));
        assertEquals(ApiClient.SITE + "/wp-content/uploads/reels/Pins.jpg", reels.get(1).poster);
        assertEquals(102, reels.get(1).productId);
        assertTrue(reels.get(1).canAdd);
    }

    @Test
    public void listsApprovedReviewsNewestFirst() throws Exception {
        // Reviews come newest first, with the date cut to the day. A product with no reviews gives
        // an empty list rather than an error.
        List<Review> reviews = api.productReviews(101);
        assertEquals(2, reviews.size());
        assertEquals("Ravi", reviews.get(0).authorName);
        assertEquals("Heavy & sturdy.", reviews.get(0).text);
        assertEquals("2026-10-11", reviews.get(0).date);
        assertEquals(0, api.productReviews(102).size());
    }
}
