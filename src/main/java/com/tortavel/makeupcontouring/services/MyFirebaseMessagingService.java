/*
 * Handles incoming data messages by turning the payload map into JSON and routing it by its
 * numeric noti_type. For the personal types (below 10, 12, 101 and 201), a notification is shown
 * only when the logged-in user's id matches receiptId; otherwise the server is asked to cancel
 * this device for that receipt id. Type 11 compares fresh and featured post counts with stored
 * totals and shows a "New Post" count. Personal messages go through the inner task. Its
 * constructor stores the item in the local database and broadcasts a change; it then downloads the
 * sender's picture off the main thread and posts a notification whose tap target depends on the
 * type. The fields config, loggedinuser, client and json are set per message in sendNotification
 * and read by the other methods.
 */
package com.tortavel.makeupcontouring.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tortavel.makeupcontouring.ApplicationLifecycleManager;
import com.tortavel.makeupcontouring.ChatActivity;
import com.tortavel.makeupcontouring.CommentActivity;
import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.DetailActivity;
import com.tortavel.makeupcontouring.MainActivity;
import com.tortavel.makeupcontouring.ProfileActivity;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Row id of the stored notification or chat entry, written by the inner task's constructor and
     * passed to DetailActivity as "vianotification".
     */
    private String notiID;
    private Config config;
    private UserProfile loggedinuser;
    private OkHttpClient client;
    /**
     * Payload of the message being handled; updateNotification reads it, so sendNotification must
     * assign it first.
     */
    JSONObject json;

    // doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        // Only data messages are processed; the notification part of a message is just logged
        // below. Every value in the data map is a string, so the JSON built from it holds strings
        // only.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
            try {
                // sendNotification throws JSONException when a required key is absent, which ends
                // handling of this message here.
                sendNotification(new JSONObject(remoteMessage.getData()).toString());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Rebuilds config, the user profile and the HTTP client on every message, because
     * cancelRegistration and the inner task read these fields.
     */
    private void sendNotification(String result) throws JSONException {

        config = new Config(this);
        loggedinuser = new UserProfile(getApplicationContext());
        client = new OkHttpClient();

        Log.e(TAG, "got " + result);
        Log.e(TAG, "App State:" + config.getLocal("appstate"));
        Log.e(TAG, "App In Foreground " + ApplicationLifecycleManager.isAppInForeground());
        Log.e(TAG, "App Visible " + ApplicationLifecycleManager.isAppVisible());

        json = new JSONObject(result);
        // For example, noti_type "3" takes this branch: the user-gated picture notification plus
        // the unreadNoti flag. Types from 10 upward other than 11, 12, 101 and 201 match no branch
        // and are dropped.
        if (Integer.valueOf(json.getString("noti_type")) < 10) {
            if (!loggedinuser.isLoggedin()) {
                // Without a logged-in user, the server is asked to cancel this device for the
                // receipt id instead of showing anything.
                cancelRegistration(config.getLocal("device"), json.getString("receiptId"));
            }else {
                // matches() treats receiptId as a regular expression that must cover the whole
                // user id; for plain digit ids such as "42" against "42" this behaves like
                // equality.
                if (!loggedinuser.getUserid().matches(json.getString("receiptId"))) {
                    cancelRegistration(config.getLocal("device"), json.getString("receiptId"));
                }else{
                    // The unread flag is stored before the task starts, so it is set even if
                    // building the notification later fails.
                    config.setLocal("unreadNoti", "1");
                    new generatePictureStyleNotification(this, json.getString("notification"),json.getString("user_pic"),result).execute();
                }
            }
        } else if (Integer.valueOf(json.getString("noti_type")) == 11) {
            Log.e(TAG, "Featured Post Notification");
            updateNotification();
        } else if(Integer.valueOf(json.getString("noti_type")) == 12){
            if (!loggedinuser.isLoggedin()) {
                cancelRegistration(config.getLocal("device"), json.getString("receiptId"));
            }else{
                if (!loggedinuser.getUserid().matches(json.getString("receiptId"))) {
                    cancelRegistration(config.getLocal("device"), json.getString("receiptId"));
                }else{
                    Log.e(TAG, "If noti type is 12");
                    config.setLocal("unreadNoti", "1");
                    // Only follow notifications also set followersUpdate, alongside unreadNoti.
                    config.setLocal("followersUpdate", "true");
                    new generatePictureStyleNotification(this,json.getString("notification"),json.getString("user_pic"),result).execute();
                }
            }
        } else if (Integer.valueOf(json.getString("noti_type")) == 101){
            if (!loggedinuser.isLoggedin()) {
                cancelRegistration(config.getLocal("device"), json.getString("receiptId"));
            }else {
                if (!loggedinuser.getUserid().matches(json.getString("receiptId"))) {
                    cancelRegistration(config.getLocal("device"), json.getString("receiptId"));
                }else{
                    Log.e(TAG, "If noti type is 101");
                    // Types 101 and 201 do not set unreadNoti here; for type 201 the task's
                    // constructor sets unreadMsg instead.
                    new generatePictureStyleNotification(this, json.getString("notification"),json.getString("user_pic"),result).execute();
                }
            }
        } else if (Integer.valueOf(json.getString("noti_type")) == 201) {
            if (!loggedinuser.isLoggedin()) {
                cancelRegistration(config.getLocal("device"), json.getString("receiptId"));
            }else {
                if (!loggedinuser.getUserid().matches(json.getString("receiptId"))) {
                    cancelRegistration(config.getLocal("device"), json.getString("receiptId"));
                }else{
                    Log.e(TAG, "If noti type is 201");
                    new generatePictureStyleNotification(this, json.getString("notification"),json.getString("user_pic"),result).execute();
                }
            }
        }
    }

    /**
     * Counts only increases over the stored totals. For example, stored totalfresh 10 with payload
     * fresh 13 adds 3. With totalfeatured absent, payload featured 2 adds all 2, giving "New Post
     * (5)". A count that stayed the same or dropped adds nothing. The stored totals are only read
     * here, not updated.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateNotification() throws JSONException {
        int newpost =0;

        if (config.getLocal("totalfresh")!=null) {
            if (Integer.valueOf(json.getString("fresh")) > Integer.valueOf(config.getLocal("totalfresh"))) {
                newpost = newpost+ Integer.valueOf(json.getString("fresh")) - Integer.valueOf(config.getLocal("totalfresh"));
            }
        }else{
            newpost = newpost + Integer.valueOf(json.getString("fresh"));
        }
        if (config.getLocal("totalfeatured")!=null) {
            if (Integer.valueOf(json.getString("featured")) > Integer.valueOf(config.getLocal("totalfeatured"))) {
                newpost = newpost + Integer.valueOf(json.getString("featured")) - Integer.valueOf(config.getLocal("totalfeatured"));
            }
        }else{
            newpost = newpost + Integer.valueOf(json.getString("featured"));
        }

        if (newpost >= 1){
            String message = "New Post (" + newpost + ")";
            String supportText = "Explorer new makeup trends";

            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("fresh", "true");

            // Request code 100 and notification id 1 are the same ones the inner task uses, so a
            // post notification and a personal one replace each other.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 100, i, PendingIntent.FLAG_ONE_SHOT);

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Notification Manager
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification noti;
            // While the app is visible, the notification is built without sound, vibration or
            // lights.
            if (ApplicationLifecycleManager.isAppVisible()) {
                noti = new Notification.Builder(this)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(Html.fromHtml(message))
                        .setContentText(Html.fromHtml(supportText))
                        .setSmallIcon(R.drawable.ic_action_favorite_noti)
                        .setStyle(new Notification.BigTextStyle().bigText(Html.fromHtml(supportText))).build();
            } else {
                noti = new Notification.Builder(this)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(Html.fromHtml(message))
                        .setContentText(Html.fromHtml(supportText))
                        .setSmallIcon(R.drawable.ic_action_favorite_noti)
                        .setSound(sound)
                        .setStyle(new Notification.BigTextStyle().bigText(Html.fromHtml(supportText)))
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND).build();
            }

            // hide the notification after its selected
            noti.flags |= Notification.FLAG_AUTO_CANCEL;

            notificationManager.notify(1, noti);
        }
    }

    /**
     * The URL is built from the Android ID and the given user id, and the call runs synchronously.
     * Failures are logged and swallowed.
     */
    private void cancelRegistration(String device, String userid) {
        String device_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String link = "https://api.example/api/1.1/canceldevice/YOUR_API_KEY/"+device_id+"/"+userid+"/";
        Log.e(TAG, "CD:" + device_id + "/" + userid);
        Request request = new Request.Builder()
                .url(link)
                .build();
        try {
            Response response = client.newCall(request).execute();
            Log.e(TAG, response.body().string());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Got Error:" + e.getMessage());
        }
    }

    /**
     * Non-static inner task that reads the outer config and loggedinuser and writes notiID. The
     * constructor does the database work on the caller's thread. doInBackground downloads the
     * picture, and onPostExecute posts the notification.
     */
    public class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

        private Context mContext;
        private String message;
        private String imageUrl;
        private JSONObject json;
        private String author;
        private DatabaseHandler dbHelper;
        private Boolean showNotification=true;

        public generatePictureStyleNotification (Context context, String message, String imageUrl, String results) throws JSONException{
            super();
            this.mContext = context;
            this.message = message;
            this.imageUrl = imageUrl;
            json = new JSONObject(results);
            dbHelper = new DatabaseHandler(mContext);
            showNotification=true;

            // Row values for the notification table; every key read here must be present in the
            // payload, or the constructor throws JSONException.
            ContentValues Map = new ContentValues();
            Map.put("post_id",json.getString("post_id"));
            Map.put("message",json.getString("notification"));
            Map.put("user_name",json.getString("user_name"));
            Map.put("user_pic",json.getString("user_pic"));
            Map.put("noti_type",json.getString("noti_type"));
            Map.put("author",json.getString("author"));
            Map.put("post_img",json.getString("post_img"));
            Map.put("link", json.getString("link"));
            Map.put("updates",json.getString("post_at"));
            Map.put("read",0);

            Cursor cursor;
            // Follow notifications (type 12) look for an existing row by the sender's user_name
            // and copy the follow counts into the logged-in profile. Other types look one up by
            // post_id. Either way, a repeated notification about the same user or post updates one
            // row instead of adding another.
            if(json.getString("noti_type").matches("12")) {
                loggedinuser.setFollowing(Integer.valueOf(json.getString("followed")));
                loggedinuser.setFollowed(Integer.valueOf(json.getString("follower")));
                cursor = dbHelper.query("select _id from notification where user_name='" + escapeSql(json.getString("user_name")) + "' and noti_type='" + escapeSql(json.getString("noti_type")) + "'");
            }else{
                cursor = dbHelper.query("select _id from notification where post_id='" + escapeSql(json.getString("post_id")) + "' and noti_type='" + escapeSql(json.getString("noti_type")) + "'");
            }

            if (json.getString("noti_type").matches("201")) {
                // a count of "0" means the conversation is not muted (or not stored yet)
                String muteconversation = dbHelper.queryValue("select count(_id) from conversation where date('now') <= date(mute_till) and conversation_id=?", json.getString("conversation_id"));
                if (muteconversation.matches("0")){
                    showNotification=true;
                }else{
                    showNotification=false;
                }

                ContentValues mapChat = new ContentValues();
                mapChat.put("chat_id",json.getString("chat_id"));
                mapChat.put("conversation_id", json.getString("conversation_id"));
                mapChat.put("message",json.getString("notification"));
                mapChat.put("user_id",json.getString("user_id"));
                mapChat.put("updates",json.getString("post_at"));
                mapChat.put("read",0);
                // An empty cursor means insert, and the new row id becomes notiID. Otherwise the
                // row whose chat_id matches is updated.
                if (cursor.getCount()==0){
                    notiID = dbHelper.insert("chat", mapChat)+"";
                }else{
                    notiID = cursor.getString(0);
                    dbHelper.update("chat", mapChat, "chat_id='" + escapeSql(json.getString("chat_id")) + "'");
                }
                // Chat messages never raise a notification while the app is visible, whether or
                // not the conversation is muted.
                if (ApplicationLifecycleManager.isAppVisible()) {
                    showNotification=false;
                }
                config.setLocal("unreadMsg","1");
                // Runs after the chat row is written, so the conversation picks up this message as
                // its latest one.
                updateConversationMessage(json.getString("conversation_id"));
            }else {
                if (cursor.getCount()==0){
                    notiID = dbHelper.insert("notification", Map)+"";
                }else{
                    notiID = cursor.getString(0);
                    // Updating by _id keeps notiID pointing at the same row that the detail screen
                    // will receive.
                    dbHelper.update("notification", Map, "_id=?", notiID);
                }
            }

            // The broadcast goes out only after the database write, so receivers that reload see
            // the new row.
            Intent intent = new Intent();
            intent.setAction("com.tortavel.makeupcontouring.noti");
            sendBroadcast(intent);
            Log.e(TAG, "Insert notification");
        }

        /**
         * Both queries order the conversation's chats newest first by _id; the message and
         * timestamp read from them are copied onto the conversation row.
         */
        private void updateConversationMessage(String ConversationId) {
            String message = dbHelper.queryValue("select message from chat where conversation_id='" + escapeSql(ConversationId) + "' order by _id desc");
            String updates = dbHelper.queryValue("select updates from chat where conversation_id='" + escapeSql(ConversationId) + "' order by _id desc");

            ContentValues conversationChat = new ContentValues();
            conversationChat.put("message", message);
            conversationChat.put("updates", updates);
            dbHelper.update("conversation", conversationChat, "conversation_id='" + escapeSql(ConversationId) + "'");
            Log.e(TAG, "Last chat : " + message);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                URL url = new URL(this.imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // showNotification is false for a muted conversation or for a chat while the app is
            // visible; the database and broadcast work has already happened in either case.
            if (showNotification) {
                Intent i = null;
                try {
                    // Type 201 is tested before the broader "> 100" test. Its link splits on "-",
                    // so "7-anna" opens ChatActivity with conversationId 7 and username anna.
                    if (Integer.valueOf(json.getString("noti_type")) == 201) {
                        String[] parseLink = json.getString("link").split("-");
                        i = new Intent(mContext, ChatActivity.class);
                        i.putExtra("conversationId", parseLink[0]);
                        i.putExtra("username",parseLink[1]);
                    } else if (Integer.valueOf(json.getString("noti_type")) > 100) {
                        // For types above 100 other than 201, parts 0 and 2 of the link are used,
                        // so "55-x-9" gives postid 55 and commentid 9.
                        String[] parseLink = json.getString("link").split("-");
                        i = new Intent(mContext, CommentActivity.class);
                        i.putExtra("postid", parseLink[0]);
                        i.putExtra("commentid", parseLink[2]);
                    } else if (Integer.valueOf(json.getString("noti_type")) == 12) {
                        i = new Intent(mContext, ProfileActivity.class);
                        i.putExtra("user",json.getString("user_name"));
                    } else {
                        // Types below 10 open the post's detail screen and carry notiID so it can
                        // refer to the stored row.
                        i = new Intent(mContext,DetailActivity.class);
                        i.putExtra("itemID", json.getString("post_id"));
                        i.putExtra("mode", "userposts");
                        i.putExtra("user", json.getString("author"));
                        i.putExtra("img", json.getString("post_img"));
                        i.putExtra("vianotification", notiID);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, i.getExtras().toString());
                // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the
                // same request code, so a tap opens the newest target. FLAG_ONE_SHOT lets it fire
                // only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 100, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // Notification Manager
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification noti;
                // The same visible-versus-background split as in updateNotification: no sound,
                // vibration or lights while the app is on screen.
                if (ApplicationLifecycleManager.isAppVisible()) {
                    noti = new Notification.Builder(mContext)
                            .setContentIntent(pendingIntent)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(Html.fromHtml(message))
                            .setSmallIcon(R.drawable.ic_action_favorite_noti)
                            .setLargeIcon(result)
                            .setStyle(new Notification.BigTextStyle().bigText(Html.fromHtml(message))).build();
                } else {
                    noti = new Notification.Builder(mContext)
                            .setContentIntent(pendingIntent)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(Html.fromHtml(message))
                            .setSmallIcon(R.drawable.ic_action_favorite_noti)
                            .setLargeIcon(result)
                            .setSound(sound)
                            .setStyle(new Notification.BigTextStyle().bigText(Html.fromHtml(message)))
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND).build();
                }

                // hide the notification after its selected
                noti.flags |= Notification.FLAG_AUTO_CANCEL;

                // Id 1 is shared by every notification this service posts, so each new one
                // replaces the previous one.
                notificationManager.notify(1, noti);
            }
        }
    }
}
