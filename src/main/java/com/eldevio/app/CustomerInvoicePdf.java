/*
 * Turns one order into an A4 tax invoice PDF, spread over as many pages as it needs, and writes it
 * to the app cache. invoiceMode first decides whether the order gets a full invoice, a GST-only
 * invoice or none. fromOrderInfo converts the order's paise strings into rupee BigDecimals inside
 * an InvoiceData. build checks those figures, then creates a Writer that owns the current page,
 * its canvas and a shared y cursor. The draw methods then run in a fixed order; each one reads
 * w.y, draws below it and advances it, and ensureSpace or newPage swaps in a new page whenever a
 * block would cross PAGE_BOTTOM. lastError holds the reason for the most recent refusal or
 * failure.
 */
package com.eldevio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the A4 customer Tax Invoice PDF with the built-in {@link PdfDocument}.
 * Pricing fields arrive as minor-unit (paise) strings and are handled with
 * {@link BigDecimal}; no floating point is used for money.
 */
public class CustomerInvoicePdf {

    // -------------------------------------------------------------------
    // Page geometry (A4 portrait, points).
    // -------------------------------------------------------------------

    private static final int PAGE_W = 595;
    /**
     * Together with PAGE_W this is the page size handed to PdfDocument.PageInfo.Builder; every y
     * coordinate below is measured downward from the top of this height.
     */
    private static final int PAGE_H = 842;
    /**
     * ML and MR bound every box, rule and table horizontally, which leaves 515 points of drawing
     * width; the column arrays below start at ML and end at MR.
     */
    private static final int ML = 40;          // margin left
    private static final int MR = 555;         // margin right
    /**
     * Writer.startPage resets the y cursor to this value on every page, so continuation pages
     * start at the same top offset as the first one.
     */
    private static final int MT = 30;          // start y

    /**
     * This keeps 30 points clear at the foot of the page; ensureSpace and the item-row checks
     * break before crossing it, and PAGE_BOTTOM - MT (782) is the usable height of a fresh page.
     */
    private static final int PAGE_BOTTOM = 812; // lowest y a block may reach

    /**
     * These seller details are printed in the header box, and COMPANY appears again in the "For, "
     * line of the signature box.
     */
    private static final String COMPANY = "SAMPLE TRADERS";
    private static final String COMPANY_GSTIN = "00AAAAA0000A0Z0";
    private static final String COMPANY_PHONE = "+91 00000 00000";
    private static final String COMPANY_EMAIL = "billing@shop.example";
    private static final String COMPANY_WEBSITE = "shop.example";
    private static final String COMPANY_ADDRESS = "No. 1 Sample Road, Example Town \u2013 000000";
    private static final String BRAND = "BrandName";
    /**
     * Every item row and the HSN summary use this single code, so the summary always holds exactly
     * one taxable row.
     */
    private static final String HSN_CODE = "7323";
    /**
     * footerLeftLines wraps these terms and the declaration at 10 points to a 300-point width,
     * under bold headings.
     */
    private static final String TERM_1 = "1) All disputes are Subject to Chennai Jurisdiction.";
    private static final String TERM_2 = "2) Goods once sold will not be taken back.";
    private static final String DECLARATION =
            "We declare that this invoice shows the actual price of the goods described and " +
                    "that all particulars are true and correct.";

    /**
     * These are ARGB colour ints for Paint.setColor; GRID draws outer borders and column lines,
     * and GRID_LIGHT draws row separators.
     */
    private static final int RED = 0xFFC81E1E;
    private static final int BLACK = 0xFF000000;
    private static final int GREY = 0xFF6E6E73;
    private static final int GRID = 0xFF333333;
    private static final int GRID_LIGHT = 0xFFBBBBBB;

    /** Last failure message from {@link #build(Context, OrderInfo)}. */
    public static String lastError = "";

    // Invoice modes returned by invoiceMode().
    static final int INVOICE_NONE = 0;
    /**
     * NONE offers no invoice; FULL prints every line with the order's own figures; GST_ONLY drops
     * non-GST lines and recomputes the discount and total from the lines it keeps.
     */
    static final int INVOICE_FULL = 1;
    static final int INVOICE_GST_ONLY = 2;

    /**
     * Example: order flags unknown and two lines, one GST and one non-GST, both flagged: hasNonGst
     * becomes true and onlyNonGst false, so mixedInvoiceReliable decides. If every line is non-GST
     * the result is NONE, and one unflagged line leaves the flags unknown and gives FULL.
     */
    static int invoiceMode(OrderInfo o) {
        if (o == null) return INVOICE_NONE;
        boolean hasNonGst = o.hasNonGst;
        boolean onlyNonGst = o.onlyNonGst;
        boolean flagsKnown = o.nonGstFlagsKnown;
        // When the order-level flags are unknown, derive them from the lines,
        // but only if every line carries a known flag.
        if (!flagsKnown && o.lines != null && !o.lines.isEmpty()) {
            boolean foundNonGst = false;
            boolean foundGst = false;
            boolean complete = true;
            for (OrderInfo.OrderLine l : o.lines) {
                // One null or unflagged line abandons the derivation, leaving flagsKnown false so
                // that the order falls back to the full invoice below.
                if (l == null || !l.nonGstKnown) {
                    complete = false;
                    break;
                }
                if (l.nonGst) foundNonGst = true;
                else foundGst = true;
            }
            // Only a complete scan replaces the order-level values; after a partial scan the
            // original flags stay in force.
            if (complete) {
                hasNonGst = foundNonGst;
                onlyNonGst = foundNonGst && !foundGst;
                flagsKnown = true;
            }
        }

        // Unknown flags and all-GST orders get the full invoice.
        if (!flagsKnown || !hasNonGst) return INVOICE_FULL;
        // No GST item remains, so no GST invoice.
        if (onlyNonGst) return INVOICE_NONE;
        // Mixed order: GST-only invoice when its figures can be derived,
        // otherwise none.
        return mixedInvoiceReliable(o) ? INVOICE_GST_ONLY : INVOICE_NONE;
    }

    /** Mixed GST invoice needs per-line GST flags plus derivable line tax math. */
    static boolean mixedInvoiceReliable(OrderInfo o) {
        // Every line must be flagged, and every GST line must carry parseable paise subtotal and
        // total; any gap returns false, which invoiceMode turns into INVOICE_NONE.
        if (o == null || o.lines == null || o.lines.isEmpty()) return false;
        BigDecimal sub = BigDecimal.ZERO;
        BigDecimal tot = BigDecimal.ZERO;
        boolean haveGst = false;
        for (OrderInfo.OrderLine line : o.lines) {
            if (line == null || !line.nonGstKnown) return false;
            // Non-GST lines are skipped without checking their amounts, because a GST-only invoice
            // leaves them out.
            if (line.nonGst) continue;
            if (!isMinorAmount(line.subtotal) || !isMinorAmount(line.total)) return false;
            haveGst = true;
            sub = sub.add(minorToRupees(line.subtotal));
            tot = tot.add(minorToRupees(line.total));
        }
        if (!haveGst) return false;
        // This is the kept lines' pre-discount sum minus their post-discount sum. Example:
        // subtotals ₹500.00 and totals ₹450.00 give 50.00 and pass, while totals of ₹520.00 give
        // -20.00 and reject the order.
        BigDecimal impliedTax = sub.subtract(tot);
        if (impliedTax.compareTo(BigDecimal.ZERO) < 0) return false;
        // A whole-order tax figure must also be present.
        return (o.taxLines != null && !o.taxLines.isEmpty()) || isMinorAmount(o.tax);
    }

    /** True when this order is eligible for the downloadable invoice offer. */
    public static boolean canDownloadInvoice(OrderInfo o) {
        // Both conditions must hold: the status is compared with "completed" case-insensitively,
        // and the invoice mode must not be NONE.
        return o != null
                && "completed".equalsIgnoreCase(o.status)
                && invoiceMode(o) != INVOICE_NONE;
    }

    /** Shared invoice file name for the Orders-list action. */
    public static String fileNameFor(OrderInfo o) {
        // A positive id wins. Otherwise, characters other than letters, digits, dot, underscore
        // and hyphen become underscores, so the number "A/12 3" gives
        // brandname-invoice-A_12_3.pdf. A missing or empty number gives
        // brandname-invoice-order.pdf.
        if (o != null && o.id > 0) return "brandname-invoice-" + o.id + ".pdf";
        String n = (o != null && o.number != null)
                ? o.number.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (n.isEmpty()) n = "order";
        return "brandname-invoice-" + n + ".pdf";
    }

