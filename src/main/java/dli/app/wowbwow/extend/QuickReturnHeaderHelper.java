/*
 * Places a header view over the top of a list, slides it out of view as the list scrolls one way
 * and brings it back as it scrolls the other. createView inflates the content and the header and
 * stacks the header over the content in a frame. It also inserts an empty header row of the same
 * height into the list, so the list's first rows start below the header. Scroll deltas from a
 * ListViewScrollObserver move the header's top margin between minus its height and zero. When
 * scrolling stops, a partly shown header is animated fully in or out. setObserver must be called
 * before createView whenever the content holds the list.
 */
package dli.app.wowbwow.extend;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import dli.app.wowbwow.R;

public class QuickReturnHeaderHelper implements ViewTreeObserver.OnGlobalLayoutListener {
	protected static final String TAG = QuickReturnHeaderHelper.class.getSimpleName();

	public interface OnSnappedChangeListener {
		void onSnappedChange(boolean snapped);
	}

	private static final long ANIMATION_DURATION = 400;

	private ListView listView;
	private ListViewScrollObserver observer;
	private FrameLayout.LayoutParams realHeaderLayoutParams;
	private OnSnappedChangeListener onSnappedChangeListener;
	private ViewGroup container;

	private View dummyHeader;
	private View content;
	private ViewGroup root;
	private View realHeader;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Header height in pixels: first the measured estimate, then the laid-out height of the
	 * placeholder row.
	 */
	private int headerHeight;
	private int contentResId;
	private int headerResId;
	/**
	 * Current top margin of the header, kept between -headerHeight and 0; at 0 the header is fully
	 * shown.
	 */
	private int headerTop;
	private int viewResId;

	private boolean waitingForExactHeaderHeight = true;
	/**
	 * Whether the header's top equals the reported scroll position; the listener hears only
	 * changes.
	 */
	private boolean snapped = true;
	/**
	 * Direction of the last non-zero delta; negative deltas count as scrolling up.
	 */
	private boolean scrollingUp;
	private boolean hasBanner = false;

	private Animation animation;

	public QuickReturnHeaderHelper(Context context, int contentResId,
			int headerResId, int viewResId, ViewGroup container) {
		super();
		this.context = context;
		this.contentResId = contentResId;
		this.headerResId = headerResId;
		this.container = container;
		this.viewResId = viewResId;
	}

	public ListView getListView() {
		if (listView == null)
			listView = (ListView) content.findViewById(viewResId);
		return listView;
	}
	
	public void hasBanner(boolean hasBanner) {
		this.hasBanner = hasBanner;
	}

	public View getHeader() {
		return realHeader;
	}

	public View getContent() {
		if (content == null) {
			inflater = LayoutInflater.from(context);
			content = inflater.inflate(contentResId, container, false);
		}
		return content;
	}

	public void setObserver(ListViewScrollObserver observer) {
		this.observer = observer;
	}

	/**
	 * Returns the frame holding the content and the header; root stays unset when the content has
	 * no view with viewResId. The height is measured against at most the screen width and 500 px,
	 * an estimate that onGlobalLayout corrects later.
	 */
	public View createView() {
		if (content == null) {
			inflater = LayoutInflater.from(context);
			content = inflater.inflate(contentResId, container, false);
		}
		realHeader = inflater.inflate(headerResId, null);
		realHeaderLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		realHeaderLayoutParams.gravity = Gravity.TOP;

		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
				context.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(500,
				View.MeasureSpec.AT_MOST);
		realHeader.measure(widthMeasureSpec, heightMeasureSpec);
		headerHeight = realHeader.getMeasuredHeight();

		if (listView == null)
			listView = (ListView) content.findViewById(viewResId);

		if (listView != null)
			createListView();

		return root;
	}
	
	public void setOnSnappedChangeListener(OnSnappedChangeListener onSnapListener) {
		onSnappedChangeListener = onSnapListener;
	}
	
	public ListViewScrollObserver getListener() {
		return observer;
	}

