/*
 * Caches one consent flag from the app-private "norlenor.configuration" preferences, falling back
 * to the SDK config default when nothing is stored, and keeps the cache and the stored value in
 * step on each set.
 */
package norlenor.config;

import android.content.Context;
import android.content.SharedPreferences;

import sdk.SdkInfo;

public class OptOutPreferences {
    private SharedPreferences preferences;
    private boolean collectionAllowed;
    private final String preferencesName = "norlenor.configuration";
    final String optOutKey = preferencesName + ".optout";

    public OptOutPreferences(Context context, SdkInfo.SdkConfig config) {
        preferences = context.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // Read only once here, so a later write by another instance is not seen until a new one is
        // built.
        collectionAllowed = preferences.getBoolean(optOutKey, config.isOptedOutByDefault());
    }

    public void setCollectionAllowed(boolean collectionAllowed) {
        this.collectionAllowed = collectionAllowed;
        // apply writes in the background, but the field already holds the new value, so
        // isCollectionAllowed reflects it at once.
        preferences.edit().putBoolean(optOutKey, this.collectionAllowed).apply();
    }

    /**
     * True while collection is allowed: the value stored under the opt-out key is the user's
     * consent.
     */
    public boolean isCollectionAllowed() {
        return collectionAllowed;
    }
}
