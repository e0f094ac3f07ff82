/*
 * Shows a scrollable list of featured posts, first built from a local SQLite cache by callDB and
 * then refreshed or extended from a remote JSON feed by getFromAPI. parseResult writes each
 * fetched post into the records and user tables and turns it into FeedItems for the adapter. A
 * realtime Firebase value is compared with totalPosts, which is kept locally as "totalfeatured",
 * to count and label new posts. The scroll listener shows or hides the "New Posts" button and asks
 * for an older page when the end of the list is near. Network callbacks run through HttpUtil, so
 * their view changes are posted back with runOnUiThread.
 */
package com.tortavel.makeupcontouring.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tortavel.makeupcontouring.AnalyticsApplication;
import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.adapter.MyRecyclerAdapter;
import com.tortavel.makeupcontouring.models.FeedItem;
import com.tortavel.makeupcontouring.utilities.CommentsPopup;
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

public class FeaturedPosts extends Fragment {
	private RecyclerView mRecyclerView;
	private MyRecyclerAdapter adapter;
    private List<FeedItem> feedsList;
	/**
	 * True until a fetch succeeds or callDB finds the cache empty, so an empty cache triggers one
	 * fetch and later empty results show the "no featured" text; a pull-to-refresh sets it again.
	 */
	private Boolean firstLaunch = true;
	/**
	 * Page cursor, the featured_at of the adapter's last record, sent to the API to ask for older
	 * posts.
	 */
	private String lastPostTime;
	private Config config;
	private Firebase myFirebaseRef;
	private ValueEventListener realtimeListener;
    private String TAG = "Featured";
    private Snackbar snackBar;
    private SwipeRefreshLayout swipeContainer;
    private TextView norecord;
    OkHttpClient client = new OkHttpClient();
    private DatabaseHandler dbHelper;
    private LinearLayoutManager mLayoutManager;
    private ProgressBar progressBar;
    private ArrayList<HashMap<String, String>> rssItemList;
    private Button moreLikes;
    private String name = "Featured Posts";
    /**
     * An ad placeholder item is inserted before every twelfth post, counted separately in callDB
     * and in each fetched page.
     */
    private int AdsPostInterval = 12;
    private Tracker mTracker;

    /**
     * Item count seen when the last page arrived; the scroll listener compares it with the current
     * count to tell that a page has loaded.
     */
    private int previousTotal = 0;
    /**
     * True while a page request is outstanding, which stops the scroll listener from requesting
     * another.
     */
    private boolean loading = true;
    /**
     * With the extra +1 in the scroll check, a page is requested once the first visible position
     * is within two of the item count.
     */
    private int visibleThreshold = 1;
    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;

    private String SAVED_LAYOUT_MANAGER = "recycle_state";
    private Parcelable layoutManagerSavedState;

    /**
     * Remote total minus totalPosts, as set by the realtime listener; a fetch of the newest page
     * resets it to 0.
     */
    private Integer newPostsCount = 0;
    /**
     * Last known total from the API, persisted as "totalfeatured" so the realtime count can be
     * compared with it across launches.
     */
    private Integer totalPosts;
    private Boolean ServiceCalled = false;


