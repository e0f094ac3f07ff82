/*
 * Shows one user's posts in a pull-to-refresh list. onCreateView sets up the views and starts
 * getFromAPI, which requests the user's posts through HttpUtil. In the response callback,
 * parseResult turns the JSON into FeedItem objects and then posts updateListview to the UI thread,
 * which installs a fresh MyRecyclerAdapter. Swiping down repeats the same fetch. setUser has to be
 * called before the view is created, because UserName goes straight into the request path.
 */
package com.tortavel.makeupcontouring.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.adapter.MyRecyclerAdapter;
import com.tortavel.makeupcontouring.models.FeedItem;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;
import com.tortavel.makeupcontouring.utilities.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicUserPosts extends Fragment {
    private RecyclerView mRecyclerView;
    private MyRecyclerAdapter adapter;
    OkHttpClient client = new OkHttpClient();
    private ProgressBar progressBar;
    private TextView norecord;
    private ArrayList<HashMap<String, String>> rssItemList;
    /**
     * Rebuilt from scratch by each response that carries a posts key. It stays null until then, so
     * updateListview may only run after parseResult has assigned it.
     */
    private List<FeedItem> feedsList;
    private Config config;
    private DatabaseHandler dbHelper;
    private UserProfile loggedinuser;
    private String TAG = "PublicUserPosts";
    /**
     * Public and set through setUser. The value is appended as it is as the last path segment of
     * the request, so a null value becomes the text null in the path.
     */
    public String UserName;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Only stores the name and triggers no reload, so a change made after the view exists takes
     * effect on the next swipe refresh.
     */
    public void setUser(String _user) {
        UserName = _user;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.posts, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // The spinner and the wait text stay until a callback hides them. A response without a
        // posts key, or one that fails to parse, leaves them as they are.
        progressBar.setVisibility(View.VISIBLE);
        norecord = (TextView) rootView.findViewById(R.id.norecord);
        norecord.setText("Please wait...");


        /* Database Handler */

        config = new Config(getActivity());
        dbHelper = new DatabaseHandler(getActivity());
        loggedinuser = new UserProfile(getActivity().getApplicationContext());

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reruns the whole fetch, and each HTTP callback turns the refreshing
                // indicator off again.
                getFromAPI();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The initial load runs each time the view is created, so coming back after the view was
        // destroyed fetches the posts again.
        getFromAPI();

        return rootView;
    }

    private void getFromAPI() {

        // The endpoint path is the key segment followed by UserName, with each segment ending in a
        // slash.
        String url = "http://makeup-api.example/api/1.1/user/posts/"
                + "YOUR_API_KEY" + "/"
                + UserName + "/";

        // The callback methods touch views only through runOnUiThread, so they do not depend on
        // being called on the main thread.
        HttpUtil.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // getActivity() is null once the fragment is detached. The check skips the UI
                // update, so a request that finishes late does not crash.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            swipeContainer.setRefreshing(false);
                            progressBar.setVisibility(View.INVISIBLE);
                            norecord.setText("Internet Connection Issue..");
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory and closes it. Parsing then runs right
                // here, before the refresh indicator is cleared.
                final String myResponse = response.body().string();
                parseResult(myResponse);
                // Only the swipe indicator is cleared here. The list, the spinner and the empty
                // text are updated by parseResult through updateListview.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            swipeContainer.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }


    /**
     * Must run on the UI thread with feedsList already assigned. Each call builds a new adapter,
     * so the shown list is replaced, never merged.
     */
    private void updateListview(boolean noscroll) {

        if (feedsList.size() == 0) {
            // With zero posts the status text is reused as the empty message and stays visible.
            // Otherwise it is hidden with GONE, so it takes no space.
            norecord.setText("User haven't make any post...");
        }
        else {
            norecord.setVisibility(View.GONE);
        }

        progressBar.setVisibility(View.INVISIBLE);

        // The fixed mode string and UserName are passed through to MyRecyclerAdapter together with
        // the parsed items.
        adapter = new MyRecyclerAdapter(getActivity(), feedsList, "userposts", UserName);
        mRecyclerView.setAdapter(adapter);

    }


    /**
     * Expects a JSON array whose first element holds a posts array; for example,
     * [{"posts":[{...},{...}]}] gives two FeedItems. Null input, empty input and a missing posts
     * key return without touching the UI. A JSONException anywhere is logged, and the list is not
     * shown, because updateListview is only posted after the loop completes.
     */
    private void parseResult(String result) {

        if (result != null && !result.isEmpty()) {
            JSONArray Posts = null;
            try {
                JSONObject postValue = new JSONArray(result).getJSONObject(0);
                if (postValue.has("posts")) {
                    Posts = postValue.getJSONArray("posts");

                    // A fresh list is made for each response, so a refresh replaces earlier posts
                    // instead of appending to them.
                    feedsList = new ArrayList<FeedItem>();

                    if (Posts.length() > 0) {
                        for (int i = 0; i < Posts.length(); i++) {
                            // Null entries in the posts array are skipped and produce no item.
                            if (!Posts.isNull(i)) {
                                JSONObject post = Posts.optJSONObject(i);

                                // Each tag is appended with a trailing comma, so ["eyes","lips"]
                                // gives eyes,lips, which is split back into an array further down.
                                String finalTags = "";

                                if (post != null && post.has("tags") && !post.isNull("tags")) {
                                    try {
                                        JSONArray tagsPost = post.getJSONArray("tags");
                                        if (tagsPost.length() > 0) {
                                            for (int a = 0; a < tagsPost.length(); a++) {
                                                finalTags += tagsPost.getString(a) + ",";
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A bad tags value costs only the tags joined after the
                                        // error; the post itself is still built and added.
                                        e.printStackTrace();
                                        Log.e(TAG, "Error Inner:" + e.getMessage());
                                    }

                                }

                                FeedItem item = new FeedItem();
                                item.setPostId(post.getString("id"));
                                item.setTitle(post.getString("title"));
                                item.setPostDescription(post.getString("desc"));
                                item.setThumbnail(post.getString("src"));
                                item.setFirstname(post.getString("first_name"));
                                item.setUsername(post.getString("user_name"));
                                item.setUserpic(post.getString("profile_pic"));
                                // likes, messages and type are read with getString and then
                                // converted with Integer.valueOf, so a JSON number or a numeric
                                // string both work.
                                item.setLikeCount(Integer.valueOf(post.getString("likes")));
                                item.setSource(post.getString("source"));

                                // When messages is JSON null, the comment count is left at
                                // whatever FeedItem holds by default.
                                if (!post.isNull("messages"))
                                    item.setCommentCount(Integer.valueOf(post.getString("messages")));

                                item.setBlog_type(Integer.valueOf(post.getString("type")));
                                // split drops trailing empty strings, so eyes,lips, becomes two
                                // tags. A post with no tags gives a one-element array holding an
                                // empty string.
                                item.setTags(finalTags.split(","));

                                feedsList.add(item);

                            }
                        }
                    }

                    // Reached only when the whole posts array parsed without a JSONException.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                updateListview(false);
                            }
                        });
                    }
                }
            } catch (final JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error:" + e.getMessage());
            }
        }

    }
}
