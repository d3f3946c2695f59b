/*
 * Callbacks for showing a notification from a prepared builder and inbox message, and for handling
 * attribute maps and named events, with silent events on their own method; each receives a
 * Context.
 */
package norlenor.inapp;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import sdk.SdkInfo;

import java.util.Map;

public interface AnalyticsEventListener {

    void displayNotification(Context context, NotificationCompat.Builder builder, SdkInfo.InboxMessage message);
    void handleAttributes(Context context, Map<String, String> attributes);
    void handleEvent(Context context, String name, Map<String, String> attributes);
    void handleSilentEvent(Context context, String name, Map<String, String> attributes);
}
