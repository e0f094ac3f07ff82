/*
 * Covers signing in and out with LoginActivity and the Profile page of MainActivity under
 * Robolectric. setUp resets state and makes Google sign-in return ANNA_ACCOUNT for every test.
 * signInWith builds LoginActivity, taps its button and hands back a result for the Google intent
 * it started. signedIn then waits for LoginActivity to finish and returns the intent it started
 * next. The tests check that intent's target and extras, the UserProfile and Config values stored,
 * the local tables emptied on sign-out, and what the profile page and bottom pager show
 * afterwards.
 */
package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.tortavel.makeupcontouring.fragment.FeaturedPosts;
import com.tortavel.makeupcontouring.fragment.MainFragment;
import com.tortavel.makeupcontouring.fragment.Profile;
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
import org.robolectric.android.controller.ActivityController;

/**
 * profileView, openProfile and clickPopupItem are static and package-private, so other classes in
 * this package can call them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * setUp sets this account again before every test, so a test that swaps the account affects
     * only itself.
     */
    static final GoogleSignInAccount ANNA_ACCOUNT = new GoogleSignInAccount("anna@mail.example", "Anna", null);

    /**
     * Set in setUp; used to read UserProfile and Config and to reach popup windows.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        GoogleSignInApi.setStandInAccount(ANNA_ACCOUNT);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
    }

    /** The view of the profile page now in the pager, or null. */
    static View profileView(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Checks isAdded and getView, so a Profile page that is detached or has no view yet is
            // skipped and null comes back until one is ready.
            if (f instanceof Profile && f.isAdded() && f.getView() != null) return f.getView();
        }
        return null;
    }

    /** Opens MainActivity's profile page and waits until it shows the view with the given id. */
    static ActivityController<MainActivity> openProfile(final int id) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity a = c.get();
        ((TabLayout) a.findViewById(R.id.bottomTabs)).getTabAt(4).select();
        // The wanted id selects the state to wait for: sign_in_button appears only when signed out
        // and moreOptions only when signed in.
        TestSupport.waitUntil(() -> profileView(a) != null && profileView(a).findViewById(id) != null, 3000);
        return c;
    }

    /** Clicks the item of the popup menu now shown. */
    static void clickPopupItem(Application app, int position) {
        // The popup's ListView may be nested inside the window's content, so findList searches for
        // it.
        ListView list = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        // Passes the adapter's item id along with the position, as a real tap would; no row view
        // is needed.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    /**
     * Depth-first search of the view tree; returns the first ListView found, or null if there is
     * none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Starts the sign-in screen, taps its button, and the sign-in screen of Google answers. */
    private static LoginActivity signInWith(Intent loginIntent, int resultCode, Intent data) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        login.findViewById(R.id.sign_in_button).performClick();
        // The sign-in button starts Google's sign-in activity; that intent is the one answered
        // below.
        Intent google = shadowOf(login).getNextStartedActivity();
        // Delivers the given result code and data as if Google's screen had returned; the account
        // set in setUp is what sign-in then receives.
        shadowOf(login).receiveResult(google, resultCode, data);
        return login;
    }

    /** The activity the sign-in screen went on to, once it is done. */
    private static Intent signedIn(Intent loginIntent) throws Exception {
        final LoginActivity login = signInWith(loginIntent, Activity.RESULT_OK, new Intent());
        // Sign-in completes asynchronously, so the intent is read only once LoginActivity has
        // finished.
        TestSupport.waitUntil(login::isFinishing, 5000);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void signInFromTheProfilePageShowsTheUsersProfile() throws Exception {
        // Nobody is signed in yet, so the profile page shows its sign-in button.
        ActivityController<MainActivity> c = openProfile(R.id.sign_in_button);
        final MainActivity a = c.get();
        profileView(a).findViewById(R.id.sign_in_button).performClick();
        Intent loginIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());

        // With no redirect stored, sign-in returns to MainActivity.
        Intent back = signedIn(loginIntent);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        UserProfile user = new UserProfile(app);
        assertTrue(user.isLoggedin());
        assertEquals(TestSupport.ANNA_TOKEN, user.getUsertoken());
        assertEquals(TestSupport.ANNA_ID, user.getUserid());
        assertEquals(TestSupport.ANNA, user.getUsername());
        assertEquals("anna@mail.example", user.getEmail());
        // The bio and post count are not in ANNA_ACCOUNT, so they come from the sign-in exchange,
        // not from Google.
        assertEquals("Contour and liner every day", user.getAboutyou());
        assertEquals("4", user.getPosts());

        // Delivering the returned intent makes MainActivity show the signed-in profile on pager
        // page 4.
        c.newIntent(back);
        TestSupport.waitUntil(() -> profileView(a) != null && profileView(a).findViewById(R.id.displayName) != null, 3000);
        assertEquals(4, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        View page = profileView(a);
        assertEquals("Anna", ((TextView) page.findViewById(R.id.displayName)).getText().toString());
        assertEquals("@anna", ((TextView) page.findViewById(R.id.userName)).getText().toString());
        assertEquals("Contour and liner every day", ((TextView) page.findViewById(R.id.bio)).getText().toString());
        TabLayout tabs = (TabLayout) page.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        // The first profile tab shows the post count and the "Posts" label on two lines.
        assertEquals("4\nPosts", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void aLikeTapWhileSignedOutSignsInAndOpensThePost() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment home = null;
        // The home page is found by type among the activity's fragments.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof MainFragment) home = f;
        ((TabLayout) home.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        Fragment featured = null;
        // The Featured feed lives inside the home page's child fragment manager, on home tab 1.
        for (Fragment f : home.getChildFragmentManager().getFragments()) if (f instanceof FeaturedPosts) featured = f;
        final RecyclerView list = (RecyclerView) featured.getView().findViewById(R.id.recycler_view);
        TestSupport.waitUntil(() -> list.getChildCount() > 0, 5000);
        View row = list.getChildAt(0);
        String postId = ((TextView) row.findViewById(R.id.postId)).getText().toString();
        // A like tap while signed out opens LoginActivity instead.
        row.findViewById(R.id.likeBtn).performClick();
        Intent loginIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());

        Intent post = signedIn(loginIntent);
        // After sign-in the user lands on the liked post, identified by the postId read from the
        // row before the tap.
        assertEquals(DetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(postId, post.getStringExtra("itemID"));
        assertEquals("featured", post.getStringExtra("mode"));
        assertTrue(post.getStringExtra("img").startsWith("http://api.example/img/"));
        // No redirect is left in Config once it has been followed.
        assertNull(new Config(app).getLocal("redirect"));
        assertTrue(new UserProfile(app).isLoggedin());
    }

    @Test
    public void aTagOrProfileRedirectOpensItsScreen() throws Exception {
        // Each case is the stored redirect, the expected activity, the extra name and the expected
        // extra value.
        String[][] cases = {{"tag:lips", TagActivity.class.getName(), "tag", "lips"},
                {"profile:bella", ProfileActivity.class.getName(), "user", "bella"}};
        for (String[] c : cases) {
            new Config(app).setLocal("redirect", c[0]);
            Intent next = signedIn(new Intent(app, LoginActivity.class));
            assertEquals(c[1], next.getComponent().getClassName());
            assertEquals(c[3], next.getStringExtra(c[2]));
            // The redirect is cleared each time, so the second case starts without the first one's
            // value.
            assertNull(new Config(app).getLocal("redirect"));
        }
    }

    @Test
    public void aFailedSignInStoresNothingAndSaysSo() throws Exception {
        // Google sign-in fails, then the backend refuses an account without e-mail.
        GoogleSignInAccount[] accounts = {null, new GoogleSignInAccount("", "Nobody", null)};
        // Both accounts must lead to the same failure message. The test waits for it because the
        // failure is reported asynchronously.
        for (GoogleSignInAccount account : accounts) {
            GoogleSignInApi.setStandInAccount(account);
            final LoginActivity login = signInWith(new Intent(app, LoginActivity.class), Activity.RESULT_OK, new Intent());
            final TextView message = (TextView) login.findViewById(R.id.loginMessage);
            TestSupport.waitUntil(() -> message.getText().toString().equals("Sign-in failed, please try again"), 5000);
            // After a failure the screen stays open, starts nothing and leaves UserProfile empty.
            assertFalse(login.isFinishing());
            assertNull(shadowOf(login).getNextStartedActivity());
            UserProfile user = new UserProfile(app);
            assertFalse(user.isLoggedin());
            assertNull(user.getUserid());
            assertNull(user.getUsername());
        }
    }

    @Test
    public void signOutClearsTheTablesAndTheProfileAndShowsTheSignInButton() throws Exception {
        TestSupport.signInAnna(app);
        DatabaseHandler db = new DatabaseHandler(app);
        // Each array holds a table name followed by column and value pairs.
        String[][] rows = {{"likes", "post_id", "3", "user_id", "1"}, {"follow", "follow_id", "2", "user_id", "1"},
                {"followtag", "tag", "lips", "user_id", "1"},
                {"notification", "post_id", "3", "message", "bella liked your post", "user_name", "bella", "noti_type", "1",
                        "author", "anna", "updates", "2024-05-09 10:00:00"},
                {"conversation", "conversation_id", "1", "title", "Bella", "message", "hi", "updates", "2024-05-09 10:00:00"},
                {"chat", "chat_id", "1", "conversation_id", "1", "message", "hi", "user_id", "2", "updates", "2024-05-09 10:00:00"}};
        for (String[] r : rows) {
            ContentValues v = new ContentValues();
            // Starts at index 1 and steps by two, reading each column with its value.
            for (int i = 1; i < r.length; i += 2) v.put(r[i], r[i + 1]);
            db.insert(r[0], v);
        }
        ActivityController<MainActivity> c = openProfile(R.id.moreOptions);
        final MainActivity a = c.get();
        profileView(a).findViewById(R.id.moreOptions).performClick();
        TestSupport.waitUntil(() -> shadowOf(app).getLatestPopupWindow() != null, 3000);
        // Item 1 of the profile's options menu is sign-out.
        clickPopupItem(app, 1);
        TestSupport.waitUntil(() -> profileView(a) != null && profileView(a).findViewById(R.id.sign_in_button) != null, 3000);
        assertEquals(4, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        // The add button is hidden while signed out, as on the signed-out profile in
        // MainActivityTest.
        assertEquals(View.GONE, a.findViewById(R.id.addButton).getVisibility());
        UserProfile user = new UserProfile(app);
        assertFalse(user.isLoggedin());
        assertNull(user.getUsername());
        // The table name is the assertion message, so a failure names the table that was not
        // emptied.
        for (String[] r : rows) assertEquals(r[0], "0", db.queryValue("select count(*) from " + r[0]));
    }

    @Test
    public void signOutAfterFollowingATagEndsOnTheSignedOutProfile() throws Exception {
        TestSupport.signInAnna(app);
        final MainActivity a = openProfile(R.id.moreOptions).get();
        // Bottom index 1 with sub-page 0 is Explore's Tags list, per the tab titles
        // MainActivityTest checks.
        final Button brows = (Button) TestSupport.row(TestSupport.list(TestSupport.open(a, 1, 0)), "#Brows").findViewById(R.id.follow);
        brows.performClick();
        // The follow is saved asynchronously; the button text changes once it succeeds.
        TestSupport.waitUntil(() -> "Following".equals(brows.getText().toString()), 5000);
        // Returns to the profile page, which offers the options menu while signed in.
        TestSupport.open(a, 4, -1);
        profileView(a).findViewById(R.id.moreOptions).performClick();
        TestSupport.waitUntil(() -> shadowOf(app).getLatestPopupWindow() != null, 3000);
        clickPopupItem(app, 1);
        // The signed-out pages are made; a feed load they started would come back meanwhile.
        TestSupport.idleFor(2000);
        // After the wait, the signed-out profile must still be the page shown, on pager page 4.
        assertEquals(View.VISIBLE, profileView(a).findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(4, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void signInKeepsWhomAndWhichTagsTheUserFollows() throws Exception {
        ActivityController<MainActivity> c = openProfile(R.id.sign_in_button);
        final MainActivity a = c.get();
        // Signs in without a redirect and delivers the returned intent to the running
        // MainActivity.
        c.newIntent(signedIn(new Intent(app, LoginActivity.class)));
        TestSupport.waitUntil(() -> profileView(a) != null && profileView(a).findViewById(R.id.tabs) != null, 3000);
        // Profile tab 4 lists the users followed; both must show Following right after sign-in.
        RecyclerView following = TestSupport.list(TestSupport.select(profileView(a), R.id.tabs, R.id.viewpager, 4));
        for (String name : new String[] {"Bella", "Carla"}) {
            assertEquals("Following", ((Button) TestSupport.row(following, name).findViewById(R.id.addfollow)).getText().toString());
        }
        View contour = TestSupport.row(TestSupport.list(TestSupport.open(a, 1, 0)), "#Contour");
        // The followed tag is restored too, not only the followed users.
        assertEquals("Following", ((Button) contour.findViewById(R.id.follow)).getText().toString());
        Fragment people = TestSupport.open(a, 1, 1);
        // Searches "bel" on Explore's People page.
        ExploreTest.search(people, "bel");
        TestSupport.waitForItems(TestSupport.list(people), 1);
        Button bella = (Button) TestSupport.row(TestSupport.list(people), "Bella").findViewById(R.id.addfollow);
        assertEquals("Following", bella.getText().toString());
        bella.performClick();
        // Tapping Following unfollows, and the button text changes back once the request succeeds.
        TestSupport.waitUntil(() -> "Follow".equals(bella.getText().toString()), 5000);
        // The server reports no followers for bella, so the unfollow reached the backend.
        assertEquals(0, new JSONArray(TestSupport.call("http://api.example/api/1.1/user/followers/KEY/bella/")).getJSONObject(0).getInt("count"));
    }
}