	private void createListView() {
		root = (FrameLayout) inflater.inflate(R.layout.qrh__listview_container,
				null);
		root.addView(content);

		listView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		// Each delta moves the header first, then snapped records whether the header's top matches
		// the scroll position.
		observer.setOnScrollUpAndDownListener(new ListViewScrollObserver.OnListViewScrollListener() {
			@Override
			public void onScrollUpDownChanged(int delta, int scrollPosition,
					boolean exact) {
				onNewScroll(delta);
				snap(headerTop == scrollPosition);
			}
			
			@Override
			public void onScrollIdle(){
				QuickReturnHeaderHelper.this.onScrollIdle();
			}
		});

		root.addView(realHeader, realHeaderLayoutParams);

		// An empty row as tall as the header, so the list's first real row starts below the
		// overlaid header.
		dummyHeader = new View(context);
		AbsListView.LayoutParams dummyHeaderLP = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
		dummyHeader.setLayoutParams(dummyHeaderLP);
		listView.addHeaderView(dummyHeader);
	}

	/**
	 * Finishes only a header caught partway, for example headerTop -40 with a height of 100. It
	 * hides the header after an upward scroll and shows it otherwise.
	 */
	private void onScrollIdle() {
		if (!snapped && headerTop <= 0 && headerTop > -headerHeight) {
			if (scrollingUp)
				hideHeader();
			else
				showHeader();
		}
	}

	public void showHeader() {
		animateHeader(headerTop, 0);
	}

	public void hideHeader() {
		animateHeader(headerTop, -headerHeight);
	}

	private void animateHeader(final float startTop, final float endTop) {
		cancelAnimation();
		final float deltaTop = endTop - startTop;
		animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				headerTop = (int) (startTop + deltaTop * interpolatedTime);
				realHeaderLayoutParams.topMargin = headerTop;
				realHeader.setLayoutParams(realHeaderLayoutParams);
			}
		};
		// The duration scales with distance: moving 40 px of a 100 px header takes 0.4 × 400 = 160
		// ms. The sign is dropped below, because hiding gives a negative value.
		long duration = (long) (((deltaTop / headerHeight)) * ANIMATION_DURATION);
		animation.setDuration(Math.abs(duration));
		realHeader.startAnimation(animation);
	}

	private void cancelAnimation() {
		if (animation != null) {
			realHeader.clearAnimation();
			animation = null;
		}
	}

	/**
	 * Clamps the move so headerTop stays within -headerHeight to 0. With headerTop -10 and delta
	 * 30, the delta becomes 10 and the header ends at 0. A zero delta returns early and keeps the
	 * previous direction.
	 */
	private void onNewScroll(int delta) {
		cancelAnimation();
		if (delta > 0) {
			if (headerTop + delta > 0)
				delta = -headerTop;
		} else if (delta < 0) {
			if (headerTop + delta < -headerHeight)
				delta = -(headerHeight + headerTop);
		} else
			return;

		scrollingUp = delta < 0;
		headerTop = headerTop + delta;

		if (realHeaderLayoutParams.topMargin != headerTop) {
			realHeaderLayoutParams.topMargin = headerTop;
			realHeader.setLayoutParams(realHeaderLayoutParams);
		}
	}

	private void snap(boolean newValue) {
		if (snapped == newValue)
			return;

		snapped = newValue;
		if (onSnappedChangeListener != null)
			onSnappedChangeListener.onSnappedChange(snapped);
	}

	/**
	 * Once the placeholder row has a real height, that height replaces the estimate, only once, so
	 * later clamping and animations use the laid-out size.
	 */
	@Override
	public void onGlobalLayout() {
		if (waitingForExactHeaderHeight && dummyHeader.getHeight() > 0) {
			headerHeight = dummyHeader.getHeight();
			waitingForExactHeaderHeight = false;
			ViewGroup.LayoutParams params = dummyHeader.getLayoutParams();
			params.height = headerHeight;
			dummyHeader.setLayoutParams(params);
		}
	}

}
