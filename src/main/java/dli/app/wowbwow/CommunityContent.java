/*
 * Shows one group's message-card wall: a parallax header with the group's image, icon, name and
 * brief; a follow bar; a filter or sort popup; a "more" popup; and floating add and edit buttons.
 * onCreate reads the intent extras and builds the views, then setOperationData supplies op and
 * sends the first request. Groups opened from the popular list first fetch group info, and
 * onCommunityInfoLoad then calls setupFromInfo to build the wall. Replies arrive through the three
 * listener fields, which are registered in onResume and removed in onPause, and call updateList or
 * loadStop. Every request is preceded by loadStart and ended by a callback that calls loadStop,
 * and getCardlistRequest reads cardType, sortNewest, childs and typeKey to build each card-list
 * request.
 */
package dli.app.wowbwow;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import dli.actor.bonus.TaskRequest;
import dli.actor.community.CommunityData;
import dli.actor.community.CommunityRequest;
import dli.actor.msg.MsgCardRequest;
import dli.actor.msg.MsgRequest;
import dli.actor.user.OfficialRequest;
import dli.app.exchange.AdExchangeActivity;
import dli.app.exchange.AdTaskActivity;
import dli.app.exchange.ExchangeDetailActivity;
import dli.app.floatingacionbutton.FloatingActionButton;
import dli.app.floatingacionbutton.ScrollDirectionListener;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.adapter.MsgCardAdapter;
import dli.app.wowbwow.adapter.PopupWindowAdapter;
import dli.app.wowbwow.extend.MyDialog;
import dli.app.wowbwow.extend.WowbWowFunction;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.DrupalUserData;
import dli.model.MsgWallData;
import dli.model.OfficialData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.expandabletextview.ExpandableTextView;
import dli.ui.function.CommonFunction;
import dli.ui.parallaxlistview.ParallaxListView;

import java.net.URI;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Official content view activity.
 * <p>
 * 群組內容主頁面
 * Can use for Community、Class、Event、Fan Club.
 * </p>
 */
public class CommunityContent extends BaseActivity implements IExcerpt {
	/**
	 * Extras of the launching intent. They are read again long after onCreate for "id", "pos",
	 * "code", "image", "icon" and "childs", so they must remain the original bundle.
	 */
	private Bundle extrasData;
	/**
	 * Null until setOperationData runs. refresh, getCardlistRequest, clearUnRead and the click
	 * handlers use it without a check, so they assume that call has already happened.
	 */
	private IOperationData op;
	private MsgCardAdapter adapter;
	private CustomActionBar csActionBar;
	private ParallaxListView communityMsgList;
	private LinearLayout groupSelect;
	private LinearLayout followLayout;
	private ProgressBar loadmore_load;
	private ProgressBar loading;
	private View retry;
	/**
	 * Blocks further next-page requests while true. The scroll listener sets it when it asks for a
	 * page, onMsgListLoaded(true) keeps it set, and refresh, the swipe gesture and
	 * onMsgListProgress clear it.
	 */
	private boolean scrollbottomFlag = false;
	private Intent contactBookIntent;
	/**
	 * Compared against resource strings throughout. updateView, initPopupWindow, initHeaderUI and
	 * getCardlistRequest call equals on it without a null check.
	 */
	private String typeKey;// gid_type
	/**
	 * Child ids from the "childs" extra. getCardlistRequest appends them after the user's own uid,
	 * and they are forwarded to the contact book and homework screens.
	 */
	private String[] childs;
	/**
	 * Set when a type 303 card is tapped: true when the card's date is before today.
	 * toParentShareAddActivity then shows a toast instead of opening the editor.
	 */
	private boolean toDay = false;
	/**
	 * Set by refresh so that loadStop scrolls back to the top once, after the reloaded page
	 * arrives.
	 */
	private boolean upSelection = false;
	private Intent homeworkIntent;
	// Lists
	private ListPopupWindow filterPopup;
	private PopupWindowAdapter filterAdapter;
	private ListPopupWindow morePopup;
	private PopupWindowAdapter moreAdapter;
	private FloatingActionButton fab;
	private FloatingActionButton fabCommunityEdit;// Edit 按鈕
	private View listHeader;
	private ImageView communityImage;
	private ImageView communityIcon;
	private TextView communityName;
	private TextView communityType;
	private ExpandableTextView expandableTextView;
	private LinearLayout about;
	private String officialCode;
	private boolean isFollow;// 是否有追蹤
	private boolean isManager;// 是否為 Manager
	private int post_perm;
	/**
	 * Shared image loader used for the header background and icon.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Background-image options: the class default drawable for loading, empty URI and failure,
	 * cached in memory and on disk.
	 */
	DisplayImageOptions options;
	private Intent questionnaireIntent;
	private Intent tapeIntent;
	private Intent parentShareAddIntent;
	/**
	 * -1 means no card-type filter, because getCardlistRequest adds a type only when it is above
	 * zero. Only the school filter popup changes it.
	 */
	private int cardType = -1;
	/**
	 * Set only by the swipe gesture, so loadStop knows to stop the swipe spinner and re-enable the
	 * list.
	 */
	private boolean refreshFlag = false;
	private boolean fromFanClub;
	private boolean fromForms;
	private boolean fromPopular;
	private SwipeRefreshLayout laySwipe;
	/**
	 * Source for the header texts and images, picked by updateCommunityInfo from the cached list
	 * that matches where the screen was opened from.
	 */
	private JSONObject info;
	/**
	 * Full group info stored by onCommunityInfoLoad. setupFromInfo reads permissions and unread
	 * counts from its "data" object.
	 */
	private JSONObject communityData;
	private int status;
	private MyDialog dialog;
	private int gid;
	private String gFeature;
	/**
	 * For school groups it decides the action-bar icon, whether the more popup is built, and what
	 * setClassFilter lists.
	 */
	private boolean canTalk = true;// 是否可發言，預設為 true
	/**
	 * Returned to the caller in the 116 result when the screen is left.
	 */
	private boolean isFollowChange = false;// 是否有追蹤狀態變更
	/**
	 * Popup visibility is tracked by hand so that the same button toggles between show and
	 * dismiss.
	 */
	private boolean isFilterPopShow = false;
	private boolean isMorePopShow = false;
	/**
	 * Sent with card-list requests only for community, fan-club and forms groups. It starts from
	 * the "hasUnread" extra and may be replaced by setupFromInfo or by the sort popup.
	 */
	private boolean sortNewest = false;// 排序方式 true =最新訊息，將最新留言卡片置頂，false =最新回覆，按回覆順序排序
	// 避免GA tracker 重複發送事件
	private boolean isAleardySendGAEvent = false;

