package norlenor.inapp;

import android.content.Context;

import androidx.core.app.k;

import sdk.analytics.SdkInfo;

import java.util.Map;

public interface AnalyticsEventListener {

    void displayNotification(Context context, k.e_2 builder, SdkInfo.InboxMessage message);
    void handleAttributes(Context context, Map<String, String> attributes);
    void handleEvent(Context context, String name, Map<String, String> attributes);
    void handleSilentEvent(Context context, String name, Map<String, String> attributes);
}
