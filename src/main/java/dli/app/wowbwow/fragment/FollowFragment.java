/*
 * Shows the user's followed groups in a list with pull-to-refresh, paging when scrolled to the
 * bottom, a bonus point counter and an add button. After setOperationData supplies the operation
 * object, it registers listeners through Singleton and sends a reset community request. Listener
 * callbacks pass the returned follow list to updateList, which rebinds the adapter on the UI
 * thread and then calls loadStop. loadStart and loadStop surround each request and switch the
 * spinner, list clickability and swipe indicator. The flags scrollbottomFlag, refreshFlag and
 * upSelection carry state from a request to its callback: the paging lock, the swipe state and a
 * pending scroll to the top.
 */
package dli.app.wowbwow.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dli.actor.bonus.UserBonusRequest;
import dli.actor.community.CommunityData;
import dli.actor.community.CommunityData.CommunityListener;
import dli.actor.community.CommunityRequest;
import dli.app.tool.DefineCode;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.CommunityContent;
import dli.app.wowbwow.MainTabActivity;
import dli.app.wowbwow.MemberManagerActivity;
import dli.app.wowbwow.R;
import dli.app.wowbwow.adapter.FollowAdapter;
import dli.app.wowbwow.extend.GroupList;
import dli.app.wowbwow.extend.MainTab;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.DrupalUserData;
import dli.model.OfficialData;
import dli.model.OfficialData.OfficialListener;
import dli.model.bonus.UserBonusData;
import dli.model.bonus.UserBonusData.UserBonusListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowFragment extends Fragment implements IExcerpt {

	/**
	 * True while a page request is pending or after onFollowListLoaded reports the end, which
	 * stops the scroll listener from asking for another page; onFollowListUpdate, onError, refresh
	 * and a swipe clear it.
	 */
	private boolean scrollbottomFlag = false;
	/**
	 * Only the swipe handler sets this, so loadStop re-enables the list and ends the swipe
	 * animation only for loads a swipe started.
	 */
	private boolean refreshFlag = false;
	/**
	 * When set, the next loadStop scrolls the list to position 0 and clears the flag; refresh and
	 * every reset request from getCommunityRequest set it.
	 */
	private boolean upSelection;

	private View rootView;
	private View retry;
	private View listHeader;

	private ProgressBar loading;
	private ProgressBar loadmore_load;
	private TextView pointText;
	private TextView followSelector;
	private RelativeLayout point;
	private RelativeLayout addLayout;
	private ImageView refresh;

	private SwipeRefreshLayout laySwipe;
	private ListView groupList;
	private FollowAdapter followAdapter;
	/**
	 * Comes from setOperationData; all requests and all lookups through CommunityData,
	 * OfficialData and UserBonusData go through it.
	 */
	private IOperationData op;
	/**
	 * Sort key sent with each CommunityRequest; nothing in this class changes it after its initial
	 * value.
	 */
	private String sortType = "unread";
	

	private static final String TAG = "FollowFG";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// When a saved state exists, no view is built and none of the view fields are assigned.
		if (savedInstanceState != null) {
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_community_follow,
				container, false);

		RelativeLayout listLayout = (RelativeLayout) rootView
				.findViewById(R.id.listLayout);
		// This GroupList's view goes into listLayout; groupList below is a separate ListView
		// looked up by id.
		GroupList listView = new GroupList(getActivity().getApplicationContext());
		listView.setContainer(container);
		listLayout.addView(listView.getGroupList());

		// Retry
		retry = rootView.findViewById(R.id.retry);
		retry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		loading = (ProgressBar) rootView.findViewById(R.id.loading);

		refresh = (ImageView) rootView.findViewById(R.id.refresh);
		refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		laySwipe = (SwipeRefreshLayout) rootView.findViewById(R.id.laySwipe);
		laySwipe.setOnRefreshListener(onSwipeToRefresh);
		laySwipe.setColorSchemeResources(R.color.holo_red_light,
				R.color.holo_blue_light, R.color.holo_green_light,
				R.color.holo_orange_light);

		groupList = (ListView) rootView.findViewById(R.id.list);

		// Must run after rootView, groupList and the progress views are looked up, because it
		// attaches the header, footer and adapter to groupList.
		initMsgWall();
		// Registers this fragment through Singleton as an IExcerpt, the interface whose
		// setOperationData supplies op.
		Singleton.addExcerpt(getActivity(), FollowFragment.this);

		// If rootView already has a parent, all of that parent's children are removed before
		// rootView is returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeAllViews();
		}
		return rootView;
	}
	/**
	 * Stores op and registers listeners, shows the spinner, and asks for bonus data if
	 * DrupalUserData says to show it. It then asks for the follow list from the start, so the list
	 * scrolls to the top after loading.
	 */
	@Override
	public void setOperationData(IOperationData data) {
		op = data;
		updateListener(true);

		loadStart();

		if (DrupalUserData.getData(op).showBonus()) {
			int uid = DrupalUserData.getData(op).getUid();
			op.executeAction(new UserBonusRequest(uid));
		}
		op.executeAction(getCommunityRequest(true));
	}

	/**
	 * Listeners are removed while paused and added again in onResume, matching the registration in
	 * setOperationData.
	 */
	@Override
	public void onPause() {
		updateListener(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		updateListener(true);
		super.onResume();
	}
	/**
	 * Builds the adapter on an empty array and attaches header, footer and adapter to groupList.
	 * It also wires the add button, the point counter, item taps and paging on scroll.
	 */
	private void initMsgWall() {
		followAdapter = new FollowAdapter(getActivity(), new JSONArray(), true);
		followAdapter.setFragment(FollowFragment.this);

		listHeader = LayoutInflater.from(getActivity()).inflate(
				R.layout.community_follow_header, null);
		groupList.addHeaderView(listHeader);

		addLayout = (RelativeLayout) rootView.findViewById(R.id.add);
		addLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With bonus on, the add button opens a dialog with two choices: member
				// management, or a jump to the community tab. With bonus off it opens member
				// management directly.
				if (DefineCode.showBonus) {
					final Dialog dialog = new Dialog(getActivity());
					final View customV = LayoutInflater.from(getActivity())
							.inflate(R.layout.dialog_add_follow, null);
					customV.findViewById(R.id.add_follow_child)
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.setClass(getActivity(),
											MemberManagerActivity.class);
									
									// Started from the activity, not the fragment, so the result
									// goes to the activity's onActivityResult.
									getActivity().startActivityForResult(
											intent, 0);
									getActivity()
											.overridePendingTransition(
													R.anim.push_left_in,
													R.anim.push_left_out);

									dialog.dismiss();
								}
							});
					customV.findViewById(R.id.add_follow_forms)
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Activity activity = getActivity();

								    try {
								        if(activity instanceof MainTabActivity){
								        	((MainTabActivity) activity).moveToCommunityTab(R.string.fragment_title_msg, 1);
								        }
								    } catch(Throwable throwable) {
								         throw throwable;
								    }


									dialog.dismiss();
								}
							});
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(customV);
					dialog.show();

				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(),
							MemberManagerActivity.class);
					
					getActivity().startActivityForResult(intent, 0);
					getActivity().overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});

		// Memberpoint
		pointText = (TextView) rootView.findViewById(R.id.pointText);
		updateBonus();
		point = (RelativeLayout) rootView.findViewById(R.id.point);
		point.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToShop();
			}
		});
		// Without bonus, the point counter is hidden and the add button is given full width.
		if (!DefineCode.showBonus) {

			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			addLayout.setLayoutParams(layoutParams);

			point.setVisibility(View.GONE);

		}

		// Prevents a second footer; loadmore_load is assigned only when the footer is added here.
		if (this.groupList.getFooterViewsCount() < 1) {
			View foot = LayoutInflater.from(getActivity()).inflate(
					R.layout.loadmore, null);
			groupList.addFooterView(foot);
			loadmore_load = (ProgressBar) foot.findViewById(R.id.loadmore_load);
		}

		groupList.setAdapter(followAdapter);
		groupList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The header takes list position 0, so the adapter index is position minus 1;
				// tapping position 3 reads adapter item 2.
				JSONObject data = (JSONObject) followAdapter.getItem(position-1);

				
				if (data != null) {
					Intent contentIntent = new Intent();
					contentIntent.setClass(getActivity(),
							CommunityContent.class);
					Bundle contentData = new Bundle();
					contentData.putInt("id", Integer.valueOf(data.optString("gid")));
					contentData.putString("name", data.optString("name"));
					contentData.putString("about_me", data.optString("about_me"));
					contentData.putString("image", data.optString("image_uri"));
					contentData.putString("type", data.optString("type_name"));
					String typeKey = data.optString("type_key");
					contentData.putString("type_key", typeKey);
					// code is passed only for groups whose type_key equals the group_official
					// string.
					if(typeKey.equals(getString(R.string.group_official))){
						contentData.putString("code", data.optString("code"));
					}
					if(data.optInt("isManage") == 1){
						contentData.putBoolean("isManager", true);
					}else{
						contentData.putBoolean("isManager", false);
					}
					contentData.putString("icon", data.optString("icon_uri"));
					contentData.putBoolean("isFollow", true);
					contentData.putInt("post_perm",  data.optInt("post_perm"));
					contentData.putInt("pos", position-1);
					// Only the key names of the childs object are passed, as a String array in
					// iteration order; an empty object adds no childs entry.
					if(data.has("childs") && data.optJSONObject("childs") != null){
						Iterator<?> keys = data.optJSONObject("childs").keys();
						JSONArray childKeys = new JSONArray();
						while(keys.hasNext()){
							String key  = (String) keys.next();
							childKeys.put(key);
						}
						if(childKeys.length() > 0){
							String[] childs = new String[childKeys.length()];
							for(int i = 0; i<childKeys.length(); i++){
								childs[i] = childKeys.optString(i);
							}
							contentData.putStringArray("childs", childs);
						}
					}
					// canTalk is false only when attrs.parent_share_available.value exists and is
					// not 1; if any step of that path is missing, canTalk defaults to true.
					if(data.has("attrs") 
							&& data.optJSONObject("attrs") != null
							&&  data.optJSONObject("attrs").has("parent_share_available") 
							&& data.optJSONObject("attrs").optJSONObject("parent_share_available") != null
							&& data.optJSONObject("attrs").optJSONObject("parent_share_available").has("value")){
						if(data.optJSONObject("attrs").optJSONObject("parent_share_available").optInt("value") == 1){
							contentData.putBoolean("canTalk", true);
						}else{
							contentData.putBoolean("canTalk", false);
						}
					}else{
						contentData.putBoolean("canTalk", true);
					}
					contentData.putBoolean("hasUnread", followAdapter.hasUnread(position-1));
					contentIntent.putExtras(contentData);
					// Called on the fragment here, unlike the add-button path, so the fragment's
					// own onActivityResult receives the result.
					startActivityForResult(contentIntent, 0);
					getActivity().overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});

		groupList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A page request fires when scrolling stops with the last row visible and no
				// request pending. The last row is the load-more footer. Setting scrollbottomFlag
				// blocks repeats until a callback clears it.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& !scrollbottomFlag) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						groupList.setClickable(false);
						loadmore_load.setVisibility(View.VISIBLE);
						scrollbottomFlag = true;
						RTILog.e(TAG, "scroll bottom");
						op.executeAction(getCommunityRequest(false));
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Swipe-to-refresh is enabled only while the first row is at the top, so pulling
				// down in the middle of the list does not start a refresh.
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
		});
	}

	private CommunityListener communityListener = new CommunityListener() {

		@Override
		public void unRead() {

		}

		// Any follow change reloads the list from the start; isFollow and gid are not used.
		@Override
		public void onFollowCommunity(boolean isFollow, int gid) {

			RTILog.e(TAG, "onFollow community");

			op.executeAction(getCommunityRequest(true));
		}

		@Override
		public void onFollowListUpdate(int count, int total) {

			scrollbottomFlag = false;

			if (CommunityData.getData(op).getFollowList() != null) {
				updateList(CommunityData.getData(op).getFollowList());
				scrollbottomFlag = false;
			}
		}

		@Override
		public void onFollowListLoaded(boolean finish) {

			scrollbottomFlag = true;
			if (CommunityData.getData(op).getFollowList() != null) {
				updateList(CommunityData.getData(op).getFollowList());
				scrollbottomFlag = true;
			}
		}
		@Override
		public void onError(String msg) {
			ImageToast.makeNormal(getActivity(), msg);
			scrollbottomFlag = false;
			loadStop();
		}
	};

	private OfficialListener officialListener = new OfficialListener() {
		@Override
		public void onListLoad(boolean pager) {
			if (pager && OfficialData.getData(op).getAllFollowList() != null) {
				updateList(OfficialData.getData(op).getAllFollowList());
			}
		}

		@Override
		public void onAllListLoad() {
			if (groupList != null && followAdapter != null) {
				updateList(OfficialData.getData(op).getAllFollowList());
			}
		}

		@Override
		public void onChangeFollow(int follow) {
			if (follow == 0) {
				ImageToast.makeNormal(getActivity(),
						R.string.unfollow);
			} else {
				ImageToast.makeNormal(getActivity(),
						R.string.followed);
			}
		}
		
		// Both official error callbacks respond by asking for the community list again from the
		// start.
		@Override
		public void onNetError(String msg) {
			RTILog.e(TAG, "onNetError");
			op.executeAction(getCommunityRequest(true));
		}
		@Override
		public void onOfficialError(String msg) {
			RTILog.e(TAG, "onOfficialError");
			op.executeAction(getCommunityRequest(true));
		}
	};

	private OnRefreshListener onSwipeToRefresh = new OnRefreshListener() {
		@Override
		public void onRefresh() {
			refreshFlag = true;
			laySwipe.setRefreshing(true);
			groupList.setEnabled(false);
			scrollbottomFlag = false;
			refresh();

		}
	};
	private UserBonusListener userBonusListener = new UserBonusListener() {

		@Override
		public void onUserBonusDataLoaded(boolean isLoad) {
			updateBonus();
		}

		@Override
		public void onUserUpcomingLoaded(boolean pager) {
			updateBonus();
		}

		@Override
		public void onNetError(String msg) {

		}
		@Override
		public void onUserBonusLogError(String errorMsg) {}
	};

	/**
	 * Adds or removes the same three listener instances, which the fields keep for the fragment's
	 * lifetime.
	 */
	private void updateListener(boolean turnOn) {
		if (turnOn) {
			Singleton.addListener(getActivity(), officialListener);
			Singleton.addListener(getActivity(), communityListener);
			Singleton.addListener(getActivity(), userBonusListener);
		} else {
			Singleton.removeListener(getActivity(), officialListener);
			Singleton.removeListener(getActivity(), communityListener);
			Singleton.removeListener(getActivity(), userBonusListener);
		}
	}

	/**
	 * Posts to the UI thread, so callers on any thread can use it; loadStop runs after the adapter
	 * is notified.
	 */
	public void updateList(final JSONArray list) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				followAdapter.updateList(list);
				followAdapter.notifyDataSetChanged();

				loadStop();
			}
		});
	}

	/**
	 * Switches to the MainTab entry at index 1 when the host is MainTabActivity; in any other
	 * activity it does nothing.
	 */
	public void moveToShop() {
		Activity activity = getActivity();

		if(activity instanceof MainTabActivity){
			((MainTabActivity) activity).moveToTab(MainTab.values()[1].getResName());
		}
	}

	/**
	 * Reloads from the first page; clearing scrollbottomFlag unlocks paging even after the list
	 * was reported complete.
	 */
	public void refresh() {
		loadStart();
		upSelection = true;
		scrollbottomFlag = false;
		op.executeAction(getCommunityRequest(true));
	}

	/**
	 * Hides the retry view and the list's empty view, so only the spinner shows while a request
	 * runs.
	 */
	private void loadStart() {
		if (groupList != null) {
			groupList.setClickable(false);
		}

		retry.setVisibility(View.GONE);

		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
		}

		if (groupList.getEmptyView() != null) {
			groupList.getEmptyView().setVisibility(View.GONE);
		}
	}

	/**
	 * Undoes loadStart, hides the load-more spinner and applies any pending scroll to the top or
	 * end of a swipe.
	 */
	private void loadStop() {
		if (groupList != null) {
			groupList.setClickable(true);
		}

		if (loading != null) {
			loading.setVisibility(View.GONE);
		}

		if (upSelection) {
			groupList.setSelection(0);
			upSelection = false;
		}

		if (loadmore_load != null) {
			loadmore_load.setVisibility(View.GONE);
		}

		if (refreshFlag) {
			refreshFlag = false;
			groupList.setEnabled(true);
			laySwipe.setRefreshing(false);
		}
	}
	/**
	 * Shows the bonus string, or 0 when it is null or the text "null". It does nothing until
	 * UserBonusData has data and pointText exists.
	 */
	public void updateBonus() {

		if (UserBonusData.hasData(op) && UserBonusData.getData(op).getBonus() != null
				&& pointText != null) {
			String point = UserBonusData.getData(op).getBonus();
			StringBuffer sb = new StringBuffer();
			if (point != null && !point.equals("null")) {
				sb.append(point);
			} else {
				sb.append("0");
			}
			pointText.setText(sb.toString());
		}
	}

	/**
	 * Shows or hides the empty view inside rootView.
	 */
	public void listEmpty(boolean isEmpty) {
		if (isEmpty) {
			rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.empty).setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the unread marks for gid in the cached follow list and redraws it; skipped until op
	 * is set and a follow list exists.
	 */
	public void updateList(int gid) {
		if (op != null && CommunityData.hasData(op) && CommunityData.getData(op).getFollowList() != null) {
			CommunityData.getData(op).cleanFollowListUnRead(gid);
			updateList(CommunityData.getData(op).getFollowList());
		}
	}
	/**
	 * isReset true asks for the list from the start and flags a scroll to the top; false asks for
	 * the next page.
	 */
	public CommunityRequest getCommunityRequest(boolean isReset) {
		if(isReset){
			upSelection = true;
		}
		return new CommunityRequest(isReset, sortType, true);
	}

}
