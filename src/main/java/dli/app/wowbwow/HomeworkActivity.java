/*
 * Shows a list of message cards drawn from shared operation data, filtered to type "400" and to a
 * state code picked with a radio group, and opens a detail screen when a card is tapped. Requests
 * go out through getMsgRequest, which builds a MsgRequest and hands it to op. Results come back
 * through the MsgWallData listener, whose callbacks push the filter list into the adapter and hide
 * the progress bars. The op field stays null until setOperationData is called, so retry, refresh
 * and result handling check it before requesting. Listeners are attached in onResume and
 * setOperationData and removed in onPause, and scrolling to the bottom of the list requests the
 * next page.
 */
package dli.app.wowbwow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import dli.actor.group.GroupsRequest;
import dli.actor.msg.MsgRequest;
import dli.actor.push.msg.PushMsgcheckRequest;
import dli.actor.trash.TrashClearRequest;
import dli.app.exchange.AdExchangeActivity;
import dli.app.exchange.AdTaskActivity;
import dli.app.exchange.ExchangeDetailActivity;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.adapter.MsgCardAdapter;
import dli.controller.IExcerpt;
import dli.model.AccountsData;
import dli.model.DrupalServiceState;
import dli.model.DrupalUserData;
import dli.model.MsgWallData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkActivity extends BaseActivity implements IExcerpt {

	/**
	 * Its checked button picks the state code sent with every filter request, and changing it
	 * reloads the list from the first page.
	 */
	private RadioGroup stateRg;

	private TextView empty;

	/**
	 * loading covers a full reload, while loadmore_load sits in the list footer and shows while a
	 * next page is pending; loadStop hides both.
	 */
	public ProgressBar loading, loadmore_load;

	/**
	 * tapeIntent is built once and reused by toDetail, so extras put for one card stay on it for
	 * the next tap unless that card overwrites them.
	 */
	private Intent tapeIntent, parentShareAddIntent;

	private CustomActionBar csActionBar;

	/**
	 * Built by showDialog on first use and reused for later errors.
	 */
	private AlertDialog dialog;

	/**
	 * User record taken from DrupalUserData; setOperationData and onUserLoad only start a request
	 * once it is non-null.
	 */
	private JSONObject user;

	/**
	 * upSelection makes the next loadStop jump back to the first row. scrollbottomFlag, when true,
	 * stops the scroll listener from asking for another page; it is set when a page request starts
	 * and in onFilterListLoaded, and cleared by onFilterListProgress and refresh.
	 */
	private boolean upSelection, scrollbottomFlag = false;

	private MsgCardAdapter adapter;

	/**
	 * Shared operation data received through setOperationData; every request and data lookup goes
	 * through it.
	 */
	private IOperationData op;

	/**
	 * Filled by getListView on its first call, which also attaches the item click listener.
	 */
	private ListView msgList = null;

	private View retry;
	private RadioButton undoRb, doneRb, feedbackRb, signedRb;

	@Override
	protected void onCreate() {
		setContentView(R.layout.activity_msg_list_homework);
		// Result code 101 is returned to the caller by default and set again when a child screen
		// reports RESULT_OK.
		setResult(101);
		csActionBar = new CustomActionBar(getApplicationContext(), this);
		csActionBar.setTitle(getString(R.string.rec));
		int[] resIcons = { R.drawable.ic_refresh };
		int[] resStrs = { R.string.menu_refresh };
		// The refresh entry is keyed by the R.string.menu_refresh text, which setMenuClickListener
		// later looks up in each menu map.
		csActionBar.setMenus(resIcons, resStrs);
		setMenuClickListener(csActionBar.getMenus());
		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());
		// ActionBar.DISPLAY_SHOW_CUSTOM
		getSupportActionBar().setDisplayOptions(16);

		empty = (TextView) findViewById(R.id.empty);
		loading = (ProgressBar) findViewById(R.id.loading);
		retry = findViewById(R.id.retry);

		stateRg = (RadioGroup) findViewById(R.id.stateRg);
		undoRb = (RadioButton) findViewById(R.id.undoBtn);
		// All four buttons share changeRbListener, which only recolours text; the reload itself is
		// driven by the group listener.
		undoRb.setOnCheckedChangeListener(changeRbListener);
		doneRb = (RadioButton) findViewById(R.id.doneBtn);
		doneRb.setOnCheckedChangeListener(changeRbListener);
		feedbackRb = (RadioButton) findViewById(R.id.feedbackBtn);
		feedbackRb.setOnCheckedChangeListener(changeRbListener);
		signedRb = (RadioButton) findViewById(R.id.signedkBtn);
		signedRb.setOnCheckedChangeListener(changeRbListener);
		stateRg.setOnCheckedChangeListener(changeRgListener);

		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadStart();
				retry.setVisibility(View.GONE);
				// Without op only a loading toast appears; with a ready filter the list reloads
				// from page one; otherwise Singleton.restart is asked to rebuild the shared data.
				if (op == null) {
					ImageToast.makeNormal(getApplicationContext(),
							R.string.loading);
				} else if (MsgWallData.hasData(op)
						&& MsgWallData.getData(op).isFilterReady()) {
					getMsgRequest(true);
				} else {
					Singleton.restart();
				}
			}
		});

		// initMsgWall creates the adapter and the footer progress bar that the listener callbacks
		// and loadStop use.
		initMsgWall();
		loadStart();
		parentShareAddIntent = new Intent();
		parentShareAddIntent.setClass(this, ParentShareAddActivity.class);

		tapeIntent = new Intent();
		tapeIntent.setClass(this, TapeActivity.class);

		// Registers this activity as an IExcerpt with Singleton; op remains null until
		// setOperationData is called.
		Singleton.addExcerpt(this, this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Adds or removes the same four listeners, keeping onResume and onPause symmetric.
	 */
	private void updateListeners(boolean turnOn) {
		if (turnOn) {
			Singleton.addListener(this, servListener);
			Singleton.addListener(this, accountsListener);
			Singleton.addListener(this, msgListener);
			Singleton.addListener(this, userListener);
		} else {
			Singleton.removeListener(this, servListener);
			Singleton.removeListener(this, accountsListener);
			Singleton.removeListener(this, msgListener);
			Singleton.removeListener(this, userListener);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		updateListeners(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateListeners(true);
	}

	private MsgWallData.MsgWallListener msgListener = new MsgWallData.MsgWallListener() {

		@Override
		public void onFilterUpdate(int count) {
			// Each callback re-reads the filter list from op and passes it to the adapter through
			// updateList.
			if (adapter != null) {
				adapter.updateList(MsgWallData.getData(op).getFilterList());
			}
		}

		@Override
		public void onFilterListLoaded(boolean noMore) {
			if (adapter != null
					&& MsgWallData.getData(op).getFilterList() != null) {
				adapter.updateList(MsgWallData.getData(op).getFilterList());
				loadStop();
				// An empty result installs the empty view, whose text getHomeworkStateCode set for
				// the current state.
				if (MsgWallData.getData(op).getFilterList().length() <= 0) {
					getListView().setEmptyView(findViewById(R.id.empty));
				}
				// Blocks further next-page requests from the scroll listener until a progress
				// callback clears the flag.
				scrollbottomFlag = true;
			}
		}

		@Override
		public void onCardLike(boolean like, int uid) {
			adapter.updateList(MsgWallData.getData(op).getFilterList());
		}

		@Override
		public void onFavorite() {
			adapter.updateList(MsgWallData.getData(op).getFilterList());
		}

		@Override
		public void onUnFavorite() {
			adapter.updateList(MsgWallData.getData(op).getFilterList());
		}

		@Override
		public void onFilterListProgress(int nid, int current) {
			// Clearing scrollbottomFlag here lets a later scroll to the bottom ask for the
			// following page.
			if (adapter != null) {
				adapter.updateList(MsgWallData.getData(op).getFilterList());
				loadStop();
				scrollbottomFlag = false;
			}
		}

		@Override
		public void onNetError(String error) {
			showDialog(error);
			retry.setVisibility(View.VISIBLE);
		}

		@Override
		public void onFilterListError(String error) {
			// Showing retry lets the user resend the request after the error.
			ImageToast.makeError(HomeworkActivity.this, error);
			loadStop();
			retry.setVisibility(View.VISIBLE);
		}
	};

	private DrupalServiceState.ServiceListener servListener = new DrupalServiceState.ServiceListener() {

		@Override
		public void onConnect(boolean connected) {
			if (!connected) {
				ImageToast.makeWarring(HomeworkActivity.this,
						getString(R.string.err_connect_error));
				loadStop();
				retry.setVisibility(View.VISIBLE);

				// The retry view's first child must be a TextView; it gets the connection error
				// text so the retry area explains the failure.
				if (((LinearLayout) retry) != null
						&& ((LinearLayout) retry).getChildCount() > 0) {
					((TextView) ((LinearLayout) retry).getChildAt(0))
							.setText(getString(R.string.err_connect_error));
				}
			}
		}
	};

	private AccountsData.AccountsListener accountsListener = new AccountsData.AccountsListener() {

		@Override
		public void onAccountsLoad() {
			if (AccountsData.getData(op).getAccounts().length() <= 0
					&& AccountsData.getData(op).getInUse() < 0) {
			}
		}

		@Override
		public void onAccountInUse(int inUse) {
			AccountsData.getData(op).getInUseData();

		}
	};

	private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {

		@Override
		public void onUserLogin(boolean available) {
			// A successful login with op present reloads the list from the first page.
			if (available && op != null) {
				getMsgRequest(true);
			}
		}

		@Override
		public void onUserLoad() {
			// user is refreshed from op when it is available; once a user is known, the list
			// reloads and a PushMsgcheckRequest and a GroupsRequest also go out through op.
			if (op != null && DrupalUserData.hasData(op)) {
				user = DrupalUserData.getData(op).getUserData();
			}
			if (user != null) {
				getMsgRequest(true);

				op.executeAction(new PushMsgcheckRequest(0));

				try {
					op.executeAction(new GroupsRequest(new JSONArray("[班級]"),
							new JSONArray("[學生]")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onNetError(String error) {
			showDialog(error);
			retry.setVisibility(View.VISIBLE);
			loadStop();
		}
	};

	@Override
	public void setOperationData(IOperationData operation) {
		// Listeners are registered here as well as in onResume, then the first load starts when a
		// user record is known.
		op = operation;
		updateListeners(true);
		if (DrupalUserData.hasData(op)) {
			user = DrupalUserData.getData(op).getUserData();
		}
		if (user != null) {
			getMsgRequest(true);
		}
		if (MsgWallData.hasData(op)) {
			// adapter was created in onCreate by initMsgWall, so this relies on onCreate having
			// run; a TrashClearRequest for the cache path follows.
			adapter.setOperationData(op);

			op.executeAction(new TrashClearRequest(1,
					"Android/data/dli.app.wowbwow/cache"));
		}

		if (AccountsData.hasData(op)
				&& AccountsData.getData(op).isReady()
				&& AccountsData.getData(op).getAccounts().length() > 0)
			AccountsData.getData(op).getInUseData();

	}

	private RadioGroup.OnCheckedChangeListener changeRgListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup radiogroup, int tap) {
			// Any state change shows the loading bar, marks the list to return to its top, and
			// reloads page one once message data exists.
			loadStart();
			upSelection = true;
			if (MsgWallData.hasData(op))
				getMsgRequest(true);
		}
	};

	private CompoundButton.OnCheckedChangeListener changeRbListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonview, boolean tap) {
			// tap is the new checked state: checked buttons get white text, unchecked ones the
			// actionBar colour.
			if (tap)
				buttonview.setTextColor(getResources().getColor(R.color.white));
			else
				buttonview.setTextColor(getResources().getColor(
						R.color.actionBar));
		}
	};

	private void initMsgWall() {
		adapter = new MsgCardAdapter(this, new JSONArray(),
				"HomeworkActivity");
		adapter.setActivity(this);
		// The footer is added only when none exists, so a second call does not stack footers.
		if (getListView().getFooterViewsCount() < 1) {
			getListView().addFooterView(
					LayoutInflater.from(this).inflate(R.layout.loadmore, null));
			loadmore_load = (ProgressBar) findViewById(R.id.loadmore_load);
		}

		setListAdapter(adapter);

		getListView().setEmptyView(findViewById(R.id.empty));
		// load the next page once the list is scrolled to the bottom
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// scrollState 0 is SCROLL_STATE_IDLE, so the check runs once scrolling stops.
				// getCount includes the footer row, so with 20 cards the count is 21 and the last
				// visible position must be 20, meaning the footer is on screen.
				if (scrollState == 0 && !scrollbottomFlag) {
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						loadmore_load.setVisibility(View.VISIBLE);
						scrollbottomFlag = true;
						getMsgRequest(false);
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	private String getHomeworkStateCode() {
		// Maps the checked button to state codes "1" to "4" and, as a side effect, sets the empty
		// view's text for that state; with no button checked it returns null and leaves the text
		// unchanged.
		String state = null;

		if ((stateRg.getCheckedRadioButtonId()) == undoRb.getId()) {
			empty.setText(getString(R.string.empty_tape1));
			state = "1";
		} // 未回覆
		else if (stateRg.getCheckedRadioButtonId() == doneRb.getId()) {
			empty.setText(getString(R.string.empty_tape2));
			state = "2";
		} // 已填寫
		else if (stateRg.getCheckedRadioButtonId() == feedbackRb.getId()) {
			empty.setText(getString(R.string.empty_tape3));
			state = "3";
		} // 已回覆
		else if (stateRg.getCheckedRadioButtonId() == signedRb.getId()) {
			empty.setText(getString(R.string.empty_tape4));
			state = "4";
		} // 已簽名

		return state;
	}

	private void loadStart() {
		loading.setVisibility(View.VISIBLE);
	}

	private void loadStop() {
		loading.setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);
		loadmore_load.setVisibility(View.GONE);
		// Only a fresh load sets upSelection, so the jump to the first row happens once and the
		// flag is cleared.
		if (upSelection) {
			getListView().setSelection(0);
			upSelection = false;
		}
	}

	/**
	 * Check if a time is today
	 * 
	 * @param when
	 *            The time in millis
	 * @return true if the time represents today
	 */
	public static boolean isToday(long when) {
		// Compares year, month and day in the default time zone, e.g. 23:59 on one day and 00:01
		// the next differ in monthDay and give false.
		Time time = new Time();
		time.set(when);

		int thenYear = time.year;
		int thenMonth = time.month;
		int thenMonthDay = time.monthDay;

		time.set(System.currentTimeMillis());
		return (thenYear == time.year) && (thenMonth == time.month)
				&& (thenMonthDay == time.monthDay);
	}

	/**
	 * Looks up the list by android.R.id.list once and caches it, so every caller shares the same
	 * view and click listener.
	 */
	protected ListView getListView() {
		if (msgList == null) {
			msgList = (ListView) findViewById(android.R.id.list);
			msgList.setOnItemClickListener(mOnClickListener);
		}
		return msgList;
	}

	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			JSONObject msgData = (JSONObject) adapter.getItem(position);
			if (msgData != null) {
				try {
					// Cards of type 400 open TapeActivity through toDetail, and every other type
					// opens CardDetailActivity with the card's position; a card with no type field
					// throws JSONException and nothing opens.
					switch (msgData.getInt("type")) {
					case 400:
						toDetail(position);
						break;
					default:
						Intent cardtDetailActivity = new Intent();
						cardtDetailActivity.setClass(HomeworkActivity.this,
								CardDetailActivity.class);
						cardtDetailActivity.putExtra("pos", position);
						cardtDetailActivity.putExtra("fromFavorite", true);
						// The launching intent must carry extras here; communityName is forwarded
						// only when it was given.
						if (getIntent().getExtras().getString("communityName") != null)
							cardtDetailActivity.putExtra(
									"communityName",
									getIntent().getExtras().getString(
											"communityName"));

						HomeworkActivity.this.startActivityForResult(
								cardtDetailActivity, 0);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

	};

	public void toDetail(int pos) {
		JSONObject msgData = (JSONObject) adapter.getItem(pos);
		// optInt and optString give 0 or an empty string for missing fields, and reply_state and
		// signed are put only when the card has a data object.
		tapeIntent.putExtra("msgID", msgData.optInt("id"));
		tapeIntent.putExtra("assign_uid", msgData.optInt("assign_uid"));
		tapeIntent.putExtra("assign_name", msgData.optString("assign_name"));
		JSONObject tapeData = msgData.optJSONObject("data");
		if (tapeData != null) {
			tapeIntent.putExtra("replyState",msgData.optJSONObject("data").optInt("reply_state"));
			tapeIntent.putExtra("signed", msgData.optJSONObject("data").optInt("signed"));
		}
		startActivityForResult(tapeIntent, 0);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	protected ListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();

		// Once a footer is added, ListView wraps the adapter in a HeaderViewListAdapter, so this
		// unwraps it to return the MsgCardAdapter.
		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		} else {
			return adapter;
		}
	}

	public void refresh() {
		// Without op only a toast appears; with a filter that isn't ready the shared data is
		// restarted instead; otherwise the paging flags reset and page one is requested.
		if (op == null) {
			ImageToast.makeNormal(getApplicationContext(), R.string.loading);
		} else {
			retry.setVisibility(View.GONE);
			if (!MsgWallData.hasData(op)
					|| !MsgWallData.getData(op).isFilterReady()) {
				Singleton.restart();
			} else {
				loadStart();
				upSelection = true;
				scrollbottomFlag = false;
				getMsgRequest(true);
			}
		}
	}

	private void showDialog(String msg) {
		// The dialog keeps the text from its first build; later calls reuse it and show it only
		// when it is not already showing.
		if (dialog == null) {
			dialog = new AlertDialog.Builder(this).create();
			String errorMsg = msg;
			dialog.setMessage(errorMsg);
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After any child screen returns, the adapter is refreshed from op's filter list, and
		// RESULT_OK additionally reloads the list.
		if (adapter != null && op != null)
			adapter.updateList(MsgWallData.getData(op).getFilterList());
		switch (resultCode) {
		case RESULT_OK:
			setResult(101);
			refresh();
			break;
		default:
			break;
		}
	}

	/**
	 * reset true asks for the first page and false for the next one. Any exception while building
	 * the uid list, such as missing extras, leaves ch null, and that null goes into the request as
	 * is.
	 */
	private void getMsgRequest(boolean reset) {
		JSONArray ch = new JSONArray();
		// children list passed in the launching intent
		try {
			String[] childs = this.getIntent().getExtras()
					.getStringArray("childs");
			// own uid is always included
			ch.put(DrupalUserData.getData(op).getUid());
			if (childs != null) {
				// put all childs to JSONArray
				for (int i = 0; i < childs.length; i++) {
					ch.put(childs[i]);
				}
			}
		} catch (Exception e) {
			ch = null;
		}
		JSONArray type = new JSONArray();
		type.put("400");
		MsgRequest request = new MsgRequest();
		// The type filter always holds "400", the state code comes from the checked button, and 0
		// and false are passed as fixed values.
		request.setMsgFilterRequest(getHomeworkStateCode(), 0, type, false,
				reset, ch);
		op.executeAction(request);
	}

	/**
	 * Each menu is a map from label to icon; only the entry keyed by the refresh label gets a
	 * handler that calls refresh.
	 */
	private void setMenuClickListener(ArrayList<HashMap<String, ImageView>> menus) {
		if (menus != null) {
			for (int i = 0; i < menus.size(); ++i) {
				HashMap<String, ImageView> menu = menus.get(i);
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

	public void adLink(String uri) {
		try {
			URI u = new URI(uri);

			// "exchange" or "task" among the path segments picks the target, and any numeric
			// segment becomes pid, a later number overwriting an earlier one. For "/exchange/12"
			// the segments are "", "exchange" and "12", so pid is 12 and ExchangeDetailActivity
			// opens; "/task" alone opens AdTaskActivity. When both words appear, the exchange
			// branch wins.
			String[] blocks = u.getPath().split("/");
			boolean exc = false;
			boolean bon = false;
			int pid = 0;
			for (String param : blocks) {
				if (param.equals("exchange")) {
					exc = true;
				} else if (param.equals("task")) {
					bon = true;
				} else {
					try {
						pid = Integer.parseInt(param);
					} catch (Exception e) {
					}
				}
			}
			// A negative pid matches no branch, so nothing opens, and a malformed URI is caught
			// below with the same result.
			if (exc && pid > 0) {
				Intent intent = new Intent();
				intent.putExtra("pid", pid);
				intent.setClass(this, ExchangeDetailActivity.class);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			} else if (exc && pid == 0) {
				Intent intent = new Intent();
				intent.setClass(this, AdExchangeActivity.class);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			} else if (bon && pid > 0) {
				Intent intent = new Intent();
				intent.setClass(this, TaskDetailActivity.class);
				intent.putExtra("taskID", pid);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			} else if (bon && pid == 0) {
				Intent intent = new Intent();
				intent.setClass(this, AdTaskActivity.class);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void listEmpty(boolean Empty) {
		// Shows or hides the empty view directly, apart from the ListView's own empty-view
		// handling.
		if (Empty) {
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.empty).setVisibility(View.GONE);
		}
	}
}
