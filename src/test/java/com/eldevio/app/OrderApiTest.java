/*
 * Robolectric tests that run ApiClient's order calls over HTTP against StoreServer. One places a
 * cash-on-delivery order through CartApiTest.order, reads it back with its key, checks the parsed
 * fields and the invoice mode, and checks that a wrong key fails with a 401 message. The other
 * fills tracking data for a seeded order into an OrderInfo.
 */
package com.eldevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Order jobs through ApiClient against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderApiTest {
    private final ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());

    @Test
    public void readsAnOrderWithItsKey() throws Exception {
        ApiClient.CheckoutResult placed = CartApiTest.order(api, "cod");
        OrderInfo o = api.getOrder(placed.orderId, placed.orderKey);
        assertEquals(placed.orderId, o.id);
        assertEquals("processing", o.status);
        assertEquals("Cash on Delivery", o.paymentMethod);
        assertEquals(2, o.lines.size());
        assertEquals("Iron Dosa Tawa", o.lines.get(0).name);
        // Amounts stay as paise strings: 89900 before the coupon and 80910 after 10 percent off.
        assertEquals("89900", o.lines.get(0).subtotal);
        assertEquals("80910", o.lines.get(0).total);
        assertTrue(o.lines.get(1).nonGst && o.lines.get(1).nonGstKnown);
        // The coupon code comes back in lower case.
        assertEquals(Arrays.asList("save10"), o.couponCodes);
        assertEquals("7282", o.taxLines.get(1).price);
        assertEquals("Kavya Iyer", o.custName);
        assertEquals("TN", o.shipState);
        // The order mixes GST and non-GST lines, so only the GST part is invoiced.
        assertEquals(CustomerInvoicePdf.INVOICE_GST_ONLY, CustomerInvoicePdf.invoiceMode(o));
        try {
            api.getOrder(placed.orderId, "wc_order_wrong");
            fail();
        } catch (Exception e) {
            // The HTTP status from the server's order access check is carried into the exception
            // message.
            assertTrue(e.getMessage().startsWith("Order fetch failed (401)"));
        }
    }

    @Test
    public void tracksAShippedOrder() throws Exception {
        OrderInfo o = new OrderInfo();
        o.id = 4021;
        // Order 4021 and this key come from the seeded store data; the call fills courier, number
        // and status into the passed object.
        api.fetchTracking(o, "wc_order_seed4021");
        assertEquals("XpressBees", o.courierName);
        assertEquals("XB 1490012345", o.trackingNumber);
        assertEquals("completed", o.status);
        // The space in the tracking number is encoded as + in the built link.
        assertEquals("https://www.xpressbees.com/shipment/tracking?awb=XB+1490012345",
                ApiClient.courierTrackingUrl(o.courierName, o.trackingNumber, o.trackingUrl));
    }
}
