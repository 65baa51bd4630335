/*
 * Shows a paged list of exchangeable products, with the user's bonus total in a quick-return
 * header above it. onCreate builds the views, the scroll observer and a one-second timer. The op
 * object arrives later through setOperationData, which registers the listeners, requests the first
 * page and the bonus, and builds the adapter and footer. ExchangeData and UserBonusData callbacks
 * push new data into the adapter and header and call loadStop. loadStop clears whatever loading
 * state a refresh, a swipe or a scroll to the bottom has set.
 */
package dli.app.exchange;

import android.content.Intent;
import android.os.Handler;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import dli.actor.bonus.UserBonusRequest;
import dli.actor.exchange.ExchangeRequest;
import dli.app.exchange.adapter.ExchangeListAdapter;
import dli.app.tool.BaseActivity;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.R;
import dli.app.wowbwow.extend.Bonus_TaskList;
import dli.app.wowbwow.extend.ListViewScrollObserver;
import dli.app.wowbwow.extend.QuickReturnHeaderHelper;
import dli.controller.IExcerpt;
import dli.model.DrupalUserData;
import dli.model.bonus.ExchangeData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;

public class AdExchangeActivity extends BaseActivity implements IExcerpt {
	private ExchangeListAdapter exchangeListAdapter;
	private ListView exchangeList;
	private TextView pointHeader;
	private RelativeLayout frame;
	private ProgressBar loading;
	private ProgressBar loadmore_load;
	private QuickReturnHeaderHelper helper;
	private TextView qrh;
	private ProgressBar loadmore_load_task;
	/**
	 * Set by refresh so that the next loadStop scrolls the list back to the first row, once.
	 */
	private boolean upSelection;
	/**
	 * When true, reaching the bottom of the list sends no page request. It is set while a page
	 * request is pending and takes the pager value from onExchangeListLoaded.
	 */
	private boolean scrollbottomFlag = false;
	/**
	 * Set only by the swipe gesture, so that loadStop re-enables the list and stops the swipe
	 * indicator only after a swipe refresh.
	 */
	private boolean refreshFlag = false;

	private SwipeRefreshLayout laySwipe;
	private ImageView refresh;
	private Handler timerHandler;
	private Runnable timerRunnable;
	private int uid;
	private ListViewScrollObserver customOnScrollListener;
	private IOperationData op;

