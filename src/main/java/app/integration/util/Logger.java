/*
 * Wraps android.util.Log with one tag per instance and a global on/off switch, and also forwards
 * each message to the SDK config once setConfig has been called. Debug output also needs the
 * verbose flag, which is copied from that config.
 */
package app.integration.util;

import android.util.Log;

import sdk.SdkInfo.LogLevel;
import sdk.SdkInfo.SdkConfig;

public class Logger {

    private static SdkConfig config;
    /**
     * Copied from the config in setConfig; while it stays false, debug messages are dropped.
     */
    static boolean verbose;
    private String tag;

    static boolean enabled = true;

    public Logger(Class clazz) {
        this.tag = clazz.getName();
    }

    /**
     * The config must be non-null, because isVerbose is called on it right away.
     */
    public static void setConfig(SdkConfig config) {
        Logger.config = config;
        verbose = Logger.config.isVerbose();
    }

    /**
     * A null message is skipped entirely. Bug level maps to Log.v.
     */
    private void log(String message, LogLevel logLevel) {
        if (message == null) return;
        switch (logLevel) {
            case Error:
                Log.e(tag, message);
                break;
            case Info:
                Log.i(tag, message);
                break;
            case Warning:
                Log.w(tag, message);
                break;
            case Debug:
                Log.d(tag, message);
                break;
            case Bug:
                Log.v(tag, message);
                break;
            default:
                break;
        }
        if (config != null) {
            // The lock belongs to this Logger instance, so calls from different Logger objects can
            // reach config.log at the same time.
            synchronized (this) {
                config.log(message, logLevel, new String[]{tag});
            }
        }
    }

    public void debug(String message) {
        if (enabled && verbose) {
            log(message, LogLevel.Debug);
        }
    }

    public void logError(String message, Throwable t) {
        if (enabled) {
            // The message is concatenated with the throwable's text, so a null message is still
            // logged as "null …".
            log(message + " " + t, LogLevel.Error);
        }
    }

    public void error(String message) {
        if (enabled) {
            log(message, LogLevel.Error);
        }
    }

    public void info(String message) {
        if (enabled) {
            log(message, LogLevel.Info);
        }
    }

    public void warning(String message) {
        if (enabled) {
            log(message, LogLevel.Warning);
        }
    }
}
