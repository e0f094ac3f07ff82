/*
 * Each test waits for the server, calls TestSupport.reset, opens a DatabaseHandler and signs in
 * Anna, in that order, and calls TestSupport.settle when it ends. It then seeds rows into the
 * local database, builds MainActivity, opens a bottom page with TestSupport.open, and checks the
 * rows in that page's RecyclerView. Finally it taps a row and checks the intent it starts, and for
 * notifications the unread count left in the table.
 */
package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notifications and conversations pages of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    /**
     * Taken from Robolectric in setUp and passed to DatabaseHandler and the sign-in helper.
     */
    private Application app;
    /**
     * Handle on the app's local database, used both to seed rows and to read back counts.
     */
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHandler(app);
        TestSupport.signInAnna(app);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
    }

    /**
     * Inserts one unread notification for post 3 with author anna; only type, message, sender and
     * the updates timestamp vary. The read value of 0 is what the unread count at the end of the
     * first test counts.
     */
    private void notification(String type, String message, String user, String updates) {
        ContentValues row = new ContentValues();
        row.put("post_id", "3");
        row.put("message", message);
        row.put("user_name", user);
        row.put("noti_type", type);
        row.put("author", "anna");
        row.put("link", "3-0-0");
        row.put("updates", updates);
        row.put("read", 0);
        db.insert("notification", row);
    }

    @Test
    public void notificationsListTheStoredOnesNewestFirstAndOpenTheirTarget() throws Exception {
        // Carla's row is inserted second but has the later updates timestamp, so a newest-first
        // list must put it at position 0.
        notification("1", "Bella liked your post", "bella", "2024-05-03 16:00:00");
        notification("12", "Carla started following you", "carla", "2024-05-04 10:00:00");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Bottom index 2 is the Notifications tab in the tab order that MainActivityTest checks.
        RecyclerView list = TestSupport.list(TestSupport.open(a, 2, -1));
        View row = TestSupport.row(list, "Carla started following you");
        // Only the two seeded rows are listed.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(0, list.getChildAdapterPosition(row));
        // Tapping a follow notification opens the follower's profile, with the sender's user_name
        // passed as the "user" extra.
        row.findViewById(R.id.message).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("carla", profile.getStringExtra("user"));
        // Both rows started unread and one remains, so the tap marked a single notification as
        // read.
        assertEquals("1", db.queryValue("select count(_id) from notification where read='0'"));
    }

    @Test
    public void conversationsComeFromTheStandInWithTheirUnreadMessages() throws Exception {
        // One unread chat message in conversation 1, seeded before the page loads.
        ContentValues chat = new ContentValues();
        chat.put("chat_id", "3");
        chat.put("conversation_id", "1");
        chat.put("message", "A small angled one");
        chat.put("read", 0);
        db.insert("chat", chat);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Bottom index 3 is the Messages tab.
        RecyclerView list = TestSupport.list(TestSupport.open(a, 3, -1));
        View bella = TestSupport.row(list, "Bella");
        assertEquals("A small angled one", ((TextView) bella.findViewById(R.id.message)).getText().toString());
        // The unread badge is shown with two digits: the single unread chat row gives "01".
        assertEquals("01", ((TextView) bella.findViewById(R.id.unread)).getText().toString());
        // Carla's conversation and its "Hey" text were never seeded, so they reach the list from
        // the server.
        assertEquals("Hey", ((TextView) TestSupport.row(list, "Carla").findViewById(R.id.message)).getText().toString());
        // After loading, two conversation rows are stored locally, so the page writes the
        // conversations it fetched into the table.
        assertEquals("2", db.queryValue("select count(_id) from conversation"));
        bella.findViewById(R.id.message).performClick();
        Intent chatScreen = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chatScreen.getComponent().getClassName());
        // The extra matches the conversation_id of the seeded chat row.
        assertEquals("1", chatScreen.getStringExtra("conversationId"));
    }
}
