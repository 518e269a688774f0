/*
 * Records each step of an invoice build as one timestamped line in invoice_steps.log in the app's
 * files directory, and in Logcat under the tag InvoiceStepLog. It never throws, since
 * CustomerInvoicePdf.build also calls it from its finally block.
 */
package com.eldevio.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class InvoiceStepLog {
    private static final String TAG = "InvoiceStepLog";

    private InvoiceStepLog() {}

    static void log(Context ctx, String step) {
        try {
            Log.i(TAG, step);
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + step + "\n";
            try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "invoice_steps.log"), true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
        }
    }
}
