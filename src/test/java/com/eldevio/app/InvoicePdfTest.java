/*
 * Robolectric tests for CustomerInvoicePdf.build. A synthetic completed GST order is turned into a
 * PDF file. The tests check where the file lands, its header, its page count and the closing lines
 * of the step log, and they check that an order with nothing to invoice gives null and a message
 * in lastError. The static order helper builds the order through OrderInfo.fromJson, so parsing is
 * exercised as well.
 */
package com.eldevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InvoicePdfTest {
    /**
     * This is Robolectric's application; build puts the PDF under its cache directory and the step
     * log under its files directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A completed GST order from Tamil Nadu as the Store API order endpoint sends it. */
    static OrderInfo order(int lineCount) throws Exception {
        // Billing and shipping share this address, so both blocks of the invoice get the same
        // data.
        JSONObject address = new JSONObject().put("first_name", "Asha").put("last_name", "Raman")
                .put("address_1", "12 Temple Street").put("city", "Chennai").put("state", "TN")
                .put("postcode", "600001").put("phone", "9876543210").put("email", "asha@example.com");
        JSONArray items = new JSONArray();
        for (int i = 0; i < lineCount; i++) {
            // Quantity alternates 1, 2, 1 through 1 + i % 2, but each line's totals stay fixed at
            // a subtotal of 100000 paise and a total of 90000, so the quantity never changes the
            // amounts.
            items.put(new JSONObject().put("name", "Steel Kadai " + (i + 1)).put("quantity", 1 + i % 2)
                    .put("sku", "SK-" + i)
                    .put("totals", new JSONObject().put("line_subtotal", "100000").put("line_total", "90000")));
        }
        // Sum of the line totals in paise. Tax is 18 percent of it, split 9 and 9 into CGST and
        // SGST. For 2 lines this gives 180000 net, 32400 tax, 16200 on each tax line and a
        // total_price of 212400.
        long lines = 90000L * lineCount;
        JSONObject totals = new JSONObject().put("subtotal", Long.toString(100000L * lineCount))
                .put("total_discount", Long.toString(10000L * lineCount))
                .put("total_tax", Long.toString(lines * 18 / 100))
                .put("total_price", Long.toString(lines * 118 / 100))
                .put("tax_lines", new JSONArray()
                        .put(new JSONObject().put("name", "CGST").put("rate", "9").put("price", Long.toString(lines * 9 / 100)))
                        .put(new JSONObject().put("name", "SGST").put("rate", "9").put("price", Long.toString(lines * 9 / 100))));
        // The id depends on the line count (4102 for two lines), while number stays "4100"; the
        // step log below is expected to name the order as 4100, so it is tagged by number, not by
        // id.
        return OrderInfo.fromJson(new JSONObject().put("id", 4100 + lineCount).put("number", "4100")
                .put("status", "completed").put("date_created", "2026-12-01T10:00:00")
                .put("payment_method", "razorpay").put("items", items).put("totals", totals)
                .put("coupons", new JSONArray().put(new JSONObject().put("code", "SAVE10")))
                .put("billing_address", address).put("shipping_address", address));
    }

    /**
     * Reads the bytes as ISO-8859-1 so that every byte maps to one char and the binary image
     * streams cannot upset the regex, then takes the first /Count value found.
     */
    private static int pageCount(File pdf) throws Exception {
        Matcher m = Pattern.compile("/Count (\\d+)").matcher(
                new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void writesAOnePageInvoiceAndLogsEachStep() throws Exception {
        OrderInfo o = order(2);
        File pdf = CustomerInvoicePdf.build(context, o);
        // lastError is expected to be empty after a successful build, not left over from an
        // earlier failure.
        assertEquals("", CustomerInvoicePdf.lastError);
        // The file is expected in an invoices folder under the cache directory, under the name
        // fileNameFor gives.
        assertEquals(new File(new File(context.getCacheDir(), "invoices"), CustomerInvoicePdf.fileNameFor(o)), pdf);
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        // Every PDF file starts with these four ASCII bytes.
        assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(1, pageCount(pdf));

        List<String> steps = Files.readAllLines(new File(context.getFilesDir(), "invoice_steps.log").toPath());
        // The order of the last two log lines shows that the build finished before the document
        // was closed.
        assertTrue(steps.get(steps.size() - 2).endsWith("pdf build finished [order 4100]"));
        assertTrue(steps.get(steps.size() - 1).endsWith("pdf doc closed [order 4100]"));
    }

    @Test
    public void longOrdersRunOntoMorePages() throws Exception {
        // 45 lines are not expected to fit on one page, so build has to start at least one more
        // page.
        File pdf = CustomerInvoicePdf.build(context, order(45));
        assertTrue(pageCount(pdf) >= 2);
    }

    @Test
    public void refusesOrdersWithoutItemsOrTotal() throws Exception {
        OrderInfo empty = new OrderInfo();
        empty.id = 9;
        // An OrderInfo with no lines and no total is refused by returning null, not by throwing.
        assertNull(CustomerInvoicePdf.build(context, empty));
        assertEquals("order has no items or total", CustomerInvoicePdf.lastError);

        OrderInfo badTotal = order(2);
        // A total that is present but is not a plain number gets the same "missing" message as an
        // absent one.
        badTotal.total = "12,00";
        assertNull(CustomerInvoicePdf.build(context, badTotal));
        assertEquals("order total missing \u2014 invoice not generated", CustomerInvoicePdf.lastError);
    }
}
