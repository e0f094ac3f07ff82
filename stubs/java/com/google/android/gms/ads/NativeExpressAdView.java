// Stand-in for Google Play services ads: a native ad view for layouts that stays empty (ads show
// nothing). It reads no XML attributes.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Empty; the real one fetches ads.
     */
    public void loadAd(AdRequest request) {
    }
}
