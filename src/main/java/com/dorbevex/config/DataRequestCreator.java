/*
 * Rebuilds DataRequest objects from a Parcel through its Parcel constructor and allocates typed
 * arrays for the Parcelable framework.
 */
package com.dorbevex.config;

import android.os.Parcel;
import android.os.Parcelable;

final class DataRequestCreator implements Parcelable.Creator<DataRequest> {
    @Override
    public DataRequest createFromParcel(Parcel in) {
        return new DataRequest(in);
    }

    @Override
    public DataRequest[] newArray(int size) {
        return new DataRequest[size];
    }
}
