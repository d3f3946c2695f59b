/*
 * Names the two ways trigger conditions are combined, and gives each one the starting value for
 * folding a list of results with combine.
 */
package app.geofence.campaign;

public enum BooleanLogic {
    AND("and", true),
    OR("or", false);

    private final String key;
    /**
     * The neutral start value for a fold is true for AND and false for OR, so folding an empty
     * list returns it unchanged.
     */
    private final boolean identity;

    BooleanLogic(String key, boolean identity) {
        this.key = key;
        this.identity = identity;
    }

    /**
     * Keys are matched case-insensitively; an unknown, empty or null key gives null, which callers
     * must handle.
     */
    public static BooleanLogic fromKey(String key) {
        for (BooleanLogic booleanLogic : values()) {
            if (booleanLogic.getKey().equalsIgnoreCase(key)) {
                return booleanLogic;
            }
        }
        return null;
    }

    public boolean combine(boolean left, boolean right) {
        boolean result = false;
        switch (this) {
            case AND:
                if (left && right) {
                    result = true;
                }
                return result;
            // Every value other than AND takes the OR path.
            default:
                if (left || right) {
                    result = true;
                }
                return result;
        }
    }

    public boolean getIdentity() {
        return this.identity;
    }

    public String getKey() {
        return this.key;
    }
}
