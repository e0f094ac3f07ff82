package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed-in user's own profile: five tabs filled from the stand-in, their counts in the titles. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabsTest {

    @Before
    public void setUp() throws Exception {
        // The backend must answer before reset, which is itself a call to it.
        TestSupport.awaitServer();
        TestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Loads still running would post their results into the next test's set-up.
        TestSupport.settle();
    }

    @Test
    public void eachTabListsItsItemsAndTheTitlesCountThem() throws Exception {
        // Signed in with counts of 0; each tab brings the stand-in's count.
        TestSupport.signInAnna(RuntimeEnvironment.getApplication());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment profile = TestSupport.open(a, 4, -1);
        // Following first: its own load does not retitle the tabs, the next tabs' loads do.
        String[] seen = {"Strobing with highlight", "Cream blush stack", "Glass skin highlight", "Bella", "Carla"};
        for (int i = 4; i >= 0; i--) {
            // seen[i] is a row text of tab i; row waits up to 10 s for it to appear.
            TestSupport.row(TestSupport.list(TestSupport.select(profile.getView(), R.id.tabs, R.id.viewpager, i)), seen[i]);
        }
        TabLayout tabs = (TabLayout) profile.getView().findViewById(R.id.tabs);
        // Each title is the count, a newline, then the name; the counts come from the seed data,
        // not the zeros stored at sign-in.
        String[] titles = {"4\nPosts", "3\nLiked", "2\nDiscussion", "2\nFollowers", "2\nFollowing"};
        for (int i = 0; i < 5; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
    }

    /** Waits until the page's status text (norecord) reads text with its progress bar hidden. */
    private static void waitForStatus(final View page, final String text) throws Exception {
        TestSupport.waitUntil(() -> text.equals(((TextView) page.findViewById(R.id.norecord)).getText().toString())
                && page.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE, 10000);
    }

    @Test
    public void anUnreachableServerIsToldOnEachTab() throws Exception {
        TestSupport.signInAnna(RuntimeEnvironment.getApplication());
        // The outage stays on at the backend across tests, so finally turns it off even when an
        // assertion fails.
        TestSupport.down(true);
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            Fragment profile = TestSupport.open(a, 4, -1);
            for (int i = 0; i < 5; i++) {
                waitForStatus(TestSupport.select(profile.getView(), R.id.tabs, R.id.viewpager, i).getView(), "Internet Connection Issue..");
            }
        } finally {
            TestSupport.down(false);
        }
    }

    @Test
    public void aUserWithoutPostsIsToldSo() throws Exception {
        // A new account, made as the sign-in screen makes one: it has no posts yet
        JSONObject user = new JSONArray(TestSupport.call("https://api.example/api/1.1/login/YOUR_API_KEY/",
                "email", "erin@mail.example", "name", "Erin", "photo", "x")).getJSONObject(0).getJSONObject("user");
        // The login answer supplies the id, user name and token; the first name is given as sent.
        TestSupport.signIn(RuntimeEnvironment.getApplication(), user.getString("id"), user.getString("user_name"), "Erin", user.getString("token"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Bottom tab 4, inner tab 0: the Posts tab of the profile; the status wording is compared
        // exactly.
        waitForStatus(TestSupport.open(a, 4, 0).getView(), "You haven't make any post...");
    }
}
