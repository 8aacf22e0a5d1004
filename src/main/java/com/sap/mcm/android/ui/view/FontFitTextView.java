package com.sap.mcm.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.sap.mcm.android.R;

/**
 * TextView class that implements auto-resizing based on the view width. Minimum and maximum font sizes can be optionally 
 * set.
 * 
 *
 */
public class FontFitTextView extends TextView {

	/** Maximum size of the text. */
	private float maxTextSize;

	/** Minimum size of the text. */
	private float minTextSize;

	public FontFitTextView(Context context) {
		super(context);
		initialise();
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
		// Runs after initialise(), so the XML minFontSize replaces the default minimum. If the
		// attribute is absent, the default minimum is kept.
		initFromXML(attrs);
	}

	/**
	 * Reads extra properties from XML affecting font sizes of this view instance.
	 * 
	 * @param attrs
	 *            XML attribute set.
	 */
	private void initFromXML(AttributeSet attrs) {
		TypedArray typeArray = getContext().obtainStyledAttributes(attrs, R.styleable.FontFitTextView);
		if (typeArray.hasValue(R.styleable.FontFitTextView_minFontSize))
			minTextSize = typeArray.getDimensionPixelSize(R.styleable.FontFitTextView_minFontSize, 0);
		typeArray.recycle();
	}

	/** Should be call from constructor */
	private void initialise() {		
		// the current text size is the maximum; the minimum is 10 unless the text is already smaller
		maxTextSize = getTextSize();
		minTextSize = (maxTextSize > 10) ? 10 : getTextSize();			
	}

	/**
	 * Left empty, so changing the text does not refit it; refitText() has to be called.
	 */
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
	}

	/**
	 * Left empty, so a size change does not refit the text either.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	}

	public float getMinTextSize() {
		return minTextSize;
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		requestLayout();
		invalidate();
	}

	public float getMaxTextSize() {
		return maxTextSize;
	}

	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
		requestLayout();
		invalidate();
	}

	/**
	 * Resets to maxTextSize, then shrinks in 2-pixel steps, never going below minTextSize.
	 * Example: max 20, min 15 and the text still too wide gives 18, 16, then 15, stopping at 15
	 * even if it still overflows. Empty text, a width of 0 or less, or a max of 0 leave the size
	 * unchanged.
	 */
	public void refitText() {
		int targetWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		String text = getText().toString();

		if (text == null || text.length() == 0 || targetWidth <= 0 || maxTextSize == 0) {
			return;
		}

		// Set the maximum text size.
		float size = maxTextSize;

		// Reset the text-size to the maximum.
		// This is especially important when the text-size
		// has already been altered, in which case it is easier
		// to change from large to small on the next pass.
		if (getTextSize() != size)
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		float textWidth = getTextWidth(text, getPaint());

		// Shrink the text until it fits into the parent.
		while ((textWidth > targetWidth) && (size > minTextSize)) {
			size = Math.max(size - 2, minTextSize); // reduce the text by 2 pixels at a time
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size); // apply the text size to the text view
			
			// measure the users text at the new size - if does not fit it will be fixed in next loop
			textWidth = getTextWidth(text, getPaint());	
		}
	}

	/**
	 * Measures width (in pixels) of a string of characters using a Paint object.
	 * 
	 * @param text
	 *            the piece of text to measure
	 * @param paint
	 *            the Paint object holding the parameters of the text (font and size)
	 * @return the width in pixels of the specified text
	 */
	public int getTextWidth(String text, Paint paint) {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		// The left bearing is added to the bounds width, plus one pixel. Example: left 2 and width
		// 100 give 103.
		int width = bounds.left + bounds.width();
		return width + 1;
	}

}
