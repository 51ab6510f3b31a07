// Plain stand-in for the Firebase library's FirebaseMessagingService (Firebase is not served by the registries
// here), with only the members the app calls. Nothing delivers messages: a test or host hands a RemoteMessage
// to onMessageReceived and a token to onNewToken itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** Called with a push message; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called with a new push token; does nothing unless overridden. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
