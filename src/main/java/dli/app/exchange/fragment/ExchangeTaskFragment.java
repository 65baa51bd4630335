/*
 * Shows a paged task list under a points header, with pull-to-refresh, a refresh button and
 * loading of further pages when the list is scrolled to the bottom. onCreateView builds the views
 * and registers the fragment with Singleton. The first load happens only once setOperationData
 * supplies op: it subscribes both listeners, builds the adapter and sends TaskRequest(true).
 * Listener callbacks copy TaskData's list into the adapter on the UI thread and end in loadStop.
 * scrollbottomFlag, upSelection and refreshFlag are shared between request creation, scroll
 * handling and those callbacks.
 */
package dli.app.exchange.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dli.actor.bonus.TaskRequest;
import dli.actor.bonus.UserBonusRequest;
import dli.app.exchange.ScratchActivity;
import dli.app.exchange.adapter.ExchangeTaskAdapter;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.R;
import dli.app.wowbwow.TaskDetailActivity;
import dli.app.wowbwow.extend.Bonus_TaskList;
import dli.app.wowbwow.extend.ListViewScrollObserver;
import dli.app.wowbwow.extend.QuickReturnHeaderHelper;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.DrupalUserData;
import dli.model.bonus.TaskData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeTaskFragment extends Fragment implements IExcerpt{
	private View rootView;
	private IOperationData op;

	// 列表
	private ListView taskList;
	private ExchangeTaskAdapter adapter;
	/**
	 * Set by every reload request; loadStop then jumps the list to the top once and clears it.
	 */
	private boolean upSelection;

	/**
	 * While true, reaching the bottom sends no request. It is set when a page request starts and
	 * taken from the sfu argument when a list arrives.
	 */
	private boolean scrollbottomFlag = false;
	private SwipeRefreshLayout laySwipe;
	/**
	 * Marks a swipe-started refresh, so loadStop knows to re-enable the list and stop the swipe
	 * spinner.
	 */
	private boolean refreshFlag = false;
	private ImageView refresh;
	private RelativeLayout layer1;
	private RelativeLayout frame;
	private ProgressBar loading;
	private ProgressBar loadmore_load;
	private ProgressBar loadmore_load_task;
	private QuickReturnHeaderHelper helper;
	private TextView qrh;
	private TextView pointHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// On restore from saved state no view is built and the view fields stay unset.
		if (savedInstanceState != null)
			return null;
		rootView = inflater.inflate(R.layout.bonus_activity_task, container,
				false);
		RelativeLayout listLayout = (RelativeLayout) rootView.findViewById(R.id.listLayout);
		Bonus_TaskList listView = new Bonus_TaskList(getActivity().getApplicationContext());
		listView.setContainer(container);

		refresh = (ImageView) rootView.findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();

			}
		});

		ListViewScrollObserver test = new ListViewScrollObserver() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				super.onScrollStateChanged(view, scrollState);
				// The request fires only when the last visible position is the adapter's last one,
				// which includes the footer added in initTaskList.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& !scrollbottomFlag) {

					// check if scroll to the bottom
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							&& !scrollbottomFlag) {
						if (view.getLastVisiblePosition() == view.getCount() - 1) {
							view.setClickable(false);
							loadmore_load.setVisibility(View.VISIBLE);
							// Set before the request so that further idle events at the bottom do
							// not send duplicate page requests while this one is pending.
							scrollbottomFlag = true; // for scroll to bottom
														// preload
							op.executeAction(getTaskRequest(false));
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);

				// Swipe-to-refresh is allowed only while the first row is at the top, so dragging
				// down mid-list scrolls instead of refreshing.
				if (firstVisibleItem == 0) {
					if (laySwipe != null)
						laySwipe.setEnabled(true);

				} else {
					if (laySwipe != null)
						laySwipe.setEnabled(false);
				}

			}

		};

		listView.setListViewScrollObserver(test);
		listLayout.addView(listView.getList());

		helper = listView.getHelpr();
		taskList = helper.getListView();
		helper.setObserver(test);
		qrh = (TextView) (helper.getHeader().findViewById(R.id.qrh));
		// The header shows the bonus label with 0 until updateBonus finds data.
		qrh.setText(getResources().getString(R.string.bonus) + "0");
		ImageView ima = (ImageView) helper.getHeader().findViewById(
				R.id.qrhArrorw);
		ima.setVisibility(View.INVISIBLE);
		frame = (RelativeLayout) helper.getHeader().findViewById(R.id.frame);
		loading = (ProgressBar) rootView.findViewById(R.id.loading);
		layer1 = (RelativeLayout) rootView.findViewById(R.id.layer1);
		layer1.setVisibility(View.GONE);
		laySwipe = (SwipeRefreshLayout) rootView.findViewById(R.id.laySwipe);
		laySwipe.setOnRefreshListener(onSwipeToRefresh);
		laySwipe.setColorSchemeResources(R.color.holo_red_light,
				R.color.holo_blue_light, R.color.holo_green_light,
				R.color.holo_orange_light);

		// No task request is sent here; the first one waits for setOperationData.
		Singleton.addExcerpt(getActivity(), this);
		return rootView;
	}

	// /Excerpt Interface
	@Override
	public void setOperationData(IOperationData op) {
		// op must be stored first: updateBonus, the adapter built in initTaskList and the listener
		// callbacks all read it.
		this.op = op;
		updateListeners(true);
		loadStart();
		initTaskList();
		op.executeAction(getTaskRequest(true));
	}

	// /End Excerpt interface

	private void updateListeners(boolean turnOn) {
		if (turnOn) {
			Singleton.addListener(getActivity(), bonusTaskListener);
			Singleton.addListener(getActivity(), userBonusListener);
		} else {
			Singleton.removeListener(getActivity(), bonusTaskListener);
			Singleton.removeListener(getActivity(), userBonusListener);
		}
	}

	/**
	 * Listeners are detached while paused so results arriving then do not touch the views;
	 * onResume reattaches them.
	 */
	public void onPause() {
		super.onPause();
		updateListeners(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateListeners(true);
		// updateBonus reads through op, so it is skipped until setOperationData has run.
		if (op != null)
			updateBonus();
	}

	private void initTaskList() {
		LinearLayout header = (LinearLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.fragment_bonus_header, null);
		pointHeader = (TextView) header.findViewById(R.id.point);
		updateBonus();

		adapter = new ExchangeTaskAdapter(getActivity(), new JSONArray(), op);
		taskList.setAdapter(adapter);
		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Row positions are one ahead of adapter indexes, so tapping position 3 opens task
				// index 2, and realPos -1 opens no detail screen in the non-scratch branch.
				int realPos = position - 1;
				if (adapter.getTaskType(realPos) == 4) {

					Intent intent = new Intent();
					intent.setClass(getActivity(), ScratchActivity.class);
					JSONObject data = (JSONObject) adapter.getItem(realPos);
					RTILog.e("data", data.toString());
					try {
						// free and cost come from the first element of the data array; if that
						// lookup throws, both extras are left out and the remaining extras are
						// still added.
						JSONArray test = data.optJSONArray("data");
						intent.putExtra("free", test.optJSONObject(0).optInt(
								"free"));
						intent.putExtra("cost", test.optJSONObject(0).optInt(
								"cost"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					intent.putExtra("des", data.optString("description"));
					intent.putExtra("round", data.optInt("round"));
					intent.putExtra("limit", data.optInt("round_limit"));
					if (adapter.getTaskTitle(realPos) != null)
						intent.putExtra("title", adapter.getTaskTitle(realPos));
					getActivity().startActivityForResult(intent, 0);
				} else {
					if (realPos != -1) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), TaskDetailActivity.class);
						// Only the index is passed; the detail screen gets no task contents.
						intent.putExtra("position", realPos);
						getActivity().startActivityForResult(intent, 0);
					}
				}
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		// Header & Footer Setting
		if (taskList.getFooterViewsCount() < 1) {
			View foot = LayoutInflater.from(getActivity()).inflate(
					R.layout.loadmore, null);
			taskList.addFooterView(foot);
			loadmore_load = (ProgressBar) foot
					.findViewById(R.id.loadmore_load);
		}	
	}

	private TaskData.TaskListener bonusTaskListener = new TaskData.TaskListener() {
		public void onTaskListLoadError(String errorMsg) {
			ImageToast.makeNormal(getActivity() , errorMsg);
			loadStop();
		}

		public void onTaskListLoaded(boolean sfu) {
			// True keeps bottom paging blocked after this page; false allows the next page
			// request.
			scrollbottomFlag = sfu;
			if (adapter != null) {
				// The adapter update and loadStop are posted to the UI thread, since they change
				// views.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						adapter.updateList(TaskData.getData(op).getTaskList());
						loadStop();
					}
				});

			}
		}

		public void onTaskListProgress(int start, int end) {
			// A progress report clears the flag so a further bottom-of-list request can be sent.
			scrollbottomFlag = false;
			if (adapter != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						adapter.updateList(TaskData.getData(op).getTaskList());
						loadStop();
					}
				});
			}
		}
	};

	private UserBonusData.UserBonusListener userBonusListener = new UserBonusData.UserBonusListener() {
		public void onNetError(String errorMsg) {
			ImageToast.makeNormal(getActivity() , errorMsg);
			loadStop();
		}

		public void onUserUpcomingLoaded(boolean earn) {
			updateBonus();
		}

		@Override
		public void onUserBonusLogError(String errorMsg) {
			ImageToast.makeNormal(getActivity() , errorMsg);
			loadStop();
		}

		@Override
		public void onUserBonusDataLoaded(boolean earn) {
			updateBonus();
		}
	};
	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {

		public void onRefresh() {
			// The list stays disabled and the spinner shown until loadStop sees refreshFlag and
			// restores both.
			refreshFlag = true;
			laySwipe.setRefreshing(true);
			taskList.setEnabled(false);
			refresh();
		}
	};

	private void loadStart() {
		if (taskList != null)
			taskList.setClickable(false);
		if (loading != null)
			loading.setVisibility(View.VISIBLE);
	}

	/**
	 * Common end of every load. It restores clicks, hides the spinners, jumps to the top after a
	 * reload and ends a swipe refresh. loadmore_load must already be set by initTaskList.
	 */
	private void loadStop() {
		if (taskList != null)
			taskList.setClickable(true);
		if (loading != null)
			loading.setVisibility(View.GONE);
		if (upSelection) {
			taskList.setSelection(0);
			upSelection = false;
		}
		if (refreshFlag) {
			refreshFlag = false;
			taskList.setEnabled(true);
			laySwipe.setRefreshing(false);
		}
		loadmore_load.setVisibility(View.GONE);
	}

	public void refresh() {
		// Without op or user data nothing is requested; Singleton.restart is called instead.
		if (op == null || DrupalUserData.getData(op).getUserData() == null) {
			Singleton.restart();
			return;
		}

		scrollbottomFlag = false;
		loadStart();
		op.executeAction(getTaskRequest(true));

		// Bonus data is requested only when showBonus is true: one request by uid and one built
		// with (4, true).
		if (DrupalUserData.getData(op).showBonus()) {
			int id = DrupalUserData.getData(op).getUid();
			op.executeAction(new UserBonusRequest(id));
			op.executeAction(new UserBonusRequest(4,
					true));
		}

	}

	/**
	 * A reload marks upSelection and clears scrollbottomFlag, so the arriving first page scrolls
	 * to the top. A page request (false) leaves both unchanged.
	 */
	private TaskRequest getTaskRequest(boolean reload) {
		if (reload) {
			upSelection = true;
			scrollbottomFlag = false;
		}
		return new TaskRequest(reload);
	}

	/**
	 * Returns unchanged when there is no bonus data, the bonus is null or the header view is not
	 * built yet. A bonus of "120" shows the label followed by 120, and the literal string "null"
	 * shows 0.
	 */
	public void updateBonus() {
		if (!UserBonusData.hasData(op))
			return;
		if (UserBonusData.getData(op).getBonus() == null)
			return;
		if (qrh == null)
			return;
		String bonus = UserBonusData.getData(op).getBonus();
		if (bonus != null && !bonus.equals("null"))
			bonus = getResources().getString(R.string.bonus) + bonus;
		else
			bonus = getResources().getString(R.string.bonus) + "0";
		qrh.setText(bonus);
	}

	/**
	 * Toggles the R.id.empty view inside rootView.
	 */
	public void listEmpty(boolean empty) {
		if (empty)
			rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
		else
			rootView.findViewById(R.id.empty).setVisibility(View.GONE);
	}
}
