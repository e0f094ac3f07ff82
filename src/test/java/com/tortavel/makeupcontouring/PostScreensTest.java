/*
 * Tests the post screens reached from the feeds under Robolectric: the post viewer and its
 * swiping, tag pages, the list of likers with its follow button, a post's link, the like button in
 * the viewer, the image screen, a post opened from a notification, and items of Profile's menu.
 * The pattern is the same in most tests: tap in MainActivity, take the intent it started, build
 * the target activity from that intent, then poll until the loaded content shows. Static helpers
 * find the Featured list, scroll a post's row into view, read texts and take the started intent
 * after the tap delay. get reads the server's JSON directly with OkHttp so counts can be checked
 * apart from the app. ProfileActivityTest reuses featured, row and text.
 */
package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.tortavel.makeupcontouring.adapter.MyRecyclerAdapter;
import com.tortavel.makeupcontouring.adapter.UsersRecyclerAdapter;
import com.tortavel.makeupcontouring.fragment.FeaturedPosts;
import com.tortavel.makeupcontouring.fragment.MainFragment;
import com.tortavel.makeupcontouring.models.FeedItem;
import com.tortavel.makeupcontouring.models.PeopleItem;
import com.tortavel.makeupcontouring.services.MyFirebaseMessagingService;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;
import com.tortavel.makeupcontouring.utilities.TouchImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import me.gujun.android.taggroup.TagGroup;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The post screens opened from the feeds, and Profile's menu. */
@RunWith(RobolectricTestRunner.class)
public class PostScreensTest {

    /**
     * Token handed to TestSupport.signIn along with user id 4; it is only passed through.
     */
    private static final String DORA_TOKEN = "dddddddddddddddddddddddddddddddd";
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

