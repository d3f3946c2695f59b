package app.buttons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a CampaignButton from a parcel through its Parcel constructor.
 */
final class ButtonCreator implements Parcelable.Creator<CampaignButton> {
    @Override
    public CampaignButton createFromParcel(Parcel source) {
        return new CampaignButton(source);
    }

    @Override
    public CampaignButton[] newArray(int size) {
        return new CampaignButton[size];
    }
}
