/*
 * Binds a list of ConversationItem entries to RecyclerView rows. Each row shows the sender name,
 * an avatar, a message preview or the word "Blocked", a relative time and an unread badge. Each
 * timestamp first goes through getDate, which rewrites the stored UTC text in the device time
 * zone. prettyTime then parses that local text with SDFormat and has PrettyTime render it relative
 * to now. Taps on the avatar or the name are forwarded to the message view, whose handler opens
 * ChatActivity for that conversation.
 */
package com.tortavel.makeupcontouring.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.tortavel.makeupcontouring.ChatActivity;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.models.ConversationItem;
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

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.CustomViewHolder> {
    private CommentsPopup comments;
	private String TAG = "ConversationADP";
	private List<ConversationItem> feedItemList;
	private Fragment parent;
	private Context mContext;
    private DatabaseHandler dbHelper;
    /**
     * No time zone is set here, so parsing uses the device default zone, which is the same zone
     * getDate writes its output in.
     */
    private final SimpleDateFormat SDFormat;
    private  Utilities Utilities;

    public ConversationAdapter(Context context, Fragment _parent, List<ConversationItem> feedItemList) {
		this.parent = _parent;
		this.feedItemList = feedItemList;
        this.mContext = context;
        dbHelper = new DatabaseHandler(mContext);
        Utilities = new Utilities(mContext);
        SDFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public CustomViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
		// With a null parent, the layout params declared on the row's root element are not applied
		// when it is inflated.
		final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.conversation_item, null);
		final CustomViewHolder viewHolder = new CustomViewHolder(view);
		return viewHolder;
	}


	@Override
	public void onBindViewHolder(final CustomViewHolder customViewHolder, int position) {
		final ConversationItem tagItem = feedItemList.get(position);
        customViewHolder.itemRow.setBackgroundResource(R.drawable.bottomborderunread);
        // String.matches needs the whole string to match, so only a blocked value of exactly "2"
        // shows the label. Blocked rows show the label in the primary colour instead of the
        // message.
        if (tagItem.getBlocked().matches("2")){
            customViewHolder.msg.setText("Blocked");
            customViewHolder.msg.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        }else {

            // The two-line limit is set only in this branch, and it stays on the view after it is
            // recycled.
            customViewHolder.msg.setMaxLines(2);
            customViewHolder.msg.setText(Html.fromHtml(tagItem.getComment()));
            customViewHolder.msg.setTextColor(mContext.getResources().getColor(R.color.colorSecondaryText));
        }
        customViewHolder.time.setText(prettyTime(tagItem.getTime()));
        customViewHolder.title.setText(tagItem.getUser_name());
        customViewHolder.imageuser.setContentDescription(Html.fromHtml(tagItem.getUser_name()));
        // The row position is stored as text in the content description, and the click handler
        // parses it back into a list index. It must stay a plain integer string.
        customViewHolder.msg.setContentDescription(position + "");

        // "00" hides the badge but keeps its space. Any other value, such as "3", is shown as the
        // badge text unchanged.
        if (tagItem.getRead().matches("00")) {
            customViewHolder.unread.setVisibility(View.INVISIBLE);
        } else {
            customViewHolder.unread.setText(tagItem.getRead());
            customViewHolder.unread.setVisibility(View.VISIBLE);
        }
        // The avatar is resized to 200x200 and given corners of radius 20 with margin 10. The link
        // icon is shown while the image loads.
        Glide.with(mContext).load(tagItem.getUser_pic())
                .placeholder(R.drawable.ic_action_link)
                .override(200, 200)
                .bitmapTransform(new RoundedCornersTransformation(mContext, 20, 10))
                .into(customViewHolder.imageuser);

        // Avatar and title taps both go through the message view, so all three share one way into
        // the chat screen.
        customViewHolder.imageuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customViewHolder.msg.performClick();
            }
        });

        customViewHolder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customViewHolder.msg.performClick();
            }
        });

        customViewHolder.msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from the tapped view's description, not from the bind-time
                // variable, and is looked up in the list again.
                int needle = Integer.valueOf(v.getContentDescription().toString());
                ConversationItem tagItem = feedItemList.get(needle);
                Intent i = new Intent(mContext, ChatActivity.class);
                i.putExtra("conversationId", tagItem.getConversationId());
                i.putExtra("username", tagItem.getUser_name());
                mContext.startActivity(i);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
		protected TextView title;
		protected TextView msg;
		protected TextView time;
		protected ImageView imageuser;
		protected FrameLayout itemRow;
		protected TextView unread;

		public CustomViewHolder(View view) {
			super(view);
			this.msg = (TextView) view.findViewById(R.id.message);
			this.title = (TextView) view.findViewById(R.id.title);
            this.imageuser = (ImageView) view.findViewById(R.id.imageuser);
            this.time = (TextView) view.findViewById(R.id.time);
            this.unread = (TextView) view.findViewById(R.id.unread);
            this.itemRow = (FrameLayout) view.findViewById(R.id.row);
		}
	}

    public void unreadNoti(String notiId){

    }

    /**
     * For example, a stored time three hours in the past, once rewritten in local time and parsed
     * back, gives the same instant, and PrettyTime formats it as "3 hours ago". When getDate falls
     * back, its text has no seconds field for SDFormat's pattern, so parsing throws ParseException
     * and the fixed phrase is used.
     */
    private String prettyTime(String _time) {
        String timePassed;
        PrettyTime p = new PrettyTime();
        try {
            Log.e(TAG, "D3 : " + getDate(_time));
            Date d2 = SDFormat.parse(getDate(_time));
            timePassed = p.format(d2);
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
            timePassed = "Few moment ago";
        }
        return timePassed;
    }

    // Converts a UTC timestamp into the device's local time zone
    private String getDate(String OurDate) {
        // Example: 12:00:00 in UTC, on a device at UTC+2, comes back as 14:00:00 of the same day
        // in the same pattern. Any parse failure, including null input, returns the fallback text.
        String OurDateString = "00-00-0000 00:00";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date value = formatter.parse(OurDate);
            Log.e(TAG, "D1 : " + value);

            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormatter.setTimeZone(TimeZone.getDefault());
            OurDateString = dateFormatter.format(value);
            Log.e(TAG, "D2 : " + OurDateString);
        } catch (Exception e) {
            OurDateString = "00-00-0000 00:00";
        }
        return OurDateString;
    }

    @Override
	public int getItemCount() {
		// A null list gives zero rows instead of throwing.
		return (null != feedItemList ? feedItemList.size() : 0);
	}
}
