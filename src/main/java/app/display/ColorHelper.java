/*
 * Turns a percentage opacity and a "#RRGGBB" colour string into an ARGB int by looking up a
 * two-digit hex alpha for the percentage and putting it before the colour digits.
 */
package app.display;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public class ColorHelper {
    /**
     * E.g. "50%" and "#FF0000": 50 maps to "80", giving "#80FF0000". A percentage outside 0–100
     * (no map entry) or a colour not in "#RRGGBB" form throws, and the catch returns
     * Color.TRANSPARENT.
     */
    public static int parseColorWithOpacity(String opacity, String colorStr) {
        try {
            int opacityInt = Integer.parseInt(opacity.replace("%", ""));
            String opacityStr = createOpacityMap().get(opacityInt);
            return Color.parseColor("#" + opacityStr + colorStr.substring(1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Color.TRANSPARENT;
    }

    /**
     * Rebuilt on every call: keys 0 to 100, each mapped to round(255 * key / 100) in upper-case
     * hex padded to two digits; i is re-rounded to two decimals each step so repeated subtraction
     * of 0.01 does not drift.
     */
    private static Map<Integer, String> createOpacityMap() {
        Map<Integer, String> map = new HashMap<>();
        double i = 1;
        while (i >= 0) {
            i = (double) Math.round(i * 100) / 100;
            String hexString = Integer.toHexString((int) Math.round(255 * i)).toUpperCase();
            if (hexString.length() == 1) {
                hexString = "0" + hexString;
            }
            map.put((int) Math.round(i * 100), hexString);
            i -= 0.01;
        }

        // Sets the entry for 58 to "94" after the loop, replacing whatever the loop stored.
        map.put(58, "94");
        return map;
    }

}
