/*
 * Gives web page script the same calls as the inbox bridge, aimed at SdkInfo.secondaryInbox. Mark
 * and delete calls pass through, and get and getAll return JSON text, or null when the lookup or
 * conversion gives none.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import sdk.SdkInfo;
import app.analytics.network.InboxMessageJson;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondaryInboxBridge {

    @JavascriptInterface
    public void markAsRead(String... identifiers){
        SdkInfo.secondaryInbox.markAsRead(identifiers);
    }

    @JavascriptInterface
    public void markAsUnread(String... identifiers){
        SdkInfo.secondaryInbox.markAsUnread(identifiers);
    }

    @JavascriptInterface
    public void delete(String... identifiers){
        SdkInfo.secondaryInbox.delete(identifiers);
    }

    @JavascriptInterface
    public String get(String identifier){
        // Null here means no message has this identifier, and script gets null for it.
        SdkInfo.InboxMessage inboxMessage = SdkInfo.secondaryInbox.get(identifier);
        if(inboxMessage == null){
            return null;
        }
        JSONObject json = InboxMessageJson.toJson(SdkInfo.secondaryInbox.get(identifier));
        if(json == null){
            return null;
        }
        return json.toString();
    }

    @JavascriptInterface
    public String getAll(){
        // The list from getAll goes straight to toJsonArray, and a null array is returned to
        // script as null.
        JSONArray jsonArray = InboxMessageJson.toJsonArray(SdkInfo.secondaryInbox.getAll());
        if(jsonArray == null){
            return null;
        }
        return jsonArray.toString();
    }

}
