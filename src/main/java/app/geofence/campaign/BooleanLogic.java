package app.geofence.campaign;

public enum BooleanLogic {
    AND("and", true),
    OR("or", false);

    private final String key;
    private final boolean identity;

    BooleanLogic(String str, boolean z) {
        this.key = str;
        this.identity = z;
    }

    /**
     * Case-insensitive lookup; an unknown, empty or null key returns null, so callers must choose
     * their own default.
     */
    public static BooleanLogic fromKey(String str) {
        for (BooleanLogic booleanLogic : values()) {
            if (booleanLogic.getKey().equalsIgnoreCase(str)) {
                return booleanLogic;
            }
        }
        return null;
    }

    public boolean combine(boolean z, boolean z2) {
        boolean z3 = false;
        switch (this) {
            case AND:
                if (z && z2) {
                    z3 = true;
                }
                return z3;
            default:
                if (z || z2) {
                    z3 = true;
                }
                return z3;
        }
    }

    /**
     * Seed for folding with combine: folding no values gives true under AND and false under OR.
     */
    public boolean getIdentity() {
        return this.identity;
    }

    public String getKey() {
        return this.key;
    }
}
