/*
 * Payment helpers. extractOrderKey takes the Woo order key from a gateway redirect URL, the value
 * of its "key" query parameter, so checkout can fetch the order without a login.
 */
package com.eldevio.app;

import android.net.Uri;

final class PaymentActivity {
    private PaymentActivity() {}

    /** "" when the URL is null or carries no key. */
    static String extractOrderKey(String url) {
        String key = url == null ? null : Uri.parse(url).getQueryParameter("key");
        return key == null ? "" : key;
    }
}
