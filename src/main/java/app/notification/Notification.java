/*
 * Mutable data holder for one push or in-app message. It exposes its fields through the
 * InboxMessage getters and is filled through setters, none of which validate or copy their
 * arguments. NotificationFilter reads isNotification and isInApp to choose the type a message is
 * stored under, and DataStore.getPushMessage returns instances of this class.
 */
package app.notification;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import sdk.SdkInfo.InboxMessage;

public class Notification implements InboxMessage {

    private String id;
    private boolean tracked;
    private String type;
    private String category;
    private String action;
    /**
     * Starts as an empty HashMap, so getParams is non-null until setParams replaces it. getParams
     * returns this same map, so changes made by a caller show up here.
     */
    private Map<String, String> params = new HashMap<>();

    private String title;
    private String subtitle;
    private String body;
    private String sound;
    private String url;
    private JSONObject data;

    private boolean inApp;
    private boolean silent;
    /**
     * NotificationFilter checks this flag before inApp, so a message with both flags set is stored
     * as a notification whenever notification filtering is on.
     */
    private boolean notification;

    private Date date;

    public void setBody(String body) {
        this.body = body;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Replaces the map reference itself; passing null makes getParams return null.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setInApp(boolean inApp) {
        this.inApp = inApp;
    }

    @Override
    public boolean isInApp() {
        return inApp;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    @Override
    public String getCategory() {
        return category;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    public JSONObject getData() {
        return data;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean isNotification() {
        return notification;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public String getBody() {
        return body;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getAction() {
        return action;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
