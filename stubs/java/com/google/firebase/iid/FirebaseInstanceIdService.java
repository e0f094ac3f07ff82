// Stand-in for Firebase's instance-id service: onCreate registers the application context with
// FirebaseInstanceId (subclasses overriding onCreate must call super.onCreate()); onTokenRefresh is
// the hook a test (or the start) calls to have the token registered.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.init(getApplicationContext());
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
