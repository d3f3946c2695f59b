/*
 * Parses a push payload JSON string into a notification item and turns it into a Notification.
 * parse accepts only payloads with an aps object holding an other object holding an FA object. The
 * private constructor then reads title, alert, sound and category from aps, and attachment, custom
 * parameters, deep link, identifier and badge from FA. Getters expose those fields, with
 * getAttachment falling back to the fa_attachment custom parameter and isSilent reading
 * fa_silence. buildNotification copies the parsed values and the raw payload into a new
 * Notification.
 */
package app.log;

import android.text.TextUtils;

import com.dorbevex.config.SdkSettings;
import app.analytics.network.InboxMessageJson;
import app.integration.util.Clock;
import app.integration.util.Logger;
import app.notification.Notification;
import app.notification.NotificationItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushData implements NotificationItem {
    private static final Logger logger = new Logger(NotificationItem.class);
    private String attachment;
    private int badge = 0;
    private String category = "";
    private String deepLinkUrl;
    /**
     * Replaced when the FA object has a "c" array, and otherwise stays an empty map.
     */
    private Map<String, String> customParams = new HashMap();
    private String identifier;
    private String message;
    private JSONObject payload;
    private boolean shouldForceDisplayWhenForeground;
    private String sound;
    /**
     * optString yields "" for a missing title, so hasTitle is false both when aps lacks one and
     * when aps is absent.
     */
    private String title = "";

    private PushData(JSONObject payload) {
        this.payload = payload;
        // A missing aps leaves every field at its default; through parse this constructor only
        // runs with aps, other and FA present.
        JSONObject aps = payload.optJSONObject("aps");
        if (aps != null) {
            JSONObject faJson;
            setTitle(aps.optString("title"));
            setMessage(aps.optString("alert"));
            setSound(aps.optString("sound"));
            setCategory(aps.optString("category"));
            JSONObject other = aps.optJSONObject("other");
            if (other != null) {
                faJson = other.optJSONObject("FA");
                if (faJson != null) {
                    setAttachment(faJson.optString("attachment"));
                    JSONArray customParamsJsonArray = faJson.optJSONArray("c");
                    if (customParamsJsonArray != null) {
                        Map<String, String> customParamsMap = new HashMap();
                        // Entries with an empty or missing "k" or "v" are skipped, and a repeated
                        // key keeps the last value; for example
                        // [{"k":"a","v":"1"},{"k":"a","v":"2"}] gives a=2.
                        for (int i = 0; i < customParamsJsonArray.length(); i++) {
                            JSONObject customParamJson = customParamsJsonArray.optJSONObject(i);
                            if (customParamJson != null && InboxMessageJson.hasNonEmptyValue(customParamJson, "k") && InboxMessageJson.hasNonEmptyValue(customParamJson, "v")) {
                                customParamsMap.put(customParamJson.optString("k"), customParamJson.optString("v"));
                            }
                        }
                        setCustomParams(customParamsMap);
                    }
                    // has is checked first because optString returns "" for a missing key, so an
                    // absent "dlu" stays null.
                    setDeepLinkUrl(faJson.has("dlu") ? faJson.optString("dlu") : null);
                    // Without "i" the constructor stops here, so identifier stays null, badge
                    // stays 0 and the force-display flag is not set.
                    if (!faJson.has("i")) {
                        return;
                    }
                    setIdentifier(faJson.optString("i"));
                    if (faJson.has("badge_delta")) {
                        setBadge(faJson.optInt("badge_delta"));
                    }
                }
            }
            // Reached when aps has no other or FA object, or when FA carries "i"; through parse,
            // only the latter.
            markForceDisplay();
        }
    }

    /**
     * Returns null for null input, text that is not a JSON object, or a payload without the aps,
     * other and FA nesting; syntax errors are logged along with the payload.
     */
    public static PushData parse(String payload) {
        JSONObject payloadJson;
        try {
            if (payload != null) {
                payloadJson = new JSONObject(payload);
                if (isFaPayload(payloadJson)) {
                    return new PushData(payloadJson);
                }
                return null;
            }
            return null;
        } catch (JSONException e) {
            logger.error("Problem found syntactically with the following payload : " + payload);
            return null;
        }
    }

    private void setBadge(int aBadge) {
        this.badge = aBadge;
    }

    private void setCustomParams(Map<String, String> params) {
        this.customParams = params;
    }

    private static boolean isFaPayload(JSONObject payloadJson) {
        JSONObject aps = payloadJson.optJSONObject("aps");
        if (aps != null) {
            JSONObject other = aps.optJSONObject("other");
            if (other != null) {
                return other.optJSONObject("FA") != null;
            }
        }
        return false;
    }

    private void setAttachment(String attachmentURL) {
        this.attachment = attachmentURL;
    }

    private void setCategory(String category) {
        this.category = category;
    }

    private void setDeepLinkUrl(String aDeepLinkUrl) {
        this.deepLinkUrl = aDeepLinkUrl;
    }

    private void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    private void setSound(String sound) {
        this.sound = sound;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void markForceDisplay() {
        this.shouldForceDisplayWhenForeground = true;
    }

    public Notification buildNotification() {
        Notification notification = new Notification();
        notification.setAction(this.identifier);
        notification.setType("native");
        notification.setSubtitle("notif");
        notification.setTitle(this.title);
        notification.setBody(this.message);
        notification.setData(this.payload);
        notification.setCategory(this.deepLinkUrl);
        notification.setSound(this.sound);
        // A fresh empty map is passed when customParams is null.
        notification.setParams(this.customParams == null ? new HashMap() : this.customParams);
        notification.setTracked(isSilent());
        notification.setNotification(true);
        return notification;
    }

    public String getAttachment() {
        // A blank attachment (optString gives "" when FA lacks one) is replaced by the
        // fa_attachment custom parameter and stored back in the field; the result can still be
        // null.
        if (this.attachment == null || this.attachment.trim().length() == 0) {
            this.attachment = getCustomParams().get("fa_attachment");
        }
        return this.attachment;
    }

    public int getBadge() {
        return this.badge;
    }

    public Map<String, String> getCustomParams() {
        if (this.customParams == null) {
            return new HashMap();
        }
        return this.customParams;
    }

    public String getDeepLinkUrl() {
        return this.deepLinkUrl;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getMessage() {
        return this.message;
    }

    public String getSound() {
        return this.sound;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean hasTitle() {
        return !this.title.equals("");
    }

    public boolean hasBadge() {
        return this.badge != 0;
    }

    public boolean isSilent() {
        if (this.customParams == null) {
            return false;
        }
        // Parsing is case-insensitive: "TRUE" or "True" give true, while "yes", "1" or an absent
        // key give false.
        String silenceString = this.customParams.get("fa_silence");
        if (TextUtils.isEmpty(silenceString)) {
            return false;
        }
        return Boolean.parseBoolean(silenceString.toLowerCase());
    }

    // Test pushes hash by the current time so each one counts as distinct.
    public int hashCode() {
        String id = "TEST_" + SdkSettings.getPackageName();
        String identifier = this.identifier;
        if (id.equalsIgnoreCase(this.identifier)) {
            identifier = String.valueOf(Clock.now());
        }
        // A null identifier hashes to 0; the test identifier is matched ignoring case, so "test_"
        // plus the package name also gets a time-based hash.
        return identifier != null ? identifier.hashCode() : 0;
    }

    public String toString() {
        return "PushData{identifier='" + this.identifier + '\'' + ", title='" + this.title + '\'' + ", message='" + this.message + '\'' + ", sound='" + this.sound + '\'' + ", badge=" + this.badge + ", shouldForceDisplayWhenForeground=" + this.shouldForceDisplayWhenForeground + ", customParams=" + this.customParams + ", deepLinkURL='" + this.deepLinkUrl + '\'' + '}';
    }
}
