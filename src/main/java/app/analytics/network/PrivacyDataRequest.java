/*
 * Builds a POST for a privacy data request. The request type picks either the access URL or the
 * delete URL, and the request's checksum is appended to it as the "token" parameter. The JSON body
 * carries the app key, device id, platform, customer id, SDK version, request date and package
 * name.
 */
package app.analytics.network;

import java.net.MalformedURLException;
import java.net.URL;

import com.dorbevex.config.DataRequest;
import com.dorbevex.config.SdkSettings;
import app.integration.util.Logger;

import sdk.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

class PrivacyDataRequest extends HttpRequest {
    private static final Logger logger = new Logger(PrivacyDataRequest.class);

    PrivacyDataRequest(SdkInfo.AppContext context, DataRequest privacyRequest, URL accessURL, URL deleteURL) {
        super(HttpMethod.POST, buildUrl(privacyRequest, accessURL, deleteURL), new RequestHeaders(context), new RequestBody(
                buildBody(privacyRequest)));
    }

    private static URL buildUrl(DataRequest privacyRequest, URL accessURL, URL deleteURL) {
        URL url = null;
        try {
            // Only the access and delete types produce a URL; for any other type, or when the URL
            // cannot be parsed, null is returned.
            if (privacyRequest.getType().equals(DataRequest.RequestType.ACCESS_DATA)) {
                url = new URL(accessURL + "?token=" + privacyRequest.getChecksum());
            } else if (privacyRequest.getType().equals(DataRequest.RequestType.DELETE_DATA)) {
                url = new URL(deleteURL + "?token=" + privacyRequest.getChecksum());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    private static JSONObject buildBody(DataRequest privacyRequest) {
        JSONObject body = new JSONObject();

        // A JSONException stops filling at the key that failed; it is logged and the partly filled
        // body is returned.
        try {
            body.put("FAID", SdkSettings.getAppKey());
            body.put("deviceId", SdkSettings.getDeviceId());
            body.put("sdkPlatform", SdkSettings.getPlatform());
            body.put("userId", privacyRequest.getCustomerId());
            body.put("sdkVersion", SdkInfo.getVersion());
            body.put("requestDate", privacyRequest.getDate());
            body.put("packageName", SdkSettings.getPackageName());
        } catch (JSONException exception) {
            logger.logError("Problem with creating the body request.", exception);
        }
        return body;
    }

}
