/*
 * Stand-in for Google Play services' OnFailureListener: these machines have no Play services; only
 * the members the SDK calls.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
