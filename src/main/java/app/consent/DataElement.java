/*
 * Models one data element that a recipient processes. It is linked to that recipient and to a
 * category resolved through the recipient's language. Elements are created while recipients are
 * parsed, or while purposes are parsed when the recipient does not already know the element.
 */
package app.consent;

import org.json.JSONObject;

public class DataElement implements Comparable<DataElement> {
    private String title = "";

    private final Recipient recipient;
    private final String technicalName;
    private final Category category;

    private DataElement(final Recipient recipient, final String technicalName, final Category category) {
        this.recipient = recipient;
        this.technicalName = technicalName;
        this.category = category;
        this.title = technicalName;
    }

    static DataElement create(final Recipient recipient, final String technicalName, final JSONObject json) {
        // With no JSON, or no "category" object, createFromJson gets null and yields a category
        // whose technical name is "".
        final JSONObject categoryJson = (json == null ? null : json.optJSONObject("category"));
        final Category category = Category.createFromJson(recipient.getLanguage(), categoryJson);
        DataElement dataElement = new DataElement(recipient, technicalName, category);

        if (json != null) {
            dataElement.title = json.optString("title", technicalName);
        }

        return dataElement;
    }

    @Override
    public int compareTo(final DataElement other) {
        // Orders by recipient technical name first, then by element name. For example,
        // ("ads","email") sorts before ("analytics","cookie") because "ads" < "analytics".
        int result = this.recipient.compareTo(other.recipient);
        if (result == 0) {
            result = this.technicalName.compareTo(other.technicalName);
        }
        return result;
    }
}
