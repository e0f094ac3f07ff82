/*
 * Binds a list of comment items into RecyclerView rows, styling top-level comments apart from
 * replies, and lets the signed-in user like or unlike comments and delete their own through HTTP
 * form posts to a remote API. onBindViewHolder fills each CustomViewHolder and attaches the click
 * handlers. A like tap hands its work to the makeLike AsyncTask, while a delete runs on a plain
 * thread; both post back to the UI thread through the Activity before touching views or the shared
 * feedItemList. Timestamps arrive as UTC strings and pass through getDate, then prettyTime, to
 * become relative text. The Context must be an Activity, because both network paths cast it to run
 * UI work.
 */
package com.tortavel.makeupcontouring.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tortavel.makeupcontouring.CommentActivity;
import com.tortavel.makeupcontouring.ProfileActivity;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.models.CommentItem;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.CommentsPopup;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;
import com.tortavel.makeupcontouring.utilities.ScaledImageView;
import com.tortavel.makeupcontouring.utilities.Utilities;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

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
import org.ocpsoft.prettytime.PrettyTime;

public class MyCommentsAdapter extends RecyclerView.Adapter<MyCommentsAdapter.CustomViewHolder> {
    private String TAG = "CommentsADP";
    private List<CommentItem> feedItemList;
    private Context mContext;
    private Utilities Utilities;
    private CommentsPopup comments;
    /**
     * A value of "0" means the adapter lists a post's comments, and only then do reply-count taps
     * open a thread; any other value leaves those taps without a handler.
     */
    private String commentID;
    /**
     * No time zone is set, so it parses in the device's default zone, which matches the local-time
     * strings getDate produces.
     */
    private final SimpleDateFormat SDFormat;
    /**
     * Supplies the login state and user id for the delete-ownership check, and the token that both
     * network calls embed in their URL paths.
     */
    private final UserProfile loggedinuser ;
    private DatabaseHandler dbHelper;
    private Fragment parent;
    /**
     * Shows the tapped tag's text as a short toast.
     */
    private TagGroup.OnTagClickListener mTagClickListener = new TagGroup.OnTagClickListener() {
        @Override
        public void onTagClick(String tag) {
            Toast.makeText(mContext, tag, Toast.LENGTH_SHORT).show();
        }
    };

