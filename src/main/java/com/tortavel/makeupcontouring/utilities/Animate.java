package com.tortavel.makeupcontouring.utilities;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for the viewer's bars. SlideUP hides the view (GONE), SlideDown shows it.
 */
public class Animate {

	/**
	 * Both slides last 300 ms.
	 */
	private static final long DURATION = 300;

	/**
	 * Slides the view up by its own height and hides it.
	 */
	public static void SlideUP(View view, Context context) {
		// The view goes GONE right after its slide starts, not when the slide ends.
		view.startAnimation(slide(0f, -1f));
		view.setVisibility(View.GONE);
	}

	/**
	 * Shows the view and slides it down into place.
	 */
	public static void SlideDown(View view, Context context) {
		view.setVisibility(View.VISIBLE);
		view.startAnimation(slide(-1f, 0f));
	}

	/**
	 * Offsets are fractions of the view's own size: -1 is one full height above its place, 0 is in
	 * place.
	 */
	private static Animation slide(float fromY, float toY) {
		TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, toY);
		a.setDuration(DURATION);
		return a;
	}
}
