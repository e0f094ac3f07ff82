/*
 * When the messaging token is refreshed, the service fetches the new token and reports it to a
 * remote registration endpoint. The report also carries the device's Android ID and a two-letter
 * country code, and is sent as a blocking OkHttp GET. onTokenRefresh creates the client field
 * before calling sendRegistrationToServer, which depends on it.
 */
package com.tortavel.makeupcontouring.services;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    private OkHttpClient client;

    /**
     * Tries the SIM country first and then the network country, accepting either only when it is
     * exactly two characters long. The result is lowercased with Locale.US so it does not depend
     * on the device locale. Returns null when neither code qualifies, on CDMA phones without a SIM
     * code, or whenever any exception is thrown inside the try block.
     */
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is skipped on CDMA phones
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) { }
        return null;
    }

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "Refreshed token received");
        // The client must exist before the send below, which reads it; a new client is built on
        // every refresh.
        client = new OkHttpClient();
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String refreshedToken) {

        String device_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The path is the key segment, then the device id, the country and the token. When
        // getUserCountry returns null, string concatenation inserts the text "null" as the country
        // segment.
        String link="https://api.example/api/1.1/registerFCM/YOUR_API_KEY/"+device_id+"/"+getUserCountry(this)+"/"+refreshedToken+"/";
        Log.e(TAG, "GCM: registering device "+device_id);
        Request request = new Request.Builder()
                .url(link)
                .build();
        try {
            // execute() blocks until the response arrives. An IOException is logged and swallowed,
            // so a failed registration is not retried here.
            Response response = client.newCall(request).execute();
            Log.e(TAG, response.body().string());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Got Error:"+e.getMessage());
        }
    }
}
