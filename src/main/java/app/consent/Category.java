/*
 * Holds one data category of a consent language: a technical name plus a title and description
 * read from JSON. create builds the shared instances while a language parses its "categories"
 * block. createFromJson resolves a category that a data element references, preferring the
 * instance already registered in the language. Categories are ordered by technical name.
 */
package app.consent;

import org.json.JSONObject;

public class Category implements Comparable<Category> {
    private String title = "";
    private String description = "";

    private final Language language;
    private final String technicalName;

    /**
     * The title starts as the technical name, so a category built without JSON still has something
     * to display.
     */
    private Category(final Language language, final String technicalName) {
        this.language = language;
        this.technicalName = technicalName;
        this.title = technicalName;
    }

    static Category create(final Language language, final String technicalName, final JSONObject json) {
        Category category = new Category(language, technicalName);

        if (json != null) {
            category.title = json.optString("title", technicalName);
            category.description = json.optString("description", "");
        }

        return category;
    }

    static Category createFromJson(final Language language, final JSONObject json) {
        String technicalName = "";

        if (json != null) {
            technicalName = json.optString("technical_name", "");
        }

        // A null json or a missing technical_name gives the key "". When no declared category
        // matches, the result is a new category that is not added to the language and has an empty
        // description.
        Category category = language.getCategory(technicalName);
        if (category == null) {
            category = new Category(language, technicalName);

            if (json != null) {
                category.title = json.optString("title", technicalName);
            }
        }

        return category;
    }

    @Override
    public int compareTo(final Category other) {
        return this.technicalName.compareTo(other.technicalName);
    }
}
