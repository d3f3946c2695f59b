/*
 * Models a campaign that shows web content from a URL, with a title, an auto-display flag, string
 * parameters and a DisplayOption. fromJson reads these from flat keys of the campaign JSON. It
 * falls back to createDefaultOption when no display option parses, and to auto-display when the
 * flag is absent. writeToParcel and the parcel constructor share one field order after the
 * Campaign base fields, and CREATOR links them for Android. toPayload and the two action builders
 * hand the data to notification and broadcast code.
 */
package app.campaign;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.analytics.network.InboxMessageJson;
import app.display.DisplayOption;
import app.integration.util.Logger;
import app.notification.Notification;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppUrlCampaign extends Campaign {

    private static final Logger logger = new Logger(InAppUrlCampaign.class);
    public static final Parcelable.Creator<InAppUrlCampaign> CREATOR = new InAppUrlCampaignCreator();
    private String contentUrl;
    private String contentTitle;
    private boolean autoDisplay;
    /**
     * fromJson replaces this with the parsed map; it stays empty when the JSON is null or "{}".
     */
    private HashMap<String, String> parameters = new HashMap<>();
    private DisplayOption option = new DisplayOption();

    /**
     * Overrides the initializer's plain option with the default one, so a campaign built from
     * empty JSON still carries the default option.
     */
    private InAppUrlCampaign() {
        this.option = createDefaultOption();
    }

    InAppUrlCampaign(Parcel parcel) {
        super(parcel);
        this.contentUrl = parcel.readString();
        this.contentTitle = parcel.readString();
        // Stored as int 1 or 0 by writeToParcel; any value other than 1 reads as false.
        this.autoDisplay = parcel.readInt() == 1;
        // Raw cast of the serialized map, which works because writeToParcel wrote the HashMap at
        // this position.
        this.parameters = (HashMap) parcel.readSerializable();
        this.option = parcel.readParcelable(DisplayOption.class.getClassLoader());
    }

    /**
     * Null or "{}" input returns a campaign holding only the default option: no identifier, type,
     * URL or title, and autoDisplay false. A missing "inapp_content_url" or "inapp_content_title"
     * makes getString throw JSONException out of this method.
     */
    public static InAppUrlCampaign fromJson(String identifier, JSONObject json) throws JSONException {
        InAppUrlCampaign campaign = new InAppUrlCampaign();
        if (json != null && !json.toString().equals("{}")) {
            campaign.setIdentifier(identifier);
            campaign.setType(Type.IN_APP_URL);
            campaign.setContentUrl(json.getString("inapp_content_url"));
            campaign.setContentTitle(json.getString("inapp_content_title"));
            DisplayOption parse = DisplayOption.fromJson(json);
            // If DisplayOption.fromJson gives null, the campaign falls back to the default option.
            if (parse == null) {
                parse = createDefaultOption();
            }
            campaign.option = parse;
            // Defaults to true, so a campaign without the flag displays automatically.
            boolean autoDisplay = true;
            if (InboxMessageJson.hasNonEmptyValue(json, "inapp_content_auto_display")) {
                autoDisplay = json.getBoolean("inapp_content_auto_display");
            }
            campaign.setAutoDisplay(autoDisplay);
            campaign.parameters = parseParameters(json);
        }
        return campaign;
    }

    /**
     * Copies each entry of the "inapp_parameters" object as a string, and an absent key gives an
     * empty map. An entry that getString cannot read is logged and skipped while the others are
     * kept. If the key holds something other than an object, getJSONObject throws and fromJson
     * fails.
     */
    private static HashMap<String, String> parseParameters(JSONObject json) throws JSONException {
        HashMap<String, String> hashMap = new HashMap<>();
        if (InboxMessageJson.hasNonEmptyValue(json, "inapp_parameters")) {
            JSONObject parametersJson = json.getJSONObject("inapp_parameters");
            if (parametersJson != null) {
                Iterator<String> keys = parametersJson.keys();
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        hashMap.put(key, parametersJson.getString(key));
                    } catch (JSONException e) {
                        logger.logError("Cannot parse campaign inapp parameters", e);
                    }
                }
            }
        }
        return hashMap;
    }

    /**
     * Builds a fresh instance on each call, so no two campaigns share one mutable default option.
     */
    private static DisplayOption createDefaultOption() {
        DisplayOption displayOption = new DisplayOption();
        displayOption.clearHorizontalSize();
        displayOption.clearVerticalSize();
        displayOption.setCloseButtonAppearTimeToOne();
        displayOption.showCloseButton();
        return displayOption;
    }

    private void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    private void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    private void setAutoDisplay(boolean autoDisplay) {
        this.autoDisplay = autoDisplay;
    }

    @Override
    public Notification toPayload() {
        Notification campaignNotification = super.toPayload();
        campaignNotification.setUrl(getContentUrl());
        campaignNotification.setTitle(getContentTitle());
        campaignNotification.setType("url");
        // The subtitle is fixed to "fullscreen" whatever the option's type is.
        campaignNotification.setSubtitle("fullscreen");
        return campaignNotification;
    }

    /**
     * For package com.example.app this gives "com.example.app.BROADCAST_RICH_CAMPAIGNS_ACTION",
     * scoping the action to the host app; getRichCampaignViewAction builds its name the same way.
     */
    public String getBroadcastAction(Context context) {
        return context.getPackageName() + ".BROADCAST_RICH_CAMPAIGNS_ACTION";
    }

    public String getRichCampaignViewAction(Context context) {
        return context.getPackageName() + ".RICH_CAMPAIGN_VIEW";
    }

    public String getContentUrl() {
        return this.contentUrl;
    }

    public boolean isAutoDisplay() {
        return this.autoDisplay;
    }

    /**
     * Returns the live map, so a caller's edits change this campaign and what is later parceled.
     */
    public HashMap<String, String> getParameters() {
        return this.parameters;
    }

    public DisplayOption getOption() {
        return this.option;
    }

    public String getContentTitle() {
        return this.contentTitle;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order must match the parcel constructor: base fields, URL, title, flag, parameters, then
        // option.
        super.writeToParcel(parcel, i);
        parcel.writeString(this.contentUrl);
        parcel.writeString(this.contentTitle);
        parcel.writeInt(this.autoDisplay ? 1 : 0);
        parcel.writeSerializable(this.parameters);
        parcel.writeParcelable(this.option, i);
    }
}