	/**
	 * setupFromIntent must run first, because the menus, the popups and updateView read typeKey,
	 * canTalk, isFollow and the permission fields. The fabs and followLayout must be found before
	 * updateView runs.
	 */
	@Override
	protected void onCreate() {
		// set content view
		setContentView(R.layout.activity_official_content);
		// 取得 extras 資料
		extrasData = this.getIntent().getExtras();
		// 從 Intent 設定
		setupFromIntent();
		// Custom Actionbar
		csActionBar = new CustomActionBar(getApplicationContext(), this);
		// Actionbar set selector
		csActionBar.setSelector();
		// Actionbar set up menu items
		if (typeKey != null) {
			// Fan clubs get only a refresh icon, so they have no more popup entry point.
			if (typeKey.equals(getString(R.string.community_feature_fan_club))) {
				
				int[] resIcons = { R.drawable.ic_refresh };
				int[] resStrs = { R.string.menu_refresh };
				csActionBar.setMenus(resIcons, resStrs);
			} else if (typeKey.equals(getString(R.string.group_school))&& (typeKey.equals(getString(R.string.group_school)) && !canTalk) ) {
				
				int[] resIcons = { R.drawable.ic_refresh };
				int[] resStrs = { R.string.menu_refresh };
				csActionBar.setMenus(resIcons, resStrs);
			}
			else {
				
				// All other cases get the more icon, and setMenuClickListener wires it to
				// morePopup.
				int[] resIcons = { R.drawable.more };
				int[] resStrs = { R.string.menu_more };
				csActionBar.setMenus(resIcons, resStrs);
			}
			// set list view item listener
			setMenuClickListener(csActionBar.getMenus());
		}
		// Actionbar add to actionbar
		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		// The custom action bar view is placed inside the toolbar, and only the custom view is
		// displayed.
		setSupportActionBar(actionbar);
		// display custom view
		getSupportActionBar().setCustomView(csActionBar.getView());
		// display options
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// add actionbar items listener
		csActionBar.getBackLayout().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Hides the soft keyboard before leaving so it does not stay over the previous
				// screen.
				if (getCurrentFocus() != null) {
					InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				if (op != null) {
					// In effect this is true whenever isFollow is true, whatever fromFanClub and
					// fromForms hold. Only followed groups clear unread marks and return result
					// 116 with gid and isFollowChange.
					if ((!fromFanClub && !fromForms && isFollow) || ((fromFanClub || fromForms) && isFollow)) {
						clearUnRead();
						Intent i = new Intent();
						i.putExtra("gid", gid);
						i.putExtra("isFollowChange", isFollowChange);
						setResult(116, i);
					}
				}
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		// The title area becomes a filter selector only for these four group types. Other types
		// show a fixed title instead.
		if (typeKey != null
				&& (typeKey.equals(getString(R.string.group_school))
						|| typeKey.equals(getString(R.string.group_community))
						|| typeKey.equals(getString(R.string.community_feature_fan_club)) || typeKey
							.equals(getString(R.string.community_feature_forms)))) {
			groupSelect = csActionBar.getSelect();
			((ImageView) groupSelect.findViewById(R.id.selectorImage)).setImageResource(R.drawable.filter_arrow);
			// Does nothing until initPopupWindow has created filterPopup. The popup is anchored to
			// the action bar's center view.
			groupSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (filterPopup != null) {
						if (isFilterPopShow) {
							filterPopup.dismiss();
							isFilterPopShow = false;
						} else {
							isFilterPopShow = true;
							filterPopup.setAnchorView(csActionBar.getCenter());
							filterPopup.show();
						}
					}
				}
			});
		} else {
			// 設定標題
			csActionBar.setTitle(R.string.group_select);
		}
		// go to retry full layout
		retry = findViewById(R.id.retry);
		retry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				refresh();
			}
		});
		// refresh set
		laySwipe = (SwipeRefreshLayout) findViewById(R.id.laySwipe);
		laySwipe.setOnRefreshListener(onSwipeToRefresh);
		laySwipe.setColorSchemeResources(R.color.holo_red_light, R.color.holo_blue_light, R.color.holo_green_light,
				R.color.holo_orange_light);
		// message listview
		communityMsgList = (ParallaxListView) findViewById(R.id.officialMsgList);
		// follow
		followLayout = (LinearLayout) findViewById(R.id.followLayout);
		followLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				loadStart();
				// Follows the group by id. The reply comes through
				// communityListener.onFollowCommunity, which also ends the loading state.
				op.executeAction(new CommunityRequest(extrasData.getInt("id"), true));
			}
		});
		// loading
		loading = (ProgressBar) findViewById(R.id.loading);
		// The spinner stays visible from creation until the first loadStop.
		loading.setVisibility(View.VISIBLE);
		// 官方所需要的 officail code
		officialCode = extrasData.getString("code");
		// 小孩們
		childs = this.getIntent().getExtras().getStringArray("childs");
		// cache options
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.class_image_default)
				.showImageForEmptyUri(R.drawable.class_image_default).showImageOnFail(R.drawable.class_image_default)
				.cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		// fabs
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fabCommunityEdit = (FloatingActionButton) findViewById(R.id.fabCommunityEdit);
		// UI
		updateView();
		// PopupWindows
		initPopupWindow();
		// intent
		initIntent();
		// Registers this activity with Singleton as an IExcerpt; setOperationData is the IExcerpt
		// method that receives op.
		Singleton.addExcerpt(this, this);
	}

	/** 返回上個頁面時，如果有修改沒有更新到，需要重新更新 */
	public void onBackPressed() {

		// Same exit steps as the toolbar back button: clear unread marks and return 116 for
		// followed groups, then close with the slide-out animation.
		if (op != null) {
			if ((!fromFanClub && !fromForms && isFollow) || ((fromFanClub || fromForms) && isFollow)) {
				// 清除該社群未讀訊息紀錄
				clearUnRead();
				Intent i = new Intent();
				i.putExtra("gid", gid);
				i.putExtra("isFollowChange", isFollowChange);
				setResult(116, i);
			}
		}
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		super.onBackPressed();
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Listeners are removed here and re-added in onResume, so callbacks reach this screen only
		// while it is in the foreground.
		updateListeners(false);
	}

	/** 註冊/取消註冊 listener */
	private void updateListeners(boolean turnOn) {

		if (turnOn) {
			// 卡片相關資料
			Singleton.addListener(this, cardListener);
			Singleton.addListener(this, communityListener);
			// 官方資料回傳 Listener
			Singleton.addListener(this, officialListener);
		} else {
			// 卡片相關資料
			Singleton.removeListener(this, cardListener);
			Singleton.removeListener(this, communityListener);
			// 官方資料回傳 Listener
			Singleton.removeListener(this, officialListener);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// add listener
		updateListeners(true);
	}

	/**
	 * Non-popular entries already carry permissions in the extras, so the wall is built and the
	 * first page requested at once. Popular entries lack them, so only group info
	 * (CommunityRequest 5) is requested. onCommunityInfoLoad then passes control to setupFromInfo,
	 * which builds the wall and requests cards.
	 */
	@Override
	public void setOperationData(IOperationData data) {

		op = data;
		updateListeners(true);
		CommunityData.getData(op).onCommunityDataLoad(null);
		if (!fromPopular) {
			initMsgWall();
			loadStart();
			op.executeAction(getCardlistRequest(true, cardType));
		} else {
			op.executeAction(new CommunityRequest(5, gid));
		}
	}

	/** 初始化訊息牆 */
	private void initMsgWall() {

		// listview adapters
		if (adapter == null) {
			// Starts with an empty array; updateList later fills it from MsgWallData.
			adapter = new MsgCardAdapter(this, new JSONArray(), "CommunityContent");
			adapter.setOperationData(op);
			adapter.setTypeKey(typeKey);
			adapter.isManager(isManager);
			adapter.setActivity(this);
		}
		if (communityMsgList != null) {
			// listview
			communityMsgList.setEmptyView(findViewById(R.id.empty));
			// header
			if (listHeader == null) {
				listHeader = LayoutInflater.from(this).inflate(R.layout.community_content_header, null);
			}
			// add header
			if (communityMsgList.getHeaderViewsCount() < 1) {
				communityMsgList.addParallaxedHeaderView(listHeader);
			}
			// header 的文字與圖片
			initHeaderUI(listHeader);
			// footer
			if (communityMsgList.getFooterViewsCount() < 1) {
				// The footer holds the load-more spinner that the scroll listener shows while a
				// next page is requested.
				View foot = LayoutInflater.from(this).inflate(R.layout.loadmore, null);
				communityMsgList.addFooterView(foot);
				loadmore_load = (ProgressBar) foot.findViewById(R.id.loadmore_load);
			}
			// Must come after initHeaderUI, because it writes into communityName, communityType
			// and the other header views that method binds.
			updateCommunityInfo();
			// adapter
			communityMsgList.setAdapter(adapter);
			CardListOnScrollListener onScroll = new CardListOnScrollListener();
			// The FAB wraps the list's scroll events. CardListScrollChange reacts to direction,
			// and PauseOnScrollListener pauses image loading during touch scrolling but not flings
			// before forwarding events to onScroll.
			fab.attachToListView(communityMsgList, new CardListScrollChange(), new PauseOnScrollListener(
					ImageLoader.getInstance(), true, false, onScroll));
			communityMsgList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

					// Converts the list position to an adapter index by skipping the header;
					// tapping the first card gives position 1 and index 0.
					JSONObject msgData = (JSONObject) adapter.getItem(position - 1);
					// Deleted cards are not opened. Managers instead get a dialog offering to
					// restore them.
					if (msgData != null && !adapter.isDel(position - 1)) {
						try {
							switch (msgData.getInt("type")) {
								case 303:
									// Both days are compared as yyyyMMdd integers, so any later
									// calendar day is a larger number and toDay becomes true.
									SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
									Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
									int now = Integer.parseInt(formatter.format(curDate));
									int day = Integer.parseInt(msgData.optString("date"));
									toDay = (now > day) ? true : false;
									parentShareAddIntent.putExtra("returnSite", "MainActivity");
									parentShareAddIntent.putExtra("defaultGroupName", msgData.optString("group_name"));
									parentShareAddIntent.putExtra("assign_uid", msgData.optInt("assign_uid"));
									parentShareAddIntent.putExtra("assign_name", msgData.optString("assign_name"));
									// Takes the last task: with total 3 it reads tasks[2]. A total
									// of 0 gives index -1, for which optJSONObject returns null.
									int total = msgData.optJSONObject("data").optInt("total");
									String comment = msgData.optJSONObject("data").optJSONArray("tasks")
											.optJSONObject(total - 1).optString("comment");
									parentShareAddIntent.putExtra("pos", extrasData.getInt("pos", -1));
									// optString renders a JSON null as the text "null". In that
									// case the last task's own text is prefilled; otherwise any
									// earlier prefill is removed from the reused intent.
									if (comment.equals("null")) {
										String defaultContent = msgData.optJSONObject("data").optJSONArray("tasks")
												.getJSONObject((total - 1)).getString("task");
										parentShareAddIntent.putExtra("defaultContent", defaultContent);
									} else {
										parentShareAddIntent.removeExtra("defaultContent");
									}
									// toParentShareAddActivity checks gid against the followed
									// group's child_gids, so gid temporarily holds the card's
									// assigned group and is restored afterwards.
									int ownGid = gid;
									gid = msgData.optInt("assign_gid");
									toParentShareAddActivity();
									gid = ownGid;
									break;
								case 305:
									// The id and status arrive as strings and are parsed. A
									// non-numeric value raises NumberFormatException, which the
									// JSONException handler below does not catch.
									int qid = Integer.parseInt(msgData.getJSONObject("data").getString("questionnaire_id"));
									int status = Integer.parseInt(msgData.getJSONObject("data").getString("status"));
									boolean isOpened = msgData.getJSONObject("data").optBoolean("isOpened");
									questionnaireIntent.putExtra("assign_uid", msgData.optInt("assign_uid"));
									questionnaireIntent.putExtra("isOpened", isOpened);
									questionnaireIntent.putExtra("status", status);
									questionnaireIntent.putExtra("qid", qid);
									// questionnaireIntent is reused across taps, so the ad title
									// and id are removed for non-ad cards.
									if (adapter.isAD(position - 1)) {
										questionnaireIntent.putExtra("title", msgData.optString("title"));
										questionnaireIntent.putExtra("ad_id", msgData.optInt("ad_id"));
									} else {
										questionnaireIntent.removeExtra("title");
										questionnaireIntent.removeExtra("ad_id");
									}
									startActivityForResult(questionnaireIntent, 0);
									overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
									break;
								case 400:
									tapeIntent.putExtra("msgID", msgData.optInt("id"));
									tapeIntent.putExtra("assign_uid", msgData.optInt("assign_uid"));
									tapeIntent.putExtra("assign_name", msgData.optString("assign_name"));
									tapeIntent.putExtra("fromMain", true);
									JSONObject tapeData = msgData.optJSONObject("data");
									/** 聯絡簿:教師欄確認簽章及推播,回覆,進入卡片 **/
									if(tapeData != null)
									{
										tapeIntent.putExtra("replyState", msgData.optJSONObject("data").optInt("reply_state"));
										tapeIntent.putExtra("signed", msgData.optJSONObject("data").optInt("signed"));
									}
									startActivityForResult(tapeIntent, 0);
									overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
									break;
								default:
									// All other card types open the generic detail screen with the
									// adapter index.
									toCardDetail(position - 1, false);
									break;
							}
						} catch (JSONException e) {

							e.printStackTrace();
						}
					} else if (msgData != null && adapter.isDel(position - 1) && isManager) {
						final int mid = msgData.optInt("id");
						MyDialog dialog = new MyDialog(CommunityContent.this);
						dialog.setMessage(getString(R.string.card_recover_hint));
						dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								op.executeAction(new MsgCardRequest(20, mid));
							}
						});
						dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();
							}
						});
						dialog.show();
					}
				}
			});
		}
	}

	/** 從 intent 拿資料 */
	public void setupFromIntent() {

		// Reads the launch flags. An id of 0 calls finish(), which only schedules closing, so
		// onCreate keeps running with the remaining fields at their defaults.
		fromPopular = extrasData.getBoolean("fromPopular", false);
		gid = extrasData.getInt("id", 0);
		if (gid == 0) {
			finish();
		} else {
			// Popular entries ignore the permission extras; post_perm and isManager keep their
			// defaults until setupFromInfo reads them from the server data.
			if (fromPopular) {
				fromFanClub = false;
				fromForms = false;
				canTalk = true;
			} else {
				canTalk = extrasData.getBoolean("canTalk", true);
				fromFanClub = extrasData.getBoolean("fromFanClub", false);
				fromForms = extrasData.getBoolean("fromForms", false);
				post_perm = extrasData.getInt("post_perm", 0);
				isManager = extrasData.getBoolean("isManager", false);
			}
			typeKey = extrasData.getString("type_key");
			isFollow = extrasData.getBoolean("isFollow", false);
			sortNewest = extrasData.getBoolean("hasUnread", false);
		}
	}

	/** 設定群組託播資料 */
	public void setupFromInfo() {

		// Needs communityData from onCommunityInfoLoad. Permissions and sort order are taken from
		// its "data" object before the UI is rebuilt.
		JSONObject data = communityData.optJSONObject("data");
		if (data != null) {
			post_perm = data.optInt("post_perm");
			isManager = data.optBoolean("isManage");
			try {
				// getInt also accepts numeric strings, so the string fallback only sees
				// non-numeric values. Any such value other than the text "null" counts as unread.
				// For example, 3 sets sortNewest true, while 0 or a missing key sets it false.
				if (data.has("unread_total")) {
					int unreadTotal = 0;
					String unreadMore = null;
					try {
						unreadTotal = data.getInt("unread_total");
					} catch (Exception ex) {
						try {
							unreadMore = data.getString("unread_total");
						} catch (Exception ex2) {

						}
					}
					if (unreadTotal > 0) {
						sortNewest = true;
					} else if (unreadTotal == 0 && (unreadMore != null && !unreadMore.equals("null"))) {
						sortNewest = true;
					} else {
						sortNewest = false;
					}
				} else {
					sortNewest = false;
				}
			} catch (Exception e) {

				sortNewest = false;
			}
		}
		// UI
		updateView();
		// init message wall
		initMsgWall();
		// init Popups
		initPopupWindow();
		// 拿卡片列表資料
		loadStart();
		// The first card page for popular entries is requested only here, after the group info has
		// arrived.
		op.executeAction(getCardlistRequest(true, cardType));
	}

	/**
	 * @param clickComment
	 *            按下留言icon fu flag 留言把游標定位在留言處
	 */
	public void toCardDetail(int position, boolean clickComment) {

		// Passes the adapter index (not the list position), the group name shown in the header,
		// and the permissions to the detail screen.
		Intent detailIntent = new Intent();
		detailIntent.setClass(this, CardDetailActivity.class);
		detailIntent.putExtra("pos", position);
		detailIntent.putExtra("communityName", this.communityName.getText().toString());
		detailIntent.putExtra("typeKey", typeKey);
		detailIntent.putExtra("isManager", isManager);
		detailIntent.putExtra("gid", gid);
		detailIntent.putExtra("clickComment", clickComment);

		startActivityForResult(detailIntent, 0);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/** 重新整理資料，預設是拿最新的一頁 */
	private void refresh() {

		// Always asks for the first page with the current type filter and sort. It scrolls to the
		// top now and again in loadStop through upSelection, and clears scrollbottomFlag so paging
		// can resume.
		loadStart();
		upSelection = true;
		op.executeAction(getCardlistRequest(true, cardType));
		communityMsgList.setSelection(0);
		scrollbottomFlag = false;
	}

	/** 綁定Menu 中動作 */
	private void setMenuClickListener(ArrayList<HashMap<String, ImageView>> menuArray) {

		// Menus are keyed by their label string, so the refresh and more actions are matched by
		// text rather than by position.
		if (menuArray != null) {
			for (int i = 0; i < menuArray.size(); i++) {
				HashMap<String, ImageView> menu = menuArray.get(i);
				// add click listen ; 更多
				if (menu.containsKey(getString(R.string.menu_more))) {
					menu.get(getString(R.string.menu_more)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// popupmenu
							if (isMorePopShow) {
								morePopup.dismiss();
								isMorePopShow = false;
							} else {
								isMorePopShow = true;
								morePopup.setAnchorView(v);
								morePopup.show();
							}
						}
					});
				}
				// add click listen ; 重新整理
				if (menu.containsKey(getString(R.string.menu_refresh))) {
					menu.get(getString(R.string.menu_refresh)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							refresh();
						}
					});
				}
			}
		}
	}

	/** 其他 Activity return 的資料 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on resultCode only, because every screen here is started with request code 0.
		// 104, 105, 112 and OK reload the cards; 113 refetches group info, which leads to
		// setupFromInfo; 114 reloads only when a sticky flag changed.
		switch (resultCode) {
			case Activity.RESULT_OK:
			case 104:
			case 105:
			case 112:
				refresh();
				break;
			case 113:
				loadStart();
				op.executeAction(new CommunityRequest(5, extrasData.getInt("id")));
				break;
			case 114: // 置頂變更
				if (data != null && data.getBooleanExtra("isStickyChange", false))
					refresh();
				else
					updateList();
				break;
			default:
				break;
		}
	}

	/** 更新社群託播的資料 */
	private void updateCommunityInfo() {

		// Picks the cached list that matches how the screen was opened. "pos" indexes that list,
		// and Bundle.getInt returns 0 when it is absent, so the first entry is used then.
		if (op != null) {
			if (fromFanClub && CommunityData.getData(op).getFanclubList() != null) {
				info = CommunityData.getData(op).getFanclubList().optJSONObject(extrasData.getInt("pos"));
			} else if (fromForms && CommunityData.getData(op).getFormsList() != null) {
				info = CommunityData.getData(op).getFormsList().optJSONObject(extrasData.getInt("pos"));
			} else if (fromPopular) {
				info = communityData;
			} else if (CommunityData.getData(op).getFollowList() != null) {
				info = CommunityData.getData(op).getFollowList().optJSONObject(extrasData.getInt("pos"));
			}
		}
		// With no info the header keeps what initHeaderUI loaded from the extras.
		if (info != null) {
			JSONObject infoData = info.optJSONObject("data");
			// 名字
			if (info.optString("name").length() > 0) {
				this.communityName.setText(info.optString("name"), BufferType.SPANNABLE);
				// The analytics event is sent once per screen, although this method runs again
				// after each rebuild.
				if (!isAleardySendGAEvent) {
					isAleardySendGAEvent = true;
					WowbWowFunction.postGAEvent(this.getApplication(), R.string.ga_categories_community,
							R.string.ga_action_click, gid, info.optString("name"));
				}
			}
			// 類型
			// 追蹤人數
			StringBuilder type = new StringBuilder();
			// Popular entries take the type label from data.feature_text; the others take it from
			// type_name.
			if (fromPopular && infoData != null) {
				if (infoData.optString("feature_text").length() > 0) {
					type.append(infoData.optString("feature_text"));
				}
			} else {
				if (info.has("type_name") && info.optString("type_name").length() > 0) {
					type.append(info.optString("type_name"));
				}
			}
			// Except for school and event groups, the follower count is appended, giving text such
			// as the type name, " / ", 120 and the member suffix.
			if (!typeKey.equals(getString(R.string.group_school)) && !typeKey.equals(getString(R.string.group_event))) {
				if (info.has("attrs")) {
					JSONObject attrs = info.optJSONObject("attrs");
					if (attrs != null && attrs.has("follow_count")) {
						JSONObject follow = attrs.optJSONObject("follow_count");
						if (follow != null && follow.has("value")) {
							type.append(" / ");
							type.append(follow.optInt("value") + getString(R.string.community_member_text));
						}
					}
				}
			}
			this.communityType.setText(type.toString());
			// 簡介
			if (info.optString("brief").length() > 0) {
				this.expandableTextView.setText(info.optString("brief"));
				this.about.setVisibility(View.VISIBLE);
				this.expandableTextView.setVisibility(View.VISIBLE);
			} else if (infoData != null && infoData.optString("brief").length() > 0) {
				this.expandableTextView.setText(infoData.optString("brief"));
				this.about.setVisibility(View.VISIBLE);
				this.expandableTextView.setVisibility(View.VISIBLE);
			} else {
				this.about.setVisibility(View.GONE);
				this.expandableTextView.setVisibility(View.GONE);
			}
			// icon
			String iconPath = null;
			// The icon is loaded only when a path was found and the header icon view exists.
			if (info.optString("icon_uri").length() > 0) {
				iconPath = info.optString("icon_uri");
			} else if (infoData != null && info.optString("icon_url").length() > 0) {
				iconPath = info.optString("icon_url");
			}
			if (iconPath != null && communityIcon != null) {
				DisplayImageOptions iconOptions = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.ic_class_default)
						.showImageForEmptyUri(R.drawable.ic_class_default)
						.showImageOnFail(R.drawable.ic_class_default).cacheInMemory(true).cacheOnDisk(true)
						.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
				imageLoader.displayImage(iconPath, communityIcon, iconOptions);
			}
			// background image
			String imagePath = null;
			if (info.optString("image_uri").length() > 0) {
				imagePath = info.optString("image_uri");
			} else if (infoData != null && infoData.optString("image_uri").length() > 0) {
				imagePath = infoData.optString("image_uri");
			}
			if (communityImage != null) {
				if (imagePath != null && imagePath.length() > 0) {
					imageLoader.displayImage(imagePath, communityImage, options);
				} else {
					imageLoader.displayImage("drawable://2130837587", communityImage, options);
				}
			}
		}
	}

	/** 取得訊息牆列表資料 */
	private MsgCardRequest getCardlistRequest(boolean isReset, int type) {

		// isReset true asks for the first page; false asks for the next page after the cards
		// already loaded.
		MsgCardRequest request = new MsgCardRequest(extrasData.getInt("id"), isReset);
		// 篩選 card type
		JSONArray cardType = new JSONArray();
		// A type filter is sent only for positive types, so the default -1 leaves it out.
		if (type > 0) {
			cardType.put(type);
			request.setType(cardType);
		}
		// 篩選 user
		JSONArray ch = new JSONArray();
		// The user filter is the current uid followed by each child. With two children it holds
		// three entries, the uid as a number and the children as strings.
		ch.put(DrupalUserData.getData(op).getUid());
		if (childs != null) {
			for (int i = 0; i < childs.length; i++) {
				ch.put(childs[i]);
			}
		}
		// 篩選排序
		if (typeKey.equals(getString(R.string.group_community))
				|| typeKey.equals(getString(R.string.community_feature_fan_club))
				|| typeKey.equals(getString(R.string.community_feature_forms))) {
			request.setSort(sortNewest);
		}
		request.setUids(ch);
		return request;
	}

	/** 對群組追蹤/刪除追蹤 */
	private OfficialRequest followOfficial(boolean follow) {

		// 1 follows and 0 unfollows the official account named by the "code" extra.
		// officialListener.onChangeFollow receives the result.
		return follow ? new OfficialRequest(1, officialCode) : new OfficialRequest(0, officialCode);
	}

	/** 更新標籤與群組相關的元件 */
	private void updateView() {

		// 設定 follow Layout
		if (isFollow) {
			followLayout.setVisibility(View.GONE);
		} else {
			followLayout.setVisibility(View.VISIBLE);
		}
		// 設定新增按鈕
		if (typeKey.equals(getString(R.string.group_school)) || (fromFanClub || fromForms) && !isFollow
				|| (!isManager && post_perm == 0) || !isFollow) {
			this.fab.setVisibility(View.GONE);
		} else {
			this.fab.setVisibility(View.VISIBLE);
			this.fab.setShadow(false);
			this.fab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					intent.putExtra("gid", gid);
					intent.setClass(CommunityContent.this, CardAddActivity.class);
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
		}
		// 設定編輯按鈕
		if (isManager && isFollow) {
			fabCommunityEdit.setVisibility(View.VISIBLE);
			fabCommunityEdit.setShadow(false);
			fabCommunityEdit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					intent.putExtra("gid", gid);
					intent.setClass(CommunityContent.this, CommunityEditActivity.class);
					intent.putExtra("pos", extrasData.getInt("pos", -1));
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
		} else {
			fabCommunityEdit.setVisibility(View.GONE);
		}
	}

	/** init intents */
	private void initIntent() {

		// These intents are created once and reused, so extras build up between taps; the card
		// handlers remove extras that do not apply.
		questionnaireIntent = new Intent();
		questionnaireIntent.setClass(this, Questionnaire.class);
		tapeIntent = new Intent();
		tapeIntent.setClass(this, TapeActivity.class);
		parentShareAddIntent = new Intent();
		parentShareAddIntent.setClass(this, ParentShareAddActivity.class);
	}

	private void toParentShareAddActivity() {

		// Opens the editor only when "pos" points to a followed group whose child_gids contains
		// the current gid and the card is not from a past day. A missing list, entry or child_gids
		// does nothing.
		int pos = -1;
		if (op != null && extrasData != null) {
			pos = extrasData.getInt("pos", -1);
			if (pos >= 0) {
				JSONArray followList = CommunityData.getData(op).getFollowList();
				if (followList != null) {
					JSONObject schoolData = followList.optJSONObject(pos);
					if (schoolData != null) {
						JSONObject gids = schoolData.optJSONObject("child_gids");
						if (gids != null) {
							if (gids.has("" + gid)) {
								if (!toDay) {
									startActivityForResult(parentShareAddIntent, 0);
									overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
								} else {
									ImageToast.makeNormal(getApplicationContext(), R.string.parentShareIsPass);
								}
							} else {
								ImageToast.makeNormal(getApplicationContext(), R.string.notInClass);
							}
						}
					}
				}
			}
		}
	}

	/** 顯示錯誤訊息彈出視窗 */
	private void showDialog(String msg) {

		// The dialog is created, and its message set, only on the first call. Later calls only
		// show it again when it is not already visible.
		if (dialog == null) {
			dialog = new MyDialog(this);
			dialog.setMessage(msg);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		}
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}

	/** Header UI 初始化 */
	private void initHeaderUI(View header) {

		// background image
		communityImage = (ImageView) header.findViewById(R.id.communityImage);
		View imageShadow = header.findViewById(R.id.imageShadow);
		// The background gets a 16:9 box: a 1080 px screen gives 1080 × 0.5625 = 607.5, cast to
		// 607 px.
		int width = CommonFunction.getScreenWidthPx(this);
		float height = (float) width * 0.5625f;// 16:9
		FrameLayout.LayoutParams pa = new FrameLayout.LayoutParams(width, (int) height);
		communityImage.setMaxHeight((int) height);
		imageShadow.setLayoutParams(pa);
		communityImage.setLayoutParams(pa);
		// The first image comes from the extras, before any server data arrives.
		String imagePath = extrasData.getString("image");
		if (imagePath != null && imagePath.length() > 0) {
			imageLoader.displayImage(imagePath, communityImage, options);
		} else {
			imageLoader.displayImage("drawable://2130837587", communityImage, options);
		}
		// community list 頭上的 icon
		communityIcon = (ImageView) header.findViewById(R.id.communityIcon);
		String iconPath = extrasData.getString("icon");
		if (iconPath != null) {
			// cache options
			DisplayImageOptions iconOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_class_default).showImageForEmptyUri(R.drawable.ic_class_default)
					.showImageOnFail(R.drawable.ic_class_default).cacheInMemory(true).cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
			imageLoader.displayImage(iconPath, communityIcon, iconOptions);
		}
		// name
		communityName = (TextView) header.findViewById(R.id.communityName);
		// type and follow count
		communityType = (TextView) header.findViewById(R.id.communityType);
		// brief
		expandableTextView = (ExpandableTextView) header.findViewById(R.id.expand_text_view);
		about = (LinearLayout) header.findViewById(R.id.about);
		about.setVisibility(View.GONE);
		// 列表沒有資料時所提示的文字
		if (typeKey.equals(getString(R.string.group_school))) {
			((TextView) listHeader.findViewById(R.id.empty1)).setText(getString(R.string.empty_school));
			((TextView) listHeader.findViewById(R.id.empty2)).setText(getString(R.string.empty_school2));
		} else if (typeKey.equals(getString(R.string.group_official))) {
			((TextView) listHeader.findViewById(R.id.empty1)).setText(getString(R.string.empty_group_official1));
			listHeader.findViewById(R.id.empty2).setVisibility(View.GONE);
		} else if (typeKey.equals(getString(R.string.group_event))) {
			((TextView) listHeader.findViewById(R.id.empty1)).setText(getString(R.string.empty_group_event1));
			((TextView) listHeader.findViewById(R.id.empty2)).setText(getString(R.string.empty_group_event2));
		} else {
			((TextView) listHeader.findViewById(R.id.empty1)).setText(getString(R.string.empty_community1));
			listHeader.findViewById(R.id.empty2).setVisibility(View.GONE);
		}
		// The hint inside the header stays hidden until listEmpty(true) shows it.
		listHeader.findViewById(R.id.empty).setVisibility(View.GONE);
	}

	/** 初始化 Popup Window */
	private void initPopupWindow() {

		// The more popup is built for every type except school groups where canTalk is false,
		// which matches the refresh-only icon chosen in onCreate.
		if (!typeKey.equals(getString(R.string.group_school))
				|| (typeKey.equals(getString(R.string.group_school)) && canTalk)) {
			if (morePopup == null) {
				morePopup = new ListPopupWindow(this);
			}
			if (moreAdapter == null) {
				moreAdapter = new PopupWindowAdapter(this);
			}
			// 針對不同情況顯示的項目
			ArrayList<String> moreItemNames = new ArrayList<String>();
			// Refresh is always first. School groups add communication; other groups add unfollow
			// only when followed and not a fan club. The names list and the images list must stay
			// aligned index for index.
			moreItemNames.add(getString(R.string.menu_refresh));
			if (typeKey.equals(getString(R.string.group_school))) {
				moreItemNames.add(getString(R.string.communication));
			} else {
				if (isFollow && !typeKey.equals(getString(R.string.community_feature_fan_club))) {
					moreItemNames.add(getString(R.string.menu_unfollow));
				}
			}
			ArrayList<Integer> moreItemImages = new ArrayList<Integer>();
			moreItemImages.add(R.drawable.ic_refresh_gray);
			if (typeKey.equals(getString(R.string.group_school))) {
				moreItemImages.add(R.drawable.more_communication);
			} else {
				if (isFollow && !typeKey.equals(getString(R.string.community_feature_fan_club))) {
					moreItemImages.add(R.drawable.unfollow);
				}
			}
			// set items
			moreAdapter.setItems(moreItemNames, moreItemImages);
			// set adapter
			morePopup.setAdapter(moreAdapter);
			// set width height
			morePopup.setContentWidth(WowbWowFunction.MeasurePopupWidth(this, moreAdapter));
			morePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// set listener
			morePopup.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Items are matched by their label text, not by position.
					String item = (String) moreAdapter.getItem(position);
					if (item != null) {
						if (item.equals(getString(R.string.menu_refresh))) {
							refresh();
						} else if (item.equals(getString(R.string.communication))) {
							// A fresh intent replaces the shared one, so extras left by card taps
							// are not carried into the communication editor.
							parentShareAddIntent = new Intent();
							parentShareAddIntent.setClass(CommunityContent.this, ParentShareAddActivity.class);
							parentShareAddIntent.putExtra("returnSite", "CommunityContent");
							parentShareAddIntent.putExtra("pos", extrasData.getInt("pos", -1));
							startActivityForResult(parentShareAddIntent, 0);
							overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						} else if (item.equals(getString(R.string.menu_unfollow))) {
							// Official accounts unfollow through OfficialRequest with the stored
							// code; other groups send CommunityRequest with follow set to false.
							if (typeKey.equals(getString(R.string.group_official))) {
								MyDialog dialog = new MyDialog(CommunityContent.this);
								dialog.setTitle(getString(R.string.menu_unfollow));
								dialog.setMessage(getString(R.string.dialog_unfollow_msg));
								dialog.setPositiveButton(getString(android.R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

												loadStart();
												op.executeAction(followOfficial(false));
											}
										});
								dialog.setNegativeButton(getString(android.R.string.cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

												dialog.dismiss();
											}
										});
								dialog.show();
							} else if (typeKey.equals(getString(R.string.group_school))) {
								Intent intent = new Intent();
								intent.setClass(CommunityContent.this, MemberManagerActivity.class);
								startActivityForResult(intent, 0);
								overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							} else {
								MyDialog dialog = new MyDialog(CommunityContent.this);
								dialog.setTitle(getString(R.string.menu_unfollow));
								dialog.setMessage(getString(R.string.dialog_unfollow_msg));
								dialog.setPositiveButton(getString(android.R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

												loadStart();
												op.executeAction(new CommunityRequest(extrasData.getInt("id"), false));
											}
										});
								dialog.setNegativeButton(getString(android.R.string.cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

												dialog.dismiss();
											}
										});
								dialog.show();
							}
						}
					}
					// The popup closes and its flag resets after any item, so the next tap on the
					// more icon shows it again.
					morePopup.dismiss();
					isMorePopShow = false;
				}
			});
		}
		if (typeKey.equals(getString(R.string.group_school)) || typeKey.equals(getString(R.string.group_community))
				|| typeKey.equals(getString(R.string.community_feature_fan_club))
				|| typeKey.equals(getString(R.string.community_feature_forms))) {
			if (filterPopup == null) {
				filterPopup = new ListPopupWindow(this);
			}
			if (filterAdapter == null) {
				filterAdapter = new PopupWindowAdapter(this);
			}
			// School groups get the class filter list built by the adapter. The other three types
			// get two sort items, with the selector text showing the current sort.
			if (typeKey.equals(getString(R.string.group_school))) {
				filterAdapter.setClassFilter(canTalk);
			} else if (typeKey.equals(getString(R.string.group_community))
					|| typeKey.equals(getString(R.string.community_feature_fan_club))
					|| typeKey.equals(getString(R.string.community_feature_forms))) {
				if (filterPopup == null) {
					filterPopup = new ListPopupWindow(this);
				}
				if (filterAdapter == null) {
					filterAdapter = new PopupWindowAdapter(this);
				}
				ArrayList<String> moreItemNames = new ArrayList<String>();
				moreItemNames.add(getString(R.string.community_content_filter_post));
				moreItemNames.add(getString(R.string.community_content_filter_reply));
				if (sortNewest) {
					this.csActionBar.setSelectText(getString(R.string.community_content_filter_post));
				} else {
					this.csActionBar.setSelectText(getString(R.string.community_content_filter_reply));
				}
				filterAdapter.setItems(moreItemNames, null);
			}
			filterPopup.setAdapter(filterAdapter);
			int width = WowbWowFunction.MeasurePopupWidth(this, filterAdapter);
			// Non-school groups use 40% of the screen width, centred under the anchor: 1080 px
			// gives 432 px with an offset of -216. School groups use the measured content width.
			int customWidth = (int) (CommonFunction.getScreenWidthPx(this) / 2.5f);
			if(!typeKey.equals(getString(R.string.group_school))) {
				filterPopup.setContentWidth(customWidth);
				filterPopup.setHorizontalOffset(-customWidth / 2);
			}else {
				filterPopup.setContentWidth(width);
				filterPopup.setHorizontalOffset(-width / 2);
			}
			Display display = getWindowManager().getDefaultDisplay();
			int measureHeight = WowbWowFunction.MeasurePopupHeight(this, filterAdapter);
			int height = display.getHeight();
			// The height is capped at 80% of the display, with the division done first: 1920 gives
			// 192 × 8 = 1536 px.
			if (measureHeight > height / 10 * 8) {
				filterPopup.setHeight(height / 10 * 8);
			} else {
				filterPopup.setHeight(measureHeight);
			}
			filterPopup.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					if (typeKey.equals(getString(R.string.group_school))) {
						// 篩選條件
						int cardType = filterAdapter.getCardType(position);
						// item name
						String item = (String) filterAdapter.getItem(position);
						switch (cardType) {
							case 4:
								contactBookIntent = new Intent();
								contactBookIntent.setClass(CommunityContent.this, ContactBookActivity.class);
								contactBookIntent.putExtra("childs", childs);
								startActivityForResult(contactBookIntent, 0);
								overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
								break;
							case 400:
								homeworkIntent = new Intent();
								homeworkIntent.setClass(CommunityContent.this, HomeworkActivity.class);
								homeworkIntent.putExtra("childs", childs);
								homeworkIntent.putExtra("communityName", communityName.getText().toString());
								startActivityForResult(homeworkIntent, 0);
								overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
								break;
							default:
								CommunityContent.this.cardType = cardType;
								csActionBar.setSelectText((String) filterAdapter.getItem(position));
								refresh();
								break;
						}
					} else {
						String item = (String) filterAdapter.getItem(position);
						csActionBar.setSelectText(item);
						// Post sorts by newest card and reply sorts by newest reply; either way
						// the list reloads from the first page.
						if (item.equals(getString(R.string.community_content_filter_post))) {
							sortNewest = true;
						} else if (item.equals(getString(R.string.community_content_filter_reply))) {
							sortNewest = false;
						}
						refresh();
					}
					filterPopup.dismiss();
					isFilterPopShow = false;
				}
			});
		}
	}

	/** 清除該社群未讀訊息紀錄 */
	private void clearUnRead() {

		// The request covers this group plus the group ids found as keys in the followed entry's
		// child_gids. When the follow list or the entry is missing, it returns early and no
		// request is sent; with pos -1 only this group is sent.
		JSONArray gids = new JSONArray();
		gids.put(gid);
		int pos = extrasData.getInt("pos", -1);
		if (pos != -1) {
			JSONArray followList = CommunityData.getData(op).getFollowList();
			if (followList == null)
				return;
			JSONObject communityData = followList.optJSONObject(pos);
			if (communityData == null)
				return;
			JSONObject child_gids = communityData.optJSONObject("child_gids");
			if (child_gids != null) {
				Iterator<String> keys = child_gids.keys();
				while (keys.hasNext()) {
					try {
						Integer gid = Integer.parseInt(keys.next());
						gids.put(gid);
					} catch (Throwable t) {
						throw t;
					}
				}
			}
		}
		int uid = DrupalUserData.getData(op).getUid();
		op.executeAction(new CommunityRequest(6, uid, gids));
	}

	/** 讀取開始 */
	private void loadStart() {

		// Each request starts here and each listener callback ends with loadStop. The list is not
		// clickable and the retry and empty views are hidden in between.
		if (communityMsgList != null) {
			communityMsgList.setClickable(false);
		}
		if (retry != null) {
			retry.setVisibility(View.GONE);
		}
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
		}
		if (communityMsgList.getEmptyView() != null) {
			communityMsgList.getEmptyView().setVisibility(View.GONE);
		}
	}

	/** 讀取結束 */
	private void loadStop() {

		if (communityMsgList != null) {
			communityMsgList.setClickable(true);
		}
		if (loading != null) {
			loading.setVisibility(View.GONE);
		}
		// A reload started by refresh returns to the top once the data is shown.
		if (upSelection) {
			communityMsgList.setSelection(0);
			upSelection = false;
		}
		if (loadmore_load != null) {
			loadmore_load.setVisibility(View.GONE);
		}
		// Only the swipe path sets refreshFlag, so only it stops the swipe spinner and re-enables
		// the list.
		if (refreshFlag) {
			refreshFlag = false;
			communityMsgList.setEnabled(true);
			laySwipe.setRefreshing(false);
		}
	}

	/** 廣告的超連結 */
	public void adLink(String url) {

		// Each path segment is checked. "exchange" or "task" sets a flag, and any numeric segment
		// becomes the id, the last one winning. "/exchange/12" opens the exchange detail for 12,
		// "/task" opens the task list, and a path with neither opens nothing. Parse errors are
		// only printed.
		try {
			URI uri = new URI(url);
			String[] paths = uri.getPath().split("/");
			boolean exchange = false;
			boolean bonusTask = false;
			int id = 0;
			for (String path : paths) {
				RTILog.e("adLink_path", path);
				if (path.equals("exchange")) {
					exchange = true;
				} else if (path.equals("task")) {
					bonusTask = true;
				} else {
					try {
						id = Integer.parseInt(path);
					} catch (Exception ex) {

					}
				}
			}
			if (exchange && id > 0) {
				Intent intent = new Intent();
				intent.putExtra("pid", id);
				intent.setClass(this, ExchangeDetailActivity.class);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} else if (exchange && id == 0) {
				Intent intent = new Intent();
				intent.setClass(this, AdExchangeActivity.class);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} else if (bonusTask && id > 0) {
				Intent intent = new Intent();
				intent.setClass(this, TaskDetailActivity.class);
				intent.putExtra("taskID", id);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} else if (bonusTask && id == 0) {
				Intent intent = new Intent();
				intent.setClass(this, AdTaskActivity.class);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** 更新當前頁面資料 */
	private void updateList() {

		// Runs on the UI thread whichever thread calls it. It refreshes the adapter from
		// MsgWallData, scrolls to an unread card and ends the loading state.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				adapter.updateList(MsgWallData.getData(op).getMsgList());
				setSelection();
				loadStop();
			}
		});
	}

	/** 捲動到自己未讀的卡片 */
	public void setSelection() {

		// Searches only when there are at most 12 cards, and only for the first card owned by the
		// user that is marked unread. A match at index 0, or no match, leaves position 0 and skips
		// scrolling.
		int position = 0;
		if (adapter != null && adapter.getCount() <= 12) {
			for (int i = 0; i < adapter.getCount(); i++) {
				JSONObject msgData = (JSONObject) adapter.getItem(i);
				if (msgData != null && msgData.optInt("owner") == DrupalUserData.getData(op).getUid()) {
					if (msgData.has("unread") && msgData.optBoolean("unread")) {
						position = i;
						break;
					}
				}
			}
		}
		// Adds one for the header row.
		final int pos = position + 1;
		if (communityMsgList != null && position != 0 && adapter.getCount() >= pos) {
			// The 100 ms delay lets the list lay out the new data before jumping. API 11 and above
			// then scroll smoothly with the card at the top over 500 ms.
			communityMsgList.postDelayed(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {

					communityMsgList.setSelection(pos - 1);
					if (Build.VERSION.SDK_INT >= 11) {
						communityMsgList.smoothScrollToPositionFromTop(pos, 0, 500);
					} else {
						communityMsgList.smoothScrollToPosition(pos);
					}
				}
			}, 100);
		}
	}

	/** 是否顯示 empty info */
	public void listEmpty(boolean isEmpty) {

		if (isEmpty) {
			listHeader.findViewById(R.id.empty).setVisibility(View.VISIBLE);
		} else {
			listHeader.findViewById(R.id.empty).setVisibility(View.GONE);
		}
	}

	/** ScrollListener */
	private class CardListOnScrollListener implements OnScrollListener {
		@TargetApi(14)
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			switch (scrollState) {
				/** 当不滚动时 */
				case OnScrollListener.SCROLL_STATE_IDLE:
					/** 判斷是否滚动到底部 */
					if (scrollbottomFlag == false && view.getLastVisiblePosition() == (view.getCount() - 1)) {
						communityMsgList.setClickable(false);
						loadmore_load.setVisibility(View.VISIBLE);
						scrollbottomFlag = true;
						op.executeAction(getCardlistRequest(false, cardType));
					}
					break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			// Pull-to-refresh is enabled only while the list is at its top. Below API 14 this is
			// judged by the first visible row starting at or below the top edge.
			if (Build.VERSION.SDK_INT >= 14) {
				if (!communityMsgList.canScrollVertically(-1)) {
					if (laySwipe != null) {
						laySwipe.setEnabled(true);
					}
				} else {
					if (laySwipe != null) {
						laySwipe.setEnabled(false);
					}
				}
			} else {
				int top = (communityMsgList == null || communityMsgList.getChildCount() == 0) ? 0 : communityMsgList
						.getChildAt(0).getTop();
				laySwipe.setEnabled((firstVisibleItem == 0 && top >= 0) ? true : false);
			}
		}
	}

	/** 手指下拉更新 */
	private OnRefreshListener onSwipeToRefresh = new OnRefreshListener() {
		@Override
		public void onRefresh() {

			// The list is disabled until loadStop sees refreshFlag and stops the spinner.
			refreshFlag = true;
			laySwipe.setRefreshing(true);
			communityMsgList.setEnabled(false);
			scrollbottomFlag = false;
			refresh();
		}
	};

	/** Card List Scroll 與 Floating Action Button Layout的變化 */
	private class CardListScrollChange implements ScrollDirectionListener {
		@Override
		public void onScrollDown() {

			// Scrolling down shows the edit button and scrolling up hides it.
			if (fabCommunityEdit != null) {
				fabCommunityEdit.show();
			}
		}

		@Override
		public void onScrollUp() {

			if (fabCommunityEdit != null) {
				fabCommunityEdit.hide();
			}
		}
	}

	/** CommunityData Listener，此資料取得的是此社群資訊 */
	private CommunityData.CommunityListener communityListener = new CommunityData.CommunityListener() {
		@Override
		public void onFollowCommunity(boolean isFollow, int gid) {

			// After a follow change isManager is cleared and result 115 is set. The buttons and
			// the more popup are then rebuilt for the new follow state.
			loadStop();
			CommunityContent.this.isFollow = isFollow;
			isManager = false;
			isFollowChange = true;
			if (isFollow) {
				WowbWowFunction.postGAEvent(CommunityContent.this.getApplication(), R.string.ga_categories_community,
						R.string.ga_action_operation, gid, info.optString("name"));
			}
			CommunityContent.this.setResult(115);
			updateView();
			initPopupWindow();
		}

		@Override
		public void onCommunityInfoLoad() {

			// Used for popular entries and after result 113: the loaded group info drives
			// setupFromInfo, which requests the cards.
			loadStop();
			communityData = CommunityData.getData(op).getCommunityData();
			setupFromInfo();
		}

		@Override
		public void onError(String msg) {

			loadStop();
			ImageToast.makeNormal(getApplicationContext(), msg);
		}
	};

	/** MsgWall listener，此資料是取得社群中的卡片 */
	private MsgWallData.MsgWallListener cardListener = new MsgWallData.MsgWallListener() {
		@Override
		public void onMsgUpdate(int id) {

			if (adapter != null) {
				updateList();
			}
		}

		@Override
		public void onMsgListLoaded(boolean pager) {

			// A loaded page reported with pager true keeps scrollbottomFlag set, so no further
			// page is requested.
			if (adapter != null && pager) {
				updateList();
				loadmore_load.setVisibility(View.GONE);
				scrollbottomFlag = true;
			}
		}

		@Override
		public void onMsgListProgress(int count, int total) {

			// A progress report clears scrollbottomFlag, so reaching the bottom again requests the
			// next page.
			if (adapter != null) {
				updateList();
				loadmore_load.setVisibility(View.GONE);
				scrollbottomFlag = false;
			}
		}

		@Override
		public void onCardDel() {

			ImageToast.makeNormal(getApplicationContext(), getString(R.string.card_deleted_hint));
			updateList();
		}

		@Override
		public void onCardEdit() {

			ImageToast.makeNormal(getApplicationContext(), getString(R.string.card_edited_hint));
			updateList();
		}

		@Override
		public void onCardLike(boolean isLike, int pos) {

			// After a like on a card that needs a signature or a push, the user confirms before
			// MsgRequest 8 is sent with the card and assigned user ids. The dialog cannot be
			// cancelled, and the cancel button only refreshes the list.
			if (isLike && pos > -1) {
				final JSONObject msgData = (JSONObject) adapter.getItem(pos);
				boolean needSign = adapter.needSign(pos);
				boolean needPush = adapter.needPush(pos);
				if (needSign || needPush) {
					MyDialog dialog = new MyDialog(CommunityContent.this);
					if (needSign) {
						dialog.setMessage(getString(R.string.card_like_sign_hint));
					} else {
						dialog.setMessage(getString(R.string.card_like_push_hint));
					}
					dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							op.executeAction(new MsgRequest(8, msgData.optInt("id"), msgData.optInt("assign_uid"), true));
						}
					});
					dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							updateList();
							dialog.dismiss();
						}
					});
					dialog.setCancelable(false);
					dialog.show();
				} else {
					updateList();
				}
			} else {
				updateList();
			}
		}

		@Override
		public void onFavorite() {

			updateList();
		}

		@Override
		public void onUnFavorite() {

			updateList();
		}

		@Override
		public void onError(String msg) {

			loadStop();
			ImageToast.makeNormal(getApplicationContext(), msg);
		}

		@Override
		public void onNetError(String msg) {

			loadStop();
			showDialog(msg);
		}

		@Override
		public void onMsgListError(String msg) {

			// List and message errors also reveal the retry view, whose click calls refresh.
			loadStop();
			retry.setVisibility(View.VISIBLE);
			ImageToast.makeError(getApplicationContext(), msg);
		}

		@Override
		public void onMsgError(String msg) {

			loadStop();
			retry.setVisibility(View.VISIBLE);
			showDialog(msg);
		}

		@Override
		public void onRecover() {

			// A restored card shows a toast and the list reloads from the first page.
			ImageToast.makeNormal(getApplicationContext(), getString(R.string.recover_success));
			refresh();
		}

		@Override
		public void getBonus(String bonus, String round, String state, String total, String title) {

			// Stores the new bonus total and toasts the earned amount. State "2" also shows a
			// completion dialog, and a task check is requested afterwards.
			loadStop();
			UserBonusData.getData(op).setBonus(total);
			Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.extra_bonus), bonus),
					Toast.LENGTH_LONG).show();
			if (state.equals("2")) {
				MyDialog dialog = new MyDialog(CommunityContent.this);
				String msg = String.format(getString(R.string.extra_finish), title);
				dialog.setMessage(msg);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				dialog.show();
			}
			// 檢查任務有沒有完成
			op.executeAction(new TaskRequest(true));
		}
	};

	/** Official Follow Listener */
	private OfficialData.OfficialListener officialListener = new OfficialData.OfficialListener() {
		@Override
		public void onChangeFollow(int follow) {

			// follow 0 means the account was unfollowed; any other value means followed. Result
			// 115 is set and the buttons and popup are rebuilt.
			loadStop();
			if (follow == 0) {
				ImageToast.makeNormal(CommunityContent.this.getApplicationContext().getApplicationContext(),
						R.string.unfollow);
				isFollow = false;
			} else {
				ImageToast.makeNormal(CommunityContent.this.getApplicationContext().getApplicationContext(),
						R.string.followed);
				isFollow = true;
			}
			isFollowChange = true;
			CommunityContent.this.setResult(115);
			updateView();
			initPopupWindow();
		}

		@Override
		public void onNetError(String msg) {

			showDialog(msg);
			loadStop();
			retry.setVisibility(View.VISIBLE);
		}

		@Override
		public void onOfficialError(String msg) {

			loadStop();
			retry.setVisibility(View.VISIBLE);
			ImageToast.makeError(getApplicationContext(), msg);
		}
	};
}
