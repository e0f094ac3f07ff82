/*
 * Shows one image, whose address arrives as the "img" intent extra, in a zoomable view loaded
 * through Glide, then records a screen view with the shared analytics tracker. When Glide delivers
 * the drawable, the target callback puts it in the view, zooms in on images whose height-to-width
 * ratio is above 1.6, and only then makes the view visible. The tracker's client id is the locally
 * stored "device" value.
 */
package com.tortavel.makeupcontouring;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tortavel.makeupcontouring.utilities.TouchImageView;

public class ImageActivity extends AppCompatActivity {
    private String TAG = "MainActivity";
    private String image;
    private Config config;
    private String name="";
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_item);

        config = new Config(ImageActivity.this);
        // The "img" extra must be present; calling toString on a missing extra throws before
        // anything loads.
        image = getIntent().getStringExtra("img").toString();

        final TouchImageView imageView = (TouchImageView) findViewById(R.id.image);
        Glide.with(this).load(image).into(new ViewTarget<TouchImageView, GlideDrawable>(imageView) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation anim) {
                TouchImageView myView = this.view;
                myView.setImageDrawable(resource);
                Log.e(TAG, myView.getMaxZoom() + " to " + myView.getMinZoom() + " - " + myView.getCurrentZoom());
                Log.e(TAG, resource.getIntrinsicWidth() + "x" + resource.getIntrinsicHeight());
                // Height over width, so a 1000x2000 image gives 2.0 and a square image gives 1.0.
                float ratio = ((float) resource.getIntrinsicHeight()) / ((float) resource.getIntrinsicWidth());
                Log.e(TAG, "Ratio:" + ratio);
                // Tall images start zoomed in, capped at a ratio of 3
                if (!(ratio <= 1.6)) {
                    // Worked values: ratio 2.0 gives zoom 1.4, ratio 4.0 is clamped to 3.0 and
                    // gives 2.4, and a ratio of 1.6 or less keeps the default zoom.
                    if (ratio > 3.0){ratio = 3.0f;}
                    myView.setZoom(ratio - 0.6f, 0.5f, 0.0f);
                }

                // The view is shown only after the drawable and any zoom are applied.
                myView.setVisibility(View.VISIBLE);
            }
        });



        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        Log.e(TAG, "Device :" + config.getLocal("device"));
        mTracker.setClientId(config.getLocal("device"));
        mTracker.enableAdvertisingIdCollection(true);
        // name is never reassigned, so the screen name is always just "Activity:".
        mTracker.setScreenName("Activity:" + name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
