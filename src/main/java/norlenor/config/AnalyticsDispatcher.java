/*
 * Keeps the SDK components in one static field for the whole process: setAnalytics stores them and
 * whenInitialised hands them to a consumer.
 */
package norlenor.config;

import android.util.Log;

import sdk.SdkInfo;
import com.dorbevex.config.SdkComponents;

public final class AnalyticsDispatcher {
    private static SdkComponents analytics;

    public static void setAnalytics(SdkComponents aAnalytics) {
        analytics = aAnalytics;
    }

    // Runs the consumer only when the SDK components have been set.
    synchronized public static boolean whenInitialised(AnalyticsConsumer consumer) {
        boolean ready;

        // Nothing is queued here: an early consumer is dropped, and false tells the caller to try
        // again later; when set, the consumer runs under the class lock, so consumers never
        // overlap.
        if (analytics == null) {
            Log.d(SdkInfo.class.getName(), "NorleNor is not initialised yet...");
            ready = false;
        } else {
            consumer.run(analytics);
            ready = true;
        }

        return ready;
    }
}
