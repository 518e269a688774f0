/*
 * Checks that ApiClient persists order ids, keys and JSON snapshots, so that a second instance on
 * the same application reads back what the first one stored.
 */
package com.eldevio.app;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredOrdersTest {

    @Test
    public void orderIdsKeysAndSnapshotsSurviveANewClient() {
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        api.storeOrderId(5);
        api.storeOrderId(3);
        // Storing 5 again neither duplicates it nor moves it, so the expected order stays 5, 3.
        api.storeOrderId(5);
        api.storeOrderKey(5, "wc_order_k5");
        // An empty key and a null snapshot do not overwrite what was stored before them.
        api.storeOrderKey(5, "");
        api.storeOrderSnapshot(5, "{\"id\":5}");
        api.storeOrderSnapshot(5, null);

        ApiClient again = new ApiClient(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList(5, 3), again.storedOrderIds());
        assertEquals("wc_order_k5", again.storedOrderKey(5));
        // An order with nothing stored reads as an empty string, not null.
        assertEquals("", again.storedOrderKey(3));
        assertEquals("{\"id\":5}", again.storedOrderSnapshot(5));
        assertEquals("", again.storedOrderSnapshot(3));
    }
}
