/*
 * Parcelable creator for AnalyticsLog, rebuilding each log through its Parcel constructor and
 * allocating typed arrays of logs.
 */
package app.log;

import android.os.Parcel;
import android.os.Parcelable;

final class LogCreator implements Parcelable.Creator {
    LogCreator() {
    }

    public AnalyticsLog createFromParcel(Parcel in) {
        return new AnalyticsLog(in);
    }

    public AnalyticsLog[] newArray(int size) {
        return new AnalyticsLog[size];
    }
}
