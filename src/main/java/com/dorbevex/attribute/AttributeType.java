/*
 * Lists the value types an attribute record can carry.
 */
package com.dorbevex.attribute;

public enum AttributeType {
    DOUBLE,
    INTEGER,
    LONG,
    BOOLEAN,
    FLOAT,
    BIG_DECIMAL,
    STRING
}
