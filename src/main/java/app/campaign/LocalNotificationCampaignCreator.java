/*
 * Rebuilds LocalNotificationCampaign objects from a Parcel through its public parcel constructor
 * and supplies typed arrays, as Android's Parcelable.Creator requires.
 */
package app.campaign;

import android.os.Parcel;
import android.os.Parcelable;

final class LocalNotificationCampaignCreator implements Parcelable.Creator<LocalNotificationCampaign> {
    LocalNotificationCampaignCreator() {
    }

    @Override
    public LocalNotificationCampaign createFromParcel(Parcel parcel) {
        return new LocalNotificationCampaign(parcel);
    }

    @Override
    public LocalNotificationCampaign[] newArray(int i) {
        return new LocalNotificationCampaign[i];
    }
}
