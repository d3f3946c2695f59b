package app.lifecycle;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

/**
 * A ForegroundDetector offers a mechanism to detect if the current application has been "brought to the foreground".
 * <p/>
 * Clients can query the foreground status at any time by calling {@link #isForeground()}.
 * Clients can receive callbacks when the foreground status changes by implementing {@link
 * ForegroundListener}.
 */
public abstract class ForegroundDetector {

    final ForegroundListener listener;
    private boolean foreground;

    /**
     * Always returns an ActivityLifecycleTracker; detection begins only after start() is called.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static ForegroundDetector create(Context context, ForegroundListener listener) {
        return new ActivityLifecycleTracker(context, listener);
    }

    ForegroundDetector(ForegroundListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is notified only on a real change. The initial state is false, so a first
     * setForeground(false) does not notify.
     */
    void setForeground(boolean foreground) {
        if (this.foreground != foreground) {
            this.foreground = foreground;
            listener.onForegroundChanged(foreground);
        }
    }

    public boolean isForeground() {
        return foreground;
    }

    /**
     * Begins detection; the implementation registers its callbacks here.
     */
    public abstract void start();

    /**
     * A listener that wishes to be informed when the foreground status of the current application changes should
     * implement this interface and pass the implementation to {@link ForegroundDetector#create(Context, ForegroundListener)}
     */
    public interface ForegroundListener {

        /**
         * Called when the current application has been brought to the foreground or backgrounded.
         *
         * @param foreground true if the app is now in the foreground, false otherwise
         */
        void onForegroundChanged(boolean foreground);

    }

}
