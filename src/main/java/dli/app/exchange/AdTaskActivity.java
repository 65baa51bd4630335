/*
 * Shows a pull-to-refresh, paged list of bonus tasks under a quick-return header that displays the
 * user's bonus balance. After onCreate builds the views and registers the activity with
 * Singleton.addExcerpt, setOperationData receives the operation data, registers both listeners,
 * builds the adapter and requests the first page. Later pages are requested when the list comes to
 * rest on its last row. Listener callbacks refill the adapter and call loadStop, which hides the
 * progress bars and swipe spinner and, after a reset request, scrolls back to the top. Flags
 * shared by the scroll observer, the refresh paths and the callbacks keep a second page request
 * from going out while one is pending.
 */
package dli.app.exchange;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import dli.app.exchange.adapter.ExchangeTaskAdapter;
import dli.app.tool.BaseActivity;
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

public class AdTaskActivity extends BaseActivity implements IExcerpt {

	private QuickReturnHeaderHelper helper;
	private ListView taskList;
	private ProgressBar loading;
	private ExchangeTaskAdapter adapter;
	private IOperationData op;
	private TextView pointHeader;
	private TextView qrh;
	private RelativeLayout frame;

	/**
	 * Set by each reset request so that the next loadStop scrolls the list back to its first row;
	 * loadStop then clears it.
	 */
	private boolean upSelection;
	/**
	 * While true, reaching the last row requests no further page; page requests and
	 * onTaskListLoaded set it, and reset requests and progress callbacks clear it.
	 */
	private boolean scrollbottomFlag = false;
	/**
	 * Marks a refresh started by swiping, so that loadStop re-enables the list and stops the swipe
	 * spinner only in that case.
	 */
	private boolean refreshFlag = false;
	private ProgressBar loadmore_load,loadmore_load_task;
	private SwipeRefreshLayout laySwipe;
	private ImageView refresh;

