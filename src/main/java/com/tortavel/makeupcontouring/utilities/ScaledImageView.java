package com.tortavel.makeupcontouring.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its image's aspect ratio for the given width. Images taller than
 * MAX_RATIO times the width (or than android:maxHeight / an exact height) are cut to that height;
 * the listener hears onCrop() then, onPerfect() when the whole image fits.
 */
public class ScaledImageView extends ImageView {

	private static final float MAX_RATIO = 1.6f;

	public interface ImageResizeListener {
		void onCrop();

		void onPerfect();
	}

	private ImageResizeListener listener;
	/** Last state told to the listener: null until told. */
	private Boolean cropped;

	public ScaledImageView(Context context) {
		super(context);
	}

	public ScaledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setCustomExpendListener(ImageResizeListener listener) {
		this.listener = listener;
		// Clearing the state makes the next measure report to the new listener even if nothing
		// changed.
		cropped = null;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Without a sized image or a width limit there is nothing to scale, so the normal measure
		// applies.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
				|| MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// Long math keeps width times image height from overflowing. Width 1080 and an 800x1600
		// image give height 2160; with no maxHeight, max is 1728, so it is cut to 1728.
		int height = (int) ((long) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
		int max = Math.min(getMaxHeight(), (int) (width * MAX_RATIO));
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		if (mode == MeasureSpec.AT_MOST) {
			max = Math.min(max, MeasureSpec.getSize(heightMeasureSpec));
		}
		boolean crop = height > max;
		int measured = crop ? max : height;
		// An exact height always wins; crop then only says whether the image is taller than it.
		if (mode == MeasureSpec.EXACTLY) {
			measured = MeasureSpec.getSize(heightMeasureSpec);
			crop = height > measured;
		}
		setMeasuredDimension(width, measured);
		// The listener is told only on a change, so repeated measures do not repeat the call.
		if (listener != null && (cropped == null || cropped != crop)) {
			cropped = crop;
			if (crop) {
				listener.onCrop();
			} else {
				listener.onPerfect();
			}
		}
	}
}
