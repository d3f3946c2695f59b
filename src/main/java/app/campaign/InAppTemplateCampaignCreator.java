/*
 * Rebuilds InAppTemplateCampaign objects from a Parcel through its package-private constructor and
 * allocates typed arrays, as Android's Parcelable.Creator contract requires.
 */
package app.campaign;

import android.os.Parcel;
import android.os.Parcelable;

final class InAppTemplateCampaignCreator implements Parcelable.Creator<InAppTemplateCampaign> {
    InAppTemplateCampaignCreator() {
    }

    @Override
    public InAppTemplateCampaign createFromParcel(Parcel parcel) {
        return new InAppTemplateCampaign(parcel);
    }

    @Override
    public InAppTemplateCampaign[] newArray(int i) {
        return new InAppTemplateCampaign[i];
    }
}
