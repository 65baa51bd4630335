package dli.app.floatingacionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;

/**
 * A round action button that slides out below the screen edge while a list it is attached to
 * scrolls forward, and back in when the list scrolls back.
 */
public class FloatingActionButton extends ImageButton {

	private boolean visible = true;

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() == null) {
			// No background in the layout: a circle in the theme's accent colour.
			TypedArray a = context.obtainStyledAttributes(new int[] { android.support.v7.appcompat.R.attr.colorAccent });
			ShapeDrawable circle = new ShapeDrawable(new OvalShape());
			// The second argument is the fallback colour, used when the theme has no colorAccent.
			circle.getPaint().setColor(a.getColor(0, 0xFF3F51B5));
			a.recycle();
			setBackgroundDrawable(circle);
		}
		setShadow(true);
	}

	public void setShadow(boolean shadow) {
		// 6dp in pixels, so a density of 2 gives an elevation of 12.
		ViewCompat.setElevation(this, shadow ? 6 * getResources().getDisplayMetrics().density : 0);
	}

	public void show() {
		toggle(true);
	}

	public void hide() {
		toggle(false);
	}

	private void toggle(boolean show) {
		// A repeated call with the state already set does nothing, so a stream of scroll events
		// starts one animation, not one per event.
		if (visible == show)
			return;
		visible = show;
		// The button moves down by its height plus its bottom margin so that it clears the screen
		// edge, e.g. 56 + 16 = 72 pixels.
		int margin = getLayoutParams() instanceof ViewGroup.MarginLayoutParams
				? ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin : 0;
		ViewCompat.animate(this).translationY(show ? 0 : getHeight() + margin).setDuration(200);
	}

	/**
	 * Takes over the list's scroll listener: scrolling forward hides the button and calls
	 * onScrollUp, scrolling back shows it and calls onScrollDown. Every scroll event is passed on to
	 * onScrollListener too.
	 */
	public void attachToListView(AbsListView listView, final ScrollDirectionListener listener,
			final AbsListView.OnScrollListener onScrollListener) {
		// Moves of the first row's top within 4dp are ignored, so small jitter does not flip the
		// button.
		final int threshold = (int) (4 * getResources().getDisplayMetrics().density);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastFirst, lastTop;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (onScrollListener != null)
					onScrollListener.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
				if (onScrollListener != null)
					onScrollListener.onScroll(view, first, visibleCount, totalCount);
				// With no rows there is no top to measure.
				if (view.getChildCount() == 0)
					return;
				int top = view.getChildAt(0).getTop();
				Boolean forward = null;
				// A change of first visible item settles the direction; within the same item the
				// top offset has to pass the threshold.
				if (first != lastFirst)
					forward = first > lastFirst;
				else if (Math.abs(top - lastTop) > threshold)
					forward = top < lastTop;
				if (forward == null)
					return;
				// The last position is stored only once a direction is found, so a slow drag adds
				// up until it passes the threshold.
				lastFirst = first;
				lastTop = top;
				if (forward) {
					hide();
					if (listener != null)
						listener.onScrollUp();
				} else {
					show();
					if (listener != null)
						listener.onScrollDown();
				}
			}
		});
	}
}
