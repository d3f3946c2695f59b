/*
 * Wraps a JSONObject holding a log's extra data, built from a string, map, JSONObject or stored
 * JSON text, and turns it back into JSON text for storage and parcels. A bare string is kept under
 * the empty key, which getValue and toString unwrap again. size measures the content recursively
 * and feeds both AnalyticsLog's byte size and isValid, which caps that size and checks top-level
 * value types.
 */
package app.log;

import android.os.Parcel;
import android.os.Parcelable;

import app.integration.util.Logger;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Details implements Parcelable {
    public static final Parcelable.Creator CREATOR = new DetailsCreator();
    private static final Logger logger = new Logger(Details.class);
    private final JSONObject json;

    /**
     * The parcel holds the JSON text from writeToParcel; text that fails to parse yields empty
     * details instead of an exception.
     */
    public Details(Parcel in) {
        JSONObject result;
        try {
            result = new JSONObject(in.readString());
        } catch (JSONException e) {
            result = new JSONObject();
        }
        this.json = result;
    }

    private Details(JSONObject json) {
        this.json = json;
    }

    // Sums key lengths and the byte length of every leaf value, recursively.
    private int measure(Object root) {
        int sum = 0;
        if (root == null) {
            return 0;
        }
        JSONObject jsonObject;
        String key;
        if (root instanceof JSONObject) {
            jsonObject = (JSONObject) root;
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                key = keys.next();
                try {
                    // Keys add their character count while leaves add encoded bytes, so {"ab":12}
                    // measures 2 + 2 = 4 and {"k":[true,"xy"]} measures 1 + 4 + 2 = 7.
                    sum += measure(jsonObject.get(key)) + key.length();
                } catch (JSONException e) {
                    sum += 0;
                }
            }
        } else if (root instanceof JSONArray) {
            JSONArray array = (JSONArray) root;
            int len = array.length();
            for (int i = 0; i < len; i++) {
                try {
                    sum += measure(array.get(i));
                } catch (JSONException e2) {
                    sum += 0;
                }
            }
        } else {
            // Any other leaf, including numbers, booleans and JSONObject.NULL, counts the byte
            // length of its string form in the default charset.
            sum += String.valueOf(root).getBytes().length;
        }
        return sum;
    }

    public static Details ofString(String value) {
        JSONObject json = new JSONObject();
        try {
            // The empty key marks a wrapped single value; for a null value JSONObject.put removes
            // the key instead, leaving empty details.
            json.put("", value);
        } catch (JSONException e) {
            logger.debug(e.getLocalizedMessage());
        }
        return new Details(json);
    }

    public static Details ofMap(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        try {
            // If the map constructor throws NullPointerException, the details stay an empty
            // object.
            json = new JSONObject(map);
        } catch (NullPointerException e) {
            logger.error(e.getLocalizedMessage());
        }
        return new Details(json);
    }

    public static Details ofJson(JSONObject json) {
        return new Details(json);
    }

    public static Details empty() {
        return new Details(new JSONObject());
    }

    static Details parse(String details) {
        JSONObject result = new JSONObject();
        try {
            // Malformed text is logged and replaced by an empty object, so a bad stored row still
            // loads.
            result = new JSONObject(details);
        } catch (JSONException e) {
            logger.warning("Problem with unserializing the Details string : " + details);
        }
        return new Details(result);
    }

    private boolean isSupportedType(Object value) {
        // Top-level values outside this list, including a JSONArray, make isValid fail.
        return (value instanceof Boolean) || (value instanceof Double) || (value instanceof Float) || (value instanceof Integer) || (value instanceof Date) || (value instanceof String) || (value instanceof Long) || (value instanceof JSONObject);
    }

    public int size() {
        return measure(this.json);
    }

    // True when the details only wrap a single value under the empty key.
    boolean hasOnlyDefaultKey() {
        if (this.json.length() != 1) {
            return false;
        }
        return this.json.keys().next().isEmpty();
    }

    boolean isValid() {
        boolean isValid = true;
        // A size above 65535 fails validation, but the type loop still runs so that both problems
        // can be logged.
        if (size() > 65535) {
            isValid = false;
            logger.error("Maximum size limit exceeded. NorleNor SDK limit is " + 65535 + " of characters");
        }
        // Only top-level values are type-checked and the loop stops at the first unsupported one;
        // nested objects pass whole.
        Iterator<String> it = this.json.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                if (!isSupportedType(this.json.get(key))) {
                    isValid = false;
                    logger.error("The value : " + this.json.get(key) + " associated to the following key " + key + " is not correctly typed\n NorleNor SDK only accepts those types : ");
                    break;
                }
            } catch (JSONException e) {
            }
        }
        return isValid;
    }

    public int describeContents() {
        return 0;
    }

    public String toJsonString() {
        return this.json.toString();
    }

    public Object getValue() throws JSONException {
        // Empty details yield null, a single empty-key value yields that value itself and anything
        // else yields the whole object; for example ofString("x") returns "x".
        if ("{}".equals(this.json.toString())) {
            return null;
        }
        if (hasOnlyDefaultKey()) {
            return this.json.get("");
        }
        return this.json;
    }

    public String toString() {
        // optString returns the wrapped value as text, so ofString("x") prints as x rather than
        // {"":"x"}.
        if (hasOnlyDefaultKey()) {
            return this.json.optString("");
        }
        return this.json.toString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.json.toString());
    }
}
