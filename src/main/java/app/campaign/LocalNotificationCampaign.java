/*
 * Keeps a local notification campaign as the raw JSON text of its push data. It turns that text
 * into a Notification only when toPayload is called, and parcels the text after the Campaign base
 * fields.
 */
package app.campaign;

import android.os.Parcel;
import android.os.Parcelable;

import app.log.PushData;
import app.notification.Notification;

import org.json.JSONObject;

public class LocalNotificationCampaign extends Campaign {
    public static final Parcelable.Creator<LocalNotificationCampaign> CREATOR = new LocalNotificationCampaignCreator();

    private String json;

    public LocalNotificationCampaign() {
    }

    public LocalNotificationCampaign(Parcel parcel) {
        super(parcel);
        this.json = parcel.readString();
    }

    public static Campaign fromJson(String identifier, JSONObject jsonObject) {
        LocalNotificationCampaign campaign = new LocalNotificationCampaign();
        campaign.setType(Type.LOCAL_NOTIFICATION);
        campaign.setIdentifier(identifier);
        // Stores the whole object as text, so jsonObject must not be null or toString throws
        // NullPointerException.
        campaign.setJson(jsonObject.toString());
        return campaign;
    }

    private void setJson(String json) {
        this.json = json;
    }

    public String getJson() {
        return this.json;
    }

    @Override
    public Notification toPayload() {
        // Parsed again on every call. When PushData.parse gives null the method returns null, so
        // callers must handle a missing payload.
        PushData pushData = PushData.parse(this.json);
        Notification campaignNotification = null;
        if (pushData != null) {
            campaignNotification = pushData.buildNotification();
            campaignNotification.setType("native");
            campaignNotification.setSubtitle("notif");
        }
        return campaignNotification;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The only field after the base fields, read back by the parcel constructor in the same
        // position.
        parcel.writeString(this.json);
    }
}
