/*
 * Stand-in for the side menu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which no
 * registry serves: a menu view behind the activity's content that slides the content aside to show
 * the menu and back to hide it, with the members the app's MainActivity calls.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds two layers: the menu behind and the content above. Showing the menu moves the content to
 * the right until only the behind offset of it is left on screen; the menu fades in as it opens.
 * A swipe from the left edge of the content opens the menu, a tap on the content left on screen
 * closes it.
 */
public class SlidingMenu extends ViewGroup {

	/** The menu lies on the left of the content. */
	public static final int LEFT = 0;

	/** The menu can be pulled open from the left margin of the content. */
	public static final int TOUCHMODE_MARGIN = 0;

	/** The menu slides the whole window, action bar included. */
	public static final int SLIDING_WINDOW = 0;

	private static final int ANIMATION_MILLIS = 250;

	private static final int TOUCH_MARGIN_DIP = 48;

	private final FrameLayout behindView;

	private final FrameLayout aboveView;

	private int mode = LEFT;

	private int touchModeAbove = TOUCHMODE_MARGIN;

	private int behindOffset;

	private float behindScrollScale;

	private float fadeDegree;

	private boolean menuShowing;

	private final int touchSlop;

	private final int touchMargin;

	private float downX;

	private boolean trackingSwipe;

	private boolean closeOnUp;

	public SlidingMenu(Context context) {
		super(context);
		behindView = new FrameLayout(context);
		aboveView = new FrameLayout(context);
		addView(behindView);
		addView(aboveView);
		behindView.setVisibility(View.INVISIBLE);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		touchMargin = (int) (TOUCH_MARGIN_DIP * context.getResources().getDisplayMetrics().density);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	/**
	 * How far the menu moves along with the content while it opens: 0 keeps it in place, 1 moves it
	 * as far as the content.
	 */
	public void setBehindScrollScale(float behindScrollScale) {
		this.behindScrollScale = behindScrollScale;
		applyPosition(false);
	}

	/**
	 * How much the menu is faded while closed: 0 not at all, 1 fully.
	 */
	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
		applyPosition(false);
	}

	/**
	 * The width of the content that stays on screen while the menu is shown, in pixels.
	 */
	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
		requestLayout();
	}

	/**
	 * Puts this view in the activity's window and the window's content above the menu.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View decorChild = decor.getChildAt(0);
		// The content slides over the menu, so it needs the window background to hide it.
		TypedArray attributes = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = attributes.getResourceId(0, 0);
		attributes.recycle();
		decor.removeView(decorChild);
		decor.addView(this);
		if (decorChild.getBackground() == null && background != 0) {
			decorChild.setBackgroundResource(background);
		}
		aboveView.addView(decorChild);
	}

	/**
	 * Inflates the menu layout into the menu layer.
	 */
	public void setMenu(int layoutResourceId) {
		behindView.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResourceId, behindView, true);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		menuShowing = true;
		behindView.setVisibility(View.VISIBLE);
		applyPosition(animate);
	}

	public void showContent() {
		menuShowing = false;
		applyPosition(true);
	}

	private int getBehindWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	/**
	 * Moves the layers to the open or closed position.
	 */
	private void applyPosition(boolean animate) {
		int behindWidth = getBehindWidth();
		int direction = mode == LEFT ? 1 : -1;
		float aboveX = menuShowing ? direction * behindWidth : 0;
		float behindX = menuShowing ? 0 : -direction * behindWidth * behindScrollScale;
		float behindAlpha = menuShowing ? 1f : 1f - fadeDegree;

		aboveView.animate().cancel();
		behindView.animate().cancel();
		if (animate && getWidth() > 0) {
			aboveView.animate().translationX(aboveX).setDuration(ANIMATION_MILLIS).withEndAction(new Runnable() {
				@Override
				public void run() {
					if (!menuShowing) {
						behindView.setVisibility(View.INVISIBLE);
					}
				}
			});
			behindView.animate().translationX(behindX).alpha(behindAlpha).setDuration(ANIMATION_MILLIS);
		} else {
			aboveView.setTranslationX(aboveX);
			behindView.setTranslationX(behindX);
			behindView.setAlpha(behindAlpha);
			if (!menuShowing) {
				behindView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		aboveView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		behindView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - behindOffset), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		aboveView.layout(0, 0, width, height);
		int behindWidth = behindView.getMeasuredWidth();
		if (mode == LEFT) {
			behindView.layout(0, 0, behindWidth, height);
		} else {
			behindView.layout(width - behindWidth, 0, width, height);
		}
		if (changed) {
			// The open position depends on the width, known only now.
			applyPosition(false);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				closeOnUp = menuShowing && isOnContent(downX);
				trackingSwipe = !menuShowing && touchModeAbove == TOUCHMODE_MARGIN && isInMargin(downX);
				return closeOnUp;
			case MotionEvent.ACTION_MOVE:
				if (trackingSwipe && (event.getX() - downX) * (mode == LEFT ? 1 : -1) > touchSlop) {
					trackingSwipe = false;
					showMenu();
					return true;
				}
				break;
			default:
				trackingSwipe = false;
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP && closeOnUp) {
			closeOnUp = false;
			showContent();
		}
		return closeOnUp || menuShowing;
	}

	private boolean isOnContent(float x) {
		int behindWidth = getBehindWidth();
		return mode == LEFT ? x >= behindWidth : x <= getWidth() - behindWidth;
	}

	private boolean isInMargin(float x) {
		return mode == LEFT ? x <= touchMargin : x >= getWidth() - touchMargin;
	}
}
