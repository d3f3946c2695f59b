/*
 * Converts boxed Integer and Double values to double or int, and turns any object into text.
 */
package app.integration.util;

public class ValueConverter {

    /**
     * Any other type, or null, throws IllegalAccessException. An Integer goes through toInt and
     * then widens to double.
     */
    public static double toDouble(Object obj) throws IllegalAccessException {
        if (obj instanceof Double) return ((Double) obj);
        if (obj instanceof Integer) return (toInt(obj));
        throw new IllegalAccessException("Type not implemented.");
    }

    public static String toText(Object obj) {
        return String.valueOf(obj);
    }

    private static int toInt(Object obj) throws IllegalAccessException {
        if (obj instanceof Integer) return ((Integer) obj);
        // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
        if (obj instanceof Double) return ((int) toDouble(obj));
        throw new IllegalAccessException("Type not implemented.");
    }
}
