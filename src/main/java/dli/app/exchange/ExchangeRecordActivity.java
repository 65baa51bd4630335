/*
 * Shows the user's exchange records as a paged, pull-to-refresh list, with a banner ad at the
 * bottom. onCreate builds the views and registers with Singleton. setOperationData then stores the
 * shared operation data, attaches exchangeListener and requests the first page. The listener's
 * callbacks push the record list from ExchangeData into the adapter and hide the loading
 * indicators. Scrolling to the last row asks for the next page until a load callback reports pager
 * as true. The listener is detached in onPause and reattached in onResume, and tapping a row opens
 * the detail screen with only that row's position.
 */
package dli.app.exchange;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import dli.actor.exchange.ExchangeRequest;
import dli.app.exchange.adapter.ExchangeRecordListAdapter;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.R;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.bonus.ExchangeData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeRecordActivity extends BaseActivity implements IExcerpt {
	private IOperationData op;

	private ProgressBar loading;
	private TextView emptyBT;
	private ProgressBar loadmore_load;
	private ProgressBar loadmore_load_task;

	private SwipeRefreshLayout laySwipe;

	private ListView recordListView;
	private ExchangeRecordListAdapter adapter;

	/**
	 * Mirrors the pager argument of the last load callback; while true, reaching the list end
	 * requests nothing more, and a swipe refresh clears it.
	 */
	private boolean scrollbottomFlag = false;
	private CustomActionBar csActionBar;
	private int rangePos = 0;

	@Override
	protected void onCreate() {
		setContentView(R.layout.activity_exchange_record);
		csActionBar = new CustomActionBar(this.getApplicationContext(), this);
		csActionBar.setTitle(getString(R.string.record_exchange));
		int[] resIcons = { R.drawable.ic_refresh };
		int[] resStrs = { R.string.menu_refresh };
		csActionBar.setMenus(resIcons, resStrs);
		setMenuClickListener(csActionBar.getMenus());
		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		loading = (ProgressBar) findViewById(R.id.loading);

		recordListView = (ListView) findViewById(R.id.recordList);
		adapter = new ExchangeRecordListAdapter(this, new JSONArray());

		laySwipe = (SwipeRefreshLayout) findViewById(R.id.laySwipe);
		laySwipe.setOnRefreshListener(onSwipeToRefresh);
		laySwipe.setColorSchemeResources(R.color.holo_red_light,
				R.color.holo_blue_light, R.color.holo_green_light,
				R.color.holo_orange_light);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest.Builder adRequest = new AdRequest.Builder();

		if (RTILog.DEBUG) {
			adRequest.addTestDevice(AdRequest.DEVICE_ID_EMULATOR); // All
																	// emulators
																	// will
																	// receive
																	// test ads
			adRequest.addTestDevice("687CA1C939F82FFF777F42BD3ACE129E");

		}

		mAdView.loadAd(adRequest.build());

		initRecordList();
		// op stays null until setOperationData runs, and the refresh icon, swipe and scroll
		// handlers all call op.executeAction, so they depend on that call having happened first.
		Singleton.addExcerpt(this, this);
	}

	@Override
	public void setOperationData(IOperationData op) {
		this.op = op;
		// The listener is attached before the request is sent so its callbacks can update the
		// views; the spinner then shows and the first page is requested with resetFlag true.
		updateListener(true);
		loadStart();

		op.executeAction(getRecordRequest(true));
	}

	private void updateListener(boolean isOpen) {

		if (isOpen) {
			Singleton.addListener(getApplicationContext(), exchangeListener);

		} else {
			Singleton.removeListener(getApplicationContext(), exchangeListener);

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, results reach no views here; onResume reattaches the listener but does not
		// query again.
		updateListener(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateListener(true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private ExchangeData.ExchangeWallListener exchangeListener = new ExchangeData.ExchangeWallListener() {

		@Override
		public void onExchangeRecordLoaded(boolean pager) {
			// pager is stored before the data check, so the paging decision updates even when no
			// data has arrived.
			scrollbottomFlag = pager;
			if (ExchangeData.hasData(op)) {
				if (adapter != null) {
					JSONArray list = ExchangeData.getData(op)
							.getRecordList();
					adapter.update(list);
					loadStop();

					// The empty view is shown only for a null or zero-length list; loadStart hides
					// it again before each full reload.
					if ((list == null || list.length() < 1)
							&& recordListView.getEmptyView() != null) {

						recordListView.getEmptyView().setVisibility(View.VISIBLE);
					}

				}

			}

		}

		@Override
		public void onRecordLoad() {
			// Refreshes the rows only; unlike the other callbacks it leaves the loading indicators
			// as they are.
			adapter.update(ExchangeData.getData(op).getRecordList());
		}

		@Override
		public void onExchangeRecordError(String errorMsg) {
			ImageToast.makeNormal(getApplicationContext(),
					errorMsg);
			loadStop();
		}

		@Override
		public void onExchangeRecordProgress(int current, int total) {
			// Partial results redraw the list as they arrive, and the spinners stop once any
			// record list exists.
			if (ExchangeData.hasData(op)) {
				if (adapter != null) {
					adapter.update(ExchangeData.getData(op).getRecordList());

					if (ExchangeData.getData(op).getRecordList() != null) {
						loadStop();
					}

				}

			}

		}
	};

	private AdapterView.OnItemClickListener mListViewOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> collection, View view,
				int position, long id) {
			// Only the position travels in the intent; the detail screen reads the record at that
			// index from the same shared ExchangeData list, so both screens depend on its order.
			JSONObject recordData = (JSONObject) adapter.getItem(position);

			if (recordData != null) {
				Intent intent = new Intent();
				intent.setClass(ExchangeRecordActivity.this,
						ExchangeRecordDetailActivity.class);
				intent.putExtra("pos", position);

				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		}
	};

	private void initRecordList() {

		emptyBT = (TextView) findViewById(R.id.emptyBT);
		emptyBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(110);
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);

			}
		});
		recordListView.setEmptyView(findViewById(R.id.empty));

		adapter = new ExchangeRecordListAdapter(this, new JSONArray());

		recordListView.setAdapter(adapter);
		recordListView.setOnItemClickListener(mListViewOnClickListener);

		// Add foot
		if (recordListView.getFooterViewsCount() < 1) {
			View foot = LayoutInflater.from(this).inflate(R.layout.loadmore,
					null);
			recordListView.addFooterView(foot);
			loadmore_load = (ProgressBar) foot.findViewById(R.id.loadmore_load);
		}

		recordListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Load the next page once scrolling stops at the last item
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& !scrollbottomFlag
						&& view.getLastVisiblePosition() == view.getCount() - 1) {

					view.setClickable(false);
					loadmore_load.setVisibility(View.VISIBLE);

					// resetFlag false here, while the first load, the swipe and the menu refresh
					// pass true.
					op.executeAction(getRecordRequest(false));
				}

			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});
	}

	private void loadStart() {
		if(recordListView.getEmptyView() != null){
			recordListView.getEmptyView().setVisibility(View.GONE);
		}
		

		if (loading != null) {
			loading.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Set only by the swipe handler, so loadStop stops the swipe animation and re-enables the list
	 * only after a swipe refresh, not after paging or the menu refresh.
	 */
	private boolean refreshFlag = false;

	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			refreshFlag = true;
			laySwipe.setRefreshing(true);
			// The list stays disabled until a success, progress or error callback reaches
			// loadStop.
			recordListView.setEnabled(false);
			scrollbottomFlag = false;

			op.executeAction(getRecordRequest(true));

		}

	};

	/**
	 * Hides both the full-screen and footer spinners; called from the loaded, progress and error
	 * callbacks.
	 */
	private void loadStop() {
		if (loading != null) {
			loading.setVisibility(View.GONE);

		}
		loadmore_load.setVisibility(View.GONE);
		if (refreshFlag) {
			refreshFlag = false;
			laySwipe.setRefreshing(false);
			recordListView.setEnabled(true);
		}

	}

	private ExchangeRequest getRecordRequest(boolean resetFlag) {
		// 3 requests the exchange record list
		return new ExchangeRequest(3,
				-1, resetFlag);

	}

	private void setMenuClickListener(ArrayList<HashMap<String, ImageView>> menuArray) {

		if (menuArray != null) {

			for (int i = 0; i < menuArray.size(); i++) {
				HashMap<String, ImageView> menu = menuArray.get(i);
				// Menu maps are keyed by label text; only the entry keyed by the refresh string
				// gets a handler, which reloads from the first page.
				if (menu.containsKey(getString(R.string.menu_refresh))) {
					ImageView icon = menu.get(getString(R.string.menu_refresh));
					icon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							loadStart();
							op.executeAction(getRecordRequest(true));

						}
					});
				}

			}
		}

	}
}
