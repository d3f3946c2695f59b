/*
 * Holds one attribute record: the owner id and its kind, the key, a raw value with its type tag,
 * the action and a timestamp. The value is kept as a plain Object, so a record rebuilt from stored
 * text can use setTypeByName, setActionByName and getTypedValue to recover the typed value and
 * action. getType reports STRING when no type is set, and getActionValue reports NONE's code when
 * no action is set.
 */
package com.dorbevex.attribute;

import java.math.BigDecimal;
import java.util.Date;

public class AttributeValue {
    private AttributeAction action = AttributeAction.NONE;

    private String id;
    private String idType;

    private String key;
    /**
     * Zero means no timestamp was set; getTimestamp then returns null.
     */
    private long timestamp;

    private AttributeType type;
    private Object value;

    public AttributeValue() {
    }

    public AttributeValue(String id, String idType) {
        this.id = id;
        this.idType = idType;
    }

    public String getActionValue() {
        AttributeAction attributeAction = this.action;
        if (attributeAction == null) {
            attributeAction = AttributeAction.NONE;
        }
        return attributeAction.getValue();
    }

    public Object getValue() {
        return this.value;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdType() {
        return this.idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public AttributeType getType() {
        AttributeType attributeType = this.type;
        return attributeType == null ? AttributeType.STRING : attributeType;
    }

    public void setType(AttributeType type) {
        if (type == null) {
            this.type = AttributeType.STRING;
        }
        this.type = type;
    }

    /**
     * Enum valueOf is exact and case-sensitive and throws on unknown names or null. Any such
     * failure leaves the type as STRING, so "double" gives STRING while "DOUBLE" gives DOUBLE.
     */
    public void setTypeByName(String typeName) {
        try {
            this.type = AttributeType.valueOf(typeName);
        } catch (Exception e) {
            this.type = AttributeType.STRING;
        }
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAction(AttributeAction attributeAction) {
        if (attributeAction == null) {
            attributeAction = AttributeAction.NONE;
        }
        this.action = attributeAction;
    }

    /**
     * Decodes the stored text code through fromValue, so unknown, null or blank text becomes NONE.
     */
    public void setActionByName(String action) {
        this.action = AttributeAction.fromValue(action);
    }

    /**
     * True for SET_ADD, SET_REMOVE and SET_EMPTY.
     */
    public boolean hasAction() {
        AttributeAction attributeAction = this.action;
        return attributeAction != null && attributeAction != AttributeAction.NONE;
    }

    /**
     * SET_EMPTY is not counted here, only adds to and removals from a set.
     */
    public boolean isSetAction() {
        AttributeAction attributeAction = this.action;
        return attributeAction == AttributeAction.SET_ADD || attributeAction == AttributeAction.SET_REMOVE;
    }

    public Date getTimestamp() {
        if (this.timestamp == 0) {
            return null;
        }
        return new Date(this.timestamp);
    }

    /**
     * Converts by parsing the value's string form. For example, "42" with type INTEGER becomes
     * Integer 42. Non-numeric text makes the numeric parses throw NumberFormatException. BOOLEAN
     * gives true only for "true" in any case and false for anything else. STRING values, null
     * values and untyped records come back unchanged.
     */
    public Object getTypedValue() {
        Object typedObj = this.value;
        if (typedObj == null || this.type == null) {
            return this.value;
        }
        if (this.type == AttributeType.DOUBLE) {
            typedObj = Double.valueOf(String.valueOf(this.value));
        } else if (this.type == AttributeType.LONG) {
            typedObj = Long.valueOf(String.valueOf(this.value));
        } else if (this.type == AttributeType.INTEGER) {
            typedObj = Integer.valueOf(String.valueOf(this.value));
        } else if (this.type == AttributeType.BOOLEAN) {
            typedObj = Boolean.valueOf(String.valueOf(this.value));
        } else if (this.type == AttributeType.FLOAT) {
            typedObj = Float.valueOf(String.valueOf(this.value));
        } else if (this.type == AttributeType.BIG_DECIMAL) {
            typedObj = new BigDecimal(String.valueOf(this.value));
        }
        return typedObj;
    }

    @Override
    public String toString() {
        return "FAAttribute {" + "id ='" + this.id + '\'' + ", id_type ='" + this.idType + '\'' + ", key ='" + this.key + '\'' + ", value =" + this.value + ", action =" + this.action + '}';
    }
}
