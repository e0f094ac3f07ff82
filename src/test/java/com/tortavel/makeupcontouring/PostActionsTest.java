/*
 * Drives MainActivity under Robolectric and acts on post rows in its lists: like and unlike,
 * report, delete, share, a like while signed out, a like answered after its row was recycled, and
 * a tap on the row below a deleted post. Each test finds a row by its title through TestSupport,
 * clicks a button on it and waits for the screen to change. It then checks the server behind API,
 * the local database or the intent that was started. setUp waits for the server and resets its
 * data, so each test starts from the same posts and counts.
 */
package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** What a signed-in user does to a post in a list: like, report, delete, share. */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {

    /**
     * Base URL that the checks append paths to, so it must end with a slash.
     */
    private static final String API = "http://api.example/api/1.1/";

    /**
     * Robolectric's application, used for sign-in, the local database, Config and the content
     * resolver.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server must answer before reset is called, and the reset gives every test the same
        // likes, posts and follows.
        TestSupport.awaitServer();
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test and before the next setUp resets the data.
        TestSupport.settle();
    }

    /**
     * Reads the like count straight from the server, not from the app. The answer is a JSON array
     * whose first object holds count, so a post with no likes gives 0.
     */
    private static int likesOnTheStandIn(String postId) throws Exception {
        return new JSONArray(TestSupport.call(API + "post/likes/KEY/" + postId + "/")).getJSONObject(0).getInt("count");
    }

    @Test
    public void likeAndUnlikeFromTheFeaturedList() throws Exception {
        // A session is needed here, because a signed-out like opens the sign-in screen instead
        // (see the signed-out test).
        TestSupport.signInAnna(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = TestSupport.row(TestSupport.list(TestSupport.open(a, 0, 1)), "Lash lift results");
        final ImageButton like = (ImageButton) row.findViewById(R.id.likeBtn);
        final TextView status = (TextView) row.findViewById(R.id.likeStatus);
        // The exact text, trailing comma and space included, is what the waits compare against, so
        // a change of format breaks them.
        assertEquals("0 Like, ", status.getText().toString());
        // The like is sent in the background, so the text is polled for up to 5 seconds rather
        // than asserted at once.
        like.performClick();
        TestSupport.waitUntil(() -> "1 Like, ".equals(status.getText().toString()), 5000);
        // Robolectric's shadow tells which resource the drawable came from: the filled heart after
        // a like, the outline after the unlike.
        assertEquals(R.drawable.ic_action_favorite, shadowOf(like.getDrawable()).getCreatedFromResId());
        // Post 14 is the row titled Lash lift results, and the server count must follow the
        // screen: 0, then 1, then 0 again.
        assertEquals(1, likesOnTheStandIn("14"));
        like.performClick();
        TestSupport.waitUntil(() -> "0 Like, ".equals(status.getText().toString()), 5000);
        assertEquals(R.drawable.ic_action_favorite_outline, shadowOf(like.getDrawable()).getCreatedFromResId());
        assertEquals(0, likesOnTheStandIn("14"));
    }

    @Test
    public void reportAPostOfMyFeed() throws Exception {
        TestSupport.signInAnna(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = TestSupport.row(TestSupport.list(TestSupport.open(a, 0, 0)), "Nude lip combos");
        row.findViewById(R.id.report).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first entry in the report dialog's list.
        dialog.getListView().performItemClick(null, 0, 0);
        TestSupport.waitUntil(() -> "Thanks for your time".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Reporting hides the post in two places: the local records row with serverId 16 gets
        // invisible = 1, and page 1 of the server's my-feed answer no longer holds its title.
        assertEquals("1", new DatabaseHandler(app).queryValue("select invisible from records where serverId=16"));
        assertFalse(TestSupport.call(API + "myfeed/KEY/1/").contains("Nude lip combos"));
    }

    @Test
    public void deleteOwnPostFromTheProfile() throws Exception {
        TestSupport.signInAnna(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = TestSupport.list(TestSupport.open(a, 4, 0));
        View row = TestSupport.row(list, "Berry lips for autumn");
        row.findViewById(R.id.deletePost).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog deletes the post. The list must come down to 3 items before the
        // server's post list for the user is checked.
        TestSupport.waitForItems(list, 3);
        assertFalse(TestSupport.call(API + "user/posts/KEY/anna/").contains("Berry lips for autumn"));
    }

    @Test
    public void shareSendsThePictureThroughTheFileProvider() throws Exception {
        // No sign-in: sharing is expected to work without a session.
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = TestSupport.row(TestSupport.list(TestSupport.open(a, 0, 1)), "Lash lift results");
        row.findViewById(R.id.shareBtn).performClick();
        // The chooser is started from background work, so the test waits up to 10 seconds for any
        // started activity without consuming it.
        TestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture must go out as a content URI of the app's FileProvider authority. read
        // returns -1 at end of stream, so a result of 0 or more proves the provider opens a
        // non-empty stream.
        assertEquals("content", image.getScheme());
        assertEquals("com.tortavel.makeupcontouring.fileprovider", image.getAuthority());
        assertTrue(app.getContentResolver().openInputStream(image).read() >= 0);
    }

    @Test
    public void aSignedOutLikeOpensTheSignInAndRemembersThePost() throws Exception {
        // Signed out, the like must open LoginActivity and send nothing to the server.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = TestSupport.row(TestSupport.list(TestSupport.open(a, 0, 1)), "Lash lift results");
        row.findViewById(R.id.likeBtn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The post to return to is saved under redirect as post, id, list mode and image URL
        // joined by colons, and the server count stays at 0.
        assertEquals("post:14:featured:http://api.example/img/lashes-lift.png", new Config(app).getLocal("redirect"));
        assertEquals(0, likesOnTheStandIn("14"));
    }

    @Test
    public void aLikeAnsweredAfterItsRowWasReusedLeavesTheOtherPostAlone() throws Exception {
        TestSupport.signInAnna(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = TestSupport.list(TestSupport.open(a, 0, 1));
        View row = TestSupport.row(list, "Lash lift results");
        // The holder is kept so its position can be watched. Once it is recycled it holds another
        // post while row still points at the same views.
        RecyclerView.ViewHolder h = list.findContainingViewHolder(row);
        row.findViewById(R.id.likeBtn).performClick();
        // Polls the server until post 14 counts the like, giving up after 5 seconds without
        // failing.
        long end = System.currentTimeMillis() + 5000;
        while (likesOnTheStandIn("14") == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
        // Gives the app time to receive its answer before the row is moved.
        Thread.sleep(500);
        // The answer waits on the main thread while the row scrolls away and shows another post.
        for (int i = 0; i < 40 && h.getAdapterPosition() < 1; i++) list.scrollBy(0, 200);
        // Scrolls in steps of 200 pixels, at most 40 of them, until the holder is bound past
        // position 0, that is, to another post.
        assertTrue(h.getAdapterPosition() > 0);
        View like = row.findViewById(R.id.likeBtn);
        TextView status = (TextView) row.findViewById(R.id.likeStatus);
        // A snapshot of what the reused row shows for its new post. Running the queued main-thread
        // work must leave it unchanged, so a late answer may not touch a row that now shows
        // another post.
        String shown = like.getContentDescription() + status.getText().toString();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, like.getContentDescription() + status.getText().toString());
    }

    @Test
    public void aPictureBelowADeletedPostOpensItsOwnPost() throws Exception {
        TestSupport.signInAnna(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = TestSupport.list(TestSupport.open(a, 4, 0));
        // Both rows are taken before the delete, so below still refers to the view of post 7 after
        // the list shrinks.
        View deleted = TestSupport.row(list, "Berry lips for autumn");
        View below = TestSupport.row(list, "Natural lash look");
        deleted.findViewById(R.id.deletePost).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitForItems(list, 3);
        below.findViewById(R.id.thumbnail).performClick();
        // A picture tap waits out the double-tap interval before it acts, so the main clock is
        // moved 350 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // The tapped picture must open its own post, id 7, not the post that used to sit at its
        // old position.
        assertEquals("7", shadowOf(a).getNextStartedActivity().getStringExtra("itemID"));
    }
}
