/*
 * Shows the signed-in user's post feed in a RecyclerView. The feed is filled first from the local
 * SQLite records table and then from a paged HTTP feed API. getFromAPI requests a page, and
 * parseResult upserts its posts and their authors into the database and builds FeedItems. A UI
 * step then prepends, replaces or appends those items in the adapter, building the adapter through
 * callDB when none exists yet. A scroll listener asks for older pages near the end of the list,
 * using the loading and previousTotal fields so one page is requested at a time. A realtime
 * Firebase listener compares the server's post total with totalPosts to offer a new-posts button,
 * while Config flags (feedUpdate, followingTagUpdate, totalfeed) let other screens force a reload
 * and keep the known total across launches.
 */
package com.tortavel.makeupcontouring.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import com.tortavel.makeupcontouring.InterestActivity;
import com.tortavel.makeupcontouring.LoginActivity;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.adapter.MyRecyclerAdapter;
import com.tortavel.makeupcontouring.models.FeedItem;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.CommentsPopup;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;
import com.tortavel.makeupcontouring.utilities.HttpUtil;
import com.tortavel.makeupcontouring.utilities.Utilities;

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

public class FeedPosts extends Fragment {

    OkHttpClient client = new OkHttpClient();
    private String TAG = "MyFeed";
    /**
     * Stays true until a successful response; while it is set, an empty local table makes callDB
     * request the API once instead of showing the no-record text. A swipe refresh sets it again.
     */
    private Boolean firstLaunch = true;
    private Snackbar snackBar;
    /**
     * post_at of the adapter's last item, sent to getFromAPI as the cursor for the next older
     * page.
     */
    private String lastPostTime;
    private Button signBtn;
    /**
     * Items built by callDB from the database, ad placeholders included; stays null until callDB
     * finds at least one row.
     */
    private List<FeedItem> feedsList;
    private ArrayList<HashMap<String, String>> rssItemList;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private Button moreLikes;
    private MyRecyclerAdapter adapter;
    private Config config;
    private UserProfile loggedinuser;
    private ProgressBar progressBar;
    private TextView norecord;
    private Firebase myFirebaseRef;
    private ValueEventListener realtimeListener;
    private DatabaseHandler dbHelper;
    private SwipeRefreshLayout swipeContainer;
    private Tracker mTracker;
    private String name="MyFeed";
    /**
     * An empty FeedItem marked as an ad is inserted before every AdsPostInterval-th post, both in
     * callDB and in parseResult.
     */
    private int AdsPostInterval = 12;
    /**
     * Item count seen when the last page finished arriving; the scroll listener clears loading
     * only once the adapter's count grows past it.
     */
    private int previousTotal = 0;
    /**
     * True while a page request is outstanding or expected, which stops the scroll listener from
     * requesting another page.
     */
    private boolean loading = true;
    /**
     * How close to the end, plus one row, the first visible row may come before the next page is
     * requested.
     */
    private int visibleThreshold = 1;
    int firstVisibleItem, visibleItemCount, totalItemCount;
    private Parcelable layoutManagerSavedState;
    private String SAVED_LAYOUT_MANAGER = "recycle_state";
    /**
     * totalPosts is the feed total last reported by the API and saved as totalfeed; newPostsCount
     * is how far the realtime total exceeds it and is shown on the moreLikes button.
     */
    private Integer totalPosts,newPostsCount=0;
    private Boolean ServiceCalled=false;
    /**
     * Stays true until the fragment is first reported hidden or a response succeeds; while true,
     * becoming visible loads both the database and the API.
     */
    private boolean firstRun=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.posts_feed, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());

        loggedinuser = new UserProfile(
                getActivity().getApplicationContext());
        // One Snackbar is made here and reused for every failed request; its duration is set to
        // LENGTH_SHORT before each show.
        snackBar = Snackbar.make(rootView.findViewById(R.id.fragment_rootLayout), "Internet Connection Issue..", Snackbar.LENGTH_LONG);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // Tints the spinner red; it starts hidden and onResume shows it when a following-tag
        // change forces a reload.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.INVISIBLE);
        norecord = (TextView) rootView.findViewById(R.id.norecord);
        norecord.setText("Please wait, Preparing feed...");
        signBtn = (Button) rootView.findViewById(R.id.sign_in_button);
        signBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(i);
                getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

        // A logged-in user has no use for the sign-in button, so it is hidden; callDB also hides
        // it once rows are found.
        if (loggedinuser.isLoggedin()) {
            signBtn.setVisibility(View.INVISIBLE);
        }
        new Utilities(getActivity());
        config = new Config(
                getActivity());
        dbHelper = new DatabaseHandler(
                getActivity()
        );
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // swipeContainer.setRefreshing(false) is called once the network request has completed.
                firstLaunch=true;
                // Asks for the newest page; firstLaunch, set just above, lets callDB fall back to
                // the API again if the local table turns out empty.
                getFromAPI(null);
                // Raising loading keeps the scroll listener from paging while the refresh is
                // pending; a failure clears it, as does a newest-page reply that adds items.
                loading=true;
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        moreLikes = (Button) rootView.findViewById(R.id.morelikes);
        // Tapping the new-posts button hides it and fetches the newest page with the refresh
        // spinner showing; parseResult then resets newPostsCount to zero for that page.
        moreLikes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                moreLikes.setVisibility(View.INVISIBLE);
                swipeContainer.setRefreshing(true);
                getFromAPI(null);
            }
        });
        // Hidden at start; the scroll listener fades it in when newPostsCount is above zero and dy
        // is zero or negative.
        moreLikes.setVisibility(View.INVISIBLE);
        // bringToFront draws the button above its sibling views so the list does not cover it.
        moreLikes.bringToFront();
        // totalfeed is kept as a string in Config; with no saved value totalPosts starts at 0, so
        // any positive realtime total counts as new posts.
        if (config.getLocal("totalfeed")==null){
            totalPosts=0;
        }else{
            totalPosts=Integer.valueOf(config.getLocal("totalfeed"));
        }

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        // The stored device value is used as the analytics client id, so hits from this screen are
        // grouped under that device.
        mTracker.setClientId(config.getLocal("device"));
        mTracker.enableAdvertisingIdCollection(true);
        //Set screen name following the format: Activity:name
        mTracker.setScreenName("Activity:"+name);
        // One screen-view hit is sent each time this view is created.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Attached only after layoutManager exists, since the listener reads it on every scroll.
        setRecyclerViewListerners();
        Intent i = getActivity().getIntent();
        // A caller can start the activity with the string extra updated set to true to force an
        // immediate API fetch here.
        if (i.hasExtra("updated") && i.getStringExtra("updated").matches("true")) {
            getFromAPI(null);
        }
        if (!loggedinuser.isLoggedin()) {
            norecord.setText("Please login follow what you love and get trending content from around the world.");
            norecord.setTextSize(16);
        } else {
            // If the fragment was already reported hidden before this view was built, firstRun is
            // false and setMenuVisibility will not load the feed, so the local rows are loaded
            // here instead.
            if (!firstRun) {
                Log.e(TAG, "Via Hack");
                callDB();
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
            Log.e(TAG, "On Resume Feed Posts");
        // followingTagUpdate set to true means the followed tags changed; the feed is refetched
        // once and the flag set to null so later resumes do not repeat it.
        if (config.getLocal("followingTagUpdate") != null) {
            if (config.getLocal("followingTagUpdate").matches("true")) {
                Log.e(TAG, "Call API");
                norecord.setText("Please wait, Preparing feed...");
                norecord.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                getFromAPI(null);
                config.setLocal("followingTagUpdate", null);
            }
        }

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // setMenuVisibility runs when a pager shows or hides this fragment, so feed loading
        // follows the page becoming visible.
        ApiController(menuVisible);

    }
    /**
     * Loads only when visible and the view exists: on the first such call it shows cached rows
     * through callDB and then requests fresh ones. A feedUpdate flag of true forces another fetch
     * and is then set to false, so it fires once. A call while hidden, or before the view exists,
     * clears firstRun, so later visibility changes no longer reload from the database.
     */
    private void ApiController(final Boolean menuVisible){
        if (menuVisible && getView() != null) {
            if (firstRun){
                callDB(); // Run Via Hack
                getFromAPI(null);
            }
            if (config.getLocal("feedUpdate") != null) {
                if (config.getLocal("feedUpdate").matches("true")) {
                    getFromAPI(null);
                    config.setLocal("feedUpdate", "false");
                }
            }

        }else{
            firstRun=false;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        //Realtime Firebase
        myFirebaseRef = new Firebase("https://feed-store.example//feed/" + loggedinuser.getUserid());
        if (myFirebaseRef != null) {
            realtimeListener = myFirebaseRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot != null && snapshot.getValue() != null) {
                        Log.e(TAG, snapshot.getValue().toString());
                        // Example: a total of 25 with totalPosts at 20 gives newPostsCount 5 and
                        // the text 5 New Posts, while 21 gives 1 New Post. Totals at or below
                        // totalPosts leave the count as it was, and the button itself is made
                        // visible only by the scroll listener.
                        if (Integer.valueOf(snapshot.getValue().toString())>totalPosts){
                            Log.e(TAG,String.valueOf(totalPosts)+" X "+Integer.valueOf(snapshot.getValue().toString()));
                            newPostsCount=(Integer.valueOf(snapshot.getValue().toString()) -  totalPosts);
                            if (newPostsCount>1) {
                                moreLikes.setText(String.valueOf(newPostsCount) + " New Posts");
                            }else {
                                moreLikes.setText(String.valueOf(newPostsCount) + " New Post");
                            }
                        }
                    }
                    Log.e(TAG, "realtime " + snapshot.getValue() + " and " + String.valueOf(totalPosts));
                }

                @Override
                public void onCancelled(FirebaseError error) {
                }
            });
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the listener added in onStart so updates stop while the fragment is stopped;
        // each onStart adds a fresh one.
        myFirebaseRef.removeEventListener(realtimeListener);
    }

    /**
     * The counters are reset here and the listener replaces the one added before, so one listener
     * runs on each scroll.
     */
    public void setRecyclerViewListerners() {
        previousTotal = 0;
        totalItemCount = 0;
        visibleItemCount = 0;
        firstVisibleItem = 0;
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // Positive dy moves toward older items, so the new-posts button is hidden;
                // otherwise it fades in over one second when newer posts are waiting and it is not
                // already showing.
                if (dy > 0) {
                    Log.e(TAG, dy + " Scrolling Up "+String.valueOf(newPostsCount));
                    moreLikes.setVisibility(View.INVISIBLE);
                } else {
                    Log.e(TAG, dy + " Scrolling Down"+String.valueOf(newPostsCount));
                    if (newPostsCount>0 && moreLikes.getVisibility()==View.INVISIBLE){
                        Animation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setInterpolator(new DecelerateInterpolator());
                        fadeIn.setDuration(1000);
                        AnimationSet animation = new AnimationSet(false);
                        animation.addAnimation(fadeIn);
                        if (newPostsCount>1) {
                            moreLikes.setText(String.valueOf(newPostsCount) + " New Posts");
                        }else {
                            moreLikes.setText(String.valueOf(newPostsCount) + " New Post");
                        }
                        moreLikes.setAnimation(animation);
                        moreLikes.setVisibility(View.VISIBLE);
                        animation.start();
                    }
                }

                // loading is cleared only after the adapter holds more items than at the last page
                // end, that is, once the pending page has actually arrived.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Example: with visibleThreshold 1, 20 items and the first visible row at 18, 20
                // <= 18 + 1 + 1 holds and the next older page is requested.
                if (!loading && (totalItemCount <= (firstVisibleItem + visibleThreshold + 1)))
                {
                    if (feedsList != null) {
                        // The adapter's last record gives the post_at of the oldest item shown,
                        // which getFromAPI sends as the paging cursor.
                        lastPostTime = ((MyRecyclerAdapter) recyclerView.getAdapter()).lastRecord().getPost_at();
                    }
                    getFromAPI(lastPostTime);
                    // loading stays true until the item count grows past previousTotal, so this
                    // branch fires once per page.
                    loading = true;
                }

            }
        });

    }

    /**
     * Shows CommentsPopup as a dialog with no tag through this fragment's FragmentManager; public
     * so code holding the fragment can open it.
     */
    public void showComments() {
        CommentsPopup comment = new CommentsPopup();
        comment.show(getFragmentManager(), null);
    }

    /**
     * Rebuilds the whole list from the local tables: the 200 newest rows marked infeed and not
     * invisible, each joined to its author row and given a liked count from likes. A new adapter
     * is made on every call, and the list then scrolls back toward the last first-visible row.
     */
    public void callDB() {
        Log.e(TAG, " callDB ");
        // The counter starts three below the interval so the first ad comes early: from 9, rows
        // one to three raise it to 10, 11 and 12, so an ad goes before the third row and then
        // before every twelfth row after that.
        int adCounter = AdsPostInterval-3;
        String q="select records.*," +
                "(select count(_id) from likes where post_id=records.serverId) as liked," +
                " user.user_name as user_name, user.first_name as first_name, user.profile_img as profile_img" +
                " from records,user where records.user_id=user.serverId and infeed=1 and invisible=0 order by post_at DESC limit 200";
        Log.e(TAG,q);
        Cursor cursor = dbHelper.query(q);
        FeedItem item;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                feedsList = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    adCounter++;
                    item = new FeedItem();
                    item.setPostId(cursor.getString(cursor.getColumnIndex("serverId")));
                    item.setUserid(cursor.getString(cursor.getColumnIndex("user_id")));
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
                    item.setCommentCount(
                            cursor.getInt(cursor.getColumnIndex("comment_count"))
                    );
                    // Tags are stored comma-joined with a trailing comma; String.split drops
                    // trailing empty entries, so a,b, yields two tags.
                    item.setTags(cursor.getString(cursor.getColumnIndex("tags")).split(","));
                    item.setAd(false);

                    item.setPost_at(cursor.getString(cursor.getColumnIndex("post_at")));
                    //Adding Like Status
                    if(cursor.getString(cursor.getColumnIndex("liked")).matches("0")){
                        item.setLiked(false);
                    }else{
                        item.setLiked(true);
                    }
                    // The ad placeholder is added before the post, so it takes the slot just ahead
                    // of it.
                    if (adCounter == AdsPostInterval) {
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
                signBtn.setVisibility(View.INVISIBLE);
            } else {
                // An empty table on first launch triggers one API request and clears firstLaunch;
                // after that the no-record text is shown instead.
                if (firstLaunch) {
                    norecord.setText("Please wait..");
                    getFromAPI(null);
                    firstLaunch = false;
                } else {
                    norecord.setText("Sorry but no featured found..");
                }

            }
            // The adapter is replaced even when no rows were found, reusing any feedsList built
            // earlier; the scrollbar position is read before the swap and written back after it.
            int scrollbarPosition=recyclerView.getVerticalScrollbarPosition();
            adapter = new MyRecyclerAdapter(
                    getActivity(), this, feedsList,"feed"
            );
            recyclerView.setAdapter(adapter);
            // firstVisibleItem still holds the last row the scroll listener saw, so the new
            // adapter's list moves back near it.
            recyclerView.smoothScrollToPosition(firstVisibleItem);
            recyclerView.setVerticalScrollbarPosition(scrollbarPosition);
        }

    }

    /**
     * With lastTime null it asks for the newest page; otherwise it asks for the page after the
     * cursor last-lastTime and shows the refresh spinner. The response is parsed on the callback's
     * thread, and view changes are posted to the UI thread only while the fragment still has an
     * activity.
     */
    private void getFromAPI(String lastTime) {
        Log.e(TAG,"getFromAPI");
        moreLikes.setVisibility(View.INVISIBLE);
        // A random number in the query string makes each newest-page URL differ from the previous
        // one.
        String urlXtras = "?" + (Math.random() * 1000);
        if (lastTime != null) {
            urlXtras = "last-" + lastTime + "/";
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    swipeContainer.setRefreshing(true);
                }
            });
        }
        String url = "https://api.example/api/1.1/myfeed/YOUR_API_KEY/" + loggedinuser.getUserid() + "/" + urlXtras;
        Log.e(TAG, "MyFeed:" + url);
       HttpUtil.get( url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the spinner stops and the snackbar is shown; loading is
                            // cleared so that a later scroll can try the page again.
                            loading = false;
                            swipeContainer.setRefreshing(false);
                            snackBar.setDuration(Snackbar.LENGTH_SHORT);
                            snackBar.show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // A successful response clears firstRun, so ApiController stops doing its
                    // first-visible load.
                    firstRun=false;
                    final String myResponse = response.body().string();
                    // parseResult writes the database before the UI runnable below is posted;
                    // lastTime tells it whether this is the newest page or an older one.
                    parseResult(myResponse, lastTime);
                    firstLaunch = false;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeContainer.setRefreshing(false);
                                progressBar.setVisibility(View.INVISIBLE);
                                norecord.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                } else {
                    // A non-success HTTP status is handled like a failure: loading is cleared so a
                    // later scroll can retry the page.
                    loading = false;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeContainer.setRefreshing(false);
                                snackBar.setDuration(Snackbar.LENGTH_SHORT);
                                snackBar.show();
                            }
                        });
                    }
                }
            }
        });

    }


    /**
     * Redraws one adapter row after its data changed, with change animations turned off so the row
     * is rebound in place. It needs an adapter to exist and an item animator that is a
     * SimpleItemAnimator.
     */
    public void updateRecord(int _pos) {
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter.notifyItemChanged(_pos);

    }

    /**
     * The reply is a JSON array whose first object carries result, total and posts. A result of 0
     * means the user follows nothing and the feed is emptied; otherwise each post is upserted into
     * records and its author into user. Unbanned posts become FeedItems in subFeedList, and a
     * reply that fails to parse only logs the stack trace.
     */
    private void parseResult(String result, String lastT) {
        if (!result.isEmpty()) {
            ServiceCalled=true;
            Log.e(TAG,"--"+result);
            ContentValues map;
            ContentValues usermap;
            JSONArray Posts = null;
            JSONObject post;
            JSONArray tagsPost;
            JSONArray json;
            Boolean newData = false;
            try {
                json = new JSONArray(result);
                JSONObject postValue = json.optJSONObject(0);
                // With result 0 the feed rows are kept but taken out of the feed (infeed set to
                // 0), followed tags and the findInterest and totalfeed settings are cleared, and
                // the interest picker is opened on the UI thread.
                if (postValue.getString("result").matches("0")) {
                    Log.e(TAG, "User Got no following");
                    dbHelper.query("update records set infeed='0' where infeed='1'");
                    dbHelper.query("delete from followtag");
                    config.setLocal("findInterest", null);
                    config.setLocal("totalfeed", null);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) {
                                    adapter.resetAdaptor(null);
                                }
                                norecord.setVisibility(View.VISIBLE);
                                Intent ii = new Intent(getActivity(), InterestActivity.class)
                                         .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                getActivity().startActivity(ii);
                            }
                        });
                    }
                    return;
                }else {
                    // posts given as the string null means there is nothing to add, so the stored
                    // total is left as it was.
                    if (postValue.getString("posts").matches("null")){
                        return;
                    }else{
                        // The server total goes both into memory and into Config, so the realtime
                        // listener and later launches compare against it.
                        totalPosts=postValue.getInt("total");
                        config.setLocal("totalfeed", ""+totalPosts);
                    }
                    // A newest-page reply covers what the realtime count was reporting, so the
                    // new-posts counter goes back to zero.
                    if (lastT==null){
                        newPostsCount=0;
                    }
                    Posts = postValue.getJSONArray("posts");
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            // Posts stays null if the JSON above failed to parse, which counts as no posts.
            int postLength = Posts == null ? 0 : Posts.length();
            if (postLength >= 1) {
                // All inserts and updates for this page are grouped between startBulkUpdate and
                // completeBulkUpdate.
                dbHelper.startBulkUpdate();
                rssItemList = new ArrayList<>();
                int insertedCount = 0;
                List<FeedItem> subFeedList = new ArrayList<>();
                String Liked;
                // Here the ad counter starts at 0, so within a page the ad is placed before the
                // twelfth unbanned post and every twelfth after it.
                int adCounter = 0;
                for (int i = 0; i < postLength; i++) {
                    try {
                        post = Posts.optJSONObject(i);
                        if (post!=null) {
                            // Tags are joined with a trailing comma, the same form callDB splits;
                            // a bad tags array keeps whatever tags were collected before the
                            // error.
                            String finalTags = "";
                            if (post.has("tags")) {
                                try {
                                    tagsPost = post.getJSONArray("tags");
                                    if (tagsPost.length() > 0) {
                                        for (int a = 0; a < tagsPost.length(); a++) {
                                            finalTags += tagsPost.getString(a) + ",";
                                        }
                                    }
                                } catch (JSONException e2) {
                                    e2.printStackTrace();
                                    Log.e(TAG, "Error Inner:" + e2.getMessage());
                                }
                            }
                            map = new ContentValues();
                            map.put("serverId", post.getString("id"));
                            map.put("type", post.getString("type"));
                            map.put("title", post.getString("title"));
                            map.put("desc", post.getString("desc"));
                            map.put("image", post.getString("src"));
                            map.put("created_on", post.getString("post_at"));
                            map.put("like_count", post.getString("likes"));
                            map.put("invisible", post.getString("is_ban"));
                            map.put("source", post.getString("source"));
                            map.put("post_at", post.getString("post_at"));
                            map.put("featured_at", post.getString("featured_at"));
                            map.put("featured", post.getString("featured"));
                            // infeed=1 marks the row as part of this feed: callDB filters on it,
                            // the result-0 branch resets it and the trim below deletes by it.
                            map.put("infeed","1");
                            // comment_count is written only when messages is present and not JSON
                            // null, so an update otherwise keeps the stored count.
                            if (!post.isNull("messages")) {
                                map.put("comment_count", post.getString("messages"));
                            }
                            map.put("user_id", post.getString("user_id"));
                            map.put("tags", finalTags);
                            usermap = new ContentValues();
                            usermap.put("user_name", post.getString("user_name"));
                            usermap.put("first_name", post.getString("first_name"));
                            usermap.put("profile_img", post.getString("profile_pic"));
                            usermap.put("serverId", post.getString("user_id"));
                            try {
                                // The post id is quoted with sqlEscapeString before it goes into
                                // the query.
                                Cursor cursor = dbHelper.query("select _id,infeed from records where serverId=" + DatabaseUtils.sqlEscapeString(post.getString("id")));
                                // A new post is inserted only when is_ban is 0, while a known post
                                // is updated whatever its ban flag, which copies is_ban into
                                // invisible so callDB hides it. Both paths count toward
                                // insertedCount and set newData.
                                if (cursor.getCount() == 0) {
                                        if (post.getString("is_ban").matches("0")) {
                                            Log.e(TAG, "-- New Record");
                                            dbHelper.insert("records", map);
                                            insertedCount++;
                                            newData = true;
                                        }
                                }else{
                                        Log.e(TAG, "-- Update Record Feed");
                                        insertedCount++;
                                        newData = true;
                                    Log.e(TAG, "-- Update Record");
                                    dbHelper.update("records", map, "_id=" + cursor.getInt(cursor.getColumnIndex("_id")));
                                }
                                cursor.close();
                                // Authors are matched by user_name and then inserted or updated
                                // from usermap.
                                Cursor cursorUser=dbHelper.query("select _id from user where user_name=" + DatabaseUtils.sqlEscapeString(usermap.getAsString("user_name")));
                                if (cursorUser.getCount()==0){
                                    dbHelper.insert("user",usermap);
                                }else{
                                    dbHelper.update("user", usermap, "_id=" + cursorUser.getInt(cursorUser.getColumnIndex("_id")));
                                }
                                cursorUser.close();
                                // Only unbanned posts reach the list; each FeedItem is built from
                                // the JSON, with its liked state read from the likes table.
                                if (post.getString("is_ban").matches("0")) {
                                    adCounter++;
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
                                    if (!post.isNull("messages")) {
                                        item.setCommentCount(Integer.valueOf(post.getString("messages")));
                                    } else {
                                        item.setCommentCount(0);
                                    }
                                    item.setTags(finalTags.split(","));
                                    item.setAd(false);
                                    item.setPost_at(post.getString("post_at"));
                                    //Adding Like Status
                                    Liked = dbHelper.queryValue("select count(_id) from likes where post_id=" + DatabaseUtils.sqlEscapeString(post.getString("id")));
                                    if (Liked.matches("0")) {
                                        item.setLiked(false);
                                    } else {
                                        item.setLiked(true);
                                    }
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

                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        Log.e(TAG, "Error Main:" + e2.getMessage());
                    }
                }
                final int finsertedCount=insertedCount;
                dbHelper.completeBulkUpdate();
                dbHelper.close();
                // The screen changes only when at least one post was inserted or updated.
                if (newData && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (feedsList == null) {
                                feedsList = new ArrayList<>();
                            }
                            if (adapter == null) callDB(); // the list is built from the rows just stored
                            if (lastT==null){
                                // On a newest page with 30 or more stored posts, the adapter is
                                // replaced by this page alone and local feed rows older than its
                                // last post are deleted, so list and table both start from this
                                // page; the scroll counters are reset to match. With fewer posts
                                // the page is prepended above the current items.
                                if (finsertedCount>=30){
                                    adapter.resetAdaptor(subFeedList);
                                    dbHelper.query("delete from records where post_at<" + DatabaseUtils.sqlEscapeString(subFeedList.get(subFeedList.size() - 1).getPost_at()) + " and infeed='1'");
                                    setRecyclerViewListerners();
                                    loading=false;
                                }else{
                                    adapter.prependItems(subFeedList);
                                    loading=false;
                                }
                                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                                llm.scrollToPosition(0);
                            }else{
                                // An older page is appended; loading is not touched here, and the
                                // scroll listener clears it once the item count grows.
                                adapter.addItems(subFeedList);
                            }
                        }
                    });
                }
            }

        }
    }


}
