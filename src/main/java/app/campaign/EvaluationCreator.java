/*
 * Rebuilds RatingCampaign instances through their Parcel constructor and allocates typed arrays
 * for Android's Parcelable machinery.
 */
package app.campaign;

import android.os.Parcel;
import android.os.Parcelable;

final class EvaluationCreator implements Parcelable.Creator<RatingCampaign> {
    @Override
    public RatingCampaign createFromParcel(final Parcel in) {
        return new RatingCampaign(in);
    }

    @Override
    public RatingCampaign[] newArray(final int size) {
        return new RatingCampaign[size];
    }
}
