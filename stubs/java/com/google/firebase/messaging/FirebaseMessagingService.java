// Stand-in for Firebase Cloud Messaging's service: nothing delivers pushes here; a message reaches
// the app when a test (or the start) calls onMessageReceived on the service with it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
