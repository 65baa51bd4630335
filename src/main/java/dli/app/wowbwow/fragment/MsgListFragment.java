/*
 * Shows the message wall as a list fragment: it sends message and bonus requests through the
 * shared IOperationData and reacts to results delivered to listener objects it registers with
 * Singleton. setOperationData issues the first message request. MsgWallData callbacks then push
 * the loaded JSON list into MsgWallAdapter and hide the loading indicators. Scrolling to the
 * footer asks for the next page, guarded by scrollbottomFlag, and tapping a card opens a
 * recording, questionnaire or parent-share screen depending on its type. With DefineCode.showBonus
 * set, the list sits under a quick-return header that shows the user's bonus points and opens the
 * shop tab. setOperationData needs the adapter built in onCreateView whenever MsgWallData already
 * has data.
 */
package dli.app.wowbwow.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dli.actor.bonus.TaskRequest;
import dli.actor.bonus.UserBonusRequest;
import dli.actor.msg.MsgRequest;
import dli.actor.trash.TrashClearRequest;
import dli.actor.user.FamilyRequest;
import dli.actor.user.SqliteAccountRequest;
import dli.app.exchange.AdExchangeActivity;
import dli.app.exchange.AdTaskActivity;
import dli.app.exchange.ExchangeDetailActivity;
import dli.app.tool.DefineCode;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.IntroduceActivity;
import dli.app.wowbwow.MainTabActivity;
import dli.app.wowbwow.MemberManagerActivity;
import dli.app.wowbwow.ParentShareAddActivity;
import dli.app.wowbwow.Questionnaire;
import dli.app.wowbwow.R;
import dli.app.wowbwow.TapeActivity;
import dli.app.wowbwow.TaskDetailActivity;
import dli.app.wowbwow.adapter.MsgWallAdapter;
import dli.app.wowbwow.extend.ListViewScrollObserver;
import dli.app.wowbwow.extend.MyDialog;
import dli.app.wowbwow.extend.QuickReturnHeaderHelper;
import dli.controller.IExcerpt;
import dli.model.AccountsData;
import dli.model.DrupalServiceState;
import dli.model.DrupalUserData;
import dli.model.FamilyData;
import dli.model.MsgWallData;
import dli.model.QuestionnaireData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.net.URI;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with Singleton as an IExcerpt in onCreateView; the operation data it works on arrives
 * later through setOperationData.
 */
public class MsgListFragment extends Fragment implements IExcerpt {

	/**
	 * Stays null until setOperationData runs; most listener callbacks dereference it without a
	 * check.
	 */
	private IOperationData op = null;
	private JSONObject user = null;
	private ListView msgList = null;
	/**
	 * Card-type filter for message requests; it starts empty, and while it is empty getMsgRequest
	 * passes null instead.
	 */
	private JSONArray msgCardType = new JSONArray();
	private ProgressBar loading, loadmore_load;
	private View retry;
	private MsgWallAdapter adapter;
	/**
	 * Set by refresh so that the next loadStop scrolls the list back to the top, then cleared
	 * there.
	 */
	private boolean upSelection;
	private MyDialog dialog;
	/**
	 * Becomes true once FamilyData reports a non-null group list; until then, opening a
	 * parent-share card is deferred behind a family request.
	 */
	private boolean isGroupListLoad = false;
	/**
	 * True when the tapped parent-share card is dated before the current day, which blocks opening
	 * the share editor.
	 */
	private boolean toDay = false;
	/**
	 * Marks a parent-share navigation waiting for the group list; familyListener.getGroups resumes
	 * it.
	 */
	private boolean goParentShareLoad = false;
	/**
	 * Group of the tapped parent-share card, checked against the user's groups in
	 * toParentShareAddActivity.
	 */
	private int gid ;
	private Intent questionnaireIntent;
	private Intent tapeIntent;
	private Intent parentShareAddIntent;
	/**
	 * Blocks the load-more trigger while a page request is pending or after the final list load;
	 * onMsgListProgress and refresh clear it.
	 */
	private boolean scrollbottomFlag = false;
	private int uid;
	private View rootView;
	/**
	 * Bonus label in the quick-return header, non-null only in showBonus mode; onItemClick also
	 * uses it to decide whether positions are shifted by the header.
	 */
	private TextView qrh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = null;
		if (savedInstanceState != null) {
			// no view is built when restoring from saved state
		} else {
			// Marks a freshly built view; onResume clears it once MainTabActivity reports it has
			// initialised.
			onCreatView = true;
			if(!DefineCode.showBonus){
				rootView = inflater.inflate(R.layout.activity_msg_wall, container, false);
				msgList = (ListView) rootView.findViewById(R.id.msgWallList);
			}else{
				// Wraps the wall layout under the qrh_header layout; in this mode the helper's own
				// scroll observer replaces the plain scroll listener set in initMsgWall.
				QuickReturnHeaderHelper helper = new QuickReturnHeaderHelper(getActivity(), R.layout.activity_msg_wall, R.layout.qrh_header, R.id.msgWallList, container); 
				helper.hasBanner(true);
				rootView = helper.getContent();
				msgList = helper.getListView();
				ListViewScrollObserver test = new ListViewScrollObserver(msgList){
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						super.onScrollStateChanged(view, scrollState);
						// getCount includes the load-more footer, so this holds when the footer
						// row is on screen and the list has stopped scrolling.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !scrollbottomFlag
								&& view.getLastVisiblePosition() == view.getCount() - 1) {
							view.setClickable(false);
							loadmore_load.setVisibility(View.VISIBLE);
							// The flag is raised before sending so later idle events cannot queue
							// duplicate page requests.
							scrollbottomFlag = true;
							op.executeAction(getMsgRequest(false));
						}
					}
				};
				helper.setObserver(test);
				// In bonus mode the helper's composed view is returned instead of rootView.
				result = helper.createView();	
				
