/*
 * Builds a processing purpose of a language and links it to the recipients and data elements it
 * uses. For each recipient key under the purpose, create prefers the language's shared Recipient,
 * and for each data element it prefers that recipient's existing DataElement. New objects are made
 * only for unknown names, and they are kept only in this purpose's maps, not added to the language
 * or recipient. It relies on Language.create having parsed recipients first.
 */
package app.consent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Purpose implements Comparable<Purpose> {
    private String title = "";
    private String description = "";

    private final Map<String, Recipient> recipients = new HashMap<>();
    /**
     * Keyed by "recipient:element", because element names only have to be unique within one
     * recipient.
     */
    private final Map<String, DataElement> dataElements = new HashMap<>();

    private List<DataElement> dataElementList = null;
    private List<Recipient> recipientList = null;
    private Map<String, List<DataElement>> dataElementsByRecipient = null;
    private List<Category> categoryList = null;

    private final Language language;
    private final String technicalName;

    private Purpose(final Language language, final String technicalName) {
        this.language = language;
        this.technicalName = technicalName;
        this.title = technicalName;
    }

    static Purpose create(final Language language, final String technicalName, final JSONObject json) {
        Purpose purpose = new Purpose(language, technicalName);
        JSONObject recipientsJson;
        String subTechnicalName;
        JSONObject subJson;
        Recipient recipient;
        JSONObject dataElementsJson;
        String subSubTechnicalName;
        JSONObject subSubJson;
        DataElement dataElement;

        if (json != null) {
            purpose.title = json.optString("title", technicalName);
            purpose.description = json.optString("description", "");

            recipientsJson = json.optJSONObject("recipients");
            if (recipientsJson != null) {
                final Iterator<String> recipientsKeys = recipientsJson.keys();
                while (recipientsKeys.hasNext()) {
                    subTechnicalName = recipientsKeys.next();
                    recipient = language.getRecipient(subTechnicalName);
                    // The recipient's JSON is read even when a shared recipient exists, because
                    // the data elements this purpose uses are listed under it.
                    subJson = recipientsJson.optJSONObject(subTechnicalName);
                    if (recipient == null) {
                        // For an undeclared recipient, this JSON also supplies the title,
                        // description and the recipient's own data elements. A null subJson gives
                        // a bare recipient titled by its name.
                        recipient = Recipient.create(language, subTechnicalName, subJson);
                    }

                    // Registered before the null and data_elements checks, so a recipient given as
                    // a non-object value, or without data elements, still belongs to the purpose.
                    purpose.recipients.put(subTechnicalName, recipient);

                    if (subJson == null) {
                        continue;
                    }

                    dataElementsJson = subJson.optJSONObject("data_elements");
                    if (dataElementsJson == null) {
                        continue;
                    }

                    final Iterator<String> dataElementsKeys = dataElementsJson.keys();
                    while (dataElementsKeys.hasNext()) {
                        subSubTechnicalName = dataElementsKeys.next();
                        dataElement = recipient.getDataElement(subSubTechnicalName);
                        if (dataElement == null) {
                            subSubJson = dataElementsJson.optJSONObject(subSubTechnicalName);
                            dataElement = DataElement.create(recipient, subSubTechnicalName, subSubJson);
                        }

                        // For example, recipient "analytics" with element "ip" is stored as
                        // "analytics:ip", so "ads:ip" stays a separate entry.
                        purpose.dataElements.put(subTechnicalName + ":" + subSubTechnicalName, dataElement);
                    }
                }
            }
        }

        return purpose;
    }

    @Override
    public int compareTo(final Purpose other) {
        return this.technicalName.compareTo(other.technicalName);
    }
}
