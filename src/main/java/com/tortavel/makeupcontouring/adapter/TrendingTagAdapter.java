/*
 * Feeds a RecyclerView with trending tags; each row shows the tag, four sample images and a
 * Follow/Following button. Binding reads the logged-in user's follow state for the tag from the
 * local followtag table. Tapping the button posts the tag to the follow or unfollow endpoint on a
 * background thread. Depending on the server's reply, it then flips the button and adds or removes
 * the local row, so later binds agree. The button's content description carries the state between
 * binding and clicks: "true" means the next tap follows. Tapping a row opens TagActivity for that
 * tag. The Context must be an Activity, because the click paths cast it.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.LoginActivity;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.TagActivity;
import com.tortavel.makeupcontouring.models.TagItem;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.CommentsPopup;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;
import com.tortavel.makeupcontouring.utilities.Utilities;

import java.io.IOException;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TrendingTagAdapter extends RecyclerView.Adapter<TrendingTagAdapter.CustomViewHolder> {

    /**
     * The SDK level, read once, chooses between setBackground, which exists from API 16, and the
     * older setBackgroundDrawable.
     */
    private final int sdk = android.os.Build.VERSION.SDK_INT;
    private List<TagItem> feedItemList;
    private Context mContext;
    private Utilities Utilities;
    private String TAG = "RecycleView";
    private CommentsPopup comments;
    private UserProfile loggedinuser;
    private Config config;
    private DatabaseHandler dbHelper ;
    private Fragment parent;

    /**
     * All helpers are built from the same Context. loggedinuser supplies the user id for the local
     * queries and the token for the requests.
     */
    public TrendingTagAdapter(Context context, Fragment _parent, List<TagItem> feedItemList) {
        this.parent = _parent;
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.loggedinuser = new UserProfile(mContext);
        this.config = new Config(mContext);
        this.dbHelper = new DatabaseHandler(mContext);
        this.Utilities = new Utilities(mContext);
        this.comments = new CommentsPopup();
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with no parent; RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trendingtag_row, null);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, int i) {
        final TagItem tagItem = feedItemList.get(i);
        // The tag is shown with a "#" prefix. The row's content description gets the bare tag,
        // which the row click later reads back as the TagActivity extra.
        customViewHolder.tag.setText("#"+Html.fromHtml(tagItem.getTag()));
        customViewHolder.tagRow.setContentDescription(Html.fromHtml(tagItem.getTag()));
        // Each of the four preview images is requested at 200x200 pixels and shows a link icon
        // until it loads.
        Glide.with(mContext)
                .load(tagItem.getImage1())
                .placeholder(R.drawable.ic_action_link)
                .override(200, 200)
                .into(customViewHolder.tagimage1);
        Glide.with(mContext)
                .load(tagItem.getImage2())
                .placeholder(R.drawable.ic_action_link)
                .override(200, 200)
                .into(customViewHolder.tagimage2);
        Glide.with(mContext)
                .load(tagItem.getImage3())
                .placeholder(R.drawable.ic_action_link)
                .override(200, 200)
                .into(customViewHolder.tagimage3);
        Glide.with(mContext)
                .load(tagItem.getImage4())
                .placeholder(R.drawable.ic_action_link)
                .override(200, 200)
                .into(customViewHolder.tagimage4);

        // Counts this user's followtag rows for the tag, compared case-insensitively. The tag goes
        // through escapeSql, so a quote inside it stays part of the literal.
        String isfollowing = dbHelper.queryValue("select count(_id) from followtag where user_id='" +loggedinuser.getUserid() + "' and LOWER(tag)=LOWER('" + escapeSql(tagItem.getTag()) + "')");
        // matches tests the whole string, so only an exact "0" means not following; a positive
        // count or a null result falls to the Following branch. Both branches set background, text
        // colour, description and text, so a recycled holder never keeps the previous row's button
        // state.
        if (isfollowing != null && isfollowing.matches("0")) {
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) customViewHolder.follow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_follow) );
            else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) customViewHolder.follow.setBackground(mContext.getResources().getDrawable(R.drawable.button_follow));
            customViewHolder.follow.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            customViewHolder.follow.setContentDescription("true");
            customViewHolder.follow.setText("Follow");
        } else {
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)   customViewHolder.follow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_positive));
            else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)  customViewHolder.follow.setBackground(mContext.getResources().getDrawable(R.drawable.button_positive));
            customViewHolder.follow.setTextColor(mContext.getResources().getColor(R.color.darkgray));
            customViewHolder.follow.setContentDescription("false");
            customViewHolder.follow.setText("Following");
        }
        // The listener reads the tag from the clicked row's content description set above, not
        // from tagItem.
        customViewHolder.tagRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, TagActivity.class);
                i.putExtra("tag", v.getContentDescription().toString());
                mContext.startActivity(i);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });
        customViewHolder.follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A guest is sent to LoginActivity after "tag:<tag>" is stored under redirect (for
                // example "tag:contour"). Nothing is posted in that case.
                if (!loggedinuser.isLoggedin()) {
                    config.setLocal("redirect", "tag:" + tagItem.getTag());
                    Intent i = new Intent(mContext, LoginActivity.class);
                    mContext.startActivity(i);
                    ((Activity) mContext).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    OkHttpClient client = new OkHttpClient();
                    Request request;
                    // The tag travels as the multipart form field f, and the user token is a path
                    // segment of the URL.
                    RequestBody formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("f", tagItem.getTag())
                            .build();
                    // The description set at bind time, or by an earlier reply, picks the
                    // endpoint: "true" follows, anything else unfollows.
                    if (v.getContentDescription().toString().matches("true"))
                        request = new Request.Builder()
                                .url("https://api-host.example/api/1.1/tag/follow/YOUR_API_KEY/" + loggedinuser.getUsertoken() + "/")
                                .post(formBody)
                                .build();
                    else
                        request = new Request.Builder()
                                .url("https://api-host.example/api/1.1/tag/unfollow/YOUR_API_KEY/" + loggedinuser.getUsertoken() + "/")
                                .post(formBody)
                                .build();

                    Log.e(TAG, "Req : " + request.url().host());
                    // execute blocks until the reply arrives, so it runs on a new thread; Android
                    // forbids network access on the main thread.
                    new Thread(new Runnable() {
                    @Override
                    public void run() {
                    try {
                        Response response = client.newCall(request).execute();
                        // The whole body is read as text and compared below as a reply code.
                        String Output = response.body().string();
                        Log.e(TAG, "Response is: " + Output);
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        // Reply "1" means the user now follows the tag. The button turns to
                        // Following with description "false", a followtag row is inserted so the
                        // next bind agrees, and followingTagUpdate is flagged.
                        if (Output.matches("1")) {
                            if(sdk < Build.VERSION_CODES.JELLY_BEAN) v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_positive) );
                            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) v.setBackground(mContext.getResources().getDrawable(R.drawable.button_positive));
                            ((Button) v).setTextColor(mContext.getResources().getColor(R.color.darkgray));
                            v.setContentDescription("false");
                            ((Button) v).setText("Following");
                            ContentValues map = new ContentValues();
                            map.put("tag", tagItem.getTag());
                            map.put("user_id", loggedinuser.getUserid());
                            dbHelper.insert("followtag", map);
                            config.setLocal("followingTagUpdate", "true");
                        } else if (Output.matches("2")) {
                            if(sdk < Build.VERSION_CODES.JELLY_BEAN) v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_follow) );
                            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)  v.setBackground(mContext.getResources().getDrawable(R.drawable.button_follow));
                            ((Button) v).setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                            v.setContentDescription("true");
                            ((Button) v).setText("Follow");
                            dbHelper.query("DELETE FROM followtag where tag='" + escapeSql(tagItem.getTag()) + "' and user_id=" + loggedinuser.getUserid());
                            config.setLocal("followingTagUpdate", "true");

                        }
                        }
                        });
                    } catch (IOException e1) {
                        // A network failure is only logged; the button keeps its state, so another
                        // tap retries.
                        e1.printStackTrace();
                        Log.e(TAG, "got Json IOError");
                    }
                    }
                    }).start();
                }

            }
        });


    }



    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Caches the row's views, including the follow button, whose click listener is replaced on
     * every bind.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {

         protected ImageView tagimage1;
         protected ImageView tagimage2;
         protected ImageView tagimage3;
         protected ImageView tagimage4;
         protected TextView tag;
         protected RelativeLayout tagRow;
        protected Button follow;

        public CustomViewHolder(View view) {
            super(view);

            this.tag = (TextView) view.findViewById(R.id.tagText);
            this.tagimage1 = (ImageView) view.findViewById(R.id.imagetag1);
            this.tagimage2 = (ImageView) view.findViewById(R.id.imagetag2);
            this.tagimage3 = (ImageView) view.findViewById(R.id.imagetag3);
            this.tagimage4 = (ImageView) view.findViewById(R.id.imagetag4);
            this.tagRow = (RelativeLayout) view.findViewById(R.id.tagRow);
            this.follow = (Button) view.findViewById(R.id.follow);



        }
    }

    public interface OnGestureListener {
    }
    private TagGroup.OnTagClickListener mTagClickListener = new TagGroup.OnTagClickListener() {

        @Override
        public void onTagClick(String tag) {
            Toast.makeText(mContext, tag, Toast.LENGTH_SHORT).show();
        }
    };
}
