/*
 * Lets web page script set the user id and write profile and custom attributes, forwarding each
 * call to SdkInfo.userAttributes, or to SdkInfo.setUserId for the id. Many setters are overloaded
 * for primitive and boxed types, so one name accepts several argument kinds. The gender setters
 * map 0 to null, set calls carry one value each, and the date setters take epoch milliseconds.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import sdk.SdkInfo;

import java.util.Date;

public class UserAttributesBridge {

    @JavascriptInterface
    public void setUserId(String userID) {
        SdkInfo.setUserId(userID);
    }

    @JavascriptInterface
    public void setEmail(String email) {
        SdkInfo.userAttributes.setEmail(email);
    }

    @JavascriptInterface
    public void setFirstName(String name){
        SdkInfo.userAttributes.setFirstName(name);
    }

    @JavascriptInterface
    public void setLastName(String name){
        SdkInfo.userAttributes.setLastName(name);
    }

    @JavascriptInterface
    public void setRegion(String region){
        SdkInfo.userAttributes.setRegion(region);
    }

    @JavascriptInterface
    public void setCity(String city){
        SdkInfo.userAttributes.setCity(city);
    }

    @JavascriptInterface
    public void setCountry(String country){
        SdkInfo.userAttributes.setCountry(country);
    }

    @JavascriptInterface
    public void setGender(int gender){
        // A gender of 0 is sent as null; any other int is boxed and passed on, so setGender(2)
        // forwards 2.
        SdkInfo.userAttributes.setGender(gender==0? null: gender);
    }

    @JavascriptInterface
    public void setGender(SdkInfo.Gender gender) {
        SdkInfo.userAttributes.setGender(gender);
    }

    @JavascriptInterface
    public void setGender(Integer gender){
        // Both null and 0 forward null; any other value passes through unchanged.
        SdkInfo.userAttributes.setGender((gender!=null && gender.intValue() == 0)? null: gender);
    }

    @JavascriptInterface
    public void setBoolean(String name, Boolean value){
        SdkInfo.userAttributes.setBoolean(name, value);
    }

    /**
     * Six setNumber overloads cover int, long and double in primitive and boxed form; the boxed
     * forms can pass null on to the attributes object.
     */
    @JavascriptInterface
    public void setNumber(String name, int value) {
        SdkInfo.userAttributes.setNumber(name, value);
    }

    @JavascriptInterface
    public void setNumber(String name, long value) {
        SdkInfo.userAttributes.setNumber(name, value);
    }

    @JavascriptInterface
    public void setNumber(String name, Integer value) {
        SdkInfo.userAttributes.setNumber(name, value);
    }

    @JavascriptInterface
    public void setNumber(String name, Long value) {
        SdkInfo.userAttributes.setNumber(name, value);
    }

    @JavascriptInterface
    public void setNumber(String name, double value) {
        SdkInfo.userAttributes.setNumber(name, value);
    }

    @JavascriptInterface
    public void setNumber(String name, Double value) {
        SdkInfo.userAttributes.setNumber(name, value);
    }

    @JavascriptInterface
    public void setString(String name, String value){
        SdkInfo.userAttributes.setString(name, value);
    }

    @JavascriptInterface
    public void setProfilePictureUrl(String url){
        SdkInfo.userAttributes.setProfilePictureUrl(url);
    }

    @JavascriptInterface
    public void addToSet(String propertyName, String value) {
        // The single value is wrapped in a one-element array for addToSet, while removeFromSet
        // passes the bare value.
        SdkInfo.userAttributes.addToSet(propertyName, new String[]{value});
    }

    @JavascriptInterface
    public void removeFromSet(String propertyName, String value){
        SdkInfo.userAttributes.removeFromSet(propertyName, value);
    }

    @JavascriptInterface
    public void clear(String name) {
        SdkInfo.userAttributes.clear(name);
    }

    /**
     * value is milliseconds since the epoch, as the java.util.Date constructor takes it; for
     * example 0 stands for the start of 1970 UTC.
     */
    @JavascriptInterface
    public void __setDate(String name, long value) {
        SdkInfo.userAttributes.setDate(name, new Date(value));
    }

    @JavascriptInterface
    public void __setDateTime(String name, long value) {
        // Same millisecond conversion as __setDate, but stored through setDateTime.
        SdkInfo.userAttributes.setDateTime(name, new Date(value));
    }

    @JavascriptInterface
    public void clearSet(String propertyName) {
        SdkInfo.userAttributes.clearSet(propertyName);
    }

}
