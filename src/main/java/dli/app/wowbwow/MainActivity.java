/*
 * Hosts the app's main tabbed screen: a ViewPager of fragments with a tab indicator and badge
 * counters, driven by shared data models reached through the IOperationData handed to
 * setOperationData. Until that call op is null, so most methods check it before touching data.
 * Listener objects react to user, account, family, bonus and community events by refreshing
 * visible fragments, updating badges, showing error dialogs or moving to another activity.
 * Listeners are added on setOperationData and onResume and removed on onPause. Results from child
 * activities are dispatched in onActivityResult by result code to the fragments that need
 * reloading.
 */
package dli.app.wowbwow;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.service.MarketService;

import dli.actor.bonus.TaskRequest;
import dli.actor.community.CommunityData;
import dli.actor.community.CommunityRequest;
import dli.actor.msg.MsgRequest;
import dli.actor.push.msg.PushMsgcheckRequest;
import dli.actor.trash.TrashClearRequest;
import dli.actor.user.FamilyRequest;
import dli.actor.user.SqliteAccountRequest;
import dli.app.exchange.fragment.ExchangeMainFragment;
import dli.app.exchange.fragment.ExchangeTaskFragment;
import dli.app.tool.BadgeView;
import dli.app.tool.BaseActivity;
import dli.app.tool.DefineCode;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.adapter.MainPagerAdapter;
import dli.app.wowbwow.extend.NonSwipeableViewPager;
import dli.app.wowbwow.fragment.BonusMainFragment;
import dli.app.wowbwow.fragment.CommunityFragment;
import dli.app.wowbwow.fragment.FollowFragment;
import dli.app.wowbwow.fragment.MsgMainFragment;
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
import dli.ui.function.CommonFunction;
import dli.ui.tab.TabPageIndicator;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IExcerpt so it can receive the operation data, and the tab-reselect listener so the
 * indicator can report tab changes.
 */
