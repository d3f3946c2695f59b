/*
 * Builds a JSON POST that registers a device, sending the given token and the stored device id
 * nested under one key, for example {"user_test_device":{"token":"t","dvId":"d"}}.
 */
package app.analytics.network;

import java.net.URL;

import com.dorbevex.config.SdkSettings;
import app.integration.util.Logger;

import sdk.SdkInfo;

import org.json.JSONObject;

class DeviceRegistrationRequest extends HttpRequest {
    private static final Logger logger = new Logger(DeviceRegistrationRequest.class);

    DeviceRegistrationRequest(SdkInfo.AppContext context, String token, URL url) {
        super(HttpMethod.POST, url, (new RequestHeaders(context)).setContentType("application/json"), new RequestBody(
                buildBody(token)));
    }

    /**
     * Any exception while filling the body is logged and the outer object is still returned, so
     * the request can go out with an empty or partial body.
     */
    private static JSONObject buildBody(String token) {
        JSONObject json = new JSONObject();
        try {
            JSONObject body = new JSONObject();
            body.put("token", token);
            body.put("dvId", SdkSettings.getDeviceId());
            json.put("user_test_device", body);
        } catch (Exception exception) {
            logger.logError("Problem in creating JSON content for registering device", exception);
        }
        return json;
    }

}
