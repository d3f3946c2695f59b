/*
 * Parcelable creator for Session, handing each parcel to Session's Parcel constructor and
 * allocating Session arrays.
 */
package app.log;

import android.os.Parcel;
import android.os.Parcelable;

final class SessionCreator implements Parcelable.Creator {
    SessionCreator() {
    }

    public Session createFromParcel(Parcel in) {
        return new Session(in);
    }

    public Session[] newArray(int size) {
        return new Session[size];
    }
}
