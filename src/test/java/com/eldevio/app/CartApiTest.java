/*
 * Drives ApiClient's cart, coupon, checkout and gateway calls end to end under Robolectric and
 * checks the amounts, which are minor-unit strings. address() and order() are shared fixtures,
 * also used by AccountApiTest. order() fills and discounts the cart, then checks out with the
 * given payment method. The tests show that the cart survives a login and is seen by a new
 * ApiClient on the same context, and that checkout empties it.
 */
package com.eldevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cart, checkout and payment jobs through ApiClient against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CartApiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ApiClient api = new ApiClient(context);

    /**
     * Returns a new JSONObject on each call, so a put on one copy, as the customer test does for
     * the shipping line, leaves the other copies unchanged.
     */
    static JSONObject address() throws Exception {
        return new JSONObject().put("first_name", "Kavya").put("last_name", "Iyer").put("address_1", "4 Lake View Road")
                .put("city", "Coimbatore").put("state", "TN").put("postcode", "641001").put("country", "IN")
                .put("email", "kavya@example.com").put("phone", "9000011111");
    }

    /**
     * Adds one each of products 101 and 106, applies SAVE10, then checks out with the same address
     * for billing and shipping.
     */
    static ApiClient.CheckoutResult order(ApiClient api, String method) throws Exception {
        api.addItem(101, 1);
        api.addItem(106, 1);
        api.applyCoupon("SAVE10");
        return api.checkout(new JSONObject().put("billing_address", address()).put("shipping_address", address())
                .put("payment_method", method));
    }

    @Test
    public void addsChangesAndRemovesLinesWithTheirTaxes() throws Exception {
        // The first add stores a nonce in the prefs. The cart token read here is compared again
        // after the removal, to show it stays the same.
        Cart cart = api.addItem(101, 1);
        assertNotNull(ApiClient.prefs(context).getString("nonce", null));
        String token = api.getCartToken();
        // Product 101 stays the first line after 106 is added, so items.get(0) is still that line
        // when its quantity is raised to 2.
        cart = api.addItem(106, 2);
        CartItem tawa = cart.items.get(0);
        cart = api.updateItem(tawa.key, 2);
        // 2 × 89900 = 179800. Each of the two tax lines is 16182, which is 9% of 179800, while the
        // 90000 non-GST line adds no tax; the 5000 is the flat-rate shipping.
        assertEquals("179800", cart.items.get(0).lineTotal);
        assertEquals("90000", cart.items.get(1).lineTotal);
        assertEquals("CGST", cart.taxLines.get(0).name);
        assertEquals("16182", cart.taxLines.get(0).price);
        assertEquals("16182", cart.taxLines.get(1).price);
        assertEquals(Long.toString(179800 + 90000 + 32364 + 5000), cart.totalPrice);
        assertEquals("Flat rate", cart.shippingName);
        assertTrue(SplitPayments.hasNonGst(cart.items));

        cart = api.removeItem(cart.items.get(1).key);
        assertEquals(1, cart.items.size());
        assertEquals(token, api.getCartToken());
        assertEquals(2, new ApiClient(context).getCart().count);
        try {
            // An unknown key throws, with the API's message as the exception text.
            api.removeItem("no-such-key");
            fail();
        } catch (Exception e) {
            assertEquals("Cart item no longer exists or is invalid.", e.getMessage());
        }
    }

    @Test
    public void keepsChangingTheCartAfterLoggingIn() throws Exception {
        // A cart built as a guest carries over the login: adding 106 afterwards gives two lines,
        // and an order can still be placed.
        api.addItem(101, 1);
        assertTrue(api.login("asha", "tawa-2026").success);
        assertEquals(2, api.addItem(106, 1).items.size());
        assertTrue(order(api, "cod").orderId > 0);
    }

    @Test
    public void couponsChangeTheTotals() throws Exception {
        // SAVE10 takes off 8990, which is 10% of 89900, leaving 80910. The two 9% tax lines of
        // 7282 each add 14564, plus 5000 for shipping. The code comes back in lower case, and an
        // unknown code is refused with its lower-cased form in the message.
        api.addItem(101, 1);
        Cart cart = api.applyCoupon("SAVE10");
        assertEquals("8990", cart.totalDiscount);
        assertEquals("save10", cart.couponCodes.get(0));
        assertEquals(Long.toString(80910 + 14564 + 5000), cart.totalPrice);
        try {
            api.applyCoupon("NOPE");
            fail();
        } catch (Exception e) {
            assertEquals("Coupon \"nope\" cannot be applied because it does not exist.", e.getMessage());
        }
        // Removing the coupon by its lower-cased code brings the discount back to "0".
        assertEquals("0", api.removeCoupon("save10").totalDiscount);
    }

    @Test
    public void keepsTheCheckoutAddressOnTheCart() throws Exception {
        // Billing and shipping are sent separately; only the shipping copy has its first line
        // changed.
        Cart cart = api.updateCustomer(address(), address().put("address_1", "Door 9"));
        assertEquals("Kavya Iyer", cart.billingAddress.fullName());
        assertEquals("641001", cart.billingAddress.postcode);
        assertEquals("Door 9", cart.shippingAddress.address1);
    }

    @Test
    public void placesAnOrderAndEmptiesTheCart() throws Exception {
        // A cash-on-delivery checkout succeeds at once. The order key starts with wc_order_ and is
        // the key query parameter of the redirect URL. The cart is emptied, so a second checkout
        // fails.
        ApiClient.CheckoutResult result = order(api, "cod");
        assertTrue(result.orderId > 0);
        assertTrue(result.orderKey.startsWith("wc_order_"));
        assertEquals("success", result.paymentStatus);
        assertEquals(result.orderKey, PaymentActivity.extractOrderKey(result.redirectUrl));
        assertEquals(0, api.getCart().items.size());
        try {
            api.checkout(new JSONObject().put("payment_method", "cod"));
            fail();
        } catch (Exception e) {
            assertEquals("Cannot create order from empty cart.", e.getMessage());
        }
    }

    @Test
    public void razorpayOrderIsCreatedButNeverReportedPaid() throws Exception {
        // The gateway order's amount in paise equals the order total, read here by order id and
        // key without a login. Verifying with a made-up payment id and signature leaves the order
        // unverified and pending.
        ApiClient.CheckoutResult result = order(api, "razorpay");
        ApiClient.RzpOrder rzp = api.createRzpOrder(result.orderId, result.orderKey);
        assertEquals("rzp_test_standin", rzp.keyId);
        assertEquals(api.getOrder(result.orderId, result.orderKey).total, Integer.toString(rzp.amountPaise));
        assertEquals("Kavya Iyer", rzp.name);
        ApiClient.RzpVerify verify = api.verifyRzpPayment(result.orderId, result.orderKey, "pay_x", rzp.razorpayOrderId, "sig");
        assertFalse(verify.verified);
        assertEquals("pending", verify.status);
    }
}
