/*
 * Lets the signed-in user change display name and bio, or upload a new profile picture when opened
 * with "dp". save and upload each build a multipart form and go through post, which sends it
 * asynchronously. answered parses the reply on the UI thread and, when result is "1", runs the
 * caller's Answer, which writes the new values into UserProfile and calls showProfile. Any
 * failure, network or JSON, ends in one "Could not save" toast and leaves the screen open.
 */
package com.tortavel.makeupcontouring;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tortavel.makeupcontouring.models.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Edits the display name and bio of the signed-in user. Opened with extra "dp" (a tap on the
 * picture) it first lets the user choose a new profile picture and uploads it.
 */
public class EditProfileActivity extends AppCompatActivity {

    private static final int PICK_IMAGE = 1;
    private String TAG = "EditProfileActivity";
    private UserProfile loggedinuser;
    private EditText name;
    private EditText bio;
    /**
     * One client is shared by every request from this screen.
     */
    private OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        loggedinuser = new UserProfile(getApplicationContext());
        name = (EditText) findViewById(R.id.editName);
        bio = (EditText) findViewById(R.id.editBio);
        name.setText(loggedinuser.getDisplayname());
        // The text "null" is stored for no bio, so it is kept out of the field along with a real
        // null.
        if (loggedinuser.getAboutyou() != null && !loggedinuser.getAboutyou().matches("null")) {
            bio.setText(loggedinuser.getAboutyou());
        }
        findViewById(R.id.saveProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // savedInstanceState is null only on first creation, so the picker is not started again
        // after a rotation.
        if (getIntent().hasExtra("dp") && savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick does nothing and leaves the form as filled.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            upload(data.getData());
        }
    }

    private void save() {
        final String n = name.getText().toString().trim();
        final String b = bio.getText().toString().trim();
        // The bio may be empty; only the name is required.
        if (n.isEmpty()) {
            Toast.makeText(this, "Please enter a display name", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("n", n)
                .addFormDataPart("b", b)
                .build();
        post("https://api.example/api/1.1/profile/update/YOUR_API_KEY/" + loggedinuser.getUsertoken() + "/", formBody,
                new Answer() {
                    public void ok(JSONObject answer) {
                        // UserProfile changes only after the server has accepted the update.
                        loggedinuser.setDisplayname(n);
                        // Profile reads the text "null" as no bio.
                        loggedinuser.setAboutyou(b.isEmpty() ? "null" : b);
                        showProfile();
                    }
                });
    }

    /**
     * Uploads the chosen picture (read through the ContentResolver) and stores its new URL.
     */
    private void upload(Uri uri) {
        byte[] img;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; each pass appends at
            // most 8192 bytes.
            for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
            in.close();
            img = out.toByteArray();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Picture: " + e.getMessage());
            Toast.makeText(this, "Could not read the picture", Toast.LENGTH_SHORT).show();
            return;
        }
        String type = getContentResolver().getType(uri);
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("img", "profile", RequestBody.create(MediaType.parse(type == null ? "image/*" : type), img))
                .build();
        post("https://api.example/api/1.1/profile/picture/YOUR_API_KEY/" + loggedinuser.getUsertoken() + "/", formBody,
                new Answer() {
                    public void ok(JSONObject answer) throws JSONException {
                        // The answer carries the new picture URL under profile_pic. A missing key
                        // throws into answered's catch and shows the failure toast.
                        loggedinuser.setUserProfilePic(answer.getString("profile_pic"));
                        showProfile();
                    }
                });
    }

    private interface Answer {
        /**
         * Lets ok throw, so answered's single catch turns a bad answer into the failure toast.
         */
        void ok(JSONObject answer) throws JSONException;
    }

    /**
     * Posts the form; on result "1" hands the answer to done on the UI thread, else says it failed.
     */
    private void post(String url, RequestBody formBody, final Answer done) {
        Request request = new Request.Builder().url(url).post(formBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null output marks a network failure for answered.
                answered(null, done);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                answered(response.body().string(), done);
            }
        });
    }

    private void answered(final String output, final Answer done) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The reply is a JSON array whose first object holds result.
                    JSONObject answer = output == null ? null : new JSONArray(output).getJSONObject(0);
                    // result must be exactly "1"; anything else falls through to the toast.
                    if (answer != null && answer.getString("result").matches("1")) {
                        done.ok(answer);
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Answer: " + e.getMessage());
                }
                Toast.makeText(EditProfileActivity.this, "Could not save, please try again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Back to MainActivity, whose profile page is drawn again with the new values.
     */
    private void showProfile() {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes the screens above an existing MainActivity, and SINGLE_TOP hands it
        // this intent instead of creating a new instance.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("profile", "true");
        startActivity(i);
        finish();
    }
}
