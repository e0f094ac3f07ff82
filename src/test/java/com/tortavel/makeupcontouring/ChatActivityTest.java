/*
 * Exercises the chat screen opened from the Messages page of MainActivity, checking what it lists,
 * what it sends and how the list page shows the conversation afterwards. Each test signs in,
 * starts MainActivity on its fourth bottom tab, opens a conversation row by its title and builds
 * the ChatActivity that click starts. Server state is read back with a direct, blocking OkHttp GET
 * in messagesOnServer, while local state is read through DatabaseHandler. MainActivity is paused
 * while the chat is open and resumed later so the list page can be checked after sending.
 */
package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortavel.makeupcontouring.fragment.Conversation;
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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private Application app;
    /**
     * Kept across helpers so the same MainActivity can be paused while a chat is open and resumed
     * afterwards.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.signInAnna(app);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
    }

    /** The Messages page's row of the conversation with title, once listed. */
    private View conversationRow(String title) throws Exception {
        // One-element arrays because the polled lambda can only capture effectively final locals;
        // it rescans the Conversation fragment's rows until one's title matches or 5000 ms pass.
        final RecyclerView[] rv = new RecyclerView[1];
        final View[] row = new View[1];
        TestSupport.waitUntil(() -> {
            for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
                if (f instanceof Conversation) rv[0] = (RecyclerView) f.getView().findViewById(R.id.recycler_view);
            }
            // Only children currently attached to the RecyclerView are scanned, so the wanted row
            // must be laid out on screen.
            for (int i = 0; i < rv[0].getChildCount(); i++) {
                View v = rv[0].getChildAt(i);
                if (title.equals(((TextView) v.findViewById(R.id.title)).getText().toString())) row[0] = v;
            }
            return row[0] != null;
        }, 5000);
        return row[0];
    }

    /** Starts the app on its Messages page. */
    private void startMessages() {
        // Tab index 3 of bottomTabs is the Messages page.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) main.get().findViewById(R.id.bottomTabs)).getTabAt(3).select();
    }

    /** Opens the conversation with title from the Messages page, and builds what that starts. */
    private ChatActivity openConversation(String title) throws Exception {
        // The click goes to the row's message text view, which is what starts the chat.
        conversationRow(title).findViewById(R.id.message).performClick();
        Intent i = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        // Pausing MainActivity while the chat runs lets the later main.resume() calls go through a
        // real pause and resume cycle.
        main.pause();
        return Robolectric.buildActivity(ChatActivity.class, i).setup().get();
    }

    private static void send(ChatActivity c, String text) {
        ((EditText) c.findViewById(R.id.messageText)).setText(text);
        c.findViewById(R.id.sendBtn).performClick();
    }

    /** The messages of a conversation the stand-in holds now. */
    private static int messagesOnServer(String conversationId) throws Exception {
        Request r = new Request.Builder().url("http://api.example/api/1.1/chat/KEY/" + TestSupport.ANNA_TOKEN + "/" + conversationId + "/").build();
        try (Response response = new OkHttpClient().newCall(r).execute()) {
            // The response is a JSON array whose first object carries the conversation's messages
            // array; its length is the count the server holds.
            return new JSONArray(response.body().string()).getJSONObject(0).getJSONArray("messages").length();
        }
    }

    @Test
    public void aConversationShowsItsMessagesAndSendsOne() throws Exception {
        // The push service has stored the last message, unread.
        DatabaseHandler db = new DatabaseHandler(app);
        // An unread message with chat_id 3 in conversation 1 from user 2: opening the conversation
        // must mark it read and must not store the same chat_id again when the server's list also
        // carries it.
        ContentValues chat = new ContentValues();
        chat.put("chat_id", "3");
        chat.put("conversation_id", "1");
        chat.put("message", "A small angled one");
        chat.put("user_id", "2");
        chat.put("updates", "2024-05-10 09:10:00");
        chat.put("read", 0);
        db.insert("chat", chat);
        startMessages();
        // The badge pads the single unread message to two digits, "01".
        assertEquals("01", ((TextView) conversationRow("Bella").findViewById(R.id.unread)).getText().toString());
        final ChatActivity c = openConversation("Bella");
        assertEquals("Bella", c.getTitle().toString());
        final RecyclerView rv = (RecyclerView) c.findViewById(R.id.recycler_view);
        // Polls until all three messages of conversation 1 are listed, the inserted one among
        // them.
        TestSupport.waitUntil(() -> rv.getAdapter().getItemCount() == 3, 5000);
        assertTrue(TestSupport.texts(rv).contains("A small angled one"));
        RecyclerView.Adapter adapter = rv.getAdapter();
        // Own messages use chat_self_row (type 1), the other's chat_row (type 0).
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
        assertEquals(0, adapter.getItemViewType(2));
        // Opening the chat leaves no unread chat rows, and chat_id 3 is still stored exactly once.
        assertEquals("0", db.queryValue("select count(_id) from chat where read='0'"));
        assertEquals("1", db.queryValue("select count(_id) from chat where chat_id='3'"));

        send(c, "See you soon");
        TestSupport.waitUntil(() -> TestSupport.texts(c.getWindow().getDecorView()).contains("See you soon"), 5000);
        // A sent message clears the input field, and the server then holds four messages, one more
        // than before.
        assertEquals("", ((EditText) c.findViewById(R.id.messageText)).getText().toString());
        assertEquals(4, messagesOnServer("1"));

        // Back on the Messages page, the conversation shows it as its last message, read.
        main.resume();
        TestSupport.waitUntil(() -> "See you soon".equals(((TextView) conversationRow("Bella").findViewById(R.id.message)).getText().toString()), 5000);
        // With its message read, the row's unread badge is INVISIBLE, so it keeps its space rather
        // than being GONE.
        assertEquals(View.INVISIBLE, conversationRow("Bella").findViewById(R.id.unread).getVisibility());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        startMessages();
        final ChatActivity c = openConversation("Bella");
        // Waits for a known message so loading has finished before the blank send, which then
        // leaves the server at its three messages.
        TestSupport.waitUntil(() -> TestSupport.texts(c.getWindow().getDecorView()).contains("A small angled one"), 5000);
        send(c, "  ");
        assertEquals(3, messagesOnServer("1"));
    }

    @Test
    public void aBlockedConversationSaysSoAndDoesNotSend() throws Exception {
        startMessages();
        final ChatActivity c = openConversation("Carla");
        // A blocked conversation shows its blocked notice and hides the whole send layout, yet
        // still lists its earlier message.
        TestSupport.waitUntil(() -> c.findViewById(R.id.blocked).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, c.findViewById(R.id.sendLayout).getVisibility());
        assertTrue(TestSupport.texts(c.getWindow().getDecorView()).contains("Hey"));
        // Sending anyway does not reach the server, which keeps its single message.
        send(c, "Hello again");
        assertEquals(1, messagesOnServer("2"));
        // The Messages page then marks the conversation blocked.
        main.resume();
        // After resuming, the list row shows "Blocked" in place of the last message text.
        TestSupport.waitUntil(() -> "Blocked".equals(((TextView) conversationRow("Carla").findViewById(R.id.message)).getText().toString()), 5000);
    }
}
