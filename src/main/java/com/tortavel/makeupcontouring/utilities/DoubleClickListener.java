package com.tortavel.makeupcontouring.utilities;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that tells a single tap from a double tap: a second click within DELAY ms is a
 * double click, otherwise the single click is delivered once DELAY ms have passed.
 */
public abstract class DoubleClickListener implements View.OnClickListener {

	private static final long DELAY = 300;
	private long lastClick = 0;
	private Runnable pending;

	public abstract void onSingleClick(View v);

	public abstract void onDoubleClick(View v);

	@Override
	public void onClick(final View v) {
		long now = SystemClock.uptimeMillis();
		// Clicks at 0 and 200 ms make one double click; clicks at 0 and 350 ms make two single
		// clicks.
		if (pending != null && now - lastClick < DELAY) {
			// Cancelling the queued single click means a double tap never also delivers a single.
			v.removeCallbacks(pending);
			pending = null;
			onDoubleClick(v);
			return;
		}
		lastClick = now;
		pending = new Runnable() {
			@Override
			public void run() {
				pending = null;
				onSingleClick(v);
			}
		};
		v.postDelayed(pending, DELAY);
	}
}