	private TaskData.TaskListener bonusTaskListener = new TaskData.TaskListener() {

			@Override
			public void onTaskListLoaded(boolean pager) {
				// The loaded flag is passed straight through, so a true value keeps the
				// bottom-of-list trigger off until a reset request clears it.
				scrollbottomFlag = pager;
				if (adapter != null) {
					// Views may only be touched on the UI thread, so the adapter refresh is posted
					// there; runOnUiThread runs it at once if already on that thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.updateList(TaskData.getData(op).getTaskList());
							loadStop();
						}
					});

				}

			}

			@Override
			public void onTaskListProgress(int count, int total) {
				// Unlike onTaskListLoaded, a progress update always reopens the bottom-of-list
				// trigger.
				scrollbottomFlag = false;
				if (adapter != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.updateList(TaskData.getData(op).getTaskList());
							loadStop();
						}
					});

				}
			}

			@Override
			public void onTaskListLoadError(String errorMsg) {
				ImageToast.makeNormal(getApplicationContext(), errorMsg);
				loadStop();
			}
		};

	private UserBonusData.UserBonusListener userBonusListener = new UserBonusData.UserBonusListener() {

		@Override
		public void onUserBonusDataLoaded(boolean isLoad) {
			// Both loaded callbacks only redraw the header's balance text from UserBonusData.
			updateBonus();
		}

		@Override
		public void onUserUpcomingLoaded(boolean mayPage) {
			updateBonus();
		}

		@Override
		public void onUserBonusLogError(String errorMsg) {
			ImageToast.makeNormal(getApplicationContext(), errorMsg);
			loadStop();
		}

		@Override
		public void onNetError(String errorMsg) {
			ImageToast.makeNormal(getApplicationContext(), errorMsg);
			loadStop();
		}
	};


	@Override
	public void onCreate() {
		// Any exception from requesting the action bar feature or hiding it is ignored, so the
		// rest of the screen is still built.
		try {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			getSupportActionBar().hide();
		} catch (Exception e) {
		}

		setContentView(R.layout.bonus_product_listview);
		RelativeLayout listLayout = (RelativeLayout) findViewById(R.id.listLayout);
		// Bonus_TaskList supplies the list view added to listLayout and the quick-return helper
		// whose ListView and header are used below.
		Bonus_TaskList listView = new Bonus_TaskList(getApplicationContext());
		refresh = (ImageView) this.findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		// The same observer goes to both the Bonus_TaskList and its helper; each override calls
		// super first so the base scroll handling still runs.
		final ListViewScrollObserver test = new ListViewScrollObserver(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				super.onScrollStateChanged(view,scrollState);
				// load the next page once the list stops at its last row
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& !scrollbottomFlag) {
					// Example: with 12 rows counted, the request fires only when position 11 is
					// the last visible one.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						view.setClickable(false);
						loadmore_load.setVisibility(View.VISIBLE);
						// The flag is set before executeAction so that further idle events send no
						// repeat request until a callback or reset clears it.
						scrollbottomFlag = true;
						op.executeAction(getTaskRequest(false));
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// Swipe-to-refresh is enabled only while the first row is at the top, so a
				// downward drag anywhere else scrolls the list instead.
				if (firstVisibleItem == 0) {
					if (laySwipe != null) {
						laySwipe.setEnabled(true);
					}
				} else {
					if (laySwipe != null) {
						laySwipe.setEnabled(false);
					}
				}
			}
		};

		listView.setListViewScrollObserver(test);



		listLayout.addView(listView.getList());
		helper = listView.getHelpr();
		taskList = helper.getListView();
		helper.setObserver(test);

		qrh = (TextView) helper.getHeader().findViewById(R.id.qrh);
		qrh.setText(getResources().getString(R.string.bonus) + "0");
		((ImageView) helper.getHeader().findViewById(R.id.qrhArrorw)).setVisibility(View.INVISIBLE);
		frame = (RelativeLayout) helper.getHeader().findViewById(R.id.frame);

		loading = (ProgressBar) findViewById(R.id.loading);

		laySwipe = (SwipeRefreshLayout) findViewById(R.id.laySwipe);

		laySwipe.setOnRefreshListener(onSwipeToRefresh);

		laySwipe.setColorSchemeResources(R.color.holo_red_light,
				R.color.holo_blue_light, R.color.holo_green_light,
				R.color.holo_orange_light);

		Singleton.addExcerpt(this, this);

	}

	@Override
	public void setOperationData(IOperationData op) {
		// op stays null until this runs, which is why refresh and onResume check it before use.
		this.op = op;
		// Listeners are added before the first request is sent so that its callbacks reach this
		// activity.
		updateListeners(true);
		loadStart();
		initTaskList();
		// Passing true requests the first page and sets upSelection so the list returns to the
		// top.
		op.executeAction(getTaskRequest(true));
	}


	private void updateListeners(boolean toAdd) {
		if (toAdd) {
			Singleton.addListener(this, bonusTaskListener);
			Singleton.addListener(this, userBonusListener);
		} else {
			Singleton.removeListener(this, bonusTaskListener);
			Singleton.removeListener(this, userBonusListener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		updateListeners(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateListeners(true);
		if (op != null) {
			// UserBonusData lookups need op, which is null until setOperationData has run.
			updateBonus();
		}
	}

	private void initTaskList() {
		taskList.setEmptyView(findViewById(R.id.empty));

		LayoutInflater mInflater = getLayoutInflater();
		LinearLayout topHeader = (LinearLayout) mInflater.inflate(R.layout.fragment_bonus_header, null);
		pointHeader = (TextView) topHeader.findViewById(R.id.point);
		updateBonus();

		// The adapter starts with an empty JSONArray and is filled through updateList by the task
		// listener.
		adapter = new ExchangeTaskAdapter (this, new JSONArray(), op);
		taskList.setAdapter(adapter);
		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list position includes the header row
				int realPos = position-1;
				// Type 4 tasks open ScratchActivity with values copied from the item's JSON; every
				// other task opens TaskDetailActivity with only the position.
				if(adapter.getTaskType(realPos) == 4){
					Intent intent = new Intent();
					intent.setClass(AdTaskActivity.this, ScratchActivity.class);
					JSONObject data = (JSONObject)adapter.getItem(realPos);
					RTILog.e("data", data.toString());
					// If the data array or its first element is missing, the exception is caught
					// and free and cost are simply left out of the intent.
					try{
						JSONArray test = data.optJSONArray("data");
						intent.putExtra("free", test.optJSONObject(0).optInt("free"));
						intent.putExtra("cost", test.optJSONObject(0).optInt("cost"));
					}catch (Exception e){
						e.printStackTrace();
					}

					intent.putExtra("des", data.optString("description"));
					intent.putExtra("round", data.optInt("round"));
					intent.putExtra("limit", data.optInt("round_limit"));
					startActivityForResult(intent, 0);
				}else {
					// A tap on the header row gives realPos -1, which opens no detail screen.
					if (realPos != -1) {

						Intent intent = new Intent();
						intent.setClass(AdTaskActivity.this, TaskDetailActivity.class);
						intent.putExtra("position", realPos);
						startActivityForResult(intent, 0);
					}
				}

				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}

		});

		// The footer holding the load-more spinner is added only once, even if initTaskList runs
		// again.
		if (taskList.getFooterViewsCount() < 1) {
			View foot = LayoutInflater.from(this).inflate(R.layout.loadmore,null);
			taskList.addFooterView(foot);
			loadmore_load = (ProgressBar)foot.findViewById(R.id.loadmore_load);
		}
	}

	private void loadStart() {
		if (taskList != null)
			taskList.setClickable(false);
		if (loading != null)
			loading.setVisibility(View.VISIBLE);

	}

	/**
	 * Ends a load of any kind: it is called from the task callbacks and the error callbacks alike.
	 */
	private void loadStop() {
		if (taskList != null)
			taskList.setClickable(true);
		if (loading != null)
			loading.setVisibility(View.GONE);

		// upSelection and refreshFlag are consumed here, so each reset or swipe affects only the
		// next completed load.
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

	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// The list stays disabled during a swipe refresh; loadStop re-enables it when it sees
			// refreshFlag.
			refreshFlag = true;
			laySwipe.setRefreshing(true);
			taskList.setEnabled(false);
			AdTaskActivity.this.refresh();

		}
	};

	public void refresh() {

		// Without operation data or user data nothing is reloaded, and Singleton.restart is called
		// instead.
		if (op != null && DrupalUserData.getData(op).getUserData() != null) {
			scrollbottomFlag = false;
			loadStart();
			op.executeAction(getTaskRequest(true));

			// Bonus balances are requested only when showBonus allows it, alongside the task
			// reset.
			if (DrupalUserData.getData(op).showBonus()) {
				int uid = DrupalUserData.getData(op).getUid();
				op.executeAction(new UserBonusRequest(uid));
				op.executeAction(new UserBonusRequest(4, true));
			}
		} else {
			Singleton.restart();
		}

	}

	/**
	 * A reset request also reopens the bottom-of-list trigger and schedules a scroll to the top; a
	 * request with false asks for the next page.
	 */
	private TaskRequest getTaskRequest(boolean reset) {
		if (reset) {
			upSelection = true;
			scrollbottomFlag = false;
		}
		return new TaskRequest(reset);
	}

	public void updateBonus() {
		if (UserBonusData.hasData(op)) {
			if (UserBonusData.getData(op).getBonus() != null ){
				if(qrh != null ){
					String bonus = UserBonusData.getData(op).getBonus();
					String bt = getResources().getString(R.string.bonus);
					// Example: bonus "120" shows the bonus label followed by 120, while null or
					// the literal string "null" shows the label followed by 0.
					if (bonus != null && !bonus.equals("null")) {
						bt = bt + bonus;
					} else {
						bt = bt + "0";
					}
					qrh.setText(bt);
				}

			}

		}
	}


}
