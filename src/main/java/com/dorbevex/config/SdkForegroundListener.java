package com.dorbevex.config;

import app.lifecycle.ForegroundDetector;

/**
 * Forwards application foreground changes to the session manager and reloads the geofences.
 */
class SdkForegroundListener implements ForegroundDetector.ForegroundListener {
    final SdkComponents components;

    SdkForegroundListener(SdkComponents components) {
        this.components = components;
    }

    /**
     * The session manager is told first, then the geofences reload. This happens on every change,
     * to foreground and to background alike.
     */
    @Override
    public void onForegroundChanged(boolean foreground) {
        components.sessionManager.onForegroundChanged(foreground);
        components.geofenceManager.reload();
    }
}
