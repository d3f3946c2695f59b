/*
 * Cuts a string to at most a given number of characters.
 */
package app.integration.util;

public class StringUtils {

    /**
     * For example, ("abcdef", 3) gives "abc" and a negative length gives "". The string must be
     * non-null when the length is zero or more.
     */
    public static String truncate(String string, int length) {
        if (length >= 0) {
            if (string.length() > length)
                string = string.substring(0, length);
        } else {
            string = "";
        }
        return string;
    }
}
