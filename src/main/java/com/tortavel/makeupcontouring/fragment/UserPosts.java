/*
 * Shows the logged-in user's own posts in a swipe-to-refresh list, reading them from the local
 * SQLite store and filling that store from a remote posts endpoint. Visibility changes arrive
 * through setMenuVisibility, which hands off to ApiController to decide whether to fetch with
 * getFromAPI and read with callDB. getFromAPI sends a request only while FirstRequest is true. Its
 * response is written into the records and user tables by parseResult, after which callDB is
 * posted to the UI thread to rebuild the adapter. The FirstRequest and firstRun flags, plus a
 * stored "userPostsUpdate" value in Config, are shared by these callbacks and decide when network
 * requests happen.
 */
package com.tortavel.makeupcontouring.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tortavel.makeupcontouring.AnalyticsApplication;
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

public class UserPosts extends Fragment {

    OkHttpClient client = new OkHttpClient();
    private RecyclerView mRecyclerView;
    private List<FeedItem> feedsList;
    private String TAG = "Posts";
    private Config config;
    private ProgressBar progressBar;
    private TextView norecord;
    private MyRecyclerAdapter adapter;
    private ArrayList<HashMap<String, String>> rssItemList;
    private UserProfile loggedinuser;
    private DatabaseHandler dbHelper;
    /**
     * Gates getFromAPI: a request is sent only while this is true. It is set on view creation and
     * on a swipe, and cleared after a response or by an empty first local read.
     */
    private boolean FirstRequest;
    private String name = "My Posts";
    private Tracker mTracker;
    /**
     * True until the fragment is first hidden or a response arrives. While true, becoming visible
     * both fetches and reads the cache; once false, a recreated view fetches straight from
     * onCreateView.
     */
    private boolean firstRun = true;
    private SwipeRefreshLayout swipeContainer;

    public UserPosts() {
        // Required empty public constructor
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
        progressBar.setVisibility(View.INVISIBLE);

        norecord = (TextView) rootView.findViewById(R.id.norecord);
        norecord.setText("Please wait...");
        // config, dbHelper and loggedinuser are created only here, which is why setMenuVisibility
        // null-checks them: that call can arrive before the view exists.
        config = new Config(getActivity());
        dbHelper = new DatabaseHandler(getActivity());
        loggedinuser = new UserProfile(getActivity().getApplicationContext());

        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Re-arms FirstRequest because getFromAPI sends nothing while it is false.
                FirstRequest = true;
                getFromAPI();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        //Setup Analytics
        FirstRequest = true;
        // The cast requires the hosting application to be an AnalyticsApplication; a screen view
        // is sent each time the view is created.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Activity:" + name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        //End - Analytics
        if (!firstRun) {
            // Reached only when the view is recreated after firstRun has gone false. ApiController
            // no longer fetches on visibility then, so the request is made here.
            Log.e(TAG, "Via Hack");
            getFromAPI();
        }
        return rootView;

    }