public class MainActivity extends BaseActivity implements IExcerpt,
TabPageIndicator.OnTabReselectedListener {
	
	// data
	private View retry;
	/**
	 * User id taken from the login data or from the in-use stored account; it is also the key
	 * passed to SqliteAccountRequest.
	 */
	private int uid;
	private String version,_account,_pass;
	/**
	 * Starts empty; getMsgRequest sends null instead of this array while it has no entries, so no
	 * card types are passed.
	 */
	private JSONArray msgCardType = new JSONArray();
	private IOperationData op;
	private JSONObject user;
	/**
	 * Scratch reference reused by every fragment-scanning loop, so its value after a loop is just
	 * the last page checked.
	 */
	private Fragment fg;
	/**
	 * Single error dialog shared by all showDialog calls, created lazily on first use.
	 */
	private AlertDialog dialog;
	
	/**
	 * Lets the first onResume after op is set skip updateTitle, since setOperationData has just
	 * read the same user data.
	 */
	private boolean isFirst = true;

	public static boolean hasInit = true;
	// ui
	private NonSwipeableViewPager viewPager;
	private TabPageIndicator indicator;
	private MainPagerAdapter adapter;
	private ArrayList<BadgeView> badgeViews;
	/**
	 * Badge views taken lazily from the indicator by showBadge; each is set up with initBadge only
	 * when first bound.
	 */
	private BadgeView followBadge,exchangeBadge,taskBadge,communityBadge,myBadge;
	private ProgressDialog diag;
	/**
	 * stopLoading dismisses the progress dialog only while this flag is true, and then clears it.
	 */
	private boolean loginFlag = false;

    
	@SuppressLint("NewApi")
	@Override
	protected void onCreate() {
		// Selected-state tab icons, set only when the showBonus extra is false.
		int[] selectIMAGE;
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().hide();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_msg_wall_new);
		// An imagePath extra is shown as the text of the shared message dialog.
		if(getIntent().getExtras() != null && 
				getIntent().getExtras().getString("imagePath") != null){
			showDialog(getIntent().getExtras().getString("imagePath"));
		}
		// Any failure here, including a null home view, is swallowed so the screen still builds.
		try {
			ImageView homeIcon = (ImageView)this.findViewById(android.R.id.home);
			homeIcon.setPadding(10,0,0,0);
		} catch (Exception e) {
		}
		retry = findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the retry view and re-runs the message load; refresh decides whether to
				// reload or restart the singleton.
				loadStart();
				refresh();
				retry.setVisibility(View.GONE);
			}

		});
		// Starts AQuery's market version check for this activity.
		MarketService ms = new MarketService(this);
	    ms.checkVersion();
		viewPager = (NonSwipeableViewPager) findViewById(R.id.viewPager);
		adapter = new MainPagerAdapter(getApplicationContext(), getSupportFragmentManager(), 
				getLocalClassName());
		// A missing showBonus extra counts as false. When showBonus is
		// true no titles or images are set, so the adapter's defaults are used.
		boolean showBonus = getIntent().getBooleanExtra("showBonus",false);
		if(!showBonus){
			 selectIMAGE = new int[]{R.drawable.ic_main_follow_selected, R.drawable.ic_main_com_selected, 
					R.drawable.ic_main_my_selected};
			adapter.setTitle(new int[]{ R.string.fragment_title_group,R.string.fragment_title_msg,
					R.string.fragment_title_my});
			adapter.setImage(selectIMAGE, new int[] {R.drawable.ic_main_follow_unselect, R.drawable.ic_main_com_unselect,  
					R.drawable.ic_main_my_unselect});
		}
		viewPager.setAdapter(adapter);
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		// The indicator must be bound to the pager before its badge views are read below.
		indicator.setViewPager(viewPager);
		indicator.isShowDivider(false);
        indicator.setOnTabReselectedListener(this);
        badgeViews = indicator.getBadgeViews();
        // At this point op is normally still null, so only the null-safe branches of showBadge
        // take effect.
        showBadge();
		// Registers this activity for the IExcerpt callback that later calls setOperationData.
		Singleton.addExcerpt(this, this);
		
		
	}
	
	
	@Override
	public void onBackPressed() {
		// Exit confirmation with a custom styled title; the app leaves only on the positive
		// button.
		AlertDialog confirm = new AlertDialog.Builder(this).create();
		TextView title = new TextView(getApplicationContext());
		title.setText(getString(R.string.exit_confirm_title));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		title.setTextColor(Color.rgb(19, 155, 223));
		// The 16dp padding is turned into pixels; vertical padding uses half, for example 32px and
		// 16px on a density of 2.0.
		int padding = (int) CommonFunction.dp2px(getApplicationContext(), 16);
		title.setPadding(padding, padding/2, 0, padding/2);
		confirm.setCustomTitle(title);
		confirm.setMessage(getString(R.string.exit_confirm_msg));
		confirm.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
					}
				});
		confirm.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Runs the normal back handling first, then clears the shared singleton
						// state.
						MainActivity.super.onBackPressed();
						Singleton.reset();
					}
				});
		confirm.show();
		// The message view exists only after show(), so its text size is changed here rather than
		// on the builder.
		TextView msg = (TextView) confirm.findViewById(android.R.id.message);
		msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.5f);
	}
	
	/**
	 * Reacts to login, user-load, error and bonus events from the user data model.
	 */
	private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {

		@Override
		public void onUserLogin(boolean isLogin) {
			if(isLogin){
				if(_pass != null && _account != null){
					// Saves the account only when the logged-in name equals the stored account
					// name, so a different login does not overwrite it.
					if(DrupalUserData.getData(op).getUserData().optString("name").equals(_account)){
						JSONObject jso = new JSONObject();
						uid = DrupalUserData.getData(op).getUserData().optInt("uid");
						DefineCode.showBonus = DrupalUserData.getData(op).showBonus();
							try {
								jso.put("uid", uid);
								jso.put("account", _account);
								jso.put("pass", _pass);
								jso.put("mail", DrupalUserData.getData(op).getUserData().optString("mail"));
								jso.put("picture", DrupalUserData.getData(op).getUserData().optString("picture"));
								jso.put("local_name", DrupalUserData.getData(op).getUserData().optJSONObject("local_name"));
								jso.put("school", DrupalUserData.getData(op).getUserData().optJSONObject("school"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Stores the account record built above; a field that failed to be
							// added is logged and the rest is still saved.
							op.executeAction(new SqliteAccountRequest(uid, jso, false));
					}
				}
				stopLoading();
			}
		}

		@Override
		public void onUserLoad() {
			// Refreshes DefineCode.showBonus first, or restarts the singleton when no user data
			// exists.
			updateTitle();
			stopLoading();
			user = DrupalUserData.getData(op).getUserData();
			if(user != null){
				DefineCode.showBonus = 
						DrupalUserData.getData(op).showBonus();
				boolean isStd = false, haveFamily = false;
				if (DrupalUserData.getData(op).getUserData() != null) {
					JSONObject jso = DrupalUserData.getData(op).getUserData().optJSONObject("roles");
					if (jso != null) {
						// Scans the values of the roles object; one value equal to Student is
						// enough to mark the user as a student.
						Iterator<?> it = jso.keys();
						while (it.hasNext()) {
							String key = (String) it.next();
							if (jso.optString(key).equals("Student")) {
								isStd = true;
								break;
							}
						}
					}
					if (DrupalUserData.getData(op).getUserData().has("family")) {
						haveFamily = true;
					}
				}
				// Students are sent to VerificationActivity and this activity finishes; other
				// users get a family request instead.
				if (isStd) {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(MainActivity.this, VerificationActivity.class); 
					intent.putExtra("isOld", true);
					if (haveFamily) {
						intent.putExtra("haveFamily", true);
					}
					startActivity(intent); 
					finish();
				} else {
					op.executeAction(new FamilyRequest(3));
				}
				// Sent for any loaded user, including the student path after finish().
				op.executeAction(new PushMsgcheckRequest(0));
			}
		}
		
		
		@Override
		public void onUserError(String errorMsg) {
			JSONArray acs = AccountsData.getData(op).getAccounts();
			// Sets uid to the in-use id only if some stored account has that uid; otherwise uid
			// keeps its earlier value.
			for(int i = 0; i < acs.length(); i++){
				if(AccountsData.getData(op).getInUse() == acs.optJSONObject(i).optInt("uid")){
					uid = AccountsData.getData(op).getInUse();
				}
			}
			ImageToast.makeError(MainActivity.this, errorMsg);
			// Any user error ends this screen and returns to the login activity.
			showLoginView();
		}

		@Override
		public void onNetError(String errorMsg) {
			showDialog(errorMsg);
			// Network errors leave a retry view that re-runs loading when tapped.
			retry.setVisibility(View.VISIBLE);
			stopLoading();
		}

		@Override
		public void getBonus(String amount, String bonus_id, String type, 
				String total, String title) {
			// Stores the new total before the toast so screens reading the bonus see the updated
			// value.
			UserBonusData.getData(op).setBonus(total);
			Toast.makeText(getApplicationContext(), 
					String.format(getResources().getString(R.string.extra_bonus), amount),
					Toast.LENGTH_LONG).show();
			// Only type "2" adds the completion dialog that names the title; every type gets the
			// toast and the task reload.
			if(type.equals("2")){
				AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
				dialog.setTitle(getResources().getString(R.string.questionnaire_Hint));
				String msg = String.format(getString(R.string.extra_finish), title);
				dialog.setMessage(msg);
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.confirm), 
						new DialogInterface.OnClickListener() 
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				dialog.show();
			}
			op.executeAction(new TaskRequest(true));
		}
	};

	private DrupalServiceState.ServiceListener servListener = new DrupalServiceState.ServiceListener() {
		
		@Override
		public void onConnect(boolean isFinish) {
			if(!isFinish){
				ImageToast.makeWarring(MainActivity.this, getString(R.string.err_connect_error));
			}
		}
	};
	
	private AccountsData.AccountsListener accountsListener = new AccountsData.AccountsListener() {
		
		@Override
		public void onAccountsLoad() {
			// Goes to login only when there are no stored accounts and the in-use id is negative,
			// for example 0 accounts with in-use -1; anything else does nothing here.
			if(AccountsData.getData(op).getAccounts().length() > 0 ||
					AccountsData.getData(op).getInUse() >= 0){

			}else {
				showLoginView();
			}
		}
		
		@Override
		public void onAccountInUse(int uid) {
			AccountsData.getData(op).getInUseData();

		}

	};

	private QuestionnaireData.QuestionnaireListener questionnaireListener =new QuestionnaireData.QuestionnaireListener(){

		@Override
		public void onQuestionnaireDataLoaded(boolean isFinish) {
			super.onQuestionnaireDataLoaded(isFinish);
		}
		
	};

	private FamilyData.FamilyListener familyListener = new FamilyData.FamilyListener() {
		
		@Override
		public void isAddChildsSuccess(boolean isSuccess) {
			if(isSuccess){
				// After children are added, reloads message and task pages that are already
				// created, then asks again for the family list.
				for(int i = 0; i < adapter.getCount(); i++){
					fg = (Fragment) adapter.isItemInstantiate(viewPager, i);
					if(fg != null){
						if(fg instanceof MsgMainFragment){
							((MsgMainFragment)fg).refresh();
						}
						if(fg instanceof BonusMainFragment){
							((BonusMainFragment)fg).reloadTask();
						}
					}
				}
				op.executeAction(new FamilyRequest(3));
			}
		}
		
		@Override
		public void onNetError(String errorMsg) {
			showDialog(errorMsg);
			retry.setVisibility(View.VISIBLE);
			stopLoading();
		}
		
		@Override
		public void isAddChildSuccess(boolean isSuccess) {
			stopLoading();
			// Always re-requests the family list, whatever isSuccess is.
			op.executeAction(new FamilyRequest(3));
		}
		
		@Override
		public void getChilds(boolean isSuccess) {
			if(isSuccess){
				// On a successful child list, refreshes created pages and recomputes badges so the
				// no-child warning matches the new list.
				stopLoading();
				for(int i = 0; i < adapter.getCount(); i++){
					fg = (Fragment) adapter.isItemInstantiate(viewPager, i);
					if(fg != null){
						if(fg instanceof MsgMainFragment){
							((MsgMainFragment)fg).refresh();
						}
						if(fg instanceof BonusMainFragment){
							((BonusMainFragment)fg).reloadTask();
						}
					}
				}
				showBadge();
			}
		}
		
		@Override
		public void familyError(String errorMsg) {
			showDialog(errorMsg);
			retry.setVisibility(View.VISIBLE);
			stopLoading();
		}
	};
	
	private UserBonusData.UserBonusListener userBonusListener = new UserBonusData.UserBonusListener() {
		
		@Override
		public void onUserAcceptError(String error) {
			ImageToast.makeNormal(getApplicationContext(), error);
		}
		
		@Override
		public void onUserAcceptUseBonus(boolean isSuccess) {
		}
		
		@Override
		public void onUserBonusDataLoadError(String error) {
			ImageToast.makeNormal(getApplicationContext(), error);
		}
		
		@Override
		public void onUserBonusDataLoaded(boolean isSuccess) {
			if(isSuccess &&
					UserBonusData.hasData(op)){
				// Pushes the new bonus value to every created bonus or exchange page.
				updateBonus();
			}
		}
	};
	
	private CommunityData.CommunityListener communityListener = new CommunityData.CommunityListener() {
		
		@Override
		public void unRead() {
			// Badges are redrawn only when unread data exists; showBadge reads it without a
			// hasData check.
			if(op != null && CommunityData.hasData(op) &&
					CommunityData.getData(op).getUnRead() != null){
				showBadge();
			}
		}
	};
	
	


	/**
	 * Adds or removes the same seven listeners, so pause and resume stay symmetric.
	 */
	private void updateListeners(boolean isAdd) {
		if (isAdd) {
			Singleton.addListener(this, servListener);
			Singleton.addListener(this, userListener);
			Singleton.addListener(this, accountsListener);
			Singleton.addListener(this, questionnaireListener);
			Singleton.addListener(this, userBonusListener);
			Singleton.addListener(this, familyListener);
			Singleton.addListener(this, communityListener);
		} else {
			Singleton.removeListener(this, servListener);
			Singleton.removeListener(this, userListener);
			Singleton.removeListener(this, accountsListener);
			Singleton.removeListener(this, questionnaireListener);
			Singleton.removeListener(this, userBonusListener);
			Singleton.removeListener(this, familyListener);
			Singleton.removeListener(this, communityListener);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
			// Nothing is registered until op exists, so nothing is removed before then.
			if (op != null) {
				updateListeners(false);
			}
	}

	@Override
	protected void onResume() {
	
		// Listeners are re-added on each resume only once op exists; before that setOperationData
		// does the first registration.
		if (op != null) {		
			if(isFirst){
				isFirst = false;
			}else {
				updateTitle();
			}
			updateListeners(true);
		}
		super.onResume();
	}
	
	@Override
	public void setOperationData(IOperationData data) {
		// Stores the shared data first; all later requests and listener calls depend on it.
		op = data;
		updateListeners(true);
		user = DrupalUserData.getData(op).getUserData();
		if(user != null){
			// With a logged-in user, sends the community request, applies the bonus flag, tries to
			// add a child from intent extras, and loads family data only if no child list is
			// cached.
			op.executeAction(new CommunityRequest(7));
			DefineCode.showBonus = 
					DrupalUserData.getData(op).showBonus();
			moreChild();
			if(FamilyData.getData(op).getChilds() == null){
				op.executeAction(new FamilyRequest(3));
			}
			showBadge();
		}
		// Clears the app's cache folder only when message wall data is present.
		if (MsgWallData.hasData(op)) {
			op.executeAction(new TrashClearRequest(1, 
					"Android/data/dli.app.wowbwow/cache"));
		}
	}

	/**
	 * Despite its name, only updates DefineCode.showBonus from the user data, or restarts the
	 * singleton when user data is missing.
	 */
	public void updateTitle() {
		if(DrupalUserData.hasData(op)){
			user = DrupalUserData.getData(op).getUserData();
			if(user != null){
				DefineCode.showBonus =
						DrupalUserData.getData(op).showBonus();
			}else {
				Singleton.restart();
			}
			
		}
	}
	
	/**
	 * Opens the login activity with CLEAR_TOP and finishes this one so back does not return here.
	 */
	private void showLoginView(){
        Intent intent = new Intent();
        intent.setClass(this, HelloActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
	
	private void stopLoading(){
		if(loginFlag){
			if (diag != null && diag.isShowing()) {
				diag.dismiss();
			}
			loginFlag = false;
		}
	}

	/**
	 * Three outcomes: a loading toast without op, a message reload when the list is ready and a
	 * user exists, otherwise a singleton restart.
	 */
	private void refresh() {
		if (op == null) {
			ImageToast.makeNormal(getApplicationContext(),
					R.string.loading);
		} else if(MsgWallData.hasData(op) 
				&& MsgWallData.getData(op).isListReady()
				&& user != null){
			updateTitle();
			op.executeAction(getMsgRequest(true));
		}else {
			Singleton.restart();
		}
	}
	
/**
 * Builds the message request for the user and all children: uids holds the user's uid then each
 * child key, for example the user plus children "34" and "56" gives three entries.
 */
private MsgRequest getMsgRequest(boolean isReset){
		
		JSONArray uids = null;
		try {
			uids = new JSONArray();
			if(op != null && DrupalUserData.hasData(op)){
				uids.put(DrupalUserData.getData(op).getUid());
			}
			if(op != null && FamilyData.hasData(op)){
				// If getChilds returns null the exception is caught below and uids becomes null.
				Iterator<?> childs = FamilyData.getData(op).getChilds().keys();
				while(childs.hasNext()){
					String uid = (String) childs.next();
					uids.put(uid);
				}
			}
		}catch (Exception e) {
			uids = null;
		}
		return msgCardType == null || msgCardType.length() <= 0 ? 
				new MsgRequest(null, 0, null, false, isReset, uids)
				:new MsgRequest(null, 0, msgCardType, false, isReset, uids);
	}
		
	/**
	 * Returns false when either stu_ac or stu_pass is missing or empty; otherwise sends a family
	 * request with them and returns true.
	 */
	private boolean moreChild(){	
		boolean isSuccess = true;
		String stu_ac = getIntent().getExtras().getString("stu_ac");
		String stu_pass = getIntent().getExtras().getString("stu_pass");
		if(stu_ac == null || stu_pass == null || stu_ac.length() <= 0 || stu_pass.length() <= 0){
			isSuccess = false;
		}else {
			op.executeAction(new FamilyRequest(1, 
					stu_ac, stu_pass));
		}
		return isSuccess;
	}
	
	/**
	 * Reuses one dialog, so a second error replaces the text of an open dialog instead of opening
	 * another.
	 */
	private void showDialog(String msg){
		if(dialog == null){
			dialog = new AlertDialog.Builder(this).create();
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm), 
					new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
			});
		}
		dialog.setMessage(msg);
		
		if(!dialog.isShowing()){
			dialog.show();
		}
	}
	
	
	private void loadStart() {
	
		retry.setVisibility(View.GONE);
	}
	
	/**
	 * Only pages the adapter reports as created are updated; a bonus page takes the first branch
	 * even if it also matches a later type.
	 */
	public void updateBonus(){
		for(int i = 0; i < adapter.getCount(); i++){
			fg = (Fragment) adapter.isItemInstantiate(viewPager, i);
			if(fg != null && fg instanceof BonusMainFragment){
				((BonusMainFragment)fg).updateBonus();
				
			}else if(fg != null && fg instanceof ExchangeMainFragment){
				((ExchangeMainFragment)fg).updateBonus();
			}else if(fg != null && fg instanceof ExchangeTaskFragment){
				((ExchangeTaskFragment)fg).updateBonus();
			}
		}
	}

	/**
	 * Uses instantiateItem rather than isItemInstantiate to find the community page, then stops at
	 * the first match.
	 */
	public void moveToCommunity(){
		for (int i = 0; i < adapter.getCount(); i++) {
			fg = (Fragment) adapter.instantiateItem(viewPager, i);
			if (fg != null && fg instanceof CommunityFragment) {
				final int pos = i;
				// The page switch is posted with a 100 ms delay instead of being applied at once.
				viewPager.postDelayed(new Runnable() {
			        @Override
			        public void run() {
			        	viewPager.setCurrentItem(pos);
			        }
			    }, 100);
				break;
			}
		}
	}
	/**
	 * Switches to the first created exchange page, if any; without one the current page stays.
	 */
	public void moveToShop(){
		for (int i = 0; i < adapter.getCount(); i++) {
			fg = (Fragment) adapter.isItemInstantiate(viewPager, i);
			if (fg != null && fg instanceof ExchangeMainFragment) {
				final int pos = i;
				viewPager.postDelayed(new Runnable() {
			        @Override
			        public void run() {
			        	viewPager.setCurrentItem(pos);
			        }
			    }, 100);
				break;
			}
		}
	}
	
	/**
	 * Switches to the first created task page, if any, with the same 100 ms delayed post.
	 */
	public void moveToTask(){
		for (int i = 0; i < adapter.getCount(); i++) {
			fg = (Fragment) adapter.isItemInstantiate(viewPager, i);
			if (fg != null && fg instanceof ExchangeTaskFragment) {
				final int pos = i;
				viewPager.postDelayed(new Runnable() {
			        @Override
			        public void run() {
			        	viewPager.setCurrentItem(pos);
			        }
			    }, 100);
				break;
			}
		}
	}
	
	public ViewPager getMainViewPager(){
		return viewPager;
	}
	
	@Override
	protected void onActivityResult(int requestCode, 
			int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Dispatches on resultCode, not requestCode; each case reloads the fragments tied to that
		// result.
		switch (resultCode) {
		case RESULT_OK:
			for(int i = 0; i < adapter.getCount(); i++){
				fg = (Fragment) adapter.isItemInstantiate(viewPager, i);
				if (fg != null) {
					 if (fg instanceof MsgMainFragment) {
						((MsgMainFragment)fg).refresh();
					 }
					if(fg instanceof BonusMainFragment){
						((BonusMainFragment)fg).reloadTask();
					}
					if(fg instanceof ExchangeTaskFragment){
						((ExchangeTaskFragment)fg).refresh();
					}
					if(fg instanceof FollowFragment){
						((FollowFragment)fg).refresh();
					}
					
				}
			}
			break;
			
		case 101:
			for(int i = 0; i < adapter.getCount(); i++){
				fg = (Fragment) adapter.isItemInstantiate(viewPager, i);
				if (fg != null) {
					if(fg instanceof MsgMainFragment){
						((MsgMainFragment)fg).refresh();
					}
					if(fg instanceof BonusMainFragment){
						((BonusMainFragment)fg).reloadTask();
					}
					if(fg instanceof ExchangeTaskFragment){
						((ExchangeTaskFragment)fg).refresh();
					}
				}
			}
			// Also clears the message wall filter list, so the next load is unfiltered.
			if(op != null && MsgWallData.hasData(op)){
				MsgWallData.getData(op).setFilterList(null);
			}
			break;
		case 108:
			for(int i = 0; i < adapter.getCount(); i++){
				fg = (Fragment) adapter.isItemInstantiate(viewPager, i);
				if (fg != null && 
						fg instanceof ExchangeTaskFragment) {
					((ExchangeTaskFragment)fg).refresh();
				}
			}
			break;
		case 102:
			// This result closes the main screen as well.
			finish();
			break;
		case 104:
		case 105:
			refresh();
			break;
		case 103:
			// Sends a family request, then refreshes every created page type and recomputes
			// badges.
			op.executeAction(new FamilyRequest(5));
			for(int i = 0; i < adapter.getCount(); i++){
				fg = (Fragment) adapter.isItemInstantiate(viewPager, i);
				if (fg != null) {
					 if (fg instanceof MsgMainFragment) {
						((MsgMainFragment)fg).refresh();
					 }
					if(fg instanceof BonusMainFragment){
						((BonusMainFragment)fg).reloadTask();
					}
					if (fg instanceof FollowFragment) {
						((FollowFragment)fg).refresh();
					 }
					if (fg instanceof ExchangeMainFragment){
						((ExchangeMainFragment)fg).refresh();
					}
					if(fg instanceof ExchangeTaskFragment){
						((ExchangeTaskFragment)fg).refresh();
					}
				}
			}
			showBadge();
		break;
		case 100:
			for (int i = 0; i < adapter.getCount(); i++) {
				fg = (Fragment) adapter.isItemInstantiate(viewPager, i);
				if (fg != null && fg instanceof BonusMainFragment) {
					((BonusMainFragment)fg).reloadExchangeList();								
				}
				if (fg != null && fg instanceof ExchangeMainFragment) {
					((ExchangeMainFragment)fg).refresh();								
				}
			}
			break;
		case 109:
			moveToTask();
			break;
		case 110:
			moveToShop();
			break;
		case 115:
			for(int i = 0; i < adapter.getCount(); i++){
				fg = (Fragment) adapter.isItemInstantiate(viewPager, i);
				if (fg != null) {
					 if (fg instanceof FollowFragment) {
						((FollowFragment)fg).refresh();
					 }else if(fg instanceof CommunityFragment){
					 }
					 
				}
			}
			break;
			
		case 116:
			if(intent != null){
				// With isFollowChange the follow page reloads fully; otherwise only the group
				// given by the gid extra is updated, with 0 when absent.
				if(intent.getBooleanExtra("isFollowChange", false)){
					for(int i = 0; i < adapter.getCount(); i++){
						fg = (Fragment) adapter.isItemInstantiate(viewPager, i);
						if (fg != null && fg instanceof FollowFragment) {
							((FollowFragment)fg).refresh();
							break;
						}
					}
				}else {
					for(int i = 0; i < adapter.getCount(); i++){
						fg = (Fragment) adapter.isItemInstantiate(viewPager, i);
						if (fg != null && fg instanceof FollowFragment) {
							((FollowFragment)fg).updateList(intent.getIntExtra("gid", 0));
							break;
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The last tab badge shows "!" when family data has a child list with no entries, and is
	 * hidden otherwise; unread counts under keys "0" to "3" then fill the other badges.
	 */
	public void showBadge(){
		if(op != null && FamilyData.hasData(op) && 
				FamilyData.getData(op).getChilds() != null &&
				FamilyData.getData(op).getChilds().length() < 1){
			if(myBadge != null){
				myBadge.show();
			}else {
				if(badgeViews != null){
					try {
						// The first call binds and styles the last badge view; a missing or empty
						// badge list is caught and logged.
						myBadge = badgeViews.get(badgeViews.size() - 1);
						myBadge.setText("!");	
						initBadge(myBadge);		
						myBadge.show();
					}catch (Exception e) {
						e.printStackTrace();
					}
					
				}			
			}
		}else {
			if(myBadge != null){
				myBadge.hide();
			}
		}
		if(op != null && CommunityData.getData(op).getUnRead() != null){
			JSONObject jso = CommunityData.getData(op).getUnRead();
			if(jso.has("0")){
				if(followBadge == null){
					followBadge = badgeViews.get(0);	
					initBadge(followBadge);														
				}
				// A count of 0 or less leaves the badge as it was; nothing hides it here.
				if(jso.optInt("0") > 0){
					followBadge.setText(jso.optString("0"));						
					followBadge.show();										
				}
			}
			if(jso.has("1")){
				if(exchangeBadge == null){
					exchangeBadge = badgeViews.get(1);	
					initBadge(exchangeBadge);														
				}
				if(jso.optInt("1") > 0){
					exchangeBadge.setText(jso.optString("1"));						
					exchangeBadge.show();										
				}
			}
			if(jso.has("2")){
				if(taskBadge == null){
					taskBadge = badgeViews.get(2);	
					initBadge(taskBadge);														
				}
				if(jso.optInt("2") > 0){
					taskBadge.setText(jso.optString("2"));						
					taskBadge.show();										
				}
			}
			if(jso.has("3")){
				if(communityBadge == null){
					communityBadge = badgeViews.get(0);	
					initBadge(communityBadge);														
				}
				if(jso.optInt("3") > 0){
					communityBadge.setText(jso.optString("3"));						
					communityBadge.show();										
				}
			}
			
		}
	}
	
	private void initBadge(BadgeView badge){
		if(badge != null){
			badge.setGravity(Gravity.CENTER);
			badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			// Converts the 4dp right margin to pixels, for example 8px on a display density of
			// 2.0.
			int margin = (int) (TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 4,
					getResources().getDisplayMetrics()));
			badge.setBadgeMargin(0, 0, margin, 0);
			badge.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.my_badge_bg));
			badge.setBadgePosition(6);
			badge.setGravity(Gravity.CENTER);
		}
	}


	@Override
	public void onTabReselected(int position) {

	}


	@Override
	public void onTabSelected(int position) {
		// keep every page up to the selected one alive
		if(position > viewPager.getOffscreenPageLimit()){
			// With ViewPager's default limit of 1, selecting tab 2 raises it to 2 and tabs 0 or 1
			// change nothing, so the limit only grows.
			viewPager.setOffscreenPageLimit(position);
		}
	}
}
