/*
 * Builds a JSON POST that uploads user attribute values. Each AttributeValue becomes one JSON
 * object holding the customer id and id type, key, typed value, optional action and formatted
 * timestamp. The objects are collected into an array, which is wrapped together with SDK and app
 * identifiers and the given sor value. The body is logged at debug level once it is built.
 */
package app.analytics.network;

import com.dorbevex.config.SdkSettings;
import com.dorbevex.attribute.AttributeValue;
import app.integration.util.DateFormatter;
import app.integration.util.Logger;

import sdk.SdkInfo;

import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserAttributesRequest extends HttpRequest {
    private static final Logger logger = new Logger(UserAttributesRequest.class);

    UserAttributesRequest(SdkInfo.AppContext context, List<AttributeValue> values, URL url, String sor) {
        super(HttpMethod.POST, url, (new RequestHeaders(context)).setContentType("application/json"), new RequestBody(
                buildRequestBody(values, sor)));
    }

    /**
     * A value whose conversion throws JSONException is skipped after its trace is printed, so the
     * array can hold fewer entries than the input list.
     */
    private static JSONArray toJsonArray(List<AttributeValue> values) {
        JSONArray jsonArray = new JSONArray();
        for (AttributeValue value : values) {
            try {
                jsonArray.put(toJson(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * A null value is written as JSONObject.NULL so that the key stays present with an explicit
     * null; org.json's put drops the key when given a plain null. "action_type" is written only
     * when the value has an action.
     */
    static JSONObject toJson(AttributeValue value) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("customer_id", value.getId());
        jsonObject.put("customer_id_type", value.getIdType());
        jsonObject.put("attribute_key", value.getKey());
        jsonObject.put("attribute_value", value.getValue() == null ? JSONObject.NULL
                : value.getTypedValue());
        if (value.hasAction()) {
            jsonObject.put("action_type", value.getActionValue());
        }

        jsonObject.put("attribute_date",
                DateFormatter.format(value.getTimestamp()));
        return jsonObject;
    }

    private static JSONObject buildRequestBody(List<AttributeValue> values, String sor) {
        JSONObject jsonObject = new JSONObject();
        final JSONArray values_json = toJsonArray(values);

        // If a put fails, the error is logged and the object is returned holding only the keys
        // added before the failure.
        try {
            jsonObject.put("sor", sor);
            jsonObject.put("sdk_version", SdkInfo.getVersion());
            jsonObject.put("api_key", SdkSettings.getAppKey());
            jsonObject.put("package_name", SdkSettings.getPackageName());
            jsonObject.put("sdk", SdkSettings.getPlatform());
            jsonObject.put("device_id", SdkSettings.getDeviceId());
            jsonObject.put("customer_attribute_values", values_json);
            logger.debug("User attributes to upload " + jsonObject.toString());
        } catch (JSONException e) {
            logger.logError("Cannot of JSON Object for attributes request", e);
        }
        return jsonObject;
    }
}
