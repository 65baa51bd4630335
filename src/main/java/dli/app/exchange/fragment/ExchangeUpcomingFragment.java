/*
 * Lists upcoming bonus records under an upcoming-point total and loads further pages at the list
 * bottom. onCreateView builds the list, adapter and footer and registers with Singleton.
 * setOperationData then subscribes userBonusListener, sends UserBonusRequest(4, true) plus a
 * uid-based request, and shows the current point total. Upcoming callbacks copy UserBonusData's
 * upcoming list into the adapter and end in loadStop. scrollbottomFlag gates paging and
 * upSelection asks for a jump to the top.
 */
package dli.app.exchange.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dli.actor.bonus.UserBonusRequest;
import dli.app.exchange.adapter.RecordListAdapter;
import dli.app.wowbwow.R;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.DrupalUserData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;

public class ExchangeUpcomingFragment extends Fragment implements IExcerpt {

	private View rootView;
	private IOperationData op;
	private ProgressBar loading;

	// Point
	private TextView bonusPoint;

	// Log List
	private RecordListAdapter adapter;
	private ListView logList;

	// 載入
	private boolean scrollbottomFlag = false;
	/**
	 * Set only by refresh; loadStop consumes it once.
	 */
	private boolean upSelection = false;
	private ProgressBar loadmore_load;
	private ProgressBar loadmore_load_task;

	// Empty
	private TextView emptyText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.bonus_activity_record, container,
				false);
		loading = (ProgressBar) rootView.findViewById(R.id.loading);
		logList = (ListView) rootView.findViewById(R.id.recordList);
		bonusPoint = (TextView) rootView.findViewById(R.id.record_point);
		emptyText = (TextView) rootView.findViewById(R.id.emptyText);
		emptyText.setText(getString(R.string.empty_bonus_upcoming1));
		rootView.findViewById(R.id.emptyText2).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.emptyBT).setVisibility(View.GONE);

		initUpcomingList();
		Singleton.addExcerpt(getActivity(), this);
		return rootView;
	}

	public void onPause() {
		super.onPause();
		updateListeners(false);

	}

	public void onResume() {
		super.onResume();
		updateListeners(true);
	}

	// Excerpt Interface
	@Override
	public void setOperationData(IOperationData op) {
		this.op = op;
		updateListeners(true);
		// getUid goes through op, so this requires user data to be loaded.
		int keyId = DrupalUserData.getData(op).getUid();
		loadStart();
		op.executeAction(getRequest(true));
		op.executeAction(new UserBonusRequest(keyId, 12));
		// Shows the point value UserBonusData holds now; onUpcomingPointLoaded redraws it later.
		updateUpcoming();
	}

	// End Excerpt interface

	// List 設定
	private void initUpcomingList() {
		// loadStart hides this empty view, and onUserUpcomingLoaded shows it again when the list
		// has no entries.
		logList.setEmptyView(rootView.findViewById(R.id.empty));
		adapter = new RecordListAdapter(getActivity().getApplicationContext(),
				new JSONArray());
		logList.setAdapter(adapter);

		// 下滑加載更多
		if (logList.getFooterViewsCount() < 1) {
			View foot = LayoutInflater.from(getActivity()).inflate(
					R.layout.loadmore, null);
			logList.addFooterView(foot);
			loadmore_load = (ProgressBar) foot
					.findViewById(R.id.loadmore_load);

		}
		logList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// check if scroll to the bottom
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& !scrollbottomFlag) {
					// Fires when the last visible position is the adapter's last, footer included.
					// scrollbottomFlag is not changed here; only onUserUpcomingLoaded sets it,
					// from its earn argument.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						view.setClickable(false);
						loadmore_load.setVisibility(View.VISIBLE);
						op.executeAction(getRequest(false));
					}

				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});

	}

	// Listeners
	private void updateListeners(boolean on) {
		if (on) {
			Singleton.addListener(getActivity(), userBonusListener);
		} else {
			Singleton.removeListener(getActivity(), userBonusListener);
		}
	}

	private UserBonusData.UserBonusListener userBonusListener = new UserBonusData.UserBonusListener() {
		public void onNetError(String errorMsg) {
			RTILog.e("UpcomingError", errorMsg);
		}

		public void onUserUpcomingLoaded(boolean earn) {
			// True blocks further bottom-of-list requests; false allows them.
			scrollbottomFlag = earn;
			if (UserBonusData.hasData(op) && adapter != null) {
				adapter.updateList(UserBonusData.getData(op).getUpcomingList());
				if (UserBonusData.getData(op).getUpcomingList() != null) {
					loadStop();
					// The empty view is shown explicitly because loadStart hid it before the
					// request.
					if (UserBonusData.getData(op).getUpcomingList().length() < 1) {
						if (logList.getEmptyView() != null)
							logList.getEmptyView().setVisibility(View.VISIBLE);
					}
				}
			}
		}

		public void onUserUpcomingProgress(int start, int total) {
			if (UserBonusData.hasData(op) && adapter != null) {
				adapter.updateList(UserBonusData.getData(op)
						.getUpcomingList());
				// loadStop runs only once the list exists, so the loading spinner stays up
				// otherwise.
				if (UserBonusData.getData(op).getUpcomingList() != null)
					loadStop();
			}
		}

		public void onUserUpcomingError(String errorMsg) {
			RTILog.e("UpcomingError", errorMsg);
		}

		public void onUpcomingPointLoaded() {
			updateUpcoming();
		}
	};

	private void updateUpcoming() {
		// The number is appended to the format string, so 30 points shows that text followed by
		// 30. This requires op to be set.
		int point = UserBonusData.getData(op).getUpcomingPoint();
		String point_string = getResources().getString(
				R.string.record_upcoming_format)
				+ point;
		bonusPoint.setText(point_string);
	}

	private void loadStart() {

		if (logList.getEmptyView() != null)
			logList.getEmptyView().setVisibility(View.GONE);
		if (loading != null)
			loading.setVisibility(View.VISIBLE);
	}

	/**
	 * loadmore_load is assumed to be set by initUpcomingList.
	 */
	private void loadStop() {
		if (loading != null)
			loading.setVisibility(View.GONE);
		if (upSelection && logList != null) {
			logList.setSelection(0);
			upSelection = false;
		}
		loadmore_load.setVisibility(View.GONE);
	}

	// Actor

	private UserBonusRequest getRequest(boolean reset) {
		// true is used for the first load and refresh, false for bottom-of-list paging.
		return new UserBonusRequest(4, reset);
	}

	public void refresh() {
		// Does nothing before setOperationData; otherwise it marks a jump to the top and reloads
		// from the start.
		if (op != null) {
			upSelection = true;
			op.executeAction(getRequest(true));
			loadStart();
		}
	}

}
