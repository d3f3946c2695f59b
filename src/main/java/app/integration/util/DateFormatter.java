/*
 * Formats dates to one server pattern and parses them back, with Locale.US so digits and field
 * text do not depend on the device's locale. A new SimpleDateFormat uses the default time zone, so
 * the offset written is the device's. formatDate and formatDateTime give exactly the output of
 * format.
 */
package app.integration.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the server exchanges them: local time with its offset, e.g. 2024-05-01T14:30:00+0200.
 * A formatter is made per call, since SimpleDateFormat is not thread-safe.
 */
public final class DateFormatter {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    private DateFormatter() {
    }

    /**
     * Null gives null.
     */
    public static String format(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }

    public static String formatDate(Date date) {
        return format(date);
    }

    public static String formatDateTime(Date date) {
        return format(date);
    }

    /**
     * Throws IllegalArgumentException for text not in the format.
     */
    public static Date parse(String text) {
        try {
            // DateFormat.parse reads from the start of the text and ignores whatever follows a
            // full match.
            return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
