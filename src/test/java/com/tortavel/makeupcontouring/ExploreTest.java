/*
 * Covers the Explore tab under Robolectric: trending tags with their pictures and follow buttons,
 * and the People list with search and follow. Tests open a list through TestSupport.open, find
 * rows by their text and click buttons. They then check the screen and either the local SQLite
 * tables or numbers read back from the server through standIn. setUp waits for the server and
 * resets it before each test.
 */
package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Explore: trending tags (follow/unfollow) and people (search, follow/unfollow). */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
    }

    /**
     * Fetches a server path and returns one integer field of the first object in the returned
     * array.
     */
    private static int standIn(String path, String key) throws Exception {
        return new JSONArray(TestSupport.call("http://api.example/api/1.1/" + path)).getJSONObject(0).getInt(key);
    }

    /** Searches People for the text, as the keyboard's search key does. */
    static void search(Fragment people, String text) {
        // Setting the text alone does not search; onEditorAction with IME_ACTION_SEARCH triggers
        // the search.
        EditText search = (EditText) people.getView().findViewById(R.id.search_query);
        search.setText(text);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void trendingTagsShowFourPicturesEach() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // open(a, 1, 0) gives the trending list, and People uses (1, 1) below.
        final View row = TestSupport.row(TestSupport.list(TestSupport.open(a, 1, 0)), "#Contour");
        final int[] images = {R.id.imagetag1, R.id.imagetag2, R.id.imagetag3, R.id.imagetag4};
        // All four image views must hold a Glide-loaded picture rather than a placeholder, within
        // 10 seconds.
        TestSupport.waitUntil(() -> {
            for (int id : images) {
                Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
                // Glide fades from the placeholder to the picture, unless it had it in memory.
                if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
                if (!(d instanceof GlideDrawable)) return false;
            }
            return true;
        }, 10000);
        // 8 trending rows are stored, each with a fourth image URL on the server's image path.
        assertEquals("8", new DatabaseHandler(app).queryValue("select count(_id) from trending where image4 like 'http://api.example/img/%'"));
    }

    @Test
    public void followAndUnfollowATag() throws Exception {
        TestSupport.signInAnna(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = TestSupport.row(TestSupport.list(TestSupport.open(a, 1, 0)), "#Brows");
        Button follow = (Button) row.findViewById(R.id.follow);
        // The button starts as Follow and flips to Following after the click, adding one followtag
        // row.
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        TestSupport.waitUntil(() -> "Following".equals(follow.getText().toString()), 5000);
        assertEquals("1", new DatabaseHandler(app).queryValue("select count(_id) from followtag where tag='Brows'"));
        // anna's feed on the stand-in now holds the brows posts of people she does not follow.
        assertEquals(12, standIn("myfeed/KEY/1/", "total"));
        follow.performClick();
        TestSupport.waitUntil(() -> "Follow".equals(follow.getText().toString()), 5000);
        // Unfollowing removes the only followtag row, and the feed total drops back from 12 to 11.
        assertEquals("0", new DatabaseHandler(app).queryValue("select count(_id) from followtag"));
        assertEquals(11, standIn("myfeed/KEY/1/", "total"));
    }

    @Test
    public void searchPeopleByNameThenFollowAndUnfollow() throws Exception {
        TestSupport.signInAnna(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment people = TestSupport.open(a, 1, 1);
        RecyclerView list = TestSupport.list(people);
        // Waiting for a known row first lets the initial load finish before the search replaces
        // the list.
        TestSupport.row(list, "Bella");
        search(people, "dor");
        TestSupport.waitForItems(list, 1);
        Button follow = (Button) TestSupport.row(list, "Dora").findViewById(R.id.addfollow);
        // The status line echoes the query.
        assertEquals("Search for : dor", ((TextView) people.getView().findViewById(R.id.statustxt)).getText().toString());
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        TestSupport.waitUntil(() -> "Following".equals(follow.getText().toString()), 5000);
        // The follower count read from the server goes from 0 to 1 and back to 0.
        assertEquals(1, standIn("user/followers/KEY/dora/", "count"));
        follow.performClick();
        TestSupport.waitUntil(() -> "Follow".equals(follow.getText().toString()), 5000);
        assertEquals(0, standIn("user/followers/KEY/dora/", "count"));
    }

    @Test
    public void aSearchWithOneMatchKeepsShowingIt() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment people = TestSupport.open(a, 1, 1);
        RecyclerView list = TestSupport.list(people);
        TestSupport.row(list, "Bella");
        search(people, "dor");
        TestSupport.row(list, "Dora");
        // The short list asks for a next page at once, which the stand-in answers with no users.
        TestSupport.idleFor(2000);
        // The empty next page must leave the list visible and the norecord text INVISIBLE, not
        // shown.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.INVISIBLE, people.getView().findViewById(R.id.norecord).getVisibility());
    }

    @Test
    public void aSearchWithoutMatchSaysNoUserFound() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment people = TestSupport.open(a, 1, 1);
        // Waits for the first load so that the empty result later comes from the search.
        TestSupport.row(TestSupport.list(people), "Dora");
        search(people, "zoe");
        final TextView norecord = (TextView) people.getView().findViewById(R.id.norecord);
        TestSupport.waitUntil(() -> "No user found".equals(norecord.getText().toString()), 5000);
        assertEquals(View.VISIBLE, norecord.getVisibility());
        // With no match the list is GONE and the message is VISIBLE.
        assertEquals(View.GONE, TestSupport.list(people).getVisibility());
    }

    @Test
    public void aSearchForTheEndOfANameWithADollarSignFindsIt() throws Exception {
        // Renames a user through the API to a name ending in $ and then searches for its last
        // three characters, so the $ must match as plain text.
        TestSupport.call("https://api.example/api/1.1/profile/update/KEY/cccccccccccccccccccccccccccccccc/", "n", "Carla$");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment people = TestSupport.open(a, 1, 1);
        RecyclerView list = TestSupport.list(people);
        TestSupport.row(list, "Bella");
        search(people, "la$");
        TestSupport.waitForItems(list, 1);
        TestSupport.row(list, "Carla$");
    }
}
