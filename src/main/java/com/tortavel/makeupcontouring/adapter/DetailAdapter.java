/*
 * A PagerAdapter that builds one page per FeedItem. Each page loads the post thumbnail behind a
 * spinner, shows the author and an optional title, loads a rounded avatar and requests a native
 * ad. It also sends an HTTP request for post info and an Analytics screen view. Pages are added to
 * the container in instantiateItem and removed in destroyItem, and the page view itself is the key
 * that isViewFromObject compares. The constructor's Activity must be a DetailActivity whose
 * application is an AnalyticsApplication, because instantiateItem casts to both.
 */
package com.tortavel.makeupcontouring.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tortavel.makeupcontouring.AnalyticsApplication;
import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.DetailActivity;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.models.FeedItem;
import com.tortavel.makeupcontouring.utilities.HttpUtil;

import java.io.IOException;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DetailAdapter extends PagerAdapter {

    Context cnt;
    public List<FeedItem> data;
    private LayoutInflater inflater;
    private Config config;
    private Tracker mTracker;
    String url;

    int pgViewCount = 0;
    private String TAG = "Detail Adp";

    private Boolean fullscreen = false;
    /**
     * Prefix for the Analytics screen name. With post id 42 the name becomes "Activity:Posts 42".
     */
    private String name = "Posts ";

    public DetailAdapter(Activity activity, List<FeedItem> values) {
        this.cnt = activity;
        config = new Config(cnt);
        data = values;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        // The count is read straight from the public data list, so anyone who changes that list
        // must call notifyDataSetChanged for the pager to pick up the change.
        return data.size();
    }

    @Override
    public View instantiateItem(final ViewGroup view, int position) {
        final FeedItem feedItem = data.get(position);

        // attachToRoot is false because the page is added to the container by hand further down.
        View imageLayout = inflater.inflate(R.layout.detail_item, view, false);
        assert imageLayout != null;

        final ImageView imageView = (ImageView) imageLayout
                .findViewById(R.id.image);

        final ImageView profileView = (ImageView) imageLayout
                .findViewById(R.id.userpic);

        TextView username = (TextView) imageLayout.findViewById(R.id.username);
        Button button = (Button) imageLayout.findViewById(R.id.visit);
        TextView postTitle = (TextView) imageLayout.findViewById(R.id.postTitle);

        NativeExpressAdView adviewer = (NativeExpressAdView) imageLayout.findViewById(R.id.adView);
        final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
        // The spinner stays visible until the thumbnail target below receives its image.
        spinner.setVisibility(View.VISIBLE);
        AdRequest request = new AdRequest.Builder().build();

        adviewer.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The ad unit and the size (in dp) must both be set before loadAd is called.
        adviewer.setAdSize(new AdSize(340, 340));


        adviewer.loadAd(request);
        // A custom ViewTarget is used so the image is set and shown, and the spinner hidden, only
        // once the drawable is ready. Overriding onResourceReady means the drawable has to be set
        // here by hand.
        Glide.with(cnt).load(feedItem.getThumbnail()).into(new ViewTarget<ImageView, GlideDrawable>(imageView) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> anim) {
                ImageView myView = this.view;
                myView.setImageDrawable(resource);
                myView.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.INVISIBLE);

            }
        });


       imageView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

           }
       });
        username.setText(Html.fromHtml(feedItem.getFirstname()));
        username.setContentDescription(feedItem.getUsername());
        profileView.setContentDescription(feedItem.getUsername());

        // The literal text "null" marks a post with no title, and only that exact text hides the
        // title view.
        if (feedItem.getTitle().matches("null")) {
            postTitle.setVisibility(View.GONE);
        } else {
            postTitle.setText(Html.fromHtml(feedItem.getTitle()));
            postTitle.setVisibility(View.VISIBLE);
        }


        Glide.with(cnt).load(feedItem.getUserpic())
                .bitmapTransform(new RoundedCornersTransformation(cnt, 20, 10))
                .into(profileView);

        String url = "https://api.service.example/api/1.1/post/info/" + "YOUR_API_KEY" + "/" +feedItem.getPostId() + "/";

        // The post-info response body is read and then dropped. A failure is only logged.
        HttpUtil.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Try Again");

            }
            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    response.body().string();
                }
                // The response is closed whether or not the call succeeded.
                response.close();
            }
        });

        AnalyticsApplication application = (AnalyticsApplication) ((DetailActivity) cnt).getApplication();
        mTracker = application.getDefaultTracker();
        // One screen-view hit is sent per page built. ViewPager builds neighbouring pages ahead of
        // time, so hits can be sent for pages that have not been shown yet.
        mTracker.setScreenName("Activity:" + name + feedItem.getPostId());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The page is inserted at index 0 of the container and returned as the key for this
        // position.
        view.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }
}