    /** Minor-units string -> rupees (BigDecimal, no floats). */
    static BigDecimal minorToRupees(String minor) {
        // Null, blank and unparseable input all come back as zero, so this method cannot tell a
        // missing amount from a real zero; isMinorAmount answers that question.
        if (minor == null || minor.trim().isEmpty()) return BigDecimal.ZERO;
        try {
            // movePointLeft(2) turns paise into rupees exactly: "12345" becomes 123.45, "5"
            // becomes 0.05 and "-250" becomes -2.50.
            return new BigDecimal(minor.trim()).movePointLeft(2);
        } catch (Exception ignored) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Per-unit rate for an invoice line: the line total (or the subtotal when
     * the total is zero) divided by the quantity, rounded to paise.
     */
    static BigDecimal exTaxUnitPrice(BigDecimal total, BigDecimal subtotal,
                                     int quantity) {
        // The total is used unless it is null or numerically zero (compareTo, so 0.00 also counts
        // as zero); in that case the subtotal is used, which fromOrderInfo passes as null when the
        // line had none.
        BigDecimal amount = total != null && total.compareTo(BigDecimal.ZERO) != 0
                ? total
                : subtotal;
        // A zero or negative quantity returns zero instead of dividing by zero; drawItems then
        // either falls back to the line total or leaves the Price cell empty.
        if (amount == null || quantity <= 0) return BigDecimal.ZERO;
        // Example: ₹100.00 over quantity 3 gives 33.33, and ₹100.01 over 2 gives 50.005, which
        // HALF_UP rounds to 50.01.
        return amount.divide(BigDecimal.valueOf(quantity), 2, RoundingMode.HALF_UP);
    }

    /** Minor-units string has some amount we can parse. */
    static boolean isMinorAmount(String minor) {
        // This parses the same way as minorToRupees but reports whether a value exists, so an
        // explicit "0" counts as present and blank or malformed text does not.
        if (minor == null || minor.trim().isEmpty()) return false;
        try {
            new BigDecimal(minor.trim());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only the first ten characters are read, at fixed year-month-day positions, so any trailing
     * time part is ignored; the result is the day without a leading zero, a three-letter month and
     * the four-digit year.
     */
    static String formatOrderDate(String d) {
        if (d == null || d.length() < 10) return "";
        try {
            String[] m = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug",
                    "Sep", "Oct", "Nov", "Dec"};
            int year = Integer.parseInt(d.substring(0, 4));
            int mon = Integer.parseInt(d.substring(5, 7));
            int day = Integer.parseInt(d.substring(8, 10));
            // The month must lie in 1 to 12 so that m[mon - 1] stays inside the array; the day is
            // only bounded to 1 to 31.
            if (mon < 1 || mon > 12 || day < 1 || day > 31) return "";
            return day + " " + m[mon - 1] + " " + year;
        } catch (Exception ignored) {
            return "";
        }
    }

    // -------------------------------------------------------------------
    // Invoice data model
    // -------------------------------------------------------------------

    /** Plain data holder for one invoice build (no android.graphics). */
    static class InvoiceData {
        /**
         * This is set from invoiceMode. When it is true, the lines, discount, total and customer
         * note are all built from the GST lines only.
         */
        boolean gstItemsOnly;

        long id;
        /**
         * Printed after "Invoice No. :". It falls back to the id and can be empty, in which case
         * the label prints with nothing after it.
         */
        String number = "";
        String dateDisplay = "";

        String customerName = "";
        /**
         * Holds only trimmed, non-blank entries, as added by addAddrLine; drawDetails wraps each
         * entry to the billing column width.
         */
        List<String> billingAddr = new ArrayList<>();
        String billingPhone = "";
        String billingEmail = "";
        String billingGstin = "";

        String shipName = "";
        /**
         * An empty list makes drawDetails print "Same as billing address" under the shipping name.
         */
        List<String> shipAddr = new ArrayList<>();
        /**
         * Holds the raw state code or name; drawDetails resolves it through stateInfo to produce
         * the Place of Supply, State and State Code rows.
         */
        String stateCode = "";
        String paymentTerms = "";

        List<InvoiceLine> lines = new ArrayList<>();
        /**
         * When this list is non-empty, totalsRows prints one row per entry and the HSN summary
         * looks up CGST, SGST and IGST by label.
         */
        List<InvoiceTax> taxLines = new ArrayList<>();

        BigDecimal subtotal = BigDecimal.ZERO;  // sum of pre-discount line subtotals
        BigDecimal discount = BigDecimal.ZERO;
        /** e.g. "Discount (CODE1, CODE2)" when coupons applied. */
        String discountLabel = "Discount";
        BigDecimal totalTax = BigDecimal.ZERO;  // sum(tax-line amounts) or fallback `tax`
        /**
         * Printed as the Grand Total and converted to words. build refuses the order when this is
         * zero while subtotal minus discount plus tax is not.
         */
        BigDecimal total = BigDecimal.ZERO;
        String customerNote = "";
    }

    /**
     * One printed item row, with all amounts already converted to rupees.
     */
    static class InvoiceLine {
        String name = "";
        String sku = "";
        int quantity;
        BigDecimal unitPrice = BigDecimal.ZERO; // per unit
        BigDecimal subtotal = BigDecimal.ZERO;  // pre-discount
        BigDecimal total = BigDecimal.ZERO;     // post-discount
        /**
         * Separates a missing subtotal from a real zero; only lines with this flag set feed the
         * invoice subtotal sum.
         */
        boolean hasSubtotal;
    }

    /**
     * The rate stays as text; taxRate appends "%" when the text lacks one.
     */
    static class InvoiceTax {
        String label = "";
        String rate = "";
        BigDecimal amount = BigDecimal.ZERO;
    }

    /** Converts an {@link OrderInfo} into the values printed on the invoice. */
    static InvoiceData fromOrderInfo(OrderInfo o) {
        // The order must be non-null because its fields are read directly; build checks this
        // before calling.
        InvoiceData d = new InvoiceData();
        d.id = o.id;
        // Uses the trimmed order number, else a positive id as text, else an empty string.
        d.number = (o.number != null && !o.number.trim().isEmpty())
                ? o.number.trim() : (o.id > 0 ? String.valueOf(o.id) : "");
        d.dateDisplay = formatOrderDate(o.date);

        // Bill To
        d.customerName = ApiClient.dedupeName(o.custName);
        // Address rows are added as street, second street, "city, state name", then postcode, and
        // blank parts are skipped; city "X" with state "TN" gives the row "X, Tamil Nadu".
        addAddrLine(d.billingAddr, o.addr1);
        addAddrLine(d.billingAddr, o.addr2);
        addAddrLine(d.billingAddr, joinNonEmpty(o.city,
                stateNameFor(o.state)));
        addAddrLine(d.billingAddr, o.postcode);
        d.billingPhone = o.phone != null ? o.phone.trim() : "";
        d.billingEmail = o.billingEmail != null ? o.billingEmail.trim() : "";
        d.billingGstin = o.billingGstin != null ? o.billingGstin.trim() : "";

        // Ship To
        d.shipName = ApiClient.dedupeName(o.shipName);
        addAddrLine(d.shipAddr, o.shipAddr1);
        addAddrLine(d.shipAddr, o.shipAddr2);
        addAddrLine(d.shipAddr, joinNonEmpty(o.shipCity,
                stateNameFor(o.shipState)));
        addAddrLine(d.shipAddr, o.shipPostcode);

        // The place of supply uses the shipping state and falls back to the billing state when the
        // shipping state is blank.
        String sc = (o.shipState != null && !o.shipState.trim().isEmpty())
                ? o.shipState : o.state;
        d.stateCode = sc != null ? sc.trim() : "";

        // Codes are compared case-insensitively; any other method prints its own title, or nothing
        // when that title is null.
        if ("cod".equalsIgnoreCase(o.paymentMethodCode)) {
            d.paymentTerms = "COD";
        } else if ("razorpay".equalsIgnoreCase(o.paymentMethodCode)) {
            d.paymentTerms = "Prepaid";
        } else {
            d.paymentTerms = o.paymentMethod != null ? o.paymentMethod : "";
        }

        // Decide which invoice this is. INVOICE_NONE is handled like
        // INVOICE_FULL here.
        // Only INVOICE_GST_ONLY changes the output here. canDownloadInvoice uses the same
        // invoiceMode call, so the offer and the printed invoice agree for a given order.
        d.gstItemsOnly = invoiceMode(o) == INVOICE_GST_ONLY;

        // Lines: paise from line subtotal/total. In GST-only mode the non-GST
        // lines are dropped.
        if (o.lines != null) {
            for (int i = 0; i < o.lines.size(); i++) {
                OrderInfo.OrderLine ol = o.lines.get(i);
                if (ol == null) continue;
                // Dropped lines never reach d.lines, so in GST-only mode every later sum
                // (subtotal, HSN taxable value, table total) covers GST lines only.
                if (d.gstItemsOnly && ol.nonGst) continue;
                InvoiceLine l = new InvoiceLine();
                l.name = ol.name != null ? ol.name : "";
                l.sku = ol.sku != null ? ol.sku.trim() : "";
                l.quantity = ol.quantity;
                l.total = minorToRupees(ol.total);
                // A non-blank subtotal sets hasSubtotal even when it cannot be parsed; in that
                // case the stored amount is zero.
                if (ol.subtotal != null && !ol.subtotal.trim().isEmpty()) {
                    l.subtotal = minorToRupees(ol.subtotal);
                    l.hasSubtotal = true;
                }
                // Passing null when there is no subtotal means a zero total gives a zero unit
                // price rather than falling back to the default field value.
                l.unitPrice = exTaxUnitPrice(
                        l.total,
                        l.hasSubtotal ? l.subtotal : null,
                        l.quantity);
                d.lines.add(l);
            }
        }

        // Subtotal: sum of the per-line subtotals where present; else the
        // order subtotal; else the sum of line totals.
        BigDecimal subSum = BigDecimal.ZERO;
        // anySubtotal becomes true as soon as any one line has a subtotal; from then on, lines
        // without one add nothing to subSum.
        boolean anySubtotal = false;
        for (int i = 0; i < d.lines.size(); i++) {
            if (d.lines.get(i).hasSubtotal) {
                subSum = subSum.add(d.lines.get(i).subtotal);
                anySubtotal = true;
            }
        }
        // Fallback example: with no line subtotals and an order subtotal of "90000", subSum
        // becomes ₹900.00. Without an order subtotal, line totals of ₹300 and ₹450 give ₹750.00.
        if (!anySubtotal) {
            if (o.subtotal != null && !o.subtotal.trim().isEmpty()) {
                subSum = minorToRupees(o.subtotal);
            } else {
                for (int i = 0; i < d.lines.size(); i++) {
                    subSum = subSum.add(d.lines.get(i).total);
                }
            }
        }
        d.subtotal = subSum;

        // Discount: in GST-only mode the whole-order discount cannot be
        // attributed, so it is derived from the kept lines' subtotal minus totals.
        if (d.gstItemsOnly) {
            // The GST lines' post-discount totals are summed so they can be compared with the
            // subtotal of those same lines.
            BigDecimal gstPaid = BigDecimal.ZERO;
            for (int i = 0; i < d.lines.size(); i++) {
                gstPaid = gstPaid.add(d.lines.get(i).total);
            }
            // Example: kept subtotals ₹1,000.00 and kept totals ₹900.00 give a ₹100.00 discount. A
            // negative difference is clamped to zero so that no negative discount row is printed.
            BigDecimal derivedDiscount = d.subtotal.subtract(gstPaid);
            d.discount = derivedDiscount.compareTo(BigDecimal.ZERO) > 0
                    ? derivedDiscount : BigDecimal.ZERO;
        } else {
            // The full invoice takes the order's discount total as it stands; a missing value
            // gives zero, and totalsRows then omits the discount row.
            d.discount = minorToRupees(o.discountTotal);
        }
        // Coupon codes are listed in order, so codes A and B give "Discount (A, B)". The label is
        // set even when the discount is zero, but totalsRows hides the row in that case.
        if (o.couponCodes != null && !o.couponCodes.isEmpty()) {
            StringBuilder cb = new StringBuilder("Discount (");
            for (int i = 0; i < o.couponCodes.size(); i++) {
                if (i > 0) cb.append(", ");
                cb.append(o.couponCodes.get(i));
            }
            cb.append(')');
            d.discountLabel = cb.toString();
        }

        // Taxes: sum of the tax-line amounts, else the order tax field.
        if (o.taxLines != null) {
            // Null tax lines are skipped; each remaining line keeps its name as the label, its
            // trimmed rate text, and its paise price converted to rupees.
            for (int i = 0; i < o.taxLines.size(); i++) {
                TaxLine tl = o.taxLines.get(i);
                if (tl == null) continue;
                InvoiceTax it = new InvoiceTax();
                it.label = tl.name != null ? tl.name : "";
                it.rate = tl.rate != null ? tl.rate.trim() : "";
                it.amount = minorToRupees(tl.price);
                d.taxLines.add(it);
            }
        }
        BigDecimal taxSum = BigDecimal.ZERO;
        // As soon as any tax line exists, the tax-line sum replaces o.tax entirely, even when
        // those amounts are all zero.
        if (!d.taxLines.isEmpty()) {
            for (int i = 0; i < d.taxLines.size(); i++) {
                taxSum = taxSum.add(d.taxLines.get(i).amount);
            }
        } else {
            taxSum = minorToRupees(o.tax);
        }
        d.totalTax = taxSum;

        // Total: kept line totals plus tax in GST-only mode, else order total.
        if (d.gstItemsOnly) {
            // The GST-only total is the kept line totals plus all tax taken from the order.
            // Example: kept totals ₹900.00 and tax lines adding up to ₹81.00 give ₹981.00.
            BigDecimal gstTotal = BigDecimal.ZERO;
            for (int i = 0; i < d.lines.size(); i++) {
                gstTotal = gstTotal.add(d.lines.get(i).total);
            }
            d.total = gstTotal.add(taxSum);
        } else {
            // The full invoice prints the order total as given; build separately refuses when that
            // string cannot be parsed.
            d.total = minorToRupees(o.total);
        }

        d.customerNote = o.customerNote != null ? o.customerNote.trim() : "";
        // A GST-only invoice always carries a note, so the footer always shows a Narration
        // section; an existing customer note is kept and the sentence is appended after a space.
        if (d.gstItemsOnly) {
            String note = d.customerNote;
            d.customerNote = note.isEmpty()
                    ? "Invoice covers GST items only."
                    : note + " Invoice covers GST items only.";
        }
        return d;
    }

    private static void addAddrLine(List<String> lines, String s) {
        // Entries are stored trimmed, and null or blank input adds nothing, so the address grid
        // never contains empty rows.
        if (s != null && !s.trim().isEmpty()) lines.add(s.trim());
    }

    /**
     * Inserts ", " only when both sides are non-blank, so a missing city or state leaves no stray
     * comma.
     */
    private static String joinNonEmpty(String a, String b) {
        String x = a == null ? "" : a.trim();
        String y = b == null ? "" : b.trim();
        if (x.isEmpty()) return y;
        if (y.isEmpty()) return x;
        return x + ", " + y;
    }

    /**
     * India state/UT code to its full name. Unknown codes are returned
     * unchanged.
     */
    static String stateNameFor(String code) {
        // Example: "tn" gives "Tamil Nadu", and "XYZ" is returned unchanged. Full names also
        // resolve, because stateInfo matches names as well as codes.
        if (code == null) return "";
        String c = code.trim();
        if (c.isEmpty()) return "";
        String[] m = stateInfo(c);
        return m != null ? m[0] : c;
    }

    /** Two-decimal rupee string for PDF table cells. */
    static String fmt2(BigDecimal r) {
        // Formats with the en-IN locale grouping and exactly two decimals, using NumberFormat's
        // default rounding, and prefixes the rupee sign; a null amount prints as ₹0.00.
        if (r == null) r = BigDecimal.ZERO;
        NumberFormat nf = NumberFormat.getInstance(new Locale("en", "IN"));
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return "\u20b9" + nf.format(r);
    }

    // -------------------------------------------------------------------
    // State info (name + GST state code for Place of Supply)
    // -------------------------------------------------------------------

    // code, state name, state code (GST)
    private static final String[][] STATES = {
            {"AN", "Andaman and Nicobar Islands", "35"},
            {"AP", "Andhra Pradesh", "37"},
            {"AR", "Arunachal Pradesh", "12"},
            {"AS", "Assam", "18"},
            {"BR", "Bihar", "10"},
            {"CG", "Chhattisgarh", "22"},
            {"CH", "Chandigarh", "04"},
            {"DH", "Dadra and Nagar Haveli and Daman and Diu", "26"},
            {"DL", "Delhi", "07"},
            {"GA", "Goa", "30"},
            {"GJ", "Gujarat", "24"},
            {"HP", "Himachal Pradesh", "02"},
            {"HR", "Haryana", "06"},
            {"JH", "Jharkhand", "20"},
            {"JK", "Jammu and Kashmir", "01"},
            {"KA", "Karnataka", "29"},
            {"KL", "Kerala", "32"},
            {"LA", "Ladakh", "38"},
            {"LD", "Lakshadweep", "31"},
            {"MH", "Maharashtra", "27"},
            {"ML", "Meghalaya", "17"},
            {"MN", "Manipur", "14"},
            {"MP", "Madhya Pradesh", "23"},
            {"MZ", "Mizoram", "15"},
            {"NL", "Nagaland", "13"},
            {"OD", "Odisha", "21"},
            {"OR", "Odisha", "21"},
            {"PB", "Punjab", "03"},
            {"PY", "Puducherry", "34"},
            {"RJ", "Rajasthan", "08"},
            {"SK", "Sikkim", "11"},
            {"TN", "Tamil Nadu", "33"},
            {"TR", "Tripura", "16"},
            {"TS", "Telangana", "36"},
            {"UK", "Uttarakhand", "05"},
            {"UT", "Uttarakhand", "05"},
            {"UP", "Uttar Pradesh", "09"},
            {"WB", "West Bengal", "19"},
    };

    /**
     * Resolve a state code ("TN") or name ("Tamil Nadu") to
     * {@code {stateName, stateCode}}. Unknown input yields
     * {@code {input, null}}; null or blank input yields null.
     */
    static String[] stateInfo(String stateCodeOrName) {
        // Codes are searched before names, both case-insensitively, and the first match wins.
        // Unknown input keeps its trimmed text with a null code, so drawDetails prints Place of
        // Supply and State but no State Code row.
        if (stateCodeOrName == null) return null;
        String s = stateCodeOrName.trim();
        if (s.isEmpty()) return null;
        for (int i = 0; i < STATES.length; i++) {
            if (STATES[i][0].equalsIgnoreCase(s)) {
                return new String[]{STATES[i][1], STATES[i][2]};
            }
        }
        for (int i = 0; i < STATES.length; i++) {
            if (STATES[i][1].equalsIgnoreCase(s)) {
                return new String[]{STATES[i][1], STATES[i][2]};
            }
        }
        return new String[]{s, null};
    }

    // -------------------------------------------------------------------
    // Public entry point
    // -------------------------------------------------------------------

    public static File build(Context ctx, OrderInfo o) {
        // Cleared at the start of each call, so it always describes only the most recent build.
        lastError = "";
        if (ctx == null || o == null) {
            lastError = "no order";
            return null;
        }
        // ref only labels log messages; an empty number falls back to the id.
        String ref = (o.number != null && !o.number.isEmpty())
                ? o.number : String.valueOf(o.id);
        InvoiceStepLog.log(ctx, "pdf build entered [order " + ref + "]");
        PdfDocument doc = null;
        try {
            InvoiceData inv = fromOrderInfo(o);
            // Refuses when no line survives conversion and the order total string is blank,
            // because there would be nothing to print.
            if (inv.lines.isEmpty()
                    && (o.total == null || o.total.trim().isEmpty())) {
                lastError = "order has no items or total";
                InvoiceStepLog.log(ctx,
                        "pdf build refused: order has no items or total [order " + ref + "]");
                return null;
            }
            // Refuse when the order total is unparseable (outside GST-only
            // mode) or reads zero while the figures imply a non-zero amount.
            BigDecimal impliedTotal = inv.subtotal.subtract(inv.discount)
                    .add(inv.totalTax);
            // Example: subtotal ₹500.00, discount ₹50.00 and tax ₹81.00 imply ₹531.00, so a total
            // reading zero is refused. In full mode a blank or unparseable total is refused as
            // well; GST-only mode recomputes the total, so only the zero check applies there.
            if ((!inv.gstItemsOnly && !isMinorAmount(o.total))
                    || (inv.total.compareTo(BigDecimal.ZERO) == 0
                    && impliedTotal.compareTo(BigDecimal.ZERO) != 0)) {
                lastError = "order total missing \u2014 invoice not generated";
                InvoiceStepLog.log(ctx,
                        "pdf build refused: order total missing \u2014 invoice not generated [order " + ref + "]");
                return null;
            }

            // doc is assigned before any drawing so that the finally block closes it whatever
            // fails afterwards.
            doc = new PdfDocument();
            // The Writer starts page one immediately, so drawHeader can draw at MT straight away.
            Writer w = new Writer(doc);

            // The order matters: each section draws below w.y and moves it down, and a section
            // that needs a new page reads w.c again after the break.
            drawHeader(w, ctx);
            InvoiceStepLog.log(ctx, "pdf header drawn [order " + ref + "]");
            drawDetails(w, inv);
            InvoiceStepLog.log(ctx, "pdf details drawn [order " + ref + "]");
            // Leaves a 6-point gap between the details grid and the items table.
            w.y += 6;
            drawItems(w, inv);
            InvoiceStepLog.log(ctx, "pdf items drawn [order " + ref + "]");
            // This must run before drawTotals so that the totals, HSN summary, amount in words and
            // footer move to a new page together instead of splitting one by one.
            keepTotalsBlockTogether(w, inv);
            drawTotals(w, inv);
            drawHsnSummary(w, inv);
            drawWords(w, inv);
            drawFooter(w, ctx, inv);
            InvoiceStepLog.log(ctx, "pdf totals/footer drawn [order " + ref + "]");

            // The last page must be finished before writeTo, because PdfDocument will not write
            // while a page is open.
            w.finishPage();

            File cacheDir = ctx.getCacheDir();
            if (cacheDir == null) {
                throw new IllegalStateException("no app cache directory");
            }
            File dir = new File(cacheDir, "invoices");
            // The mkdirs result is ignored; if the folder is missing, the FileOutputStream
            // constructor throws and the catch below records the error.
            dir.mkdirs();
            // The same order always maps to the same file name, so building it again overwrites
            // the previous cached PDF.
            File out = new File(dir, fileNameFor(o));
            FileOutputStream fos = new FileOutputStream(out);
            // The stream is closed even when writeTo throws, and the exception then reaches the
            // outer catch.
            try {
                InvoiceStepLog.log(ctx, "pdf writeTo started [order " + ref + "]");
                doc.writeTo(fos);
                InvoiceStepLog.log(ctx, "pdf writeTo finished [order " + ref + "]");
            } finally {
                fos.close();
            }
            InvoiceStepLog.log(ctx, "pdf build finished [order " + ref + "]");
            return out;
        } catch (Throwable t) {
            // Catching Throwable also covers errors such as OutOfMemoryError; the caller gets
            // null, and lastError holds the class name and message.
            lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
            Log.e("CustomerInvoicePdf",
                    "build failed for order #" + ref, t);
            InvoiceStepLog.log(ctx, "pdf build threw: " + lastError + " [order " + ref + "]");
            return null;
        } finally {
            // The document is closed on every path, refusals included, and any close failure is
            // swallowed so it cannot replace the method's result.
            if (doc != null) {
                try {
                    doc.close();
                } catch (Throwable ignored) {
                }
            }
            InvoiceStepLog.log(ctx, "pdf doc closed [order " + ref + "]");
        }
    }

    /**
     * Builds the same PdfDocument as {@link #build(Context, OrderInfo)} without
     * writing a file, for diagnostic tests that need to inspect it.
     */
    static PdfDocument buildForHarness(Context ctx, OrderInfo o) {
        // Unlike build, this skips the refusal checks and writes no file; the caller receives an
        // open document and must close it.
        InvoiceData inv = fromOrderInfo(o);
        PdfDocument doc = new PdfDocument();
        Writer w = new Writer(doc);
        drawHeader(w, ctx);
        drawDetails(w, inv);
        w.y += 6;
        drawItems(w, inv);
        keepTotalsBlockTogether(w, inv);
        drawTotals(w, inv);
        drawHsnSummary(w, inv);
        drawWords(w, inv);
        drawFooter(w, ctx, inv);
        w.finishPage();
        return doc;
    }

    // -------------------------------------------------------------------
    // Drawing primitives
    // -------------------------------------------------------------------

    private static final class Line {
        /**
         * One text row plus a bold flag, used by the address grid and the footer's left column.
         */
        final String text;
        final boolean bold;

        Line(String t, boolean b) {
            text = t;
            bold = b;
        }
    }

    /**
     * Page writer. ensureSpace starts a new page when a block would cross
     * PAGE_BOTTOM.
     */
    private static final class Writer {
        final PdfDocument doc;
        /**
         * The canvas of the current page, replaced by every newPage; draw methods read w.c again
         * after ensureSpace because an older reference points at a finished page.
         */
        Canvas c;
        PdfDocument.Page page;
        /**
         * The shared vertical cursor: the next free baseline area on the current page.
         */
        int y = MT;
        /**
         * Zero-based; startPage passes pageNo + 1 as the PDF page number.
         */
        int pageNo = 0;

        Writer(PdfDocument d) {
            doc = d;
            startPage();
        }

        void startPage() {
            int number = pageNo + 1;
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(
                    PAGE_W, PAGE_H, number).create();
            page = doc.startPage(info);
            c = page.getCanvas();
            // The header is not repeated on later pages; content there simply resumes at MT.
            y = MT;
        }

        void finishPage() {
            doc.finishPage(page);
        }

        /** Close current page and start the next. */
        void newPage() {
            // The current page must be finished before the counter moves on and the next page
            // starts, because PdfDocument allows only one open page.
            finishPage();
            pageNo++;
            startPage();
        }

        /** Break before a block that would cross the reserved bottom area. */
        void ensureSpace(int h) {
            // Example: y 700 with a 150-point block gives 850 > 812, so a new page starts, while a
            // 100-point block ends at 800 and stays. A block taller than 782 still overruns the
            // fresh page.
            if (y + h > PAGE_BOTTOM) {
                newPage();
            }
        }
    }

    /**
     * A new Paint is made per call; line-drawing callers pass size 0 because only the colour and
     * stroke matter to them.
     */
    private static Paint paint(int color, float size, boolean bold) {
        Paint p = new Paint();
        p.setColor(color);
        p.setTextSize(size);
        p.setFakeBoldText(bold);
        return p;
    }

    private static void hline(Canvas c, int x1, int x2, int y, int color) {
        Paint p = paint(color, 0, false);
        p.setStrokeWidth(1f);
        c.drawLine(x1, y, x2, y, p);
    }

    /**
     * The outline is four separate 1-point lines rather than a filled rectangle, so whatever was
     * drawn inside stays visible.
     */
    private static void box(Canvas c, int x1, int y1, int x2, int y2, int color) {
        Paint p = paint(color, 0, false);
        p.setStrokeWidth(1f);
        c.drawLine(x1, y1, x2, y1, p);
        c.drawLine(x1, y2, x2, y2, p);
        c.drawLine(x1, y1, x1, y2, p);
        c.drawLine(x2, y1, x2, y2, p);
    }

    /**
     * Centres across the full page width; because ML and MR are each 40 points from the page
     * edges, this is also the centre between the margins.
     */
    private static void centerText(Canvas c, String t, int y, Paint p) {
        float w = p.measureText(t);
        c.drawText(t, (PAGE_W - w) / 2f, y, p);
    }

    /**
     * Measures the text so that its right edge lands exactly on xRight, for right-aligned amount
     * columns.
     */
    private static void rightText(Canvas c, String t, int xRight, int y, Paint p) {
        float w = p.measureText(t);
        c.drawText(t, xRight - w, y, p);
    }

    /**
     * Greedy word wrap on whitespace runs. Null or blank text gives an empty list, so callers that
     * need at least one row add "" themselves.
     */
    private static List<String> wrap(String text, float maxWidth, Paint p) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) return lines;
        String[] words = text.trim().split("\\s+");
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String w = words[i];
            // Break words that are wider than a whole line.
            while (p.measureText(w) > maxWidth) {
                // A single character is never split further, which stops the loop even when one
                // glyph is wider than maxWidth.
                if (w.length() <= 1) break;
                // The pending line is flushed first so that the chunks appear after it in text
                // order.
                if (cur.length() > 0) {
                    lines.add(cur.toString());
                    cur = new StringBuilder();
                }
                // n is forced to at least 1 so the loop always shortens w; if breakText reports
                // that the whole word fits, the loop ends.
                int n = p.breakText(w, true, maxWidth, null);
                if (n < 1) n = 1;
                if (n >= w.length()) break;
                lines.add(w.substring(0, n));
                w = w.substring(n);
            }
            // Because split collapsed every whitespace run, words are rejoined with single spaces.
            String candidate = (cur.length() == 0) ? w : (cur + " " + w);
            if (p.measureText(candidate) <= maxWidth) {
                cur = new StringBuilder(candidate);
            } else {
                if (cur.length() > 0) lines.add(cur.toString());
                cur = new StringBuilder(w);
            }
        }
        if (cur.length() > 0) lines.add(cur.toString());
        return lines;
    }

    // -------------------------------------------------------------------
    // Header (Sold By + Tax Invoice row)
    // -------------------------------------------------------------------

    private static void drawHeader(Writer w, Context ctx) {
        // The company box is max(62, 28 + lines × 13 + 8) tall. Example: the address wraps to 2
        // lines, plus 4 fixed lines, gives 6 lines and 28 + 78 + 8 = 114. A 24-point title band
        // sits below it.
        Canvas c = w.c;
        int top = w.y;
        Paint red = paint(RED, 18, true);
        Paint small = paint(BLACK, 11, false);

        // The box grows with the company lines (min 62); the logo is centred
        // in the left area.
        int logoAreaW = 200;
        // divX is 240, so the company text wraps to MR - divX - 12 = 303 points.
        int divX = ML + logoAreaW;
        List<String> tagLines = new ArrayList<>();
        tagLines.addAll(wrap(COMPANY_ADDRESS, MR - divX - 12, small));
        tagLines.add("Phone: " + COMPANY_PHONE);
        tagLines.add("Email: " + COMPANY_EMAIL);
        tagLines.add("Website: " + COMPANY_WEBSITE);
        tagLines.add("GSTIN / UIN : " + COMPANY_GSTIN);
        int h = Math.max(62, 28 + tagLines.size() * 13 + 8);
        int bottom = top + h;
        // The title band adds 24 points below the company box; the outer box encloses both.
        int dateBandBottom = bottom + 24;

        // One box encloses logo, company block, and the title band.
        box(c, ML, top, MR, dateBandBottom, GRID);

        int logoX = ML;
        boolean drewLogo = false;
        try {
            // The first decode reads only the image bounds, which gives the dimensions without
            // loading pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(ctx.getResources(),
                    R.drawable.aadiveer_invoice_logo, options);
            // Downsample very wide logos.
            int sample = 1;
            // Example: a 5000-pixel-wide image doubles the sample to 2 (2500 wide), then to 4
            // (1250 wide), where it stops because 1250 is at most 1600.
            if (options.outWidth > 1600) {
                while (options.outWidth / sample > 1600) sample *= 2;
            }
            // New Options are created so that inJustDecodeBounds is false and the second decode
            // returns pixels.
            options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inSampleSize = sample;
            Bitmap logo = BitmapFactory.decodeResource(ctx.getResources(),
                    R.drawable.aadiveer_invoice_logo, options);
            if (logo != null) {
                int lw = 150;
                // The logo is scaled to 150 points wide, keeping its aspect ratio in integer math.
                // Example with box height 114 (maxH 102): a 600×300 image becomes 150×75 and fits,
                // while a 300×600 image becomes 300 tall, so it is shrunk to 51×102.
                int lh = Math.max(1, logo.getHeight() * lw / Math.max(1, logo.getWidth()));
                int maxH = h - 12;
                if (lh > maxH) {
                    lw = Math.max(1, maxH * 150 / lh);
                    lh = maxH;
                }
                int lx = logoX + (logoAreaW - lw) / 2;
                // The logo is centred vertically within the company box only, not the title band.
                int ly = top + (h - lh) / 2;
                c.drawBitmap(logo, new Rect(0, 0, logo.getWidth(), logo.getHeight()),
                        new Rect(lx, ly, lx + lw, ly + lh), null);
                drewLogo = true;
            }
        } catch (Throwable ignored) {
        }
        // When decoding fails or returns null, the brand text is drawn in red in the logo area
        // instead.
        if (!drewLogo) {
            Paint p = paint(RED, 16, true);
            c.drawText(BRAND, logoX + 4, top + 34, p);
        }

        Paint div = paint(GRID, 0, false);
        div.setStrokeWidth(1f);
        // This divider spans only the company box; the title band below runs the full width.
        c.drawLine(divX, top, divX, bottom, div);

        int tx = divX + 8;
        // The company name sits 28 points below the top, and each detail line is 13 points further
        // down, which is where the 28 + n × 13 + 8 height comes from.
        int ty = top + 28;
        c.drawText(COMPANY, tx, ty, red);
        for (int i = 0; i < tagLines.size(); i++) {
            ty += 13;
            c.drawText(tagLines.get(i), tx, ty, small);
        }

        // Horizontal divider between the Sold By block and the title band.
        hline(c, ML, MR, bottom, GRID);

        // "Tax Invoice" title in the band below.
        centerText(c, "Tax Invoice", bottom + 17,
                paint(RED, 16, true));

        // Leaves a 6-point gap under the title band for the details grid.
        w.y = dateBandBottom + 6;
    }

    // -------------------------------------------------------------------
    // Billing / Shipping / meta grid
    // -------------------------------------------------------------------

    private static void drawDetails(Writer w, InvoiceData inv) {
        Canvas c = w.c;
        Paint p = paint(BLACK, 11, false);
        Paint bold = paint(BLACK, 11, true);
        // Text wrap widths: 148 points for billing, 134 for shipping and 173 for the meta column,
        // each less than its column width so text clears the column lines.
        float billingWidth = 148f;
        float shippingWidth = 134f;

        List<Line> billing = new ArrayList<>();
        for (String l : wrap(inv.customerName, billingWidth, bold))
            billing.add(new Line(l, true));
        for (String s : inv.billingAddr) {
            for (String l : wrap(s, billingWidth, p)) billing.add(new Line(l, false));
        }
        if (!inv.billingPhone.isEmpty()) {
            for (String l : wrap("Phone: " + inv.billingPhone, billingWidth, p))
                billing.add(new Line(l, false));
        }
        if (!inv.billingEmail.isEmpty()) {
            for (String l : wrap("Email: " + inv.billingEmail, billingWidth, p))
                billing.add(new Line(l, false));
        }
        if (!inv.billingGstin.isEmpty()) {
            for (String l : wrap("GSTIN/UIN : " + inv.billingGstin, billingWidth, p))
                billing.add(new Line(l, false));
        }

        List<Line> shipping = new ArrayList<>();
        // A blank shipping name falls back to the customer name, printed bold like the billing
        // name.
        for (String l : wrap(
                inv.shipName.isEmpty() ? inv.customerName : inv.shipName,
                shippingWidth, bold)) {
            shipping.add(new Line(l, true));
        }
        if (inv.shipAddr.isEmpty()) {
            for (String l : wrap("Same as billing address", shippingWidth, p))
                shipping.add(new Line(l, false));
        } else {
            for (String s : inv.shipAddr) {
                for (String l : wrap(s, shippingWidth, p)) shipping.add(new Line(l, false));
            }
        }

        List<Line> meta = new ArrayList<>();
        meta.add(new Line("Invoice No. : " + inv.number, false));
        if (!inv.dateDisplay.isEmpty()) {
            meta.add(new Line("Date : " + inv.dateDisplay, false));
        }
        if (!inv.paymentTerms.isEmpty()) {
            meta.add(new Line("Payment Terms : " + inv.paymentTerms, false));
        }
        // stateInfo returns null only for a blank state, and then all three state rows are left
        // out; Place of Supply and State both show the resolved name.
        String[] st = stateInfo(inv.stateCode);
        if (st != null) {
            meta.add(new Line("Place of Supply : " + st[0], false));
            meta.add(new Line("State : " + st[0], false));
            if (st[1] != null) {
                meta.add(new Line("State Code : " + st[1], false));
            }
        }
        float metaWidth = 173f;
        List<Line> metaWrapped = new ArrayList<>();
        for (int i = 0; i < meta.size(); i++) {
            for (String l : wrap(meta.get(i).text, metaWidth, p)) {
                metaWrapped.add(new Line(l, false));
            }
        }

        // The grid height follows the tallest column: an 18-point heading band, 13 points per row
        // and 6 points of padding. Example: 5, 3 and 6 rows give 18 + 78 + 6 = 102.
        int rows = Math.max(billing.size(),
                Math.max(shipping.size(), metaWrapped.size()));
        int boxH = 18 + rows * 13 + 6;

        int top = w.y;
        int x1 = ML;
        int xShip = ML + 168;     // 208
        int xMeta = xShip + 154;  // 362
        int x2 = MR;              // 555
        int bottom = top + boxH;

        box(c, x1, top, x2, bottom, GRID);
        Paint vp = paint(GRID, 0, false);
        vp.setStrokeWidth(1f);
        c.drawLine(xShip, top, xShip, bottom, vp);
        c.drawLine(xMeta, top, xMeta, bottom, vp);
        // The light rule under the Bill To and Ship To headings stops at xMeta, because the meta
        // column has no heading.
        hline(c, x1, xMeta, top + 18, GRID_LIGHT);

        int hy = top + 13;
        c.drawText("Bill To.", x1 + 10, hy, bold);
        c.drawText("Ship To.", xShip + 10, hy, bold);
        // Data rows start 31 points below the top: the heading baseline at 13, plus 18.
        int ty = top + 13 + 18;
        for (int i = 0; i < billing.size(); i++) {
            c.drawText(billing.get(i).text, x1 + 10, ty + i * 13,
                    billing.get(i).bold ? bold : p);
        }
        for (int i = 0; i < shipping.size(); i++) {
            c.drawText(shipping.get(i).text, xShip + 10, ty + i * 13,
                    shipping.get(i).bold ? bold : p);
        }
        for (int i = 0; i < metaWrapped.size(); i++) {
            c.drawText(metaWrapped.get(i).text, xMeta + 10, ty + i * 13, p);
        }
        // The next section starts flush with the grid's bottom edge.
        w.y = bottom;
    }

    // -------------------------------------------------------------------
    // Product table
    // -------------------------------------------------------------------

    // Column boundaries.
    private static final int[] COL = {ML, ML + 30, ML + 252, ML + 308,
            ML + 352, ML + 416, ML + 452, MR};
    /**
     * HEADERS[i] labels the span from COL[i] to COL[i+1], so the 8 boundaries and 7 headers must
     * stay in step.
     */
    private static final String[] HEADERS = {
            "No.", "Description of Goods", "HSN", "Qty.",
            "Price", "Unit", "Amount"
    };

    /**
     * The header row is 20 points tall; the description heading is left-aligned and the others are
     * centred. The table's top border is drawn later by closeItemsTable.
     */
    private static void drawItemsHeader(Writer w) {
        Canvas c = w.c;
        Paint hp = paint(BLACK, 10, true);
        Paint line = paint(GRID, 0, false);
        line.setStrokeWidth(1f);
        int y = w.y;
        for (int i = 0; i < COL.length - 1; i++) {
            String h = HEADERS[i];
            int x = COL[i];
            int right = COL[i + 1];
            if (i == 1) {
                c.drawText(h, x + 4, y + 14, hp);
            } else {
                float tw = hp.measureText(h);
                c.drawText(h, (x + right - tw) / 2f, y + 14, hp);
            }
        }
        int bottomY = y + 20;
        c.drawLine(ML, bottomY, MR, bottomY, line);
        w.y = bottomY;
    }

    private static void drawItems(Writer w, InvoiceData inv) {
        Canvas c = w.c;
        Paint p = paint(BLACK, 11, false);
        Paint bold = paint(BLACK, 11, true);
        Paint line = paint(GRID, 0, false);
        line.setStrokeWidth(1f);
        Paint rowLine = paint(GRID_LIGHT, 0, false);
        rowLine.setStrokeWidth(1f);
        // The description text width: COL[2] - COL[1] is 222, less 8 points of padding, gives 214.
        float nameMax = COL[2] - COL[1] - 8;

        // Marks the top of the table segment on the current page, so closeItemsTable borders only
        // that page's rows; it is reset after every break.
        int startY = w.y;
        drawItemsHeader(w);
        BigDecimal totalAmount = BigDecimal.ZERO;

        for (int i = 0; i < inv.lines.size(); i++) {
            InvoiceLine l = inv.lines.get(i);
            if (l == null) continue;

            List<String> nameLines = wrap(l.name, nameMax, p);
            if (!l.sku.isEmpty()) nameLines.addAll(wrap("SKU: " + l.sku, nameMax, p));
            if (nameLines.isEmpty()) nameLines.add("");
            // Each row is 13 points per text line plus 7; a name wrapping to 2 lines plus one SKU
            // line gives a 46-point row.
            int rowH = nameLines.size() * 13 + 7;
            // Keep room for the row plus the Total row; otherwise continue
            // the table on a new page.
            if (w.y + rowH + 18 > PAGE_BOTTOM) {
                // The segment is closed before newPage, because closeItemsTable draws on w.c,
                // which still holds the old page at this point; c is then reloaded.
                closeItemsTable(w, startY);
                w.newPage();
                c = w.c;
                startY = w.y;
                drawItemsHeader(w);
            }

            int rowTop = w.y;
            // This sums the printed line totals only, so the table's Total row can differ from the
            // Grand Total, which also reflects discount and tax.
            totalAmount = totalAmount.add(l.total);

            // centered columns
            String s = String.valueOf(i + 1);
            c.drawText(s,
                    (COL[0] + COL[1] - p.measureText(s)) / 2f, rowTop + 14, p);
            for (int k = 0; k < nameLines.size(); k++) {
                c.drawText(nameLines.get(k), COL[1] + 4, rowTop + 14 + k * 13, p);
            }
            c.drawText(HSN_CODE,
                    (COL[2] + COL[3] - p.measureText(HSN_CODE)) / 2f,
                    rowTop + 14, p);
            s = String.valueOf(l.quantity);
            c.drawText(s,
                    (COL[3] + COL[4] - p.measureText(s)) / 2f, rowTop + 14, p);
            // A quantity-1 line with no unit price shows its line total as the price; any other
            // zero price leaves the Price cell blank.
            BigDecimal unitPrice = l.unitPrice;
            if ((unitPrice == null || unitPrice.compareTo(BigDecimal.ZERO) == 0)
                    && l.quantity == 1) {
                unitPrice = l.total;
            }
            if (unitPrice != null && unitPrice.compareTo(BigDecimal.ZERO) != 0) {
                rightText(c, fmt2(unitPrice), COL[5] - 4, rowTop + 14, p);
            }
            // Every row uses the same unit label.
            s = "NOS";
            c.drawText(s,
                    (COL[5] + COL[6] - p.measureText(s)) / 2f, rowTop + 14, p);
            rightText(c, fmt2(l.total), COL[7] - 4, rowTop + 14, p);

            w.y = rowTop + rowH;
            // A light separator under each row; the heavier border and column lines come from
            // closeItemsTable.
            c.drawLine(ML, w.y, MR, w.y, rowLine);
        }

        // Total row
        if (w.y + 18 > PAGE_BOTTOM) {
            // The Total row needs 18 points; if they are not left, the table continues on a new
            // page with a fresh header, and the Total row is drawn there.
            closeItemsTable(w, startY);
            w.newPage();
            c = w.c;
            startY = w.y;
            drawItemsHeader(w);
        }
        int ty = w.y;
        // "Total" is right-aligned at the end of the description column, and the sum goes in the
        // Amount column.
        rightText(c, "Total", COL[2] - 4, ty + 13, bold);
        rightText(c, fmt2(totalAmount), COL[7] - 4, ty + 13, bold);
        w.y = ty + 18;

        // Closes the last segment, which ends just below the Total row.
        closeItemsTable(w, startY);
    }

    /**
     * Draw the table border and vertical column lines from {@code top} down
     * to the current w.y.
     */
    private static void closeItemsTable(Writer w, int top) {
        // Draws the top and bottom rules and all eight vertical lines, outer edges included, from
        // top to w.y; it must therefore be called after w.y reaches the segment's bottom.
        Canvas c = w.c;
        Paint line = paint(GRID, 0, false);
        line.setStrokeWidth(1f);
        c.drawLine(ML, top, MR, top, line);
        c.drawLine(ML, w.y, MR, w.y, line);
        for (int i = 0; i < COL.length; i++) {
            c.drawLine(COL[i], top, COL[i], w.y, line);
        }
    }

    // -------------------------------------------------------------------
    // Totals block
    // -------------------------------------------------------------------

    /** Ordered totals rows: {label, amount, styleFlag (0 normal, 1 grand)}. */
    private static List<String[]> totalsRows(InvoiceData inv) {
        // The third element is a string flag, and "1" marks the bold Grand Total row, which
        // drawTotals draws with a rule above it.
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Subtotal", fmt2(inv.subtotal), "0"});
        // A discount row appears only for a positive amount.
        if (inv.discount.compareTo(BigDecimal.ZERO) > 0) {
            rows.add(new String[]{inv.discountLabel, "- " + fmt2(inv.discount), "0"});
        }
        // Tax breakdown from the order-tax lines.
        for (int i = 0; i < inv.taxLines.size(); i++) {
            InvoiceTax it = inv.taxLines.get(i);
            if (it == null) continue;
            rows.add(new String[]{it.label, fmt2(it.amount), "0"});
        }
        // A single generic Tax row appears only when there are no tax lines and the tax is
        // positive.
        if (inv.taxLines.isEmpty() && inv.totalTax.compareTo(BigDecimal.ZERO) > 0) {
            rows.add(new String[]{"Tax", fmt2(inv.totalTax), "0"});
        }
        // Round-off so the visible arithmetic reconciles to the total.
        BigDecimal roundOff = inv.total.subtract(inv.subtotal)
                .add(inv.discount)
                .subtract(inv.totalTax);
        // Example: subtotal 1000.00, discount 100.00, tax 81.00 and total 981.50 give 0.50,
        // printed as "Round Off + ₹0.50"; when the total is 981.00, no row appears.
        if (roundOff.compareTo(BigDecimal.ZERO) != 0) {
            String sign = roundOff.compareTo(BigDecimal.ZERO) > 0 ? "+ " : "- ";
            rows.add(new String[]{"Round Off", sign + fmt2(roundOff.abs()), "0"});
        }
        rows.add(new String[]{"Grand Total", fmt2(inv.total), "1"});
        return rows;
    }

    /**
     * The box runs from x 320 to MR and is 17 points per row plus 10 tall.
     */
    private static void drawTotals(Writer w, InvoiceData inv) {
        Canvas c = w.c;
        Paint p = paint(BLACK, 11, false);
        Paint bold = paint(BLACK, 11, true);
        List<String[]> rows = totalsRows(inv);

        int boxH = rows.size() * 17 + 10;
        // ensureSpace may start a new page, so the canvas is read again on the next line.
        w.ensureSpace(boxH + 5);
        c = w.c;
        int left = 320;
        int top = w.y + 5;

        box(c, left, top, MR, top + boxH, GRID);

        // Baseline of the first row.
        int ty = top + 16;
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            // Rows flagged "1" use the bold paint, and a light rule is drawn 13 points above their
            // baseline.
            boolean isBold = "1".equals(r[2]);
            Paint tp = isBold ? bold : p;
            // Separator line above the grand total row.
            if (isBold) hline(c, left, MR, ty - 13, GRID_LIGHT);
            c.drawText(r[0], left + 8, ty, tp);
            rightText(c, r[1], MR - 8, ty, tp);
            ty += 17;
        }
        // Together with the 5-point gap above the box, this 6-point gap gives exactly the summaryH
        // used by totalsBlockHeight.
        w.y = top + boxH + 6;
    }

    // -------------------------------------------------------------------
    // HSN summary
    // -------------------------------------------------------------------

    /** Tax-line amount for a label, else zero. */
    private static BigDecimal taxAmount(InvoiceData inv, String label) {
        // Labels are matched case-insensitively and the first match wins; later lines with the
        // same label are ignored.
        for (int i = 0; i < inv.taxLines.size(); i++) {
            InvoiceTax it = inv.taxLines.get(i);
            if (it != null && label.equalsIgnoreCase(it.label)) return it.amount;
        }
        return BigDecimal.ZERO;
    }

    /** Tax-line rate for a label with a trailing "%", else empty. */
    private static String taxRate(InvoiceData inv, String label) {
        // Example: rate "9" gives "9%" and "9%" is unchanged; a missing label or a blank rate
        // gives an empty cell.
        for (int i = 0; i < inv.taxLines.size(); i++) {
            InvoiceTax it = inv.taxLines.get(i);
            if (it != null && label.equalsIgnoreCase(it.label)) {
                String r = it.rate != null ? it.rate.trim() : "";
                if (r.isEmpty()) return "";
                return r.endsWith("%") ? r : (r + "%");
            }
        }
        return "";
    }

    /** True when an IGST tax line is present for this order. */
    private static boolean hasIgst(InvoiceData inv) {
        for (int i = 0; i < inv.taxLines.size(); i++) {
            InvoiceTax it = inv.taxLines.get(i);
            if (it != null && "IGST".equalsIgnoreCase(it.label)) return true;
        }
        return false;
    }

    /**
     * The layout is chosen by whether an IGST tax line exists; without one, the CGST/SGST layout
     * is used, even when there are no tax lines at all, in which case the rates are blank and the
     * amounts print as ₹0.00.
     */
    private static void drawHsnSummary(Writer w, InvoiceData inv) {
        Canvas c = w.c;
        Paint hdr = paint(BLACK, 10, true);
        Paint p = paint(BLACK, 11, false);
        Paint bold = paint(BLACK, 11, true);
        Paint line = paint(GRID, 0, false);
        line.setStrokeWidth(1f);
        Paint rowLine = paint(GRID_LIGHT, 0, false);
        rowLine.setStrokeWidth(1f);

        // Group taxable line totals by HSN code (a single code is used).
        Map<String, BigDecimal> hsnTaxable = new LinkedHashMap<>();
        // Every line adds to the same HSN_CODE key, and LinkedHashMap keeps the rows in insertion
        // order.
        for (int i = 0; i < inv.lines.size(); i++) {
            InvoiceLine l = inv.lines.get(i);
            if (l == null) continue;
            BigDecimal cur = hsnTaxable.get(HSN_CODE);
            if (cur == null) cur = BigDecimal.ZERO;
            hsnTaxable.put(HSN_CODE, cur.add(l.total));
        }
        // With no lines, the taxable value becomes subtotal minus discount, clamped at zero;
        // subtotal 500 with discount 600 shows 0.
        if (hsnTaxable.isEmpty()) {
            hsnTaxable.put(HSN_CODE, inv.subtotal.subtract(inv.discount)
                    .compareTo(BigDecimal.ZERO) < 0
                    ? BigDecimal.ZERO : inv.subtotal.subtract(inv.discount));
        }

        boolean igst = hasIgst(inv);

        // Columns differ by tax type. GST is never split out of line totals:
        //   IGST        -> HSN/SAC, Taxable Value, IGST Rate, IGST Amount,
        //                  Total Tax Amount
        //   CGST + SGST -> HSN/SAC, Taxable Value, CGST Rate, CGST Amount,
        //                  SGST Rate, SGST Amount, Total Tax Amount
        // Rates and component amounts are shown only when a single HSN row
        // carries the whole order's tax lines.
        String[] header;
        int[] cols;

        if (igst) {
            cols = new int[]{ML, ML + 90, ML + 210, ML + 290, ML + 400, MR};
            header = new String[]{"HSN/SAC", "Taxable Value", "IGST Rate",
                    "IGST Amount", "Total Tax Amount"};
        } else {
            cols = new int[]{ML, ML + 70, ML + 160, ML + 220, ML + 305,
                    ML + 365, ML + 450, MR};
            header = new String[]{"HSN/SAC", "Taxable Value", "Central Tax Rate",
                    "Central Tax Amount", "State Tax Rate",
                    "State Tax Amount", "Total Tax Amount"};
        }

        // Counts the HSN rows plus the Total row; the space reserved is the 26-point header, 2
        // points, 17 per row and 6 below.
        int rows = hsnTaxable.size() + 1;
        int headerH = 26;
        w.ensureSpace(headerH + 2 + rows * 17 + 6);
        c = w.c;
        int top = w.y;

        // Header cells (wrapped to avoid clipping narrow cols).
        for (int i = 0; i < header.length; i++) {
            int x = cols[i];
            int right = cols[i + 1];
            float padding = 6;
            // Each heading is wrapped to its cell width minus 6 points, and its lines are centred
            // 12 points apart from a baseline 12 below the top.
            List<String> head = wrap(header[i], right - x - padding, hdr);
            int hy = top + 12;
            for (int k = 0; k < head.size(); k++) {
                String hs = head.get(k);
                float tw = hdr.measureText(hs);
                c.drawText(hs, (x + right - tw) / 2f, hy + k * 12, hdr);
            }
        }
        c.drawLine(ML, top + headerH, MR, top + headerH, line);

        int ty = top + headerH;
        BigDecimal tTaxable = BigDecimal.ZERO;
        BigDecimal tTax = BigDecimal.ZERO;
        // Always true here because only one HSN key exists; the rate and component cells are
        // filled only in that case.
        boolean singleHsn = hsnTaxable.size() == 1;

        for (Map.Entry<String, BigDecimal> en : hsnTaxable.entrySet()) {
            String hsn = en.getKey();
            BigDecimal taxable = en.getValue();
            tTaxable = tTaxable.add(taxable);

            if (igst) {
                // IGST is a single tax type -> Total Tax == IGST Amount.
                BigDecimal amt = singleHsn ? taxAmount(inv, "IGST") : BigDecimal.ZERO;
                tTax = tTax.add(amt);
                drawCellCenter(c, hsn, cols[0], cols[1], ty + 13, p);
                rightText(c, fmt2(taxable), cols[2] - 4, ty + 13, p);
                drawCellCenter(c, singleHsn ? taxRate(inv, "IGST") : "",
                        cols[2], cols[3], ty + 13, p);
                rightText(c, singleHsn ? fmt2(amt) : "", cols[4] - 4, ty + 13, p);
                rightText(c, singleHsn ? fmt2(amt) : "", cols[5] - 4, ty + 13, p);
            } else {
                // Per-row split is only shown when this HSN row is the single
                // carrier of the CGST/SGST line amounts; otherwise the
                // rate/component cells stay blank.
                BigDecimal rowCgst = singleHsn ? taxAmount(inv, "CGST") : BigDecimal.ZERO;
                BigDecimal rowSgst = singleHsn ? taxAmount(inv, "SGST") : BigDecimal.ZERO;
                // The row tax is CGST plus SGST; 40.50 plus 40.50 gives 81.00.
                BigDecimal rowTax = rowCgst.add(rowSgst);
                tTax = tTax.add(rowTax);

                drawCellCenter(c, hsn, cols[0], cols[1], ty + 13, p);
                rightText(c, fmt2(taxable), cols[2] - 4, ty + 13, p);
                drawCellCenter(c, singleHsn ? taxRate(inv, "CGST") : "",
                        cols[2], cols[3], ty + 13, p);
                rightText(c, singleHsn ? fmt2(rowCgst) : "", cols[4] - 4, ty + 13, p);
                drawCellCenter(c, singleHsn ? taxRate(inv, "SGST") : "",
                        cols[4], cols[5], ty + 13, p);
                rightText(c, singleHsn ? fmt2(rowSgst) : "", cols[6] - 4, ty + 13, p);
                rightText(c, singleHsn ? fmt2(rowTax) : "", cols[7] - 4, ty + 13, p);
            }

            ty += 17;
            c.drawLine(ML, ty, MR, ty, rowLine);
        }

        // Total row
        drawCellCenter(c, "Total", cols[0], cols[1], ty + 13, bold);
        // The Total row repeats the taxable value. In the CGST/SGST layout the component totals
        // come straight from the tax lines, while the last column uses the accumulated row sum.
        if (igst) {
            rightText(c, fmt2(tTaxable), cols[2] - 4, ty + 13, bold);
            rightText(c, fmt2(tTax), cols[4] - 4, ty + 13, bold);
            rightText(c, fmt2(tTax), cols[5] - 4, ty + 13, bold);
        } else {
            rightText(c, fmt2(tTaxable), cols[2] - 4, ty + 13, bold);
            rightText(c, fmt2(taxAmount(inv, "CGST")), cols[4] - 4, ty + 13, bold);
            rightText(c, fmt2(taxAmount(inv, "SGST")), cols[6] - 4, ty + 13, bold);
            rightText(c, fmt2(tTax), cols[7] - 4, ty + 13, bold);
        }
        ty += 17;

        // Table border + vertical column lines
        box(c, ML, top, MR, ty, GRID);
        // Only the inner verticals are drawn here; box already drew the outer edges.
        for (int i = 1; i < cols.length - 1; i++) {
            c.drawLine(cols[i], top, cols[i], ty, line);
        }
        w.y = ty + 6;
    }

    /** Center text between x and right; empty text draws nothing. */
    private static void drawCellCenter(Canvas c, String s, int x, int right,
                                       int y, Paint p) {
        // An empty rate string draws nothing, so blank cells need no special case.
        if (s == null || s.isEmpty()) return;
        float tw = p.measureText(s);
        c.drawText(s, (x + right - tw) / 2f, y, p);
    }

    // -------------------------------------------------------------------
    // Amount in words
    // -------------------------------------------------------------------

    private static void drawWords(Writer w, InvoiceData inv) {
        // The bold label and the first wrapped line share one baseline; later lines start at ML,
        // 14 points apart.
        Canvas c = w.c;
        Paint labelP = paint(BLACK, 11, true);
        Paint valueP = paint(BLACK, 11, false);
        String words = AmountInWords.convert(inv.total);

        float labelW = labelP.measureText("(Amount in Words) : ");
        // Every line, continuation lines included, is wrapped to the width left after the label
        // and a 4-point gap.
        float maxRight = MR - ML - labelW - 4;
        List<String> wrapped = wrap(words, maxRight, valueP);
        if (wrapped.isEmpty()) wrapped.add("");

        // The block is 14 points per line plus 6; totalsBlockHeight uses the same formula.
        int blockH = 14 * wrapped.size() + 6;
        w.ensureSpace(blockH);
        c = w.c;
        int y = w.y;
        c.drawText("(Amount in Words) : ", ML, y + 14, labelP);
        c.drawText(wrapped.get(0), ML + labelW + 4, y + 14, valueP);
        for (int i = 1; i < wrapped.size(); i++) {
            c.drawText(wrapped.get(i), ML, y + 14 + i * 14, valueP);
        }
        w.y = y + blockH;
    }

    // -------------------------------------------------------------------
    // Footer: declaration/terms (left) + company seal (right)
    // -------------------------------------------------------------------

    private static List<Line> footerLeftLines(InvoiceData inv) {
        // Shared by drawFooter and totalsBlockHeight, so the estimate and the drawing count the
        // same wrapped lines at 10 points and 300 points wide.
        Paint p = paint(BLACK, 10, false);
        float maxRight = 300;
        List<Line> left = new ArrayList<>();
        left.add(new Line("Declaration", true));
        for (String l : wrap(DECLARATION, maxRight, p))
            left.add(new Line(l, false));
        left.add(new Line("Terms and conditions", true));
        for (String l : wrap(TERM_1, maxRight, p)) left.add(new Line(l, false));
        for (String l : wrap(TERM_2, maxRight, p)) left.add(new Line(l, false));
        // A Narration heading and wrapped note appear only when there is a note; GST-only invoices
        // always have one.
        if (!inv.customerNote.isEmpty()) {
            left.add(new Line("Narration", true));
            for (String l : wrap(inv.customerNote, maxRight, p))
                left.add(new Line(l, false));
        }
        return left;
    }

    private static void drawFooter(Writer w, Context ctx, InvoiceData inv) {
        Canvas c = w.c;
        Paint bold = paint(BLACK, 11, true);
        Paint p = paint(BLACK, 10, false);
        int signBoxW = MR - (ML + 340);     // 175 width
        int signBoxH = 128;

        // Left: dynamic height so declaration/terms never overlay the box.
        int leftH;
        List<Line> left = footerLeftLines(inv);
        // The left block is at least 128 points tall, so the 128-point signature box always fits
        // inside the reserved height; 14 text lines give 186.
        leftH = Math.max(left.size() * 13 + 4, signBoxH);

        // The 4 extra points match footH in totalsBlockHeight.
        w.ensureSpace(leftH + 4);
        c = w.c;
        int y = w.y;

        // Left text
        int ty = y + 13;
        for (int i = 0; i < left.size(); i++) {
            Line l = left.get(i);
            c.drawText(l.text, ML, ty, l.bold ? bold : p);
            ty += 13;
        }

        // Right signature box (top-aligned with footer block)
        int sx = ML + 340;
        // The signature box runs from x 380 to MR, top-aligned with the first text line of the
        // left column.
        box(c, sx, y, sx + signBoxW, y + signBoxH, GRID);
        c.drawText("For, " + COMPANY, sx + 8, y + 15, bold);

        // Seal image top-anchored so it sits above "Authorised Signatory".
        try {
            // The seal is decoded at full size and drawn into a fixed 88×88 square centred in the
            // box, whatever its aspect ratio; a decode failure just leaves it out.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap seal = BitmapFactory.decodeResource(ctx.getResources(),
                    R.drawable.gemini_seal, options);
            if (seal != null) {
                int iw = seal.getWidth();
                int ih = seal.getHeight();
                int dw = 88;
                int dh = 88;
                int ix = sx + (signBoxW - dw) / 2;
                int iy = y + 20;
                c.drawBitmap(seal, new Rect(0, 0, iw, ih),
                        new Rect(ix, iy, ix + dw, iy + dh), null);
            }
        } catch (Throwable ignored) {
        }
        // Right-aligned 8 points above the bottom of the box, beneath the seal, which ends 108
        // points below the top.
        rightText(c, "Authorised Signatory", MR - 8, y + signBoxH - 8, p);

        w.y = y + leftH;
    }

    /** Estimated height of the totals-to-signature block, spacers included. */
    private static int totalsBlockHeight(InvoiceData inv) {
        // summaryH reproduces drawTotals' 5-point gap, box and 6-point gap, and 68 equals the
        // space drawHsnSummary reserves for one HSN row plus its Total row.
        int summaryH = totalsRows(inv).size() * 17 + 10 + 5 + 6;
        int hsnH = 68;
        int wordsH;
        int footH;
        Paint labelP = paint(BLACK, 11, true);
        Paint valueP = paint(BLACK, 11, false);
        float labelW = labelP.measureText("(Amount in Words) : ");
        float maxRight = MR - ML - labelW - 4;
        // Uses the same label width and wrap as drawWords, so the estimated height matches the
        // drawn block.
        wordsH = 14 * Math.max(1, wrap(AmountInWords.convert(inv.total),
                maxRight, valueP).size()) + 6;
        // Matches drawFooter's reserved height of max(left lines × 13 + 4, 128) plus 4.
        footH = Math.max(footerLeftLines(inv).size() * 13 + 4, 128)
                + 4;
        return summaryH + hsnH + wordsH + footH;
    }

    /** Moves the whole totals block to a new page when it fits on one page. */
    private static void keepTotalsBlockTogether(Writer w, InvoiceData inv) {
        // When the whole block fits on a fresh page (at most 782 points), this forces a break if
        // it would not fit at the current y; y 600 with a 300-point block gives 900 > 812. A
        // taller block skips the break and each section breaks on its own.
        int h = totalsBlockHeight(inv);
        if (h <= PAGE_BOTTOM - MT) {
            w.ensureSpace(h);
        }
    }
}
