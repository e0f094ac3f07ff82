/*
 * Signs the user in with a Google account and then at the backend, saves the returned user and
 * follow lists on the device, and opens the next screen. A tap opens Google's sign-in screen, and
 * its result comes back to onActivityResult, which on success passes the account to login. login
 * posts the account's e-mail, name and photo with OkHttp off the main thread. The reply goes back
 * to signedIn on the UI thread. signedIn fills UserProfile, writes the follow and followtag rows
 * through store, then reads and clears the saved redirect, starts the matching activity and closes
 * itself.
 */
package com.tortavel.makeupcontouring;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Google sign-in, then sign-in at the backend with the account; the user is kept in UserProfile,
 * whom and which tags they follow in the tables follow and followtag.
 * Afterwards it opens what Config "redirect" names (a post, a tag or a profile) or the own profile.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that ties startActivityForResult in onClick to the check in onActivityResult;
     * its value only has to match in both places.
     */
    private static final int RC_SIGN_IN = 9001;
    private String TAG = "LoginActivity";
    private GoogleApiClient google_api_client;
    private TextView message;
    /**
     * One client is kept for the activity, so every login call goes through the same OkHttp
     * instance.
     */
    private OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        message = (TextView) findViewById(R.id.loginMessage);
        // requestEmail is needed because login sends account.getEmail(), which Google leaves empty
        // unless the e-mail scope is asked for.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        google_api_client = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        findViewById(R.id.sign_in_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The chosen account arrives later in onActivityResult under RC_SIGN_IN, not here.
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(google_api_client), RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are left to the superclass.
        if (requestCode != RC_SIGN_IN) return;
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result.isSuccess()) {
            message.setText("Signing in...");
            login(result.getSignInAccount());
        } else {
            // A cancelled or failed Google sign-in only shows the message, so the button can be
            // tapped again.
            failed();
        }
    }

    private void failed() {
        message.setText("Sign-in failed, please try again");
    }

    /**
     * Signs in at the backend, which finds or makes the user of the account's e-mail.
     */
    private void login(GoogleSignInAccount account) {
        // Name and photo fall back to an empty string when the account lacks them, so the form
        // never gets a null value for those two parts.
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("email", account.getEmail())
                .addFormDataPart("name", account.getDisplayName() == null ? "" : account.getDisplayName())
                .addFormDataPart("photo", account.getPhotoUrl() == null ? "" : account.getPhotoUrl().toString())
                .build();
        Request request = new Request.Builder()
                .url("https://api.example/api/1.1/login/YOUR_API_KEY/")
                .post(formBody)
                .build();
        // enqueue runs the call on an OkHttp thread, so both callbacks hop back with runOnUiThread
        // before touching the message view or starting activities.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Login failed: " + e.getMessage());
                runOnUiThread(new Runnable() {
                    public void run() {
                        failed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once here, off the UI thread. The HTTP status is not checked,
                // so the JSON alone decides success in signedIn.
                final String output = response.body().string();
                runOnUiThread(new Runnable() {
                    public void run() {
                        signedIn(output);
                    }
                });
            }
        });
    }

    /** Stores each value as a row of the table for the user, as the follow taps do. */
    private void store(JSONArray values, String table, String column, String userId) throws JSONException {
        // One insert per array element, with the signed-in user's id on each row. For example,
        // values ["12","40"] into "follow"/"follow_id" for user "7" gives two rows: (12, 7) and
        // (40, 7). An empty array inserts nothing.
        DatabaseHandler dbHelper = new DatabaseHandler(this);
        for (int n = 0; n < values.length(); n++) {
            ContentValues cv = new ContentValues();
            cv.put(column, values.getString(n));
            cv.put("user_id", userId);
            dbHelper.insert(table, cv);
        }
    }

    private void signedIn(String output) {
        try {
            // Expects [{"result":"1","user":{...},"follow":[...],"followtag":[...]}] and reads
            // only the first element. A reply that is not a JSON array, or is an empty one, throws
            // JSONException and ends in failed().
            JSONObject answer = new JSONArray(output).getJSONObject(0);
            // matches is a whole-string regex match, so only the exact text "1" counts as success.
            // "0", "" or "10" all fail.
            if (!answer.getString("result").matches("1")) {
                failed();
                return;
            }
            JSONObject user = answer.getJSONObject("user");
            UserProfile loggedinuser = new UserProfile(getApplicationContext());
            loggedinuser.setUserid(user.getString("id"));
            loggedinuser.setUsername(user.getString("user_name"));
            loggedinuser.setDisplayname(user.getString("first_name"));
            loggedinuser.setEmail(user.getString("email"));
            loggedinuser.setUserProfilePic(user.getString("profile_pic"));
            // Profile reads the text "null" as no bio.
            String bio = user.isNull("bio") ? "" : user.getString("bio");
            loggedinuser.setAboutyou(bio.isEmpty() ? "null" : bio);
            loggedinuser.setPosts(user.getString("posts"));
            loggedinuser.setLikes(user.getString("likes"));
            loggedinuser.setDiscussion(user.getString("discussion"));
            // getInt also accepts numbers sent as strings, but throws JSONException for
            // non-numeric text, which aborts the sign-in below.
            loggedinuser.setFollowed(user.getInt("followers"));
            loggedinuser.setFollowing(user.getInt("following"));
            loggedinuser.setType(user.getString("type"));
            loggedinuser.setUsertoken(user.getString("token"));
            // The follow buttons read whom and which tags the user follows from these tables.
            store(answer.getJSONArray("follow"), "follow", "follow_id", user.getString("id"));
            store(answer.getJSONArray("followtag"), "followtag", "tag", user.getString("id"));
        } catch (JSONException e) {
            // Any missing or mistyped field stops here before the redirect, so the user stays on
            // this screen with the failure message.
            Log.e(TAG, "Login answer: " + e.getMessage());
            failed();
            return;
        }
        // The redirect is cleared as soon as it is read, so it is used for this one sign-in only
        // and a later sign-in opens the profile.
        Config config = new Config(this);
        String redirect = config.getLocal("redirect");
        config.setLocal("redirect", null);
        Intent i;
        // Example: "post:42:m:cdn:7/a.jpg" with limit 4 splits into
        // ["post","42","m","cdn:7/a.jpg"], so id, mode and the whole image URL land in the extras.
        if (redirect != null && redirect.startsWith("post:")) {
            // The image URL holds ":" itself.
            String[] post = redirect.split(":", 4);
            i = new Intent(this, DetailActivity.class);
            i.putExtra("itemID", post[1]);
            i.putExtra("mode", post[2]);
            i.putExtra("img", post[3]);
        } else if (redirect != null && redirect.startsWith("tag:")) {
            // substring(4) drops the "tag:" prefix, so "tag:contour" opens the tag "contour".
            i = new Intent(this, TagActivity.class);
            i.putExtra("tag", redirect.substring(4));
        } else if (redirect != null && redirect.startsWith("profile:")) {
            // substring(8) drops the "profile:" prefix, so "profile:user1" opens user1's profile.
            i = new Intent(this, ProfileActivity.class);
            i.putExtra("user", redirect.substring(8));
        } else {
            // MainActivity draws its pages again, on the profile.
            i = new Intent(this, MainActivity.class);
            // An existing MainActivity is brought forward and gets the intent in onNewIntent, with
            // the activities above it removed. Only the presence of the "profile" extra matters
            // there.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("profile", "true");
        }
        startActivity(i);
        // Closing the login screen keeps Back from returning to it after sign-in.
        finish();
    }
}
