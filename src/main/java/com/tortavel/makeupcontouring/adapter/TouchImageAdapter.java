/*
 * Supplies ViewPager pages, one per FeedItem, each holding a zoomable image and a loading spinner.
 * For each page, instantiateItem inflates flip_item, starts a Glide load of the item's thumbnail,
 * adds a tap listener that resets the zoom, reports a screen view to the analytics tracker and
 * adds the page to the container. The page view itself is returned as the key, which
 * isViewFromObject compares against and destroyItem removes. Tall images get an initial zoom once
 * they have loaded.
 */
package com.tortavel.makeupcontouring.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tortavel.makeupcontouring.AnalyticsApplication;
import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.FlipsActivity;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.models.FeedItem;
import com.tortavel.makeupcontouring.utilities.TouchImageView;

import java.util.List;

public class TouchImageAdapter  extends PagerAdapter{

	int pgViewCount = 0;
	private LayoutInflater inflater;
	String url;
	private String TAG = "TouchImage Adp";
	private Boolean fullscreen = false;
	public List<FeedItem> data;
	Context cnt;
	private String name = "Posts ";
	private Config config;
	private Tracker mTracker;

	/**
	 * The Activity must be a FlipsActivity, because instantiateItem casts it to reach the
	 * application's tracker.
	 */
	public TouchImageAdapter(Activity Cnt, List<FeedItem> values) {
		cnt=Cnt;
		config = new Config(cnt);
		data = values;
		inflater = LayoutInflater.from(Cnt);
		
	}

	

	@Override
	public int getCount() {
		
		// data must be non-null, since its size is read directly to give the page count.
		return data.size();
	}

	

	@Override
	public View instantiateItem(ViewGroup view, int position) {
		final FeedItem feedItem = data.get(position);
		View imageLayout = inflater.inflate(R.layout.flip_item, view, false);
		assert imageLayout != null;
		final TouchImageView imageView = (TouchImageView) imageLayout.findViewById(R.id.image);
		final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
		// The spinner stays visible until Glide hands over the drawable; it is hidden in
		// onResourceReady, where the image is also shown.
		spinner.setVisibility(View.VISIBLE);
		Glide.with(cnt)
				.load(feedItem.getThumbnail())
				.into(new ViewTarget<TouchImageView, GlideDrawable>(imageView) {
					@Override
					public void onResourceReady(GlideDrawable resource, GlideAnimation anim) {
						TouchImageView myView = this.view;
						myView.setImageDrawable(resource);
						Log.e(TAG, myView.getMaxZoom()+" to "+ myView.getMinZoom() + " - "+myView.getCurrentZoom());
						Log.e(TAG, resource.getIntrinsicWidth()+"x"+resource.getIntrinsicHeight());
						// Height over width, with a float cast so the division is not done in
						// integers. For example, 1080x2160 gives 2.0, which is above 1.6, so the
						// zoom is 1.4. 1080x5400 gives 5.0, which is capped at 3, so the zoom is
						// 2.4. A square or landscape image stays at its default zoom. A drawable
						// with no intrinsic size reports -1 for both sides, which gives 1.0, so it
						// is not zoomed either.
						float ratio = (float) resource.getIntrinsicHeight()/ resource.getIntrinsicWidth();
						Log.e(TAG, "Ratio:"+ratio);
						if(ratio>1.6) {
							ratio = (ratio > 3f) ? 3f : ratio;
							myView.setZoom(ratio - .6f, .5f, 0f);
						}
						myView.setVisibility(View.VISIBLE);
						spinner.setVisibility(View.INVISIBLE);

					}
				});
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap sets the zoom back to 1, using the same focus arguments as the initial
				// tall-image zoom, which undoes that zoom.
				imageView.setZoom(1f,1/2f, 0f);

			}});
		// get the tracker and report the screen view
		AnalyticsApplication application = (AnalyticsApplication) ((FlipsActivity) cnt).getApplication();
		// Runs for every page the ViewPager creates, including neighbours it builds ahead of
		// display. The screen name carries that page's post id, for example "Activity:Posts 42".
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("Activity:" + name + feedItem.getPostId());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		view.addView(imageLayout, 0);
		// The returned view doubles as the page key, which isViewFromObject and destroyItem rely
		// on.
		return imageLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the view returned by instantiateItem, so removing it undoes that method's
		// addView.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}


}
