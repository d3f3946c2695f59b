/*
 * Fits a name into a byte limit, or returns null when the name is null or blank.
 */
package norlenor.inapp;

import app.integration.util.Logger;

public class NameTruncator {

    private static final Logger logger = new Logger(NameTruncator.class);

    private NameTruncator() {
    }

    public static String truncateName(int maxBytes, String name) {
        if (name != null && name.trim().length() != 0) {
            if (name.getBytes().length <= maxBytes) {
                return name;
            } else {
                logger.warning("Name is too long; truncating name " + name);
                // Starts at maxBytes chars, since in UTF-8 each char takes at least one byte, then
                // backs off one code point at a time so a surrogate pair is never split: with
                // maxBytes 4, "héllo" (6 bytes) tries "héll" (5), then returns "hél" (4).
                int end = Math.min(maxBytes, name.length());
                while (name.substring(0, end).getBytes().length > maxBytes) {
                    end = name.offsetByCodePoints(end, -1);
                }
                return name.substring(0, end);
            }
        } else {
            logger.error("This log has a null or empty name, this should not happen, this log will not be saved.\n");
            return null;
        }
    }
}
