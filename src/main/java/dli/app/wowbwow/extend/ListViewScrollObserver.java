package dli.app.wowbwow.extend;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Turns a list's scroll events into pixel steps: the listener hears how far the content moved
 * since the last event (positive when it moves down), the summed position, and whether the
 * step is exact (false when whole rows were skipped and their height was guessed).
 */
public class ListViewScrollObserver implements AbsListView.OnScrollListener {

	public interface OnListViewScrollListener {
		void onScrollUpDownChanged(int delta, int scrollPosition, boolean exact);

		void onScrollIdle();
	}

	private OnListViewScrollListener listener;
	private int lastFirstVisibleItem;
	private int lastTop;
	private int lastHeight;
	private int scrollPosition;

	/**
	 * Use setOnScrollListener to install this observer by hand.
	 */
	public ListViewScrollObserver() {
	}

	/** Installs itself as the list's scroll listener. */
	public ListViewScrollObserver(ListView listView) {
		listView.setOnScrollListener(this);
	}

	public void setOnScrollUpAndDownListener(OnListViewScrollListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With no child rows there is nothing to measure, and the last state stays as it was.
		View first = view.getChildAt(0);
		if (first == null)
			return;
		int top = first.getTop();
		int height = first.getHeight();
		int skipped = 0;
		int delta;
		// Same first row: top -10 moving to -30 gives delta 20 (the content moved up), and the
		// listener gets -20.
		if (firstVisibleItem == lastFirstVisibleItem) {
			delta = lastTop - top;
		} else if (firstVisibleItem > lastFirstVisibleItem) {
			skipped = firstVisibleItem - lastFirstVisibleItem - 1;
			// Skipped rows are taken to be as tall as the current first row, so the step is not
			// exact.
			delta = skipped * height + lastHeight + lastTop - top;
		} else {
			// Moving back: 4 to 3, height 100, last top -5, top -90 gives delta -5 - 10 = -15.
			skipped = lastFirstVisibleItem - firstVisibleItem - 1;
			delta = -skipped * height + lastTop - (height + top);
		}
		scrollPosition -= delta;
		if (listener != null)
			listener.onScrollUpDownChanged(-delta, scrollPosition, skipped == 0);
		lastFirstVisibleItem = firstVisibleItem;
		lastTop = top;
		lastHeight = height;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (listener != null && scrollState == SCROLL_STATE_IDLE)
			listener.onScrollIdle();
	}
}
