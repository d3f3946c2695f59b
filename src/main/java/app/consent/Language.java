/*
 * Builds one language of the consent configuration from its JSON object, using four maps keyed by
 * technical name for legal texts, categories, recipients and purposes. create fills them in a
 * fixed order, and later blocks depend on earlier ones. Data elements inside recipients find their
 * category through getCategory, and purposes find recipients through getRecipient. Each child
 * keeps a reference back to this language, so those lookups run while the language is still being
 * filled.
 */
package app.consent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Language implements Comparable<Language> {
    private String title = "";

    /**
     * Keyed by the JSON key, which is also each entry's technical name. A JSONObject holds each
     * key once, so each name maps to one entry.
     */
    private final Map<String, LegalText> legalTexts = new HashMap<>();
    private final Map<String, Category> categories = new HashMap<>();
    private final Map<String, Recipient> recipients = new HashMap<>();
    private final Map<String, Purpose> purposes = new HashMap<>();

    private List<LegalText> legalTextList = null;
    private List<Category> categoryList = null;
    private List<Recipient> recipientList = null;
    private List<Purpose> purposeList = null;

    private final ConsentConfig consentConfig;
    private final String technicalName;

    private Language(final ConsentConfig consentConfig, final String technicalName) {
        this.consentConfig = consentConfig;
        this.technicalName = technicalName;
        this.title = technicalName;
    }

    static Language create(final ConsentConfig consentConfig, final String technicalName, final JSONObject json) {
        Language language = new Language(consentConfig, technicalName);
        JSONObject legalTextsJson;
        String subTechnicalName;
        JSONObject subJson;
        JSONObject categoriesJson;
        JSONObject recipientsJson;
        JSONObject purposesJson;

        if (json != null) {
            // Unlike the other types, a missing title here becomes "" rather than the technical
            // name, replacing the default the constructor set.
            language.title = json.optString("title", "");

            legalTextsJson = json.optJSONObject("legal_texts");
            if (legalTextsJson != null) {
                final Iterator<String> legalTextsKeys = legalTextsJson.keys();
                while (legalTextsKeys.hasNext()) {
                    subTechnicalName = legalTextsKeys.next();
                    subJson = legalTextsJson.optJSONObject(subTechnicalName);
                    // Entries whose value is not a JSON object, such as a string or an array, are
                    // skipped without any message. The same holds in every block below.
                    if (subJson == null) {
                        continue;
                    }

                    language.legalTexts.put(subTechnicalName, LegalText.create(language, subTechnicalName, subJson));
                }
            }

            // Categories must be parsed before recipients. Recipient.create builds data elements,
            // and each one resolves its category through getCategory. If recipients came first,
            // every element would get a detached category instead of the shared instance.
            categoriesJson = json.optJSONObject("categories");
            if (categoriesJson != null) {
                final Iterator<String> categoriesKeys = categoriesJson.keys();
                while (categoriesKeys.hasNext()) {
                    subTechnicalName = categoriesKeys.next();
                    subJson = categoriesJson.optJSONObject(subTechnicalName);
                    if (subJson == null) {
                        continue;
                    }

                    language.categories.put(subTechnicalName, Category.create(language, subTechnicalName, subJson));
                }
            }

            // Recipients must be registered before purposes. Purpose.create can then reuse these
            // instances instead of building separate recipients with the same name.
            recipientsJson = json.optJSONObject("recipients");
            if (recipientsJson != null) {
                final Iterator<String> recipientsKeys = recipientsJson.keys();
                while (recipientsKeys.hasNext()) {
                    subTechnicalName = recipientsKeys.next();
                    subJson = recipientsJson.optJSONObject(subTechnicalName);
                    if (subJson == null) {
                        continue;
                    }

                    language.recipients.put(subTechnicalName, Recipient.create(language, subTechnicalName, subJson));
                }
            }

            purposesJson = json.optJSONObject("purposes");
            if (purposesJson != null) {
                final Iterator<String> purposesKeys = purposesJson.keys();
                while (purposesKeys.hasNext()) {
                    subTechnicalName = purposesKeys.next();
                    subJson = purposesJson.optJSONObject(subTechnicalName);
                    if (subJson == null) {
                        continue;
                    }

                    language.purposes.put(subTechnicalName, Purpose.create(language, subTechnicalName, subJson));
                }
            }
        }

        return language;
    }

    @Override
    public int compareTo(final Language other) {
        return this.technicalName.compareTo(other.technicalName);
    }

    /**
     * Returns null for an unknown name. Category.createFromJson then builds a detached category.
     */
    public Category getCategory(final String technicalName) {
        return categories.get(technicalName);
    }

    /**
     * Returns null for an unknown name. Purpose.create then builds a recipient that is not added
     * to this map.
     */
    public Recipient getRecipient(final String technicalName) {
        return recipients.get(technicalName);
    }
}
