/*
 * A RecyclerView adapter for the messages of one chat. It picks a row layout by whether the
 * message is the user's own: view type 1 uses chat_self_row and 0 uses chat_row. Binding fills the
 * conversation id, the sender name and the message HTML. It also shows the timestamp converted
 * from UTC to local "yyyy-MM-dd hh:mm a" text, loads a rounded avatar and linkifies the message.
 * deleteItem removes a message by chat id and notifies the list. The inner makeLike AsyncTask
 * posts a comment like to the server, updates the CommentItem from the JSON reply and refreshes
 * the holder's like views on the UI thread.
 */
package com.tortavel.makeupcontouring.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.models.ChatItem;
import com.tortavel.makeupcontouring.models.CommentItem;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.CommentsPopup;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;
import com.tortavel.makeupcontouring.utilities.ScaledImageView;
import com.tortavel.makeupcontouring.utilities.Utilities;

import java.io.IOException;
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

public class MyChatAdapter extends RecyclerView.Adapter<MyChatAdapter.CustomViewHolder> {
    private CommentsPopup comments;
    private String TAG = "ChatsADP";
	private List<ChatItem> feedItemList;
	private Fragment parent;
	private Context mContext;
    /**
     * Supplies the user token that makeLike puts into the request URL.
     */
    private final UserProfile loggedinuser;
    private DatabaseHandler dbHelper;
    private String commentID;
    private final SimpleDateFormat SDFormat;
    private  Utilities Utilities;
    /**
     * Shows the tapped tag's text as a short toast.
     */
    private TagGroup.OnTagClickListener mTagClickListener = new TagGroup.OnTagClickListener() {
        @Override
        public void onTagClick(String tag) {
            Toast.makeText(mContext, tag, Toast.LENGTH_SHORT).show();
        }
    };

    public MyChatAdapter(Context context, List<ChatItem> feedItemList, String comment_id) {
		this.feedItemList = feedItemList;
        this.mContext = context;
        Utilities = new Utilities(mContext);
        comments = new CommentsPopup();
        SDFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.commentID = comment_id;
        this.loggedinuser = new UserProfile(mContext);
        dbHelper = new DatabaseHandler(mContext);
	}

    @Override
    public int getItemViewType(int position) {
        ChatItem feedItem = feedItemList.get(position);
        return feedItem.getSelf() ? 1 : 0;
    }

