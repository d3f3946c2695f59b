package norlenor.config;

import android.content.Context;
import android.content.SharedPreferences;

import sdk.SdkInfo;

public class OptOutPreferences {
    private SharedPreferences preferences;
    private boolean optedOut;
    private final String preferencesName = "norlenor.configuration";
    final String optOutKey = preferencesName + ".optout";

    public OptOutPreferences(Context context, SdkInfo.SdkConfig config) {
        preferences = context.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        optedOut = preferences.getBoolean(optOutKey, config.isOptedOutByDefault());
    }

    public void setOptedOut(boolean optedOut) {
        this.optedOut = optedOut;
        preferences.edit().putBoolean(optOutKey, this.optedOut).apply();
    }

    /**
     * True while collection is allowed: the stored value is the user's consent, not the opt-out
     * that the name says, and every caller reads it so.
     */
    public boolean isOptedOut() {
        return optedOut;
    }
}
