package app.push.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import norlenor.inapp.AnalyticsEventListener;
import sdk.SdkInfo;

import java.util.Map;

/**
 * Default handler for displayed notifications and for opened notifications.
 */
public class PushActionHandler implements AnalyticsEventListener {

    @Override
    public void displayNotification(Context context, NotificationCompat.Builder builder, SdkInfo.InboxMessage message) {
        // Nothing to do by default. This method can be overridden.
    }

    @Override
    public void handleEvent(Context context, String eventName, Map<String, String> attributes) {
        // This method can be overridden.
        startLaunchActivity(context, attributes);
    }

    @Override
    public void handleAttributes(Context context, Map<String, String> attributes) {
        // This method can be overridden.
        startLaunchActivity(context, attributes);
    }

    @Override
    public void handleSilentEvent(Context context, String eventName, Map<String, String> attributes) {
        // Automatically starts the corresponding activity for the view event.
        // This method can be overridden.
        if (eventName == null || eventName.trim().length() == 0) {
            // A null, empty or whitespace-only event name has no URI to view, so the main activity
            // opens instead.
            startLaunchActivity(context, attributes);
        } else {
            // Any other name is parsed as a URI and opened with a view intent.
            startViewIntent(context, eventName, attributes);
        }
    }

    /**
     * Launches the application's main activity with specified extras.
     *
     * @param context    The application context.
     * @param attributes The extras to include in the activity.
     */
    private void startLaunchActivity(Context context, Map<String, String> attributes) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A null launch intent means the package declares no launcher activity, and then nothing
        // is started.
        if (launchIntent == null) {
            return;
        }

        // Every attribute becomes a string extra. The map must not be null, or iteration throws.
        for (Map.Entry<String, String> mapElement : attributes.entrySet()) {
            launchIntent.putExtra(mapElement.getKey(), mapElement.getValue());
        }

        // Launch the activity in a new task.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Starting an activity from a context that is not an activity, such as a broadcast
        // receiver, requires FLAG_ACTIVITY_NEW_TASK.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

    /**
     * Launches an activity to view a specified URI with extras.
     *
     * @param context    The application context.
     * @param eventName  The URI to view.
     * @param attributes The extras to include in the activity.
     */
    private void startViewIntent(Context context, String eventName, Map<String, String> attributes) {
        // Any failure here falls back to the main activity with the same extras. That includes no
        // activity being able to view the URI.
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse(eventName));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            for (Map.Entry<String, String> mapElement : attributes.entrySet()) {
                intent.putExtra(mapElement.getKey(), mapElement.getValue());
            }
            intent.setAction(Intent.ACTION_VIEW);
            context.startActivity(intent);
        } catch (Exception ignored) {
            startLaunchActivity(context, attributes);
        }
    }
}
