package norlenor.config;

import android.content.Context;
import android.content.SharedPreferences;

import sdk.SdkInfo;

public final class HeapDumpOptOutPreferences {
    private SharedPreferences preferences;
    private final boolean heapDumpOptedOut;
    private final String preferencesName = "norlenor.configuration";
    private final String heapDumpOptOutKey = preferencesName + ".optout.heapdump";

    public HeapDumpOptOutPreferences(Context context, SdkInfo.SdkConfig config) {
        preferences = context.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        this.heapDumpOptedOut = config.isHeapDumpOptedOutByDefault();
    }

    /**
     * True while heap dumps may upload, as OptOutPreferences.isOptedOut is true while collection
     * is allowed.
     */
    public boolean isHeapDumpOptedOut() {
        return preferences.getBoolean(heapDumpOptOutKey, heapDumpOptedOut);
    }
}
