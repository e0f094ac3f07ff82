package com.tortavel.makeupcontouring.utilities;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms: pinch, double tap (toggles 1x / 2x) and setZoom, with drag to pan while
 * zoomed. Zoom 1 fits the whole image in the view. A single tap is a click.
 */
public class TouchImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private float minZoom = 1f;
	private float maxZoom = 3f;
	/**
	 * Multiplies baseScale(): 1 fits the whole image, 2 shows it at twice that size.
	 */
	private float zoom = 1f;
	/** Point of the image (fractions of its width and height) shown at the view's centre. */
	private float centerX = .5f, centerY = .5f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomAt(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Above the minimum this returns to it; at the minimum it goes to 2, still capped
				// by maxZoom.
				zoomAt(zoom > minZoom ? minZoom : 2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				float s = baseScale() * zoom;
				if (s > 0) {
					// dx and dy are view pixels; dividing by the shown image size makes them
					// fractions. An image 1000 px wide at scale 2 shows 2000 px, so a 200 px drag
					// moves the centre by 0.1.
					centerX += dx / (s * getDrawable().getIntrinsicWidth());
					centerY += dy / (s * getDrawable().getIntrinsicHeight());
					apply();
				}
				return true;
			}
		});
	}

	public float getCurrentZoom() {
		return zoom;
	}

	public float getMinZoom() {
		return minZoom;
	}

	public float getMaxZoom() {
		return maxZoom;
	}

	/**
	 * Zooms to scale (kept within min and max zoom), showing the image point focusX, focusY
	 * (fractions of the image, 0..1) as near the view's centre as the image's edges allow.
	 */
	public void setZoom(float scale, float focusX, float focusY) {
		zoom = Math.max(minZoom, Math.min(maxZoom, scale));
		centerX = focusX;
		centerY = focusY;
		apply();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// the fields are not set yet while the super constructor loads android:src
		if (scaleDetector != null) {
			setZoom(minZoom, .5f, .5f);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// baseScale depends on the view size, so a new size needs a new matrix.
		apply();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// During a pinch, or while zoomed, a parent such as a pager must not take the gesture for
		// its own scrolling.
		if (event.getPointerCount() > 1 || zoom > minZoom) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/** Lets a pager take the swipe only where the zoomed image has no more to show that way. */
	@Override
	public boolean canScrollHorizontally(int direction) {
		float s = baseScale() * zoom;
		if (s <= 0) {
			return false;
		}
		// half is the fraction of the image width shown on each side of the centre; the .001
		// margins absorb float rounding at a clamped edge.
		float half = getWidth() / (2f * s * getDrawable().getIntrinsicWidth());
		return direction < 0 ? centerX - half > .001f : centerX + half < .999f;
	}

	/** Zooms keeping the image point under the view point x, y in place. */
	private void zoomAt(float scale, float x, float y) {
		float s = baseScale() * zoom;
		if (s <= 0) {
			return;
		}
		Drawable d = getDrawable();
		// The image pixel under the touch point before the zoom; the new centre keeps it under the
		// same view point.
		float imageX = centerX * d.getIntrinsicWidth() + (x - getWidth() / 2f) / s;
		float imageY = centerY * d.getIntrinsicHeight() + (y - getHeight() / 2f) / s;
		zoom = Math.max(minZoom, Math.min(maxZoom, scale));
		s = baseScale() * zoom;
		centerX = (imageX - (x - getWidth() / 2f) / s) / d.getIntrinsicWidth();
		centerY = (imageY - (y - getHeight() / 2f) / s) / d.getIntrinsicHeight();
		apply();
	}

	/** Scale at zoom 1 (the image fits the view), or 0 while there is no sized image or view. */
	private float baseScale() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0
				|| getHeight() == 0) {
			return 0;
		}
		// The smaller ratio fits both sides: view 1080x1920 and image 2000x1000 give min(0.54,
		// 1.92) = 0.54.
		return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
	}

	private void apply() {
		float s = baseScale() * zoom;
		if (s <= 0) {
			return;
		}
		float w = s * getDrawable().getIntrinsicWidth();
		float h = s * getDrawable().getIntrinsicHeight();
		centerX = clampCenter(centerX, w, getWidth());
		centerY = clampCenter(centerY, h, getHeight());
		matrix.setScale(s, s);
		matrix.postTranslate(getWidth() / 2f - centerX * w, getHeight() / 2f - centerY * h);
		setImageMatrix(matrix);
	}

	/** Centres an image side smaller than the view, else keeps its edges at or beyond the view's. */
	private static float clampCenter(float center, float size, float viewSize) {
		if (size <= viewSize) {
			return .5f;
		}
		// For a view 1080 px wide and an image shown 2160 px wide, half is 0.25, so the centre
		// stays within 0.25..0.75.
		float half = viewSize / (2f * size);
		return Math.max(half, Math.min(1f - half, center));
	}
}
