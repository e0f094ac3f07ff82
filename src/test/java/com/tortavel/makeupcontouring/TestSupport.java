package com.tortavel.makeupcontouring;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.HttpUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Helpers shared by the tests and the start. */
public final class TestSupport {

    /** The seed user of the backend stand-in. */
    public static final String ANNA_ID = "1";
    public static final String ANNA = "anna";
    public static final String ANNA_FIRST_NAME = "Anna";
    public static final String ANNA_TOKEN = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";

    private TestSupport() {
    }

    /** Waits up to 60 s until the stand-in answers on ports 80 and 443. */
    public static void awaitServer() throws InterruptedException {
        // Each probe takes up to 500 ms per port, then 200 ms pause; 60 s in total.
        long end = System.currentTimeMillis() + 60000;
        // Both ports must accept, as the API is called over http and https.
        while (!(accepts(80) && accepts(443))) {
            if (System.currentTimeMillis() > end) fail("the backend stand-in does not answer on 127.0.0.1:80 and :443");
            Thread.sleep(200);
        }
    }

    private static boolean accepts(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Puts the stand-in's store back to its seed data. */
    public static void reset() throws IOException {
        control("_reset/");
    }

    /** While on, the stand-in closes every API connection unanswered, as an unreachable server would. */
    public static void down(boolean on) throws IOException {
        control("_down/" + (on ? 1 : 0) + "/");
    }

    private static void control(String path) throws IOException {
        // OkHttp rejects a POST without a body, hence an empty text one.
        Request request = new Request.Builder().url("http://api.example/" + path)
                .post(RequestBody.create(MediaType.parse("text/plain"), "")).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // A non-2xx answer fails the test with the path and code.
            if (!response.isSuccessful()) fail(path + " answered " + response.code());
        }
    }

    /** Idles the main looper until cond holds, failing after ms milliseconds. */
    public static void waitUntil(Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Idles before checking, so a condition is tested at least once even with ms of 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            if (System.currentTimeMillis() > end) fail("condition not met within " + ms + " ms");
            // The main looper only runs through idle; the pause lets network threads move on.
            Thread.sleep(20);
        }
    }

    /** Idles the main looper for ms milliseconds while answers come in. */
    public static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Lets the loads that a test started end, and their posts to the main thread run, while the
     * test's screens still exist: a post that came after Robolectric's reset would run in the next
     * test's set-up, against views with no application.
     */
    public static void settle() throws Exception {
        // Read through reflection: HttpUtil must keep a static field named client holding the
        // OkHttpClient.
        Field field = HttpUtil.class.getDeclaredField("client");
        field.setAccessible(true);
        final Dispatcher dispatcher = ((OkHttpClient) field.get(null)).dispatcher();
        // Counts running calls only; calls still queued in the dispatcher are not waited for.
        waitUntil(() -> dispatcher.runningCallsCount() == 0, 5000);
        // Time for the main-thread posts that the ended calls leave behind.
        idleFor(300);
    }

    /** Stores a signed-in user as the sign-in screen does. */
    public static void signIn(Context ctx, String userid, String username, String firstName, String token) {
        UserProfile user = new UserProfile(ctx);
        user.setUserid(userid);
        user.setUsername(username);
        user.setDisplayname(firstName);
        user.setUsertoken(token);
        user.setAboutyou("null");
        // The counts start at 0 so titles show only what the tabs' loads bring.
        user.setPosts("0");
        user.setLikes("0");
        user.setDiscussion("0");
        user.setFollowing(0);
        user.setFollowed(0);
    }

    public static void signInAnna(Context ctx) {
        signIn(ctx, ANNA_ID, ANNA, ANNA_FIRST_NAME, ANNA_TOKEN);
    }

    /** The texts of the TextViews on screen under root (pages scrolled out of view left out). */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown also needs every ancestor visible; the rect test drops pages scrolled off
        // screen. A skipped view's children are skipped too.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        // Empty texts are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Selects bottom tab `bottom` of MainActivity, then tab `inner` of that page (if >= 0); returns the page shown. */
    public static Fragment open(MainActivity a, int bottom, int inner) throws Exception {
        Fragment page = select(a.getWindow().getDecorView(), R.id.bottomTabs, R.id.pager, bottom);
        // inner < 0 returns the bottom page itself.
        return inner < 0 ? page : select(page.getView(), R.id.tabs, R.id.viewpager, inner);
    }

    /** Selects tab i of the TabLayout tabsId under root and waits until the pager pagerId shows its page. */
    public static Fragment select(View root, int tabsId, int pagerId, final int i) throws Exception {
        ((TabLayout) root.findViewById(tabsId)).getTabAt(i).select();
        final ViewPager pager = (ViewPager) root.findViewById(pagerId);
        final Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
        // Both the current item and the page's view are needed before it is used.
        waitUntil(() -> pager.getCurrentItem() == i && page.getView() != null, 5000);
        return page;
    }

    /** The page's list (recycler_view). */
    public static RecyclerView list(Fragment page) {
        return (RecyclerView) page.getView().findViewById(R.id.recycler_view);
    }

    /** Waits until the list has n items. */
    public static void waitForItems(final RecyclerView list, final int n) throws Exception {
        // Exactly n items, not at least n.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == n, 10000);
    }

    /** Waits until a row of the list holds the text; scrolls to it and returns its view. */
    public static View row(final RecyclerView list, final String text) throws Exception {
        final View[] found = new View[1];
        waitUntil(() -> {
            // The adapter is checked on each pass, as it may be set only after the load.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                // findViewHolderForAdapterPosition returns null for rows not laid out, so each row
                // is scrolled to first.
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
                // allTexts also reads hidden views, so text in a hidden part of the row matches.
                if (h != null && allTexts(h.itemView).contains(text)) {
                    found[0] = h.itemView;
                    return true;
                }
            }
            return false;
        }, 10000);
        // Set before the condition returns true; waitUntil fails otherwise, so it is not null
        // here.
        return found[0];
    }

    /** The texts of all TextViews under root, shown or not. */
    public static List<String> allTexts(View root) {
        List<String> out = new ArrayList<>();
        // Unlike texts, empty and hidden TextViews are included.
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(allTexts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** Calls the stand-in as another client would: GET, or POST of the form fields (name, value, ...). */
    public static String call(String url, String... form) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        // With no fields it is a GET; fields must come as name, value pairs, sent as a multipart
        // form.
        if (form.length > 0) {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (int i = 0; i < form.length; i += 2) body.addFormDataPart(form[i], form[i + 1]);
            request.post(body.build());
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // The body is read whole before the response is closed.
            return response.body().string();
        }
    }
}
