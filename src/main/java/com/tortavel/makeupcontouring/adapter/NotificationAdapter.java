/*
 * Shows notification items in a RecyclerView, styling each row by its read flag and loading the
 * sender's avatar and an optional post thumbnail with Glide. Each row has three tap targets: the
 * thumbnail opens the post detail, the avatar opens the sender's profile, and the message text
 * routes by notification type to the likers, the comments or a profile. Row data reaches the click
 * handlers through view content descriptions holding the list position, notification id or user
 * name. Every tap ends with unreadNoti, which sets the read flag on the matching row of the local
 * notification table. The Context must be an Activity, because each tap casts it to apply a slide
 * transition.
 */
package com.tortavel.makeupcontouring.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortavel.makeupcontouring.CommentActivity;
import com.tortavel.makeupcontouring.DetailActivity;
import com.tortavel.makeupcontouring.LikeProfileActivity;
import com.tortavel.makeupcontouring.ProfileActivity;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.models.NotificationItem;
import com.tortavel.makeupcontouring.utilities.CommentsPopup;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;
import com.tortavel.makeupcontouring.utilities.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.ocpsoft.prettytime.PrettyTime;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.CustomViewHolder> {
    private String TAG = "NotificationADP";
    private List<NotificationItem> feedItemList;
    private Context mContext;
    private Utilities Utilities;
    private DatabaseHandler dbHelper;
    private CommentsPopup comments;
    /**
     * Has no time zone set, so it parses the device-local strings that getDate returns.
     */
    private final SimpleDateFormat SDFormat;
    private Fragment parent;
    public NotificationAdapter(Context context,Fragment _parent, List<NotificationItem> feedItemList) {
        this.parent = _parent;
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.dbHelper= new DatabaseHandler(mContext);
        Utilities = new Utilities(mContext);

        SDFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, null);

        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, final int position) {
        final NotificationItem tagItem = feedItemList.get(position);
            // A read flag of "1" selects the bottomborderunread drawable and any other value
            // selects bottomborderread; both branches run so recycled rows are restyled.
            if(tagItem.getRead().matches("1")){
                customViewHolder.itemRow.setBackgroundResource(R.drawable.bottomborderunread);
            } else{
                customViewHolder.itemRow.setBackgroundResource(R.drawable.bottomborderread);
            }


        customViewHolder.msg.setText(Html.fromHtml(tagItem.getComment()));
        // The notification id is kept on the time view so the avatar tap handler can pass it to
        // unreadNoti.
        customViewHolder.time.setContentDescription(Html.fromHtml(tagItem.getId()));
        customViewHolder.time.setText(prettyTime(tagItem.getTime()));
        // The thumbnail and the message store the list position as text, and their handlers parse
        // it back to look up the item.
        customViewHolder.imagepost.setContentDescription(position+"");
        customViewHolder.imageuser.setContentDescription(Html.fromHtml(tagItem.getUser_name()));
        customViewHolder.msg.setContentDescription(position+"");

        Glide.with(mContext).load(tagItem.getUser_pic())
                .placeholder(R.drawable.ic_action_link).override(200, 200)
                .bitmapTransform(new RoundedCornersTransformation(mContext, 20, 10))
                .into(customViewHolder.imageuser);
        Log.e(TAG, "img:" + tagItem.getPostImage());
        // A null image makes the thumbnail INVISIBLE rather than GONE, so it keeps its space;
        // otherwise it loads at 200 by 200 with a placeholder.
        if(tagItem.getPostImage() == null) {
            customViewHolder.imagepost.setVisibility(View.INVISIBLE);
        }else{
            customViewHolder.imagepost.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(tagItem.getPostImage())
                    .placeholder(R.drawable.ic_action_link).override(200, 200)
                    .into(customViewHolder.imagepost);
        }

        customViewHolder.imagepost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "Open : " + v.getContentDescription());
                // The position is read from the view at tap time, and the item is fetched from the
                // list as it stands then.
                int needle=Integer.valueOf(v.getContentDescription().toString());

                NotificationItem tagItem = feedItemList.get(needle);
                Intent i = new Intent(mContext, DetailActivity.class);

                i.putExtra("itemID", tagItem.getPostId());
                i.putExtra("mode", "userposts");
                i.putExtra("tag","");
                i.putExtra("user", tagItem.getAuthor());
                i.putExtra("img", tagItem.getPostImage());
                mContext.startActivity(i);
                ((Activity) mContext).overridePendingTransition(
                        R.anim.slide_in,
                        R.anim.slide_out
                );
                unreadNoti(tagItem.getId());

            }
        });

        customViewHolder.imageuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "Open : " + v.getContentDescription());
                // The notification id is read back from the time view, where it was stored during
                // binding.
                String notiId = customViewHolder.time.getContentDescription().toString();
                Intent i = new Intent(mContext, ProfileActivity.class);
                i.putExtra("user", v.getContentDescription().toString());
                mContext.startActivity(i);
                ((Activity) mContext).overridePendingTransition(
                        R.anim.slide_in,
                        R.anim.slide_out
                );
                unreadNoti(notiId);
            }
        });
        customViewHolder.msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int needle=Integer.valueOf(v.getContentDescription().toString());

                NotificationItem tagItem = feedItemList.get(needle);
                Log.e(TAG, "Clicked:"+ tagItem.getNoti_type() );

                // Type "1" opens the likers of the post, "2" opens its comments, and "12" opens
                // the sender's profile. Any other type uses the link instead.
                if(tagItem.getNoti_type().matches("1")) {
                    Intent i = new Intent(mContext, LikeProfileActivity.class);
                    i.putExtra("post", tagItem.getPostId());
                    mContext.startActivity(i);
                }
                else if(tagItem.getNoti_type().matches("2")){
                    Intent i = new Intent(mContext, CommentActivity.class);
                    i.putExtra("postid", tagItem.getPostId());
                    mContext.startActivity(i);
                }
                else if(tagItem.getNoti_type().matches("12")){
                    Intent i = new Intent(mContext, ProfileActivity.class);
                    i.putExtra("user", tagItem.getUser_name());
                    mContext.startActivity(i);
                }
                else {
                    // link is of the form postId-...-commentId
                    String[] parseLink = tagItem.getLink().split("-");
                    // For a link "15-x-42" the post id is "15" and the comment id is "42".
                    Intent i = new Intent(mContext, CommentActivity.class);
                    i.putExtra("postid", parseLink[0]);
                    i.putExtra("commentid", parseLink[2]);
                mContext.startActivity(i);}
                ((Activity) mContext).overridePendingTransition(
                        R.anim.slide_in,
                        R.anim.slide_out
                );
                unreadNoti(tagItem.getId());

            }
        });

    }
    /**
     * Sets the read column to "1" in the local "notification" table for the row whose _id equals
     * the given id. The id is quoted with sqlEscapeString before it goes into the where clause.
     */
    public void unreadNoti(String notiId){
        ContentValues map = new ContentValues();
        map.put("read", "1");
        dbHelper.update("notification", map, "_id" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(notiId)));
    }
    /**
     * Converts a UTC timestamp to relative text through getDate and SDFormat; a parse failure
     * gives "Few moment ago".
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
     * Reparses a UTC "yyyy-MM-dd HH:mm:ss" string into the device zone, so on a UTC-5 device the
     * time moves back five hours. On failure it returns a fallback without seconds, which then
     * fails to parse in prettyTime.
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
     * Caches the row's message, time, two images and container, so each bind avoids view lookups.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected ImageView imagepost;
        protected ImageView imageuser;
        protected FrameLayout itemRow;
        protected TextView msg;
        protected TextView time;


        public CustomViewHolder(View view) {
            super(view);
            this.msg = (TextView) view.findViewById(R.id.message);
            this.imagepost = (ImageView) view.findViewById(R.id.imagepost);
            this.imageuser = (ImageView) view.findViewById(R.id.imageuser);
            this.time = (TextView) view.findViewById(R.id.time);
            this.itemRow = (FrameLayout) view.findViewById(R.id.row);

        }
    }


}
