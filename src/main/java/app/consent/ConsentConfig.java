/*
 * Root of the parsed consent configuration. parse copies the version and builds one Language for
 * each object-valued entry under "languages", and each Language in turn builds its own legal
 * texts, categories, recipients and purposes. Entries under "languages" that are not JSON objects
 * are skipped. The input's JSON text is kept so toString can return it.
 */
package app.consent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConsentConfig {

    /**
     * Built through the constructor rather than parse, so it has no languages, keeps the field
     * default version "0.0", and its toString returns the literal given here.
     */
    public static final ConsentConfig DEFAULT = new ConsentConfig("{\"version\":\"0.0\"}");

    private String version = "0.0";
    private Map<String, Language> languages = new HashMap<>();

    private List<Language> languageList = null;

    private String json;

    private ConsentConfig(final String json) {
        this.json = json;
    }

    /**
     * Returns null when json is null. A missing version falls back to "0.0".
     */
    public static ConsentConfig parse(final JSONObject json) {
        ConsentConfig consentConfig = null;
        JSONObject languagesJson;
        String technicalName;
        JSONObject languageJson;

        if (json != null) {
            consentConfig = new ConsentConfig(json.toString());
            consentConfig.version = json.optString("version", "0.0");

            languagesJson = json.optJSONObject("languages");
            if (languagesJson != null) {
                final Iterator<String> keys = languagesJson.keys();
                while (keys.hasNext()) {
                    technicalName = keys.next();
                    languageJson = languagesJson.optJSONObject(technicalName);
                    if (languageJson == null) {
                        continue;
                    }

                    consentConfig.languages.put(technicalName, Language.create(consentConfig, technicalName, languageJson));
                }
            }
        }

        return consentConfig;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // Concatenating with "" turns a null json into the text "null" instead of throwing.
        return "" + json;
    }
}
