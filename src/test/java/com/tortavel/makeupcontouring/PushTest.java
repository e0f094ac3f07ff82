/*
 * Drives the app's FCM services directly, the way FCM would deliver them, and checks the outcome
 * in three places: the notifications held by Robolectric's shadow NotificationManager, the app's
 * SQLite store read through DatabaseHandler, and the device calls the test backend records under
 * /_devices/. Each test starts from the backend's seed data and a fixed ANDROID_ID. It builds
 * pushes with data, push or chat and hands them over through receive, which also waits for the
 * service's background task and drains the main looper, so assertions see finished work. Tests
 * that need a screen build MainActivity first and poll with TestSupport.waitUntil, because page
 * loads and broadcasts arrive asynchronously.
 */
package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.tortavel.makeupcontouring.fragment.MainFragment;
import com.tortavel.makeupcontouring.fragment.Profile;
import com.tortavel.makeupcontouring.services.MyFirebaseInstanceIDService;
import com.tortavel.makeupcontouring.services.MyFirebaseMessagingService;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Pushes handed to the app's FCM services as FCM would, with the data the backend sends. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Set afresh in setUp for each test, so no test sees another's application, database handle or
     * notification shadow.
     */
    private Application app;
    private DatabaseHandler db;
    /**
     * The tests read the notification posted under id 1; aLaterPushsNotificationOpensItsOwnPost
     * shows that a second push replaces the first under that id.
     */
    private ShadowNotificationManager notes;

    @Before
    public void setUp() throws Exception {
        // reset posts to the backend, so the backend must already accept connections.
        TestSupport.awaitServer();
        // The device-call list and the store go back to their seed state, so counts such as the
        // single registerFCM call checked in aNewTokenRegistersTheDevice start from it.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHandler(app);
        notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // This id comes back as the "device" field of every registered or cancelled device call
        // the tests check.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
    }

    /** A data map in the given order, as the backend sends it: every value a plain string. */
    private static Map<String, String> data(String... kv) {
        // LinkedHashMap keeps the pairs in the order given, as the backend sends them.
        Map<String, String> m = new LinkedHashMap<>();
        // Keys and values alternate, so data("a", "1", "b", "2") gives {a=1, b=2}. A repeated key
        // keeps its last value, and an odd count of arguments throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** A push of the given type for anna (user 1) about her post 1, with the given values changed. */
    private static Map<String, String> push(String type, String... more) {
        Map<String, String> m = data("noti_type", type, "receiptId", TestSupport.ANNA_ID,
                "notification", "Bella liked your post", "user_name", "bella",
                "user_pic", "http://api.example/img/user-bella.png", "post_id", "1", "author", "anna",
                "post_img", "http://api.example/img/contour-soft.png", "link", "1-0-2",
                "post_at", "2024-06-01 10:00:00");
        // Overrides replace base values by key: push("12", "user_name", "dora") keeps every other
        // field and changes only user_name from bella to dora.
        m.putAll(data(more));
        return m;
    }

    /** Hands the push to a new service, then waits until its AsyncTask (picture, notification) is done. */
    private static void receive(Map<String, String> data) throws Exception {
        // A new service instance per push, so nothing held in a service object carries over
        // between pushes.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("fcm", data));
        // AsyncTask runs its tasks one by one: once this one runs, the push's task has posted its result.
        final AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        // waitUntil idles the main looper while it polls, so anything the task posts meanwhile
        // also runs.
        TestSupport.waitUntil(done::get, 10000);
        // Runs what the finished task posted to the main thread last, such as the notification it
        // builds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent tap(Notification n) {
        // The Intent saved in the notification's PendingIntent, which is what a tap would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static boolean sounding(Notification n) {
        // Tests the DEFAULT_SOUND bit of the defaults flags; a quiet notification has it cleared.
        return (n.defaults & Notification.DEFAULT_SOUND) != 0;
    }

    private static JSONArray devices() throws Exception {
        // Every device call the backend logged since reset, as objects holding "call", "device"
        // and a "token" or "receipt".
        Request request = new Request.Builder().url("http://api.example/_devices/").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONArray(response.body().string());
        }
    }

    private static TabLayout.Tab bottomTab(MainActivity a, int i) {
        // Index 2 is the bottom tab whose title carries the notification count.
        return ((TabLayout) a.findViewById(R.id.bottomTabs)).getTabAt(i);
    }

    /** Shows page i of the pager at once (a tab's smooth scroll needs the paused clock to move). */
    private static void page(View pager, int i) {
        ((ViewPager) pager).setCurrentItem(i, false);
    }

    private static boolean shows(MainActivity a, String text) {
        // Only TextViews that are shown and on screen count, so text on pages scrolled out of view
        // does not match.
        return TestSupport.texts(a.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void aNewTokenRegistersTheDevice() throws Exception {
        // The refresh alone makes the app register; the token sent must equal the one
        // FirebaseInstanceId reports.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        JSONArray calls = devices();
        assertEquals(1, calls.length());
        assertEquals("registerFCM", calls.getJSONObject(0).getString("call"));
        assertEquals("device-1", calls.getJSONObject(0).getString("device"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), calls.getJSONObject(0).getString("token"));
    }

    @Test
    public void aLikeOrAReplyIsListedMarkedAndItsNotificationOpensIt() throws Exception {
        TestSupport.signInAnna(app);
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Showing page 2 first means the Notifications page exists when the broadcast arrives.
        page(a.findViewById(R.id.pager), 2);
        receive(push("1"));
        // The broadcast reaches the Notifications page: it lists the row and marks its tab.
        TestSupport.waitUntil(() -> shows(a, "Bella liked your post")
                && "Notifications (1)".equals(bottomTab(a, 2).getText().toString()), 3000);
        // The stored row's id, which the notification must carry as "vianotification".
        String id = db.queryValue("select _id from notification where noti_type='1' and post_id='1' and user_name='bella'");
        Notification n = notes.getNotification(1);
        // The app is in front: a quiet notification, with the sender's picture from the stand-in.
        assertTrue(ApplicationLifecycleManager.isAppVisible());
        // Quiet means the DEFAULT_SOUND bit is clear and no sound Uri is set either.
        assertTrue(!sounding(n) && n.sound == null);
        assertNotNull(n.getLargeIcon());
        Intent i = tap(n);
        assertEquals(DetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("1", i.getStringExtra("itemID"));
        assertEquals("userposts", i.getStringExtra("mode"));
        assertEquals("http://api.example/img/contour-soft.png", i.getStringExtra("img"));
        assertEquals(id, i.getStringExtra("vianotification"));

        // A second push under the same notification id replaces the first, and its tap now opens
        // CommentActivity instead of DetailActivity.
        receive(push("101", "notification", "Bella replied to your comment", "link", "1-0-2"));
        TestSupport.waitUntil(() -> shows(a, "Bella replied to your comment")
                && "Notifications (2)".equals(bottomTab(a, 2).getText().toString()), 3000);
        i = tap(notes.getNotification(1));
        assertEquals(CommentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("1", i.getStringExtra("postid"));
        assertEquals("2", i.getStringExtra("commentid"));
    }

    @Test
    public void aLaterPushsNotificationOpensItsOwnPost() throws Exception {
        TestSupport.signInAnna(app);
        receive(push("1"));
        // Same type and id but post 15. The shown notification must now point at post 15 and at
        // that push's own stored row.
        receive(push("1", "post_id", "15", "post_img", "http://api.example/img/highlight-strobe.png", "link", "15-0-2"));
        Intent i = tap(notes.getNotification(1));
        assertEquals("15", i.getStringExtra("itemID"));
        assertEquals(db.queryValue("select _id from notification where post_id='15'"), i.getStringExtra("vianotification"));
    }

    @Test
    public void newPostsCountAgainstTheSavedTotalsAndOpenFresh() throws Exception {
        Config config = new Config(app);
        // With saved totals of 10 fresh and 5 featured, the first push repeats them exactly, so
        // nothing is posted.
        config.setLocal("totalfresh", "10");
        config.setLocal("totalfeatured", "5");
        receive(data("noti_type", "11", "fresh", "10", "featured", "5"));
        assertNull(notes.getNotification(1));
        // The counts rose by 12 - 10 = 2 and 7 - 5 = 2, which gives the title "New Post (4)"
        // asserted below.
        receive(data("noti_type", "11", "fresh", "12", "featured", "7"));
        Notification n = notes.getNotification(1);
        assertEquals("New Post (4)", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // No screen of the app is on: it sounds.
        assertTrue(sounding(n));
        // Starting MainActivity from the tapped Intent must bring MainFragment's inner pager to
        // item 2.
        final MainActivity a = Robolectric.buildActivity(MainActivity.class, tap(n)).setup().get();
        TestSupport.waitUntil(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (f instanceof MainFragment && f.getView() != null)
                    return ((ViewPager) f.getView().findViewById(R.id.viewpager)).getCurrentItem() == 2;
            }
            return false;
        }, 3000);
    }

    @Test
    public void aNewFollowerRefreshesTheFollowersPage() throws Exception {
        TestSupport.signInAnna(app);
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Shows bottom page 4, the profile, directly instead of through a tab tap.
        a.drawViewPager(4);
        Profile profile = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof Profile) profile = (Profile) f;
        }
        final TabLayout tabs = (TabLayout) profile.getView().findViewById(R.id.tabs);
        View pager = profile.getView().findViewById(R.id.viewpager);
        // Idles so the profile's tabs and inner pager exist before paging to them.
        shadowOf(Looper.getMainLooper()).idle();
        page(pager, 3);
        // Before the follow, the seed data lists Bella and Carla as followers but not Dora.
        TestSupport.waitUntil(() -> shows(a, "Bella") && shows(a, "Carla") && !shows(a, "Dora"), 5000);
        // Dora follows anna at the backend, which pushes the news.
        Request follow = new Request.Builder().url("http://api.example/api/1.1/follow/YOUR_API_KEY/dddddddddddddddddddddddddddddddd/")
                .post(new FormBody.Builder().add("f", TestSupport.ANNA_ID).build()).build();
        // The backend is changed first, so the reload after the push includes Dora.
        new OkHttpClient().newCall(follow).execute().close();
        receive(push("12", "notification", "Dora started following you", "user_name", "dora",
                "followed", "2", "follower", "3"));
        // The push only raises this flag. The Followers page shows Dora only after it is paged
        // away from and back to.
        assertEquals("true", new Config(app).getLocal("followersUpdate"));
        page(pager, 4);
        page(pager, 3);
        // After the reload, the Followers tab title counts 3 instead of 2.
        TestSupport.waitUntil(() -> shows(a, "Dora") && "3\nFollowers".equals(tabs.getTabAt(3).getText().toString()), 5000);
        assertEquals("Dora started following you", db.queryValue("select message from notification where noti_type='12'"));
        Intent i = tap(notes.getNotification(1));
        assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("dora", i.getStringExtra("user"));
    }

    @Test
    public void aRepeatedFollowUpdatesOnlyThatFollowersRow() throws Exception {
        TestSupport.signInAnna(app);
        // Three follow pushes, two of them from follower 4.
        receive(push("12", "notification", "Bella started following you", "post_id", "0", "followed", "2", "follower", "3"));
        receive(push("12", "notification", "Dora started following you", "user_name", "dora", "post_id", "0",
                "followed", "2", "follower", "4"));
        receive(push("12", "notification", "Dora followed you again", "user_name", "dora", "post_id", "0",
                "followed", "2", "follower", "4"));
        assertEquals("Bella started following you", db.queryValue("select message from notification where user_name='bella'"));
        // The repeated follow from follower 4 replaced Dora's message in place, and Bella's row
        // stayed as it was.
        assertEquals("Dora followed you again", db.queryValue("select message from notification where user_name='dora'"));
    }

    private static Map<String, String> chat(String chatId, String text) {
        // A message in conversation 1 from user 2; only chat_id and text change between calls.
        return push("201", "notification", text, "conversation_id", "1", "chat_id", chatId,
                "user_id", "2", "link", "1-bella");
    }

    @Test
    public void aChatMessageUpdatesTheConversationAndNotifiesUnlessMuted() throws Exception {
        TestSupport.signInAnna(app);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity a = c.get();
        // Page 3 lists messages; the wait confirms the seeded conversation has loaded before any
        // push arrives.
        page(a.findViewById(R.id.pager), 3);
        TestSupport.waitUntil(() -> shows(a, "A small angled one"), 5000);
        // In front: the Messages page shows the message at once, and no notification comes.
        receive(chat("9001", "See you at noon"));
        TestSupport.waitUntil(() -> shows(a, "See you at noon"), 3000);
        assertEquals("See you at noon", db.queryValue("select message from chat where chat_id='9001' and conversation_id='1'"));
        assertNull(notes.getNotification(1));

        // Pausing and stopping the activity puts the app in the background, so the next message
        // notifies and sounds.
        c.pause().stop();
        receive(chat("9002", "Are you there?"));
        assertEquals("Are you there?", db.queryValue("select message from conversation where conversation_id='1'"));
        Notification n = notes.getNotification(1);
        assertTrue(sounding(n));
        Intent i = tap(n);
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("1", i.getStringExtra("conversationId"));
        assertEquals("bella", i.getStringExtra("username"));

        // A muted conversation is updated without a notification.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ContentValues mute = new ContentValues();
        // SQLite computes a time one day ahead, so the conversation counts as muted when the next
        // push arrives.
        mute.put("mute_till", db.queryValue("select datetime('now','+1 day')"));
        db.update("conversation", mute, "conversation_id='1'");
        receive(chat("9003", "Hello?"));
        assertEquals("Hello?", db.queryValue("select message from conversation where conversation_id='1'"));
        assertNull(notes.getNotification(1));
    }

    @Test
    public void aChatMessageOfAConversationNotStoredYetNotifies() throws Exception {
        TestSupport.signInAnna(app);
        receive(chat("9001", "Hi there"));
        // A push for a conversation that is not in the store yet still notifies and opens
        // ChatActivity.
        assertEquals(ChatActivity.class.getName(), tap(notes.getNotification(1)).getComponent().getClassName());
    }

    @Test
    public void aPushForAnotherUserOrForNobodyCancelsTheDevice() throws Exception {
        // No one is signed in, so this push's receiptId matches no stored user.
        receive(push("1"));
        // Signed in as user 2 while the pushes still name receiptId 1, so this push also goes to
        // someone else.
        TestSupport.signIn(app, "2", "bella", "Bella", "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
        receive(push("201", "conversation_id", "1", "chat_id", "9001", "user_id", "2", "link", "1-bella"));
        JSONArray calls = devices();
        // Each of the two pushes cancelled the device once, both times naming receipt 1.
        assertEquals(2, calls.length());
        for (int k = 0; k < 2; k++) {
            assertEquals("canceldevice", calls.getJSONObject(k).getString("call"));
            assertEquals("device-1", calls.getJSONObject(k).getString("device"));
            assertEquals("1", calls.getJSONObject(k).getString("receipt"));
        }
        // Cancelled pushes leave no notification and no stored notification or chat row.
        assertEquals(0, notes.size());
        assertEquals("0", db.queryValue("select count(*) from notification"));
        assertEquals("0", db.queryValue("select count(*) from chat"));
    }
}
