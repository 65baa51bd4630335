/*
 * Shows the user's favorite message cards in a list with a load-more footer and swipe-to-refresh.
 * Nothing loads until setOperationData supplies op. It then requests the first page with a reset
 * MsgCardRequest, and the MsgWallListener callbacks push MsgWallData's filter list into the
 * adapter and call loadStop. loadStart and loadStop pair up to show and hide the spinners, while
 * scrollbottomFlag blocks repeat page requests until new data arrives. Taps route by card type to
 * the questionnaire, tape or card-detail screens, and returning results trigger either a reload or
 * a redraw.
 */
package dli.app.wowbwow;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import dli.actor.bonus.UserBonusRequest;
import dli.actor.msg.MsgCardRequest;
import dli.actor.trash.TrashClearRequest;
import dli.actor.user.SqliteAccountRequest;
import dli.app.exchange.AdExchangeActivity;
import dli.app.exchange.AdTaskActivity;
import dli.app.exchange.ExchangeDetailActivity;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.tool.DefineCode;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.adapter.MsgCardAdapter;
import dli.app.wowbwow.extend.MyDialog;
import dli.controller.IExcerpt;
import dli.model.AccountsData;
import dli.model.DrupalServiceState;
import dli.model.DrupalUserData;
import dli.model.FamilyData;
import dli.model.MsgWallData;
import dli.model.QuestionnaireData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavoriteActivity extends BaseActivity implements IExcerpt {
	private ProgressBar loading;
	private CustomActionBar csActionBar;
	private View retry;
	private MsgCardAdapter adapter;
	private ProgressBar loadmore_load;
	private IOperationData op;
	private JSONObject user;
	private MyDialog dialog;
	/**
	 * Set by refresh so that the next loadStop scrolls back to the first row; loadStop clears it
	 * again.
	 */
	private boolean upSelection;
	private boolean isGroupListLoad = false;
	private boolean toDay = false;
	private boolean goParentShareLoad = false;
	private Intent parentShareAddIntent;
	/**
	 * While true, reaching the bottom sends no page request. It is set when a page request goes
	 * out or the whole list has loaded, and cleared by progress callbacks, refresh and swipe.
	 */
	private boolean scrollbottomFlag = false;
	private ListView msgList = null;
	/**
	 * Marks a swipe refresh in progress, so only then does loadStop re-enable the list and stop
	 * the swipe spinner.
	 */
	private boolean refreshFlag = false;
	private SwipeRefreshLayout laySwipe;
	private Intent questionnaireIntent;
	private Intent tapeIntent;
	private int gid;
	/**
	 * Sent in every favorite request. It stays 0 until it is taken from the user data when bonus
	 * display is on, on login with the bonus flag, or from the account in use after a user error.
	 */
	private int uid;

	@Override
	public void onCreate() {
		setContentView(R.layout.activity_favorite_wall);
		csActionBar = new CustomActionBar(getApplicationContext(), this);
		csActionBar.setTitle(getString(R.string.my_favorite));
		int[] resIcons = { R.drawable.ic_refresh };
		int[] resStrs = { R.string.menu_refresh };
		csActionBar.setMenus(resIcons, resStrs);
		// The refresh icon is found by its label string, so resStrs must keep
		// R.string.menu_refresh for setMenuClickListener to attach the listener.
		setMenuClickListener(csActionBar.getMenus());
		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		csActionBar.getBackLayout().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The keyboard is hidden only when a view has focus, because the window
						// token comes from that focused view.
						if (MyFavoriteActivity.this.getCurrentFocus() != null) {
							InputMethodManager im = (InputMethodManager) MyFavoriteActivity.this
									.getSystemService("input_method");
							im.hideSoftInputFromWindow(
									MyFavoriteActivity.this.getCurrentFocus()
											.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
						finish();
						overridePendingTransition(R.anim.push_right_in,
								R.anim.push_right_out);
					}
				});
		msgList = (ListView) findViewById(R.id.msgWallList);
		loading = (ProgressBar) findViewById(R.id.loading);
		retry = findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spinner is shown first; refresh then reloads, or only shows a toast while op
				// is still unset.
				loadStart();
				refresh();
			}
		});
		// Creates the adapter and footer before any listener can deliver data; loadStart then
		// shows the main spinner until the first load ends.
		initMsgWall();
		loadStart();
		laySwipe = (SwipeRefreshLayout) findViewById(R.id.laySwipe);
		laySwipe.setOnRefreshListener(onSwipeToRefresh);
		laySwipe.setColorSchemeResources(R.color.holo_red_light,
				R.color.holo_blue_light, R.color.holo_green_light,
				R.color.holo_orange_light);
		questionnaireIntent = new Intent();
		questionnaireIntent.setClass(this, Questionnaire.class);
		tapeIntent = new Intent();
		tapeIntent.setClass(this, TapeActivity.class);
		parentShareAddIntent = new Intent();
		parentShareAddIntent.setClass(this, ParentShareAddActivity.class);
		// Registers this activity with Singleton as an IExcerpt; setOperationData, marked as
		// called by the singleton, is where op is set.
		Singleton.addExcerpt(this, this);
	}

	/**
	 * Adds or removes all five data listeners as a group, on resume, on pause and when op arrives,
	 * so no callbacks are registered while the screen is paused.
	 */
	private void updateListeners(boolean turnOn) {
		if (turnOn) {
			Singleton.addListener(this, servListener);
			Singleton.addListener(this, userListener);
			Singleton.addListener(this, msgCardListener);
			Singleton.addListener(this, questionnaireListener);
			Singleton.addListener(this, familyListener);
		} else {
			Singleton.removeListener(this, servListener);
			Singleton.removeListener(this, userListener);
			Singleton.removeListener(this, msgCardListener);
			Singleton.removeListener(this, questionnaireListener);
			Singleton.removeListener(this, familyListener);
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
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// call by singleton
	@Override
	public void setOperationData(IOperationData data) {
		op = data;
		// The listeners are registered here as well as in onResume, so that responses to the
		// request sent below are heard.
		updateListeners(true);
		if (DrupalUserData.hasData(op))
			user = DrupalUserData.getData(op).getUserData();
		if (user != null) {
			// The first favorite page is requested only when a user is known, with isReset true.
			op.executeAction(getMsgCardRequest(true));
			if (DrupalUserData.getData(op).showBonus()) {
				// This runs after the request above was built, so that request carries the uid
				// from before, 0 at first.
				uid = DrupalUserData.getData(op).getUid();
			}
		}
		if (MsgWallData.hasData(op)) {
			// The adapter gets op only once message-wall data exists.
			adapter.setOperationData(op);
			op.executeAction(new TrashClearRequest(1, "Android/data/dli.app.wowbwow/cache"));
		}
	}

	private void initMsgWall() {
		adapter = new MsgCardAdapter(this, new JSONArray(),
				"MyFavoriteActivity"); // create empty listview
		adapter.setActivity(this);
		// The footer check stops a second call from adding another load-more row.
		if (msgList.getFooterViewsCount() < 1) { // set line at list bottom
			View foot = LayoutInflater.from(this).inflate(
					R.layout.loadmore, null);
			msgList.addFooterView(foot);
			// loadmore_load is assigned only here, so it stays null when a footer already existed;
			// loadStop checks for that.
			loadmore_load = (ProgressBar) foot.findViewById(R.id.loadmore_load);
		}
		setListAdapter(adapter);

		// load more when scrolled to the bottom
		msgList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Acts only when scrolling stops and no page request is pending. getCount includes
				// the footer, so with 10 cards plus the footer the count is 11, and the check
				// fires when position 10, the footer, is the last visible row.
				if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
						&& (!scrollbottomFlag)) {
					// 判斷滾動到地步
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						msgList.setClickable(false);
						loadmore_load.setVisibility(View.VISIBLE);
						scrollbottomFlag = true;
						// isReset false is used for load-more, unlike refresh and login, which
						// pass true.
						op.executeAction(getMsgCardRequest(false));
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Swipe-to-refresh is enabled only while the first row is at the top, so pulling
				// down mid-list scrolls instead of refreshing.
				if (firstVisibleItem == 0) {
					if (laySwipe != null) {
						laySwipe.setEnabled(true);
					}
				} else if (laySwipe != null) {
					laySwipe.setEnabled(false);
				}
			}
		});
	}

	private MsgCardRequest getMsgCardRequest(boolean isReset) {
		// Every load uses the favorite action, the current uid and the fixed 0L and null
		// arguments; only isReset varies between calls.
		return new MsgCardRequest(MsgCardRequest.ACTION_LOAD_MY_FAVORITE, uid, 0L, null, isReset);
	}

	private void loadStart() {
		if (msgList != null)
			msgList.setClickable(false);
		if (retry != null)
			retry.setVisibility(View.GONE);
		if (loading != null)
			loading.setVisibility(View.VISIBLE);
		// The empty view is hidden so it does not show beside the spinner during a load.
		if (msgList.getEmptyView() != null)
			msgList.getEmptyView().setVisibility(View.GONE);
	}

	private void loadStop() {
		if (msgList != null)
			msgList.setClickable(true);
		if (loading != null)
			loading.setVisibility(View.GONE);
		if (loadmore_load != null) {
			loadmore_load.setVisibility(View.GONE);
		}
		// Jumps to the top only after refresh has set upSelection, so a load-more keeps its scroll
		// position.
		if (upSelection) {
			msgList.setSelection(0);
			upSelection = false;
		}
		if (refreshFlag) {
			refreshFlag = false;
			msgList.setEnabled(true);
			laySwipe.setRefreshing(false);
		}
	}

	public static boolean isToday(long when) {
		// The same Time object is reused, so the year, month and day of when are copied out before
		// it is set to the current time. Comparison uses the device's time zone, so 23:59 one day
		// and 00:01 the next give false.
		android.text.format.Time time = new android.text.format.Time();
		time.set(when);

		int thenYear = time.year;
		int thenMonth = time.month;
		int thenMonthDay = time.monthDay;

		time.set(System.currentTimeMillis());
		return (thenYear == time.year) && (thenMonth == time.month)
				&& (thenMonthDay == time.monthDay);
	}

	public void refresh() {
		if (op == null) {
			ImageToast.makeNormal(this.getApplicationContext() , R.string.loading);

		} else {
			// user is fetched here if it was still null when op arrived.
			if (user == null) {
				user = DrupalUserData.getData(op).getUserData();
			}
			// Reloads only when both message-wall data and a user exist; otherwise
			// Singleton.restart is called instead.
			if (MsgWallData.hasData(op) && user != null) {
				loadStart();
				upSelection = true;
				scrollbottomFlag = false;
				op.executeAction(getMsgCardRequest(true));
			} else {
				Singleton.restart();
			}
		}
	}

	protected void setListAdapter(ListAdapter adapter) {
		msgList.setOnItemClickListener(mOnClickListener);
		msgList.setAdapter(adapter);
	}

	// login listener
	private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {
		@Override
		public void onUserLogin(boolean login) {
			// On login the first page is requested and the list is cleared. View changes go
			// through runOnUiThread.
			if (login) {
				if (op != null) {
					op.executeAction(getMsgCardRequest(true));
					if (adapter != null) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								adapter.updateList(new JSONArray());
								loadStart();
							}
						});
					}
				}
				// Bonus data is fetched only when the build flag is on. This uses op, so it is
				// skipped while op is null.
				if (DefineCode.showBonus && op != null) {
					uid = DrupalUserData.getData(op).getUid();
					op.executeAction(new UserBonusRequest(uid));
				}
			}
		}

		@Override
		public void onUserLoad() {

		}

		@Override
		public void onNetError(String msg) {
			// Shows the error, offers retry and ends the loading state.
			showDialog(msg);
			retry.setVisibility(View.VISIBLE);
			loadStop();
		}

		@Override
		public void onUserError(String msg) {
			// Scans the saved accounts for the one in use; uid changes only when that account's
			// uid matches, otherwise it keeps its previous value.
			JSONArray acs = AccountsData.getData(op).getAccounts();
			for (int i = 0; i < acs.length(); i++) {
				if (AccountsData.getData(op).getInUse() == acs
						.optJSONObject(i).optInt("uid")) {
					uid = AccountsData.getData(op).getInUse();
				}
			}
			// A SQLite account request is sent only for a positive uid; at 0 nothing is sent.
			if (uid > 0) {
				op.executeAction(new SqliteAccountRequest(uid));
			}
			ImageToast.makeError(MyFavoriteActivity.this, msg);
		}

	};

	// service listener
	private DrupalServiceState.ServiceListener servListener = new DrupalServiceState.ServiceListener() {
		@Override
		public void onConnect(boolean result) {
			// Only a failed connection is handled here.
			if (!result) {
				ImageToast.makeWarring(MyFavoriteActivity.this,
						getString(R.string.err_connect_error));
				loadStop();
				retry.setVisibility(View.VISIBLE);
			}
		}
	};

	private QuestionnaireData.QuestionnaireListener questionnaireListener = new QuestionnaireData.QuestionnaireListener() {

		@Override
		public void onQuestionnaireDataLoaded(boolean isLoaded) {

		}
	};

	private FamilyData.FamilyListener familyListener = new FamilyData.FamilyListener() {

		@Override
		public void getChilds(boolean isSuccess) {

		}

		@Override
		public void getGroups(boolean isSuccess) {
			// Records that groups were loaded and clears the parent-share flag; neither change
			// touches the view.
			if (isSuccess) {
				if (FamilyData.getData(op).getGroups() != null
						&& !isGroupListLoad) {
					isGroupListLoad = true;
				}
				if (goParentShareLoad) {
					goParentShareLoad = false;
				}
			}
		}

		@Override
		public void familyError(String msg) {
			showDialog(msg);
		}

		@Override
		public void onNetError(String msg) {
		}

	};

	// create popup dialog
	private void showDialog(String msg) {
		// The dialog is built once, on first use, with that message and a confirm button that only
		// closes it. Later calls reshow the same dialog without changing its text.
		if (dialog == null && this != null) {
			dialog = new MyDialog(this);
			dialog.setMessage(msg);
			dialog.setButton(
					android.content.DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.confirm),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// nothing
						}
					});
		}
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}

	private MsgWallData.MsgWallListener msgCardListener = new MsgWallData.MsgWallListener() {
		@Override
		public void onFilterUpdate(int id) {
			if (adapter != null)
				adapter.updateList(MsgWallData.getData(op).getFilterList());
		}

		@Override
		public void onFilterListLoaded(boolean pager) {
			// Whole list loaded: the adapter and spinners update on the UI thread, and an empty
			// list installs the empty view.
			if (adapter != null
					&& MsgWallData.getData(op).getFilterList() != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.updateList(MsgWallData.getData(op)
								.getFilterList());
						loadStop();
					}
				});
				if (MsgWallData.getData(op).getFilterList().length() <= 0)
				{
					msgList.setEmptyView(findViewById(R.id.empty));
					msgList.setVisibility(View.VISIBLE);
				}
				// Stops further bottom-scroll page requests, since the list is complete.
				scrollbottomFlag = true;
			}
		}

		@Override
		public void onFilterListProgress(int count, int total) {
			if (adapter != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.updateList(MsgWallData.getData(op)
								.getFilterList());
						loadStop();
					}
				});
				// A partial page arrived, so clearing the flag lets the next bottom scroll request
				// more.
				scrollbottomFlag = false;
			}
		}

		@Override
		public void onCardLike(boolean isLike, int pos) {
			// Like, favorite and unfavorite all redraw from the current filter list and end the
			// loading state.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.updateList(MsgWallData
							.getData(op).getFilterList());
					loadStop();
				}
			});
		}

		@Override
		public void onFavorite() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.updateList(MsgWallData.getData(op)
							.getFilterList());
					loadStop();
				}
			});
		}

		@Override
		public void onUnFavorite() {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.updateList(MsgWallData.getData(op)
							.getFilterList());
					loadStop();
				}
			});
		}

		@Override
		public void onError(String msg) {
			ImageToast.makeNormal(getApplicationContext(), msg);
			loadStop();
			retry.setVisibility(View.VISIBLE);
		}

		@Override
		public void onNetError(String msg) {
			showDialog(msg);
			// Shows the error and passes null to the adapter in place of a list.
			adapter.updateList(null);
		}
	};

	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			final JSONObject msgData = (JSONObject) adapter.getItem(position);
			if (msgData != null) {
				try {
					// Any type other than the two cases below opens card detail. A missing type or
					// data field throws JSONException, which is caught below, so nothing opens.
					switch (msgData.getInt("type")) {
					case 305: // questionnaire card
						int qid = Integer.parseInt(msgData
								.getJSONObject("data").getString("questionnaire_id"));
						int status = Integer.parseInt(msgData
								.getJSONObject("data").getString("status"));
						boolean isOpened = msgData.getJSONObject("data")
								.optBoolean("isOpened");
						questionnaireIntent.putExtra("assign_uid",
								msgData.optInt("assign_uid"));
						questionnaireIntent.putExtra("isOpened", isOpened);
						questionnaireIntent.putExtra("status", status);
						questionnaireIntent.putExtra("qid", qid);
						// title and ad_id are added only for ad rows, on the reused
						// questionnaireIntent.
						if (adapter.isAD(position)) {
							questionnaireIntent.putExtra("title",
									msgData.optString("title"));
							questionnaireIntent.putExtra("ad_id",
									msgData.optInt("ad_id"));
						}
						startActivityForResult(questionnaireIntent, 0);
						MyFavoriteActivity.this.overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
						break;
					case 400: // tape card
						tapeIntent.putExtra("msgID", msgData.optInt("id"));
						tapeIntent.putExtra("assign_uid",
								msgData.optInt("assign_uid"));
						tapeIntent.putExtra("assign_name",
								msgData.optString("assign_name"));
						tapeIntent.putExtra("fromMain", true);
						JSONObject tapeData = msgData.optJSONObject("data");
						// replyState and signed are added only when the card has a data object.
						if (tapeData != null) {
							tapeIntent.putExtra("replyState", msgData
									.optJSONObject("data")
									.optInt("reply_state"));
							tapeIntent.putExtra("signed", msgData
									.optJSONObject("data").optInt("signed"));
						}
						startActivityForResult(tapeIntent, 0);
						MyFavoriteActivity.this.overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
						break;

					default:
						toCardDetail(position, false);
						break;

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	public void toCardDetail(int pos, boolean clickComment) {
		Intent detailIntent = new Intent();
		detailIntent.setClass(this, CardDetailActivity.class);
		// Only the position and flags are passed, not the card JSON.
		detailIntent.putExtra("fromFavorite", true);
		detailIntent.putExtra("pos", pos);
		detailIntent.putExtra("communityName", getString(R.string.my_favorite));
		detailIntent.putExtra("clickComment", clickComment);
		MyFavoriteActivity.this.startActivityForResult(detailIntent, 0);
		MyFavoriteActivity.this.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// refreshFlag makes loadStop stop the swipe spinner and re-enable the list, which
			// stays disabled until then.
			refreshFlag = true;
			laySwipe.setRefreshing(true);
			msgList.setEnabled(false);
			scrollbottomFlag = false;
			refresh();
		}
	};

	public void adLink(String url) {
		try {
			URI uri = new URI(url);
			// Each path segment is checked: "exchange" or "task" sets the kind, and any numeric
			// segment becomes id, the last one winning. For /exchange/12 the exchange detail opens
			// with pid 12, /task opens the task list, and a negative id such as -3 opens nothing.
			String[] paths = uri.getPath().split("/");
			boolean exchange = false;
			boolean bonusTask = false;
			int id = 0;
			for (String path : paths) {
				if (path.equals("exchange")) {
					exchange = true;
				} else if (path.equals("task")) {
					bonusTask = true;
				} else {
					// Non-numeric segments, including the empty one before the leading slash, are
					// skipped.
					try {
						id = Integer.parseInt(path);
					} catch (Exception e) {

					}
				}
			}
			// exchange is tested first, so a path containing both keywords opens an exchange
			// screen.
			if (exchange && id > 0) {
				Intent intent = new Intent();
				intent.putExtra("pid", id);
				intent.setClass(this, ExchangeDetailActivity.class);
				this.startActivityForResult(intent, 0);
				MyFavoriteActivity.this.overridePendingTransition(
						R.anim.push_left_in, R.anim.push_left_out);
			} else if (exchange && id == 0) {
				Intent intent = new Intent();
				intent.setClass(this, AdExchangeActivity.class);
				this.startActivityForResult(intent, 0);
				MyFavoriteActivity.this.overridePendingTransition(
						R.anim.push_left_in, R.anim.push_left_out);
			} else if (bonusTask && id > 0) {
				Intent intent = new Intent();
				intent.setClass(this, TaskDetailActivity.class);
				intent.putExtra("taskID", id);
				this.startActivityForResult(intent, 0);
				MyFavoriteActivity.this.overridePendingTransition(
						R.anim.push_left_in, R.anim.push_left_out);
			} else if (bonusTask && id == 0) {
				Intent intent = new Intent();
				intent.setClass(this, AdTaskActivity.class);
				this.startActivityForResult(intent, 0);
				MyFavoriteActivity.this.overridePendingTransition(
						R.anim.push_left_in, R.anim.push_left_out);
			}
		} catch (Exception e) {
			// A malformed URL, or one without a path such as an opaque URI, ends here and nothing
			// opens.
			e.printStackTrace();
		}
	}

	public void listEmpty(boolean isEmpty) {
		// Toggles the same empty view that onFilterListLoaded installs on the list.
		if (isEmpty)
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.empty).setVisibility(View.GONE);
	}

	private void setMenuClickListener(ArrayList<HashMap<String, ImageView>> menuArray) {
		if (menuArray != null) {
			for (int i = 0; i < menuArray.size(); i++) {
				HashMap<String, ImageView> menu = menuArray.get(i);
				// Each menu map is keyed by its label string, and only the refresh entry gets a
				// listener.
				if (menu.containsKey(getString(R.string.menu_refresh))) {
					ImageView icon = menu.get(getString(R.string.menu_refresh));
					icon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							refresh();
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every start here uses request code 0, so only resultCode decides. RESULT_OK, 104, 105
		// and 112 reload from the server, while 114 only redraws the adapter from the list already
		// held.
		switch (resultCode) {
		case RESULT_OK:
		case 104:
		case 105:
		case 112:
			refresh();
			break;
		case 114:
			adapter.updateList(MsgWallData
					.getData(op).getFilterList());
			break;
		}
	}

}
