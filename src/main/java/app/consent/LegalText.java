/*
 * Holds one legal text of a language: a technical name with a title and body text read from JSON.
 * Legal texts are built by Language.create from the "legal_texts" block and ordered by technical
 * name.
 */
package app.consent;

import org.json.JSONObject;

public class LegalText implements Comparable<LegalText> {
    private String title = "";
    private String text = "";

    private final Language language;
    private final String technicalName;

    private LegalText(final Language language, final String technicalName) {
        this.language = language;
        this.technicalName = technicalName;
        this.title = technicalName;
    }

    static LegalText create(final Language language, final String technicalName, final JSONObject json) {
        LegalText legalText = new LegalText(language, technicalName);

        if (json != null) {
            // A missing title keeps the technical name, and a missing text becomes "".
            legalText.title = json.optString("title", technicalName);
            legalText.text = json.optString("text", "");
        }

        return legalText;
    }

    @Override
    public int compareTo(final LegalText other) {
        return this.technicalName.compareTo(other.technicalName);
    }
}
