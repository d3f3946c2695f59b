package app.geofence.campaign;

public enum ComparisonOperator {
    LESSER_THAN("<="),
    GREATER_THAN(">="),
    STRICT_LESSER_THAN("<"),
    STRICT_GREATER_THAN(">"),
    EQUAL("=");

    private final String symbol;

    ComparisonOperator(String str) {
        this.symbol = str;
    }

    /**
     * Case-insensitive lookup; an unknown, empty or null symbol falls back to GREATER_THAN (>=)
     * instead of returning null.
     */
    public static ComparisonOperator fromSymbol(String str) {
        for (ComparisonOperator comparisonOperator : values()) {
            if (comparisonOperator.getSymbol().equalsIgnoreCase(str)) {
                return comparisonOperator;
            }
        }
        return GREATER_THAN;
    }

    public String getSymbol() {
        return this.symbol;
    }

}