    /** Shows Featured on MainActivity and returns its list once it holds posts. */
    static RecyclerView featured(MainActivity a) throws Exception {
        // Looks for MainActivity's home fragment among the added fragments. If there is none, home
        // stays null and the next line throws.
        MainFragment home = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof MainFragment) home = (MainFragment) f;
        ((ViewPager) home.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        // Running the main looper lets the pager create its page-1 child, FeaturedPosts, before
        // the child fragments are searched.
        shadowOf(Looper.getMainLooper()).idle();
        FeaturedPosts page = null;
        for (Fragment f : home.getChildFragmentManager().getFragments()) if (f instanceof FeaturedPosts) page = (FeaturedPosts) f;
        final RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recycler_view);
        // The feed loads over the network, so the test waits up to 10 seconds for an adapter with
        // at least one post.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        return list;
    }

    /** The row of the post, scrolled into view (the feed may reload meanwhile). */
    static View row(final RecyclerView list, final String postId) throws Exception {
        // A one-element array lets the lambda hand the view back, since a captured local must be
        // effectively final.
        final View[] row = new View[1];
        TestSupport.waitUntil(() -> {
            // The data is read again on every pass, because a reload can replace it.
            List<FeedItem> data = ((MyRecyclerAdapter) list.getAdapter()).getData();
            for (int i = 0; i < data.size(); i++) {
                if (!postId.equals(data.get(i).getPostId())) continue;
                // A holder exists only for laid-out positions, and it must be attached to count.
                // Otherwise the list scrolls there and the next pass checks again. If the id
                // occurs twice, the last attached match wins.
                RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
                if (h != null && h.itemView.isAttachedToWindow()) row[0] = h.itemView;
                else list.scrollToPosition(i);
            }
            // Layout passes run on frames: let the clock move
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return row[0] != null;
        }, 5000);
        return row[0];
    }

    static String text(View root, int id) {
        // The cast is unchecked: id must name a TextView inside root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The started activity's intent, after the double-tap wait of a picture tap. */
    static Intent started(android.app.Activity a, Class<?> cls) {
        // 350 ms of main-looper time covers the wait before a single tap is acted on. Without it,
        // nothing has been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        Intent i = shadowOf(a).getNextStartedActivity();
        // Fails here if the tap started another screen. getNextStartedActivity also removes the
        // intent from Robolectric's queue, so a second call sees the next one.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    static JSONObject get(String path) throws Exception {
        // Goes past the app to the server and returns the first object of the JSON array it
        // answers; callers read count from it.
        Request request = new Request.Builder().url("http://api.example/api/1.1/" + path).build();
        // try-with-resources closes the response and its body even when parsing throws.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONArray(response.body().string()).getJSONObject(0);
        }
    }

    /** Waits until the viewer shows the post of the title in its top bar. */
    static void showsTitle(final FlipsActivity d, final String title) throws Exception {
        // DetailActivity is passed here as well, so it must be a FlipsActivity. The title shows
        // only after the post loads, hence the 5-second poll.
        TestSupport.waitUntil(() -> title.equals(text(d.findViewById(R.id.topBar), R.id.postTitle)), 5000);
    }

    @Test
    public void aPostPictureOpensThePostAndSwipesToTheNext() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Post 11's picture starts DetailActivity with the post id, the mode featured and the
        // image URL as extras.
        row(featured(a), "11").findViewById(R.id.thumbnail).performClick();
        Intent i = started(a, DetailActivity.class);
        assertEquals("11", i.getStringExtra("itemID"));
        assertEquals("featured", i.getStringExtra("mode"));
        assertEquals("http://api.example/img/blush-cream.png", i.getStringExtra("img"));

        // Robolectric records started intents but does not launch them, so the activity is built
        // from the captured intent.
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
        showsTitle(d, "Cream blush stack");
        assertEquals("Bella", text(d.findViewById(R.id.topBar), R.id.username));
        ViewPager pager = (ViewPager) d.findViewById(R.id.viewpager);
        // Post 11 opens on page 1. A fake drag of one full width to the left lands on page 2, the
        // next post, whose title and author must both change.
        assertEquals(1, pager.getCurrentItem());
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth());
        pager.endFakeDrag();
        showsTitle(d, "Full coverage foundation");
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Carla", text(d.findViewById(R.id.topBar), R.id.username));
    }

    @Test
    public void aPostPictureOnMyFeedOpensThatPost() throws Exception {
        TestSupport.signInAnna(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(TestSupport.list(TestSupport.open(a, 0, 0)), "12").findViewById(R.id.thumbnail).performClick();
        final DetailActivity d = Robolectric.buildActivity(DetailActivity.class, started(a, DetailActivity.class)).setup().get();
        showsTitle(d, "Brow pencil guide");
        assertEquals("Carla", text(d.findViewById(R.id.topBar), R.id.username));
        final ViewPager pager = (ViewPager) d.findViewById(R.id.viewpager);
        // The page is read instead of asserted. The wait then wants the following page and a title
        // matching neither the empty string nor this post's title, which is what the regex with an
        // empty alternative rules out.
        final int page = pager.getCurrentItem();
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth());
        pager.endFakeDrag();
        TestSupport.waitUntil(() -> pager.getCurrentItem() == page + 1
                && !text(d.findViewById(R.id.topBar), R.id.postTitle).matches("|Brow pencil guide"), 5000);
    }

    @Test
    public void aTagOpensTheTagsPosts() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TagGroup tags = (TagGroup) row(featured(a), "11").findViewById(R.id.tagsrow);
        // The first tag chip of post 11 is blush, and tapping it starts TagActivity with that tag.
        tags.getChildAt(0).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("blush", i.getStringExtra("tag"));

        final TagActivity t = Robolectric.buildActivity(TagActivity.class, i).setup().get();
        final RecyclerView list = (RecyclerView) t.findViewById(R.id.recycler_view);
        TestSupport.waitUntil(() -> list.getAdapter() != null, 5000);
        List<String> ids = new ArrayList<>();
        for (FeedItem item : ((MyRecyclerAdapter) list.getAdapter()).getData()) ids.add(item.getPostId());
        // The tag page holds the posts carrying blush in the order 13, 11, 9, 4, and its title is
        // the tag with a # in front.
        assertEquals(Arrays.asList("13", "11", "9", "4"), ids);
        assertEquals("#blush", t.getTitle().toString());
        // Child views exist only after layout, so the test waits for the first one, which must
        // show post 13, the first in the data.
        TestSupport.waitUntil(() -> list.getChildCount() > 0, 3000);
        assertEquals("13", text(list.getChildAt(0), R.id.postId));
    }

    @Test
    public void theViewerOfATagWithoutPostsStaysOpen() throws Exception {
        // Mode tag with a tag that has no posts: after 1.5 seconds of running, the viewer must not
        // have finished itself.
        Intent i = new Intent(app, DetailActivity.class).putExtra("itemID", "1").putExtra("mode", "tag").putExtra("tag", "glitter");
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
        TestSupport.idleFor(1500);
        assertFalse(d.isFinishing());
    }

    @Test
    public void theLikeCountListsTheLikersAndOneCanBeFollowed() throws Exception {
        // dora follows nobody, so Featured loads all its posts from the stand-in
        TestSupport.signIn(app, "4", "dora", "Dora", DORA_TOKEN);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the like status of post 1 starts LikeProfileActivity, with the post id in the
        // post extra.
        row(featured(a), "1").findViewById(R.id.likeStatus).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LikeProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("1", i.getStringExtra("post"));

        LikeProfileActivity l = Robolectric.buildActivity(LikeProfileActivity.class, i).setup().get();
        final RecyclerView list = (RecyclerView) l.findViewById(R.id.recycler_view);
        // A holder at position 2 exists only once three likers are laid out, so that is what the
        // test waits for.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(2) != null, 5000);
        List<String> names = new ArrayList<>();
        // Likers arrive in the order anna, carla, dora, which puts the signed-in user last.
        for (PeopleItem p : ((UsersRecyclerAdapter) list.getAdapter()).getData()) names.add(p.getUsername());
        assertEquals(Arrays.asList("anna", "carla", "dora"), names);
        // No follow button on one's own row
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.addfollow).getVisibility());
        // The first liker is not followed yet. After the tap the label must read Following, and
        // the server must count 3 followers for that user.
        Button follow = (Button) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.addfollow);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        TestSupport.waitUntil(() -> "Following".equals(follow.getText().toString()), 5000);
        assertEquals(3, get("user/followers/k/anna/").getInt("count"));
    }

    @Test
    public void aPostsLinkOpensInTheBrowser() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The top bar's visit button on post 3 starts BrowserActivity, which takes the post title
        // and loads the post's link into its WebView.
        row(featured(a), "3").findViewById(R.id.thumbnail).performClick();
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, started(a, DetailActivity.class)).setup().get();
        showsTitle(d, "Winged liner tutorial");
        d.findViewById(R.id.topBar).findViewById(R.id.visit).performClick();
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());

        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
        assertEquals("Winged liner tutorial", b.getTitle().toString());
        WebView web = (WebView) b.findViewById(R.id.webview);
        assertEquals("http://www.studio-site.example/video/winged-liner", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theViewerShowsAFeaturedPostAndLikesIt() throws Exception {
        TestSupport.signIn(app, "4", "dora", "Dora", DORA_TOKEN);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        featured(a);
        // Nothing in the app starts the viewer: it is started with the extras its code reads.
        Intent i = new Intent(app, FlipsActivity.class).putExtra("itemID", "5").putExtra("mode", "featured");
        FlipsActivity f = Robolectric.buildActivity(FlipsActivity.class, i).setup().get();
        // Post 5 starts with one like and one comment, checked both on screen and on the server.
        showsTitle(f, "Glass skin highlight");
        View screen = f.getWindow().getDecorView();
        assertEquals("Carla", text(screen, R.id.username));
        // Labels differ by count: one like reads "1 Like" with no space, while two read "2 Likes "
        // with a trailing space, and the waits compare exact strings.
        assertEquals("1 Like", text(screen, R.id.likeStatus));
        assertEquals(", 1 Comment", text(screen, R.id.commentStatus));
        assertEquals(1, get("post/likes/k/5/").getInt("count"));

        // In the viewer the button is likesBtn, not the likeBtn of feed rows. One tap must raise
        // both the label and the server count to 2.
        f.findViewById(R.id.likesBtn).performClick();
        TestSupport.waitUntil(() -> "2 Likes ".equals(text(screen, R.id.likeStatus)), 5000);
        assertEquals(2, get("post/likes/k/5/").getInt("count"));
    }

    @Test
    public void theImageViewerShowsTheImage() throws Exception {
        // Only the img extra is given. The picture is downloaded, so the test waits until the view
        // is visible and then expects a drawable in it.
        Intent i = new Intent(app, ImageActivity.class).putExtra("img", "http://api.example/img/lips-matte.png");
        ImageActivity v = Robolectric.buildActivity(ImageActivity.class, i).setup().get();
        final TouchImageView image = (TouchImageView) v.findViewById(R.id.image);
        TestSupport.waitUntil(() -> image.getVisibility() == View.VISIBLE, 5000);
        assertNotNull(image.getDrawable());
    }

    @Test
    public void aPostOpenedFromANotificationMarksItRead() throws Exception {
        TestSupport.signInAnna(app);
        // LinkedHashMap keeps the pairs in the order written, and the map becomes the message's
        // data payload.
        Map<String, String> data = new LinkedHashMap<>();
        // Keys and values alternate and are read two at a time below.
        String[] kv = {"noti_type", "1", "receiptId", TestSupport.ANNA_ID, "notification", "Bella liked your post",
                "user_name", "bella", "user_pic", "http://api.example/img/user-bella.png", "post_id", "3",
                "author", "anna", "post_img", "http://api.example/img/eyes-winged.png", "link", "3-0-0",
                "post_at", "2024-06-01 10:00:00"};
        for (int k = 0; k < kv.length; k += 2) data.put(kv[k], kv[k + 1]);
        // Calls the service's handler directly, the way a delivered push would, with no network
        // involved.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("fcm", data));
        // The push's AsyncTask has posted the notification once a task queued after it runs
        final AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this marker runs
        // only after the push's task.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        TestSupport.waitUntil(done::get, 10000);
        // Runs whatever the task left on the main looper before the notification manager is read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 holds a PendingIntent, and Robolectric's shadow returns the intent
        // saved in it.
        Intent i = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        DatabaseHandler db = new DatabaseHandler(app);
        // The push stored a notification row for post 3. Its _id travels as the vianotification
        // extra, and read starts at 0.
        String id = db.queryValue("select _id from notification where post_id='3'");
        assertEquals(id, i.getStringExtra("vianotification"));
        assertEquals("0", db.queryValue("select read from notification where _id=" + id));

        // Building the activity from that intent marks the row read (1) during setup, before the
        // post's title has loaded.
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
        assertEquals("1", db.queryValue("select read from notification where _id=" + id));
        showsTitle(d, "Winged liner tutorial");
    }

    /** Opens Profile's menu (signed in) and picks the item of the title. */
    private MainActivity pickProfileMenu(String title) throws Exception {
        TestSupport.signInAnna(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 4 is Profile. Its options button exists only once its fragment has a view, hence
        // the wait.
        a.drawViewPager(4);
        TestSupport.waitUntil(() -> a.findViewById(R.id.moreOptions) != null, 3000);
        a.findViewById(R.id.moreOptions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup menu opens in a window of its own, taken here as the last one added, and its
        // items sit in a ListView inside it.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        for (int p = 0; p < menu.getAdapter().getCount(); p++) {
            // Items are matched by title. If none matches, nothing is clicked and the caller finds
            // no started activity.
            if (title.equals(((MenuItem) menu.getAdapter().getItem(p)).getTitle().toString())) {
                menu.performItemClick(null, p, p);
                break;
            }
        }
        return a;
    }

    private static ListView findList(View v) {
        // Depth-first search that returns the first ListView found, or null when the tree has
        // none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void aboutOpensTheTermsPage() throws Exception {
        // About starts BrowserActivity titled Terms of Service on the terms page.
        MainActivity a = pickProfileMenu("About");
        Intent i = shadowOf(a).getNextStartedActivity();
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
        assertEquals("Terms of Service", b.getTitle().toString());
        assertEquals("http://www.studio-site.example/dev/terms.html",
                shadowOf((WebView) b.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void checkUpdateOpensTheStorePage() throws Exception {
        MainActivity a = pickProfileMenu("Check Update");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The store page is a VIEW intent on the market scheme, carrying the app's package id.
        assertEquals(Uri.parse("market://details?id=com.tortavel.makeupcontouring"), i.getData());
    }

    @Test
    public void checkUpdateWithoutAStoreAppKeepsTheProfileOpen() throws Exception {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves. The menu must cope with that and start nothing.
        shadowOf(app).checkActivities(true);
        MainActivity a = pickProfileMenu("Check Update");
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
