/*
 * Reads app configuration from the AndroidManifest meta-data of the running package. Each method
 * fetches ApplicationInfo with GET_META_DATA on its own, and the class keeps no state. Lookups
 * never throw for missing or invalid values: failures are swallowed or logged and turned into
 * null, or, for the handler, into a default PushActionHandler. The two flags return null when
 * their key is absent, so callers can tell "not configured" from false.
 */
package app.manifest;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import norlenor.inapp.AnalyticsEventListener;
import app.push.notification.PushActionHandler;
import app.integration.util.Logger;

public final class ManifestReader {

    private static final Logger logger = new Logger(ManifestReader.class);

    private ManifestReader() {
    }

    //returns null if the faid can't be found in the AndroidManifest of the app
    public static String getFaid(Context context) {

        //1st try with metaData
        try {
            // A missing meta-data Bundle makes getString throw NullPointerException. The catch
            // absorbs it so that the string resource is still tried.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;

            String faid = metaData.getString("FAID");
            // Blank values such as "  " count as absent, and a value that is found is returned
            // trimmed.
            if (faid != null && faid.trim().length() > 0) {
                return faid.trim();
            }
        } catch (Exception e) {
        }

        //2nd try with string resource
        try {
            Resources resources = context.getResources();
            // getIdentifier returns 0 when no string resource named faid exists. getString(0) then
            // throws Resources.NotFoundException, which is caught, and the method returns null.
            int identifier = resources.getIdentifier("faid", "string", context.getPackageName());
            String faid = context.getString(identifier);
            if (faid.trim().length() > 0) {
                return faid;
            }
        } catch (Exception e) {
        }

        return null;
    }

    //returns null if the environment can't be found in the AndroidManifest of the app
    public static String getEnvironment(Context context) {
        String environment = null;
        ApplicationInfo applicationInfo = null;
        // Throwable is caught, so even errors during the lookup yield null instead of propagating.
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Throwable t) {
        }
        // metaData is null when the manifest declares no meta-data at all, hence the explicit
        // check.
        if (applicationInfo != null && null != applicationInfo.metaData) {
            environment = applicationInfo.metaData.getString("com.norlenor.environment");
        }
        return environment;
    }

    //returns null if the environment domain can't be found in the AndroidManifest of the app
    public static String getEnvironmentDomain(Context context) {
        String environmentDomain = null;
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Throwable t) {
        }
        if (applicationInfo != null && null != applicationInfo.metaData) {
            // Same null handling as getEnvironment, with a different key.
            environmentDomain = applicationInfo.metaData.getString("com.norlenor.environment.domain");
        }
        return environmentDomain;
    }

    public static AnalyticsEventListener getDeeplinkingHandler(Context context) {
        AnalyticsEventListener deeplinkingHandler = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;

            // The value must be a fully qualified name of an AnalyticsEventListener class that has
            // a no-argument constructor usable by newInstance.
            String handlerName = metaData.getString("com.norlenor.deeplinking.handler");
            if (handlerName == null) {
                // Throwing here sends the missing-name case through the same catch and fallback as
                // a class that fails to load.
                throw new Exception("No meta-data with name com.norlenor.deeplinking.handler found in AndroidManifest");
            }
            Class<?> classToHandleMessage = Class.forName(handlerName);
            // A class that does not implement AnalyticsEventListener fails this cast with
            // ClassCastException, which the catch below also handles.
            deeplinkingHandler = (AnalyticsEventListener) classToHandleMessage.newInstance();
        } catch (Exception e) {
            logger.debug("Unable to get MessageHandler from AndroidManifest, will use DefaultMessageHandler: " + e.getMessage());
            deeplinkingHandler = new PushActionHandler();
        } finally {
            // Makes sure that a handler returned by this method is never null, whatever path led
            // here.
            if (deeplinkingHandler == null) {
                deeplinkingHandler = new PushActionHandler();
            }
        }
        return deeplinkingHandler;
    }

    // Read metadata from AndroidManifest.
    public static Boolean isInAppEnabled(Context context) {
        Boolean isInAppEnabled = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;

            // containsKey keeps absence separate from false, since getBoolean reports false for a
            // missing key.
            if (metaData.containsKey("com.norlenor.message.inapp.enable")) {
                isInAppEnabled = metaData.getBoolean("com.norlenor.message.inapp.enable");
            }
        } catch (Throwable e) {
            // Also reached when the manifest has no meta-data, because containsKey on a null
            // Bundle throws NullPointerException. The result then stays null.
            logger.error(e.getMessage());
        }
        return isInAppEnabled;
    }

    // Read metadata from AndroidManifest.
    public static Boolean isPushEnabled(Context context) {
        Boolean isPushEnabled = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;

            // Same three-way result as isInAppEnabled: true or false only when the key is present,
            // otherwise null.
            if (metaData.containsKey("com.norlenor.message.push.enable")) {
                isPushEnabled = metaData.getBoolean("com.norlenor.message.push.enable");
            }
        } catch (Throwable e) {
            logger.error(e.getMessage());
        }
        return isPushEnabled;
    }

}
