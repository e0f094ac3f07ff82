/*
 * Binds a list of FeedItem posts to RecyclerView cards and connects each card's controls to other
 * screens and to a remote API. A mode string chosen by the constructor picks the row layout, hides
 * tags, titles, descriptions and ads in "fresh" mode, and is forwarded to DetailActivity with the
 * user name and tag. Callers change the list through resetAdaptor, addItems, prependItems and
 * deleteItem, each of which sends the matching notify call so RecyclerView can update only what
 * moved. At bind time the liked state comes from a local likes table; tapping like runs the
 * makeLike task, which posts to the server off the main thread, updates the local records and
 * likes tables and the FeedItem, then repaints the holder on the UI thread. Report and delete
 * first show a dialog, then post on a worker thread and mark the local record invisible, and
 * sharing downloads the image through Glide and hands it to other apps through a FileProvider URI.
 */
package com.tortavel.makeupcontouring.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.client.Firebase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tortavel.makeupcontouring.AnalyticsApplication;
import com.tortavel.makeupcontouring.CommentActivity;
import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.DetailActivity;
import com.tortavel.makeupcontouring.LikeProfileActivity;
import com.tortavel.makeupcontouring.LoginActivity;
import com.tortavel.makeupcontouring.ProfileActivity;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.TagActivity;
import com.tortavel.makeupcontouring.models.FeedItem;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.CommentsPopup;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;
import com.tortavel.makeupcontouring.utilities.DoubleClickListener;
import com.tortavel.makeupcontouring.utilities.Utilities;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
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

/**
 * One adapter serves several screens; the mode passed to the constructors ("fresh", "tag",
 * "userlikes", "userposts" or another value) decides the row layout, which optional views are
 * shown and the extras sent to DetailActivity. The viewType argument is never used, so every row
 * uses the same layout and ad rows are told apart only by FeedItem.getAd().
 */
public class FreshRecyclerAdapter extends RecyclerView.Adapter<FreshRecyclerAdapter.CustomViewHolder> {

    private Context mContext;
    private List<FeedItem> feedItemList;
    /**
     * Log tag used by every Log.e call in this adapter and its inner tasks.
     */
    private String TAG = "RecycleView";
    private Utilities Utilities;
    private DatabaseHandler dbHelper;
    /**
     * Source of the current user's id, token and login state; it is read on every bind and every
     * click, so a login after construction is picked up without rebuilding the adapter.
     */
    private UserProfile loggedinuser;
    private Config config;
    /**
     * Set only by the two constructors that take a Fragment; the others leave it null.
     */
    private Fragment parent;
    private CommentsPopup comments;
    /**
     * Only the first constructor sets this; with any other constructor the delete button stays
     * hidden because this remains false.
     */
    private Boolean showDeleteBtn=false;
    /**
     * username keeps the literal text "null" unless the mode is "userlikes" or "userposts"; that
     * text is still sent as the "user" extra to DetailActivity.
     */
    private String mode="fresh",username="null";
    /**
     * These fields are shared by all rows and are overwritten on every bind and every single tap,
     * so they hold the values of the last row handled, not of any one row.
     */
    private int blogType = 0;
    private String blogUrl,blogTitle,blogId;
    /**
     * Filled only in "tag" mode, from the hosting TagActivity, and forwarded to DetailActivity as
     * the "tag" extra.
     */
    private String tag;
    private Firebase myFirebaseRef;

    /**
     * One listener is shared by the TagGroup of every row. It opens TagActivity for the clicked
     * tag.
     */
    private TagGroup.OnTagClickListener mTagClickListener = new TagGroup.OnTagClickListener() {
        @Override
        public void onTagClick(String tag) {
            Intent i=new Intent(mContext, TagActivity.class);
            i.putExtra("tag",tag);
            mContext.startActivity(i);
            // When the click comes from inside a TagActivity, that screen is finished, so moving
            // from tag to tag replaces the screen instead of stacking a new one each time.
            if(mContext instanceof TagActivity)
                ((TagActivity)mContext).finish();
        }
    };

    /**
     * Constructor for lists whose rows may offer deletion; deleteAble becomes showDeleteBtn and
     * controls whether onBindViewHolder wires or hides the delete button.
     */
    public FreshRecyclerAdapter(Context context, Fragment _parent, List<FeedItem> feedItemList,Boolean deleteAble, String _mode) {
        this.parent=_parent;
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.mode=_mode;
        Utilities = new Utilities(mContext);
        config=new Config(mContext);
        comments=new CommentsPopup();
        loggedinuser=new UserProfile(mContext);
        dbHelper = new DatabaseHandler(mContext);
        showDeleteBtn=deleteAble;
    }

