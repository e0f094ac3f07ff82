/*
 * Exercises the three feeds of MainActivity's first tab against the server and the local SQLite
 * records table: My Feed, Featured and Fresh, opened with open(a, 0, 0), (0, 1) and (0, 2). Tests
 * check listing, paging at the end of the list, pull-to-refresh and recovery after a failed page.
 * Others check the new-posts banner driven by a Firebase counter, the signed-out and
 * follows-nothing cases, and a second start that lists stored posts with an ad row. Each test
 * resets the server first, and db and Config read what the app stored.
 */
package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.firebase.client.Firebase;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;

/** The three home feeds: load from the stand-in into SQLite, list, page, refresh, banner. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    private Application app;
    /**
     * Opened on the same application, so it reads the tables the app writes.
     */
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHandler(app);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
    }

    @Test
    public void featuredListsTheFeaturedPostsAndKeepsThemInSqlite() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment featured = TestSupport.open(a, 0, 1);
        RecyclerView list = TestSupport.list(featured);
        TestSupport.row(list, "Soft contour in five minutes");
        // Featured holds 6 posts, kept as featured=1 rows and as totalfeatured in Config.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("6", db.queryValue("select count(_id) from records where featured=1"));
        assertEquals("6", new Config(app).getLocal("totalfeatured"));
    }

    @Test
    public void freshListsThePostsThatAreNotFeatured() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = TestSupport.list(TestSupport.open(a, 0, 2));
        // Its first page is short of the grid's paging threshold, so the second page follows at once.
        TestSupport.waitForItems(list, 10);
        // 10 posts across the two pages are stored with featured=0.
        assertEquals("10", db.queryValue("select count(_id) from records where featured=0"));
    }

    @Test
    public void myFeedPagesAtTheEndOfTheList() throws Exception {
        TestSupport.signInAnna(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = TestSupport.list(TestSupport.open(a, 0, 0));
        // The first page holds 8 posts; scrolling to the last row, 7, asks for the next page,
        // bringing the total to 11.
        TestSupport.waitForItems(list, 8);
        list.scrollToPosition(7);
        TestSupport.waitForItems(list, 11);
        TestSupport.row(list, "Soft contour in five minutes");
        assertEquals("11", db.queryValue("select count(_id) from records where infeed=1"));
    }

    @Test
    public void pullToRefreshBringsTheNewPostsOfMyFeed() throws Exception {
        TestSupport.signInAnna(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment feed = TestSupport.open(a, 0, 0);
        final RecyclerView list = TestSupport.list(feed);
        TestSupport.waitForItems(list, 8);
        // Elsewhere, anna starts following dora.
        TestSupport.call("https://api.example/api/1.1/follow/KEY/" + TestSupport.ANNA_TOKEN + "/", "f", "4");
        // The newly followed user's post appears after the refresh without reopening the screen.
        pull((SwipeRefreshLayout) feed.getView().findViewById(R.id.swipeContainer));
        TestSupport.row(list, "Brow lamination at home");
    }

    @Test
    public void aFailedNextPageOfMyFeedStopsTheSpinnerAndALaterScrollLoadsIt() throws Exception {
        TestSupport.signInAnna(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment feed = TestSupport.open(a, 0, 0);
        final RecyclerView list = TestSupport.list(feed);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) feed.getView().findViewById(R.id.swipeContainer);
        TestSupport.waitForItems(list, 8);
        // Lets the first load settle, so the scroll below only triggers the next page.
        TestSupport.idleFor(500);
        // TestSupport.down(true) is switched back off in finally even when an assertion fails.
        TestSupport.down(true);
        try {
            list.scrollBy(0, 5000);
            // Reaching the end shows the spinner at once; it stops after the failed request and a
            // connection message appears.
            assertTrue(swipe.isRefreshing());
            TestSupport.waitUntil(() -> !swipe.isRefreshing(), 5000);
            assertTrue(TestSupport.allTexts(a.getWindow().getDecorView()).contains("Internet Connection Issue.."));
        } finally {
            TestSupport.down(false);
        }
        // Scrolling away and back to the end asks for the same page again, which now loads: 8 + 3
        // = 11.
        list.scrollBy(0, -5000);
        list.scrollBy(0, 5000);
        TestSupport.waitForItems(list, 11);
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pull(SwipeRefreshLayout s) throws Exception {
        // All events share one down time t, and event times grow with y so the drag has a speed.
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // 30 move events from y=30 to 610 in 20-pixel steps drag the list down from its top.
        for (int y = 30; y <= 610; y += 20) {
            s.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
        // One second of main-looper time lets the spinner's animation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric runs the spinner's animation but not its view's end callback, which starts the refresh.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        // onAnimationEnd is protected on View, so it is reached by reflection.
        end.setAccessible(true);
        // Every child that is not the list gets onAnimationEnd called on it.
        for (int i = 0; i < s.getChildCount(); i++) {
            if (!(s.getChildAt(i) instanceof RecyclerView)) end.invoke(s.getChildAt(i));
        }
    }

    @Test
    public void aHigherFeaturedCounterShowsTheNewPostsBanner() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment featured = TestSupport.open(a, 0, 1);
        final RecyclerView list = TestSupport.list(featured);
        TestSupport.waitForItems(list, 6);
        // The backend counts 9 featured posts where the app has seen 6; the banner shows when the list is scrolled back up.
        Firebase counter = new Firebase("https://feed-store.example").child("featured");
        counter.setValue(9);
        try {
            final Button banner = (Button) featured.getView().findViewById(R.id.morelikes);
            TestSupport.waitUntil(() -> {
                // Each poll repeats the scrolls, because the counter change may reach the app
                // after an earlier scroll.
                list.scrollBy(0, 400);
                list.scrollBy(0, -400);
                return banner.getVisibility() == View.VISIBLE && "3 New Posts".equals(banner.getText().toString());
            }, 5000);
        } finally {
            // The finally block removes the counter even if the wait fails.
            counter.removeValue();
        }
    }

    @Test
    public void myFeedSendsAUserWhoFollowsNothingToPickInterests() throws Exception {
        // Signs in a different user who follows nothing, with a stored totalfeed of 5.
        TestSupport.signIn(app, "4", "dora", "Dora", "dddddddddddddddddddddddddddddddd");
        new Config(app).setLocal("totalfeed", "5");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        assertEquals(InterestActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Sending the user to pick interests also clears the stored totalfeed.
        assertNull(new Config(app).getLocal("totalfeed"));
    }

    @Test
    public void myFeedOffersTheSignInWhenSignedOut() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View feed = TestSupport.open(a, 0, 0).getView();
        View signIn = feed.findViewById(R.id.sign_in_button);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        // Signed out, the feed shows the sign-in button and its prompt instead of posts.
        assertTrue(TestSupport.texts(feed).contains("Please login follow what you love and get trending content from around the world."));
        signIn.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNextStartListsTheStoredFeedAtOnceWithAnAdBeforeTheThirdPost() throws Exception {
        TestSupport.signInAnna(app);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView loaded = TestSupport.list(TestSupport.open(first, 0, 0));
        TestSupport.waitForItems(loaded, 8);
        // Built after the first start has stored the feed, so the list fills at once: 8 posts plus
        // one ad row give 9 items.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = TestSupport.list(TestSupport.open(next, 0, 0));
        assertEquals(9, list.getAdapter().getItemCount());
        list.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2, before the third post, is the ad row: its ad card is shown and the post card
        // is hidden.
        View ad = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.VISIBLE, ad.findViewById(R.id.cardAdView).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.cardView).getVisibility());
    }

    @Test
    public void postRowsScrolledPastTheAdShowNoAdBox() throws Exception {
        TestSupport.signInAnna(app);
        // The first start loads 8 posts into SQLite, and the second start below lists them from
        // there.
        TestSupport.waitForItems(TestSupport.list(TestSupport.open(Robolectric.buildActivity(MainActivity.class).setup().get(), 0, 0)), 8);
        RecyclerView list = TestSupport.list(TestSupport.open(Robolectric.buildActivity(MainActivity.class).setup().get(), 0, 0));
        // Walks positions 0 to 8 and back: i is k while k<9 and then 17-k, e.g. k=9 gives 8 and
        // k=17 gives 0. Post rows are recycled past the ad and rebound.
        for (int k = 0; k < 18; k++) {
            int i = k < 9 ? k : 17 - k;
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Every row except the ad at position 2 keeps its ad box GONE.
            if (i != 2) assertEquals("row " + i, View.GONE, row.findViewById(R.id.cardAdView).getVisibility());
        }
    }
}
