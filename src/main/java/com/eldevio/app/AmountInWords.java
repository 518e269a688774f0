/*
 * Spells out a money amount in words using Indian digit grouping (thousand, lakh, crore and
 * beyond). The amount is rounded to paise, split into whole rupees and paise, and each part is
 * spelled with the ONES and TENS tables. Rupees go through rupeesInWords, which handles the last
 * three digits and then each pair of digits, while paise reuse belowHundred. The words "Rupee" and
 * "Paisa" take singular or plural forms, and every result ends in "Only".
 */
package com.eldevio.app;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts a monetary amount into Indian-style words:
 *   177 -> "One Hundred Seventy Seven Rupees Only"
 * Rupees are written in full and paise as a two-digit fraction suffix:
 *   177.50 -> "One Hundred Seventy Seven Rupees and Fifty Paise Only"
 */
public class AmountInWords {

    private static final String[] ONES = {
            "", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
            "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen",
            "Seventeen", "Eighteen", "Nineteen"
    };
    private static final String[] TENS = {
            "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"
    };
    private static final String[] SCALES = {"", "Thousand", "Lakh", "Crore", "Arab", "Kharab"};

    /**
     * Null, blank or unparseable text is treated as zero, giving "Zero Rupees Only".
     */
    public static String convert(String amount) {
        BigDecimal value = null;
        if (amount != null && !amount.trim().isEmpty()) {
            try { value = new BigDecimal(amount.trim()); } catch (Exception ignored) {}
        }
        return convert(value);
    }

    public static String convert(BigDecimal valueInput) {
        BigDecimal value = valueInput != null ? valueInput : BigDecimal.ZERO;
        boolean negative = value.signum() < 0;
        // HALF_UP at two places means 177.505 becomes 177.51, so totalPaise is 17751, rupees is
        // 177 and paise is 51.
        BigDecimal abs = value.abs().setScale(2, RoundingMode.HALF_UP);
        long totalPaise = abs.movePointRight(2).longValue();
        long rupees = totalPaise / 100;
        int paise = (int) (totalPaise % 100);

        StringBuilder words = new StringBuilder();
        if (negative) words.append("Minus ");
        words.append(rupeesInWords(rupees)).append(rupees == 1 ? " Rupee" : " Rupees");
        if (paise > 0) {
            words.append(" and ").append(belowHundred(paise))
                    .append(paise == 1 ? " Paisa" : " Paise");
        }
        words.append(" Only");
        return words.toString();
    }

    /**
     * Peels off the last three digits, then works leftwards in pairs, putting each named group in
     * front. For 1234567: 567 gives "Five Hundred Sixty Seven", 34 gives "Thirty Four Thousand",
     * and 12 gives "Twelve Lakh".
     */
    static String rupeesInWords(long n) {
        if (n == 0) return "Zero";
        StringBuilder out = new StringBuilder();
        long num = n;
        int scaleIndex;

        // Indian grouping: last 3 digits, then groups of 2.
        int lastThree = (int) (num % 1000);
        num /= 1000;
        if (lastThree > 0) out.append(belowThousand(lastThree));

        scaleIndex = 1;
        while (num > 0) {
            int group = (int) (num % 100);
            // Zero groups add no words, so 10000567 reads "One Crore Five Hundred Sixty Seven"
            // with no empty Lakh or Thousand.
            if (group > 0) {
                String scale = scaleIndex < SCALES.length ? SCALES[scaleIndex] : "";
                String part = belowHundred(group) + (scale.isEmpty() ? "" : " " + scale);
                if (out.length() > 0) out.insert(0, " ");
                out.insert(0, part);
            }
            num /= 100;
            scaleIndex++;
        }
        return out.toString();
    }

    private static String belowThousand(int n) {
        if (n == 0) return "";
        StringBuilder out = new StringBuilder();
        int hundreds = n / 100;
        int rest = n % 100;
        if (hundreds > 0) {
            out.append(ONES[hundreds]).append(" Hundred");
            if (rest > 0) out.append(' ');
        }
        if (rest > 0) out.append(belowHundred(rest));
        return out.toString();
    }

    /**
     * Expects 0 to 99. Values under 20 use ONES directly, and others join a tens word with an
     * optional unit, for example 45 gives "Forty Five".
     */
    private static String belowHundred(int n) {
        if (n < 20) return ONES[n];
        int tens = n / 10;
        int ones = n % 10;
        return TENS[tens] + (ones > 0 ? " " + ONES[ones] : "");
    }
}
