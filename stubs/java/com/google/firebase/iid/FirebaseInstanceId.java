// Stand-in for Firebase's instance id: the token is made once per install (random, UUID based) and
// kept in the app's SharedPreferences. It needs the application context, which
// FirebaseInstanceIdService.onCreate registers, so getInstance() works once that service is created.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static Context appContext;

    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
    }

    static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (appContext == null)
            throw new IllegalStateException("FirebaseInstanceIdService has not been created");
        return new FirebaseInstanceId(appContext);
    }

    /**
     * Never null here; the real one may be null before fetching.
     */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "")
                        + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).commit();
            }
            return token;
        }
    }
}
