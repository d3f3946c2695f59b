/*
 * Exposes SdkInfo.inbox to web page script: the mark and delete calls pass their identifier lists
 * through, and get and getAll convert messages with InboxMessageJson and return the JSON as text.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import sdk.SdkInfo;
import app.analytics.network.InboxMessageJson;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxBridge {

    @JavascriptInterface
    public void markAsRead(String... identifiers){
        SdkInfo.inbox.markAsRead(identifiers);
    }

    @JavascriptInterface
    public void markAsUnread(String... identifiers){
        SdkInfo.inbox.markAsUnread(identifiers);
    }

    @JavascriptInterface
    public void delete(String... identifiers){
        SdkInfo.inbox.delete(identifiers);
    }

    @JavascriptInterface
    public String get(String identifier){
        // Null comes back both when no message has this identifier and when the conversion yields
        // null, so script cannot tell the two cases apart.
        SdkInfo.InboxMessage inboxMessage = SdkInfo.inbox.get(identifier);
        if(inboxMessage == null){
            return null;
        }
        JSONObject json = InboxMessageJson.toJson(inboxMessage);
        if(json == null){
            return null;
        }
        return json.toString();
    }

    @JavascriptInterface
    public String getAll(){
        JSONArray jsonArray = InboxMessageJson.toJsonArray(SdkInfo.inbox.getAll());
        if(jsonArray == null){
            return null;
        }
        return jsonArray.toString();
    }
}
