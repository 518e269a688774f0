/*
 * Drives ApiClient's account calls end to end under Robolectric and checks the exact replies they
 * return. It covers login and logout, registration, password reset, who is signed in, display-name
 * changes, reviews, the order list and the saved address. Each test builds its own client from the
 * Robolectric application. State such as the cart lives in ApiClient.prefs, so clearing those
 * prefs and building a new client starts from nothing, as the saved-address test shows. Helpers
 * log in the seeded customer or register a fresh account.
 */
package com.eldevio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Account jobs through ApiClient against the store stand-in; asha is its seeded customer. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    /**
     * Built from the Robolectric application context. A second ApiClient on the same context sees
     * the same stored state, which is why the saved-address test clears the prefs before making
     * one.
     */
    private final ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());

    /**
     * Logs in the seeded customer by username and fails the calling test at once if the login is
     * refused, so later steps never run as a guest.
     */
    private void loginAsha() throws Exception {
        assertTrue(api.login("asha", "tawa-2026").success);
    }

    /**
     * The nanoTime suffix gives each call a username, email and password that no earlier run used,
     * so registration never hits the taken-email refusal tested below. The result is returned
     * unchecked.
     */
    private ApiClient.RegisterResult registerNew(String name) throws Exception {
        String unique = name + System.nanoTime();
        return api.register(unique, unique + "@example.com", "pass-" + unique);
    }

    @Test
    public void logsInWithTheRightPasswordOnlyAndOut() throws Exception {
        // A wrong password must fail with the site's message word for word and leave the client
        // logged out. An unknown email fails with a different message, which is checked by its
        // prefix only.
        ApiClient.LoginResult wrong = api.login("asha", "nope");
        assertFalse(wrong.success);
        assertEquals("Error: The password you entered for the username asha is incorrect. Lost your password?", wrong.message);
        assertFalse(api.isLoggedIn());
        assertTrue(api.login("nobody@example.com", "x").message.startsWith("Unknown email address."));

        // Login also accepts the email in place of the username. accountUsername then holds the
        // account's display name, and logout clears it to an empty string.
        ApiClient.LoginResult right = api.login("asha@example.com", "tawa-2026");
        assertTrue(right.success);
        assertTrue(api.isLoggedIn());
        assertEquals("Asha R", api.accountUsername());
        api.logout();
        assertFalse(api.isLoggedIn());
        assertEquals("", api.accountUsername());
    }

    @Test
    public void registersANewAccountAndRefusesATakenEmail() throws Exception {
        // Registering signs the new account in at once, with a username that starts with the
        // prefix given to registerNew. The result's message is passed to the assertion, so a
        // refused registration shows why it failed.
        ApiClient.RegisterResult created = registerNew("kavya");
        assertTrue(created.message, created.success);
        assertTrue(api.isLoggedIn());
        assertTrue(api.currentUsername().startsWith("kavya"));

        api.logout();
        // A new username does not help when the email is already taken; the refusal carries the
        // site's error text.
        ApiClient.RegisterResult taken = api.register("asha2", "asha@example.com", "secret");
        assertFalse(taken.success);
        assertEquals("Error: An account is already registered with your email address. Please log in.", taken.message);
    }

    @Test
    public void asksForAPasswordResetOfKnownAccountsOnly() throws Exception {
        // Only a known email gets the reset mail; an unknown one fails with the site's error
        // message.
        ApiClient.ResetResult sent = api.resetPassword("asha@example.com");
        assertTrue(sent.success);
        assertEquals("Password reset email has been sent.", sent.message);
        ApiClient.ResetResult unknown = api.resetPassword("nobody@example.com");
        assertFalse(unknown.success);
        assertEquals("Error: Invalid username or email.", unknown.message);
    }

    @Test
    public void tellsWhoIsSignedIn() throws Exception {
        // While logged out, fetchMe gives null and currentUsername gives an empty string. Once
        // logged in, fetchMe returns the display name, email and username, in that order.
        assertNull(api.fetchMe());
        assertEquals("", api.currentUsername());
        loginAsha();
        assertArrayEquals(new String[]{"Asha R", "asha@example.com", "asha"}, api.fetchMe());
        // With the stored name blanked, currentUsername still yields the display name, and
        // accountUsername returns it afterwards as well.
        api.setAccountUsername("");
        assertEquals("Asha R", api.currentUsername());
        assertEquals("Asha R", api.accountUsername());
    }

    @Test
    public void changesTheDisplayName() throws Exception {
        // Changing the display name fails while logged out. After registering, the new name is
        // trimmed before it is saved, as fetchMe then shows.
        assertFalse(api.updateDisplayName("Ghost"));
        assertTrue(registerNew("ravi").success);
        assertTrue(api.updateDisplayName("  Ravi Kumar "));
        assertEquals("Ravi Kumar", api.fetchMe()[0]);
        api.setAccountUsername("");
        assertEquals("Ravi Kumar", api.currentUsername());
    }

    @Test
    public void postsReviewsLiveForCustomersAndHeldForGuests() throws Exception {
        // A guest review is accepted but held for moderation, while the signed-in customer's
        // review goes live at once.
        ApiClient.ReviewSubmitResult guest = api.submitReview(104, "Guest", "g@example.com", 4, "Nice pin");
        assertTrue(guest.success && guest.awaitingModeration);

        loginAsha();
        // The nanoTime suffix makes the text unique, so finding it first in productReviews proves
        // that this run's review is listed as the newest.
        String text = "Smooth roll " + System.nanoTime();
        ApiClient.ReviewSubmitResult live = api.submitReview(104, "Asha", "asha@example.com", 5, text);
        assertTrue(live.success);
        assertFalse(live.awaitingModeration);
        assertFalse(live.ratingNotSaved);
        Review listed = api.productReviews(104).get(0);
        assertEquals(text, listed.text);
        assertEquals(5, listed.rating);

        // A zero rating still posts the review but flags that the rating was not stored.
        // Whitespace-only text is refused, with the site's reply quoted inside the app's message.
        ApiClient.ReviewSubmitResult noStars = api.submitReview(104, "Asha", "asha@example.com", 0, "No stars");
        assertTrue(noStars.success && noStars.ratingNotSaved);
        ApiClient.ReviewSubmitResult empty = api.submitReview(104, "Asha", "asha@example.com", 5, " ");
        assertFalse(empty.success);
        assertEquals("Your review was NOT posted. The website replied: \"Invalid comment content.\"", empty.message);
    }

    @Test
    public void listsMyOrdersNewestFirst() throws Exception {
        // fetchMyOrdersBulk gives null while logged out, not an empty list.
        assertNull(api.fetchMyOrdersBulk());
        loginAsha();
        api.addItem(101, 1);
        api.addItem(106, 1);
        // Billing and shipping share this one address, and the order is paid cash on delivery.
        JSONObject address = new JSONObject().put("first_name", "Asha").put("last_name", "Raman")
                .put("address_1", "12 Temple Street").put("address_2", "Mylapore").put("city", "Chennai").put("state", "TN")
                .put("postcode", "600004").put("country", "IN").put("email", "asha@example.com").put("phone", "9876543210");
        ApiClient.CheckoutResult placed = api.checkout(new JSONObject().put("billing_address", address)
                .put("shipping_address", address).put("payment_method", "cod"));

        // Orders come newest first, so the order just placed is at index 0. The first line totals
        // 89900, and the CGST line's 8091 is exactly 9% of it, so the non-GST line adds nothing to
        // it. That mix makes hasNonGst true and onlyNonGst false, with the flags known.
        List<OrderInfo> orders = api.fetchMyOrdersBulk();
        OrderInfo latest = orders.get(0);
        assertEquals(placed.orderId, latest.id);
        assertEquals(2, latest.lines.size());
        assertEquals("89900", latest.lines.get(0).total);
        assertTrue(latest.lines.get(1).nonGst);
        assertEquals("CGST", latest.taxLines.get(0).name);
        assertEquals("8091", latest.taxLines.get(0).price);
        assertTrue(latest.hasNonGst && latest.nonGstFlagsKnown && !latest.onlyNonGst);
        assertEquals("Asha Raman", latest.custName);
        assertEquals("Cash on Delivery", latest.paymentMethod);
        // The last entry is an older order already on the account, with a courier and a
        // downloadable invoice. getOrder by id alone also works for the signed-in owner.
        OrderInfo past = orders.get(orders.size() - 1);
        assertEquals(4021, past.id);
        assertEquals("XpressBees", past.courierName);
        assertTrue(CustomerInvoicePdf.canDownloadInvoice(past));
        assertEquals(placed.orderId, api.getOrder(placed.orderId).id);
    }

    @Test
    public void findsTheSavedAddressOnTheCartThenOnTheAccount() throws Exception {
        // updateCustomer puts CartApiTest's address on the cart, and fetchSavedAddress finds it
        // there first.
        api.updateCustomer(CartApiTest.address(), null);
        assertEquals("Coimbatore", api.fetchSavedAddress().city);

        // After the prefs are cleared, a new client has no cart and no login, so it finds no saved
        // address. Logging in makes the account's own address readable.
        ApiClient.prefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
        ApiClient fresh = new ApiClient(RuntimeEnvironment.getApplication());
        assertNull(fresh.fetchSavedAddress());
        assertTrue(fresh.login("asha", "tawa-2026").success);
        SavedAddress saved = fresh.fetchSavedAddress();
        assertEquals("12 Temple Street", saved.address1);
        assertEquals("TN", saved.state);
        assertEquals("IN", saved.country);
        assertEquals("asha@example.com", saved.email);
    }
}
