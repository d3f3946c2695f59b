/*
 * Lets Android rebuild DisplayOption objects from a parcel through its Parcel constructor and
 * allocate arrays for them.
 */
package app.display;

import android.os.Parcel;
import android.os.Parcelable;

final class DisplayOptionCreator implements Parcelable.Creator<DisplayOption> {
    @Override
    public DisplayOption createFromParcel(Parcel source) {
        return new DisplayOption(source);
    }

    @Override
    public DisplayOption[] newArray(int size) {
        return new DisplayOption[size];
    }
}
