/*
 * Holds the thirteen text strings of an EVALUATION campaign, grouped by the global_, neg_ and pos_
 * key prefixes of its JSON. fromJson fills each field from the JSON key with the same words in
 * snake case, and turns any key it cannot read into an empty string. The parcel constructor and
 * writeToParcel move the same thirteen strings in one fixed order after the Campaign base fields.
 * toPayload exposes only the global title and contents, and CREATOR hands parcel reconstruction to
 * EvaluationCreator.
 */
package app.campaign;

import android.os.Parcel;
import android.os.Parcelable;

import app.integration.util.Logger;
import app.notification.Notification;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingCampaign extends Campaign {

    private static final Logger logger = new Logger(RatingCampaign.class);
    /**
     * The creator's class name differs from this class, but Android still finds it through this
     * CREATOR field.
     */
    public static final Parcelable.Creator<RatingCampaign> CREATOR = new EvaluationCreator();

    /**
     * Filled from the "global_*" keys, for example globalTitle from "global_title".
     */
    private String globalTitle;
    private String globalContents;
    private String globalPos;
    private String globalNeg;
    private String globalDismiss;
    /**
     * Filled from the "neg_*" keys.
     */
    private String negTitle;
    private String negContents;
    private String negDismiss;
    /**
     * Filled from the "pos_*" keys; posRateUrl comes from "pos_rate_url".
     */
    private String posTitle;
    private String posContents;
    private String posRate;
    private String posDismiss;
    private String posRateUrl;

    /**
     * Adding, removing or reordering a field needs the same change in writeToParcel. Otherwise
     * every later string shifts into the wrong field.
     */
    public RatingCampaign(Parcel parcel) {
        super(parcel);
        this.globalTitle = parcel.readString();
        this.globalContents = parcel.readString();
        this.globalPos = parcel.readString();
        this.globalNeg = parcel.readString();
        this.globalDismiss = parcel.readString();
        this.negTitle = parcel.readString();
        this.negContents = parcel.readString();
        this.negDismiss = parcel.readString();
        this.posTitle = parcel.readString();
        this.posContents = parcel.readString();
        this.posRate = parcel.readString();
        this.posDismiss = parcel.readString();
        this.posRateUrl = parcel.readString();
    }

    /**
     * Missing keys never make this fail: each one becomes "" with one logged error. Example:
     * {"global_title":"Rate us"} yields globalTitle "Rate us", the other twelve fields "", and
     * twelve errors logged. response must be non-null, since only JSONException is caught.
     */
    public static RatingCampaign fromJson(String campaignId, JSONObject response) {
        RatingCampaign ratingCampaign = new RatingCampaign();
        ratingCampaign.setType(Type.EVALUATION);
        ratingCampaign.setIdentifier(campaignId);
        ratingCampaign.setGlobalTitle(getStringOrEmpty(response, "global_title"));
        ratingCampaign.setGlobalContents(getStringOrEmpty(response, "global_contents"));
        ratingCampaign.setGlobalPos(getStringOrEmpty(response, "global_pos"));
        ratingCampaign.setGlobalNeg(getStringOrEmpty(response, "global_neg"));
        ratingCampaign.setGlobalDismiss(getStringOrEmpty(response, "global_dismiss"));
        ratingCampaign.setNegTitle(getStringOrEmpty(response, "neg_title"));
        ratingCampaign.setNegContents(getStringOrEmpty(response, "neg_contents"));
        ratingCampaign.setNegDismiss(getStringOrEmpty(response, "neg_dismiss"));
        ratingCampaign.setPosTitle(getStringOrEmpty(response, "pos_title"));
        ratingCampaign.setPosContents(getStringOrEmpty(response, "pos_contents"));
        ratingCampaign.setPosRate(getStringOrEmpty(response, "pos_rate"));
        ratingCampaign.setPosDismiss(getStringOrEmpty(response, "pos_dismiss"));
        ratingCampaign.setPosRateUrl(getStringOrEmpty(response, "pos_rate_url"));
        return ratingCampaign;
    }

    // Reads a string value, falling back to an empty string when the key cannot be read
    private static String getStringOrEmpty(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            // The key name goes into the message, so a sparse response logs once per missing
            // field.
            logger.logError("Cannot parse key : " + key, e);
            return "";
        }
    }

    private void setGlobalContents(String globalContents) {
        this.globalContents = globalContents;
    }

    private void setGlobalDismiss(String globalDismiss) {
        this.globalDismiss = globalDismiss;
    }

    private void setGlobalNeg(String globalNeg) {
        this.globalNeg = globalNeg;
    }

    private void setGlobalPos(String globalPos) {
        this.globalPos = globalPos;
    }

    private void setGlobalTitle(String globalTitle) {
        this.globalTitle = globalTitle;
    }

    private void setNegContents(String negContents) {
        this.negContents = negContents;
    }

    private void setNegDismiss(String negDismiss) {
        this.negDismiss = negDismiss;
    }

    private void setNegTitle(String negTitle) {
        this.negTitle = negTitle;
    }

    private void setPosContents(String posContents) {
        this.posContents = posContents;
    }

    private void setPosDismiss(String posDismiss) {
        this.posDismiss = posDismiss;
    }

    private void setPosRate(String posRate) {
        this.posRate = posRate;
    }

    private void setPosRateUrl(String posRateUrl) {
        this.posRateUrl = posRateUrl;
    }

    private void setPosTitle(String posTitle) {
        this.posTitle = posTitle;
    }

    public String getGlobalContents() {
        return this.globalContents;
    }

    public String getGlobalDismiss() {
        return this.globalDismiss;
    }

    public String getGlobalNeg() {
        return this.globalNeg;
    }

    public String getGlobalPos() {
        return this.globalPos;
    }

    public String getGlobalTitle() {
        return this.globalTitle;
    }

    public String getNegContents() {
        return this.negContents;
    }

    public String getNegDismiss() {
        return this.negDismiss;
    }

    public String getNegTitle() {
        return this.negTitle;
    }

    public String getPosContents() {
        return this.posContents;
    }

    public String getPosDismiss() {
        return this.posDismiss;
    }

    public String getPosRate() {
        return this.posRate;
    }

    public String getPosTitle() {
        return this.posTitle;
    }

    @Override
    public Notification toPayload() {
        // Only the global contents and title reach the notification; the neg and pos strings stay
        // on the campaign for its getters.
        Notification campaignNotification = super.toPayload();
        campaignNotification.setBody(getGlobalContents());
        campaignNotification.setTitle(getGlobalTitle());
        campaignNotification.setType("evaluation");
        campaignNotification.setSubtitle("popup");
        return campaignNotification;
    }

    /**
     * Public no-argument constructor used by fromJson; the fields stay null until set.
     */
    public RatingCampaign() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Base fields first, then the thirteen strings in the exact order the parcel constructor
        // reads them.
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.globalTitle);
        parcel.writeString(this.globalContents);
        parcel.writeString(this.globalPos);
        parcel.writeString(this.globalNeg);
        parcel.writeString(this.globalDismiss);
        parcel.writeString(this.negTitle);
        parcel.writeString(this.negContents);
        parcel.writeString(this.negDismiss);
        parcel.writeString(this.posTitle);
        parcel.writeString(this.posContents);
        parcel.writeString(this.posRate);
        parcel.writeString(this.posDismiss);
        parcel.writeString(this.posRateUrl);
    }
}
