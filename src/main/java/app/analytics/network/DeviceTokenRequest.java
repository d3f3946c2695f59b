/*
 * Builds the POST that registers a push token with the server, sending the app key, device and
 * package identifiers, the token and the platform as one flat JSON object.
 */
package app.analytics.network;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.dorbevex.config.SdkSettings;
import app.integration.util.Logger;
import sdk.SdkInfo;

class DeviceTokenRequest extends HttpRequest
{
    private static final Logger logger = new Logger(DeviceTokenRequest.class);

    DeviceTokenRequest(SdkInfo.AppContext app, String token, URL serverURL)
    {
        super(app, HttpMethod.POST, serverURL, new RequestBody(buildTokenJson(token)));
    }

    private static JSONObject buildTokenJson(String token)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("FAID", SdkSettings.getAppKey());
            json.put("deviceId", SdkSettings.getDeviceId());
            json.put("bundleId", SdkSettings.getPackageName());
            json.put("deviceToken", token);

            // The single push authorization flag is reported for badge, sound and alert alike.
            boolean notifs = SdkSettings.isPushAuthorized();

            json.put("acceptBadge", notifs);
            json.put("acceptSound", notifs);
            json.put("acceptAlert", notifs);
            json.put("sdkPlatform", SdkSettings.getPlatform());
        }
        catch (JSONException err)
        {
            // On a JSON error the partly filled object is still used as the request body.
            logger.error(" cannot format configuration JSon");
        }
        return json;
    }
}
