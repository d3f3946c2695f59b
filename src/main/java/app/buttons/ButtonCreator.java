package app.buttons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a Button2 from a parcel through its Parcel constructor.
 */
final class ButtonCreator implements Parcelable.Creator<Button2> {
    @Override
    public Button2 createFromParcel(Parcel source) {
        return new Button2(source);
    }

    @Override
    public Button2[] newArray(int size) {
        return new Button2[size];
    }
}
