/*
 * Works out dispatch and delivery dates a fixed number of calendar days after a start date, and
 * formats them as short day-month text. Every Calendar and formatter is set to the Asia/Kolkata
 * zone, so the day boundaries do not depend on the device zone. A null start date means the
 * current time. The file also validates six-digit pincodes.
 */
package com.eldevio.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Delivery-date estimate: dispatch DISPATCH_DAYS after the given date, delivery
 * DELIVERY_MIN_DAYS..DELIVERY_MAX_DAYS calendar days after it. All calendar math
 * is anchored to Asia/Kolkata regardless of the device timezone.
 */
public final class DeliveryEstimate {

    public static final int DISPATCH_DAYS = 2;
    public static final int DELIVERY_MIN_DAYS = 6;
    public static final int DELIVERY_MAX_DAYS = 9;
    public static final String TIMEZONE_ID = "Asia/Kolkata";

    private DeliveryEstimate() {}

    /** Exactly 6 digits, first 1-9. */
    public static boolean isValidPincode(String pincode) {
        if (pincode == null) return false;
        String code = pincode.trim();
        if (code.length() != 6) return false;
        if (code.charAt(0) < '1' || code.charAt(0) > '9') return false;
        for (int index = 1; index < 6; index++) {
            if (code.charAt(index) < '0' || code.charAt(index) > '9') return false;
        }
        return true;
    }

    private static Calendar cal(Date from) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE_ID), Locale.ENGLISH);
        calendar.setTime(from != null ? from : new Date());
        return calendar;
    }

    /**
     * Adds calendar days in the Kolkata zone with no skipping of weekends or holidays.
     */
    private static Date plusDays(Date from, int days) {
        Calendar calendar = cal(from);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    public static Date dispatchDate(Date from) { return plusDays(from, DISPATCH_DAYS); }
    public static Date deliveryStart(Date from) { return plusDays(from, DELIVERY_MIN_DAYS); }
    public static Date deliveryEnd(Date from) { return plusDays(from, DELIVERY_MAX_DAYS); }

    public static String formatDay(Date date) {
        // A new formatter is built on every call rather than shared.
        SimpleDateFormat format = new SimpleDateFormat("d MMM", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone(TIMEZONE_ID));
        return format.format(date);
    }

    private static int yearOf(Date date) { return cal(date).get(Calendar.YEAR); }

    /** e.g. "15 Jun – 18 Jun" (adds the year when the range leaves the current year). */
    public static String deliveryRange(Date from) {
        Date start = deliveryStart(from);
        Date end = deliveryEnd(from);
        if (yearOf(start) == yearOf(end) && yearOf(start) == yearOf(from)) {
            return formatDay(start) + " – " + formatDay(end);
        }
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone(TIMEZONE_ID));
        return format.format(start) + " – " + format.format(end);
    }

    public static String dispatchText(Date from) {
        return "Dispatch by " + formatDay(dispatchDate(from));
    }
}
