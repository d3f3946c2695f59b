/*
 * Models an in-app campaign whose content sits at a URL and whose placement comes from a
 * DisplayOption. Instances are built in one of two ways. fromJson tags the type IN_APP_TEMPLATE
 * and fills url and option, and the parcel constructor, reached through CREATOR, rebuilds one from
 * a Parcel. After the Campaign base fields, that constructor must read fields in the same order
 * that writeToParcel writes them. The type predicates and fitsDisplay all read option's display
 * type, and toPayload copies url and that type's name into the base notification.
 */
package app.campaign;

import android.os.Parcel;
import android.os.Parcelable;

import app.display.DisplayOption;
import app.display.DisplayOption.DisplayType;
import app.notification.Notification;
import com.dorbevex.config.SdkSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InAppTemplateCampaign extends Campaign {
    /**
     * Android looks up this static CREATOR by name to rebuild instances from a Parcel, and it
     * routes to the package-private parcel constructor.
     */
    public static final Parcelable.Creator<InAppTemplateCampaign> CREATOR = new InAppTemplateCampaignCreator();

    /**
     * Filled only by setIndexUrl; fromJson leaves it null.
     */
    private String indexUrl;
    /**
     * The initializer gives the private constructor a non-null option; fromJson and the parcel
     * constructor both replace it.
     */
    private DisplayOption option = new DisplayOption();
    private String url;

    /**
     * Private, so instances come only from fromJson or the parcel constructor.
     */
    private InAppTemplateCampaign() {
    }

    /**
     * Must read url then option, mirroring writeToParcel. indexUrl is not restored here.
     */
    InAppTemplateCampaign(Parcel parcel) {
        // The base class consumes its own fields first, which leaves the read position at url.
        super(parcel);
        this.url = parcel.readString();
        this.option = parcel.readParcelable(DisplayOption.class.getClassLoader());
    }

    public static InAppTemplateCampaign fromJson(String identifier, JSONObject json) {
        InAppTemplateCampaign campaign = new InAppTemplateCampaign();
        campaign.setIdentifier(identifier);
        campaign.setType(Type.IN_APP_TEMPLATE);
        // The option is parsed from the same top-level json object as url, not from a nested
        // object.
        campaign.setOption(DisplayOption.fromJsonOrDefault(json));
        // A missing "url" key leaves url null instead of throwing as getString would.
        campaign.url = json.optString("url", null);
        return campaign;
    }

    /**
     * Selects by the type tag and casts, keeping list order. A null list gives an empty list, and
     * an object tagged IN_APP_TEMPLATE that is another class would throw ClassCastException.
     */
    public static List<InAppTemplateCampaign> filterInAppTemplates(List<Campaign> list) {
        List<InAppTemplateCampaign> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Campaign campaign : list) {
            if (campaign.getType() == Type.IN_APP_TEMPLATE) {
                result.add((InAppTemplateCampaign) campaign);
            }
        }
        return result;
    }

    private void setOption(DisplayOption option) {
        this.option = option;
    }

    public void setIndexUrl(String indexUrl) {
        this.indexUrl = indexUrl;
    }

    public boolean isPopupOrFullscreen() {
        return this.option.getType() == DisplayType.POPUP || this.option.getType() == DisplayType.FULLSCREEN;
    }

    @Override
    public Notification toPayload() {
        Notification campaignNotification = super.toPayload();
        campaignNotification.setUrl(this.url);
        campaignNotification.setType("template");
        // The subtitle is the enum constant's name, for example "POPUP" for a popup option, so
        // option must carry a type.
        campaignNotification.setSubtitle(this.option.getType().name());
        return campaignNotification;
    }

    @Override
    public int describeContents() {
        // 0 tells Android the parcel holds no file descriptors.
        return 0;
    }

    public String getIndexUrl() {
        return this.indexUrl;
    }

    public DisplayOption getOption() {
        return this.option;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isBanner() {
        return this.option.getType() == DisplayType.BANNER;
    }

    public boolean isEmbedded() {
        return this.option.getType() == DisplayType.EMBEDDED;
    }

    /**
     * Fullscreen always fits. Otherwise it fits only when the vertical size is at least the screen
     * height and the horizontal size at least the screen width. Example: with a screen of {1080,
     * 1920}, an option of 1080 by 1920 gives true, but a horizontal size of 720 gives 720 < 1080
     * and so false.
     */
    public boolean fitsDisplay() {
        if (this.option.getType() == DisplayType.FULLSCREEN) {
            return true;
        }
        // A zero in either dimension counts as unsized and is treated as fitting.
        if (this.option == null || this.option.getVerticalSize() == 0 || this.option.getHorizontalSize() == 0) {
            return true;
        }
        // Index 0 is compared with the horizontal size, index 1 with the vertical size
        int screenWidth = SdkSettings.getScreenSize()[0];
        int screenHeight = SdkSettings.getScreenSize()[1];
        if (this.option.getVerticalSize() < screenHeight || this.option.getHorizontalSize() < screenWidth) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "InAppTemplateCampaign{option=" + this.option + '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order must match the parcel constructor: base fields, then url, then option.
        super.writeToParcel(parcel, i);
        parcel.writeString(this.url);
        parcel.writeParcelable(this.option, i);
    }
}
