/*
 * Lists the posts of one tag. onCreate reads the tag from the intent, shows it as the title, and
 * starts an HttpUtil request for that tag. The reply is parsed on the UI thread into FeedItems,
 * after which the progress bar is hidden and the list is handed to MyRecyclerAdapter in mode
 * "tag". The tag is kept in the public field tg so the adapter can read it from the activity.
 */
package com.tortavel.makeupcontouring;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.tortavel.makeupcontouring.adapter.MyRecyclerAdapter;
import com.tortavel.makeupcontouring.models.FeedItem;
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
 * The posts of the tag in the "tag" extra, listed by MyRecyclerAdapter in mode "tag".
 */
public class TagActivity extends AppCompatActivity {

    private String TAG = "TagActivity";
    // Read by the list adapters in mode "tag"
    public String tg;
    private RecyclerView mRecyclerView;
    private ProgressBar progressBar;
    private List<FeedItem> feedsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // tg feeds the title, the request URL and the adapter, so it has to be set before
        // getFromAPI runs.
        tg = getIntent().getStringExtra("tag");
        setTitle("#" + tg);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        getFromAPI();
    }

    private void getFromAPI() {
        // The tag goes into the path as it is.
        String url = "http://beautyfeed.example/api/1.1/tag/API_KEY_PLACEHOLDER/" + tg + "/";
        HttpUtil.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request is only logged: the progress bar keeps showing and no adapter
                // is set.
                Log.e(TAG, "Try Again");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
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

    /** [{"posts":[post]}], each post as the feeds read it. */
    private void parseResult(String result) {
        // A new list is built for each parse. If parsing stops partway, the items already added
        // are still shown.
        feedsList = new ArrayList<FeedItem>();
        try {
            // The posts come from the first object's "posts" array. Without it a JSONException is
            // thrown and an empty list is shown.
            JSONArray Posts = new JSONArray(result).optJSONObject(0).getJSONArray("posts");
            for (int i = 0; i < Posts.length(); i++) {
                JSONObject post = Posts.getJSONObject(i);
                // Tags are joined with a trailing comma and split again below. For example,
                // ["a","b"] gives "a,b," and then ["a","b"], because split drops trailing empty
                // strings. A post without tags ends up with [""].
                String finalTags = "";
                JSONArray tagsPost = post.optJSONArray("tags");
                for (int a = 0; tagsPost != null && a < tagsPost.length(); a++) {
                    finalTags += tagsPost.getString(a) + ",";
                }
                FeedItem item = new FeedItem();
                item.setPostId(post.getString("id"));
                // Type, likes and messages come as strings and are parsed to numbers.
                item.setBlog_type(Integer.valueOf(post.getString("type")));
                item.setTitle(post.getString("title"));
                item.setPostDescription(post.getString("desc"));
                item.setThumbnail(post.getString("src"));
                item.setSource(post.getString("source"));
                item.setFirstname(post.getString("first_name"));
                item.setUsername(post.getString("user_name"));
                item.setUserpic(post.getString("profile_pic"));
                item.setLikeCount(Integer.valueOf(post.getString("likes")));
                item.setCommentCount(Integer.valueOf(post.getString("messages")));
                item.setTags(finalTags.split(","));
                feedsList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error:" + e.getMessage());
        }
        // Runs after success or a JSON error alike, so the spinner is replaced by whatever was
        // parsed.
        progressBar.setVisibility(View.INVISIBLE);
        mRecyclerView.setAdapter(new MyRecyclerAdapter(TagActivity.this, feedsList, "tag"));
    }
}
