/*
 * Fetches the signed-in user's liked posts and shows them in a pull-to-refresh list. It saves the
 * server's like count in the user profile and rewrites the local likes table from the server's id
 * list. setMenuVisibility passes visibility to ApiController, which calls getFromAPI on the first
 * visible call with a view, and again whenever the shared likesUpdate flag is "true". The response
 * is parsed on the network callback thread: parseResult builds FeedItem objects and syncs the
 * database there, then posts updateListview to the UI thread. firstRun, feedsList and adapter are
 * shared between that thread and the UI thread.
 */
package com.tortavel.makeupcontouring.fragment;

import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.PorterDuff;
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

@SuppressWarnings("deprecation")
public class MyLikedPosts extends Fragment {

    // LogCat tag

    private String TAG = "MyLikedPosts";

    private UserProfile loggedinuser;
    private ProgressBar progressBar;
    private OkHttpClient client = new OkHttpClient();
    private ArrayList<HashMap<String, String>> rssItemList;
    private SwipeRefreshLayout swipeContainer;
    private int scrollD = 0;
    private TextView norecord;
    /**
     * Taken from the profile when the view is created; parseResult writes the like count back only
     * while the profile's username still matches it.
     */
    public String UserName;
    private Config config;
    /**
     * Becomes false only in onResponse, so after a network failure the page fetches again the next
     * time it becomes visible.
     */
    private boolean firstRun = true;
    private boolean viewCreated = false;
    private RecyclerView mRecyclerView;
    private MyRecyclerAdapter adapter;
    private List<FeedItem> feedsList;
    private DatabaseHandler dbHelper;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.posts, container, false);
        config = new Config(getActivity());
        dbHelper = new DatabaseHandler(getActivity());
        loggedinuser = new UserProfile(getActivity().getApplicationContext());
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        norecord = (TextView) rootView.findViewById(R.id.norecord);
        // The label is reused for the wait text, the connection error and the empty-list message,
        // and it is hidden once any posts are shown.
        norecord.setText("Please wait...");
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        UserName = loggedinuser.getUsername();
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);

        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Pulling down refetches whether or not firstRun is set; both callback paths turn the
            // refresh spinner off.
            @Override
            public void onRefresh() {
                getFromAPI();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        Log.e(TAG, "Called Post Public User Likes");

        return rootView;
    }


    /**
     * Every call forwards its flag to ApiController; calls with false have no effect there.
     */
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        ApiController(visible);
    }

    /**
     * Requires an existing view, so a call made before onCreateView does nothing. The likesUpdate
     * flag goes back to "false" as soon as the reload has been started, so it must be set to
     * "true" again to trigger the next one.
     */
    private void ApiController(Boolean visible) {
        if (visible) {

            if (this.getView() != null) {


                if (firstRun) {
                    getFromAPI();
                }

                if (config.getLocal("likesUpdate") != null && config.getLocal("likesUpdate").matches("true")) {

                    getFromAPI();
                    config.setLocal("likesUpdate", "false");
                }
            }
        }
    }


    private void getFromAPI() {
        // Unlike the discussion list, this request is keyed by the profile's user token rather
        // than its user id.
        String url = "https://beautyfeed.example/api/1.1/profile/likes/APP_KEY_PLACEHOLDER/" + loggedinuser.getUsertoken() + "/";
        Log.e(TAG, "Fetch: profile likes");
        HttpUtil.get(url, new Callback() {

            // Network failure stops both spinners and shows the error text; firstRun is left true,
            // so a later visible call retries.
            @Override
            public void onFailure(Call call, IOException e) {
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

            // The body is read as a string whatever the HTTP status, parsed on this callback
            // thread, and only then is the refresh spinner cleared on the UI thread.
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                firstRun = false;
                final String myResponse = response.body().string();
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
     * Runs on the UI thread once parseResult has filled feedsList, and swaps in a new adapter each
     * time. An empty list keeps the label visible with the empty message; a non-empty one hides
     * it.
     */
    private void updateListview(boolean noscroll) {
        if (feedsList.size() == 0) {
            norecord.setText("You haven't liked any post...");
        } else {
            norecord.setVisibility(View.GONE);
        }

        progressBar.setVisibility(View.INVISIBLE);
        adapter = new MyRecyclerAdapter(getActivity(), feedsList, "userlikes", UserName);
        mRecyclerView.setAdapter(adapter);
    }


    /**
     * Reads the first object of a JSON array for result, count, likes and optionally ids. Any
     * JSONException from bad JSON or a missing key ends in the outer catch, which only logs it and
     * leaves the views untouched.
     */
    private void parseResult(String result) {
        Log.e(TAG, "--" + result);
        if (!result.isEmpty()) {
            Boolean likesUpdate = false;
            try {
                JSONArray json = new JSONArray(result);
                JSONObject postValue = json.getJSONObject(0);

                // A result of "0" posts an empty adapter and shows the label, yet the code below
                // still runs.
                if (postValue.getString("result").matches("0")) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter = new MyRecyclerAdapter(getActivity(), null, "userlikes", UserName);
                                mRecyclerView.setAdapter(adapter);
                                norecord.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }

                // The like count is stored and the parent's tabs refreshed only when the stored
                // username still equals UserName. The parent must be a Profile fragment, since the
                // runnable casts getParentFragment() to it.
                if (loggedinuser.getUsername().matches(UserName)) {
                    loggedinuser.setLikes(postValue.getString("count"));
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((Profile) MyLikedPosts.this.getParentFragment()).updateTabs();
                            }
                        });
                    }
                    Log.e(TAG, "Following : " + postValue.getString("count"));
                }
                JSONArray Posts = null;
                // The server marks "no liked posts" with a first element whose string form is
                // "null". A likes array with no elements makes get(0) throw and lands in the outer
                // catch.
                if (postValue.getJSONArray("likes").get(0).toString().matches("null")) {
                    Log.e(TAG, "Got Blank");
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter = new MyRecyclerAdapter(getActivity(), null, "userlikes", UserName);
                                mRecyclerView.setAdapter(adapter);
                                norecord.setText("You haven't liked any post...");
                                norecord.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    return;
                } else {
                    Posts = postValue.getJSONArray("likes");
                }
                if (Posts.length() < 1) {
                    return;
                }



                // Each response starts a new list, so refreshing never duplicates items.
                feedsList = new ArrayList<FeedItem>();
                if (Posts != null && Posts.length() > 0) {

                    for (int i = 0; i < Posts.length(); i++) {
                        // A non-object entry yields null here, and returning abandons the whole
                        // response: no list update and no database sync.
                        JSONObject post = Posts.optJSONObject(i);
                        if (post == null) {
                            return;
                        }
                        // Tags are joined with trailing commas, e.g. ["eyes","lips"] gives
                        // "eyes,lips," and split(",") then yields {"eyes","lips"}. No tags gives a
                        // single empty string.
                        String finalTags = "";

                        // A tags value that is not an array is caught and logged, and the post
                        // keeps empty tags.
                        if (post.has("tags")) {
                            try {

                                JSONArray tagsPost = post.getJSONArray("tags");


                                if (tagsPost != null && tagsPost.length() > 0) {

                                    for (int a = 0; a < tagsPost.length(); a++) {

                                        finalTags += tagsPost.getString(a) + ",";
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
                        item.setPostDescription(post.getString("desc"));
                        item.setThumbnail(post.getString("src"));
                        item.setFirstname(post.getString("first_name"));
                        item.setUsername(post.getString("user_name"));
                        item.setUserpic(post.getString("profile_pic"));
                        // Numeric fields arrive as strings; non-numeric text makes Integer.valueOf
                        // throw NumberFormatException, which the JSONException handlers do not
                        // catch.
                        item.setLikeCount(Integer.valueOf(post.getString("likes")));
                        item.setSource(post.getString("source"));
                        // When messages is null the comment count keeps FeedItem's starting value.
                        if (!post.isNull("messages")) {
                            item.setCommentCount(Integer.valueOf(post.getString("messages")));
                        }
                        item.setBlog_type(Integer.valueOf(post.getString("type")));
                        item.setTags(finalTags.split(","));


                        // Only list posts by other users
                        if (!post.getString("user_id").matches(loggedinuser.getUserid())) {
                            feedsList.add(item);
                        }
                    }
                    // Replace the local likes table with the liked post ids from the server

                    Log.e(TAG, postValue.optString("ids"));

                    // An ids value whose text is "[null]" means no liked ids and leaves the local
                    // table as it is. The sync sits inside the non-empty posts branch, so it runs
                    // only when the likes list held posts and the loop completed.
                    if (postValue.has("ids") && !postValue.getString("ids").equals("[null]")) {
                        Log.e(TAG, "Got likes ids");
                        JSONArray ids = postValue.getJSONArray("ids");
                        // Rows are deleted only when at least one id came back, so an empty array
                        // keeps the existing rows.
                        if (ids.length() > 0) {
                            Log.e(TAG, "Total Likes" + ids.length());
                            dbHelper.query("DELETE FROM likes");
                            dbHelper.startBulkUpdate();
                            // Walks the ids from last to first, so rows are inserted in the
                            // reverse of the server's order.
                            for (int i = ids.length() - 1; i >= 0; i--) {

                                ContentValues map = new ContentValues();
                                // Server ids carry a "p:" prefix that is stripped, e.g. "p:42" is
                                // stored as "42", paired with the current user's id.
                                map.put("post_id", ids.getString(i).replace("p:", ""));
                                map.put("user_id", loggedinuser.getUserid());
                                dbHelper.insert("likes", map);
                                likesUpdate = true;
                            }
                            // completeBulkUpdate closes the batch opened by startBulkUpdate. All
                            // of this database work runs on the callback thread, before the list
                            // is posted to the UI.
                            dbHelper.completeBulkUpdate();
                            dbHelper.close();

                        }
                    }


                }
                // The finished list reaches the views only through this UI-thread post, and only
                // while the fragment is still attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateListview(false);
                        }
                    });
                }


            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error:" + e.getMessage());
            }
        }
    }




}
