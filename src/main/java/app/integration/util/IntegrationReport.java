/*
 * Builds an HTML diagnostic report of the SDK integration and either shows it in an AlertDialog or
 * writes it to the log. buildReport gathers the configuration section, location permission checks,
 * manifest component checks made through PackageManager, reflective detection of an optional
 * tracking SDK, the stored crash-test flag and the device ID, then parses the HTML into a styled
 * CharSequence. showDialog must first obtain the config through AnalyticsDispatcher and
 * ConfigHolderListener. Its buttons either crash the app through CrashTestListener or relaunch it
 * through RestartAppListener.
 */
package app.integration.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.Html;

import com.dorbevex.android.internal.activities.DeviceIdActivity;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.FaSDKValidatorActivity;
import com.dorbevex.android.internal.activities.FaWebViewActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.service.CampaignService;
import com.dorbevex.android.internal.service.NetworkStateService;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.service.StorageService;

import sdk.SdkInfo;
import sdk.SdkInfo.SdkConfig;
import app.geofence.LocationTracker;
import norlenor.config.AnalyticsDispatcher;
import com.dorbevex.config.SdkSettings;

public class IntegrationReport {

    private static final Logger log = new Logger(IntegrationReport.class);

    /**
     * These fully qualified class names are compared exactly with the component names the manifest
     * reports, so renaming or moving an SDK class changes what counts as declared.
     */
    private static final String campaignServiceName = CampaignService.class.getName();
    private static final String requestServiceName = RequestService.class.getName();
    private static final String storageServiceName = StorageService.class.getName();
    /**
     * Below Lollipop this name is left empty, and hasServicesDeclared requires the network-state
     * service only on Lollipop and later.
     */
    private static final String networkStateServiceName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? NetworkStateService.class.getName() : "";
    private static final String sdkReceiverName = FaSdkReceiver.class.getName();
    private static final String inAppTemplateActivityName = InAppTemplateActivity.class.getName();
    private static final String inAppUrlActivityName = InAppUrlActivity.class.getName();
    private static final String faWebViewActivityName = FaWebViewActivity.class.getName();
    private static final String dialogActivityName = DialogActivity.class.getName();
    private static final String deviceIdActivityName = DeviceIdActivity.class.getName();
    private static final String sdkValidatorActivityName = FaSDKValidatorActivity.class.getName();

    private IntegrationReport() {
    }

