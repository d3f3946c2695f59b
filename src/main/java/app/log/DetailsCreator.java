/*
 * Parcelable creator that rebuilds Details through its Parcel constructor and allocates Details
 * arrays of the requested size.
 */
package app.log;

import android.os.Parcel;
import android.os.Parcelable;

final class DetailsCreator implements Parcelable.Creator {
    DetailsCreator() {
    }

    public Details createFromParcel(Parcel in) {
        return new Details(in);
    }

    public Details[] newArray(int size) {
        return new Details[size];
    }
}