	@Override
    public MyChatAdapter.CustomViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        final View view;
        if (viewType == 0) {
          view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_row, null);
        }else{
          view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_self_row, null);

        }
        final MyChatAdapter.CustomViewHolder viewHolder = new MyChatAdapter.CustomViewHolder(view);
        return viewHolder;
    }

    /**
     * Removes only the first message whose chat id matches and returns true right away, so later
     * duplicates stay in the list. The id is used as a regular expression, so plain numeric ids
     * compare exactly. Example: with ids "5" and "7", deleting "7" removes index 1 and notifies
     * index 1. A null list or no match returns false.
     */
    public boolean deleteItem(String _itemId) {
        boolean found = false;
        if (feedItemList != null) {

            for (int i = 0; i < feedItemList.size(); i++) {
                ChatItem item = feedItemList.get(i);
                if (item.getChatId().matches(_itemId)) {
                    feedItemList.remove(i);
                    // The notify call uses the same index as the removal, so the RecyclerView
                    // animation matches the data.
                    notifyItemRemoved(i);
                    found = true;

                    return found;
                }

            }
        } else {
            return false;
        }
        return found;
    }

    @Override
    public void onBindViewHolder(final MyChatAdapter.CustomViewHolder customViewHolder, int position) {

			final ChatItem feedItem = feedItemList.get(position);
		    customViewHolder.postId.setText(Html.fromHtml(feedItem.getConversationId().toString()));
		    customViewHolder.username.setText(Html.fromHtml(feedItem.getFirstname()));
            customViewHolder.comment.setText(Html.fromHtml(feedItem.getMessage()));
            customViewHolder.userimageView.setContentDescription(feedItem.getUsername());
            customViewHolder.TimeP.setText(prettyTime(feedItem.getPostat()));

        Glide.with(mContext).load(feedItem.getUserpic())
                    .bitmapTransform(new RoundedCornersTransformation(mContext, 20, 10))
                    .into(customViewHolder.userimageView);
        // This must run after setText because Linkify scans the text that is in the view at that
        // moment. Web URLs and phone numbers become clickable links.
        Linkify.addLinks(customViewHolder.comment, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
	}

    /**
     * Margins change only when the view's params support them; otherwise the call does nothing.
     * requestLayout makes the new margins take effect.
     */
    private void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Despite its name, this returns an absolute local date and time, not a relative phrase.
     */
    private String prettyTime(String _time) {
        return getDate(_time);
    }

    // Converts a UTC timestamp into the device's local time zone
    private String getDate(String OurDate) {
        String OurDateString = "00-00-0000 00:00";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date value = formatter.parse(OurDate);

            // Uses a 12-hour clock with an AM/PM marker. For example, 14:05 local time is shown as
            // 02:05 PM after the date. The marker text follows the default locale.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
            dateFormatter.setTimeZone(TimeZone.getDefault());
            OurDateString = dateFormatter.format(value);
        } catch (Exception e) {
            // Any parse failure, including null input, returns this fixed text instead of a date.
            OurDateString = "00-00-0000 00:00";
        }
        return OurDateString;
    }

    @Override
	public int getItemCount() {
		return (null != feedItemList ? feedItemList.size() : 0);
	}


    public class CustomViewHolder extends RecyclerView.ViewHolder {

		protected ScaledImageView imageView;
		protected TextView textView;
		protected TextView username;
        protected TextView btnLike;
		protected ImageView userimageView;
		protected TextView likeCounts;
        protected TextView commentCounts;
        protected TextView TimeP;
        protected TextView comment;
        protected TextView postId;
		protected ImageView btnDelete;
        protected FrameLayout commentRow;
        protected ImageView postReply;


		/**
		 * findViewById returns null for ids that are not in the inflated layout, so fields for
		 * absent views stay null.
		 */
		public CustomViewHolder(View view) {
			super(view);
			this.imageView = (ScaledImageView) view.findViewById(R.id.thumbnail);
			this.username = (TextView) view.findViewById(R.id.username);
			this.userimageView = (ImageView) view.findViewById(R.id.userpic);
			this.btnLike = (TextView) view.findViewById(R.id.btnLike);
			this.likeCounts = (TextView) view.findViewById(R.id.likeCount);
			this.comment = (TextView) view.findViewById(R.id.comment);
			this.postId = (TextView) view.findViewById(R.id.postId);
			this.TimeP = (TextView) view.findViewById(R.id.timepassed);
            this.commentRow = (FrameLayout) view.findViewById(R.id.commentRow);

		}
	}

    /**
     * Expects five params in this order: [0] the CommentItem, [1] the comment id, [2] the like
     * action as an integer string, [3] an integer string and [4] the CustomViewHolder to refresh.
     * It must be started from an Activity context, because the UI update goes through
     * runOnUiThread.
     */
    class makeLike extends AsyncTask<Object, String, String> {
        private View view;
        @Override
        protected String doInBackground(final Object... params) {
            Log.e(TAG, "View" + params[0]);
            Log.e(TAG, "Post" + params[1]);
            Log.e(TAG, "Action" + params[2]);

            final CustomViewHolder viewholder = (CustomViewHolder) params[4];
            final CommentItem feedItem = (CommentItem) params[0];

            String _commentId = params[1].toString();
            int _like = Integer.valueOf(params[2].toString());
            // params[3] must parse as an integer, or doInBackground throws NumberFormatException.
            Integer.valueOf(params[3].toString());

            OkHttpClient client = new OkHttpClient();
            // The form sends the comment id as field "c" and the like action as field "l".
            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("c", _commentId)
                    .addFormDataPart("l", _like + "")
                    .build();
            Request request = new Request.Builder()
                    .url("https://api.service.example/api/1.1/managecommentlike" + "/" + "YOUR_API_KEY" + "/" + loggedinuser.getUsertoken() + "/")
                    .post(formBody)
                    .build();

            Log.e(TAG, "Req : " + request.url().host());

            Response response;
            try {
                // A blocking call, which is allowed here because doInBackground runs off the main
                // thread.
                response = client.newCall(request).execute();
                String output = response.body().string();
                Log.e(TAG, "Response is: " + output);

                // The reply must be a JSON array whose first object holds "result" and "count".
                // Result "1" marks the comment liked and "2" unliked, and the count is parsed as
                // an integer. Example: [{"result":"1","count":"4"}] sets 4 likes, and the button
                // then shows "Unlike". Any other result leaves the item unchanged.
                JSONArray json = new JSONArray(output);
                JSONObject postValue = json.optJSONObject(0);

                if (postValue.has("result") && postValue.getString("result").matches("1")) {
                    feedItem.setLikeCount(Integer.valueOf(postValue.getString("count")));
                    feedItem.setIsLiked("1");

                } else if (postValue.has("result") && postValue.getString("result").matches("2")) {
                    feedItem.setIsLiked("2");
                    feedItem.setLikeCount(Integer.valueOf(postValue.getString("count")));
                }

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any liked state other than "1" shows "Like".
                        if (feedItem.getIsLiked().matches("1")) {
                            viewholder.btnLike.setText("Unlike");
                        } else {
                            viewholder.btnLike.setText("Like");

                        }
                        viewholder.likeCounts.setText(feedItem.getLikeCount().toString());

                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // "Executed" is returned even when IOException or JSONException occurred. Those are
            // only printed, and onPostExecute just logs this string.
            return "Executed";
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {

            Log.e(TAG, result);


        }
    }
}
