/*
 * Builds the POST that describes the current device and app session. The app key sits at the top
 * level, and a nested sessionData object holds device, locale, time zone, SDK and network details,
 * taken partly from the Session and partly from SdkSettings.
 */
package app.analytics.network;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.dorbevex.config.SdkSettings;
import app.log.Session;
import app.integration.util.Logger;
import sdk.SdkInfo;

class SessionDataRequest extends HttpRequest
{
    private static final Logger logger = new Logger(SessionDataRequest.class);

    SessionDataRequest(SdkInfo.AppContext app, Session session, URL serverURL)
    {
        super(app, HttpMethod.POST, serverURL, new RequestBody(buildSessionDataJson(session)));
    }

    private static JSONObject buildSessionDataJson(Session session)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("FAID", SdkSettings.getAppKey());

            JSONObject data = new JSONObject();

            data.put("bundleId", SdkSettings.getPackageName());
            data.put("deviceId", SdkSettings.getDeviceId());
            data.put("deviceType", SdkSettings.getDeviceModel());
            data.put("bundleVersion", session.getAppVersion());
            data.put("sessionTimeout", session.getSessionTimeOut());
            data.put("deviceModel", SdkSettings.getDeviceName());
            data.put("buildNumber", session.getBuildNumber());
            data.put("OS", session.getOsVersion());
            data.put("lang", session.getLanguageCode());
            data.put("interfaceIdiom", SdkSettings.getIdiom());
            String countryCode = session.getCountryCode();
                // The session's country code wins; the SDK setting is only a fallback when the
                // session has none.
                data.put("countryCode", (countryCode != null) ? countryCode : SdkSettings.getCountryCode());
            data.put("timezone", session.getTimeZoneOffset());
            data.put("timezoneName", session.getTimeZoneName());
            data.put("sdkVersion", session.getSdkVersion());
            data.put("sdkPlatform", SdkSettings.getPlatform());
            // With org.json, putting a null value removes the key, so if these getters return null
            // the key is simply absent from the payload.
            data.put("MCC", session.getMobileCountryCode());
            data.put("MNC", session.getMobileNetworkCode());
            data.put("jailbroken", SdkSettings.isRooted());

            json.put("sessionData", data);
        }
        catch (JSONException err)
        {
            // A JSON error keeps the fields already added, and the request is still built with
            // that partial object.
            logger.error(" cannot format configuration to json");
        }
        return json;
    }
}