    public MyCommentsAdapter(Context context, List<CommentItem> feedItemList, String comment_id) {

        this.feedItemList = feedItemList;
        this.mContext = context;
        Utilities = new Utilities(mContext);
        this.comments = new CommentsPopup();
        SDFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        commentID = comment_id;
        loggedinuser = new UserProfile(mContext);
        this.dbHelper = new DatabaseHandler(mContext);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comment_row, null);

        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;

    }
    /**
     * Removes the first item whose comment id matches and notifies only that position, so just
     * that row animates out. Breaking at the first hit keeps the loop index valid after the
     * removal. It returns false when the list is null or nothing matches, and it runs on the UI
     * thread from the delete response handler.
     */
    public boolean deleteItem(String _itemId){
        boolean found = false;

        if (feedItemList != null) {
            for (int i= 0; i<feedItemList.size();i++) {

                CommentItem item = feedItemList.get(i);
                // String.matches treats the given id as a regular expression that must match the
                // whole comment id, so a plain numeric id compares as exact equality.
                if (item.getCommentId().matches(_itemId)) {
                    feedItemList.remove(i);
                    notifyItemRemoved(i);
                    found = true;
                    break;

                }


            }
        }
        return (found);
    }
    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, final int position) {
        final CommentItem feedItem = feedItemList.get(position);
            // A parent id below 1 marks a top-level comment. Both branches set the background and
            // the reply icon, so a recycled row never keeps the previous item's styling.
            if (feedItem.getParentId().intValue()<1){
                customViewHolder.commentRow.setBackgroundResource(R.drawable.topborder);
                customViewHolder.postReply.setVisibility(View.VISIBLE);

            } else{
                customViewHolder.commentRow.setBackgroundResource(R.drawable.commentreply);
                customViewHolder.postReply.setVisibility(View.GONE);
            }
        // The post id is written into the row so that the reply-count tap handler can read it back
        // from the view.
        customViewHolder.postId.setText(Html.fromHtml(feedItem.getPostId().toString()));
        customViewHolder.username.setText(Html.fromHtml(feedItem.getFirstname()));
        customViewHolder.comment.setText(Html.fromHtml(feedItem.getComment()));
        customViewHolder.likeCounts.setText(feedItem.getLikeCount().toString());
        customViewHolder.userimageView.setContentDescription(feedItem.getUsername());
        // Reset on every bind so a recycled row from the user's own comment does not keep the
        // button. It is shown again only when a user is logged in and the item's user id matches
        // theirs.
        customViewHolder.btnDelete.setVisibility(View.GONE);
        Log.e(TAG, "u:" + feedItem.getUserId());
        if(loggedinuser.isLoggedin() && feedItem.getUserId().matches(loggedinuser.getUserid())){
            customViewHolder.btnDelete.setVisibility(View.VISIBLE);
            customViewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation first: only "Yes" sends the delete request, and "No"
                    // just dismisses the dialog.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle);
                    alertDialog.setTitle("Delete Comment");
                    alertDialog.setTitle("Are you sure want to delete?");
                    alertDialog.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            OkHttpClient client = new OkHttpClient();
                            RequestBody formBody = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("c", feedItem.getCommentId())
                                    .build();
                            Request request = new Request.Builder()
                                    .url("https://app.example/api/1.1/comment/delete/YOUR_API_KEY/"+loggedinuser.getUsertoken()+"/")
                                    .post(formBody)
                                    .build();
                            // The blocking execute call needs a worker thread, since network work
                            // is not allowed on the main thread.
                            new Thread(new Runnable() {
                            @Override
                            public void run() {
                            try {
                                Response response = client.newCall(request).execute();
                                String Output = response.body().string();
                                Log.e(TAG, "Response is: " + Output);
                                // The reply is expected to be a JSON array whose first object
                                // carries "result". Only "1" counts as a successful delete; any
                                // other reply is logged and the row stays.
                                JSONArray json = new JSONArray(Output);
                                JSONObject postValue = json.optJSONObject(0);
                                if(postValue.has("result") && postValue.getString("result").matches("1")){
                                    if(postValue.getString("result").matches("1")){
                                        ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        // The list change and the notifyItemRemoved call in
                                        // deleteItem must happen on the UI thread, so they are
                                        // posted back through the Activity.
                                        deleteItem(feedItem.getCommentId());
                                        }
                                        });
                                    }
                                }else{
                                    Log.e(TAG, "Got Error" );
                                }
                            } catch (IOException e) {
                                // On network or parse failure the error is only logged and the
                                // comment stays in the list.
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
                    alertDialog.setNegativeButton("No", null);
                    alertDialog.show();

                }});

        }
        // Only "1" means liked. Any other value, including the "2" that makeLike stores after an
        // unlike, shows "Like".
        if (feedItem.getIsLiked().matches("1")) {
            customViewHolder.btnLike.setText("Unlike");

        }else
        {
            customViewHolder.btnLike.setText("Like");

        }
        customViewHolder.commentCounts.setVisibility(View.VISIBLE);
        // The label follows the reply count: 1 gives "1 Reply" and 3 gives "3 Replies". With 0
        // replies a reply row hides the counter, and a top-level row shows just "Reply".
        if(feedItem.getReplyCount().intValue()>0) {
            if (feedItem.getReplyCount().intValue() < 2) {
                customViewHolder.commentCounts.setText(feedItem.getReplyCount() + " Reply");
            } else {
                customViewHolder.commentCounts.setText(feedItem.getReplyCount() + " Replies");
            }
        }else{
            if (feedItem.getParentId().intValue()>0){
                customViewHolder.commentCounts.setVisibility(View.GONE);
            } else{
                customViewHolder.commentCounts.setText("Reply");
            }

        }

        customViewHolder.TimeP.setText(prettyTime(feedItem.getPostat()));
        // The comment id is stored on the reply-count view so its tap handler can send it as the
        // "commentid" extra.
        customViewHolder.commentCounts.setContentDescription(feedItem.getCommentId());
        // Loads the avatar with rounded corners, using a radius of 20 and a margin of 10.
        Glide.with(mContext).load(feedItem.getUserpic())
                .bitmapTransform(new RoundedCornersTransformation(mContext, 20, 10))
               .into(customViewHolder.userimageView);
        customViewHolder.btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "Like for :  X " + feedItem.getIsLiked());
                // action "1" likes the comment, "2" removes the like
              if (customViewHolder.btnLike.getText().toString().matches("Like")){
                    // The action comes from the button's current label, not from the item, so it
                    // follows the last UI update. The argument order (item, id, action, position,
                    // holder) must match the casts in makeLike.doInBackground.
                    new makeLike().execute(feedItem, feedItem.getCommentId().toString(), "1", position, customViewHolder);

                }else{
                  new makeLike().execute(feedItem, feedItem.getCommentId().toString(), "2", position, customViewHolder);
                }

            }
        });
        // The avatar's content description, set above to the username, is passed to the profile
        // screen as the "user" extra.
        customViewHolder.userimageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, ProfileActivity.class);
                i.putExtra("user", v.getContentDescription());
                mContext.startActivity(i);
            }
        });
        // Opening a single comment's thread is offered only while the list shows a whole post's
        // comments.
        if(commentID.matches("0")) {
            customViewHolder.commentCounts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(mContext, CommentActivity.class);
                    i.putExtra("postid", customViewHolder.postId.getText().toString());
                    i.putExtra("commentid", v.getContentDescription().toString());
                    mContext.startActivity(i);
                }
            });
        }

    }
    /**
     * Changes margins only when the view's layout params support them; otherwise it does nothing.
     */
    private void setMargins (View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }
    /**
     * Turns a UTC timestamp into relative text such as "5 minutes ago" via getDate, then SDFormat,
     * then PrettyTime. Any parse failure yields the fixed text "Few moment ago".
     */
    private String prettyTime(String _time) {
        PrettyTime p = new PrettyTime();
        String s ="";
        try {
            s=p.format(SDFormat.parse(getDate(_time)));
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
            s="Few moment ago";
        }
        return s;

    }
    /**
     * Parses the input as a UTC "yyyy-MM-dd HH:mm:ss" string and reformats it in the device zone;
     * on a UTC+2 device the clock part moves two hours later. On any failure it returns the
     * fallback, which lacks the seconds field, so prettyTime's parse then fails and the row shows
     * its fixed text.
     */
    private String getDate(String OurDate) {
        String s = "00-00-0000 00:00";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date value = formatter.parse(OurDate);

            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormatter.setTimeZone(TimeZone.getDefault());
            OurDate = dateFormatter.format(value);

            s = OurDate;

        } catch (Exception e) {

        }
        return s;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Looks up each row's child views once, when the row is inflated, so binding does no view
     * searches.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected ScaledImageView imageView;
        protected TextView username;
        protected TextView textView;
        protected ImageView userimageView;
        protected TextView likeCounts;
        protected TextView commentCounts;
        protected TextView comment;
        protected TextView postId;
        protected TextView TimeP;
        protected TextView btnLike;
        protected ImageView postReply;
        protected FrameLayout commentRow;
        protected ImageView btnDelete;



        public CustomViewHolder(View view) {
            super(view);
            this.imageView = (ScaledImageView) view.findViewById(R.id.thumbnail);

            this.username = (TextView) view.findViewById(R.id.username);
            this.userimageView = (ImageView) view.findViewById(R.id.userpic);
            this.likeCounts = (TextView) view.findViewById(R.id.likeCount);
            this.comment = (TextView) view.findViewById(R.id.comment);
            this.commentCounts = (TextView) view.findViewById(R.id.repliescount);
            this.postId = (TextView) view.findViewById(R.id.postId);
            this.TimeP = (TextView) view.findViewById(R.id.timepassed);
            this.btnLike = (TextView) view.findViewById(R.id.btnLike);
            this.postReply = (ImageView) view.findViewById(R.id.postReply);
            this.commentRow = (FrameLayout) view.findViewById(R.id.commentRow);
            this.btnDelete = (ImageView) view.findViewById(R.id.btnDelete);

        }
    }
    /**
     * Sends a like or unlike for one comment and then refreshes that row's button and count on the
     * UI thread. The params must arrive as item, comment id, action, position and holder.
     */
    class makeLike extends AsyncTask<Object, String, String> {
        private View view;





        protected String doInBackground(Object... params) {
            Log.e(TAG, "View" + params[0]);
            Log.e(TAG, "Post" + params[1]);
            Log.e(TAG, "Action" + params[2]);
            final CustomViewHolder viewholder = (CustomViewHolder)params[4];
            final CommentItem feedItem = (CommentItem) params[0];
            final String _commentId=params[1].toString();
            // The action, "1" to like or "2" to unlike, is parsed to an int and sent as the "l"
            // form field.
            final int _like=Integer.valueOf(params[2].toString());
            final int _postion=Integer.valueOf(params[3].toString());
            OkHttpClient client = new OkHttpClient();
            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("c", _commentId)
                    .addFormDataPart("l", _like+"")
                    .build();
            Request request = new Request.Builder()
                    .url("https://app.example/api/1.1/managecommentlike/YOUR_API_KEY/"+loggedinuser.getUsertoken()+"/")
                    .post(formBody)
                    .build();
            try {
                Response response= client.newCall(request).execute();

                // Read data in the worker thread
                final String Output=response.body().string();
                Log.e(TAG, "Response is: " + Output);
                JSONArray json = new JSONArray(Output);
                JSONObject postValue = json.optJSONObject(0);
                // A reply of "1" marks the item liked, "2" marks it unliked, and both copy the
                // server's "count". Any other reply leaves the item unchanged, but the row is
                // still redrawn from it.
                if(postValue.has("result") && postValue.getString("result").matches("1")){
                    feedItem.setLikeCount(Integer.valueOf(postValue.getString("count")) );
                    feedItem.setIsLiked("1");
                }else
                if(postValue.has("result") && postValue.getString("result").matches("2")){
                    feedItem.setIsLiked("2");
                    feedItem.setLikeCount(Integer.valueOf(postValue.getString("count")) );
                }

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            // The holder may have been recycled for another item while the request
                            // ran, so the row is updated only if the item's list index still
                            // equals the holder's adapter position.
                            if (feedItemList.indexOf(feedItem) != viewholder.getAdapterPosition()) return;
                            if (feedItem.getIsLiked().matches("1")) {

                                viewholder.btnLike.setText("Unlike");
                            } else {

                                viewholder.btnLike.setText("Like");
                            }
                        viewholder.likeCounts.setText(feedItem.getLikeCount().toString() );
                    }
                    });
            }catch (IOException e)
            {
                e.printStackTrace();


            }catch (JSONException e)
            {
                e.printStackTrace();


            }


            // The result string is only logged in onPostExecute.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e(TAG, result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }



}
