/*
 * Exposes device, user and SDK details and some logging calls to web page script. Each method
 * forwards its arguments unchanged to the matching static SdkInfo method and returns that method's
 * result.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import sdk.SdkInfo;

public class DeviceInfoBridge {

    @JavascriptInterface
    public String getDeviceId() {
        return SdkInfo.getDeviceId();
    }

    @JavascriptInterface
    public String getUserId() {
        return SdkInfo.getUserId();
    }

    @JavascriptInterface
    public String getSDKVersion() {
        return SdkInfo.getSDKVersion();
    }

    @JavascriptInterface
    public String getSDKPlatform() {
        return SdkInfo.getSDKPlatform();
    }

    @JavascriptInterface
    public boolean logLocation(double latitude, double longitude){
        return SdkInfo.logLocation(latitude, longitude);
    }

    /**
     * logError and logEvent each come in one- and two-argument forms, and each form calls the
     * SdkInfo method with the same arguments.
     */
    @JavascriptInterface
    public void logError(String message){
        SdkInfo.logError(message);
    }

    @JavascriptInterface
    public void logError(String message, String location){
        SdkInfo.logError(message, location);
    }

    @JavascriptInterface
    public void logEvent(String eventName) {
        SdkInfo.logEvent(eventName);
    }

    @JavascriptInterface
    public void logEvent(String eventName, String parametersString) {
        SdkInfo.logEvent(eventName, parametersString);
    }

}
