package dli.ui.parallaxlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView whose parallaxed header scrolls away slower than the rows, which slide over it.
 * A scroll listener set on it still hears every scroll event.
 */
public class ParallaxListView extends ListView implements AbsListView.OnScrollListener {

	private static final float PARALLAX_FACTOR = 1.9f;

	private View parallaxedHeader;
	private OnScrollListener listener;

	public ParallaxListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public void addParallaxedHeaderView(View v) {
		addHeaderView(v);
		parallaxedHeader = v;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		listener = l;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (parallaxedHeader != null && parallaxedHeader.getParent() == this)
			parallaxedHeader.setTranslationY(-parallaxedHeader.getTop() / PARALLAX_FACTOR);
		if (listener != null)
			listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (listener != null)
			listener.onScrollStateChanged(view, scrollState);
	}
}
