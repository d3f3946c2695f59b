/*
 * Derives the application's foreground state from activity lifecycle callbacks by counting
 * activities that are started and not yet stopped. The state turns true on a resume while the
 * count is at least one, and false when a stop brings the count to zero.
 * ForegroundDetector.setForeground notifies the listener only on a change. start must be called
 * before any callbacks arrive.
 */
package app.lifecycle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.dorbevex.config.SdkSettings;
import app.integration.util.Logger;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityLifecycleTracker extends ForegroundDetector implements Application.ActivityLifecycleCallbacks {

    private static final Logger logger = new Logger(ActivityLifecycleTracker.class);
    private final Context context;
    /**
     * Never goes below zero, because onActivityStopped decrements only while the count is
     * positive.
     */
    private int activityCount = 0;

    ActivityLifecycleTracker(Context context, ForegroundListener listener) {
        super(listener);
        this.context = context;
    }

    private void updateForeground() {
        if (activityCount >= 1) {
            setForeground(true);
        }
    }

    @Override
    public void start() {
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);

        // In CORDOVA mode the count starts at one and foreground is set at once, without waiting
        // for a start and resume callback.
        if (SdkSettings.getAppMode().equals(SdkSettings.AppMode.CORDOVA)) {
            ++activityCount;
            updateForeground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        logger.debug("onActivityCreated(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        logger.debug("onActivityDestroyed(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        logger.debug("onActivityPaused(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        updateForeground();
        logger.debug("onActivityResumed(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // This only counts; foreground is set on the resume that follows.
        ++activityCount;
        logger.debug("onActivityStarted(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activityCount > 0) {
            --activityCount;
        }
        logger.debug("onActivityStopped(" + activity + ") : " + activityCount);
        // Example: A starts (1), B starts (2), A stops (1) and the app stays in the foreground; B
        // stops (0) and it switches to background.
        if (0 == activityCount) {
            setForeground(false);
        }
    }

}
