/*
 * Writes the stored time stamp and reads dates in several formats. All formats are strict and in
 * UTC, so text with no zone is taken as UTC. Parsing tries the patterns in a fixed order and keeps
 * the first that succeeds. formatRelative turns the gap between two dates into a short English
 * phrase.
 */
package com.mivorio.dev693312.app717373;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of feeds: the stamp the app stores, and the RFC 822 and ISO 8601 dates feeds carry.
 */
public final class DateUtils {
    private static final String STAMP = "yyyy-MM-dd HH:mm:ss";
    /**
     * Longer patterns come before shorter ones. SimpleDateFormat.parse(String) accepts a match on
     * a prefix of the text, so the date-only pattern placed earlier would take full timestamps and
     * drop their time.
     */
    private static final String[] FORMATS = {
            STAMP,
            "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

    private DateUtils() {
    }

    /**
     * A new formatter on every call, because SimpleDateFormat instances are not thread-safe.
     * Non-lenient parsing rejects values such as a thirteenth month instead of rolling them over.
     */
    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    /**
     * The current time as the stored stamp, which sorts as text in time order.
     */
    public static String now() {
        return format(STAMP).format(new Date());
    }

    /**
     * The date of a stamp, an RFC 822 or an ISO 8601 date, or null when none fits.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        for (String pattern : FORMATS) {
            try {
                // Returns on the first pattern that parses. Text that no pattern matches at its
                // start falls through to null.
                return format(pattern).parse(value);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /**
     * "just now", "5 minutes ago", "3 hours ago" or "2 days ago".
     */
    public static String formatRelative(Date date, Date now) {
        // Whole minutes, rounded down. A date after now clamps to 0 and reads "just now". Example:
        // a gap of 125 minutes gives hours = 2 and "2 hours ago"; a gap of 90 seconds gives "1
        // minute ago".
        long minutes = Math.max(0, (now.getTime() - date.getTime()) / 60000);
        if (minutes < 1) {
            return "just now";
        } else if (minutes < 60) {
            return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + (hours == 1 ? " hour ago" : " hours ago");
        }
        long days = hours / 24;
        return days + (days == 1 ? " day ago" : " days ago");
    }
}
