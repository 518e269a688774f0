/*
 * Plain JUnit tests of CustomerInvoicePdf's rules, without drawing a PDF. They check which invoice
 * mode an order's per-line GST flags lead to, when a download is offered, how a GST-only invoice
 * leaves out non-GST lines and recomputes the discount and total, and how file names are built
 * from the order number or id.
 */
package com.eldevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

public class InvoiceRulesTest {

    private static OrderInfo.OrderLine line(String subtotal, String total, Boolean nonGst) {
        OrderInfo.OrderLine l = new OrderInfo.OrderLine();
        l.name = "Item";
        l.quantity = 1;
        l.subtotal = subtotal;
        l.total = total;
        // Passing null leaves nonGstKnown false, which stands for a line whose GST flag the order
        // did not state.
        if (nonGst != null) { l.nonGst = nonGst; l.nonGstKnown = true; }
        return l;
    }

    private static OrderInfo order(OrderInfo.OrderLine... lines) {
        OrderInfo o = new OrderInfo();
        o.id = 12;
        o.status = "completed";
        // Amounts are paise strings: 150000 is 1500 rupees, which a full invoice reports unchanged
        // as its total.
        o.total = "150000";
        for (OrderInfo.OrderLine l : lines) o.lines.add(l);
        return o;
    }

    @Test
    public void invoiceModeFollowsTheGstFlags() {
        assertEquals(CustomerInvoicePdf.INVOICE_FULL, CustomerInvoicePdf.invoiceMode(order(line("100000", "90000", false))));
        // A non-GST line next to a line whose flag is unknown still gives a full invoice, not a
        // GST-only one.
        assertEquals(CustomerInvoicePdf.INVOICE_FULL,
                CustomerInvoicePdf.invoiceMode(order(line("100000", "90000", true), line("1", "1", null))));
        OrderInfo onlyNonGst = order(line("50000", "50000", true));
        assertEquals(CustomerInvoicePdf.INVOICE_NONE, CustomerInvoicePdf.invoiceMode(onlyNonGst));
        assertFalse(CustomerInvoicePdf.canDownloadInvoice(onlyNonGst));

        OrderInfo mixed = order(line("100000", "90000", false), line("50000", "50000", true));
        mixed.tax = "16200";
        // A known GST line mixed with a known non-GST line gives GST_ONLY, and the download is
        // offered only while the status is completed.
        assertEquals(CustomerInvoicePdf.INVOICE_GST_ONLY, CustomerInvoicePdf.invoiceMode(mixed));
        assertTrue(CustomerInvoicePdf.canDownloadInvoice(mixed));
        mixed.status = "processing";
        assertFalse(CustomerInvoicePdf.canDownloadInvoice(mixed));

        // An empty subtotal on the GST line makes the split unusable, so no invoice is offered at
        // all.
        OrderInfo unreliable = order(line("", "90000", false), line("50000", "50000", true));
        unreliable.tax = "16200";
        assertEquals(CustomerInvoicePdf.INVOICE_NONE, CustomerInvoicePdf.invoiceMode(unreliable));
    }

    @Test
    public void gstOnlyInvoiceRecomputesDiscountAndTotal() {
        OrderInfo mixed = order(line("100000", "90000", false), line("50000", "50000", true));
        mixed.discountTotal = "10000";
        mixed.couponCodes.add("SAVE10");
        for (String name : new String[]{"CGST", "SGST"}) {
            TaxLine t = new TaxLine();
            t.name = name;
            t.rate = "9";
            t.price = "8100";
            mixed.taxLines.add(t);
        }
        // Worked numbers: the GST line is 100000 paise before and 90000 after the discount, so the
        // discount is 100.00. Its tax is 8100 + 8100 = 16200, so the total is (90000 + 16200) /
        // 100 = 1062.00. The non-GST line is left out.
        CustomerInvoicePdf.InvoiceData inv = CustomerInvoicePdf.fromOrderInfo(mixed);
        assertTrue(inv.gstItemsOnly);
        assertEquals(1, inv.lines.size());
        assertEquals(new BigDecimal("100.00"), inv.discount);
        assertEquals("Discount (SAVE10)", inv.discountLabel);
        assertEquals(new BigDecimal("1062.00"), inv.total);
        assertEquals("Invoice covers GST items only.", inv.customerNote);

        mixed.lines.remove(1);
        // With only the GST line left, the invoice is full and takes the order total of 150000 as
        // 1500.00, without recomputing it.
        CustomerInvoicePdf.InvoiceData full = CustomerInvoicePdf.fromOrderInfo(mixed);
        assertFalse(full.gstItemsOnly);
        assertEquals(new BigDecimal("1500.00"), full.total);
    }

    @Test
    public void fileNames() {
        // With no number set, the name falls back to the id, 12.
        assertEquals("brandname-invoice-12.pdf", CustomerInvoicePdf.fileNameFor(order()));
        OrderInfo byNumber = new OrderInfo();
        byNumber.number = "A/12 3";
        // The slash and the space in the number both become underscores.
        assertEquals("brandname-invoice-A_12_3.pdf", CustomerInvoicePdf.fileNameFor(byNumber));
        // With neither a number nor an id, the name uses the literal "order".
        assertEquals("brandname-invoice-order.pdf", CustomerInvoicePdf.fileNameFor(new OrderInfo()));
    }
}
