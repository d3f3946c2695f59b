/*
 * Stand-in for Google Play services' OnSuccessListener: these machines have no Play services; only
 * the members the SDK calls.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
