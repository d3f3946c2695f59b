/*
 * Converts inbox messages between flat JSON objects and model objects. parseInboxMessage reads
 * JSON into a Notification, and toJson/toJsonArray write SdkInfo.InboxMessage objects back out
 * under the same keys. Both directions return null instead of throwing when a step fails, so
 * callers must check for null. The remaining helpers read the nested params map, test keys for
 * values, and read timestamps stored in seconds.
 */
package app.analytics.network;

import app.notification.Notification;
import app.integration.util.Logger;
import sdk.SdkInfo;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxMessageJson {

	private static final Logger logger = new Logger(InboxMessageJson.class);

	private InboxMessageJson(){

	}

	/**
	 * Keys do not match fields by name: inbox_campaignId fills the action, inbox_deepLinkUrl the
	 * category and inbox_layout the subtitle, matching what toJson writes. Missing strings become
	 * empty and missing booleans false. If inbox_rawdata is absent or is not JSON object text, the
	 * JSONObject constructor throws and the whole message becomes null.
	 */
	public static Notification parseInboxMessage(final JSONObject jsonObject) {
		Notification inboxMessage;
		try {
			inboxMessage = new Notification();
			inboxMessage.setId(jsonObject.optString("inbox_id"));
			inboxMessage.setAction(jsonObject.optString("inbox_campaignId"));
			inboxMessage.setType(jsonObject.optString("inbox_type"));
			inboxMessage.setTitle(jsonObject.optString("inbox_title"));
			inboxMessage.setBody(jsonObject.optString("inbox_body"));
			inboxMessage.setNotification(jsonObject.optBoolean("is_push"));
			inboxMessage.setInApp(jsonObject.optBoolean("is_inapp"));
			inboxMessage.setData(new JSONObject(jsonObject.optString("inbox_rawdata")));
			inboxMessage.setCategory(jsonObject.optString("inbox_deepLinkUrl"));
			inboxMessage.setUrl(jsonObject.optString("inbox_url"));
			inboxMessage.setSubtitle(jsonObject.optString("inbox_layout"));
			inboxMessage.setParams(parseStringMap(jsonObject.optJSONObject("inbox_params")));

		} catch (Exception e) {
			inboxMessage = null;
		}
		return inboxMessage;
	}

	/**
	 * The stored value is in seconds and is multiplied by 1000 for milliseconds, so 1500 becomes
	 * 1,500,000 ms. A missing or non-numeric value throws JSONException.
	 */
	public static Date getDate(JSONObject jsonObject, String key) throws JSONException {
		return new Date(jsonObject.getLong(key) * 1000);
	}

	public static JSONArray toJsonArray(Iterable<SdkInfo.InboxMessage> iterable) {
		if(iterable == null){
			throw new NullPointerException();
		}

		JSONArray jsonArray = new JSONArray();
		for(SdkInfo.InboxMessage message : iterable){
			jsonArray.put(toJson(message));
		}

		return jsonArray;
	}

	/**
	 * Returns null instead of throwing on any failure, for example when getData() is null.
	 */
	public static JSONObject toJson(final SdkInfo.InboxMessage inboxMessage) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("inbox_id", inboxMessage.getId());
			jsonObject.put("inbox_campaignId", inboxMessage.getAction());
			jsonObject.put("inbox_type", inboxMessage.getType());
			jsonObject.put("inbox_title", inboxMessage.getTitle());
			jsonObject.put("inbox_body", inboxMessage.getBody());
			jsonObject.put("is_inapp", inboxMessage.isInApp());
			jsonObject.put("is_push", inboxMessage.isNotification());
			jsonObject.put("inbox_rawdata", inboxMessage.getData().toString());
			jsonObject.put("inbox_deepLinkUrl", inboxMessage.getCategory());
			jsonObject.put("inbox_url", inboxMessage.getUrl());
			jsonObject.put("inbox_layout", inboxMessage.getSubtitle());
			jsonObject.put("inbox_params", new JSONObject(inboxMessage.getParams()));
		} catch (Exception e) {
			jsonObject = null;
		}
		return jsonObject;
	}

	/**
	 * On any error, including a null argument when inbox_params is absent, the stack trace is
	 * printed and the entries read so far are returned, so the result is never null.
	 */
	private static Map<String, String> parseStringMap(final JSONObject jsonObject) {
		Map<String, String> nativeMap = new HashMap<>();
		try {
			for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
				String key = keys.next();
				nativeMap.put(key, jsonObject.getString(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nativeMap;
	}

	/**
	 * The value is tested through its string form, so an empty string fails but 0 or false pass as
	 * non-empty.
	 */
	public static boolean hasNonEmptyValue(final JSONObject jsonObject, final String key) {
		try {
			return jsonObject.has(key) && !(jsonObject.isNull(key))
					&& (jsonObject.get(key).toString().length() > 0);
		} catch (JSONException e) {
			return false;
		}
	}
}
