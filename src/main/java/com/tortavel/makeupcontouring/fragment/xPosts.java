/*
 * Shows featured posts in a swipe-to-refresh list, always rendering from the local SQLite store
 * and refreshing that store from a remote featured feed. callDB runs on view creation and on every
 * onResume; when it finds no featured rows while firstLaunch is set, it calls getFromAPI. The
 * network response is parsed on the callback thread by parseResult. That method upserts posts and
 * authors into the records and user tables and posts callDB back to the UI thread once it has
 * inserted something. firstLaunch links these steps: a swipe sets it, and any response or failure
 * clears it.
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

import java.io.File;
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

public class xPosts extends Fragment {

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
    private int RESULT_LOAD_IMAGE = 99;
    private int RESULT_OK = 1;
    /**
     * Set by a swipe and cleared when a response or failure arrives. While set, an empty featured
     * read in callDB starts another fetch.
     */
    private Boolean firstLaunch = false;
    private File fileUri;
    private String name = "Featured Posts";
    private Tracker mTracker;
    private SwipeRefreshLayout swipeContainer;

    public xPosts() {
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
        // The spinner stays visible until the first callDB finishes with a cursor.
        progressBar.setVisibility(View.VISIBLE);

        norecord = (TextView) rootView.findViewById(R.id.norecord);
        norecord.setText("Please wait...");
        config = new Config(getActivity());
        dbHelper = new DatabaseHandler(getActivity());
        loggedinuser = new UserProfile(getActivity().getApplicationContext());

        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // getFromAPI is called here regardless of the flag; firstLaunch only matters in
                // callDB's empty branch.
                firstLaunch = true;
                getFromAPI();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        //Setup Analytics
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        // The cast requires the hosting application to be an AnalyticsApplication; a screen view
        // is sent each time the view is created.
        mTracker = application.getDefaultTracker();
        Log.i(TAG, "Setting screen name: " + name);
        mTracker.setScreenName("Activity:" + name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        //End - Analytics

        callDB();
        // The list is shown from local data immediately; the network is not contacted on creation.
        Log.e(TAG, "Called Post");
        return rootView;

    }

    /**
     * Rereads on every resume, so rows written while paused appear. Each call builds a new
     * adapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "On Resume Called");
        callDB();
    }

    public void callDB() {
        // Lists featured, visible posts from any author, newest first, capped at 100, each joined
        // to its author. liked is the count of likes rows for that post.
        String q = "select records.*, (select count(_id) from likes where post_id=records.serverId) as liked ,user.user_name as user_name, user.first_name as first_name, user.profile_img as profile_img  from records,user where records.user_id=user.serverId and featured=1 and invisible=0 order by created_on DESC limit 100";
        Log.e(TAG, q);
        Cursor cursor = dbHelper.query(q);
        if (cursor != null) {
            Log.e(TAG, "Mode of  Cursor : " + cursor.getCount());
            if (cursor.getCount() > 0) {
                // A fresh list is made only when rows exist. With zero rows, feedsList keeps its
                // last value (null before any load) and the adapter below receives that.
                feedsList = new ArrayList<FeedItem>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    FeedItem item = new FeedItem();
                    item.setPostId(cursor.getString(cursor.getColumnIndex("serverId")));
                    item.setThumbnail(cursor.getString(cursor.getColumnIndex("image")));
                    item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    item.setPostDescription(cursor.getString(cursor.getColumnIndex("desc")));

                    item.setSource(cursor.getString(cursor.getColumnIndex("source")));
                    item.setFirstname(cursor.getString(cursor.getColumnIndex("first_name")));
                    item.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                    item.setUserpic(cursor.getString(cursor.getColumnIndex("profile_img")));

                    item.setLikeCount(cursor.getInt(cursor.getColumnIndex("like_count")));
                    item.setCommentCount(cursor.getInt(cursor.getColumnIndex("comment_count")));
                    // Stored tags end with a comma, e.g. "eyes,lips," gives [eyes, lips]; an empty
                    // value gives [""].
                    item.setTags(cursor.getString(cursor.getColumnIndex("tags")).split(","));

                    // Any liked count other than exactly "0" marks the post liked.
                    if (cursor.getString(cursor.getColumnIndex("liked")).matches("0"))
                        item.setLiked(false);
                    else
                        item.setLiked(true);


                    Log.e(TAG, "" + item.toString());

                    feedsList.add(item);
                    cursor.moveToNext();
                }
                Log.e(TAG, "Total Records:" + feedsList.size());
                norecord.setVisibility(View.INVISIBLE);
            } else {
                // An empty result fetches only while firstLaunch is set, that is, after a swipe.
                // On first open, an empty table is not fetched from here.
                norecord.setText("Sorry but no featured found..");
                if (firstLaunch)
                    getFromAPI();
            }
            // The spinner is hidden and a new adapter is set on every read, even when nothing was
            // found.
            progressBar.setVisibility(View.INVISIBLE);
            adapter = new MyRecyclerAdapter(getActivity(), this, feedsList, "featured");
            mRecyclerView.setAdapter(adapter);
        }
    }

    private void getFromAPI() {
        // The random query value keeps the response from being cached
        String url = "https://api.example/api/1.1/feed/featured/YOUR_API_KEY/" + config.getLocal("device") + "/?" + Math.random() * 1000;
        // The feed is keyed by the "device" value held in Config. Both handlers run on an OkHttp
        // background thread and post view changes with runOnUiThread.
        HttpUtil.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Clearing the flag on failure means a later empty read does not retry by itself.
                firstLaunch = false;
                if (xPosts.this.getActivity() != null) {
                    xPosts.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(false);
                            progressBar.setVisibility(View.INVISIBLE);
                            norecord.setText("Internet Connection Issue..");
                            norecord.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                // parseResult writes on this thread. No callDB follows here, so the list reloads
                // only when parseResult has inserted something.
                parseResult(myResponse);
                firstLaunch = false;
                if (xPosts.this.getActivity() != null) {
                    xPosts.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Now we call setRefreshing(false) to signal refresh has finished
                            swipeContainer.setRefreshing(false);
                        }
                    });
                }
            }

        });

    }

    private void parseResult(String result) {
        // newData starts false and becomes true on any insert into records or user. From then on,
        // a reload is posted after that element and each one after it, e.g. a first insert at
        // index 3 of 10 posts gives 7 reloads.
        Boolean newData = false;
        JSONArray Posts = null;
        try {
            JSONArray json = new JSONArray(result);
            JSONObject postObject = json.optJSONObject(0);
            // Expects an array whose first object carries the "posts" array. A JSONException
            // leaves Posts null, and the method returns before a bulk update is opened.
            Posts = postObject.getJSONArray("posts");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error:" + e.getMessage());
        }

        if (Posts == null || Posts.length() < 1) return;
        // All upserts below sit between startBulkUpdate and completeBulkUpdate, and dbHelper is
        // closed after the loop.
        dbHelper.startBulkUpdate();
        rssItemList = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < Posts.length(); i++) {
            Log.e("Listing", "--" + i);
            try {
                JSONObject postsObject = Posts.optJSONObject(i);
                String finalTags = "";

                //Tag
                if (postsObject.has("tags")) {
                    try {
                        JSONArray tagsPost = postsObject.getJSONArray("tags");
                        if (tagsPost.length() > 0) {
                            for (int tagIndex = 0; tagIndex < tagsPost.length(); tagIndex++) {
                                // Each tag gets a trailing comma, e.g. ["eyes","lips"] becomes
                                // "eyes,lips,". A failing tag keeps the tags already gathered.
                                finalTags = finalTags + tagsPost.getString(tagIndex) + ",";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Error Inner:" + e.getMessage());
                    }
                }

                Log.e(TAG, finalTags);
                //Save the post
                ContentValues map = new ContentValues();
                map.put("serverId", postsObject.getString("id"));
                map.put("type", postsObject.getString("type"));
                map.put("title", postsObject.getString("title"));
                map.put("desc", postsObject.getString("desc"));
                map.put("image", postsObject.getString("src"));

                map.put("created_on", postsObject.getString("post_at"));
                map.put("featured", postsObject.getString("featured"));
                map.put("like_count", postsObject.getString("likes"));
                map.put("user_id", postsObject.getString("user_id"));
                // is_ban from the server becomes the invisible column that callDB filters on, so a
                // stored post that is later banned is hidden by the update below.
                map.put("invisible", postsObject.getString("is_ban"));
                map.put("source", postsObject.getString("source"));
                map.put("post_at", postsObject.getString("post_at"));
                // comment_count is written only when messages is present and not null, so an
                // update then leaves the stored count untouched.
                if (!postsObject.isNull("messages")) {
                    map.put("comment_count", postsObject.getString("messages"));
                }
                map.put("user_id", postsObject.getString("user_id"));
                map.put("tags", finalTags);

                ContentValues usermap = new ContentValues();
                usermap.put("user_name", postsObject.getString("user_name"));
                usermap.put("first_name", postsObject.getString("first_name"));
                usermap.put("profile_img", postsObject.getString("profile_pic"));
                usermap.put("serverId", postsObject.getString("user_id"));

                Log.e(TAG, "" + map);
                try {
                    // A new post is inserted only when is_ban is exactly "0". A post already
                    // stored is always updated, so bans and counts reach it.
                    Cursor cursor = dbHelper.query("select _id from records where serverId=" + DatabaseUtils.sqlEscapeString(postsObject.getString("id")));
                    if (cursor.getCount() == 0) {
                        if (postsObject.getString("is_ban").matches("0")) {
                            dbHelper.insert("records", map);
                            newData = true;
                            Log.e(TAG, "insert");
                        }
                    } else {
                        dbHelper.update("records", map, "_id=" + cursor.getInt(cursor.getColumnIndex("_id")));
                        Log.e(TAG, "update");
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
                    // Any failure in either upsert is logged, and the loop moves on to the next
                    // element.
                    Log.e(TAG, "Exception:" + ex);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error:" + e.getMessage());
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
        // Ends the bulk update opened before the loop, then closes the handler.
        dbHelper.completeBulkUpdate();
        dbHelper.close();

    }

}
