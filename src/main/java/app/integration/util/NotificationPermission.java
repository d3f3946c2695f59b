/*
 * Reads the app's post-notification app-op through reflection, calling
 * AppOpsManager.checkOpNoThrow with the hidden OP_POST_NOTIFICATION constant plus the app's uid
 * and package name. It returns true only when the mode is MODE_ALLOWED.
 */
package app.integration.util;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class NotificationPermission {

    public static boolean isEnabled(Context context) {
        // Defaults to true, so a failure of any reflective step, caught as Throwable, reports
        // notifications as enabled.
        boolean enabled = true;
        try {
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            int uid = appInfo.uid;
            String pkg = context.getApplicationContext().getPackageName();
            Class<?> appOpsClass;
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method m = appOpsClass.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            Field f = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            // The field is static, so the object passed to get is ignored.
            int value = (Integer) f.get(Integer.class);
            int mode = (Integer) m.invoke(mAppOps, value, uid, pkg);
            enabled = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (Throwable t) {

        }
        return enabled;
    }
}
