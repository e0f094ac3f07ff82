/*
 * Fetches the users who liked a post and shows them with their follow state from the local follow
 * table. getFromAPI downloads the answer and hands its text to parseResult on the UI thread.
 * parseResult reads the followed ids, builds PeopleItems, hides the progress bar and sets a new
 * adapter.
 */
package com.tortavel.makeupcontouring;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.tortavel.makeupcontouring.adapter.UsersRecyclerAdapter;
import com.tortavel.makeupcontouring.models.PeopleItem;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;
import com.tortavel.makeupcontouring.utilities.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users who liked the post in the "post" extra, listed by UsersRecyclerAdapter in mode "tag"
 * with their follow buttons.
 */
public class LikeProfileActivity extends AppCompatActivity {

    private String TAG = "LikeProfileActivity";
    // The post id; read by UsersRecyclerAdapter in mode "tag"
    public String tg;
    private RecyclerView mRecyclerView;
    private ProgressBar progressBar;
    private List<PeopleItem> feedsList;
    private DatabaseHandler dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle("Likes");
        tg = getIntent().getStringExtra("post");
        dbHelper = new DatabaseHandler(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // tg must be set before the fetch, since it is part of the request path.
        getFromAPI();
    }

    private void getFromAPI() {
        String url = "http://api.example/api/1.1/post/likes/YOUR_API_KEY/" + tg + "/";
        HttpUtil.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Nothing else happens on failure: the progress bar keeps turning and no list is
                // set.
                Log.e(TAG, "Try Again");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread; only parsing and view work move to the
                // UI thread.
                final String myResponse = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parseResult(myResponse);
                    }
                });
            }
        });
    }

    /** [{"count":N,"users":[user]|null}] */
    private void parseResult(String result) {
        feedsList = new ArrayList<PeopleItem>();
        // The follow table holds only the signed-in user's follows (logout empties it)
        List<String> following = new ArrayList<String>();
        Cursor c = dbHelper.query("select follow_id from follow");
        // The loop reads from the cursor's current position, relying on query to leave it on the
        // first row. A null cursor gives an empty following list.
        for (; c != null && !c.isAfterLast(); c.moveToNext()) following.add(c.getString(0));
        if (c != null) c.close();
        try {
            JSONObject postValue = new JSONArray(result).optJSONObject(0);
            // A null users field, as for a post without likes, gives an empty list.
            if (!postValue.isNull("users")) {
                JSONArray users = postValue.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    PeopleItem item = new PeopleItem();
                    item.setId(user.getString("id"));
                    item.setUsername(user.getString("user_name"));
                    item.setFirstname(user.getString("first_name"));
                    item.setProfile_img(user.getString("profile_pic"));
                    // true shows the "Follow" button, as in the other people lists
                    item.setFollowed(!following.contains(item.getId()));
                    feedsList.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error:" + e.getMessage());
        }
        // Hidden after both a good and a malformed answer.
        progressBar.setVisibility(View.INVISIBLE);
        mRecyclerView.setAdapter(new UsersRecyclerAdapter(LikeProfileActivity.this, feedsList, "tag"));
    }
}
