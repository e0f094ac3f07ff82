/*
 * Tests the edit-profile screen reached from the profile tab: saving a new name and bio, and
 * uploading a newly picked picture. Each test starts signed in, opens the profile through
 * LoginTest's helpers and builds EditProfileActivity from the intent that the tap started. It then
 * checks the stored UserProfile and the user record the server returns. For the name, it also
 * checks the profile view after MainActivity receives the editor's next intent.
 */
package com.tortavel.makeupcontouring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortavel.makeupcontouring.models.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Both paths need a signed-in user, so every test here starts with one.
        TestSupport.signInAnna(app);
    }

    /**
     * Reads a whole response body as bytes; try-with-resources closes the response.
     */
    private static byte[] get(String url) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.body().bytes();
        }
    }

    /** Anna as the stand-in now answers her. */
    private static JSONObject annaAtTheStandIn() throws Exception {
        // The server replies with an array whose first object wraps the user under the key user.
        return new JSONArray(new String(get("http://api.example/api/1.1/user/YOUR_API_KEY/anna/"), "UTF-8"))
                .getJSONObject(0).getJSONObject("user");
    }

    @Test
    public void editProfileFromTheMenuSavesNameAndBio() throws Exception {
        ActivityController<MainActivity> c = LoginTest.openProfile(R.id.moreOptions);
        final MainActivity a = c.get();
        LoginTest.profileView(a).findViewById(R.id.moreOptions).performClick();
        // The menu opens as a popup window, and its item at index 0 opens the editor.
        TestSupport.waitUntil(() -> shadowOf(app).getLatestPopupWindow() != null, 3000);
        LoginTest.clickPopupItem(app, 0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        // From the menu the intent carries no dp extra; the picture path below sets it to "true".
        assertFalse(edit.hasExtra("dp"));

        final EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        EditText name = (EditText) e.findViewById(R.id.editName);
        assertEquals("Anna", name.getText().toString());
        name.setText("Anna Bell");
        ((EditText) e.findViewById(R.id.editBio)).setText("Brows and blush");
        e.findViewById(R.id.saveProfile).performClick();
        // Saving finishes the editor; the test waits up to 5 seconds for that.
        TestSupport.waitUntil(e::isFinishing, 5000);

        // Checks both the locally stored profile and the server's copy, where the name is kept as
        // first_name.
        UserProfile user = new UserProfile(app);
        assertEquals("Anna Bell", user.getDisplayname());
        assertEquals("Brows and blush", user.getAboutyou());
        JSONObject anna = annaAtTheStandIn();
        assertEquals("Anna Bell", anna.getString("first_name"));
        assertEquals("Brows and blush", anna.getString("bio"));

        // Hands the intent the editor started to the existing MainActivity as a new intent, and
        // the displayed name must then change.
        c.newIntent(shadowOf(e).getNextStartedActivity());
        TestSupport.waitUntil(() -> LoginTest.profileView(a) != null && LoginTest.profileView(a).findViewById(R.id.displayName) != null
                && "Anna Bell".equals(((TextView) LoginTest.profileView(a).findViewById(R.id.displayName)).getText().toString()), 3000);
        TextView bio = (TextView) LoginTest.profileView(a).findViewById(R.id.bio);
        assertEquals(View.VISIBLE, bio.getVisibility());
        assertEquals("Brows and blush", bio.getText().toString());
    }

    @Test
    public void aTapOnThePictureUploadsTheChosenPicture() throws Exception {
        ActivityController<MainActivity> c = LoginTest.openProfile(R.id.imageuser);
        MainActivity a = c.get();
        LoginTest.profileView(a).findViewById(R.id.imageuser).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        // The picture tap sets dp to "true", and the editor then starts a picker as soon as it is
        // set up.
        assertEquals("true", edit.getStringExtra("dp"));

        final EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        Intent pick = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A small byte array is written to a cache file and returned as the picker's choice, so
        // the upload can be compared byte for byte.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        File f = new File(app.getCacheDir(), "chosen.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(picture);
        }
        // Delivers the picker's result as if the user had chosen that file.
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        TestSupport.waitUntil(e::isFinishing, 5000);

        String url = new UserProfile(app).getUserProfilePic();
        // The stored URL points into the server's image path, must equal profile_pic there, and
        // must serve back the same bytes.
        assertTrue(url, url.startsWith("http://api.example/img/up-"));
        assertEquals(url, annaAtTheStandIn().getString("profile_pic"));
        assertArrayEquals(picture, get(url));
        // After the upload the editor starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
    }
}
