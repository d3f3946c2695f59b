/*
 * Reads one boolean from the app-private "norlenor.configuration" preferences file, which
 * OptOutPreferences also uses, under its own key with an ".optout.heapdump" suffix; when that key
 * was never written, the value taken from the SDK config is returned instead.
 */
package norlenor.config;

import android.content.Context;
import android.content.SharedPreferences;

import sdk.SdkInfo;

public final class HeapDumpOptOutPreferences {
    private SharedPreferences preferences;
    private final boolean heapDumpUploadAllowedByDefault;
    private final String preferencesName = "norlenor.configuration";
    private final String heapDumpOptOutKey = preferencesName + ".optout.heapdump";

    public HeapDumpOptOutPreferences(Context context, SdkInfo.SdkConfig config) {
        preferences = context.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        this.heapDumpUploadAllowedByDefault = config.isHeapDumpOptedOutByDefault();
    }

    /**
     * True while heap dumps may upload: the value stored under the opt-out key is the user's
     * consent, as in OptOutPreferences.
     */
    public boolean isHeapDumpUploadAllowed() {
        // Read on every call rather than cached, so a write to this key made elsewhere shows up at
        // once.
        return preferences.getBoolean(heapDumpOptOutKey, heapDumpUploadAllowedByDefault);
    }
}