				qrh = (TextView)helper.getHeader().findViewById(R.id.qrh);
				// Shows a zero balance until updateBonus fills in the loaded value.
				qrh.setText(getResources().getString(R.string.bonus) + "0"); 
				
				RelativeLayout frame = (RelativeLayout)helper.getHeader().findViewById(R.id.frame);
				frame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						moveToShop();
					}
				});
			}
			
			loading = (ProgressBar) rootView.findViewById(R.id.loading);
			retry = rootView.findViewById(R.id.retry);

			retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry hides the retry view, shows the spinner and re-runs the full refresh
					// path.
					loadStart();
					refresh();
				}
			});
			initMsgWall();
			loadStart();

			questionnaireIntent = new Intent();
			questionnaireIntent.setClass(getActivity(), Questionnaire.class);
			tapeIntent = new Intent();
			tapeIntent.setClass(getActivity(), TapeActivity.class);
			parentShareAddIntent = new Intent();
			parentShareAddIntent.setClass(getActivity(), ParentShareAddActivity.class);
			
			Singleton.addExcerpt(getActivity(), this);
			if(!DefineCode.showBonus)
				result = rootView;
		}
		// Null when the fragment is restored from saved state; otherwise the view chosen above.
		return result;
	}

	/**
	 * Adds or removes all seven listeners together, so registration and removal stay symmetric
	 * between onResume and onPause.
	 */
	private void updateListeners(boolean turnOn) {
		if (turnOn) {
			Singleton.addListener(getActivity(), servListener);
			Singleton.addListener(getActivity(), userListener);
			Singleton.addListener(getActivity(), accountsListener);
			Singleton.addListener(getActivity(), msgListener);
			Singleton.addListener(getActivity(), questionnaireListener);
			Singleton.addListener(getActivity(), userBonusListener);
			Singleton.addListener(getActivity(), familyListener);
		} else {
			Singleton.removeListener(getActivity(), servListener);
			Singleton.removeListener(getActivity(), userListener);
			Singleton.removeListener(getActivity(), accountsListener);
			Singleton.removeListener(getActivity(), msgListener);
			Singleton.removeListener(getActivity(), questionnaireListener);
			Singleton.removeListener(getActivity(), userBonusListener);
			Singleton.removeListener(getActivity(), familyListener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the listeners here stops data callbacks from reaching this fragment while it is
		// paused.
		updateListeners(false);
	}
	
	private boolean onCreatView = false;

	@Override
	public void onResume() {
		super.onResume();
		updateListeners(true);

		if (MainTabActivity.hasInit && onCreatView) {
			onCreatView = false;
		}
	}

	/**
	 * Entry point for the operation data: registers the listeners, loads the user, requests the
	 * first page with restart set and, if the user shows bonus, requests the bonus data; it then
	 * checks the account state.
	 */
	@Override
	public void setOperationData(IOperationData data) {
		op = data;
		updateListeners(true);
		if (DrupalUserData.hasData(op))
			user = DrupalUserData.getData(op).getUserData();
		if (user != null){ 
			op.executeAction(getMsgRequest(true));
			if(DrupalUserData.getData(op).showBonus()){
				uid=DrupalUserData.getData(op).getUid();
				op.executeAction(new UserBonusRequest(uid));
				// Also asks the upcoming points (action 12) for the same uid, alongside the bonus
				// request.
				op.executeAction(new UserBonusRequest(uid, 12));
			}
		}
		if (MsgWallData.hasData(op)){
			adapter.setOperationData(op);
			// Runs only when message data already exists; the path names the app's cache directory
			// under external storage.
			op.executeAction(new TrashClearRequest(1,
					"Android/data/dli.app.wowbwow/cache"));
		}
		// Acts only once the account list is ready: with no accounts it goes to the intro screen,
		// and with accounts but none in use it opens the member manager.
		if (AccountsData.hasData(op) && AccountsData.getData(op).isReady()) {
			if(AccountsData.getData(op).getAccounts().length() <= 0)
				showLoginView();
			else{
				JSONObject account = AccountsData.getData(op).getInUseData();
				if (account == null)
					showAccountsView();
			}
		}
	}

	private void initMsgWall() {

		// The adapter starts with an empty array and is filled by the MsgWallData callbacks.
		adapter = new MsgWallAdapter(getActivity(), new JSONArray(),
				"MainActivity");
		adapter.setFragment(this);

		// The footer check keeps repeated calls from adding a second load-more row; loadmore_load
		// is assigned only when the footer is created.
		if (msgList.getFooterViewsCount() < 1) {
			View foot = LayoutInflater.from(getActivity()).inflate(
					R.layout.loadmore, null);
			msgList.addFooterView(foot);
			loadmore_load = (ProgressBar) foot.findViewById(R.id.loadmore_load);
		}

		setListAdapter(adapter);

		// Only the plain layout needs this listener; in bonus mode the ListViewScrollObserver set
		// in onCreateView runs the same load-more logic.
		if(!DefineCode.showBonus)
		msgList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && !scrollbottomFlag
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					view.setClickable(false);
					loadmore_load.setVisibility(View.VISIBLE);
					scrollbottomFlag = true;
					op.executeAction(getMsgRequest(false));
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	private void showLoginView(){
		Intent intent = new Intent();
		intent.setClass(getActivity(),IntroduceActivity.class);
		// Clears activities above the intro screen and finishes the host, so back does not return
		// to the wall.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		getActivity().finish();
	}

	private void showAccountsView() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), MemberManagerActivity.class);
		startActivity(intent);
	}

	/**
	 * Hides retry and the empty view and shows the full-page spinner; loadStop undoes the
	 * spinners.
	 */
	private void loadStart() { 
		retry.setVisibility(View.GONE);
		if(loading != null)
			loading.setVisibility(View.VISIBLE);
		if(msgList.getEmptyView() != null)
			msgList.getEmptyView().setVisibility(View.GONE);
	}

	/**
	 * Hides both spinners and, if refresh asked for it, jumps to the first row.
	 */
	private void loadStop() {
		if(loading != null)
			loading.setVisibility(View.GONE);
		loadmore_load.setVisibility(View.GONE);
		if (upSelection) {
			msgList.setSelection(0);
			upSelection = false;
		}

	}
	
	/**
	 * Compares calendar year, month and day in the device's default time zone, not elapsed time; a
	 * timestamp from 23:59 the previous day returns false even though it is only minutes old.
	 */
	public static boolean isToday(long when) { 
		Time time = new Time();
		time.set(when);

		int thenYear = time.year;
		int thenMonth = time.month;
		int thenMonthDay = time.monthDay;

		time.set(System.currentTimeMillis());
		return (thenYear == time.year)
			&& (thenMonth == time.month)
			&& (thenMonthDay == time.monthDay);
	}

	/**
	 * Receives message-wall results; each branch refreshes the adapter from MsgWallData and
	 * settles the spinners and the load-more flag.
	 */
	private MsgWallData.MsgWallListener msgListener = new MsgWallData.MsgWallListener() {

		@Override
		public void onMsgUpdate(int index) {
			if (adapter != null) {
				adapter.updateList(MsgWallData.getData(op).getMsgList());
			}
		}

		@Override
		public void onMsgListLoaded(boolean isUpdate) {
			// A completed load raises scrollbottomFlag, so no further page is requested; the empty
			// view is attached only when the list has zero items.
			if (adapter != null && MsgWallData.getData(op).getMsgList() != null) {
				adapter.updateList(MsgWallData.getData(op).getMsgList());
				loadStop();
				if(MsgWallData.getData(op).getMsgList().length() <= 0)
					msgList.setEmptyView(rootView.findViewById(R.id.empty));
				scrollbottomFlag=true;
			}
		}

		@Override
		public void onMsgListProgress(int count, int total) {
			// A partial page re-enables load-more by clearing the flag, so reaching the footer
			// again fetches the next page.
			if (adapter != null && MsgWallData.getData(op).getMsgList() != null) {
				adapter.updateList(MsgWallData.getData(op).getMsgList());
				loadStop();
				scrollbottomFlag=false;
			}
		}

		@Override
		public void onNetError(String msg) {
			showDialog(msg);
			// The list is emptied on a network error so that only the retry view remains useful.
			adapter.updateList(null);
			retry.setVisibility(View.VISIBLE);
			loadStop();
		}

		@Override
		public void onMsgListError(String msg) {
			ImageToast.makeError(getActivity(), msg);
			loadStop();
			retry.setVisibility(View.VISIBLE);
		}

		@Override
		public void onMsgError(String msg) {
			showDialog(msg);
			loadStop();
			retry.setVisibility(View.VISIBLE);
		}

		@Override
		public void getBonus(String addBonus, String getExtra, String state,
				String bonus, String task_name) {
			// Stores the new total first so that MainTabActivity.updateBonus and the header both
			// read the updated value.
			UserBonusData.getData(op).setBonus(bonus);	

			// Any failure of the cast or the call is swallowed, so a host other than
			// MainTabActivity skips the tab update.
			try{
				((MainTabActivity)getActivity()).updateBonus();
			}catch (Exception e) {
			}
			Toast.makeText(getActivity(),String.format(MsgListFragment.this.getResources().getString(R.string.extra_bonus), addBonus),Toast.LENGTH_LONG).show();
							
			// State "2" additionally shows a dialog naming the finished task; its confirm button
			// only closes it.
			if(state.equals("2")){
				MyDialog dialog = new MyDialog(getActivity());
				dialog.setTitle(MsgListFragment.this.getResources().getString(R.string.questionnaire_Hint));
				String msg = String.format(MsgListFragment.this.getString(R.string.extra_finish), task_name);
				dialog.setMessage(msg);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, MsgListFragment.this.getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dlg, int which) {
						}
					});
				dialog.show();
			}
			// Refreshes the task list, then redraws the header balance.
			op.executeAction(new TaskRequest(true));
			updateBonus();
		}

	};

	private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {

		@Override
		public void onUserLoad() {
		}

		@Override
		public void onUserLogin(boolean isLogin) {
			// On login the list is cleared and a restart request sent; the bonus request here
			// follows DefineCode.showBonus rather than the user's showBonus flag used in
			// setOperationData.
			if (isLogin) {
				if (op != null) {
					op.executeAction(getMsgRequest(true));
					if (adapter != null)
						adapter.updateList(new JSONArray());
					loadStart();
				}
				if(DefineCode.showBonus){
					uid=DrupalUserData.getData(op).getUid();
					op.executeAction(new UserBonusRequest(uid));
				}
			}
		}

		@Override
		public void onNetError(String msg) {
			showDialog(msg);
			retry.setVisibility(View.VISIBLE);
			loadStop();
		}

		@Override
		public void onUserError(String msg) {
			// Looks for the in-use account among stored accounts; if none matches, uid keeps
			// whatever value it held before.
			JSONArray acs = AccountsData.getData(op).getAccounts();
			for(int i=0; i<acs.length(); i++){
				if(AccountsData.getData(op).getInUse() == acs.optJSONObject(i).optInt("uid"))
					uid=AccountsData.getData(op).getInUse();
			}
			// The local account record is requested only for a positive uid; the login screen is
			// shown either way.
			if(uid > 0)
				op.executeAction(new SqliteAccountRequest(uid));
			ImageToast.makeError(getActivity(), msg);
			showLoginView();
		}

	};

	private DrupalServiceState.ServiceListener servListener = new DrupalServiceState.ServiceListener() {

		@Override
		public void onConnect(boolean isConnect) {
			// Only a lost connection is handled: it shows a warning, stops the spinners and offers
			// retry.
			if (!isConnect) {
				ImageToast.makeWarring(getActivity(),
						getString(R.string.err_connect_error));
				loadStop();
				retry.setVisibility(View.VISIBLE);
			}
		}
	};

	private AccountsData.AccountsListener accountsListener = new AccountsData.AccountsListener() {

		@Override
		public void onAccountsLoad() {
			// Both checks must pass: an empty account list alone, with an in-use index of 0 or
			// more, does not force the login screen.
			if (op != null && AccountsData.hasData(op) && AccountsData.getData(op).getAccounts().length() <= 0 && AccountsData.getData(op).getInUse()<0){
				showLoginView();
			}
		}

		@Override
		public void onAccountInUse(int index) {
			// A selected account with no data behind it sends the user to the member manager.
			JSONObject account = AccountsData.getData(op).getInUseData();
			if (account == null)
				showAccountsView();
		}
	};
	private UserBonusData.UserBonusListener userBonusListener = new UserBonusData.UserBonusListener() {
		
		@Override
		public void onUserBonusDataLoaded(boolean isLoad) {
			// Both bonus totals and upcoming points redraw the same header label.
			updateBonus();
		}
		
		@Override
		public void onUserBonusLogError(String errorMsg) {
		}

		@Override
		public void onUserUpcomingLoaded(boolean pager) {
			updateBonus();
		}

		@Override
		public void onNetError(String msg) {
		}
	};

	private QuestionnaireData.QuestionnaireListener questionnaireListener = new QuestionnaireData.QuestionnaireListener() {

		@Override
		public void onQuestionnaireDataLoaded(boolean isSuccess) {

		}
	};
	
	private FamilyData.FamilyListener familyListener = new FamilyData.FamilyListener() {

		@Override
		public void onNetError(String errorMessage) {

		}
		
		@Override
		public void getGroups(boolean isSuccess) {
			// Failed group loads leave isGroupListLoad false and any pending navigation still
			// waiting.
			if(isSuccess){
				if(FamilyData.getData(op).getGroups() != null && !isGroupListLoad){
					isGroupListLoad=true;
				}
				// Resumes the parent-share navigation that toParentShareAddActivity deferred while
				// groups were missing.
				if(goParentShareLoad){
					goParentShareLoad=false;
					toParentShareAddActivity();
				}
			}
		}

		@Override
		public void getChilds(boolean isSuccess) {
		}

		@Override
		public void familyError(String msg) {
			showDialog(msg);
		}
	};

	/**
	 * Without operation data it only shows a loading toast; with a ready list and known user it
	 * restarts from page one and scrolls to the top; otherwise it restarts the Singleton.
	 */
	public void refresh() {
		if (op == null) {
			ImageToast.makeNormal(getActivity().getApplicationContext(),
					R.string.loading);
		} else {
			if (user == null)
				user = DrupalUserData.getData(op).getUserData();
			if (MsgWallData.hasData(op)
					&& MsgWallData.getData(op).isListReady() && user != null) {
				loadStart();
				upSelection = true;
				scrollbottomFlag = false;
				op.executeAction(getMsgRequest(true));
			} else {
				Singleton.restart();
			}
		}
	}

	public void updateList(){
		if( op != null && adapter != null)
			adapter.updateList(MsgWallData.getData(op).getMsgList());
	}

	/**
	 * Attaches the item click handler together with the adapter so every adapter set here gets the
	 * same card routing.
	 */
	protected void setListAdapter(ListAdapter adapter) {
		msgList.setOnItemClickListener(mOnClickListener);
		msgList.setAdapter(adapter);
	}

	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			JSONObject msgData = new JSONObject();
			// the quick-return header takes the first list position
			if(DefineCode.showBonus && qrh != null)
				msgData = (JSONObject) adapter.getItem(position - 1);
			else
				msgData = (JSONObject) adapter.getItem(position);
			// A null item, such as the footer row, is ignored.
			if(msgData != null)
			try {
				// A card with no "type" throws JSONException, which the catch below logs; unknown
				// types fall through without action.
				switch (msgData.getInt("type")) {
				case 400: // voice clip
					tapeIntent.putExtra("msgID", msgData.optInt("id"));
					tapeIntent.putExtra("assign_uid", msgData.optInt("assign_uid"));
					tapeIntent.putExtra("assign_name", msgData.optString("assign_name"));
					tapeIntent.putExtra("fromMain", true);
					JSONObject tapeData = msgData.optJSONObject("data");
					if (tapeData != null) {
						// Reply and signing states are added only when the card carries a data
						// object.
						tapeIntent.putExtra("replyState",msgData.optJSONObject("data").optInt("reply_state"));
						tapeIntent.putExtra("signed",msgData.optJSONObject("data").optInt("signed"));
					}
					startActivityForResult(tapeIntent, 0);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
				case 305:
					// Questionnaire fields are read as strings and parsed to integers before being
					// handed to the Questionnaire screen.
					int qid = Integer.parseInt(msgData.getJSONObject("data").getString("questionnaire_id"));
					int status = Integer.parseInt(msgData.getJSONObject("data").getString("status"));
					boolean isOpened = msgData.getJSONObject("data").optBoolean("isOpened");
					questionnaireIntent.putExtra("assign_uid", msgData.optInt("assign_uid"));
					questionnaireIntent.putExtra("isOpened", isOpened);
					questionnaireIntent.putExtra("status", status);
					questionnaireIntent.putExtra("qid", qid);
					startActivityForResult(questionnaireIntent, 0);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
				case 303:
					// The intent is rebuilt on each tap so extras such as defaultContent from an
					// earlier card do not carry over.
					parentShareAddIntent = new Intent();
					parentShareAddIntent.setClass(getActivity(), ParentShareAddActivity.class);
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd"); 
					Date curDate = new Date(System.currentTimeMillis()); 
					// yyyyMMdd integers sort in calendar order because the digits run from year to
					// day, so now > day means the card is from an earlier day.
					int now = Integer.parseInt(formatter.format(curDate));
					int day = Integer.parseInt(msgData.optString("date"));
					toDay = (now > day)?true:false;
					parentShareAddIntent.putExtra("returnSite", "MainActivity");
					parentShareAddIntent.putExtra("defaultGroupName", msgData.optString("group_name"));
					parentShareAddIntent.putExtra("assign_uid", msgData.optInt("assign_uid"));
					parentShareAddIntent.putExtra("assign_name", msgData.optString("assign_name"));
					int total = msgData.optJSONObject("data").optInt("total"); 
					// total - 1 addresses the last task entry; when its comment is the literal
					// string "null", its task text becomes the default content.
					if(msgData.optJSONObject("data").optJSONArray("tasks").optJSONObject(total-1).optString("comment").equals("null") ){
						String defaultContent = msgData.optJSONObject("data").optJSONArray("tasks").getJSONObject(total-1).getString("task");
						parentShareAddIntent.putExtra("defaultContent", defaultContent);
					}
					// The group id is stored in a field because the navigation may be resumed
					// later from familyListener.
					gid = msgData.optInt("assign_gid");
					toParentShareAddActivity();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Opens the share editor only if the card's group is one of the user's groups and the card is
	 * not from an earlier day; without a loaded group list it requests families and waits.
	 */
	private void toParentShareAddActivity() {
		if(isGroupListLoad){
			boolean canPass = false;
			if(FamilyData.getData(op).getGroups().length() > 0){		
				for(int i=0; i<FamilyData.getData(op).getGroups().length(); i++){
					if(FamilyData.getData(op).getGroups().optJSONObject(i).optInt("group_id")== gid){
						canPass = true;
					}
				}
			}
			if(canPass){
				if(!toDay){
					startActivityForResult(parentShareAddIntent, 0);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}else{
					ImageToast.makeNormal(getActivity().getApplicationContext(), R.string.parentShareIsPass);
				}
			}else{
				ImageToast.makeNormal(getActivity().getApplicationContext(), R.string.notInClass);
			}
		}else{
			goParentShareLoad=true;
			op.executeAction(new FamilyRequest(5));
		}
	}

	/**
	 * Builds one dialog and reuses it; the message is set only when the dialog is first created,
	 * so later calls reopen it with that first message.
	 */
	private void showDialog(String msg) {
		if (dialog == null && getActivity()!=null) {
			dialog = new MyDialog(getActivity());
			dialog.setMessage(msg);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getActivity().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
						}
					});
		}
		if (dialog != null && !dialog.isShowing())
			dialog.show();
	}

	/**
	 * Collects the current user's uid plus every key of the children map as the uids to fetch; any
	 * exception while building them sends null instead.
	 */
	private MsgRequest getMsgRequest(boolean restart) {
		JSONArray uids = null;
    	try {
			uids = new JSONArray();
			if(op != null && DrupalUserData.hasData(op))
				uids.put(DrupalUserData.getData(op).getUid());
			if(op != null && FamilyData.hasData(op)){
				for (@SuppressWarnings("unchecked")Iterator<String> it = FamilyData.getData(op).getChilds().keys(); it.hasNext();) {  
	                String key = (String) it.next();  
	                uids.put(key);
	        	}
			}
		} catch (Exception e) {
			uids = null;
		}
    	if (msgCardType != null && msgCardType.length() > 0)
			return new MsgRequest(null, 0, msgCardType, false, restart, uids);
		else
			return new MsgRequest(null, 0, null, false, restart, uids);
	}
	
	/**
	 * Writes the label plus the stored balance into the header, using 0 when the value is the
	 * string "null"; it does nothing when no header exists.
	 */
	private void updateBonus() {
		String bonus;
		if (UserBonusData.hasData(op) && UserBonusData.getData(op).getBonus() != null && qrh != null) {
			bonus = UserBonusData.getData(op).getBonus();
			if (bonus != null && !bonus.equals("null")) {
				bonus = getResources().getString(R.string.bonus) + bonus;
			} else {
				bonus = getResources().getString(R.string.bonus) + "0";
			}
			qrh.setText(bonus.toString());
		}	
	}
	
	/**
	 * Routes by path segments. "/exchange/42" splits into "", "exchange" and "42", giving exchange
	 * true and id 42, which opens ExchangeDetailActivity with pid 42. Without a numeric segment
	 * the id stays 0 and the list screen opens. The last numeric segment wins, exchange is checked
	 * before task, and a negative id opens nothing.
	 */
	public void adLink(String url){
		try {
			URI uri = new URI(url);
			String[] paths = uri.getPath().split("/");
			boolean exchange=false, bonusTask=false;
			int id = 0;
			for (String path : paths) {
				if(path.equals("exchange")){
					exchange=true;
				}else if(path.equals("task")){
					bonusTask=true;
				}else{
					try{
						id = Integer.parseInt(path);
					}catch(Exception e){
					}
				}
			}
			if(exchange && id>0){
				Intent intent = new Intent();
				intent.putExtra("pid", id);
				intent.setClass(getActivity(), ExchangeDetailActivity.class);
				startActivityForResult(intent, 0);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}else if(exchange && id==0){
				Intent intent = new Intent();
				intent.setClass(getActivity(), AdExchangeActivity.class);
				startActivityForResult(intent, 0);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}else if(bonusTask && id>0){
				Intent intent = new Intent();
				intent.setClass(getActivity(), TaskDetailActivity.class);
				intent.putExtra("taskID", id);
				startActivityForResult(intent, 0);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}else if(bonusTask && id==0){
				Intent intent = new Intent();
				intent.setClass(getActivity(), AdTaskActivity.class);
				startActivityForResult(intent, 0);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Assumes the host is MainTabActivity and switches to the tab titled by the shop string.
	 */
	public void moveToShop() {
		((MainTabActivity)getActivity()).moveToTab(R.string.fragment_title_shop);
	}

}
