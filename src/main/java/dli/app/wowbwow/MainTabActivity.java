/*
 * Runs the app's main tabbed screen. It builds tabs from MainTab, keeps per-tab refresh flags and
 * unread badges, and reacts to callbacks from data models reached through Singleton. Once
 * setOperationData stores the IOperationData, listeners are registered and community, family and
 * cleanup requests are sent; their callbacks update badges, refresh tabs, open the login or
 * verification screen, or show dialogs. Listeners are removed in onPause and added again in
 * onResume. Results from child activities come back as result codes that mark tabs stale, switch
 * tabs or finish. A hidden tab is refreshed later: isNeedRefreshNow sets a flag, and onTabChanged
 * clears it when that tab is shown.
 */
package dli.app.wowbwow;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.androidquery.service.MarketService;

import dli.actor.bonus.TaskRequest;
import dli.actor.community.CommunityData;
import dli.actor.community.CommunityRequest;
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
import dli.app.wowbwow.extend.CustomFragmentTabHost;
import dli.app.wowbwow.extend.MainTab;
import dli.app.wowbwow.extend.MyDialog;
import dli.app.wowbwow.extend.WowbWowFunction;
import dli.app.wowbwow.fragment.CommunityFragment;
import dli.app.wowbwow.fragment.CommunityMainFragment;
import dli.app.wowbwow.fragment.FollowFragment;
import dli.app.wowbwow.fragment.MyFragment;
import dli.controller.IExcerpt;
import dli.log.RTILog;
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
import dli.ui.tab.TabView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends BaseActivity implements
		TabHost.OnTabChangeListener, IExcerpt {

	/**
	 * Set up in onCreate; every tab switch, tab count and tab view lookup goes through it.
	 */
	private CustomFragmentTabHost mTabHost;
	public static boolean hasInit = true;
	/**
	 * Null until setOperationData runs, which is why several callbacks and onPause check it before
	 * use.
	 */
	private IOperationData op;
	private JSONObject user;
	private ImageView introduce;
	private MyDialog dialog;
	private JSONArray msgCardType = new JSONArray();
	/**
	 * Lets onResume skip updateTitle on the first resume, which directly follows onCreate.
	 */
	private boolean isFirst = true;
	private boolean loginFlag = false;
	/**
	 * Set from the logged-in user in onUserLogin, or from the in-use saved account in onUserError.
	 */
	private int uid;
	/**
	 * Read only in onUserLogin; the account record is saved only when both are non-null and the
	 * account matches the server's user name.
	 */
	private String _account, _pass;
	/**
	 * Each badge is taken lazily from badgeViews by showBadge and styled by initBadge once, on
	 * first use.
	 */
	private BadgeView followBadge, exchangeBadge, taskBadge, myBadge,
			communityBadge;
	/**
	 * Filled by initTabs with one entry per tab actually added, in tab order, so an index here
	 * matches a tab position.
	 */
	private ArrayList<BadgeView> badgeViews = new ArrayList<BadgeView>();
	/**
	 * 当前app版本号
	 */
	private String version;

	// Listener
	private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {
		// Saves the login to local storage only when the server's user name equals the typed
		// account; stopLoading runs for every successful login.
		@Override
		public void onUserLogin(boolean isLogin) {
			if (isLogin) {
				if (_pass != null
						&& _account != null
						&& DrupalUserData.getData(op).getUserData()
								.optString("name").equals(_account)) {
					// The local user shadows the field of the same name, so this record is built
					// only for the SQLite request.
					JSONObject user = new JSONObject();
					uid = DrupalUserData.getData(op).getUserData()
							.optInt("uid");
					DefineCode.showBonus = DrupalUserData.getData(op)
							.showBonus();
					try {
						user.put("uid", uid);
						user.put("account", _account);
						user.put("pass", _pass);
						user.put("mail", DrupalUserData.getData(
								op).getUserData().optString(
								"mail"));
						user.put("picture", DrupalUserData.getData(
								op).getUserData().optString(
								"picture"));
						user.put("local_name", DrupalUserData.getData(
								op).getUserData().optJSONObject(
										"local_name"));
						user.put("school", DrupalUserData.getData(
								op).getUserData().optJSONObject(
										"school"));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					op.executeAction(new SqliteAccountRequest(uid, user, false));
				}

				stopLoading();
			}
		}

		// Reads the roles from the loaded user. A student is sent to VerificationActivity and this
		// screen closes; any other user gets a family list request. The push message check is sent
		// in both cases.
		@Override
		public void onUserLoad() {
			updateTitle();
			stopLoading();
			user = DrupalUserData.getData(op).getUserData();
			if (user != null) {
				DefineCode.showBonus = DrupalUserData.getData(op).showBonus();
				boolean isStd = false, haveFamily = false;
				if (DrupalUserData.getData(op).getUserData() != null) {
					JSONObject roles = DrupalUserData.getData(op).getUserData()
							.optJSONObject("roles");
					if (roles != null) {
						// Roles is a JSON object whose values are role names; only values are
						// compared and keys are ignored.
						Iterator keys = roles.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							// 判断是学生或是家长
							if (roles.optString(key).equals("Student")) {
								isStd = true;
								break;
							}
						}
					}

					// Only the presence of the key counts, so an empty family entry still sets
					// haveFamily.
					if (DrupalUserData.getData(op).getUserData() // 判断是否有孩子
							.has("family")) {
						haveFamily = true;
					}
				}

				if (isStd) {
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setClass(MainTabActivity.this,
								VerificationActivity.class);
						intent.putExtra("isOld", true);
						if (haveFamily) {
							intent.putExtra("haveFamily",
									true);
						}

						startActivity(intent);
						// finish does not end this method, so the push check below is still sent
						// after redirecting.
						finish();
				} else {
					op.executeAction(new FamilyRequest(3));
				}
				op.executeAction(new PushMsgcheckRequest(0));
			}

		}

		// Looks for the account marked in use among the saved ones. For example, if getInUse
		// returns 42 and an entry has uid 42, then uid becomes 42; if no entry matches, uid keeps
		// its value. The login screen is then shown and this activity finishes.
		@Override
		public void onUserError(String errMsg) {
			JSONArray acs = AccountsData.getData(op).getAccounts();
			for (int i = 0; i < acs.length(); i++) {
				if (AccountsData.getData(op).getInUse() == acs.optJSONObject(i)
						.optInt("uid")) {
					uid = AccountsData.getData(op).getInUse();
				}
			}
			ImageToast.makeError(MainTabActivity.this, errMsg);
			showLoginView();
		}

		@Override
		public void onNetError(String errMsg) {
			showDialog(errMsg);
			stopLoading();
		}

		// The toast shows bonus, while questionnaire_bonus is what gets stored in UserBonusData.
		// The extra dialog appears only when questionnaire_status is exactly "2", and the task
		// request is sent either way.
		@Override
		public void getBonus(String bonus, String questionnaire_remain,
				String questionnaire_status, String questionnaire_bonus,
				String questionnaire_title) {
			UserBonusData.getData(op).setBonus(questionnaire_bonus);
			Toast.makeText(
					getApplicationContext(),
					String.format(
							getResources().getString(R.string.extra_bonus),
							bonus), Toast.LENGTH_LONG).show();
			if (questionnaire_status.equals("2")) {
				MyDialog dialog = new MyDialog(MainTabActivity.this);
				dialog.setTitle(getResources().getString(
						R.string.questionnaire_Hint));
				String msg = String.format(
						getString(R.string.extra_finish), questionnaire_title);
				dialog.setMessage(msg);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
						.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				dialog.show();
			}
			op.executeAction(new TaskRequest(true));
		}
	};

	/**
	 * Only a lost connection is reported; a successful connect produces nothing.
	 */
	private DrupalServiceState.ServiceListener servListener = new DrupalServiceState.ServiceListener() {
		@Override
		public void onConnect(boolean connected) {
			if (!connected) {
				ImageToast.makeWarring(MainTabActivity.this,
						getString(R.string.err_connect_error));
			}
		}
	};

	/**
	 * Sends the user to login only when no accounts are saved and none is marked in use, which is
	 * a negative in-use id.
	 */
	private AccountsData.AccountsListener accountsListener = new AccountsData.AccountsListener() {
		@Override
		public void onAccountsLoad() {
			if (AccountsData.getData(op).getAccounts().length() <= 0
					&& AccountsData.getData(op).getInUse() < 0) {
				showLoginView();
			}
		}
	};

	/**
	 * Only delegates to the base listener, but it is still added and removed with the others.
	 */
	private QuestionnaireData.QuestionnaireListener questionnaireListener = new QuestionnaireData.QuestionnaireListener() {
		@Override
		public void onQuestionnaireDataLoaded(boolean loaded) {
			super.onQuestionnaireDataLoaded(loaded);
		}

	};
	private FamilyData.FamilyListener familyListener = new FamilyData.FamilyListener() {
		// Runs when the family list loads: the task tab is marked for refresh and badges are
		// recomputed, since the My badge depends on the child count.
		@Override
		public void getChilds(boolean isSuccess) {

			if (isSuccess) {
				stopLoading();
				isNeedRefreshNow(R.string.fragment_title_task);
				showBadge();
			}
		}

		@Override
		public void familyError(String error) {
			showDialog(error);
			stopLoading();
		}

		// After several children are joined, the group and task tabs go stale and the family list
		// is fetched again so getChilds fires with fresh data.
		@Override
		public void isAddChildsSuccess(boolean isSuccessJoinChilds) {
			if (isSuccessJoinChilds) {
				isNeedRefreshNow(R.string.fragment_title_group);
				isNeedRefreshNow(R.string.fragment_title_task);
				op.executeAction(new FamilyRequest(3));
			}
		}

		// The list is fetched again whatever the result, and loading stops first.
		@Override
		public void isAddChildSuccess(boolean isSuccessJoinChild) {
			stopLoading();
			op.executeAction(new FamilyRequest(3));
		}

		@Override
		public void onNetError(String errMsg) {

			showDialog(errMsg);
			stopLoading();
		}
	};

	/**
	 * 控制积分显示
	 */
	private UserBonusData.UserBonusListener userBonusListener = new UserBonusData.UserBonusListener() {

		@Override
		public void onUserBonusDataLoaded(boolean hasUserBonusData) {
			if (hasUserBonusData && UserBonusData.hasData(op))
				updateBonus();
		}

		@Override
		public void onUserBonusDataLoadError(String error) {
			ImageToast.makeNormal(getApplicationContext(), error);
		}

		@Override
		public void onUserAcceptUseBonus(boolean hasUserAccept) {

		}

		@Override
		public void onUserAcceptError(String errMsg) {
			ImageToast.makeNormal(getApplicationContext(), errMsg);
		}
	};

	private CommunityData.CommunityListener communityListener = new CommunityData.CommunityListener() {
		// Badges change only when the community model exists and holds unread data.
		@Override
		public void unRead() {
			if (op != null && CommunityData.hasData(op))
				if (CommunityData.getData(op).getUnRead() != null)
					showBadge();
		}

		@Override
		public void onTabUnreadClean() {
			showBadge();
		}
	};

	@Override
	protected void onCreate() {
		setContentView(R.layout.activity_main_tab_wall);
		CommonFunction.updateShortcutBadge(getApplicationContext(), true);
		if (getIntent().getExtras() != null)
			if (getIntent().getExtras().getString("imagePath") != null) {
				String[] path = getIntent().getExtras().getString("imagePath")
						.split("/");
				RTILog.t("ImagePath", path.toString());
				// Takes the second-to-last path segment, the image's folder:
				// "/sdcard/Pictures/Shots/a.png" splits into "", "sdcard", "Pictures", "Shots",
				// "a.png", giving "Shots".
				String file = path != null ? path[path.length - 2] : "";
				String msg = getString(R.string.screenshot_hint_msg1) + file
						+ getString(R.string.screenshot_hint_msg2);
				MyDialog photoDialog = new MyDialog(this);
				photoDialog.setMessage(msg);
				photoDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				photoDialog.setCancelable(false);
				photoDialog.show();
			}
		mTabHost = (CustomFragmentTabHost) findViewById(R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.content);
		// setShowDividers exists only from API 11, hence the version check.
		if (Build.VERSION.SDK_INT > 10)
			mTabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_NONE);
		// Defaults to true when the extra is absent, so every tab is shown.
		DefineCode.showBonus = getIntent().getExtras().getBoolean(
				"showBonus", true);
		initTabs();
		mTabHost.setCurrentTab(0);
		mTabHost.setOnTabChangedListener(this);
		// 检查更新
		MarketService ms = new MarketService(this);
		ms.checkVersion();

		// Registers this activity with Singleton as an IExcerpt; op arrives through
		// setOperationData from that interface.
		Singleton.addExcerpt(this, this);
	}

	/**
	 * Back does not leave at once: only the positive button calls the base onBackPressed and then
	 * resets Singleton; the negative button just closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		final MyDialog confirm = new MyDialog(this);
		confirm.setMessage(getString(R.string.exit_confirm_msg));
		confirm.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
		confirm.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						MainTabActivity.super.onBackPressed();
						Singleton.reset();
					}
				});
		confirm.show();
	}

	@Override
	public void setOperationData(IOperationData operationData) {
		this.op = operationData;
		updateListeners(true);
		user = DrupalUserData.getData(op).getUserData();
		if (user != null) {
			WowbWowFunction.uid = DrupalUserData.getData(op).getUid();
			op.executeAction(new CommunityRequest(7));
			DefineCode.showBonus = DrupalUserData.getData(op).showBonus();
			if (FamilyData.getData(op).getChilds() == null)
				op.executeAction(new FamilyRequest(3));
			if (getIntent().getStringExtra("stu_ac") != null)
				op.executeAction(new FamilyRequest(1, getIntent().getStringExtra("stu_ac"), getIntent().getStringExtra("stu_pass")));
			showBadge();
		}
		if (MsgWallData.hasData(op))
			op.executeAction(new TrashClearRequest(1,
					"Android/data/dli.app.wowbwow/cache"));

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Skipped before op is set.
		if (op != null)
			updateListeners(false);
	}

	@Override
	protected void onResume() {
		if (isFirst)
			isFirst = false;
		else
			updateTitle();
		updateListeners(true);

		super.onResume();
	}

	/**
	 * Add and remove must name the same seven listeners, or one would stay registered after pause.
	 */
	private void updateListeners(boolean add) {
		if (add) {
			Singleton.addListener(this, servListener);
			Singleton.addListener(this, userListener);
			Singleton.addListener(this, accountsListener);
			Singleton.addListener(this, questionnaireListener);
			Singleton.addListener(this, userBonusListener); // for update bonus
			Singleton.addListener(this, familyListener);
			Singleton.addListener(this, communityListener);
		} else {
			Singleton.removeListener(this, servListener);
			Singleton.removeListener(this, userListener);
			Singleton.removeListener(this, accountsListener);
			Singleton.removeListener(this, questionnaireListener);
			Singleton.removeListener(this, userBonusListener); // for update
																// bonus
			Singleton.removeListener(this, familyListener);
			Singleton.removeListener(this, communityListener);
		}
	}

	/**
	 * Walks MainTab in declaration order. A tab is added when bonuses are shown or the tab is
	 * marked isShowOnNoBonus. Its localized name becomes the tag that findFragmentByTag uses
	 * elsewhere. The real content is the fragment class passed to addTab; the factory view is only
	 * a placeholder. Each tab starts with its refresh flag false.
	 */
	private void initTabs() {
		MainTab[] tabs = MainTab.values();
		int size = tabs.length;
		for (int i = 0; i < size; i++) {
			MainTab mainTab = tabs[i];
			if (DefineCode.showBonus || mainTab.isShowOnNoBonus()) {
				TabHost.TabSpec tab = mTabHost.newTabSpec(getString(mainTab
						.getResName()));
				TabView indicator = new TabView(getApplicationContext());
				indicator.setImg(mainTab.getResIcon());
				indicator.setText(getString(mainTab.getResName()));
				indicator.setTextSelector(R.drawable.main_tab_text);
				tab.setIndicator(indicator.getRootView());
				tab.setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tag) {
						return new View(MainTabActivity.this);
					}
				});
				badgeViews.add(indicator.getBadgeView());
				tabRefreshList.put(getString(mainTab.getResName()), false);
				mTabHost.addTab(tab, mainTab.getClz(), null);
			}
		}
	}

	/**
	 * Switches tab, then after 350 ms looks up the fragment under that tag. It calls moveTo only
	 * if the fragment is a CommunityMainFragment; the runnable is posted once and never posted
	 * again.
	 */
	public void moveToCommunityTab(int moveToTabResNameId,
			final int moveToPosition) {
		final String resName = getString(moveToTabResNameId);
		mTabHost.setCurrentTabByTag(resName);
		final Handler hd = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Fragment fg = getSupportFragmentManager().findFragmentByTag(
						resName);
				if (fg instanceof CommunityMainFragment) {
					((CommunityMainFragment) fg).moveTo(moveToPosition);
					hd.removeCallbacks(this);
				}
			}
		};
		hd.postDelayed(runnable, 350);
	}

	/**
	 * Tabs are found by their localized name, the same tag initTabs gave them.
	 */
	public void moveToTab(int moveToTabResNameId) {
		final String resName = getString(moveToTabResNameId);
		mTabHost.setCurrentTabByTag(resName);
	}

	/**
	 * 各個頁面的更新
	 * 
	 * @param fg
	 */
	public void refreshFragmentData(Fragment fg) {
		// Dispatches on the fragment's type. CommunityMainFragment refreshes through updateList;
		// null and any other type are ignored.
		if (fg != null) {
			if (fg instanceof FollowFragment) {
				((FollowFragment) fg).refresh();
			} else if (fg instanceof ExchangeMainFragment) {
				((ExchangeMainFragment) fg).refresh();
			} else if (fg instanceof ExchangeTaskFragment) {
				((ExchangeTaskFragment) fg).refresh();
			} else if (fg instanceof CommunityFragment) {
				((CommunityFragment) fg).refresh();
			} else if (fg instanceof CommunityMainFragment) {
				((CommunityMainFragment) fg).updateList();
			}
		}
	}

	/**
	 * 更新共用的积分
	 */
	public void updateBonusData(int fgTag) {
		// Only the follow and the two exchange fragments have a bonus update; the community and My
		// branches do nothing.
		final String fgName = getString(fgTag);
		Fragment fg = getSupportFragmentManager().findFragmentByTag(fgName);
		if (fg != null) {

			if (fg instanceof FollowFragment) {
				((FollowFragment) fg).updateBonus();
			} else if (fg instanceof ExchangeMainFragment) {
				((ExchangeMainFragment) fg).updateBonus();
			} else if (fg instanceof ExchangeTaskFragment) {
				((ExchangeTaskFragment) fg).updateBonus();
			} else if (fg instanceof CommunityFragment) {
			} else if (fg instanceof MyFragment) {
			}
		}
	}

	/**
	 * Key is a tab tag; true means the tab's data changed while it was not visible, so it must
	 * refresh when next shown.
	 */
	private HashMap<String, Boolean> tabRefreshList = new HashMap<String, Boolean>();
	private boolean followRefresh = false;
	private boolean shopRefresh = false;
	private boolean taskRefresh = false;
	private boolean communityRefresh = false;

	@Override
	public void onTabChanged(final String tabId) {
		// Marks only the current tab's image and text as selected, so the text selector and icons
		// show which tab is active.
		int size = mTabHost.getTabWidget().getTabCount();
		for (int i = 0; i < size; i++) {
			View v = mTabHost.getTabWidget().getChildTabViewAt(i);
			if (i == mTabHost.getCurrentTab()) {
				v.findViewById(R.id.tabImage).setSelected(true);
				v.findViewById(R.id.tabText).setSelected(true);
			} else {
				v.findViewById(R.id.tabImage).setSelected(false);
				v.findViewById(R.id.tabText).setSelected(false);
			}
		}

		// A tag missing from the map returns null, and unboxing it throws; the catch lets the rest
		// of the tab change go on.
		try {
			// 根据tag刷新各個頁面
			if (tabRefreshList.get(tabId)) {
				Fragment fg = getSupportFragmentManager().findFragmentByTag(
						tabId);
				refreshFragmentData(fg);
				tabRefreshList.put(tabId, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clears the community unread mark for the new tab's index, except the first tab; for
		// example, switching to the third tab calls cleanTabUnRead("2").
		if (op != null && CommunityData.hasData(op)
				&& mTabHost.getCurrentTab() != 0)
			CommunityData.getData(op).cleanTabUnRead(
					"" + mTabHost.getCurrentTab());
	}

	/**
	 * CLEAR_TOP plus finish drops this screen, so back from login does not return here.
	 */
	private void showLoginView() {
		Intent intent = new Intent();
		intent.setClass(MainTabActivity.this, HelloActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Only re-reads the user and the bonus flag; when the model exists without a user,
	 * Singleton.restart is called.
	 */
	public void updateTitle() {
		if (DrupalUserData.hasData(op)) {
			user = DrupalUserData.getData(op).getUserData();
			if (user != null) {
				DefineCode.showBonus = DrupalUserData.getData(op).showBonus();
			} else {
				Singleton.restart();
			}
		}
	}

	private void stopLoading() {
		if (loginFlag) {
			loginFlag = false;
		}
	}

	/**
	 * One dialog is created lazily and reused. It can't be cancelled with back or an outside tap,
	 * and it is shown only if not already visible.
	 */
	private void showDialog(String msg) {
		if (dialog == null) {
			dialog = new MyDialog(this);
			dialog.setMessage(msg);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dialog.setCancelable(false);
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * The My badge shows when family data is loaded with zero children, and hides otherwise. The
	 * last entry of badgeViews is used as that badge. Unread keys "0" to "3" map to badgeViews
	 * indexes 0 to 3. Keys "1" to "3" apply only when bonuses are shown and enough tabs exist. For
	 * example, {"0":2,"2":0} shows the follow badge and hides the task badge.
	 */
	public void showBadge() {
		// 提示 我的 badge
		if (op != null && FamilyData.hasData(op)
				&& FamilyData.getData(op).getChilds() != null
				&& FamilyData.getData(op).getChilds().length() < 1) {
			if (myBadge != null) {
				myBadge.show();
			} else {
				if (badgeViews != null)
					try {
						myBadge = badgeViews.get(badgeViews.size() - 1);
						initBadge(myBadge);
						myBadge.show();
					} catch (Exception e) {
						e.printStackTrace();
					}

			}
		} else {
			if (myBadge != null) {
				myBadge.hide();
			}
		}
		// 关注 分享 任务 交换 badge
		if (op != null && CommunityData.getData(op).getUnRead() != null) {
			JSONObject unreadData = CommunityData.getData(op).getUnRead();
			RTILog.t("unreadData", unreadData.toString());
			if (unreadData.has("0")) {
				if (followBadge == null) {
					followBadge = badgeViews.get(0);
					initBadge(followBadge);
				}
				if (unreadData.optInt("0") > 0)
					followBadge.show();
				else
					followBadge.hide();
			}
			if (unreadData.has("1") && DefineCode.showBonus) {
				if (badgeViews.size() > 1) {
					if (exchangeBadge == null) {
						exchangeBadge = badgeViews.get(1);
						initBadge(exchangeBadge);
					}
					if (unreadData.optInt("1") > 0)
						exchangeBadge.show();
					else
						exchangeBadge.hide();
				}
			}
			if (unreadData.has("2") && DefineCode.showBonus) {
				if (badgeViews.size() > 2) {
					if (taskBadge == null) {
						taskBadge = badgeViews.get(2);
						initBadge(taskBadge);
					}
					if (unreadData.optInt("2") > 0)
						taskBadge.show();
					else
						taskBadge.hide();
				}
			}
			if (unreadData.has("3") && DefineCode.showBonus) {
				if (badgeViews.size() > 3) {
					if (communityBadge == null) {
						communityBadge = badgeViews.get(3);
						initBadge(communityBadge);
					}
					if (unreadData.optInt("3") > 0)
						communityBadge.show();
					else
						communityBadge.hide();
				}
			}
		}
	}

	/**
	 * Shared styling for every badge, applied once when showBadge first picks it up.
	 */
	private void initBadge(BadgeView v) {
		if (v != null) {
			v.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.my_badge_bg));
			v.setBadgePosition(6);
			v.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * Only the shop and task tabs show the shared bonus.
	 */
	public void updateBonus() {
		updateBonusData(R.string.fragment_title_shop);
		updateBonusData(R.string.fragment_title_task);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case Activity.RESULT_OK:
			isNeedRefreshNow(R.string.fragment_title_group);
			isNeedRefreshNow(R.string.fragment_title_task);
			break;
		case 102:
			finish();
			break;
		case 103:

			isNeedRefreshNow(R.string.fragment_title_group);
			isNeedRefreshNow(R.string.fragment_title_task);
			op.executeAction(new CommunityRequest(7));
			showBadge();
			break;

		case 100:
			isNeedRefreshNow(R.string.fragment_title_shop);
			break;
		case 101:
			isNeedRefreshNow(R.string.fragment_title_task);
			if (op != null && MsgWallData.hasData(op))
				MsgWallData.getData(op).setFilterList(null);
			break;

		case 108:
			isNeedRefreshNow(R.string.fragment_title_task);
			break;

		case 109:
			moveToTab(R.string.fragment_title_task);
			break;

		case 110:
			moveToTab(R.string.fragment_title_shop);
			break;
		case 115:
			isNeedRefreshNow(R.string.fragment_title_group);
			isNeedRefreshNow(R.string.fragment_title_msg);
			break;
		case 116:
			// With no data nothing happens. If follow state changed, the group and message tabs go
			// stale; otherwise the unread count for gid, default 0, is updated and the follow list
			// is refreshed directly.
			if (data != null)
				if (data.getBooleanExtra("isFollowChange", false)) {
					isNeedRefreshNow(R.string.fragment_title_group);
					isNeedRefreshNow(R.string.fragment_title_msg);
				} else {
					final String fgName = getString(R.string.fragment_title_group);
					Fragment fg = getSupportFragmentManager()
							.findFragmentByTag(fgName);
					if (fg != null && fg instanceof FollowFragment) {
						if (op != null)
							try {
								CommunityData
										.getData(op)
										.updateFollowUnread(
												data.getIntExtra("gid", 0));
								showBadge();
							} catch (Exception e) {
								e.printStackTrace();
							}
						((FollowFragment) fg).updateList(data.getIntExtra(
								"gid", 0));
					}
				}
			break;
		case 120:
			isNeedRefreshNow(R.string.fragment_title_msg);
			isNeedRefreshNow(R.string.fragment_title_group);
			break;
		default:
			break;
		}
	}

	/**
	 * 判断是否需要立即刷新 刷新完后， 不需要立刻刷新时，需要把是否刷新的状态存着
	 * 
	 * @param nameTab 判断刷新的哪个标签
	 */
	public void isNeedRefreshNow(int nameTab) {
		final String fgName = getString(nameTab);
		Fragment fg = getSupportFragmentManager().findFragmentByTag(fgName);
		if (fg != null && fg.isVisible()) {
			refreshFragmentData(fg);
		} else {
			tabRefreshList.put(getString(nameTab), true);
		}
	}
}
