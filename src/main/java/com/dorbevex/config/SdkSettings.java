/*
 * Holds SDK-wide settings and device facts in a single enum instance, backed by the app's private
 * preferences file and the Context passed to init. init must succeed first: most static accessors
 * read INSTANCE.context or INSTANCE.preferences, which stay null until then, and only some of them
 * guard against that. Derived values such as the idiom, package info and country code are cached
 * in fields after the first lookup. Flags such as campaign enablement, crash test and the load
 * delay are read from preferences on each call. Writes go through the private save helpers, which
 * apply edits via EditorCompat.
 */
package com.dorbevex.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import app.campaign.Campaign;
import app.campaign.InAppTemplateCampaign;
import app.integration.util.Clock;
import app.integration.util.EditorCompat;
import app.integration.util.Logger;
import app.integration.util.NotificationPermission;
import app.integration.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public enum SdkSettings {

    INSTANCE;
    private Context context;
    private String appKey;
    private AppMode appMode = AppMode.DEFAULT;

    /**
     * Set once by a successful init; setCountryCode checks it to decide whether it must open the
     * preferences itself.
     */
    boolean initialized = false;
    private PackageInfo packageInfo = null;
    private final List<Object> items = new ArrayList<>();
    private static InAppTemplateCampaign campaignListener;
    /**
     * Static and volatile so a pause set through the instance method is visible to isPaused on
     * other threads.
     */
    private static volatile boolean campaignsPaused;

    private static final Logger logger = new Logger(Campaign.class);
    private SharedPreferences preferences;
    private String idiom;
    private String countryCode;

    /**
     * Manufacturer and model are joined with a space and truncated to 64 characters.
     */
    private static final String deviceModel = StringUtils.truncate(Build.MANUFACTURER + " " + Build.MODEL, 64);
    private static final String deviceName = Build.DEVICE;
    private static final String osVersion = Build.VERSION.RELEASE;
    public static String getDeviceName() {
        return deviceName;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }



    public static synchronized String getAppKey() {
        return INSTANCE.appKey;
    }

    public static String getSdkVersion() {
        return "1.0";
    }



    /**
     * Computed on first use and cached; the cache is not synchronized, so concurrent first calls
     * may each compute it.
     */
    public static String getIdiom() {
        String idiom = INSTANCE.idiom;
        if (idiom != null) {
            return idiom;
        }
        INSTANCE.idiom = INSTANCE.determineIdiom();
        return INSTANCE.idiom;
    }



    /**
     * Below Nougat uses the single configuration locale, otherwise the first entry of the locale
     * list, formatted by Locale.toString.
     */
    public static String getLocale() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? INSTANCE.context.getResources().getConfiguration().locale : INSTANCE.context.getResources().getConfiguration().getLocales().get(0)).toString();
    }


    public static int getMcc() {
        return INSTANCE.context.getResources().getConfiguration().mcc;
    }
    public static int getMnc() {
        return INSTANCE.context.getResources().getConfiguration().mnc;
    }


    public static int getMaxRetries() {
        return 10;
    }


    public static int getTimeout() {
        return 25000;
    }

    public static String getPlatform() {
        return "Android";
    }

    public static String getOsVersion() {
        return osVersion;
    }
    public static AppMode getAppMode() {
        return INSTANCE.appMode;
    }

    /**
     * Both the user preference, which defaults to true when unset, and the system notification
     * permission must allow push.
     */
    public static boolean isPushAuthorized() {
        boolean user = INSTANCE.preferences.getBoolean("push_authorization", true);
        boolean os = NotificationPermission.isEnabled(INSTANCE.context);
        return user && os;
    }

    public enum AppMode {
        DEFAULT,
        CORDOVA;
    }

    public static String getTimezoneId() {
        return TimeZone.getDefault().getID();
    }

    public static int getTimezoneOffset() {
        // The offset at the current instant, DST included, in seconds: a zone two hours ahead
        // gives 7200000 ms, divided to 7200.
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }

    public static String getCustomerId() {
        return INSTANCE.preferences.getString("customer_id", null);
    }

    /**
     * Reads the stored count, 0 if never saved, and writes it back plus one.
     */
    public static void incrementLaunchCount() {
        INSTANCE.saveInt("app_launch_count", getLaunchCount() + 1);
    }

    /**
     * Always false on a watch; before preferences exist it defaults to enabled.
     */
    public static boolean isCampaignEnabled() {
        return !isWatch() && (INSTANCE.preferences == null || INSTANCE.preferences.getBoolean("com.norlenor.campaign.enable", true));
    }

    public static boolean isPaused() {
        return SdkSettings.campaignsPaused;
    }

    public static boolean isFcmEnabled() {
        return INSTANCE.preferences == null || INSTANCE.preferences.getBoolean("com.norlenor.fcm.fcm_enabled", true);
    }

    /**
     * Returns true when any of the listed su or Superuser paths exists. Once set, result stays
     * true for the remaining paths, and any throwable during the checks yields false.
     */
    public static boolean isRooted() {
        try {
            String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/.su", "/system/usr/we-need-root/su-backup", "/system/xbin/mu", "/system/app/Superuser.apk" };
            boolean result = false;
            int length = paths.length;

            for (int i = 0; i < length; ++i) {
                String path = paths[i];
                if (result || (new File(path)).exists()) {
                    result = true;
                }
            }
            return result;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Only asks the package manager on API 20 and above. Before init the context is null, the
     * resulting exception is caught, and the answer is false.
     */
    public static boolean isWatch() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                return INSTANCE.context.getPackageManager().hasSystemFeature("android.hardware.type.watch");
            }
        } catch (Exception e) {
            logger.debug(e.toString());
        }
        return false;
    }

    public static int dpToPx(double dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return 0;
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // The cast truncates, e.g. 10dp at density 2.75 is 27.5, which gives 27.
        // Without a window manager the result is 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, displayMetrics);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * A no-op until preferences exist, since saveLong writes to them directly.
     */
    public static void setLastTime(long time) {
        if (INSTANCE.preferences != null) {
            INSTANCE.saveLong("com.norlenor.android.lastime", time);
        }
    }

    /**
     * Null settings leave the singleton uninitialised so a later call can still succeed; after one
     * success, further calls are ignored.
     */
    public static void init(Context context, SharedPreferences settings) {
        if (settings == null) {
            logger.debug("Settings not initialized");
            return;
        }
        if (INSTANCE.initialized) {
            return;
        }
        INSTANCE.context = context;
        INSTANCE.preferences = settings;
        INSTANCE.initialized = true;
    }

    public static void setCampaignListener(InAppTemplateCampaign campaignListener) {
        SdkSettings.campaignListener = campaignListener;
    }
    /**
     * Passing null removes the stored customer id rather than storing null.
     */
    public static void setCustomerId(String customerId) {
        INSTANCE.saveString("customer_id", customerId);
    }

    /**
     * Like the other save helpers, it requires preferences to be set; some callers check that and
     * others do not.
     */
    @SuppressLint("CommitPrefEdits")
    private void saveInt(String key, int value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(key, value);
        EditorCompat.applyEdits(editor);
    }

    @SuppressLint("CommitPrefEdits")
    private void saveLong(String key, long value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putLong(key, value);
        EditorCompat.applyEdits(editor);
    }

    /**
     * A null value removes the key, so readers fall back to their default.
     */
    @SuppressLint("CommitPrefEdits")
    private void saveString(String key, String value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        EditorCompat.applyEdits(editor);
    }

    @SuppressLint("CommitPrefEdits")
    private void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(key, value);
        EditorCompat.applyEdits(editor);
    }

    /**
     * Returns false without preferences and true when no delay is stored. The first call with a
     * delay but no recorded time records now and returns false, which starts the wait. With delay
     * 60000, recorded 1000 and now 70000, the gap is 69000, which exceeds the delay, so the result
     * is true.
     */
    public static boolean isDelayElapsed() {
        if (INSTANCE.preferences == null) {
            return false;
        } else {
            long loadDelay = INSTANCE.preferences.getLong("com.norlenor.android.delay", 0);
            if (loadDelay == 0) {
                return true;
            } else {
                long loadTime = INSTANCE.preferences.getLong("com.norlenor.android.lastime", 0);
                if (loadTime == 0) {
                    setLastTime(Clock.now());
                    return false;
                } else
                    return Math.abs(Clock.now() - loadTime) > loadDelay;
            }
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE);
    }

    public static void disableCampaigns() {
        if (INSTANCE.preferences != null) {
            INSTANCE.saveBoolean("com.norlenor.campaign.enable", false);
        }
    }

    /**
     * Synchronized together with getAppKey so readers see the latest key.
     */
    public static synchronized void setAppKey(String appKey) {
        INSTANCE.appKey = appKey;
    }

    public static void setCrashTest(boolean crashTest) {
        if (INSTANCE.preferences != null) {
            INSTANCE.saveBoolean("com.norlenor.key_crash_test", crashTest);
        }
    }

    public static boolean isCrashTest() {
        return INSTANCE.preferences != null && INSTANCE.preferences.getBoolean("com.norlenor.key_crash_test", false);
    }

    /**
     * Uses the physical diagonal in inches from pixels and dpi. 1080x1920 at 440 dpi gives 2.45
     * and 4.36 inches, a diagonal of about 5.0, so not a tablet. The tablet test runs before the
     * watch test, and any exception falls through to "phone".
     */
    private String determineIdiom() {
        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float widthInches = displayMetrics.widthPixels / displayMetrics.xdpi;
            float heightInches = displayMetrics.heightPixels / displayMetrics.ydpi;
            if (Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2)) >= 6.0) {
                return "tablet";
            }
            if (isWatch()) {
                return "wearable";
            }
        } catch (Exception e) {
            logger.logError("An issue occured when determining idioms", e);
        }
        return "phone";
    }

    /**
     * An instance method, but it writes the static paused flag shared by all callers.
     */
    public void setPaused(boolean flag) {
        campaignsPaused = flag;
    }


    /**
     * Synchronized lazy load. A failed lookup leaves the field null, so the next call tries again.
     */
    private synchronized PackageInfo getPackageInfo() {
        if (packageInfo == null) {
            packageInfo = loadPackageInfo();
        }
        return packageInfo;
    }

    private PackageInfo loadPackageInfo() {
        PackageInfo info = null;
        try {
            info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.logError("cannot load version name", e);
        }
        return info;
    }

    public static int getLaunchCount() {
        return INSTANCE.preferences.getInt("app_launch_count", 0);
    }


    /**
     * -1 signals that package info could not be loaded.
     */
    public static int getVersionCode() {
        PackageInfo packageInfo = INSTANCE.getPackageInfo();
        if (packageInfo != null) {
            return packageInfo.versionCode;
        }
        return -1;
    }

    public static String getPackageName() {
        return INSTANCE.context.getPackageName();
    }

    public static String getVersionName() {
        PackageInfo packageInfo = INSTANCE.getPackageInfo();
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return null;
    }

    /**
     * A found code is cached. While the preference is absent, the field stays null and each call
     * reads the preferences again.
     */
    public static String getCountryCode() {
        if (INSTANCE.countryCode == null) {
            INSTANCE.countryCode = INSTANCE.preferences.getString("country_code", null);
        }
        return INSTANCE.countryCode;
    }


    /**
     * Before init, only the preferences are pointed at the SDK file; context and initialized are
     * left untouched. Returns true only on a real change: null to "FR" and "FR" to null are true,
     * "FR" to "FR" and null to null are false. Setting null removes the stored key.
     */
    public boolean setCountryCode(Context context, String countryCode) {
        if (!INSTANCE.initialized) {
            INSTANCE.preferences = SdkSettings.getPreferences(context);
        }
        String previousCountryCode = SdkSettings.getCountryCode();
        if ((previousCountryCode == null && countryCode != null) || (previousCountryCode != null && !previousCountryCode.equals(countryCode))) {
            INSTANCE.countryCode = countryCode;
            INSTANCE.saveString("country_code", countryCode);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Low, medium and high densities map to "normal" and xhigh through xxxhigh to "hdpi". Any
     * other bucket, such as 420 dpi, and a missing window manager give "retina".
     */
    public static String getDensity() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager)INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if(mWindowManager == null) return "retina";
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        switch(displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                return "normal";
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_XXXHIGH: return "hdpi";
            default: return "retina";
        }
    }

    /**
     * Width and height in dp, rounded: 1080 px at density 2.75 is 392.7, which gives 393. Without
     * a window manager the result is {0, 0}.
     */
    public static int[] getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if(mWindowManager == null) return new int[]{0,0};
        Display display = mWindowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        int width = Math.round(metrics.widthPixels / metrics.density);
        int height = Math.round(metrics.heightPixels / metrics.density);
        return new int[] { width, height };
    }

    /**
     * Prefers the stored id. When it is missing or blank and a context exists, ANDROID_ID is read
     * and persisted. A null ANDROID_ID removes the key, so the lookup repeats next time. Before
     * preferences exist the result is null.
     */
    public static String getDeviceId() {
        String deviceId = null;
        if (INSTANCE.preferences != null) {
            deviceId = INSTANCE.preferences.getString("com.norlenor.android.device_id", null);
            if ((deviceId == null || deviceId.trim().length() == 0) && INSTANCE.context != null) {
                deviceId = Settings.Secure.getString(INSTANCE.context.getContentResolver(), "android_id");
                INSTANCE.saveString("com.norlenor.android.device_id", deviceId);
            }
        }
        return deviceId;
    }
}
