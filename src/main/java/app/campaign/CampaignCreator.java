/*
 * Rebuilds ClassicCampaign instances through their Parcel constructor and allocates typed arrays
 * for Android's Parcelable machinery.
 */
package app.campaign;

import android.os.Parcel;
import android.os.Parcelable;

final class CampaignCreator implements Parcelable.Creator<ClassicCampaign> {
    @Override
    public ClassicCampaign createFromParcel(final Parcel in) {
        return new ClassicCampaign(in);
    }

    @Override
    public ClassicCampaign[] newArray(final int size) {
        return new ClassicCampaign[size];
    }
}
