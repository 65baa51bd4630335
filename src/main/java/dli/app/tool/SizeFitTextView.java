/*
 * Keeps one line of text inside the view's width by shrinking the text size. The size read at
 * construction is the ceiling, and fit runs whenever the width or the text changes, stepping down
 * one pixel at a time from that ceiling.
 */
package dli.app.tool;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line label that shrinks its text size, from the size it was given, until the text fits
 * its width.
 */
public class SizeFitTextView extends TextView {

	private float maxSize;

	public SizeFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxSize = getTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit(getText(), w);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		fit(text, getWidth());
	}

	private void fit(CharSequence text, int width) {
		int avail = width - getPaddingLeft() - getPaddingRight();
		// Nothing is done when no starting size was read or padding leaves no room, as before the
		// first layout when getWidth is 0.
		if (maxSize == 0 || avail <= 0)
			return;
		TextPaint paint = new TextPaint(getPaint());
		float size = maxSize;
		paint.setTextSize(size);
		// Stops at 1px, so text too long for any size cannot push the size to zero or below.
		while (size > 1 && Layout.getDesiredWidth(text, paint) > avail) {
			size--;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
