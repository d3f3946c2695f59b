/*
 * Builds a POST whose JSON body holds only the app key under "FAID"; a JSONException while adding
 * it is ignored, which leaves the body an empty object.
 */
package app.analytics.network;

import java.net.URL;

import com.dorbevex.config.SdkSettings;

import sdk.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

class FaidRequest extends HttpRequest {
    FaidRequest(SdkInfo.AppContext context, URL url) {
        super(context, HttpMethod.POST, url, buildBody());
    }

    private static RequestBody buildBody() {
        JSONObject json = new JSONObject();

        try {
            json.put("FAID", SdkSettings.getAppKey());
        } catch (JSONException ignore) {
        }

        return new RequestBody(json);
    }
}
