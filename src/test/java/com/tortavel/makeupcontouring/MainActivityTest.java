/*
 * Checks MainActivity's bottom navigation under Robolectric: the five pager pages, their tab
 * titles, and the pages rebuilt by drawViewPager. It also checks the unread mark on the
 * Notifications tab, handling of a "fresh" extra on a new intent, and storing the device id in
 * Config. Page checks go through shownPage, which picks out the pager's visible page by container
 * id and visibility hint. Unlike the other test classes, setUp here only waits for the server and
 * does not call TestSupport.reset.
 */
package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.tortavel.makeupcontouring.fragment.Conversation;
import com.tortavel.makeupcontouring.fragment.Explore;
import com.tortavel.makeupcontouring.fragment.MainFragment;
import com.tortavel.makeupcontouring.fragment.Notifications;
import com.tortavel.makeupcontouring.fragment.Profile;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
    }

    /**
     * Pager pages are found by their container id R.id.pager, and only the current page has its
     * user-visible hint set. Null entries in the fragment list are skipped.
     */
    private static Fragment shownPage(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getId() == R.id.pager && f.getUserVisibleHint()) return f;
        }
        return null;
    }

    private static TabLayout bottomTabs(MainActivity a) {
        return (TabLayout) a.findViewById(R.id.bottomTabs);
    }

    @Test
    public void startOpensTheHomeFeedsAboveFiveBottomPages() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the home page's three feed titles appear anywhere in the window, since the
        // pages are built asynchronously.
        TestSupport.waitUntil(() -> TestSupport.texts(a.getWindow().getDecorView())
                .containsAll(Arrays.asList("My Feed", "Featured", "Fresh")), 5000);
        assertTrue(shownPage(a) instanceof MainFragment);
        TabLayout tabs = bottomTabs(a);
        assertEquals(5, tabs.getTabCount());
        String[] titles = {"Home", "Explore", "Notifications", "Messages", "Profile"};
        // This index order, from Home to Profile, is the one the other test classes use with
        // TestSupport.open.
        for (int i = 0; i < 5; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
    }

    @Test
    public void eachBottomTabShowsItsPage() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Class<?>[] pages = {MainFragment.class, Explore.class, Notifications.class, Conversation.class, Profile.class};
        // Runs from Profile back to Home, so every select moves to a different tab. Starting at 0
        // would select the tab already selected.
        for (int i = pages.length - 1; i >= 0; i--) {
            bottomTabs(a).getTabAt(i).select();
            final Class<?> page = pages[i];
            TestSupport.waitUntil(() -> page.isInstance(shownPage(a)), 3000);
            assertEquals(i, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
            View view = shownPage(a).getView();
            if (page == Explore.class) {
                TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);
                assertEquals("Tags", tabs.getTabAt(0).getText().toString());
                assertEquals("People", tabs.getTabAt(1).getText().toString());
            }
            if (page == Profile.class) {
                // Nobody is signed in here, so Profile offers sign-in and the add button stays
                // hidden.
                assertNotNull(view.findViewById(R.id.sign_in_button));
                assertEquals(View.GONE, a.findViewById(R.id.addButton).getVisibility());
            }
        }
    }

    @Test
    public void drawViewPagerRebuildsThePagesAndShowsTheProfile() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Signs in after the activity is built; drawViewPager then rebuilds the pages with page 4
        // showing the signed-in profile.
        TestSupport.signInAnna(app);
        a.drawViewPager(4);
        TestSupport.waitUntil(() -> shownPage(a) instanceof Profile, 3000);
        View view = shownPage(a).getView();
        assertEquals("Anna", ((TextView) view.findViewById(R.id.displayName)).getText().toString());
        assertEquals("@anna", ((TextView) view.findViewById(R.id.userName)).getText().toString());
        // The add button is visible once the user is signed in.
        assertEquals(View.VISIBLE, a.findViewById(R.id.addButton).getVisibility());
    }

    @Test
    public void unreadNotificationsMarkTheNotificationsTab() throws Exception {
        TestSupport.signInAnna(app);
        DatabaseHandler db = new DatabaseHandler(app);
        ContentValues row = new ContentValues();
        row.put("post_id", "1");
        row.put("message", "bob liked your post");
        row.put("user_name", "bob");
        row.put("noti_type", "1");
        row.put("author", "anna");
        row.put("updates", "2020-01-01 10:00:00");
        row.put("read", 0);
        db.insert("notification", row);
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TabLayout.Tab tab = bottomTabs(a).getTabAt(2);
        // One unread row is shown as "(1)" after the tab title.
        TestSupport.waitUntil(() -> "Notifications (1)".equals(tab.getText().toString()), 3000);
        // Once read, the next refresh of the notifications page hides the mark.
        ContentValues read = new ContentValues();
        read.put("read", 1);
        // Marks every unread row as read.
        db.update("notification", read, "read='0'");
        // This broadcast, on the package name plus ".noti", starts the refresh that removes the
        // mark.
        app.sendBroadcast(new Intent(app.getPackageName() + ".noti"));
        TestSupport.waitUntil(() -> "Notifications".equals(tab.getText().toString()), 3000);
    }

    @Test
    public void aNewIntentWithFreshOpensTheFreshFeed() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity a = c.get();
        // Moving to Explore first means returning to Home must come from the new intent.
        bottomTabs(a).getTabAt(1).select();
        c.newIntent(new Intent(app, MainActivity.class).putExtra("fresh", "true"));
        TestSupport.waitUntil(() -> shownPage(a) instanceof MainFragment, 3000);
        ViewPager feeds = (ViewPager) shownPage(a).getView().findViewById(R.id.viewpager);
        // Feed index 2 is Fresh, the third of My Feed, Featured and Fresh.
        assertEquals(2, feeds.getCurrentItem());
        assertEquals("true", a.getIntent().getStringExtra("fresh"));
    }

    @Test
    public void theDeviceIdIsKeptInConfigOnce() throws Exception {
        // The first start stores this ANDROID_ID under the "device" key.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("device-1", new Config(app).getLocal("device"));
        // A later start keeps the stored id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        // A second start with a different ANDROID_ID leaves the stored value unchanged.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("device-1", new Config(app).getLocal("device"));
    }
}