    /**
     * Same setup as above without deletion, so showDeleteBtn keeps its default of false.
     */
    public FreshRecyclerAdapter(Context context,Fragment _parent,List<FeedItem> feedItemList, String _mode) {
        this.parent=_parent;
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.mode=_mode;
        Utilities = new Utilities(mContext);
        comments=new CommentsPopup();
        config=new Config(mContext);
        loggedinuser=new UserProfile(mContext);
        dbHelper = new DatabaseHandler(mContext);
    }
    /**
     * In "tag" mode the context is cast to TagActivity to read its current tag, so this
     * constructor throws ClassCastException if that mode is used from any other Activity.
     */
    public FreshRecyclerAdapter(Context context,List<FeedItem> feedItemList, String _mode) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.mode=_mode;
        // String.matches tests the whole string against a regular expression; for a plain word
        // like "tag" that is the same as equality.
        if(mode.matches("tag"))
            tag=((TagActivity)context).tg;
        config=new Config(mContext);
        Utilities = new Utilities(mContext);
        comments=new CommentsPopup();
        loggedinuser=new UserProfile(mContext);
        dbHelper = new DatabaseHandler(mContext);
    }

    /**
     * The user name is kept only for the two per-user modes; in any other mode the argument is
     * ignored and "null" stays in place.
     */
    public FreshRecyclerAdapter(Context context,List<FeedItem> feedItemList, String _mode,String _username) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.mode=_mode;
        if(mode.matches("userlikes") || mode.matches("userposts"))
            username=_username;
        config=new Config(mContext);
        Utilities = new Utilities(mContext);
        comments=new CommentsPopup();
        loggedinuser=new UserProfile(mContext);
        dbHelper = new DatabaseHandler(mContext);
    }

    /**
     * Replaces the whole content. The items are copied into a fresh ArrayList, so later adds and
     * removes here do not change the caller's list; notifyDataSetChanged is used because every
     * position may differ.
     */
    public void resetAdaptor(List<FeedItem> items)
    {
        this.feedItemList = new ArrayList<>();
        this.feedItemList.addAll(items);
        notifyDataSetChanged();
    }
    /**
     * Appends items at the end. Ad items are always added; other items are added only when no item
     * already in the list has the same post id. For example, with 10 rows and items [new A,
     * duplicate B, ad], two rows are added and notifyItemRangeInserted(10, 2) is sent.
     */
    public void addItems(List<FeedItem> items)
    {
        // The start position is read before the loop because the list grows while items are added.
        int positionStart=0;
        if(feedItemList!=null)
            positionStart=feedItemList.size();
        int added=0;
        for(int i=0;i<items.size();i++)
        {
            FeedItem item=items.get(i);
            if(item.getAd())
            {
                feedItemList.add(item);
                added++;
            }
            else {
                if(!findItem(item.getPostId())) {
                    feedItemList.add(item);
                    added++;
                }
            }
        }
        if(feedItemList==null)
            feedItemList=new ArrayList<>();
        if(added>0)
        {

            // A single insert uses notifyItemInserted; two or more use one range notification, so
            // RecyclerView animates them as one block.
            if(added> 1)
                notifyItemRangeInserted(positionStart, added);
            else
                notifyItemInserted(positionStart);
        }
    }

    /**
     * Inserts items at the top. The loop walks from the last item to the first and inserts each at
     * index 0, so the block at the top keeps the order of items. Non-ad items whose post id is
     * already present are skipped.
     */
    public void prependItems(List<FeedItem> items)
    {
        int positionStart=0;
        if(feedItemList==null)
            feedItemList=new ArrayList<>();
        int added=0,adPosition=0;
        for(int i=items.size()-1;i>=0;i--)
        {
            FeedItem item=items.get(i);
            // An ad is inserted only when at least one item has been inserted since the previous
            // ad (added > adPosition). Example with items [P1, ad, P2]: P2 makes added 1; the ad
            // passes (1 > 0), added and adPosition become 2; P1 makes added 3, giving [P1, ad,
            // P2]. An ad at the very end of items, or a second ad next to another, is dropped.
            if(item.getAd() && added>adPosition)
            {
                feedItemList.add(0,item);
                added++;
                adPosition=added;
            }
            else {
                // Ads that failed the test above end up in this branch and are skipped by this
                // check.
                if(!item.getAd())
                    if(!findItem(item.getPostId())) {
                        feedItemList.add(0,item);
                        added++;
                    }
            }
        }
        // positionStart stays 0 because every insertion happened at the top of the list.
        if(added>0)
        {

            if(added> 1)
                notifyItemRangeInserted(positionStart, added);
            else
                notifyItemInserted(positionStart);
        }
    }

    /**
     * Linear scan for a post id; items with a null id are skipped. The argument is used as a
     * regular expression over the whole id, which acts as equality for plain ids. Each call costs
     * O(n), so adding m items costs O(n*m).
     */
    private boolean findItem(String _itemId)
    {
        if(feedItemList!=null)
        {
            for(FeedItem item:feedItemList)
            {

                    if(item.getPostId()!=null && item.getPostId().matches(_itemId)) {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Removes the first item whose post id matches and notifies its position so the row animates
     * out; returns false when the list is null or no item matches.
     */
    public boolean deleteItem(String _itemId)
    {
        if(feedItemList!=null)
        {
            for(int i=0;i<feedItemList.size();i++)
            {
                FeedItem item=feedItemList.get(i);
                if(item.getPostId().matches(_itemId)) {
                    feedItemList.remove(i);
                    notifyItemRemoved(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the last loaded item, for example to page from it; it throws on an empty list, so
     * callers must make sure at least one item is present.
     */
    public FeedItem lastRecord()
    {
        return feedItemList.get(feedItemList.size()-1);
    }
    /**
     * Returns the live list, not a copy; changes made through it are not followed by any notify
     * call.
     */
    public List<FeedItem> getData()
    {
        return this.feedItemList;
    }
    /**
     * The layout depends only on the mode: "fresh" uses fresh_list_row, every other mode uses
     * list_row. Both must hold the view ids that CustomViewHolder looks up.
     */
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        if(mode.matches("fresh"))
            view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fresh_list_row, null);
        else
            view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row, null);

        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    /**
     * Holders are recycled, so each branch sets the visibility and text of every view it uses;
     * otherwise values from the item shown before would remain. Click handlers read the post id
     * back from the postId view, so they act on whatever item the holder shows when clicked.
     */
    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int i) {

        final FeedItem feedItem = feedItemList.get(i);
        // These writes go to fields shared by all rows, so after binding they describe this row
        // until the next bind or tap.
        blogType = feedItem.getBlog_type();
        blogUrl = feedItem.getSource();
        blogTitle = feedItem.getTitle();


        // In "fresh" mode the ad branch changes no views; in every other mode the ad card replaces
        // the post card and a new ad request is loaded on each bind.
        if(feedItem.getAd())
        {
            if(!mode.matches("fresh"))
            {
                customViewHolder.adViewBox.setVisibility(View.VISIBLE);
                customViewHolder.cardView.setVisibility(View.GONE);
                AdRequest request = new AdRequest.Builder().build();
                //Show invisible box and initialize
                customViewHolder.adView.loadAd(request);
            }
        }
        else {
            // The card/ad visibility is reset here because this holder may have shown an ad before
            // it was recycled.
            customViewHolder.cardView.setVisibility(View.VISIBLE);
            customViewHolder.adViewBox.setVisibility(View.GONE);
                String tg[] = feedItem.getTags();
                String query="";
                // Tags are shown only when the first tag is non-empty and the mode is not "fresh".
                // Each tag is also SQL-quoted into a comma list, for example ["eyes", "lip's"]
                // gives 'eyes','lip''s'.
                if(tg.length>0 && !tg[0].isEmpty() && !mode.matches("fresh")) {
                    customViewHolder.tagsRow.setTags(tg);
                    customViewHolder.tagsRow.setOnTagClickListener(mTagClickListener);
                    customViewHolder.tagsRow.setVisibility(View.VISIBLE);
                    for (int t = 0; t < tg.length; t++) {
                        if (query.length() > 0) {
                            query = query + ",";
                        }
                        query = query + DatabaseUtils.sqlEscapeString(tg[t]);
                    }
                }
                else
                    customViewHolder.tagsRow.setVisibility(View.GONE);
            int hostIndex = 0;
            URL _u = null;
            String url = null;
            // A source that is null or the literal text "null" is treated as no source, and the
            // via text ends up empty.
            if (feedItem.getSource() != null && !feedItem.getSource().matches("null")) {
                try {
                    _u = new URL(feedItem.getSource());
                    String[] rowUrl = _u.getHost().toString().split("\\.");
                    if (rowUrl.length == 2) {
                        if (hostIndex == 0)
                            url = "" + rowUrl[0];
                        else
                            url = url + "\n" + rowUrl[0];
                    } else {
                        if (hostIndex == 0)
                            url = "" + rowUrl[1];
                        else
                            url = url + "\n" + rowUrl[1];
                    }
                    customViewHolder.via.setText("via " + url.toUpperCase());
                    customViewHolder.via.setContentDescription(feedItem.getSource());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

            }
            // This runs after the try block and sets the via text again, so the row shows the bare
            // label such as "site", or an empty string when no label was found.
            if(url!=null)
                customViewHolder.via.setText(url);
            else
                customViewHolder.via.setText("");
            // Counts local likes rows for this user and post; both values are quoted as SQL string
            // literals. A count of "0" marks the item not liked and any other count marks it
            // liked, replacing whatever liked flag the item had before.
            String checkLiked="select count(_id) from likes where user_id="+DatabaseUtils.sqlEscapeString(String.valueOf(loggedinuser.getUserid()))+" and post_id="+DatabaseUtils.sqlEscapeString(String.valueOf(feedItem.getPostId()));
            String liked=dbHelper.queryValue(checkLiked);
            if(liked.matches("0"))
                feedItem.setLiked(false);
            else
                feedItem.setLiked(true);

            // Blog type 3 is the only type that shows the play icon over the thumbnail.
            if(blogType==3)
                customViewHolder.playIcon.setVisibility(View.VISIBLE);
            else
                customViewHolder.playIcon.setVisibility(View.GONE);
                // The post id is kept in a TextView; comments, likes, report, delete and like
                // handlers all read it back from here rather than from the captured item.
                customViewHolder.postId.setText(Html.fromHtml(feedItem.getPostId()));
            customViewHolder.username.setText(Html.fromHtml(feedItem.getFirstname()));
            customViewHolder.postTitle.setVisibility(View.GONE);
            customViewHolder.postDesc.setVisibility(View.GONE);
            // The title is hidden when it is null, the literal "null", or when the mode is
            // "fresh".
            if(feedItem.getTitle()!=null && !feedItem.getTitle().matches("null") && !mode.matches("fresh")) {
                customViewHolder.postTitle.setText(feedItem.getTitle());
                customViewHolder.postTitle.setVisibility(View.VISIBLE);
            }
            else
                customViewHolder.postTitle.setVisibility(View.GONE);

            // The description is hidden in the same cases as the title and also when it is a
            // single space.
            if(feedItem.getPostDescription()!=null && !feedItem.getPostDescription().matches("null") && !feedItem.getPostDescription().matches(" ") && !mode.matches("fresh")) {
                customViewHolder.postDesc.setText(feedItem.getPostDescription());
                customViewHolder.postDesc.setVisibility(View.VISIBLE);
            }
            else
                customViewHolder.postDesc.setVisibility(View.GONE);

            String _status="";
            String _Commentstatus="";
            // Counts below 2 use the singular: 0 gives "0 Like, ", 1 gives "1 Like, ", 5 gives "5
            // Likes, ".
            if(feedItem.getLikeCount()<2)
                _status = _status + feedItem.getLikeCount().toString()+" Like, ";
            else
                _status = _status + feedItem.getLikeCount().toString()+" Likes, ";

            // 0 comments shows the no_comment string resource, 1 gives "1 Comment", 3 gives "3
            // Comments".
            if(feedItem.getCommentCount()>1)
                _Commentstatus=_Commentstatus+feedItem.getCommentCount().toString()+" Comments";
            else if(feedItem.getCommentCount()>0)
                _Commentstatus=_Commentstatus+feedItem.getCommentCount().toString()+" Comment";
            else
                _Commentstatus=_Commentstatus+mContext.getString(R.string.no_comment);

            customViewHolder.comments.setText(_Commentstatus);
            // Opens the comment screen for the post. This and the other handlers cast mContext to
            // Activity for the transition, so the adapter must be built with an Activity context.
            customViewHolder.comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i=new Intent(mContext,CommentActivity.class);
                    i.putExtra("postid",customViewHolder.postId.getText().toString());
                    mContext.startActivity(i);
                    ((Activity)mContext).overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                }
            });

            customViewHolder.likeStatus.setText(_status);
            // Opens the list of users who liked the post, passed as the "post" extra.
            customViewHolder.likeStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        Intent i = new Intent(mContext, LikeProfileActivity.class);
                        i.putExtra("post", customViewHolder.postId.getText().toString());
                        mContext.startActivity(i);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            });


            // The like button's content description holds the action the next tap sends: "-1" when
            // the post is liked (unlike) and "1" when it is not (like). The like task parses it as
            // an int.
            if(feedItem.getLiked()) {
                customViewHolder.likeBtn.setImageResource(R.drawable.ic_action_favorite);
                customViewHolder.likeBtn.setContentDescription("-1");
            }
            else {
                customViewHolder.likeBtn.setImageResource(R.drawable.ic_action_favorite_outline);
                customViewHolder.likeBtn.setContentDescription("1");
            }

            // The thumbnail's content description holds the bound position as text; the username
            // goes on the avatar and is read back by the profile click.
            customViewHolder.imageView.setContentDescription(""+i);
            customViewHolder.userimageView.setContentDescription(feedItem.getUsername());
            // Clearing cancels any Glide load still pending for this recycled view, so an older
            // image cannot land on the new item; the grey drawable then fills the view until the
            // new image arrives.
            Glide.clear(customViewHolder.imageView);

                ColorDrawable cd = new ColorDrawable(Color.parseColor("#FFE4E4E4"));
                customViewHolder.imageView.setImageDrawable(cd);

            // The progress bar is hidden only when the image is ready. Both listener methods
            // return false, so Glide still sets the resource or the error drawable itself.
            customViewHolder.progressBar.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(feedItem.getThumbnail())
                    .skipMemoryCache(false)
                    .placeholder(R.color.colorAccent)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            //HIDE THE PROGRESS BAR HERE
                            customViewHolder.progressBar.setVisibility(View.INVISIBLE);
                            return false;
                        }
                    }).error(R.drawable.ic_action_link)
                    .into(customViewHolder.imageView);


            // The avatar is loaded with rounded corners (radius 20, margin 10) and shows the link
            // icon while loading.
            Glide.with(mContext).load(feedItem.getUserpic()).placeholder(R.drawable.ic_action_link).bitmapTransform(new RoundedCornersTransformation(mContext, 20, 10)).into(customViewHolder.userimageView);
            customViewHolder.btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i=new Intent(mContext,CommentActivity.class);
                    i.putExtra("postid",customViewHolder.postId.getText().toString());
                    mContext.startActivity(i);
                    ((Activity)mContext).overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                }
            });

            // Sharing runs as an AsyncTask because the image has to be downloaded to a file before
            // it can be handed to another app.
            customViewHolder.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        new ShareTask(mContext).execute(feedItem.getThumbnail());

                }
            });

            // Reporting requires login; otherwise the login screen opens and nothing is reported.
            customViewHolder.Report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loggedinuser.isLoggedin())
                    {
                       ReportPost(customViewHolder.postId.getText().toString());
                    }
                    else {
                        Intent i = new Intent(mContext, LoginActivity.class);
                        mContext.startActivity(i);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                }
            });

            // When deletion is allowed the button's visibility is left as the layout defines it;
            // only the listener is added. Otherwise the button is hidden.
            if(showDeleteBtn) {
                customViewHolder.deletePost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (loggedinuser.isLoggedin()) {
                            deletePost(customViewHolder.postId.getText().toString());
                        } else {
                            Intent i = new Intent(mContext, LoginActivity.class);
                            mContext.startActivity(i);
                        }
                    }
                });
            }
            else
                customViewHolder.deletePost.setVisibility(View.GONE);

            // For a logged-in user an analytics event is sent, then the like task starts. Its
            // parameters are read by index, so the order item, post id, action, position, holder
            // must not change.
            customViewHolder.likeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loggedinuser.isLoggedin()) {
                        Tracker t = ((AnalyticsApplication) ((Activity) mContext).getApplication()).getDefaultTracker();
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Social")
                                .setAction("Make Like")
                                .setLabel("Post of "+customViewHolder.postId.getText().toString())
                                .build());
                        new makeLike().execute(feedItem,customViewHolder.postId.getText().toString(), v.getContentDescription().toString(), i ,customViewHolder);
                    } else {
                        // A user who is not logged in is sent to login after a redirect is stored,
                        // for example "post:42:fresh:" followed by the thumbnail address, joined
                        // by colons.
                        config.setLocal("redirect", "post:" + customViewHolder.postId.getText().toString()+":"+mode+":"+feedItem.getThumbnail().toString());
                        Intent i = new Intent(mContext, LoginActivity.class);
                        mContext.startActivity(i);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                }
            });


            // Opens the profile of the user name stored in the avatar's content description and
            // logs the opening as an analytics event.
            customViewHolder.userimageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker t = ((AnalyticsApplication) ((Activity) mContext).getApplication()).getDefaultTracker();
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Social")
                            .setAction("Open Profile")
                            .setLabel("User:"+v.getContentDescription())
                            .build());
                    Intent i=new Intent(mContext, ProfileActivity.class);
                    i.putExtra("user",v.getContentDescription());
                    mContext.startActivity(i);
                    ((Activity)mContext).overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                }
            });

            // The thumbnail handles both gestures: a single tap opens the detail screen, a double
            // tap likes the post.
            customViewHolder.imageView.setOnClickListener(new DoubleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Log.e(TAG,"Single Click");
                    // The item is looked up by the holder's current adapter position rather than
                    // the bind-time index, so inserts or removals since binding are taken into
                    // account.
                    FeedItem feedItem = feedItemList.get(customViewHolder.getAdapterPosition());
                    blogId = feedItem.getPostId();
                    blogType = feedItem.getBlog_type();
                    blogUrl = feedItem.getSource();
                    blogTitle = feedItem.getTitle();
                    String img=feedItem.getThumbnail();

                    // Both branches build the same intent, so the tap always opens DetailActivity
                    // with the same extras. Because && stops early, blogUrl is read only when the
                    // blog type is 2.
                    if (blogType == 2 && !blogUrl.isEmpty()) {
                    Intent i = new Intent(mContext, DetailActivity.class);
                    i.putExtra("itemID", blogId);
                    i.putExtra("mode", mode);
                    i.putExtra("user", username);
                    i.putExtra("tag", tag);
                    i.putExtra("img",img);
                    mContext.startActivity(i);
                    ((Activity) mContext).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                    } else {

                        Intent i = new Intent(mContext, DetailActivity.class);
                        i.putExtra("itemID", blogId);
                        i.putExtra("mode", mode);
                        i.putExtra("user", username);
                        i.putExtra("tag", tag);
                        i.putExtra("img",img);
                        mContext.startActivity(i);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                }

                @Override
                public void onDoubleClick(View v) {
                    Log.e(TAG,"Double Click");
                    if(!feedItem.getLiked()) {
                        customViewHolder.likeBtn.performClick();
                    }
                }
            });
        }
    }

    /**
     * Logs an analytics event, then shows four report reasons. The chosen 0-based index is sent
     * 1-based, so "Abusive Content" (index 2) is sent as r=3.
     */
    private void ReportPost(String _postId)
    {
        Tracker t = ((AnalyticsApplication)((Activity)mContext).getApplication()).getDefaultTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Social")
                .setAction("Open Report")
                .setLabel("Report of "+ _postId)
                .build());
        final String postId=_postId;

            CharSequence items[] = new CharSequence[] {"Its a spam", "I think it should not be on Makeup Lovers", "Abusive Content","Copyright / Legal Violation"};
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle);
            builder.setTitle("Report Post");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // A new client and request are built for each choice; the user token is part
                    // of the request path.
                    OkHttpClient client = new OkHttpClient();

                    RequestBody formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("p", postId)
                            .addFormDataPart("r", ""+(item+1))
                            .build();


                    Request request = new Request.Builder()
                            .url("https://api.example/api/1.1/report/YOUR_API_KEY/"+loggedinuser.getUsertoken()+"/")
                            .post(formBody)
                            .build();
                    // The call runs on a new Thread because a blocking network call on the main
                    // thread throws NetworkOnMainThreadException.
                    new Thread(new Runnable() {
                    @Override
                    public void run() {
                    try {
                        Response response = client.newCall(request).execute();
                        String Output = response.body().string();
                        // The reply is a JSON array; success means its first object has "result"
                        // equal to "1".
                        JSONArray json = new JSONArray(Output);
                        JSONObject postValue=json.optJSONObject(0);
                        if(postValue.has("result") && postValue.getString("result").matches("1") ) {
                            if(postValue.getString("result").matches("1"))
                            {
                                // On success the local record with this server id gets invisible
                                // set to "1". The adapter list itself is not changed, so the
                                // reported row stays on screen.
                                ContentValues likemap = new ContentValues();
                                likemap.put("invisible", "1");
                                dbHelper.update("records", likemap,"serverId="+DatabaseUtils.sqlEscapeString(postId));
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                Toast.makeText(mContext,"Thanks for your time",Toast.LENGTH_SHORT).show();
                                }
                                });
                            }
                        }
                        else
                        {
                            Log.e(TAG,"Got Error");
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG,"got Json IOError");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG,"got Json Error");
                    }
                    }
                    }).start();

                }
            });
            builder.show();


    }
    @Override
    public int getItemCount() {
        // Returns 0 while no list has been set, so RecyclerView shows nothing instead of failing.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Asks for confirmation first. The second setTitle replaces the first, so the dialog shows the
     * question as its title.
     */
    public void deletePost (String _postId) {
        final String postId = _postId;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Delete Post");
        builder.setTitle("Are you sure want to delete?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OkHttpClient client = new OkHttpClient();

                RequestBody formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("p", postId)
                        .build();

                // Same request shape as the report call: the post id as form field "p" and the
                // user token in the path.
                Request request = new Request.Builder()
                        .url("https://api.example/api/1.1/post/delete/YOUR_API_KEY/" + loggedinuser.getUsertoken() + "/")
                        .post(formBody)
                        .build();
                new Thread(new Runnable() {
                @Override
                public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    String Output = response.body().string();
                    JSONArray json = new JSONArray(Output);
                    JSONObject postValue = json.optJSONObject(0);
                    // On success the local record is marked invisible and the row is removed from
                    // the adapter; deleteItem runs on the UI thread because notifyItemRemoved must
                    // be called there.
                    if (postValue.has("result") && postValue.getString("result").matches("1")) {
                        if (postValue.getString("result").matches("1")) {
                            ContentValues likemap = new ContentValues();
                            likemap.put("invisible", "1");
                            dbHelper.update("records", likemap, "serverId=" + DatabaseUtils.sqlEscapeString(postId));
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            deleteItem(postId);
                            }
                            });
                        }
                    } else {
                        Log.e(TAG, "Got Error");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "got Json IOError");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "got Json Error");
                }
                }
                }).start();

            }
        });
        // "No" has no listener, so it only closes the dialog.
        builder.setNegativeButton("No",null);
        builder.show();
    }
    /**
     * Looks up every child view once when a row is inflated, so binding does not repeat
     * findViewById; both row layouts are read with the same ids.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected ImageView userimageView;
        protected ImageView imageView;
        protected TextView via,username,followingTerm,Report,postId,likeStatus,postTitle,postDesc,comments;
        protected ImageButton btnComment,shareBtn,likeBtn,deletePost;
        protected TagGroup tagsRow;
        protected CardView adViewBox,cardView;
        protected NativeExpressAdView adView;
        protected LinearLayout showExpend;
        protected ProgressBar progressBar;
        protected ImageView playIcon;

        public CustomViewHolder(View view) {
            super(view);
            this.imageView        = (ImageView) view.findViewById(R.id.thumbnail);
            this.username         = (TextView)  view.findViewById(R.id.username);
            this.via              = (TextView)  view.findViewById(R.id.via);
            this.userimageView    = (ImageView) view.findViewById(R.id.userpic);
            this.likeBtn          = (ImageButton) view.findViewById(R.id.likeBtn);
            this.tagsRow          = (TagGroup) view.findViewById(R.id.tagsrow);
            this.btnComment       = (ImageButton) view.findViewById(R.id.btnComment);
            this.postId           = (TextView) view.findViewById(R.id.postId);
            this.likeStatus       = (TextView) view.findViewById(R.id.likeStatus);
            this.Report           = (TextView) view.findViewById(R.id.report);
            this.postTitle        = (TextView) view.findViewById(R.id.postTitle);
            this.postDesc         = (TextView) view.findViewById(R.id.postDescription);
            this.deletePost       = (ImageButton) view.findViewById(R.id.deletePost);
            this.adView           = (NativeExpressAdView) view.findViewById(R.id.adView);
            this.cardView         = (CardView) view.findViewById(R.id.cardView);
            this.adViewBox        = (CardView) view.findViewById(R.id.cardAdView);
            this.comments         = (TextView) view.findViewById(R.id.NoComment);
            this.followingTerm    = (TextView) view.findViewById(R.id.followingTerm);
            this.showExpend       = (LinearLayout) view.findViewById(R.id.showExpend);
            this.shareBtn         = (ImageButton) view.findViewById(R.id.shareBtn);
            this.progressBar      = (ProgressBar) view.findViewById(R.id.imageProgress);
            this.playIcon         = (ImageView) view.findViewById(R.id.playIcon);
        }
    }

    /**
     * Blocking version of the like call: it runs the network request on the calling thread, so it
     * must not be called from the main thread. It returns the new like count as text, or null when
     * the call fails or the result is not "1".
     */
    public String makeLike(String _postId,Integer _like)
    {
            OkHttpClient client = new OkHttpClient();

            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("p", _postId)
                    .addFormDataPart("l", ""+_like)
                    .build();


            Request request = new Request.Builder()
                    .url("https://api.example/api/1.1/managelike/YOUR_API_KEY/"+loggedinuser.getUsertoken()+"/")
                    .post(formBody)
                    .build();


            try {
                Response response = client.newCall(request).execute();
                String Output = response.body().string();
                JSONArray json = new JSONArray(Output);
                JSONObject postValue=json.optJSONObject(0);
                if(postValue.has("result") && postValue.getString("result").matches("1") ) {
                    // A "likesUpdate" flag set to "true" is stored in config after any successful
                    // like or unlike.
                    config.setLocal("likesUpdate", "true");

                    JSONObject post = postValue.getJSONObject("post");
                    ContentValues map=new ContentValues();
                    map.put("like_count",post.getString("likes"));
                    dbHelper.update("records",map,"serverId="+DatabaseUtils.sqlEscapeString(post.getString("id")));
                    // Liking adds a local likes row for the post and current user; unliking
                    // deletes the likes rows whose post id matches.
                    if(_like==1)
                    {
                        ContentValues likemap=new ContentValues();
                        likemap.put("post_id",post.getString("id"));
                        likemap.put("user_id",loggedinuser.getUserid());
                        dbHelper.insert("likes",likemap);
                    }
                    else
                    {
                        String CheckQuery="delete from likes where post_id="+DatabaseUtils.sqlEscapeString(post.getString("id"));
                        dbHelper.query(CheckQuery);
                    }

                    return post.getString("likes");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return null;
    }
    /**
     * Background like/unlike task. params are read by index: 0 FeedItem, 1 post id, 2 action "1"
     * or "-1", 3 position, 4 holder. The network call and database writes run in doInBackground,
     * and the view update is posted to the UI thread.
     */
    class makeLike extends AsyncTask<Object, String, String> {

        private View view;

        @Override
        protected String doInBackground(Object... params) {
            Log.e(TAG,"View"+params[0]);
            Log.e(TAG,"Post"+params[1]);
            Log.e(TAG,"Action"+params[2]);
            final CustomViewHolder viewholder=(CustomViewHolder)params[4];
            final FeedItem feedItem = (FeedItem) params[0];
            String _postId=params[1].toString();
            // The action comes from the like button's content description, so it is 1 to like or
            // -1 to unlike.
            int _like   =  Integer.valueOf(params[2].toString());
            final int position=Integer.valueOf(params[3].toString());
            OkHttpClient client = new OkHttpClient();

            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("p", _postId)
                    .addFormDataPart("l", ""+_like)
                    .build();


            Request request = new Request.Builder()
                    .url("https://api.example/api/1.1/managelike/YOUR_API_KEY/"+loggedinuser.getUsertoken()+"/")
                    .post(formBody)
                    .build();


            try {
                Response response = client.newCall(request).execute();
                String Output = response.body().string();
                JSONArray json = new JSONArray(Output);
                JSONObject postValue=json.optJSONObject(0);
                if(postValue.has("result") && postValue.getString("result").matches("1") ) {
                    config.setLocal("likesUpdate", "true");
                    JSONObject post = postValue.getJSONObject("post");
                    ContentValues map=new ContentValues();
                    map.put("like_count",post.getString("likes"));
                    dbHelper.update("records",map,"serverId="+DatabaseUtils.sqlEscapeString(post.getString("id")));
                    if(_like==1)
                    {
                        ContentValues likemap=new ContentValues();
                        likemap.put("post_id",post.getString("id"));
                        likemap.put("user_id",loggedinuser.getUserid());
                        dbHelper.insert("likes",likemap);
                        // Only a like sets the item's action flag; an unlike leaves it as it was.
                        feedItem.setAction(true);
                    }
                    else
                    {
                        String CheckQuery="delete from likes where post_id="+DatabaseUtils.sqlEscapeString(post.getString("id"));
                        dbHelper.query(CheckQuery);
                    }

                    String Liked=post.getString("likes");
                    if(Liked!=null)
                    {


                        // The item takes the server's count and the new liked state before the UI
                        // update, so a later rebind draws the right state even if the update below
                        // is skipped.
                        feedItem.setLikeCount(Integer.valueOf(Liked));
                        if(_like==1)
                        {
                            feedItem.setLiked(true);
                        }
                        else {
                            feedItem.setLiked(false);
                        }
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Skips the repaint when the holder has since been rebound to
                                    // a different item or the item has moved; the item itself is
                                    // already updated, so the next bind shows it correctly.
                                    if (feedItemList.indexOf(feedItem) != viewholder.getAdapterPosition()) return;
                                    if (feedItem.getLiked()) {
                                        viewholder.likeBtn.setImageResource(R.drawable.ic_action_favorite);
                                        viewholder.likeBtn.setContentDescription("-1");
                                    } else {
                                        viewholder.likeBtn.setImageResource(R.drawable.ic_action_favorite_outline);
                                        viewholder.likeBtn.setContentDescription("1");
                                    }

                                    String _status = "";
                                    // Uses the same singular/plural rule as onBindViewHolder, so a
                                    // count of 1 reads "1 Like, ".
                                    if (feedItem.getLikeCount() < 2)
                                        _status = _status + feedItem.getLikeCount().toString() + " Like, ";
                                    else
                                        _status = _status + feedItem.getLikeCount().toString() + " Likes, ";
                                    viewholder.likeStatus.setText(_status);
                                }
                            });

                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Always returns "Executed", even after a failure, so onPostExecute only logs it.
            return "Executed";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(String result) {
            Log.e(TAG,result);
        }
    }

    /**
     * Downloads an image URL to a file in the background, then offers it through the system share
     * sheet; nothing happens if the download fails.
     */
    class ShareTask extends AsyncTask<String, Void, File> {

        private final Context context;

        public ShareTask(Context context) {
            this.context = context;
        }

        @Override
        protected File doInBackground(String... params) {
            String url = params[0];
            FutureTarget<File> target = Glide.with(context)
                    .load(url)
                    .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

            File file = null;
            try {
                // get() blocks until Glide has the file at its original size, which is why this
                // runs in doInBackground; any exception leaves file null.
                file = target.get();
            } catch (Exception ex) {
            }
            return file;
        }

        @Override
        protected void onPostExecute(File result) {
            if (result != null) {
                // The file is turned into a content URI through the authority "<package
                // name>.fileprovider", which must match a FileProvider declared under that
                // authority, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", result);

                share(uri);
            }
        }

        /**
         * Sends the image URI as EXTRA_STREAM with an image MIME type and a short text naming the
         * app, inside a chooser so the user picks the target app.
         */
        private void share(Uri result) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared image");
            shareIntent.putExtra(Intent.EXTRA_TEXT,  "Look what I found! on "+ mContext.getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_STREAM, result);

            context.startActivity(Intent.createChooser(shareIntent, "Share image"));
        }
    }

}
