/*
 * Defines the operations an attribute record can carry. Each one has a text code that is stored or
 * sent with it, and fromValue maps such a code back to its constant.
 */
package com.dorbevex.attribute;

public enum AttributeAction {
    SET_ADD("ADD"),
    SET_REMOVE("REMOVE"),
    SET_EMPTY("DEL"),
    NONE("none");

    final String value;

    private AttributeAction(String value) {
        this.value = value;
    }

    /**
     * Matching ignores case, so "del" gives SET_EMPTY. Null, blank or unmatched text falls back to
     * NONE.
     */
    static AttributeAction fromValue(String value) {
        if (!(value == null || value.trim().length() == 0)) {
            for (AttributeAction attributeAction : values()) {
                if (value.equalsIgnoreCase(attributeAction.value)) {
                    return attributeAction;
                }
            }
        }
        return NONE;
    }

    public String getValue() {
        return this.value;
    }
}
