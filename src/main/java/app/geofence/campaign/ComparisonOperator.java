/*
 * Maps comparison symbols from rule JSON to operators; LESSER_THAN and GREATER_THAN are inclusive.
 */
package app.geofence.campaign;

public enum ComparisonOperator {
    LESSER_THAN("<="),
    GREATER_THAN(">="),
    STRICT_LESSER_THAN("<"),
    STRICT_GREATER_THAN(">"),
    EQUAL("=");

    private final String symbol;

    ComparisonOperator(String symbol) {
        this.symbol = symbol;
    }

    /**
     * An unknown, empty or null symbol falls back to GREATER_THAN (>=).
     */
    public static ComparisonOperator fromSymbol(String symbol) {
        for (ComparisonOperator comparisonOperator : values()) {
            if (comparisonOperator.getSymbol().equalsIgnoreCase(symbol)) {
                return comparisonOperator;
            }
        }
        return GREATER_THAN;
    }

    public String getSymbol() {
        return this.symbol;
    }

}
