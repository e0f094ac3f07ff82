/*
 * Shows feed posts as swipeable pages, opening at the post whose id arrives in the intent, with
 * top and bottom bars describing the page on screen. onCreate reads the intent extras and calls
 * callDB, which either builds the list from a local SQLite query chosen by mode or fetches JSON
 * from the web API and converts it in parseResult. Both paths fill feedsList and defaultPage and
 * then call updateUI, which installs the adapter; updateUserProfile rebinds both bars to the
 * current item each time scrolling settles. A like tap runs makeLike on a worker thread, which
 * posts to the server and copies the new count and like row into local tables before the UI thread
 * redraws the counts.
 */
package com.tortavel.makeupcontouring;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tortavel.makeupcontouring.adapter.TouchImageAdapter;
import com.tortavel.makeupcontouring.models.FeedItem;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.Animate;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;
import com.tortavel.makeupcontouring.utilities.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlipsActivity extends AppCompatActivity {
    private String TAG = FlipsActivity.class.getSimpleName();
    private ViewPager viewPager;
    private RelativeLayout topBar;
    private LinearLayout bottomBar;
    private TabLayout tabLayout;
    private PagerAdapter adapter;
    private List<FeedItem> feedsList;
    /**
     * Row counter used while walking the cursor in callDB, so each item's pager position is known
     * when its id is compared with itemId.
     */
    private int iindex;
    /**
     * Pager index to open first; stays 0 when no loaded post matches itemId.
     */
    private int defaultPage = 0;
    private Config config;
    private DatabaseHandler db;
    private TextView username;
    private TextView postTitle;
    private ImageView visitBtn;
    private ImageView likeBtn;
    private ImageView commentBtn;
    private TextView likeCount;
    private TextView commentCount;
    private ImageView profileView;
    private String itemId;
    private Animate anim;
    private boolean fullscreen;
    /**
     * Selects the data source in callDB: a local query variant, or one of the API modes "tag",
     * "userlikes" and "userposts".
     */
    private String mode;
    /**
     * Used in the user API URLs; keeps this default unless a "user" extra other than the literal
     * "null" is supplied.
     */
    private String UserName="SampleUser";
    /**
     * Literal string "null" until a "tag" extra replaces it; it becomes a path segment of the tag
     * API URL.
     */
    private String TagForSearch="null";
    /**
     * When true, parseResult inserts each item at the front, reversing the server order; callDB
     * resets it to false before loading.
     */
    private Boolean LIFO=false;
    private UserProfile loggedinuser;
    private AdView adView;
    private Tracker mTracker;
    private String name="Post Detail";
    /**
     * Set when the activity was opened from a notification; onBackPressed then also starts
     * MainActivity.
     */
    private boolean via_notification=false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flipview);
        config=new Config(this);
        db = new DatabaseHandler(FlipsActivity.this);
        loggedinuser=new UserProfile(getApplicationContext());
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        anim = new Animate();
        Intent i=getIntent();
        // Both "itemID" and "mode" extras are required: getStringExtra returns null for a missing
        // key and toString would then throw.
        itemId=i.getStringExtra("itemID").toString();
        mode=i.getStringExtra("mode").toString();
        if(i.hasExtra("user") && !i.getStringExtra("user").matches("null"))
            UserName=i.getStringExtra("user").toString();

        if(i.hasExtra("tag") && i.getStringExtra("tag")!=null)
            TagForSearch=i.getStringExtra("tag").toString();
        // Opening from a notification marks that notification row as read; sqlEscapeString quotes
        // the id before it goes into the SQL text.
        if(i.hasExtra("vianotification") && i.getStringExtra("vianotification")!=null) {
            via_notification=true;
            db.query("update notification set read=1 where _id="+DatabaseUtils.sqlEscapeString(i.getStringExtra("vianotification")));

        }
        /*
         * Top & Bottom Bar attached to Full Screen
         * */
        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
        /*
         * Top Bar
         * */
        username = (TextView) findViewById(R.id.username);
        likeCount=(TextView)findViewById(R.id.likeStatus);
        commentCount=(TextView)findViewById(R.id.commentStatus);
        visitBtn=(ImageView)findViewById(R.id.visit);
        profileView=(ImageView)findViewById(R.id.userpic);
        likeBtn=(ImageView)findViewById(R.id.likesBtn);
        commentBtn=(ImageView)findViewById(R.id.commentBtn);
        postTitle=(TextView)findViewById(R.id.postTitle);
        topBar = (RelativeLayout) findViewById(R.id.topBar);

        ImageButton backBtn= (ImageButton) findViewById(R.id.backArrow);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Records a screen view with the stored device id as client id before any content loads.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setClientId(config.getLocal("device"));
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName("Activity:"+name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        initAds();

        // Runs last because updateUI, reached from callDB, writes into the views bound above.
        callDB();

    }

    /**
     * Loads feedsList for the current mode: local modes read SQLite synchronously and call
     * updateUI, API modes return at once and finish in parseResult.
     */
    public void callDB() {
        // Newest posts first in every local query except "mylikes", which orders by its own key.
        String xtraOrder="order by created_on DESC";
        // Default query for unrecognised modes: joins each post with its author and adds a "liked"
        // column counting the post's rows in the local likes table, capped at 100 rows.
        String q  = "select records.*,(select count(_id) from likes where post_id=records.serverId) as liked, user.user_name as user_name, user.first_name as first_name, user.profile_img as profile_img  from records,user where records.user_id=user.serverId " + xtraOrder + " limit 100";
        // API results are appended in server order unless LIFO is set to true elsewhere.
        LIFO=false;
        // "featured": visible posts flagged featured, newest first, up to 100.
        if(mode.matches("featured")) {
            q= "select records.*,(select count(_id) from likes where post_id=records.serverId) as liked, user.user_name as user_name, user.first_name as first_name, user.profile_img as profile_img  from records,user where records.invisible=0 and records.featured=1 and records.user_id=user.serverId " + xtraOrder + " limit 100";
        }

        // "fresh": visible posts not flagged featured, up to 100.
        if(mode.matches("fresh")) {
            q= "select records.*,(select count(_id) from likes where post_id=records.serverId) as liked, user.user_name as user_name, user.first_name as first_name, user.profile_img as profile_img  from records,user where records.invisible=0 and records.featured=0 and records.user_id=user.serverId " + xtraOrder + " limit 100";
        }
        // "mypost": visible posts by the logged-in user, up to 300.
        if(mode.matches("mypost")) {
            q= "select records.*,(select count(_id) from likes where post_id=records.serverId) as liked, user.user_name as user_name, user.first_name as first_name, user.profile_img as profile_img  from records,user where records.invisible=0 and records.user_id="+loggedinuser.getUserid()+" and records.user_id=user.serverId " + xtraOrder + " limit 300";
        }
        // "mylikes": posts the logged-in user has liked, excluding their own posts, ordered by
        // most recent like row first, up to 300.
        if(mode.matches("mylikes")) {
            q= "select records.*, (select count(_id) from likes where post_id=records.serverId) as liked ,user.user_name as user_name, user.first_name as first_name, user.profile_img as profile_img from records,user,likes where records.invisible=0 and likes.user_id="+loggedinuser.getUserid()+" and likes.post_id=records.serverId and records.user_id=user.serverId and records.user_id<>"+loggedinuser.getUserid()+" order by `likes`.`_id` DESC limit 300";

        }

        // API modes skip the local query entirely; the list stays unset until the HTTP response is
        // parsed.
        if(mode.matches("tag")) {
            getFromAPI("http://beautyfeed.example/api/1.1/tag/API_KEY_PLACEHOLDER/"+TagForSearch+"/");
        }   else if (mode.matches("userlikes")) {
            getFromAPI("http://beautyfeed.example/api/1.1/user/likes/API_KEY_PLACEHOLDER/"+UserName+"/");

        }
        else if (mode.matches("userposts")) {
            getFromAPI("http://beautyfeed.example/api/1.1/user/posts/API_KEY_PLACEHOLDER/"+UserName+"/");

        }
        else {
            Cursor c = db.query(q);

            // A null or empty cursor leaves feedsList unset and never calls updateUI, so the pager
            // shows nothing.
            if (c != null && c.getCount() != 0) {
                Log.e(TAG, q);
                if (c.getCount() > 0) {
                    feedsList = new ArrayList<FeedItem>();
                    c.moveToFirst();
                    iindex = 0; // Row index
                    while (!c.isAfterLast()) {
                        Log.e(TAG, "" + c.getString(c.getColumnIndex("serverId")));
                        FeedItem item = new FeedItem();
                        item.setBlog_type(c.getInt(c.getColumnIndex("type")));
                        item.setFirstname(c.getString(c.getColumnIndex("first_name")));
                        item.setPostId(c.getString(c.getColumnIndex("serverId")));
                        item.setTitle(c.getString(c.getColumnIndex("title")));
                        item.setPostDescription(c.getString(c.getColumnIndex("desc")));
                        item.setSource(c.getString(c.getColumnIndex("source")));
                        item.setThumbnail(c.getString(c.getColumnIndex("image")));
                        item.setUsername(c.getString(c.getColumnIndex("user_name")));
                        item.setUserpic(c.getString(c.getColumnIndex("profile_img")));
                        item.setLikeCount(c.getInt(c.getColumnIndex("like_count")));
                        item.setCommentCount(c.getInt(c.getColumnIndex("comment_count")));
                        // Tags are stored as one comma-separated string; "a,b" becomes the array
                        // [a, b].
                        item.setTags(c.getString(c.getColumnIndex("tags")).split(","));
                        // The subquery count "0" means no local like row exists for this post;
                        // updateUserProfile recomputes this per user anyway.
                        if (c.getString(c.getColumnIndex("liked")).matches("0"))
                            item.setLiked(false);
                        else
                            item.setLiked(true);

                        feedsList.add(item);
                        // Compares the requested id with each row's id; if the same id appeared
                        // twice, the later row's index would win.
                        if (itemId.matches(c.getString(c.getColumnIndex("serverId"))))
                            defaultPage = iindex;
                        iindex++;
                        c.moveToNext();
                    }

                    Log.e(TAG, "Total Records:" + feedsList.size());

                } else {
                    Log.e(TAG, "Total Records:0");
                }
                updateUI();
            } else {
                Log.e(TAG, "Cursor is null");
            }
        }
    }
    /**
     * Attaches the loaded list to the pager, jumps to defaultPage and binds the bars; requires
     * feedsList to be non-empty.
     */
    public void updateUI(){
        adapter = pagerAdapter(feedsList);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(defaultPage);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Rebinding only when scrolling is idle avoids updating the bars for pages passed
                // over mid-swipe.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    updateUserProfile();

                }
            }
        });
        // Binds the first page explicitly, because setting the current item does not pass through
        // the idle scroll state.
        updateUserProfile();

    }

    /** The pager's pages; DetailActivity supplies its own. */
    protected PagerAdapter pagerAdapter(List<FeedItem> items) {
        return new TouchImageAdapter(FlipsActivity.this, items);
    }

    /**
     * Rebinds every bar view and click listener to the item at the pager's current position; each
     * listener captures that item, so they are replaced on every call.
     */
    public void updateUserProfile(){
        Log.e(TAG,"Current Position:"+viewPager.getCurrentItem());
        final FeedItem feedItem=feedsList.get(viewPager.getCurrentItem());
        Log.e(TAG,"Feed : "+feedItem.getPostId());
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        username.setText(Html.fromHtml(feedItem.getFirstname()));
        // The username is kept in the content descriptions so the profile click listeners below
        // can pass it on as the "user" extra.
        username.setContentDescription(feedItem.getUsername());
        profileView.setContentDescription(feedItem.getUsername());
        // A title equal to the text "null" is treated as absent, as stored values can hold that
        // literal string.
        if(feedItem.getTitle().matches("null")) {
            postTitle.setVisibility(View.GONE);
        }
        else
        {
            postTitle.setText(Html.fromHtml(feedItem.getTitle()));
            postTitle.setVisibility(View.VISIBLE);
        }
        if(feedItem.getSource().matches("null"))
        {
            // INVISIBLE rather than GONE keeps the button's space in the layout so neighbouring
            // views do not shift.
            visitBtn.setVisibility(View.INVISIBLE);
        }
        else
        {
            visitBtn.setVisibility(View.VISIBLE);
            // The source URL rides in the content description and is read back by the visit click
            // listener.
            visitBtn.setContentDescription(feedItem.getSource());
        }
        // Example: 0 likes gives "0 Like", 1 gives "1 Like", 3 gives "3 Likes".
        String _status="0 Like";
        if(feedItem.getLikeCount()>1)
            _status=feedItem.getLikeCount().toString()+" Likes";
        else if(feedItem.getLikeCount()>0)
            _status=feedItem.getLikeCount().toString()+" Like";

        // Example: 0 comments gives ", " followed by the no_comment string, 2 gives ", 2
        // Comments".
        String _comment;
        if(feedItem.getCommentCount()>1)
            _comment=", "+feedItem.getCommentCount().toString()+" Comments";
        else if(feedItem.getCommentCount()>0)
            _comment=", "+feedItem.getCommentCount().toString()+" Comment";
        else
            _comment=", "+getString(R.string.no_comment);

        likeCount.setText(""+_status);
        commentCount.setText(""+_comment);
        commentCount.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i= new Intent(FlipsActivity.this,CommentActivity.class);
                i.putExtra("postid",feedItem.getPostId().toString());
                startActivity(i);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            }
        });

        likeCount.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i= new Intent(FlipsActivity.this,LikeProfileActivity.class);
                i.putExtra("post",feedItem.getPostId().toString());
                startActivity(i);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            }
        });
        if(_status.isEmpty() && postTitle.getVisibility()==View.INVISIBLE)
        topBar.setVisibility(View.GONE);
        else
        topBar.setVisibility(View.VISIBLE);

        // The liked state is checked again against the local likes table for the logged-in user,
        // overriding whatever the load step set.
        if(db.queryValue("select count(_id) from likes where user_id='"+loggedinuser.getUserid()+"' and post_id="+feedItem.getPostId()).matches("0"))
            feedItem.setLiked(false);
        else
            feedItem.setLiked(true);
        // The content description holds the delta the next tap will send: "-1" to unlike a liked
        // post, "1" to like it.
        if(feedItem.getLiked()) {
            likeBtn.setImageResource(R.drawable.ic_action_favorite);
            likeBtn.setContentDescription("-1");
        }
        else
        {
            likeBtn.setImageResource(R.drawable.ic_action_favorite_white_outline);
            likeBtn.setContentDescription("1");
        }


        commentBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i= new Intent(FlipsActivity.this,CommentActivity.class);
                i.putExtra("postid",feedItem.getPostId().toString());
                startActivity(i);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            }
        });

        likeBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Logged-out users are sent to the login screen instead of liking.
                if(loggedinuser.isLoggedin()) {
                    new Thread(new Runnable() {
                    @Override
                    public void run() {
                    // makeLike does a blocking HTTP call, so it runs on a new thread; the delta is
                    // parsed back from the button's content description.
                    final String Liked = makeLike(feedItem.getPostId().toString(), Integer.valueOf(v.getContentDescription().toString()));
                    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    // A null result means the request or parsing failed; the icon and counts then
                    // stay unchanged.
                    if (Liked != null) {
                        feedItem.setLikeCount(Integer.valueOf(Liked));
                        // The description still holds the delta just sent, so "1" means the post
                        // is now liked and the button flips to offer "-1".
                        if (v.getContentDescription().toString().matches("1")) {
                            likeBtn.setImageResource(R.drawable.ic_action_favorite);
                            likeBtn.setContentDescription("-1");
                        } else {
                            likeBtn.setImageResource(R.drawable.ic_action_favorite_white_outline);
                            likeBtn.setContentDescription("1");
                        }
                        // Here zero counts yield empty texts: unliking a post with 1 like returns
                        // "0" and leaves the like label blank, unlike the "0 Like" of the initial
                        // binding.
                        String _status = "";
                        String _comment = "";
                        if (feedItem.getLikeCount() > 1)
                            _status = feedItem.getLikeCount().toString() + " Likes ";
                        else if (feedItem.getLikeCount() > 0)
                            _status = feedItem.getLikeCount().toString() + " Like ";

                        if(feedItem.getCommentCount()>1)
                            _comment=", "+feedItem.getCommentCount().toString()+" Comments";
                        else if(feedItem.getCommentCount()>0)
                            _comment=", "+feedItem.getCommentCount().toString()+" Comment";
                        likeCount.setText(""+_status);
                        commentCount.setText(""+_comment);


                    }
                    }
                    });
                    }
                    }).start();
                }
                else
                {
                    Intent i= new Intent(FlipsActivity.this,LoginActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                }
            }
        });

        visitBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FlipsActivity.this,BrowserActivity.class);
                // The URL comes from the content description set in the binding above.
                i.putExtra("url", v.getContentDescription());
                i.putExtra("id",feedItem.getPostId());
                i.putExtra("title",feedItem.getTitle());
               startActivity(i);
            }
        });
        profileView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i= new Intent(FlipsActivity.this,ProfileActivity.class);
                i.putExtra("user",v.getContentDescription());
                startActivity(i);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);


            }
        });
        username.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i= new Intent(FlipsActivity.this,ProfileActivity.class);
                i.putExtra("user",v.getContentDescription());
                startActivity(i);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);


            }
        });
        // Loads the author's picture with corners rounded at radius 20 and margin 10.
        Glide.with(this)
                .load(feedItem.getUserpic())
                .bitmapTransform(new RoundedCornersTransformation(this, 20, 10))
                .into(profileView);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(via_notification)
        {
            Intent i=new Intent(FlipsActivity.this,MainActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);


    }

    /**
     * Sends the like delta (1 or -1) for a post, with the user token in the URL path, and waits
     * for the reply. A JSON array whose first object has result "1" and a post with id and likes
     * counts as success: the local like_count is updated and a like row is inserted or removed.
     * Returns the server's like count as text, or null on any other reply, network error or JSON
     * error. It blocks, so callers must stay off the main thread.
     */
    public String makeLike(String _postId, Integer _like){
        Log.e(TAG,"p:"+_postId);
        Log.e(TAG,"l:"+_like);

            OkHttpClient client = new OkHttpClient();
            RequestBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("p", _postId)
                    .addFormDataPart("l", "" + _like)
                    .build();
            Request request = new Request.Builder()
                    .url("https://beautyfeed.example/api/1.1/managelike/API_KEY_PLACEHOLDER/"+loggedinuser.getUsertoken()+"/")
                    .post(formBody)
                    .build();
            Log.e(TAG,"Req : "+"https://beautyfeed.example/api/1.1/managelike/");

        try{
            Response response=client.newCall(request).execute();

                String Output = response.body().string();
                Log.e(TAG, "Response is: " + Output);
                JSONArray postArr=new JSONArray(Output);
                JSONObject postValue = postArr.optJSONObject(0);
                if (postValue.has("result") && postValue.getString("result").matches("1")) {
                        Log.e(TAG, "Data Uploaded : " + postValue.getString("result"));
                        JSONObject post=postValue.getJSONObject("post");
                        ContentValues map = new ContentValues();
                        map.put("like_count", post.getString("likes"));
                        Log.e(TAG, "serverId=" + post.getString("id"));
                        db.update("records", map, "serverId=" + post.getString("id"));
                        if (_like == 1) {
                            ContentValues likemap = new ContentValues();
                            likemap.put("post_id", post.getString("id"));
                            likemap.put("user_id", loggedinuser.getUserid());
                            db.insert("likes", likemap);
                            Log.e(TAG, "Like Added");
                        } else {
                            // Unliking deletes every local likes row for that post id.
                            db.query("delete from likes where post_id=" + post.getString("id"));
                            Log.e(TAG, "Like Deleted");
                        }
                        // The count returned is the server's value, which the caller stores on the
                        // item.
                        return post.getString("likes");
                }
                Log.e(TAG,"Got Error");


        } catch (IOException e3) {
            e3.printStackTrace();
            Log.e(TAG,"got Json IOError");
        } catch (JSONException e3) {
            e3.printStackTrace();
            Log.e(TAG,"got Json Error");
        }
        return null;
    }
    /**
     * True hides the system bars, false shows them again.
     */
    public void toggleFullscreen(boolean fullscreen) {
        if (fullscreen) {
            hideSystemUI();
        } else {
            showSystemUI();
        }

    }
    private void hideSystemUI() {
            // IMMERSIVE keeps the bars hidden until the user swipes from a screen edge; the LAYOUT
            // flags let content draw under where the bars were.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            // Hide navigation bar
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide status bar.
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
            );
    }
    private void showSystemUI() {
            // Keeps the same layout flags as hideSystemUI so content does not jump when the bars
            // return.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            |  View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Uses the bottom bar's visibility as the current state: a visible bar slides away and the
     * window goes fullscreen, otherwise both return.
     */
    public void toggleView() {
        if (bottomBar.getVisibility() == View.VISIBLE) {
            anim.SlideUP(bottomBar,this);
            toggleFullscreen(true);
            fullscreen = true;
        } else {
            anim.SlideDown(bottomBar,this);
            toggleFullscreen(false);
            fullscreen = false;
        }
    }
    private void initAds() {
        // Ads appear only when the config holds an ad unit id under "admobDetail"; the banner is
        // added to the R.id.ad container.
        if(config.getLocal("admobDetail")!=null) {
            final LinearLayout ll = (LinearLayout) findViewById(R.id.ad);
            adView = new AdView(this);
            adView.setAdUnitId(config.getLocal("admobDetail"));
            adView.setAdSize(AdSize.SMART_BANNER);
            AdRequest adRequest = new AdRequest.Builder().build();
            if (adView.getAdSize() != null || adView.getAdUnitId() != null)
                adView.loadAd(adRequest);
            ll.addView(adView);
            Log.e(TAG, "Ad called");
        }

    }

    /**
     * Fetches a post list asynchronously; failures are ignored, so the pager simply stays empty.
     */
    private void getFromAPI(String url) {
        Log.e(TAG, url);
        Log.e(TAG, "----------" + LIFO.toString());

        HttpUtil.get(url, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                // parseResult runs in this callback, not on the UI thread, and posts updateUI to
                // the UI thread itself.
                FlipsActivity.this.parseResult(myResponse);
            }
        });
    }
    /**
     * Expects a JSON array whose first object holds a "posts" or "likes" array of post objects,
     * builds feedsList from them and sets defaultPage; any other shape leaves the screen
     * unchanged.
     */
    private void parseResult(String result) {
        if (!result.isEmpty()) {
            try {
                JSONArray postArr=new JSONArray(result);
                JSONObject postValue = postArr.optJSONObject(0);
                if (postValue.has("posts")||postValue.has("likes")) {
                    Log.e(TAG, "Got User Posts");
                    JSONArray Posts;
                    if (postValue.has("posts")) {
                        Posts = postValue.getJSONArray("posts");
                    } else {
                        Posts = postValue.getJSONArray("likes");
                    }
                    // Replaces any earlier list; the pager is not touched until updateUI runs.
                    feedsList = new ArrayList<FeedItem>();
                    if (Posts.length() > 0) {
                        for (int i = 0; i < Posts.length(); i++) {
                            // JSON null entries are skipped, so later items sit one pager index
                            // lower than their JSON position.
                            if (!Posts.isNull(i)) {
                                JSONObject post = Posts.optJSONObject(i);
                                String finalTags="";
                                Log.e(TAG,"p:"+post.getString("id"));
                                if(post!=null && post.has("tags")){
                                    if(!post.isNull("tags")){
                                        try {
                                            JSONArray tagsPost=post.getJSONArray("tags");
                                            if(tagsPost.length()>0){
                                                for(int a=0;a<tagsPost.length();a++){
                                                    // Tags are joined with a trailing comma: ["a","b"]
                                                    // gives "a,b," and split drops the trailing empty
                                                    // piece, giving [a, b]; no tags gives "" and split
                                                    // returns one empty string.
                                                    finalTags+=tagsPost.getString(a)+",";
                                                }
                                            }
                                        }
                                        catch(org.json.JSONException e3){
                                            e3.printStackTrace();
                                            Log.e(TAG,"Error Inner:"+e3.getMessage());
                                        }
                                    }
                                }

                                Log.e(TAG,finalTags);
                                FeedItem item = new FeedItem();

                                item.setPostId(post.getString("id"));
                                item.setTitle(post.getString("title"));
                                item.setPostDescription(post.getString("desc"));
                                item.setSource(post.getString("source"));
                                item.setThumbnail(post.getString("src"));
                                item.setUsername(post.getString("user_name"));
                                item.setFirstname(post.getString("first_name"));
                                item.setUserpic(post.getString("profile_pic"));

                                item.setLikeCount(Integer.valueOf(post.getString("likes")));
                                // API items carry no comment count here, so the bar shows the
                                // no_comment text for them.
                                item.setCommentCount(0);

                                item.setTags(finalTags.split(","));

                                // i is the JSON position, which matches the pager index only when
                                // no entries were skipped and LIFO is false.
                                if(itemId.matches(post.getString("id"))) {
                                    defaultPage=i;
                                    Log.e(TAG, "select Default iindex:" + defaultPage);
                                }

                                if(LIFO)
                                    feedsList.add(0,item);
                                else
                                    feedsList.add(item);
                            }

                        }
                    }
                    // An empty result never reaches updateUI, since updateUserProfile needs at
                    // least one item.
                    if (!feedsList.isEmpty())
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateUI();
                        }
                    });
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                Log.e(TAG, "Error:" + e1.getMessage());
            }
        }
    }
}
