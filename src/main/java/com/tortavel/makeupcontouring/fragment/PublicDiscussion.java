/*
 * Lists the posts that one user has taken part in, fetched for the username given through setUser.
 * onCreateView starts the request, and each pull-to-refresh runs the same request again. The HTTP
 * callback parses the JSON on the callback thread into a fresh list of FeedItem objects, then
 * posts the list update to the UI thread. A failed request leaves a connection message; an empty
 * result shows a text saying there are no comments; otherwise a new MyRecyclerAdapter is set on
 * the RecyclerView.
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

public class PublicDiscussion extends Fragment {


    OkHttpClient client = new OkHttpClient();
    private String TAG = "PublicDiscussion";

    private RecyclerView mRecyclerView;
    private List<FeedItem> feedsList;
    private ArrayList<HashMap<String, String>> rssItemList;
    private ProgressBar progressBar;
    private MyRecyclerAdapter adapter;
    public String UserName;
    private UserProfile loggedinuser;
    private TextView norecord;

    private int scrollD = 0;
    private Config config;

    private SwipeRefreshLayout swipeContainer;
    private DatabaseHandler dbHelper;

    /**
     * Must be called before the view is created, because onCreateView starts the request straight
     * away and the URL is built from this name.
     */
    public void setUser(String _user) {
        this.UserName = _user;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Shares the posts layout, so it expects a RecyclerView, a no-record text, a progress bar
        // and a swipe container in it.
        View rootView = inflater.inflate(R.layout.posts, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        norecord = (TextView) rootView.findViewById(R.id.norecord);
        // This text shows until a result arrives or the request fails.
        norecord.setText("Please wait...");
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // make progress bar invisible
        progressBar.setVisibility(View.INVISIBLE);

        config = new Config(getActivity());

        dbHelper = new DatabaseHandler(getActivity());
        loggedinuser = new UserProfile(getActivity().getApplicationContext());
        // SwipeContainer
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh runs the same request again. The spinner stops when a response
                // arrives or the request fails.
                getFromAPI();
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The first load starts as soon as the view is built, with no wait for a swipe.
        getFromAPI();

        return rootView;
    }

    /**
     * Sends an async GET and handles both outcomes; each one stops the swipe spinner, and the
     * success path leaves the list update to parseResult.
     */
    private void getFromAPI() {

        // The username is added as the last path segment, followed by a slash.
        String url = "http://api.backend-host.example/api/1.1/discussion/YOUR_API_KEY/" + this.UserName + "/";

        Log.e(TAG, url);
        HttpUtil.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // getActivity() is null once the fragment is detached, and then the UI update is
                // skipped because there is no activity to post it to.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(false);
                            progressBar.setVisibility(View.INVISIBLE);
                            norecord.setText("Internet Connection Issue..");
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // Reads the whole body into memory before parsing.
                String myResponse = response.body().string();
                // Parsing runs on the callback thread; parseResult posts its own UI update, apart
                // from the spinner stop below.
                parseResult(myResponse);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(false);
                        }
                    });
                }

            }

        });
    }



    /**
     * Must run on the UI thread; it is reached only through runOnUiThread in parseResult.
     */
    private void updateListview(boolean noscroll) {
        // Once the no-record text is hidden, later results only change its text and never show it
        // again.
        if (feedsList.size() == 0) {
            norecord.setText("You haven't commented on any post...");
        } else {
            norecord.setVisibility(View.GONE);

        }

        progressBar.setVisibility(View.INVISIBLE);
        // A new adapter is made on each load instead of updating the old one; the mode string
        // "userlikes" and the username are passed to it.
        adapter = new MyRecyclerAdapter(getActivity(), feedsList, "userlikes", UserName);

        mRecyclerView.setAdapter(adapter);

    }


    /**
     * Expects a JSON array whose first object carries the posts under the key "likes"; any
     * JSONException in this part is logged and no list update is posted.
     */
    private void parseResult(String result) {
        Log.e(TAG, result + "");
        if (result != null) {

            if (!result.isEmpty()) {
                Boolean res = false;
                try {
                    JSONArray response = new JSONArray(result);
                    JSONObject postValue = response.getJSONObject(0);

                    if (!postValue.getString("likes").matches("[null]")) {
                        JSONArray Posts = postValue.getJSONArray("likes");
                        // An empty list also replaces feedsList and shows the no-record text.
                        if (Posts.length() >= 0) {


                            // The old list is replaced, not added to, so a refresh shows only the
                            // latest result.
                            feedsList = new ArrayList<>();

                            if (Posts.length() > 0) {
                                for (int i = 0; i < Posts.length(); i++) {

                                    JSONObject post = Posts.optJSONObject(i);
                                    // An entry that is not a JSON object ends parsing at once,
                                    // before the UI update, so the screen keeps its old content.
                                    if (post == null) {
                                        return;
                                    }

                                    // Tags are joined with a trailing comma, so ["a","b"] becomes
                                    // "a,b,"; a bad tag array is logged and leaves the tags read
                                    // so far.
                                    String finalTags = "";
                                    if (post.has("tags")) {
                                        try {
                                            JSONArray tagsPost = post.getJSONArray("tags");
                                            if (tagsPost.length() > 0) {

                                                for (int j = 0; j < tagsPost.length(); j++) {
                                                    finalTags += tagsPost.getString(j) + ",";
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Log.e(TAG, "Error Inner:" + e.getMessage());
                                        }

                                    }

                                    FeedItem item = new FeedItem();
                                    item.setPostId(post.getString("id"));
                                    item.setTitle(post.getString("title"));
                                    item.setPostDescription((post.getString("desc")));
                                    item.setThumbnail(post.getString("src"));
                                    item.setFirstname(post.getString("first_name"));
                                    item.setUsername(post.getString("user_name"));
                                    item.setUserpic(post.getString("profile_pic"));
                                    // Counts arrive as strings and are turned into integers here
                                    // and for the type below.
                                    item.setLikeCount(Integer.valueOf(post.getString("likes")));
                                    item.setSource(post.getString("source"));

                                    // The comment count is set only when "messages" is present and
                                    // not JSON null.
                                    if (!post.isNull("messages")) {
                                        item.setCommentCount(Integer.valueOf(post.getString("messages")));
                                    }
                                    item.setBlog_type(Integer.valueOf(post.getString("type")));

                                    // Splitting drops the trailing empty piece, so "a,b," gives
                                    // ["a","b"], while a post with no tags gives one empty string.
                                    item.setTags(finalTags.split(","));
                                    feedsList.add(item);

                                }

                            }

                            // The list is shown only if the fragment still has an activity when
                            // parsing ends.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        updateListview(false);
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error:" + e.getMessage());
                }
            }
        }
    }
}
