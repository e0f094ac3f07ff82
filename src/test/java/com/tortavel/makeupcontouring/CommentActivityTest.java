/*
 * Drives the comment screen end to end under Robolectric. Each test signs a user in, opens My Feed
 * in MainActivity and taps a post's comment button, then builds CommentActivity from the intent
 * that tap started. It then checks the comment list, the local SQLite records and what the server
 * holds. The helpers run in that order: openComments finds the feed list inside MainFragment's
 * child fragments, row finds a laid-out comment row, send types and taps send, and
 * commentsOnServer asks the server for post 5's comments directly. Post 5 starts each test with
 * one comment, so the counts go 1 to 2 and back.
 */
package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortavel.makeupcontouring.adapter.MyRecyclerAdapter;
import com.tortavel.makeupcontouring.fragment.FeedPosts;
import com.tortavel.makeupcontouring.fragment.MainFragment;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

    /**
     * Robolectric's application, used as the Context for signing in and for opening the app's
     * SQLite database.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the server must answer before reset is called on it.
        TestSupport.awaitServer();
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
    }

    /** Starts the app, taps the comment button of the post's row in My Feed and builds what it starts. */
    private static CommentActivity openComments(String postId) throws Exception {
        // setup() drives create, start and resume, so the feed fragments begin loading right away.
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the found list back out.
        final RecyclerView[] rv = new RecyclerView[1];
        TestSupport.waitUntil(() -> {
            // The feed is nested: MainActivity holds a MainFragment whose child fragment manager
            // holds FeedPosts, and a FeedPosts with no view yet is skipped.
            for (Fragment m : a.getSupportFragmentManager().getFragments()) {
                if (!(m instanceof MainFragment)) continue;
                for (Fragment f : m.getChildFragmentManager().getFragments()) {
                    if (f instanceof FeedPosts && f.getView() != null) rv[0] = (RecyclerView) f.getView().findViewById(R.id.recycler_view);
                }
            }
            // The condition is re-run for up to 10 seconds until the feed's adapter holds at least
            // one post.
            return rv[0] != null && rv[0].getAdapter() != null && rv[0].getAdapter().getItemCount() > 0;
        }, 10000);
        int pos = 0;
        while (!postId.equals(((MyRecyclerAdapter) rv[0].getAdapter()).getData().get(pos).getPostId())) pos++;
        // RecyclerView only creates holders for rows near the visible range, so the row is
        // scrolled in before its holder is asked for.
        rv[0].scrollToPosition(pos);
        final int p = pos;
        TestSupport.waitUntil(() -> rv[0].findViewHolderForAdapterPosition(p) != null, 3000);
        rv[0].findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.btnComment).performClick();
        // Under Robolectric the click only records the intent; nothing runs until the test builds
        // the activity from it.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(CommentActivity.class, i).setup().get();
    }

    /** The row (under the list) whose comment text is given, or null. */
    private static View row(CommentActivity c, String comment) {
        RecyclerView rv = (RecyclerView) c.findViewById(R.id.recycler_view);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            // Only attached children are searched, so a comment scrolled out of view reads as
            // null, the same as a missing one.
            if (comment.equals(((TextView) v.findViewById(R.id.comment)).getText().toString())) return v;
        }
        return null;
    }

    /**
     * Sets the text and taps send as a user would; it returns without waiting for the request.
     */
    private static void send(CommentActivity c, String text) {
        ((EditText) c.findViewById(R.id.commentText)).setText(text);
        c.findViewById(R.id.sendBtn).performClick();
    }

    /** The comments of post 5 the stand-in holds now. */
    private static int commentsOnServer() throws Exception {
        // Bypasses the app so the count reflects what the server really stored; the reply's first
        // object carries the comments array.
        Request r = new Request.Builder().url("http://app.example/api/1.1/comments/KEY/5/0/0/").build();
        try (Response response = new OkHttpClient().newCall(r).execute()) {
            return new JSONArray(response.body().string()).getJSONObject(0).getJSONArray("comments").length();
        }
    }

    @Test
    public void fromTheFeedACommentIsAddedLikedAndDeleted() throws Exception {
        TestSupport.signInAnna(app);
        final CommentActivity c = openComments("5");
        // Waiting for the existing comment makes sure the first load has finished before anything
        // is sent.
        TestSupport.waitUntil(() -> row(c, "So glowy") != null, 5000);
        send(c, "Lovely colour");
        TestSupport.waitUntil(() -> row(c, "Lovely colour") != null, 5000);
        // A successful send clears the input.
        assertEquals("", ((EditText) c.findViewById(R.id.commentText)).getText().toString());
        // The local records row and the server both go from 1 to 2 comments.
        assertEquals("2", new DatabaseHandler(app).queryValue("select comment_count from records where serverId=5"));
        assertEquals(2, commentsOnServer());

        final View mine = row(c, "Lovely colour");
        // The delete button is shown on the signed-in user's own comment.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.btnDelete).getVisibility());
        mine.findViewById(R.id.btnLike).performClick();
        // Liking flips the button text to Unlike and the like count from 0 to 1.
        TestSupport.waitUntil(() -> "Unlike".equals(((TextView) mine.findViewById(R.id.btnLike)).getText().toString()), 5000);
        assertEquals("1", ((TextView) mine.findViewById(R.id.likeCount)).getText().toString());

        mine.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> row(c, "Lovely colour") == null, 5000);
        assertEquals(1, commentsOnServer());
    }

    @Test
    public void aCommentsThreadOpensFromItsReplyCountAndTakesAReply() throws Exception {
        TestSupport.signInAnna(app);
        final CommentActivity c = openComments("5");
        TestSupport.waitUntil(() -> row(c, "So glowy") != null, 5000);
        // Tapping a comment's reply count starts another CommentActivity for the same post id.
        row(c, "So glowy").findViewById(R.id.repliescount).performClick();
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals("5", i.getStringExtra("postid"));
        final CommentActivity thread = Robolectric.buildActivity(CommentActivity.class, i).setup().get();
        // The thread screen is titled Replies and lists the parent comment along with its replies.
        assertEquals("Replies", thread.getTitle().toString());
        TestSupport.waitUntil(() -> row(thread, "So glowy") != null, 5000);
        send(thread, "Agreed");
        TestSupport.waitUntil(() -> row(thread, "Agreed") != null, 5000);
        // The reply sits under its comment, which now counts it.
        assertEquals(View.GONE, row(thread, "Agreed").findViewById(R.id.postReply).getVisibility());
        // One reply uses the singular form.
        assertEquals("1 Reply", ((TextView) row(thread, "So glowy").findViewById(R.id.repliescount)).getText().toString());
    }

    @Test
    public void anEmptyCommentIsNotSent() throws Exception {
        TestSupport.signInAnna(app);
        final CommentActivity c = openComments("5");
        TestSupport.waitUntil(() -> row(c, "So glowy") != null, 5000);
        // The adapter instance is kept so an identity check can show that whitespace-only text
        // left the list untouched.
        RecyclerView.Adapter shown = ((RecyclerView) c.findViewById(R.id.recycler_view)).getAdapter();
        send(c, "   ");
        assertTrue(shown == ((RecyclerView) c.findViewById(R.id.recycler_view)).getAdapter());
        assertEquals(1, commentsOnServer());
    }

    @Test
    public void writingSignedOutOpensTheSignIn() throws Exception {
        TestSupport.signInAnna(app);
        final CommentActivity c = openComments("5");
        // Signing out after the screen was built means only the send step sees the missing
        // session.
        new UserProfile(app).Signout();
        send(c, "Hello");
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, commentsOnServer());
    }

    @Test
    public void aThreadScrolledDownAndBackStillShowsItsCommentsReplyCount() throws Exception {
        TestSupport.signInAnna(app);
        // Posts 12 replies through the comment endpoint with the signed-in user's token before any
        // screen opens.
        for (int r = 1; r <= 12; r++) {
            TestSupport.call("https://app.example/api/1.1/comment/KEY/" + TestSupport.ANNA_TOKEN + "/", "p", "5", "c", "6", "m", "Reply " + r);
        }
        final CommentActivity c = openComments("5");
        TestSupport.waitUntil(() -> row(c, "So glowy") != null, 5000);
        row(c, "So glowy").findViewById(R.id.repliescount).performClick();
        CommentActivity thread = Robolectric.buildActivity(CommentActivity.class, shadowOf(c).getNextStartedActivity()).setup().get();
        final RecyclerView rv = (RecyclerView) thread.findViewById(R.id.recycler_view);
        // 13 rows: the parent comment plus its 12 replies.
        TestSupport.waitForItems(rv, 13);
        // k runs from 0 to 24 and visits positions 0 up to 12 and then 24-k back down, e.g. k=13
        // gives 11 and k=24 gives 0. Rows are recycled on the way down and rebound on the way
        // back.
        for (int k = 0; k <= 24; k++) {
            rv.scrollToPosition(k <= 12 ? k : 24 - k);
            TestSupport.idleFor(20);
        }
        TextView count = (TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.repliescount);
        // After that recycling, the parent at position 0 must still show its count, in the plural
        // form for 12.
        assertEquals("12 Replies", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
    }
}
