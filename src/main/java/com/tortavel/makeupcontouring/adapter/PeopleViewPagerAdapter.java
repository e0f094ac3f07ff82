/*
 * Feeds a RecyclerView with one row per PeopleItem, showing a user's name, follower count, post
 * count and a round profile picture. RecyclerView calls onCreateViewHolder to inflate the
 * topuser_row layout and look up its views once per row, then calls onBindViewHolder to fill them
 * from the item at a position. getItemCount bounds those positions. The list given to the
 * constructor is kept by reference, not copied, so the adapter shows whatever that list holds when
 * rows are bound.
 */
package com.tortavel.makeupcontouring.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.models.PeopleItem;
import com.tortavel.makeupcontouring.utilities.CommentsPopup;
import com.tortavel.makeupcontouring.utilities.Utilities;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import me.gujun.android.taggroup.TagGroup;

public class PeopleViewPagerAdapter  extends RecyclerView.Adapter<PeopleViewPagerAdapter.CustomViewHolder> {

    private List<PeopleItem> feedItemList;
    private Context mContext;
    private Utilities Utilities;
    private String TAG = "RecycleView";
    private CommentsPopup comments;
    private Fragment parent;

    public PeopleViewPagerAdapter(Context context, Fragment _parent, List<PeopleItem> feedItemList) {
        this.parent = _parent;
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.Utilities = new Utilities(mContext);
        this.comments = new CommentsPopup();
    }



    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with no parent; RecyclerView attaches the row itself, and the holder keeps the
        // looked-up views so later binds skip findViewById.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.topuser_row, null);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, int i) {
        final PeopleItem tagItem = feedItemList.get(i);
        // Html.fromHtml turns HTML entities in the server text into characters. Concatenating the
        // result with a suffix, as the next two lines do, keeps only its plain text, so a
        // followers value of "1,204" shows as "1,204 Followers".
        customViewHolder.username.setText( Html.fromHtml(tagItem.getUsername()));
        customViewHolder.followers.setText(Html.fromHtml(tagItem.getFollowers())+" Followers");
        customViewHolder.flips.setText(Html.fromHtml(tagItem.getPosts())+" Flips");
        // Glide loads the picture asynchronously, shows the home icon until it arrives and crops
        // it to a circle. Binding a recycled holder starts a new request into the same ImageView,
        // which replaces the earlier one.
        Glide.with(mContext)
                .load(tagItem.getProfile_img())
                .placeholder(R.drawable.ic_action_home)
                .bitmapTransform(new CropCircleTransformation(mContext))
                .into(customViewHolder.userimage);
    }



    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Keeps the four row views found once per inflated row, so onBindViewHolder can refill them
     * for any position.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected ImageView userimage;
        protected TextView username;
        protected TextView followers;
        protected TextView flips;

        public CustomViewHolder(View view) {
            super(view);


            this.username = (TextView) view.findViewById(R.id.username);
            this.followers = (TextView) view.findViewById(R.id.followers);
            this.flips = (TextView) view.findViewById(R.id.flips);

            this.userimage = (ImageView) view.findViewById(R.id.imageuser);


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
