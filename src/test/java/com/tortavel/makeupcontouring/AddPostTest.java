/*
 * Drives the post form from the main screen under Robolectric and checks the row it writes into
 * pendingposts. Each test opens the form through a signed-in MainActivity's add button, fills its
 * fields, saves, then reads the newest pendingposts row back through DatabaseHandler and compares
 * every column it cares about. Every test starts with TestSupport's awaitServer and reset and ends
 * with settle.
 */
package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The add button and its form, which queue a new post in pendingposts. */
@RunWith(RobolectricTestRunner.class)
public class AddPostTest {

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
    public void onlyASignedInUserSeesTheAddButton() throws Exception {
        // The same activity class is built twice, first before the TestSupport sign-in and then
        // after it, so each build shows the add button for the sign-in state it was set up with.
        MainActivity out = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, out.findViewById(R.id.addButton).getVisibility());
        TestSupport.signInAnna(app);
        MainActivity in = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, in.findViewById(R.id.addButton).getVisibility());
    }

    /** Clicks the add button of a signed-in MainActivity and opens the form it starts. */
    private AddPostActivity openForm() {
        TestSupport.signInAnna(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.addButton).performClick();
        // Under Robolectric the click only records the started intent, so the form is built from
        // that intent to receive whatever MainActivity put in it.
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(AddPostActivity.class.getName(), form.getComponent().getClassName());
        return Robolectric.buildActivity(AddPostActivity.class, form).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void fill(Activity a, String title) {
        type(a, R.id.title, title);
        // Leading and trailing spaces and a backslash: the stored description "Soft glam  for
        // evenings" has the backslash removed and is trimmed, keeping the two spaces that
        // surrounded it.
        type(a, R.id.description, " Soft glam \\ for evenings ");
        // The link ends in the title's length, so "Evening look" (12 characters) gives a link
        // ending in /blog/12, as asserted later.
        type(a, R.id.link, "http://www.studio-site.example/blog/" + title.length());
        // A blank tag sits between the commas; the saved keywords "#a,#b," show it is dropped and
        // each kept tag gets a leading # and a trailing comma.
        type(a, R.id.tags, "a, ,b");
    }

    private static String[] lastPending() {
        // query leaves the cursor on its first row, and ordering by _id descending makes that the
        // most recently queued post, so the six columns are read without moving the cursor.
        Cursor c = new DatabaseHandler(RuntimeEnvironment.getApplication())
                .query("select keywords, source_img, title, description, urlsource, blog_type from pendingposts order by _id desc");
        String[] row = new String[6];
        for (int i = 0; i < 6; i++) row[i] = c.getString(i);
        c.close();
        return row;
    }

    @Test
    public void aBlogPostFromTheFormIsQueuedWithItsPickedImage() throws Exception {
        AddPostActivity form = openForm();
        fill(form, "Evening look");
        form.findViewById(R.id.pickImage).performClick();
        ShadowActivity shadow = shadowOf(form);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returns a picked content URI as if the chooser had answered; that URI is what gets
        // stored as source_img.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        form.findViewById(R.id.save).performClick();
        assertEquals("Post saved", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        String[] row = lastPending();
        assertEquals("#a,#b,", row[0]);
        assertEquals("content://media/external/images/media/7", row[1]);
        assertEquals("Evening look", row[2]);
        assertEquals("Soft glam  for evenings", row[3]);
        assertEquals("http://www.studio-site.example/blog/12", row[4]);
        // An image post from this form is stored with blog_type 2; the video test expects 3.
        assertEquals("2", row[5]);
        assertEquals("true", new Config(app).getLocal("newdata"));
    }

    @Test
    public void aVideoPostFromTheFormIsQueuedWithItsVideoId() throws Exception {
        AddPostActivity form = openForm();
        // Switching to video hides the image picker, and the typed video id takes the image's
        // place in source_img.
        form.findViewById(R.id.postVideo).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.pickImage).getVisibility());
        fill(form, "Smoky eye");
        type(form, R.id.videoId, "vid12345678");
        form.findViewById(R.id.save).performClick();
        assertTrue(form.isFinishing());
        String[] row = lastPending();
        assertEquals("#a,#b,", row[0]);
        assertEquals("vid12345678", row[1]);
        assertEquals("Smoky eye", row[2]);
        assertEquals("3", row[5]);
        assertEquals("true", new Config(app).getLocal("newdata"));
    }
}
