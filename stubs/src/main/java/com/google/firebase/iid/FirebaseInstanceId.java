/*
 * Stand-in for Firebase's FirebaseInstanceId: these machines have no Play services to issue
 * Firebase tokens; only the members the SDK calls. Like the real one it works for the process's
 * application (here the platform's ActivityThread.currentApplication()) and throws
 * IllegalStateException when there is none. The token is made once for the install and kept in
 * the application's SharedPreferences "com.google.android.gms.appid".
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        // Returns a new object on each call, where the real one keeps one per app.
        return new FirebaseInstanceId(application);
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
            String stored = preferences.getString("token", null);
            if (stored == null) {
                // A random UUID, not a token issued by Firebase servers as in the real class.
                stored = UUID.randomUUID().toString();
                preferences.edit().putString("token", stored).commit();
            }
            token = stored;
        }
        return Tasks.forResult(() -> token);
    }
}
