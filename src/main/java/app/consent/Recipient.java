/*
 * Builds a recipient of a language together with the data elements it receives, keyed by technical
 * name. Language.create uses it for declared recipients, and Purpose.create uses it for recipients
 * that a purpose names but the language lacks. getDataElement lets purposes reuse these elements,
 * and getLanguage lets each element resolve its category.
 */
package app.consent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Recipient implements Comparable<Recipient> {
    private String title = "";
    private String description = "";

    private final Map<String, DataElement> dataElements = new HashMap<>();

    private List<DataElement> dataElementList = null;
    private List<Category> categoryList = null;
    private Map<String, List<DataElement>> dataElementsByCategory = null;

    private final Language language;
    private final String technicalName;

    private Recipient(final Language language, final String technicalName) {
        this.language = language;
        this.technicalName = technicalName;
        this.title = technicalName;
    }

    static Recipient create(final Language language, final String technicalName, final JSONObject json) {
        Recipient recipient = new Recipient(language, technicalName);
        JSONObject dataElementsJson;
        String subTechnicalName;
        JSONObject subJson;
        DataElement dataElement;

        if (json != null) {
            recipient.title = json.optString("title", technicalName);
            recipient.description = json.optString("description", "");

            dataElementsJson = json.optJSONObject("data_elements");
            if (dataElementsJson != null) {
                final Iterator<String> dataElementsKeys = dataElementsJson.keys();
                while (dataElementsKeys.hasNext()) {
                    subTechnicalName = dataElementsKeys.next();
                    // Non-object entries are not skipped here. DataElement.create then gets null
                    // and builds an element titled by its name, whose category has the technical
                    // name "".
                    subJson = dataElementsJson.optJSONObject(subTechnicalName);
                    dataElement = DataElement.create(recipient, subTechnicalName, subJson);

                    recipient.dataElements.put(subTechnicalName, dataElement);
                }
            }
        }

        return recipient;
    }

    @Override
    public int compareTo(final Recipient other) {
        return this.technicalName.compareTo(other.technicalName);
    }

    /**
     * Returns null for an unknown name, which makes Purpose.create build its own element.
     */
    public DataElement getDataElement(final String technicalName) {
        return dataElements.get(technicalName);
    }

    public Language getLanguage() {
        return language;
    }
}
