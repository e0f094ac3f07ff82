/*
 * Opens ProfileActivity for another user and checks the header, the five tab titles with their
 * counts, and what each tab's list holds. The profile is reached either from a post author's
 * picture in Featured or straight from an intent with a user extra. Helpers find a tab's
 * RecyclerView through the fragment class that owns it, select the tab, and read user names or
 * post ids according to the adapter type. Further tests cover an unknown user, empty liked and
 * discussion tabs, a server that does not answer, and the receiver kept by the followers page. The
 * row, featured and text helpers come from PostScreensTest.
 */
package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.tortavel.makeupcontouring.adapter.MyRecyclerAdapter;
import com.tortavel.makeupcontouring.adapter.UsersRecyclerAdapter;
import com.tortavel.makeupcontouring.fragment.PublicDiscussion;
import com.tortavel.makeupcontouring.fragment.PublicUserLikedPosts;
import com.tortavel.makeupcontouring.fragment.PublicUserPosts;
import com.tortavel.makeupcontouring.fragment.UserFollowers;
import com.tortavel.makeupcontouring.fragment.UserFollowing;
import com.tortavel.makeupcontouring.models.FeedItem;
import com.tortavel.makeupcontouring.models.PeopleItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another user's profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        TestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
    }

    private static RecyclerView list(ProfileActivity p, Class<?> page) {
        // Returns the list of the first added fragment of that class, or null when there is none,
        // and callers then fail on the null.
        for (Fragment f : p.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) return (RecyclerView) f.getView().findViewById(R.id.recycler_view);
        }
        return null;
    }

    /** Selects the tab and returns what its list holds, once loaded: post ids or user names. */
    private static List<String> tab(ProfileActivity p, int index, Class<?> page) throws Exception {
        ((TabLayout) p.findViewById(R.id.tabs)).getTabAt(index).select();
        // The list is found through its fragment class rather than the tab index.
        final RecyclerView list = list(p, page);
        TestSupport.waitUntil(() -> list.getAdapter() != null, 5000);
        List<String> out = new ArrayList<>();
        // The followers and following pages use UsersRecyclerAdapter and yield user names. The
        // others yield post ids, and any other adapter fails the cast.
        if (list.getAdapter() instanceof UsersRecyclerAdapter) {
            for (PeopleItem u : ((UsersRecyclerAdapter) list.getAdapter()).getData()) out.add(u.getUsername());
        } else {
            for (FeedItem f : ((MyRecyclerAdapter) list.getAdapter()).getData()) out.add(f.getPostId());
        }
        return out;
    }

    private static List<String> tabTitles(ProfileActivity p) {
        TabLayout tabs = (TabLayout) p.findViewById(R.id.tabs);
        List<String> out = new ArrayList<>();
        // Each title holds a count, a newline and a label, such as "5\nPosts".
        for (int i = 0; i < tabs.getTabCount(); i++) out.add(tabs.getTabAt(i).getText().toString());
        return out;
    }

    @Test
    public void anAuthorsPictureOpensTheirProfile() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the author's picture on post 14 starts ProfileActivity.
        PostScreensTest.row(PostScreensTest.featured(a), "14").findViewById(R.id.userpic).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());

        final ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
        final View header = p.getWindow().getDecorView();
        // The picture fades in from the placeholder
        TestSupport.waitUntil(() -> ((ImageView) p.findViewById(R.id.imageuser)).getDrawable() instanceof TransitionDrawable, 5000);
        // Layer 1 of the fade is the loaded picture, a GlideDrawable; layer 0 is what it fades
        // from.
        TransitionDrawable picture = (TransitionDrawable) ((ImageView) p.findViewById(R.id.imageuser)).getDrawable();
        assertTrue(picture.getDrawable(1) instanceof GlideDrawable);
        assertEquals("Bella", PostScreensTest.text(header, R.id.displayName));
        assertEquals("@bella", PostScreensTest.text(header, R.id.userName));
        assertEquals("Lips, blush and more", PostScreensTest.text(header, R.id.bio));
        // The counts match the lists below: five posts, three liked, one discussion, one follower
        // and one followed user.
        assertEquals(Arrays.asList("5\nPosts", "3\nLiked", "1\nDiscussion", "1\nFollowers", "1\nFollowing"), tabTitles(p));

        // Posts come in descending id order: 14, 11, 10, 4, 1.
        assertEquals(Arrays.asList("14", "11", "10", "4", "1"), tab(p, 0, PublicUserPosts.class));
        assertEquals(Arrays.asList("7", "3", "2"), tab(p, 1, PublicUserLikedPosts.class));
        assertEquals(Arrays.asList("3"), tab(p, 2, PublicDiscussion.class));
        assertEquals(Arrays.asList("anna"), tab(p, 3, UserFollowers.class));
        assertEquals(Arrays.asList("anna"), tab(p, 4, UserFollowing.class));
    }

    @Test
    public void anUnknownUserShowsAnEmptyProfile() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user", "nobody");
        final ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
        final View screen = p.getWindow().getDecorView();
        // The empty-posts message is the first sign that loading has ended.
        TestSupport.waitUntil(() -> TestSupport.texts(screen).contains("User haven't make any post..."), 5000);
        // Let the header's answer arrive too
        for (int n = 0; n < 10; n++) {
            // Background answers need real time and their callbacks need the looper, so the test
            // alternates a 30 ms sleep with idle ten times.
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // For an unknown name the header still shows @ and the requested name, an empty display
        // name, a hidden bio and a count of 0 on every tab.
        assertEquals("@nobody", PostScreensTest.text(screen, R.id.userName));
        assertEquals("", PostScreensTest.text(screen, R.id.displayName));
        assertEquals(View.GONE, p.findViewById(R.id.bio).getVisibility());
        assertEquals(Arrays.asList("0\nPosts", "0\nLiked", "0\nDiscussion", "0\nFollowers", "0\nFollowing"), tabTitles(p));
        assertEquals(new ArrayList<String>(), tab(p, 3, UserFollowers.class));
        assertEquals(new ArrayList<String>(), tab(p, 4, UserFollowing.class));
    }

    /** The status text (norecord) of the page that holds the list. */
    private static TextView status(ProfileActivity p, Class<?> page) {
        // norecord is searched from the list's grandparent, so the page layout must keep that
        // nesting.
        return (TextView) ((View) list(p, page).getParent().getParent()).findViewById(R.id.norecord);
    }

    private static ProfileActivity profile(String user) {
        // The user extra names the profile to show.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user", user);
        return Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
    }

    @Test
    public void aUserWithNoLikesOrCommentsIsToldSo() throws Exception {
        ProfileActivity p = profile("nobody");
        assertEquals(new ArrayList<String>(), tab(p, 1, PublicUserLikedPosts.class));
        // These are the exact messages the pages show when their lists come back empty.
        assertEquals("You haven't liked any post...", status(p, PublicUserLikedPosts.class).getText().toString());
        assertEquals(new ArrayList<String>(), tab(p, 2, PublicDiscussion.class));
        assertEquals("You haven't commented on any post...", status(p, PublicDiscussion.class).getText().toString());
    }

    @Test
    public void anUnreachableServerIsToldOnEachTab() throws Exception {
        // Makes the server unreachable. The finally block turns it back on so that later tests
        // start normally even when an assert fails.
        TestSupport.down(true);
        try {
            final ProfileActivity p = profile("bella");
            Class<?>[] pages = {PublicUserPosts.class, PublicUserLikedPosts.class, PublicDiscussion.class, UserFollowers.class, UserFollowing.class};
            for (int n = 0; n < 5; n++) {
                final Class<?> page = pages[n];
                ((TabLayout) p.findViewById(R.id.tabs)).getTabAt(n).select();
                // Each tab in turn must show the connection message within 10 seconds and must not
                // leave its progress bar, a sibling of norecord, visible.
                TestSupport.waitUntil(() -> "Internet Connection Issue..".equals(status(p, page).getText().toString()), 10000);
                assertNotEquals(View.VISIBLE, ((View) status(p, page).getParent()).findViewById(R.id.progress_bar).getVisibility());
            }
        } finally {
            TestSupport.down(false);
        }
    }

    @Test
    public void aNotificationLeavesOneFollowersReceiver() throws Exception {
        ProfileActivity p = profile("nobody");
        // The action is the package name plus .noti. After it is handled, exactly one
        // UserFollowers.NotiReceiver may remain registered, not a second one.
        p.sendBroadcast(new Intent(p.getPackageName() + ".noti"));
        shadowOf(Looper.getMainLooper()).idle();
        // Counts, among all receivers registered on the application, those that are
        // UserFollowers.NotiReceiver.
        long receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof UserFollowers.NotiReceiver).count();
        assertEquals(1, receivers);
    }
}