	private ExchangeData.ExchangeWallListener exchangeListener = new ExchangeData.ExchangeWallListener() {

		@Override
		public void onExchangeListLoaded(boolean pager) {
			// A true pager value keeps bottom-of-list loading blocked until a refresh, progress or
			// update callback clears the flag.
			scrollbottomFlag = pager;
			if (ExchangeData.hasData(op) && exchangeListAdapter != null) {
				exchangeListAdapter.updateList(ExchangeData.getData(op)
						.getExchangeList());
				// Spinners are cleared only once a non-null list exists, so a load with no list
				// keeps the loading indicator visible.
				if (ExchangeData.getData(op).getExchangeList() != null)
					loadStop();
			}

		}

		@Override
		public void onNetError(String errorMsg) {
			ImageToast.makeNormal(AdExchangeActivity.this, errorMsg);
			loadStop();
		}

		@Override
		public void onRecordLoad() {
		}

		@Override
		public void onExchangeListProgress(int current, int total) {
			// A progress callback allows another bottom-of-list request as soon as the user
			// reaches the end again.
			scrollbottomFlag = false;
			if (ExchangeData.hasData(op) && exchangeListAdapter != null) {
				exchangeListAdapter.updateList(ExchangeData.getData(op)
						.getExchangeList());
				loadStop();
			}
		}

		@Override
		public void onExchangeDataUpdate() {
			// Unlike the other callbacks, this one does not call loadStop, so any visible spinners
			// stay as they are.
			scrollbottomFlag = false;
			if (ExchangeData.hasData(op) && exchangeListAdapter != null) {
				exchangeListAdapter.updateList(ExchangeData.getData(op)
						.getExchangeList());
			}

		}

		@Override
		public void onExchangeListError(String errorMsg) {
			loadStop();
			ImageToast.makeNormal(AdExchangeActivity.this, errorMsg);
		}

		@Override
		public void onProductExchange(boolean isSuccess, String msg, String code) {

		}
	};
	private UserBonusData.UserBonusListener userBonusListener = new UserBonusData.UserBonusListener() {
		@Override
		public void onUserUpcomingLoaded(boolean pager) {
			updateBonus();
		}

		@Override
		public void onUserBonusLogError(String errorMsg) {
			ImageToast.makeNormal(AdExchangeActivity.this, errorMsg);
			loadStop();
		}

		@Override
		public void onNetError(String errorMsg) {
			ImageToast.makeNormal(AdExchangeActivity.this, errorMsg);
			loadStop();
		}

		@Override
		public void onUserBonusDataLoaded(boolean isLoad) {
			updateBonus();
		}
	};
	private AdapterView.OnItemClickListener mListViewOnClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Shifts the index back by one, so list position 1 becomes adapter index 0, before
			// querying the adapter.
			position = position - 1;
			int status = exchangeListAdapter.getStatus(position);
			// Rows with status -1 do not open the detail screen.
			if (status == -1)
				return;
			Intent intent = new Intent();
			intent.putExtra("pid", exchangeListAdapter.getPid(position));
			intent.putExtra("position", position);
			intent.putExtra("status", status);
			intent.putExtra("shipment", exchangeListAdapter.isShipment(position));
			intent.setClass(AdExchangeActivity.this,
					ExchangeDetailActivity.class);
			startActivityForResult(intent, 0);

			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	};
	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// Marks this as a swipe refresh and disables the list until loadStop re-enables it.
			refreshFlag = true;
			laySwipe.setRefreshing(true);
			exchangeList.setEnabled(false);
			scrollbottomFlag = false;
			refresh();
		}
	};

	public void onCreate() {
		// Any exception from requesting or hiding the action bar is ignored, so the layout setup
		// still runs.
		try {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			getSupportActionBar().hide();
		} catch (Exception e) {

		}
		setContentView(R.layout.bonus_product_listview);
		RelativeLayout listLayout = (RelativeLayout) findViewById(R.id.listLayout);
		Bonus_TaskList listView = new Bonus_TaskList(getApplicationContext());
		refresh = (ImageView) findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
		customOnScrollListener = new ListViewScrollObserver() {
			// 滚动状态改变时调用
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				super.onScrollStateChanged(view, scrollState);
				// 停止滚动且到达列表底部时加载下一页
				if (scrollState == SCROLL_STATE_IDLE) {
					// The count includes header and footer rows. For example, with 20 items, a
					// header and a footer, the count is 22 and this fires when index 21 is
					// visible.
					if (!scrollbottomFlag
							&& view.getLastVisiblePosition() == view.getCount() - 1) {
						view.setClickable(false);
						loadmore_load.setVisibility(View.VISIBLE);
						// Set before the request, so further idle events at the bottom do not send
						// duplicate page requests.
						scrollbottomFlag = true;
						// The load-more path uses false, while the first load and refresh use
						// true.
						op.executeAction(new ExchangeRequest(false));
					}
				}

			}

			// 滚动时一直调用
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
				// Swipe-to-refresh works only while the first row is at the top, so dragging down
				// mid-list scrolls instead of refreshing.
				if (firstVisibleItem == 0) {
					if (laySwipe != null)
						laySwipe.setEnabled(true);
				} else {
					if (laySwipe != null)
						laySwipe.setEnabled(false);
				}
			}

		};
		listView.setListViewScrollObserver(customOnScrollListener);
		listLayout.addView(listView.getList());
		helper = listView.getHelpr();
		exchangeList = helper.getListView();
		// Image loading pauses during touch scrolling but not during flings. All scroll events are
		// still forwarded to customOnScrollListener.
		exchangeList
				.setOnScrollListener(new PauseOnScrollListener(ImageLoader
						.getInstance(), true, false, customOnScrollListener));
		helper.setObserver(customOnScrollListener);
		qrh = ((TextView) helper.getHeader().findViewById(R.id.qrh));
		qrh.setText(getResources().getString(R.string.bonus) + "0");
		helper.getHeader().findViewById(R.id.qrhArrorw)
				.setVisibility(View.INVISIBLE);
		frame = (RelativeLayout) helper.getHeader().findViewById(R.id.frame);
		loading = (ProgressBar) findViewById(R.id.loading);
		laySwipe = (SwipeRefreshLayout) findViewById(R.id.laySwipe);
		laySwipe.setOnRefreshListener(onSwipeToRefresh);
		laySwipe.setColorSchemeResources(R.color.holo_red_light,
				R.color.holo_blue_light, R.color.holo_green_light,
				R.color.holo_orange_light);
		timerHandler = new Handler();
		// The runnable gives the adapter the current time and reschedules itself every 1000 ms.
		// onResume starts it and onPause removes it.
		timerRunnable = new Runnable() {

			@Override
			public void run() {
				if (exchangeListAdapter != null)
					exchangeListAdapter.setSystemTime(System
							.currentTimeMillis());
				timerHandler.postDelayed(this, 1000);
			}
		};
		loadStart();
		// loadmore_load and the adapter do not exist until setOperationData runs initProductList,
		// so loadStop must not be reached before then.
		Singleton.addExcerpt(this, this);

	}

	@Override
	public void setOperationData(IOperationData op) {
		this.op = op;
		updateListeners(true);
		// The first page is requested before the adapter exists, which is why the list callbacks
		// check the adapter for null.
		op.executeAction(new ExchangeRequest(true));
		loadStart();
		initProductList();
		// The bonus is requested only when the user data allows bonus display.
		if (DrupalUserData.getData(op).showBonus()) {
			uid = DrupalUserData.getData(op).getUid();
			op.executeAction(new UserBonusRequest(uid));
		}
	}

	@Override
	public void onPause() {
		updateListeners(false);
		// Without this removal, the timer would keep posting to the handler while the activity is
		// paused.
		timerHandler.removeCallbacks(timerRunnable);
		super.onPause();
	}

	@Override
	public void onResume() {
		updateListeners(true);
		timerHandler.postDelayed(timerRunnable, 1000);
		super.onResume();
		// op is still null if setOperationData has not run yet, and updateBonus reads data through
		// op.
		if (op != null) {
			updateBonus();
		}
	}

	/**
	 * Both listeners are always added or removed together, matching the resume and pause pair.
	 */
	private void updateListeners(boolean turnOn) {
		if (turnOn) {
			Singleton.addListener(this, exchangeListener);
			Singleton.addListener(this, userBonusListener);
		} else {
			Singleton.removeListener(this, exchangeListener);
			Singleton.removeListener(this, userBonusListener);
		}
	}

	private void initProductList() {
		exchangeList.setEmptyView(findViewById(R.id.empty));
		@SuppressWarnings("static-access")
		LinearLayout header = (LinearLayout) getLayoutInflater().inflate(
				R.layout.fragment_bonus_header, null);
		pointHeader = (TextView) header.findViewById(R.id.point);
		updateBonus();
		// The adapter starts with an empty array and is filled only by updateList from the
		// listener callbacks.
		exchangeListAdapter = new ExchangeListAdapter(getApplicationContext(),
				new JSONArray(), op);
		exchangeList.setAdapter(exchangeListAdapter);
		exchangeList.setOnItemClickListener(mListViewOnClickListener);
		// The guard keeps repeated calls from stacking footers. It also means loadmore_load is
		// assigned only when the footer is first added.
		if (exchangeList.getFooterViewsCount() < 1) {
			View foot = LayoutInflater.from(this).inflate(R.layout.loadmore,
					null);
			exchangeList.addFooterView(foot);
			loadmore_load = (ProgressBar) foot.findViewById(R.id.loadmore_load);
		}
	}

	private void loadStart() {
		// Hides the empty view so it does not flash while the first page or a refresh is loading.
		if (exchangeList.getEmptyView() != null)
			exchangeList.getEmptyView().setVisibility(View.GONE);
		if (loading != null)
			loading.setVisibility(View.VISIBLE);
	}

	private void loadStop() {
		if (loading != null)
			loading.setVisibility(View.GONE);
		if (upSelection) {
			exchangeList.setSelection(0);
			upSelection = false;
		}
		if (refreshFlag) {
			refreshFlag = false;
			exchangeList.setEnabled(true);
			laySwipe.setRefreshing(false);
		}
		// This runs on every stop, whichever path started the load.
		loadmore_load.setVisibility(View.GONE);
	}

	public void refresh() {
		// Refreshing needs both op and logged-in user data. Without them the whole app state is
		// restarted through Singleton.
		if (op != null && DrupalUserData.getData(op).getUserData() != null) {
			scrollbottomFlag = false;
			loadStart();
			// Makes the list jump back to the top once the refreshed page arrives.
			upSelection = true;
			// Bottom loading was re-enabled just above, so a fresh first page can be followed by
			// new page requests.
			op.executeAction(new ExchangeRequest(true));
			if (DrupalUserData.getData(op).showBonus()) {
				uid = DrupalUserData.getData(op).getUid();
				op.executeAction(new UserBonusRequest(uid));
			}
		} else {
			Singleton.restart();
		}
	}

	/**
	 * Does nothing until bonus data exists and the header text view has been created in onCreate.
	 */
	public void updateBonus() {
		if (UserBonusData.hasData(op)
				&& UserBonusData.getData(op).getBonus() != null
				&& qrh != null) {
			String text;
			String bonus = UserBonusData.getData(op).getBonus();
			// The literal text "null" is treated like a missing value and shown as 0. For example,
			// a bonus of "120" shows the bonus label followed by 120.
			if (bonus == null || bonus.equals("null"))
				text = getResources().getString(R.string.bonus) + "0";
			else
				text = getResources().getString(R.string.bonus) + bonus;
			UserBonusData.getData(op).getUpcomingPoint();
			qrh.setText(text);
		}
	}
}
