// Plain stand-in for the Firebase library's FirebaseInstanceId (Firebase is not served by the registries here),
// with only the members the app calls. The token is a random UUID made once per install and kept in the app's
// SharedPreferences (file "firebase_stand_in"), so it is stable for the install.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "firebase_stand_in";
    private static final String KEY_TOKEN = "instance_token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** A completed task with this install's token, or a failed one when no application is running. */
    public Task<InstanceIdResult> getInstanceId() {
        Context context = currentApplication();
        if (context == null) {
            return Tasks.forException(new IllegalStateException("No application context"));
        }
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            return Tasks.forResult(new InstanceIdResult(token));
        }
    }

    /** The running Application, from the framework's ActivityThread (there is no public getter). */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