    static CharSequence buildReport(Context context, SdkConfig config) {
        // All checks run before any text is written, and each result picks one marker: ✅ for pass,
        // ❌ for a missing requirement, ❕ for an optional or degraded feature.
        boolean coarseLocationPermission = LocationTracker.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean fineLocationPermission = LocationTracker.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean areAllServicesDeclared = hasServicesDeclared(context);
        boolean areAllReceversDeclared = hasReceiversDeclared(context);
        boolean areAllActivitiesDeclared = hasActivitiesDeclared(context);
        // The tracking SDK counts as present if either the older or the newer reflective check
        // matches the tracker user ID.
        boolean tuneAvailable = isMobileAppTrackerSetUp() || isTuneSetUp();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(buildConfigSection(config));
        stringBuilder.append("<br/>");
        stringBuilder.append("<b>Manifest</b>");
        stringBuilder.append("<br/>");
        stringBuilder.append(coarseLocationPermission ? '✅' : '❌');
        stringBuilder.append(" Coarse location permission");
        stringBuilder.append("<br/>");
        // A missing fine-location permission is only a warning with a geofencing note, while a
        // missing coarse-location permission is marked as a failure.
        stringBuilder.append(fineLocationPermission ? '✅' : '❕');
        stringBuilder.append(" Fine location permission");
        if (!fineLocationPermission)
            stringBuilder.append(" (geofencing features won't work)");
        stringBuilder.append("<br/>");
        stringBuilder.append(areAllServicesDeclared ? '✅' : '❌');
        stringBuilder.append(" SDK services are all declared");
        stringBuilder.append("<br/>");
        stringBuilder.append(areAllReceversDeclared ? '✅' : '❌');
        stringBuilder.append(" SDK receivers are all declared");
        stringBuilder.append("<br/>");
        stringBuilder.append(areAllActivitiesDeclared ? '✅' : '❌');
        stringBuilder.append(" SDK activities are all declared");
        stringBuilder.append("<br/>");
        stringBuilder.append("<br/>");
        stringBuilder.append("<b>Tune SDK </b>");
        stringBuilder.append("<br/>");
        stringBuilder.append(tuneAvailable ? '✅' : '❕');
        stringBuilder.append(tuneAvailable ? "  Tune SDK correctly set up" : " Tune SDK absent or not correctly set up (optional)");
        stringBuilder.append("<br/>");
        stringBuilder.append("<br/>");
        // The crash-test result is the stored flag from SdkSettings and is not a live check.
        boolean crashTest = hasCrashed();
        stringBuilder.append("<br/>");
        stringBuilder.append("<b>Crash Test </b>");
        stringBuilder.append("<br/>");
        stringBuilder.append(crashTest ? '✅' : '❕');
        stringBuilder.append(crashTest ? " Crash detected" : "No crash detected");
        stringBuilder.append("<br/>");
        stringBuilder.append("<br/>");
        stringBuilder.append("<b>Fa Device ID</b>");
        stringBuilder.append("<br/>");
        stringBuilder.append(SdkInfo.getDeviceId());
        // Html.fromHtml(String) is the only form available before API 24, and the flagged form
        // with FROM_HTML_MODE_LEGACY is used from then on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return Html.fromHtml(stringBuilder.toString());
        else
            return Html.fromHtml(stringBuilder.toString(), Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Returns raw HTML without parsing it, so buildReport can put it in front of the other
     * sections before the whole text is parsed at once.
     */
    static StringBuilder buildConfigSection(SdkConfig config) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<b>Configuration</b>");
        stringBuilder.append("<br/>");

        stringBuilder.append("OptInAnalyticsDefault : ").append(config.isOptedOutByDefault()).append("<br/>");
        stringBuilder.append("Archive Push Messages : ").append(config.getPrimaryFilter()).append("<br/>");
        stringBuilder.append("Archive InApp Messages : ").append(config.getSecondaryFilter()).append("<br/>");
        stringBuilder.append("IsDataWalletEnabled : ").append(config.isEnabled()).append("<br/>");
        stringBuilder.append("Default Policy File Path : ").append(config.getAssetFileName()).append("<br/>");

        // A null or empty key prints "❌ ApiKey" with no value, and a present key prints "✅ ApiKey
        // : " followed by the key.
        String apiKey = config.getAppKey();
        if (apiKey == null || apiKey.isEmpty()) {
            stringBuilder.append('❌');
            apiKey = " ApiKey";
        } else {
            stringBuilder.append('✅');
            stringBuilder.append(" ApiKey : ");
        }
        stringBuilder.append(apiKey).append("<br/>");
        stringBuilder.append("Environment Protocol : ").append(config.getDefaultProtocol()).append("<br/>");
        stringBuilder.append("Environment Domain : ").append(config.getDefaultDomain()).append("<br/>");
        // The Environment line appears only when a non-empty environment is set, so its absence in
        // the report means null or "".
        String env = config.getDefaultEnvironment();
        if (env != null && !env.isEmpty())
            stringBuilder.append("Environment : ").append(env).append("<br/>");
        // ApiMode comes from SdkSettings and not from the passed config.
        stringBuilder.append("ApiMode : ").append(SdkSettings.getAppMode()).append("<br/>");
        stringBuilder.append("IsVerbose : ").append(config.isVerbose()).append("<br/>");
        stringBuilder.append("MaxBackgroundTimeWithinSession : ").append(config.getSessionConfig()).append("<br/>");
        return stringBuilder;
    }

    public static void showDialog(Activity activity) {
        // The one-element array lets ConfigHolderListener hand the config back. If whenInitialised
        // has not run the listener by the time it returns, slot 0 stays null and no dialog is
        // shown.
        final SdkConfig[] configs = new SdkConfig[1];
        AnalyticsDispatcher.whenInitialised(new ConfigHolderListener(configs));
        SdkConfig config = configs[0];
        if (config != null) {
            // The application context is enough for the package and permission checks, but the
            // dialog builder needs the activity itself.
            Context context = activity.getApplicationContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("FA SDK Integration Check");
            builder.setMessage(buildReport(context, config));
            // "Test Crash" throws from the click handler, and "OK" relaunches the app's launch
            // activity in a fresh task.
            builder.setPositiveButton("Test Crash", new CrashTestListener());
            builder.setNegativeButton("OK", new RestartAppListener(activity));
            builder.create().show();
        }
    }

    /**
     * Stores the flag that hasCrashed reads back and that the Crash Test section of the report
     * displays.
     */
    public static void setCrashTest(boolean enabled) {
        SdkSettings.setCrashTest(enabled);
    }

    /**
     * @return true when crash test was verified
     */
    public static boolean hasCrashed() {
        return SdkSettings.isCrashTest();
    }

    public static void logReport(Context context, SdkConfig config) {
        String report = "--------Checking Acme SDK setup--------\n";
        // Concatenating the parsed Spanned report calls its toString, so the log receives plain
        // text with the HTML tags already removed.
        report += buildReport(context, config);
        report += "\n--------------------------------------------------\n";
        log.info(report);
    }

    /**
     * Loads the tracker class by reflection, calls its static getInstance, and compares getUserId
     * case-insensitively with the configured tracker user ID. Any failure, such as the class being
     * absent or a null user ID, prints a stack trace and returns false.
     */
    private static boolean isMobileAppTrackerSetUp() {
        try {
            Class<?> clazz = Class.forName("com.mobileapptracker.MobileAppTracker");
            Object mat = clazz.getDeclaredMethod("getInstance").invoke(null);
            String userId = clazz.getMethod("getUserId").invoke(mat).toString();
            String trackerConfigUserId = SdkInfo.getTrackerUserId();
            return trackerConfigUserId != null && trackerConfigUserId.equalsIgnoreCase(userId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Works like isMobileAppTrackerSetUp with the newer class, but also accepts a match on
     * getAndroidId when the getUserId value differs. A null configured ID returns false before
     * that second reflective call is made.
     */
    private static boolean isTuneSetUp() {
        try {
            Class<?> clazz = Class.forName("com.tune.Tune");
            Object tune = clazz.getDeclaredMethod("getInstance").invoke(null);
            String gaidUserId = clazz.getMethod("getUserId").invoke(tune).toString();
            String trackerConfigUserId = SdkInfo.getTrackerUserId();
            if (trackerConfigUserId == null) return false;
            if (trackerConfigUserId.equalsIgnoreCase(gaidUserId)) return true;
            String aaidUserId = clazz.getMethod("getAndroidId").invoke(tune).toString();
            return trackerConfigUserId.equalsIgnoreCase(aaidUserId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True only if the SDK receiver appears among the manifest receivers. A null receiver list or
     * a missing package gives false.
     */
    static boolean hasReceiversDeclared(Context context) {
        boolean result = false;
        PackageInfo packageInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            if (packageInfo.receivers == null) return result;
            boolean sdkReceiver = false;
            for (ActivityInfo receiver : packageInfo.receivers) {
                // The OR keeps the result true once a match is found, so later receivers cannot
                // reset it.
                sdkReceiver = sdkReceiver || receiver.name.equals(sdkReceiverName);
            }
            result = sdkReceiver;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return result;
    }

    /**
     * Each flag is set when its activity name appears, and the result is true only if all six
     * activities are declared. A null activity list or a missing package leaves the flags false.
     */
    static boolean hasActivitiesDeclared(Context context) {
        PackageInfo packageInfo = null;
        boolean iaActivity = false;
        boolean inAppUrlActivity = false;
        boolean webViewActivity = false;
        boolean dialogActivity = false;
        boolean deviceIdActivity = false;
        boolean validator = false;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities != null) {
                for (ActivityInfo activity : packageInfo.activities) {
                    String name = activity.name;
                    if (name.equals(inAppTemplateActivityName)) iaActivity = true;
                    else if (name.equals(inAppUrlActivityName))
                        inAppUrlActivity = true;
                    else if (name.equals(faWebViewActivityName))
                        webViewActivity = true;
                    else if (name.equals(dialogActivityName))
                        dialogActivity = true;
                    else if (name.equals(deviceIdActivityName))
                        deviceIdActivity = true;
                    else if (name.equals(sdkValidatorActivityName))
                        validator = true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return iaActivity && inAppUrlActivity && webViewActivity && dialogActivity && deviceIdActivity && validator;
    }

    /**
     * The campaign, request and storage services are always required. The network-state service is
     * added as a requirement on Lollipop and later, matching the name left empty at field setup.
     */
    static boolean hasServicesDeclared(Context context) {
        boolean campaignService = false;
        boolean requestService = false;
        boolean storageService = false;
        boolean networkStateService = false;
        PackageInfo packageInfo;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);

            if (packageInfo.services != null) {
                for (ServiceInfo service : packageInfo.services) {
                    if (service.name.equals(campaignServiceName)) campaignService = true;
                    else if (service.name.equals(requestServiceName))
                        requestService = true;
                    else if (service.name.equals(storageServiceName))
                        storageService = true;
                    else if (service.name.equals(networkStateServiceName))
                        networkStateService = true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        boolean normalServices = campaignService && requestService && storageService;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            normalServices = normalServices && networkStateService;
        return normalServices;
    }
}