    /**
     * Makes ApiController load the cache only the first time the fragment becomes visible with a
     * view.
     */
    private boolean firstRun = true;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.posts, container, false);
		mRecyclerView = (RecyclerView) rootView
				.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        // Built once here and reused by the failure callbacks, which switch it to a short duration
        // before showing it.
        snackBar = Snackbar.make(rootView.findViewById(R.id.fragment_rootLayout),"Internet Connection Issue..",Snackbar.LENGTH_LONG);
		mRecyclerView.setLayoutManager(mLayoutManager);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.INVISIBLE);

        norecord = (TextView) rootView.findViewById(R.id.norecord);
        norecord.setText("Please wait...");

        config = new Config(getActivity());
        dbHelper = new DatabaseHandler(getActivity());

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Pull-to-refresh asks for the newest page; loading is set so the scroll listener does not
        // request a page at the same time.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                firstLaunch = true;
                getFromAPI(null);
                loading = true;
            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        moreLikes = (Button) rootView.findViewById(R.id.morelikes);
        // Tapping the button hides it, shows the refresh spinner and fetches the newest page,
        // whose parse resets newPostsCount.
        moreLikes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreLikes.setVisibility(View.INVISIBLE);
                    swipeContainer.setRefreshing(true);
                    getFromAPI(null);
                }
            }
        );
        moreLikes.setVisibility(View.INVISIBLE);
        moreLikes.bringToFront();
        // Restores the stored total, or 0 when nothing has been stored yet; a stored value that is
        // not an integer makes Integer.valueOf throw NumberFormatException.
        if (config.getLocal("totalfeatured")==null){
            totalPosts=0;}
        else
            totalPosts = Integer.valueOf(config.getLocal("totalfeatured"));

        // The cast requires the app's Application class to be AnalyticsApplication, otherwise it
        // throws ClassCastException.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // The screen view hit is sent with the stored device id as the analytics client id.
        mTracker.setClientId(config.getLocal("device"));
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName("Activity:" + name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setRecyclerViewListerners();

        // When the launching intent carries updated="true", the cache is shown and a fresh page
        // fetched at once rather than waiting for the fragment to become visible.
        Intent i = getActivity().getIntent();
        if (i.hasExtra("updated") && i.getStringExtra("updated").matches("true")){
            callDB(); // the list must exist before a load is parsed into it
            getFromAPI(null);
        }

		return rootView;
	}

    /**
     * Forwards each visibility change of the fragment's menu to ApiController, so loading depends
     * on when the fragment is shown.
     */
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        ApiController(visible);
    }

    /**
     * Acts only when visible and after the view exists, since this can be called before
     * onCreateView. Loads the cache once, then fetches from the API if the "featuredUpdate" flag
     * is "true".
     */
    private void ApiController(Boolean visible){
        if (visible) {

            if (getView() != null) {
                if (firstRun) {
                    callDB();
                    firstRun = false;
                }

                // The null check comes first because the flag may never have been stored; clearing
                // it afterwards stops later visibility changes from fetching again.
                if (config.getLocal("featuredUpdate")!=null && config.getLocal("featuredUpdate").matches("true")){
                    getFromAPI(null);
                    config.setLocal("featuredUpdate","false");
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is added here and removed in onStop, so remote count changes are only
        // handled while the fragment is started.
        myFirebaseRef = new Firebase("https://feed-store.example//featured");
        if (myFirebaseRef != null) {
            realtimeListener = myFirebaseRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot != null && snapshot.getValue()!=null) {
                        Log.e(TAG, snapshot.getValue().toString());

                        // The value must be an integer string, or Integer.valueOf throws. Example:
                        // remote 25 and totalPosts 20 give newPostsCount 5 and the label "5 New
                        // Posts"; a difference of 1 gives "1 New Post". Equal or lower values
                        // change nothing, and the button is only made visible by the scroll
                        // listener.
                        if (Integer.valueOf(snapshot.getValue().toString()) > totalPosts) {
                            Log.e(TAG, String.valueOf(totalPosts) + " X " + Integer.valueOf(snapshot.getValue().toString()));

                            newPostsCount = Integer.valueOf(snapshot.getValue().toString()) - totalPosts;
                            if ( newPostsCount>1 )
                                moreLikes.setText(String.valueOf(newPostsCount) + " New Posts");
                            else
                                moreLikes.setText(String.valueOf(newPostsCount) + " New Post");
                        }
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                }
            });
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the listener registered in onStart, using the reference it returned.
        myFirebaseRef.removeEventListener(realtimeListener);
    }

    /**
     * Resets the paging counters and replaces any earlier scroll listener, so after a list reset
     * only one listener tracks the new item count.
     */
    public void setRecyclerViewListerners(){
        previousTotal = 0;
        totalItemCount = 0;
        visibleItemCount = 0;
        firstVisibleItem = 0;
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The counts are refreshed on every scroll callback and feed the paging check
                // below.
                visibleItemCount = mRecyclerView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // Positive dy hides the button. Zero or negative dy, which includes callbacks with
                // no vertical movement, fades it in over one second when new posts are pending and
                // it is hidden.
                if (dy > 0) {    // Scrolling up
                    Log.e(TAG, dy + " Scrolling Up " + String.valueOf(newPostsCount));
                    moreLikes.setVisibility(View.INVISIBLE);

                } else {    //Scrolling Down
                    Log.e(TAG, dy + " Scrolling Down" + String.valueOf(newPostsCount));
                    if (newPostsCount > 0 && moreLikes.getVisibility() == View.INVISIBLE) {
                        Animation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setInterpolator(new DecelerateInterpolator());
                        fadeIn.setDuration(1000);

                        AnimationSet animation = new AnimationSet(false);
                        animation.addAnimation(fadeIn);

                            // The label is rebuilt here as well because newPostsCount may have
                            // changed since the realtime listener last set it.
                            if ( newPostsCount>1 )
                                moreLikes.setText(String.valueOf(newPostsCount) + " New Posts");
                            else
                                moreLikes.setText(String.valueOf(newPostsCount) + " New Post");

                        moreLikes.setAnimation(animation);
                        moreLikes.setVisibility(View.VISIBLE);
                        animation.start();
                    }
                }
                // While a request is pending, waits for the item count to grow past previousTotal,
                // meaning a page arrived, then records the new total and allows the next load.
                // Failure callbacks clear loading directly instead.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }

                // Example: with 30 items and first visible position 28, 30 <= 28+1+1 holds and the
                // next page is requested. When feedsList is null, the previous lastPostTime is
                // reused, and null asks for the newest page.
                if (!loading && totalItemCount <= (firstVisibleItem + visibleThreshold+1)) {
                    // End has been reached
                    //update last post time
                    if (feedsList!=null)
                            lastPostTime = ((MyRecyclerAdapter) mRecyclerView.getAdapter()).lastRecord().getFeatured_at();
                    getFromAPI(lastPostTime);
                    // Stays true until the item count grows again or the request fails.
                    loading = true;
                }

            }
        });
    }

    /**
     * Opens the comments dialog on this fragment's fragment manager, with no tag.
     */
    public void showComments(){
        CommentsPopup comment = new CommentsPopup();
        comment.show(getFragmentManager(),null);
    }

    /**
     * Rebuilds the list from the cache: up to 200 visible featured records joined with their user,
     * newest post_at first, each with a liked count from the likes table. feedsList is replaced
     * only when rows exist, but a new adapter is created on every call that gets a cursor.
     */
    public void callDB() {
        Log.e(TAG," callDB ");
        //featured posts query logic
        int adCounter = AdsPostInterval-3;
        String q = "select records.*,(select count(_id) from likes where post_id=records.serverId) as liked, user.user_name as user_name, user.first_name as first_name, user.profile_img as profile_img from records,user where records.user_id=user.serverId and featured=1 and invisible=0 order by post_at DESC limit 200";
        Cursor cursor = dbHelper.query(q);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                feedsList = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    adCounter=adCounter+1;
                    FeedItem item = new FeedItem();
                    item.setPostId(cursor.getString(cursor.getColumnIndex("serverId")));
                    item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    item.setPostDescription(cursor.getString(cursor.getColumnIndex("desc")));
                    item.setSource(cursor.getString(cursor.getColumnIndex("source")));
                    item.setFeatured_at(cursor.getString(cursor.getColumnIndex("featured_at")));
                    item.setThumbnail(cursor.getString(cursor.getColumnIndex("image")));
                    item.setFirstname(cursor.getString(cursor.getColumnIndex("first_name")));
                    item.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                    item.setUserpic(cursor.getString(cursor.getColumnIndex("profile_img")));
                    item.setLikeCount(cursor.getInt(cursor.getColumnIndex("like_count")));
                    item.setBlog_type(cursor.getInt(cursor.getColumnIndex("type")));
                    item.setCommentCount(cursor.getInt(cursor.getColumnIndex("comment_count")));
                    // Tags are stored comma-joined with a trailing comma. split drops the trailing
                    // empty piece, so "a,b," gives ["a","b"], while an empty string gives one
                    // empty tag.
                    item.setTags(cursor.getString(cursor.getColumnIndex("tags")).split(","));
                    item.setAd(false);
                    item.setPost_at(cursor.getString(cursor.getColumnIndex("post_at")));
                    // liked holds a count, so any value other than "0" marks the post as liked.
                    if (cursor.getString(cursor.getColumnIndex("liked")).matches("0")) {
                        item.setLiked(false);
                    } else
                        item.setLiked(true);

                    // The ad item goes into the list before the current post, not after it.
                    if (adCounter==AdsPostInterval){
                        adCounter = 0;
                        FeedItem aditem = new FeedItem();
                        aditem.setAd(true);
                        feedsList.add(aditem);
                    }

                    feedsList.add(item);
                    cursor.moveToNext();
                }
                progressBar.setVisibility(View.INVISIBLE);
                norecord.setVisibility(View.INVISIBLE);

            } else {

                // With an empty cache, the first call fetches from the API and clears firstLaunch;
                // later empty results show the "no featured" text. feedsList keeps its earlier
                // value, possibly null, and is still passed to the new adapter below.
                if (firstLaunch){
                    norecord.setText("Please wait..");
                    getFromAPI(null);
                    firstLaunch = false;
                }
                else {
                    norecord.setText("Sorry but no featured found..");
                }
            }

            // The adapter is recreated, so the list scrolls back to the first visible position
            // last seen by the scroll listener and the scrollbar position is restored.
            int scrollbarPosition = mRecyclerView.getVerticalScrollbarPosition();
            adapter = new MyRecyclerAdapter(getActivity(),this, feedsList,"featured");
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.smoothScrollToPosition(firstVisibleItem);
            mRecyclerView.setVerticalScrollbarPosition(scrollbarPosition);
        }
    }


    /**
     * A null lastTime fetches the newest page; a non-null one fetches posts older than that
     * featured_at time and shows the refresh spinner.
     */
    private void getFromAPI(String lastTime) {
        Log.e(TAG, "getFrom API");

        moreLikes.setVisibility(View.INVISIBLE);
        // The random query suffix makes each newest-page URL differ from the one before.
        String urlXtras = "?" + Math.random() * 1000;
        if (lastTime != null) {
            // For paging, the cursor becomes the path segment "last-<time>/" in place of the
            // random suffix.
            urlXtras = "last-" + lastTime + "/";

            // Posted to the UI thread because paging requests may be started from other threads.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeContainer.setRefreshing(true);
                }
            } );
        }


        // The stored device id becomes a path segment, and urlXtras is appended last.
        String url = "https://api.example/api/1.1/feed/featured/API_KEY_PLACEHOLDER/" + config.getLocal("device") + "/" + urlXtras;
        HttpUtil.get(url, new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                // Clearing loading lets the next scroll event retry the page. The getActivity()
                // checks skip UI work when the fragment is no longer attached.
                loading = false;
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(false);
                        snackBar.setDuration(Snackbar.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read and parsed on the callback thread; only the view updates
                    // that follow are posted to the UI thread.
                    final String myResponse = response.body().string();
                    parseResult(myResponse, lastTime);
                    // Once a fetch succeeds, a later empty cache shows the "no featured" text
                    // instead of fetching again.
                    firstLaunch = false;
                    if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(false);
                            progressBar.setVisibility(View.INVISIBLE);
                            norecord.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    // A non-success status is handled like a network failure, so paging can be
                    // retried.
                    loading = false;
                    if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(false);
                            snackBar.setDuration(Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

    }

    /**
     * Change animations are switched off before notifying, so the row redraws without a crossfade;
     * the setting stays off for later changes too.
     */
    public void updateRecord(int _pos) {
            ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            adapter.notifyItemChanged(_pos);
    }

    /**
     * Expects a JSON array whose first object holds "total" and "posts". When "posts" is the
     * string "null", nothing is stored or shown. When parsing throws, Posts stays null and the
     * method does nothing more.
     */
    private void parseResult(String result, String lastT) {
        if (!result.isEmpty()) {
            ServiceCalled = true;
            JSONArray json = null;
            Boolean newData = false;
            JSONArray Posts = null;
            JSONObject postValue;
            int insertedCount=0;
            try {
                json = new JSONArray(result);
                postValue = json.optJSONObject(0);
                if (postValue.getString("posts").matches("null")){
                    return;

                }
                // The total is persisted so the realtime listener and the next launch compare
                // against it.
                totalPosts = postValue.getInt("total");
                config.setLocal("totalfeatured",String.valueOf(totalPosts));
                //if not pagination then reset api count
                if (lastT == null)
                    newPostsCount=0;

                Posts = postValue.getJSONArray("posts");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }



            JSONObject post;
            if (Posts != null && Posts.length() >= 1) {
                // All record and user writes for this page happen between startBulkUpdate and
                // completeBulkUpdate.
                dbHelper.startBulkUpdate();
                rssItemList = new ArrayList<>();
                adapter.getItemCount();
                // This counter starts at 0 for every page, so the first ad comes before a page's
                // twelfth shown post.
                int adCounter = 0;

                List<FeedItem> subFeedList = new ArrayList<>();

                for (int i = 0; i < Posts.length(); i++) {
                    try {
                        post = Posts.optJSONObject(i);
                        if (post!=null) {
                            // Tags are joined with a trailing comma, for example ["a","b"] becomes
                            // "a,b,". A tag parse error is only logged, and the post is kept with
                            // the tags gathered so far.
                            String finalTags = "";
                            if (post.has("tags")) {

                                    try {
                                        JSONArray tagsPost = post.getJSONArray("tags");
                                        if (tagsPost.length() > 0) {
                                            for (int a = 0; a < tagsPost.length(); a++) {
                                                finalTags = finalTags + tagsPost.getString(a) + ",";
                                            }
                                        }
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                        Log.e(TAG, "Error Inner:"+e1.getMessage());
                                    }
                                }
                                ContentValues map = new ContentValues();
                                map.put("serverId", post.getString("id"));
                                map.put("type", post.getString("type"));
                                map.put("title", post.getString("title"));
                                map.put("desc", post.getString("desc"));
                                map.put("image", post.getString("src"));
                                map.put("created_on", post.getString("post_at"));
                                // Every record from this feed is marked featured; invisible takes
                                // the post's is_ban value.
                                map.put("featured", "1");
                                map.put("like_count", post.getString("likes"));
                                map.put("invisible", post.getString("is_ban"));
                                map.put("source", post.getString("source"));
                                map.put("post_at", post.getString("post_at"));
                                map.put("featured_at", post.getString("featured_at"));
                            // comment_count is written only when messages is not null, so an
                            // existing row keeps its old count otherwise.
                            if (!post.isNull("messages"))
                                map.put("comment_count", post.getString("messages"));
                                map.put("user_id", post.getString("user_id"));
                                map.put("tags", finalTags);


                                ContentValues usermap = new ContentValues();
                                usermap.put("user_name", post.getString("user_name"));
                                usermap.put("first_name", post.getString("first_name"));
                                usermap.put("profile_img", post.getString("profile_pic"));
                                usermap.put("serverId", post.getString("user_id"));

                            try {
                                // Single quotes are doubled to escape them inside the SQL literal,
                                // for example O'Neil becomes O''Neil.
                                Cursor cursor = dbHelper.query("select _id,featured from records where serverId='" + post.getString("id").replace("'", "''") + "'");
                                // A new post is inserted only when is_ban is "0". An existing row
                                // is always updated, so a ban sets invisible and hides it from
                                // callDB. insertedCount counts new inserts plus rows that were not
                                // featured before.
                                if (cursor.getCount() == 0) {
                                    if(post.getString("is_ban").matches("0")) {
                                        Log.e(TAG, "-- New Record");

                                        dbHelper.insert("records", map);
                                        insertedCount++;
                                        newData = true;
                                    }
                                } else {
                                    // featured check //
                                    if (cursor.getString(cursor.getColumnIndex("featured")).matches("0")) {
                                        Log.e(TAG,"-- Update Record");
                                        insertedCount++;
                                        newData = true;
                                    }
                                    Log.e(TAG,"-- Update Record");
                                    dbHelper.update("records", map, "_id=" + cursor.getInt(cursor.getColumnIndex("_id")));
                                }
                                cursor.close();

                                // Users are matched by user_name, not by serverId, then inserted
                                // or updated.
                                Cursor cursorUser = dbHelper.query("select _id from user where user_name='" + String.valueOf(usermap.get("user_name")).replace("'", "''") + "'");
                                if (cursorUser.getCount() == 0)
                                    dbHelper.insert("user", usermap);
                                else
                                    dbHelper.update("user", usermap, "_id=" + cursorUser.getInt(cursorUser.getColumnIndex("_id")));
                                cursorUser.close();

                                // Only posts that are not banned become list items, with ads
                                // placed among them as in callDB.
                                if(post.getString("is_ban").matches("0")) {
                                    adCounter = adCounter + 1;
                                    FeedItem item = new FeedItem();
                                    item.setPostId(post.getString("id"));
                                    item.setBlog_type(post.getInt("type"));
                                    item.setTitle(post.getString("title"));
                                    item.setPostDescription(post.getString("desc"));
                                    item.setSource(post.getString("source"));
                                    item.setFeatured_at(post.getString("featured_at"));
                                    item.setThumbnail(post.getString("src"));
                                    item.setFirstname(post.getString("first_name"));
                                    item.setUsername(post.getString("user_name"));
                                    item.setUserpic(post.getString("profile_pic"));
                                    item.setLikeCount(Integer.valueOf(post.getString("likes")));
                                    if (!post.isNull("messages"))
                                        item.setCommentCount(Integer.valueOf(post.getString("messages")));
                                    else
                                        item.setCommentCount(0);
                                    item.setTags(finalTags.split(","));
                                    item.setAd(false);
                                    item.setPost_at(post.getString("post_at"));
                                    // The liked flag comes from the local likes table, not from
                                    // the feed.
                                    String Liked = dbHelper.queryValue("select count(_id) from likes where post_id='" + post.getString("id").replace("'", "''") + "'");
                                    if (Liked.matches("0"))
                                        item.setLiked(false);
                                    else
                                        item.setLiked(true);

                                    if (adCounter == AdsPostInterval) {
                                        adCounter = 0;
                                        FeedItem aditem = new FeedItem();
                                        aditem.setAd(true);
                                        subFeedList.add(aditem);
                                    }

                                    subFeedList.add(item);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Exception:" + e);
                            }

                            }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Log.e(TAG, "Error Main:"+e1.getMessage());
                    }
                }
                // A final copy is needed so the Runnable below can read the count.
                final int finsertedCount = insertedCount;
                dbHelper.completeBulkUpdate();
                dbHelper.close();


                // The adapter is changed only when at least one post was new or newly featured;
                // changes to posts already featured reach the database only.
                if (newData && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                    if (feedsList == null) {
                                                        feedsList = new ArrayList<>();
                                                    }

                                                    // For the newest page, 30 or more new posts replace
                                                    // the whole list, delete cached featured records
                                                    // older than the last one received and reinstall the
                                                    // scroll listener; fewer new posts are put at the
                                                    // top. The list then scrolls to the top, while a
                                                    // paged result is added to the end.
                                                    if (lastT == null) {
                                                        if (finsertedCount>= 30) {
                                                            adapter.resetAdaptor(subFeedList);
                                                            dbHelper.query("delete from records where featured_at<'"+String.valueOf(subFeedList.get(subFeedList.size()-1).getFeatured_at()).replace("'", "''")+ "' and featured='1'");
                                                            setRecyclerViewListerners();
                                                            loading = false;
                                                        } else {
                                                            adapter.prependItems(subFeedList);
                                                            loading = false;
                                                        }

                                                        LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                                                        llm.scrollToPosition(0);
                                                    } else {
                                                        adapter.addItems(subFeedList);
                                                    }
                                                }
                                            }
                    );
                }
            }

    }
}
}
