/*
 * Stand-in for Google Play services' GoogleApiAvailability: these machines have no Play services;
 * only the members the SDK calls. Play services count as available when the package
 * com.google.android.gms is installed on the device.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Unlike the real method, this never reports an outdated or disabled package; any installed
 * version counts.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * 0 (SUCCESS) when the Play services package is installed, else 1 (SERVICE_MISSING).
     */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