    /**
     * Called by the framework when the fragment's menu visibility changes, which this class treats
     * as its tab being shown or hidden.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (loggedinuser != null) {
            Log.e(TAG, loggedinuser.getPosts());
        }
        // After the first run, with no adapter built yet, this shows the spinner and sets the
        // stored flag so that ApiController below fetches once. progressBar comes from the same
        // onCreateView as config, so the config check also covers it.
        if (!firstRun && adapter == null && config != null) {
            progressBar.setVisibility(View.VISIBLE);
            config.setLocal("userPostsUpdate", "true");
        }
        ApiController(visible);
        Log.e(TAG, "setMenuVisibility");
    }


    // Loads posts when the tab becomes visible, or when an update was flagged
    private void ApiController(Boolean visible) {

        // getView() is null before onCreateView has run, so nothing is loaded then even when
        // visible.
        if (visible && getView() != null) {

            // getFromAPI is asynchronous, so callDB shows the cached rows right away and the
            // response later triggers another callDB.
            if (firstRun) {
                getFromAPI();
                callDB();
            }

            // The flag is stored as a string and matches("true") needs the whole value to be
            // exactly "true". Resetting it to "false" stops the next visibility change from
            // fetching again.
            if (config.getLocal("userPostsUpdate") != null && config.getLocal("userPostsUpdate").matches("true")) {
                getFromAPI();
                config.setLocal("userPostsUpdate", "false");
            }

        } else {
            // Any hide event ends the first-run phase, so later loads go through the stored flag
            // or onCreateView's direct fetch.
            firstRun = false;
        }
    }


    /**
     * Joins each record with its author in user and counts likes rows per post as liked. It keeps
     * only the logged-in user's visible posts, newest first, at most 100. The id is quoted with
     * sqlEscapeString, so it is compared as a string literal.
     */
    public void callDB() {
        String q = "select records.*, (select count(_id) from likes where post_id=records.serverId) as liked " +
                ", user.user_name as user_name" +
                ", user.first_name as first_name" +
                ", user.profile_img as profile_img " +
                " from records,user where records.user_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(loggedinuser.getUserid())) +
                " and records.invisible=0  and records.user_id=user.serverId order by created_on DESC limit 100";

        Cursor cursor = dbHelper.query(q);

        // A null cursor leaves the list and adapter untouched.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // A fresh list is made only when rows exist. With zero rows, feedsList keeps its
                // previous value (null before any load), and that is what the adapter below
                // receives.
                feedsList = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    FeedItem item = new FeedItem();
                    item.setPostId(cursor.getString(cursor.getColumnIndex("serverId")));
                    item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    item.setPostDescription(cursor.getString(cursor.getColumnIndex("desc")));
                    item.setSource(cursor.getString(cursor.getColumnIndex("source")));
                    item.setBlog_type(cursor.getInt(cursor.getColumnIndex("type")));
                    item.setThumbnail(cursor.getString(cursor.getColumnIndex("image")));

                    item.setFirstname(cursor.getString(cursor.getColumnIndex("first_name")));
                    item.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                    item.setUserpic(cursor.getString(cursor.getColumnIndex("profile_img")));

                    item.setLikeCount(cursor.getInt(cursor.getColumnIndex("like_count")));
                    item.setCommentCount(cursor.getInt(cursor.getColumnIndex("comment_count")));
                    // parseResult stores tags comma-terminated, e.g. "eyes,lips,", which split
                    // turns into [eyes, lips] because trailing empty strings are dropped. An empty
                    // value gives a one-element array holding "".
                    item.setTags(cursor.getString(cursor.getColumnIndex("tags")).split(","));

                    // liked holds the likes count; anything other than exactly "0" marks the post
                    // liked, e.g. "2" gives true.
                    if (cursor.getString(cursor.getColumnIndex("liked")).matches("0"))
                        item.setLiked(false);
                    else
                        item.setLiked(true);

                    feedsList.add(item);
                    cursor.moveToNext();
                }
                progressBar.setVisibility(View.INVISIBLE);
                norecord.setVisibility(View.GONE);
            } else {
                // On the first empty read the wait text stays, and FirstRequest is cleared before
                // getFromAPI, so that call only hides the progress bar. Later empty reads show the
                // no-posts text.
                if (FirstRequest) {
                    norecord.setText("Please wait..");
                    FirstRequest = false;
                    getFromAPI();
                } else {
                    norecord.setText("You haven't make any post...");
                }
            }
            cursor.close();

            // A new adapter replaces the previous one on every read.
            adapter = new MyRecyclerAdapter(getActivity(), this, feedsList, true, "mypost");
            mRecyclerView.setAdapter(adapter);
        }
    }


    /**
     * Rereads the local store only; the network is not contacted.
     */
    public void refreshListView() {
        callDB();
    }

    private void getFromAPI() {

        // With FirstRequest cleared, the only effect is hiding the spinner; the swipe indicator is
        // not reset on this path.
        if (!FirstRequest) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            // The endpoint is addressed by the stored user token. HttpUtil.get takes an OkHttp
            // Callback, so both handlers run off the main thread and post view changes with
            // runOnUiThread.
            String url = "https://api.example/api/1.1/profile/posts/YOUR_API_KEY/" + loggedinuser.getUsertoken() + "/";
            HttpUtil.get(url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, e.getMessage() + "");
                    // getActivity() is null once the fragment is detached, so a late failure
                    // touches no views.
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
                public void onResponse(Call call, Response response) throws IOException {
                    // Ending firstRun here makes later view creations fetch directly. parseResult
                    // writes to SQLite on this background thread before the callDB posted below
                    // reads it.
                    firstRun = false;
                    final String myResponse = response.body().string();
                    parseResult(myResponse);
                    FirstRequest = false;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Now we call setRefreshing(false) to signal refresh has finished
                                swipeContainer.setRefreshing(false);
                                // Reads the freshly stored rows; parseResult may already have
                                // posted callDB calls of its own.
                                callDB();
                            }
                        });
                    }
                }

            });
        }

    }

    private void parseResult(String result) {
        // Expects a JSON array whose first object holds a "posts" array and a "count" string. A
        // parse error there leaves Posts null, so the method returns without writing.
        if (result == null || result.isEmpty()) return;
        JSONArray Posts = null;
        // newData starts true and is never cleared, so a callDB is posted after every element,
        // e.g. 5 posts give 5 posted reloads.
        Boolean newData = true;
        try {
            JSONArray json = new JSONArray(result);
            JSONObject postObject = json.getJSONObject(0);
            Posts = postObject.getJSONArray("posts");
            if (loggedinuser.isLoggedin()) {
                loggedinuser.setPosts(postObject.getString("count"));
                Log.e(TAG, "Following : " + postObject.getString("count"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error:" + e.getMessage());
        }

        if (Posts == null || Posts.length() < 1) return;
        // All upserts below sit between startBulkUpdate and completeBulkUpdate, and dbHelper is
        // closed after the loop.
        dbHelper.startBulkUpdate();
        rssItemList = new ArrayList<>();
        for (int i = 0; i < Posts.length(); i++) {
            try {
                JSONObject postsObject = Posts.optJSONObject(i);

                if (postsObject != null) {
                    // Tags are joined with a trailing comma each, e.g. ["eyes","lips"] becomes
                    // "eyes,lips,". A failing tag keeps the tags already gathered.
                    String finalTags = "";

                    //Tag
                    if (postsObject.has("tags")) {
                        try {
                            JSONArray tagsPost = postsObject.getJSONArray("tags");
                            if (tagsPost.length() > 0) {
                                for (int tagIndex = 0; tagIndex < tagsPost.length(); tagIndex++) {
                                    finalTags = finalTags + tagsPost.getString(tagIndex) + ",";
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Log.e(TAG, "Error Inner:" + e.getMessage());
                        }
                    }

                    //Save the post
                    ContentValues map = new ContentValues();
                    // getString throws a JSONException on any missing key, which skips the whole
                    // element through the outer catch.
                    map.put("serverId", postsObject.getString("id"));
                    map.put("type", postsObject.getString("type"));
                    map.put("image", postsObject.getString("src"));
                    map.put("created_on", postsObject.getString("post_at"));
                    map.put("featured", postsObject.getString("featured"));
                    map.put("like_count", postsObject.getString("likes"));
                    map.put("user_id", postsObject.getString("user_id"));
                    map.put("comment_count", postsObject.getString("messages"));
                    map.put("tags", finalTags);
                    map.put("title", postsObject.getString("title"));
                    map.put("desc", postsObject.getString("desc"));
                    map.put("source", postsObject.getString("source"));
                    map.put("post_at", postsObject.getString("post_at"));

                    ContentValues usermap = new ContentValues();
                    usermap.put("user_name", postsObject.getString("user_name"));
                    usermap.put("first_name", postsObject.getString("first_name"));
                    usermap.put("profile_img", postsObject.getString("profile_pic"));
                    usermap.put("serverId", postsObject.getString("user_id"));
                    try {
                        // Upsert keyed on the server post id: insert when no local row matches,
                        // otherwise update the row found.
                        Cursor cursor = dbHelper.query("select _id from records where serverId=" + DatabaseUtils.sqlEscapeString(postsObject.getString("id")));
                        if (cursor.getCount() == 0) {
                            dbHelper.insert("records", map);
                            newData = true;
                        } else {
                            dbHelper.update("records", map, "_id=" + cursor.getInt(cursor.getColumnIndex("_id")));
                        }
                        cursor.close();

                        //User update
                        Cursor cursorUser = dbHelper.query("select _id from user where user_name=" + DatabaseUtils.sqlEscapeString(String.valueOf(usermap.get("user_name"))));
                        if (cursorUser.getCount() == 0) {
                            dbHelper.insert("user", usermap);
                            newData = true;
                        } else {
                            dbHelper.update("user", usermap, "_id=" + cursorUser.getInt(cursorUser.getColumnIndex("_id")));
                        }
                        cursorUser.close();
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception:" + ex);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error Main:" + e.getMessage());
            }

            if (newData && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callDB();
                    }
                });
            }
        }
        dbHelper.completeBulkUpdate();
        dbHelper.close();
    }

}
