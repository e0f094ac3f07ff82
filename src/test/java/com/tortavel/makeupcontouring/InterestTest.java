/*
 * Runs InterestActivity under Robolectric. On that screen a user taps tag chips in a chip cloud
 * and must pick five before the submit button is accepted. The first test signs in a user who
 * follows nothing and lets MainActivity launch the screen itself. It then follows the result
 * through the followtag rows, the server's myfeed total, and the My Feed and Featured lists after
 * the intent is handed back to MainActivity. The other tests check that tapping a chip again
 * lowers the count, and that with TestSupport.down set the screen shows a toast and finishes.
 * Every test first waits until eight chips are present, since the tags load asynchronously.
 */
package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A user who follows nothing picks five interests, and My Feed fills. */
@RunWith(RobolectricTestRunner.class)
public class InterestTest {

    /**
     * Set in setUp; used for sign-in and for reading the database.
     */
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

    @Test
    public void fivePicksAreNeededThenMyFeedFills() throws Exception {
        // User id 4, "dora", is signed in with no followed tags.
        TestSupport.signIn(app, "4", "dora", "Dora", "dddddddddddddddddddddddddddddddd");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity starts the next activity on its own, so the test waits for that intent and
        // then builds InterestActivity from it.
        TestSupport.waitUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 10000);
        InterestActivity interest = Robolectric.buildActivity(InterestActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        final ViewGroup chips = (ViewGroup) interest.findViewById(R.id.chip_cloud);
        TestSupport.waitUntil(() -> chips.getChildCount() == 8, 5000);
        // Four picks are one short of the five required, so the submit below only shows the toast.
        for (int i = 0; i < 4; i++) chips.getChildAt(i).performClick();
        interest.findViewById(R.id.signup_btn).performClick();
        assertEquals("Please select tags of your interest", ShadowToast.getTextOfLatestToast());
        // The fifth pick reaches the required count.
        chips.getChildAt(4).performClick();
        interest.findViewById(R.id.signup_btn).performClick();
        // The save is asynchronous; the screen starts MainActivity only after it completes.
        TestSupport.waitUntil(() -> shadowOf(interest).peekNextStartedActivity() != null, 5000);
        Intent back = shadowOf(interest).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // One followtag row per picked chip, all for user 4.
        assertEquals("5", new DatabaseHandler(app).queryValue("select count(_id) from followtag where user_id='4'"));
        // dora's feed on the stand-in now holds the 13 posts of those tags; its first page shows.
        assertEquals(13, new JSONArray(TestSupport.call("http://api.example/api/1.1/myfeed/KEY/4/")).getJSONObject(0).getInt("total"));
        // The intent InterestActivity started is delivered to the existing MainActivity, as the
        // system would deliver it.
        main.newIntent(back);
        final RecyclerView list = TestSupport.list(TestSupport.open(main.get(), 0, 0));
        // Eight of the 13 posts appear, which is the first page the comment above refers to.
        TestSupport.waitForItems(list, 8);
        // Featured, made anew with the same intent, still loads.
        TestSupport.row(TestSupport.list(TestSupport.open(main.get(), 0, 1)), "Lash lift results");
    }

    @Test
    public void anUnpickedTagNoLongerCounts() throws Exception {
        InterestActivity interest = Robolectric.buildActivity(InterestActivity.class).setup().get();
        final ViewGroup chips = (ViewGroup) interest.findViewById(R.id.chip_cloud);
        TestSupport.waitUntil(() -> chips.getChildCount() == 8, 5000);
        for (int i = 0; i < 5; i++) chips.getChildAt(i).performClick();
        // Tapping chip 2 a second time unpicks it, so five picks drop back to four, as the message
        // text shows.
        chips.getChildAt(2).performClick();
        assertEquals("Please Select 4/5 Tags of your interest", ((TextView) interest.findViewById(R.id.messageText)).getText().toString());
        interest.findViewById(R.id.signup_btn).performClick();
        assertEquals("Please select tags of your interest", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheTagsTheScreenSaysSoAndCloses() throws Exception {
        // The flag is cleared in finally, so a failed assertion does not leave it set for later
        // tests.
        TestSupport.down(true);
        try {
            InterestActivity interest = Robolectric.buildActivity(InterestActivity.class).setup().get();
            // The activity finishes itself after the tags fail to load.
            TestSupport.waitUntil(interest::isFinishing, 5000);
            assertEquals("Internet Connection Issue..", ShadowToast.getTextOfLatestToast());
        } finally {
            TestSupport.down(false);
        }
    }
}
