/*
 * Binds a list of people into rows showing a display name, a post count, a rounded avatar and a
 * follow button, and lets callers replace, append, prepend or remove people by id. Tapping the
 * name or avatar opens that person's profile, passing the username carried in the view's content
 * description. Tapping the follow button either sends a logged-out user to login with a saved
 * redirect, or starts a worker thread that calls addFollow. addFollow posts to a follow or
 * unfollow endpoint chosen by the button's "true"/"false" description, then updates the button on
 * the UI thread and stores or deletes the matching row in the local follow table. The constructor
 * that takes no username reads the tag from the hosting LikeProfileActivity when the mode is
 * "tag".
 */
package com.tortavel.makeupcontouring.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.LikeProfileActivity;
import com.tortavel.makeupcontouring.LoginActivity;
import com.tortavel.makeupcontouring.ProfileActivity;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.TagActivity;
import com.tortavel.makeupcontouring.models.PeopleItem;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.CommentsPopup;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;
import com.tortavel.makeupcontouring.utilities.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import me.gujun.android.taggroup.TagGroup;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersRecyclerAdapter extends RecyclerView.Adapter<UsersRecyclerAdapter.CustomViewHolder> {
    /**
     * Backing rows. Append, prepend and delete change this list in place, so it is shared with the
     * caller's list until resetAdaptor swaps in a private copy.
     */
    private List<PeopleItem> feedItemList;
    private Context mContext;
    /**
     * The SDK level is read once and decides between setBackgroundDrawable and setBackground
     * during binding and follow updates.
     */
    private final int sdk = android.os.Build.VERSION.SDK_INT;
    private Fragment parent;
    private Utilities Utilities;
    private String TAG = "UserRecycleView";
    private Config config;
    private UserProfile loggedinuser;
    private CommentsPopup comments;
    private DatabaseHandler dbHelper;
    private Boolean showDeleteBtn = false;
    /**
     * The username stays the literal string "null" unless the four-argument constructor gets mode
     * "userlikes" or "userposts".
     */
    private String mode = "fresh",blogId,blogTitle,blogUrl,username =  "null";
    private int blogType = 0;

    private String tag;
    /**
     * The only constructor that sets showDeleteBtn; the others leave it false.
     */
    public UsersRecyclerAdapter(Context context, Fragment _parent, List<PeopleItem> feedItemList,Boolean deleteAble, String _mode) {
        this.parent = _parent;
        this.feedItemList = feedItemList;
        this.mContext = context;
        mode = _mode;
        this.Utilities = new Utilities(mContext);
        config = new Config(mContext);
        comments = new CommentsPopup();
        loggedinuser = new UserProfile(mContext);
        dbHelper = new DatabaseHandler (mContext);
        this.showDeleteBtn = deleteAble;

    }
    public UsersRecyclerAdapter(Context context, Fragment _parent, List<PeopleItem> feedItemList, String _mode) {
        this.parent = _parent;
        this.feedItemList = feedItemList;
        this.mContext = context;
        mode = _mode;
        this.Utilities = new Utilities(mContext);
        comments = new CommentsPopup();
        config = new Config(mContext);
        loggedinuser = new UserProfile(mContext);
        dbHelper = new DatabaseHandler (mContext);
    }
    public UsersRecyclerAdapter(Context context, List<PeopleItem> feedItemList, String _mode) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        mode = _mode;
        // String.matches needs the whole mode to match, so only exactly "tag" takes this branch.
        // In that case the context must be a LikeProfileActivity, or the cast throws
        // ClassCastException.
        if (mode.matches("tag")){
            this.tag= ((LikeProfileActivity)context).tg;
        }
        config = new Config(mContext);
        this.Utilities = new Utilities(mContext);
        comments = new CommentsPopup();
        loggedinuser = new UserProfile(mContext);
        dbHelper = new DatabaseHandler (mContext);
    }
    public UsersRecyclerAdapter(Context context, List<PeopleItem> feedItemList, String _mode, String _username) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        mode = _mode;
        if (mode.matches("userlikes") || mode.matches("userposts")){
            this.username= _username;
        }
        config = new Config(mContext);
        this.Utilities = new Utilities(mContext);
        comments = new CommentsPopup();
        loggedinuser = new UserProfile(mContext);
        dbHelper = new DatabaseHandler (mContext);
    }
    /**
     * Copies the collection into a new list, so later appends and prepends leave the caller's list
     * alone, then redraws every row.
     */
    public void resetAdaptor(List<PeopleItem> collection){
        feedItemList = new ArrayList<PeopleItem> ();
        feedItemList.addAll(collection);
        notifyDataSetChanged();
    }
    /**
     * Appends only items whose id is not already present. The check runs after each add, so a
     * repeat inside the same batch is skipped too. Example: with 5 rows and a batch of 3 where one
     * id exists, 2 items land at positions 5 and 6, and notifyItemRangeInserted(5, 2) is sent.
     */
    public void addItems(List<PeopleItem> collection){
        int positionStart = 0;
        int added = 0;
        if (feedItemList != null){ positionStart= feedItemList.size(); }
        for (int i=0; i < collection.size();i++) {
            PeopleItem item = collection.get(i); // get list item
            if(!findItem(item.getId())) {
                feedItemList.add(item);
                added	= added + 1;
            }
        }
        if (feedItemList == null){ feedItemList = new ArrayList<PeopleItem> (); }
        if (added > 0){
            if (added > 1){
                notifyItemRangeInserted(positionStart, added);
            }else{
                notifyItemInserted(positionStart);
            }
        }
    }
    /**
     * Walks the batch backwards and inserts each item at index 0, so [A, B, C] ends up as A, B, C
     * ahead of the old rows. The new rows always start at position 0, which is why positionStart
     * stays 0.
     */
    public void prependItems(List<PeopleItem> collection) {
        int positionStart = 0;
        int added = 0;
        if (feedItemList == null) feedItemList = new ArrayList<PeopleItem>();
        // walk backwards so the prepended items keep their original order
        for (int i=collection.size() - 1; i >= 0;i--) {
            PeopleItem item = collection.get(i); // get list item
            if (!findItem(item.getId())) {
                feedItemList.add(0,item);
               added = added + 1;
            }
        }
        if (added > 0) {
            if (added > 1) {
                notifyItemRangeInserted(positionStart, added);
            } else {
                notifyItemInserted(positionStart);
            }
        }
    }
    /**
     * Linear scan over the rows. Each id is compared with String.matches, so _itemId acts as a
     * regular expression that must match the whole stored id.
     */
    private boolean findItem(String _itemId) {
        boolean found = false;
        if (feedItemList != null) {
            for (PeopleItem item : feedItemList) {
                if(item.getId().matches(_itemId)){return true;}
            }
            return found;
        }else{
            return false;
        }
    }
    /**
     * Removes only the first row whose id matches and reports that index, so the row animates out
     * and later rows shift up by one.
     */
    public boolean deleteItem(String _itemId){
        boolean found = false;
        if (feedItemList != null) {
            for (int i = 0; i < feedItemList.size(); i++) {
                PeopleItem item = feedItemList.get(i); // get list item
                if(item.getId().matches(_itemId)) {
                    feedItemList.remove(i);
                    notifyItemRemoved(i);
                    return found;
                }
            }
            return found;
        }else{
            return false;
        }
    }
    /**
     * The list must be non-empty; an empty list throws IndexOutOfBoundsException.
     */
    public PeopleItem lastRecord(){
        return feedItemList.get(feedItemList.size() -1);
    }
    public List<PeopleItem> getData(){ return feedItemList; }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row is inflated with a null root, so layout_ attributes on the row's root are not
        // resolved against the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.topuser_row,null);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        // Holders are recycled, so every branch below sets visibility, text, colour and background
        // for both states, or an earlier row's state would show through.
        final PeopleItem tagItem = feedItemList.get(i);

            Log.e(TAG,tagItem.getUsername());
            // The first name is rendered as HTML. The username goes into the content description,
            // which the click handler reads back to pick the profile to open.
            customViewHolder.username.setText(Html.fromHtml(tagItem.getFirstname()));
            customViewHolder.username.setContentDescription(tagItem.getUsername());
            customViewHolder.username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, ProfileActivity.class);
                    i.putExtra("user", v.getContentDescription());
                    mContext.startActivity(i);
                    ((Activity)mContext).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            });
            // A null count hides the label. Otherwise the text is parsed as an integer: "1" gives
            // "1 Post", "0" gives "0 Post" and "5" gives "5 Posts". Text that is not a number
            // throws NumberFormatException.
            if (tagItem.getPosts() == null){
                customViewHolder.posts.setVisibility(View.GONE);
            }else{
                customViewHolder.posts.setVisibility(View.VISIBLE);
                if (Integer.valueOf(tagItem.getPosts()) < 2){
                    customViewHolder.posts.setText(tagItem.getPosts() + " Post");
                }else{
                    customViewHolder.posts.setText(tagItem.getPosts() + " Posts");
                }
            }
            // When getFollowed is true, the button reads "Follow" with description "true", which
            // addFollow sends to the follow endpoint. The else branch shows "Following" with
            // "false", which leads to unfollow.
            if (tagItem.getFollowed()){

                // setBackground exists only from JELLY_BEAN (API 16); older devices need
                // setBackgroundDrawable.
                if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    customViewHolder.btnFollow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_follow) );
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    customViewHolder.btnFollow.setBackground(mContext.getResources().getDrawable(R.drawable.button_follow));

                }
                customViewHolder.btnFollow.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                customViewHolder.btnFollow.setContentDescription("true");
                customViewHolder.btnFollow.setText("Follow");
            }else{
                if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    customViewHolder.btnFollow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_positive));
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    customViewHolder.btnFollow.setBackground(mContext.getResources().getDrawable(R.drawable.button_positive));
                }
                customViewHolder.btnFollow.setTextColor(mContext.getResources().getColor(R.color.darkgray));
                customViewHolder.btnFollow.setContentDescription("false");
                customViewHolder.btnFollow.setText("Following");
            }
            // Both states take the tap; the description tells addFollow to follow or unfollow.
            customViewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A logged-out user is sent to login. The redirect "profile:<username>" is
                    // saved in local config first.
                    if (!loggedinuser.isLoggedin()) {
                        config.setLocal("redirect", "profile:" + tagItem.getUsername().toString());
                        Intent i = new Intent(mContext, LoginActivity.class);
                        mContext.startActivity(i);
                        ((Activity)mContext).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    } else {
                        // addFollow makes a blocking network call, and Android forbids network
                        // work on the main thread. So it runs on its own thread and gets the
                        // tapped Button to update later.
                        new Thread(new Runnable() {
                        @Override
                        public void run() {
                        // The description is read when the tap happens, so it reflects any flip a
                        // previous successful call made.
                        addFollow(tagItem.getId(),v.getContentDescription().toString(), (Button)v);
                        }
                        }).start();
                    }
                }
            });
            // Hides the button on the logged-in user's own row. INVISIBLE keeps its space, so rows
            // stay aligned.
            if(loggedinuser.isLoggedin() && tagItem.getId().matches(loggedinuser.getUserid())) {
                customViewHolder.btnFollow.setVisibility(View.INVISIBLE);
            }else{
                customViewHolder.btnFollow.setVisibility(View.VISIBLE);
            }
            // Glide loads the avatar asynchronously with rounded corners (radius 20, margin 10)
            // into the recycled ImageView.
            Glide.with(mContext).load(tagItem.getProfile_img())
                    .bitmapTransform(new RoundedCornersTransformation(mContext, 20, 10))
                    .into(customViewHolder.userimage);
            customViewHolder.userimage.setContentDescription(tagItem.getUsername());
            customViewHolder.userimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, ProfileActivity.class);
                    i.putExtra("user", v.getContentDescription());
                    mContext.startActivity(i);
                    ((Activity)mContext).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            });
    }
    /**
     * Runs synchronously and must be called off the main thread. It returns the raw response body
     * when the server reports result "1", and null on any other result, a parse error or a network
     * error. The target user id goes in form field "f", and the session token goes in the URL
     * path.
     */
    public String addFollow(String _userId,String  _follow, final Button adfollow ) {
        Log.e(TAG,"p:" + _userId);
        Log.e(TAG,"l:" + _follow);
        // Create HttpClient
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("f", _userId)
                .build();
        Request request;
        // "true" means follow; any other value, including "false", hits the unfollow endpoint.
        if (_follow.matches("true")) {
            request = new Request.Builder()
                    .url("https://api.example/api/1.1/follow/YOUR_API_KEY/" + loggedinuser.getUsertoken() + "/")
                    .post(formBody)
                    .build();
        }else{
            request = new Request.Builder()
                    .url("https://api.example/api/1.1/unfollow/YOUR_API_KEY/" + loggedinuser.getUsertoken() + "/")
                    .post(formBody)
                    .build();
        }

        //Ready to send the request
        Log.e(TAG,"Req : " + request.url().host());
        try {
             Response response = client.newCall(request).execute();
                // The response body can be read only once, so it is kept in Output for both
                // logging and parsing.
                String Output = response.body().string();
                Log.e(TAG, "Response is: " + Output);
                try {
                // The reply must be a JSON array whose first object has a "result" field. If
                // "result" is missing, a JSONException is thrown and caught below.
                JSONArray jsonArray = new JSONArray(Output);
                JSONObject jsonObject = jsonArray.optJSONObject(0);
                String status = jsonObject.getString("result");
                // On success the button shows the new state: "Following" after a follow, "Follow"
                // after an unfollow; the follow row is stored or dropped to match.
                if (status.matches("1")) {
                    // True when a follow just succeeded, false after an unfollow. It picks the new
                    // button look and the database action.
                    boolean followed = _follow.matches("true");
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        adfollow.setBackgroundDrawable(mContext.getResources().getDrawable(followed ? R.drawable.button_positive : R.drawable.button_follow));
                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        adfollow.setBackground(mContext.getResources().getDrawable(followed ? R.drawable.button_positive : R.drawable.button_follow));
                    }
                    adfollow.setTextColor(mContext.getResources().getColor(followed ? R.color.darkgray : R.color.colorAccent));

                    // Flipping the description makes the next tap send the opposite request.
                    adfollow.setContentDescription(followed ? "false" : "true");
                    adfollow.setText(followed ? "Following" : "Follow");
                    }
                    });
                    // Storing the follow in db
                    ContentValues cv = new ContentValues();
                    cv.put("follow_id", _userId);
                    cv.put("user_id", loggedinuser.getUserid());
                    // A follow inserts a (user_id, follow_id) row; an unfollow deletes rows
                    // matching both ids.
                    if (followed) dbHelper.insert("follow", cv);
                    else dbHelper.query("delete from follow where user_id=? and follow_id=?", loggedinuser.getUserid(), _userId);
                    return Output;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e(TAG, "got Json IOError");
        }
        return null;
    }
    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Caches the row's child views so binding does not look them up again on each scroll.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected ImageView userimage;
        protected Button btnFollow;
        protected TextView username,posts,flips;

        public CustomViewHolder(View view) {
            super(view);
            this.username = (TextView) view.findViewById(R.id.username);
            this.posts = (TextView) view.findViewById(R.id.posts);
            this.userimage = (ImageView) view.findViewById(R.id.imageuser);
            this.btnFollow = (Button) view.findViewById(R.id.addfollow);
        }
    }
    /**
     * Opens TagActivity for the tapped tag. If the current context is already a TagActivity, it is
     * finished, so tag screens replace each other instead of stacking.
     */
    private TagGroup.OnTagClickListener mTagClickListener = new TagGroup.OnTagClickListener() {
        @Override
        public void onTagClick(String tag) {
            Intent i = new Intent(mContext, TagActivity.class);
            i.putExtra("tag", tag);
            mContext.startActivity(i);
            if (mContext instanceof TagActivity) { ((TagActivity)mContext).finish(); }
        }
    };

}
