/*
 * Rebuilds InAppUrlCampaign objects from a Parcel through its package-private constructor and
 * supplies typed arrays for Android's Parcelable.Creator contract.
 */
package app.campaign;

import android.os.Parcel;
import android.os.Parcelable;

final class InAppUrlCampaignCreator implements Parcelable.Creator<InAppUrlCampaign> {
    InAppUrlCampaignCreator() {
    }

    @Override
    public InAppUrlCampaign createFromParcel(Parcel parcel) {
        return new InAppUrlCampaign(parcel);
    }

    @Override
    public InAppUrlCampaign[] newArray(int i) {
        return new InAppUrlCampaign[i];
    }
}
