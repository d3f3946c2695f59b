/*
 * Stand-in for Firebase's InstanceIdResult: these machines have no Play services to issue
 * Firebase tokens; only the members the SDK calls.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
