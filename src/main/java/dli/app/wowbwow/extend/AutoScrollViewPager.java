package dli.app.wowbwow.extend;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager that, once started, turns to the next page every 1.5 seconds and wraps from the
 * last page to the first. The duration factor slows these turns; swipes keep their speed.
 */
public class AutoScrollViewPager extends ViewPager implements Runnable {

	private static final long INTERVAL = 1500;

	private double durationFactor = 1;
	private double scrollFactor = 1;
	private boolean started;

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			// These are private ViewPager fields, reached by reflection.
			Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			// Every page turn goes through this scroller. Only the turns made in run() have their
			// duration scaled.
			scroller.set(this, new Scroller(context, (Interpolator) interpolator.get(null)) {
				@Override
				public void startScroll(int startX, int startY, int dx, int dy, int duration) {
					// With a factor of 2, a 300 ms scroll takes 600 ms.
					super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
				}
			});
		} catch (Exception e) {
			// Without the slower scroller pages still turn, at the usual speed.
		}
	}

	public void setAutoScrollDurationFactor(double factor) {
		durationFactor = factor;
	}

	public void startAutoScroll() {
		started = true;
		// Clears any pending turn first, so repeated calls still leave one turn every interval.
		removeCallbacks(this);
		postDelayed(this, INTERVAL);
	}

	@Override
	public void run() {
		if (!started)
			return;
		int count = getAdapter() == null ? 0 : getAdapter().getCount();
		if (count > 1) {
			// The factor applies only to this turn and goes back to 1, so swipes keep their speed.
			scrollFactor = durationFactor;
			// The modulo wraps from the last page to page 0. With 3 pages: 0, 1, 2, 0.
			setCurrentItem((getCurrentItem() + 1) % count, true);
			scrollFactor = 1;
		}
		postDelayed(this, INTERVAL);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the loop so it does not post to a detached view.
		removeCallbacks(this);
		super.onDetachedFromWindow();
	}
}
