/*
 * A campaign shown as a native popup with a title, message, dismiss label and buttons. create
 * reads these from the contents JSON and hands the analytics listener to the buttons. A copy
 * rebuilt from a parcel instead gets its listener from AnalyticsDispatcher through
 * CampaignListener. toPayload adds the popup fields on top of the base payload.
 */
package app.campaign;

import android.os.Parcel;
import android.os.Parcelable;

import norlenor.inapp.AnalyticsEventListener;
import app.buttons.CampaignButton;
import app.notification.Notification;
import norlenor.config.AnalyticsDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassicCampaign extends Campaign {

    /**
     * Android uses this to recreate instances from a parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<ClassicCampaign> CREATOR = new CampaignCreator();

    private String title;
    private String message;
    private String dismissText;
    private List<CampaignButton> buttons;
    /**
     * Package-visible so CampaignListener can assign it once the SDK components are ready; only
     * the Parcel constructor path reads it.
     */
    AnalyticsEventListener eventListener;

    public ClassicCampaign() {
    }

    /**
     * Reads its own fields after super, in the order writeToParcel writes them: title, message,
     * dismiss text, then the button list.
     */
    public ClassicCampaign(final Parcel in) {
        super(in);
        this.title = in.readString();
        this.message = in.readString();
        this.dismissText = in.readString();
        this.buttons = new ArrayList<>();
        in.readList(this.buttons, CampaignButton.class.getClassLoader());
        // The buttons receive whatever value eventListener holds when the loop below runs.
        AnalyticsDispatcher.whenInitialised(new CampaignListener(this));
        // pass callback from actions to buttons
        for (final CampaignButton b : this.buttons) {
            b.setCallback(eventListener);
        }
    }

    /**
     * message_title, message_contents, dismiss_btn and buttons are all required, and getString or
     * getJSONArray throws JSONException when one is missing. Base fields such as name and dates
     * are filled later by Campaign.fromJson.
     */
    public static ClassicCampaign create(final String identifier,
                                         final JSONObject config,
                                         final AnalyticsEventListener listener) throws JSONException {
        final ClassicCampaign ret = new ClassicCampaign();
        ret.setType(Type.CLASSIC);
        ret.setIdentifier(identifier);
        ret.setTitle(config.getString("message_title"));
        ret.setMessage(config.getString("message_contents"));
        ret.setDismissText(config.getString("dismiss_btn"));

        final JSONArray buttons = config.getJSONArray("buttons");
        ret.setButtons(CampaignButton.fromJsonArray(buttons, listener));
        return ret;
    }

    private void setButtons(final List<CampaignButton> buttons) {
        this.buttons = buttons;
    }

    private void setDismissText(final String dismissText) {
        this.dismissText = dismissText;
    }

    private void setMessage(final String message) {
        this.message = message;
    }

    private void setTitle(final String title) {
        this.title = title;
    }

    @Override
    public Notification toPayload() {
        final Notification ret = super.toPayload();
        ret.setBody(this.message);
        ret.setTitle(this.title);
        // Marks the payload as a native popup; the base payload already carries the identifier and
        // source JSON.
        ret.setType("native");
        ret.setSubtitle("popup");
        return ret;
    }

    public List<CampaignButton> getButtons() {
        return this.buttons;
    }

    public String getDismissText() {
        return this.dismissText;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
        dest.writeString(this.message);
        dest.writeString(this.dismissText);
        dest.writeList(this.buttons);
    }

    public String getTitle() {
        return this.title;
    }
}
