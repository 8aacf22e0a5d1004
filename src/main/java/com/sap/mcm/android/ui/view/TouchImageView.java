package com.sap.mcm.android.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An image view that fits its image into the view and lets the user zoom it with two fingers (up
 * to the maximum zoom) and pan the zoomed image with one finger. The image never moves off the
 * view: while it is smaller than the view along an axis it stays centred on that axis.
 */
public class TouchImageView extends ImageView {

	private static final float MIN_ZOOM = 1f;

	private final Matrix imageMatrix = new Matrix();

	private final float[] matrixValues = new float[9];

	private final ScaleGestureDetector scaleDetector;

	private final PointF lastTouch = new PointF();

	private float maxZoom = 3f;

	/**
	 * Zoom relative to the fitted image: 1 shows the whole image.
	 */
	private float zoom = MIN_ZOOM;

	private boolean dragging;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setOnTouchListener(new TouchListener());
	}

	/**
	 * Sets how far the image can be zoomed in, as a multiple of the fitted size.
	 */
	public void setMaxZoom(float maxZoom) {
		this.maxZoom = Math.max(MIN_ZOOM, maxZoom);
		if (zoom > this.maxZoom) {
			fitImage();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		fitImage();
	}

	/**
	 * Scales the image to fit the view, centred, and resets the zoom.
	 */
	private void fitImage() {
		zoom = MIN_ZOOM;
		Drawable drawable = getDrawable();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (drawable == null || viewWidth == 0 || viewHeight == 0 || drawable.getIntrinsicWidth() <= 0
				|| drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float imageWidth = drawable.getIntrinsicWidth();
		float imageHeight = drawable.getIntrinsicHeight();
		float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
		imageMatrix.reset();
		imageMatrix.setScale(scale, scale);
		imageMatrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);
		setImageMatrix(imageMatrix);
	}

	/**
	 * Moves the image back so it covers the view where it can, or is centred where it is smaller.
	 */
	private void keepImageInView() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		imageMatrix.getValues(matrixValues);
		float scale = matrixValues[Matrix.MSCALE_X];
		float imageWidth = drawable.getIntrinsicWidth() * scale;
		float imageHeight = drawable.getIntrinsicHeight() * scale;
		float dx = correction(matrixValues[Matrix.MTRANS_X], imageWidth, getWidth());
		float dy = correction(matrixValues[Matrix.MTRANS_Y], imageHeight, getHeight());
		imageMatrix.postTranslate(dx, dy);
	}

	private static float correction(float translation, float imageSize, float viewSize) {
		if (imageSize <= viewSize) {
			return (viewSize - imageSize) / 2f - translation;
		}
		if (translation > 0) {
			return -translation;
		}
		if (translation + imageSize < viewSize) {
			return viewSize - (translation + imageSize);
		}
		return 0;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float factor = detector.getScaleFactor();
			float newZoom = Math.max(MIN_ZOOM, Math.min(maxZoom, zoom * factor));
			factor = newZoom / zoom;
			zoom = newZoom;
			imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			keepImageInView();
			setImageMatrix(imageMatrix);
			return true;
		}
	}

	private class TouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			scaleDetector.onTouchEvent(event);
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					lastTouch.set(event.getX(), event.getY());
					dragging = true;
					break;
				case MotionEvent.ACTION_MOVE:
					// Panning is one finger only; during a pinch the scale listener moves the image.
					if (dragging && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
						imageMatrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
						keepImageInView();
						setImageMatrix(imageMatrix);
					}
					lastTouch.set(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// The remaining finger continues the pan from where it is.
					int remaining = event.getActionIndex() == 0 ? 1 : 0;
					lastTouch.set(event.getX(remaining), event.getY(remaining));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					dragging = false;
					break;
				default:
					break;
			}
			return true;
		}
	}
}
