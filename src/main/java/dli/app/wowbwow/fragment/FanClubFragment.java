/*
 * Shows the fan-club community list with pull-to-refresh, a retry button and a footer that loads
 * more rows when the list reaches its bottom. onCreateView only builds the views and an empty
 * adapter. No data is requested until op arrives through setOperationData and startLoad runs,
 * which happens at most once because of isLoaded. Refresh and swipe send a reset request, while
 * the scroll listener asks for the next page without reset. Results come back through
 * communityListener, which copies CommunityData's fan-club list into the adapter and calls
 * loadStop to clear the loading indicators, while scrollbottomFlag decides whether another page
 * may be requested.
 */
package dli.app.wowbwow.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import dli.actor.community.CommunityData;
import dli.actor.community.CommunityRequest;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.CommunityContent;
import dli.app.wowbwow.R;
import dli.app.wowbwow.adapter.CommunityAdapter;
import dli.controller.IExcerpt;
import dli.model.OfficialData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import org.json.JSONArray;
import org.json.JSONObject;

public class FanClubFragment extends Fragment implements IExcerpt {

	private CommunityAdapter communityAdapter;
	private ProgressBar loading;
	private ListView communityList;
	private IOperationData op;
	private boolean upSelection;
	private View retry;
	private View rootView;
	private LayoutInflater inflater;
	private SwipeRefreshLayout laySwipe;
	private ProgressBar loadmore_load;
	/**
	 * One Intent is reused for every launch; putExtras merges into the extras already there, so
	 * keys from an earlier launch stay unless the same key is written again.
	 */
	private Intent contentIntent;
	/**
	 * Built on the first showDialog call with that call's message; later calls show the same
	 * dialog and message again.
	 */
	private AlertDialog dialog;
	
	/**
	 * While true, the scroll listener sends no load-more request; set when a page is requested or
	 * the list reports fully loaded.
	 */
	private boolean scrollbottomFlag = false;
	/**
	 * Set by a swipe so loadStop knows to stop the swipe spinner and re-enable the list.
	 */
	private boolean refreshFlag = false;
	/**
	 * Makes startLoad send its first request only once per fragment instance.
	 */
	private boolean isLoaded = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			return null;
		}
		
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_official_list,container, false);
		
		loading = (ProgressBar) rootView.findViewById(R.id.loading);
		communityList = (ListView) rootView.findViewById(R.id.officialListView);
		
		retry = rootView.findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		laySwipe = (SwipeRefreshLayout) rootView.findViewById(R.id.laySwipe);
		laySwipe.setOnRefreshListener(onSwipeToRefresh);
		laySwipe.setColorSchemeResources(R.color.holo_red_light,
										 R.color.holo_blue_light,
										 R.color.holo_green_light,
										 R.color.holo_orange_light);
		// The progress bar stays visible until a listener callback calls loadStop.
		loadStart();

		contentIntent = new Intent();
		contentIntent.setClass(getActivity(), CommunityContent.class);
		
		communityAdapter = new CommunityAdapter(getActivity(),
												new JSONArray(),
												false);
		communityAdapter.setFragment(this);
		if (communityList != null) {
			
			// The footer adds one row to getCount, so "bottom" means the footer is visible: with
			// 10 items the count is 11 and the check passes when the last visible position is 10.
			communityList.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.loadmore, null));
			loadmore_load = (ProgressBar) rootView.findViewById(R.id.loadmore_load);

			communityList.setAdapter(communityAdapter);
			communityList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == 0) {
						if (!scrollbottomFlag) {
							if (view.getLastVisiblePosition() == view.getCount() -1) {
								loadmore_load.setVisibility(View.VISIBLE);

								scrollbottomFlag = true;
								// Shows the footer spinner and sets the flag before asking for the
								// next page, so repeated idle events at the bottom send one
								// request; this needs op to be set.
								op.executeAction(getCommunityRequest(false));
							}
						}
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			});
			communityList.setOnItemClickListener(itemClick);
		}
		
		Singleton.addExcerpt(getActivity(), this);
		return rootView;
	}
	@Override
	public void onPause() {
		super.onPause();
		updateListeners(false);
	}
	
	private void updateListeners(final boolean isActive) {
		if (isActive) {
			Singleton.addListener(getActivity(), communityListener);
		}else{
			Singleton.removeListener(getActivity(), communityListener);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateListeners(true);
		if(op != null && communityAdapter != null){
			// Re-shows whatever fan-club list CommunityData holds for op each time the fragment
			// resumes.
			communityAdapter.updateList(CommunityData.getData(op).getFanclubList());
		}
	}
	
	//first load data
	public void startLoad() {
		// Sends the first reset request only when op is set, CommunityData has data for it, and no
		// first load has run yet; it also gives the adapter op at that point.
		if (op != null) {
			if (CommunityData.hasData(op) && !isLoaded) {
				communityAdapter.setOP(op);
				isLoaded = true;
				op.executeAction(getCommunityRequest(true));
			}
		}
	}
	
	@Override
	public void setOperationData(final IOperationData op) {
		this.op = op;
		updateListeners(true);
	}
	
	/**
	 * Reads the clicked row from CommunityData's fan-club list rather than the adapter; the footer
	 * position has no object there, so tapping it does nothing.
	 */
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(CommunityData.hasData(op) && op != null){
				Bundle contentData = new Bundle();
				final JSONObject obj = CommunityData.getData(op).getFanclubList().optJSONObject(position);
				if(obj != null){
					contentData.putInt("id", Integer.valueOf(obj.optString("id")));
					contentData.putString("name", obj.optString("name"));
					contentData.putString("about_me", obj.optString("about_me"));
					contentData.putString("image", obj.optString("image"));
					contentData.putString("type", obj.optString("type_name"));
					contentData.putString("type_key", getString(R.string.group_community));
					contentData.putString("icon", obj.optString("icon"));
					contentData.putInt("pos", position);
					// isFollow is read as an int and only 1 counts as followed; the source key
					// "isManage" is stored as "isManager".
					if(obj.optInt("isFollow") == 1){
						contentData.putBoolean("isFollow", true);
					}else{
						contentData.putBoolean("isFollow", false);
					}
					contentData.putBoolean("isManager", obj.optBoolean("isManage"));
					contentData.putString("code", obj.optString("code"));
					contentData.putString("stateRgId", "0");
					//notify from group list
					contentData.putBoolean("fromFanClub", true);
					
					contentData.putInt("post_perm", obj.optInt("post_perm"));
					
					contentIntent.putExtras(contentData);
					startActivityForResult(contentIntent, 0);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		}
	};
	
	/**
	 * 
	 * listener for fan club list updates
	 */
	private CommunityData.CommunityListener communityListener = new CommunityData.CommunityListener() {
		// A page arrived: the list is redrawn and scrollbottomFlag is cleared so reaching the
		// bottom can fetch the next page.
		@Override
		public void onFanClubListUpdate(int count, int pagers) {
			if(CommunityData.getData(op).getFanclubList() != null){
				communityAdapter.updateList(CommunityData.getData(op).getFanclubList());
				loadStop();
				scrollbottomFlag = false;
				
			}
		}
		
		// Setting scrollbottomFlag here stops further load-more requests after the list reports it
		// has loaded.
		@Override
		public void onFanClubListLoaded(boolean onError) {
			if(CommunityData.getData(op).getFanclubList() != null){
				communityAdapter.updateList(CommunityData.getData(op).getFanclubList());
				loadStop();
				scrollbottomFlag = true;
			}
		}
		
		@Override
		public void onNetError(String errorInfo) {
			ImageToast.makeNormal(getActivity(), errorInfo);
			// Clearing indicators and scrollbottomFlag lets the user retry by scrolling to the
			// bottom again.
			loadStop();
			scrollbottomFlag = false;
		}

		@Override
		public void onError(String errorInfo) {
			// Only a toast; loading indicators remain as they were.
			ImageToast.makeNormal(getActivity(), errorInfo);
		}
	};

	/**
	 * The list is disabled while a swipe refresh runs; refreshFlag makes loadStop undo this and
	 * stop the spinner.
	 */
	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			refreshFlag = true;
			laySwipe.setRefreshing(true);
			communityList.setEnabled(false);
			refresh();
		}
	};
	
	//--------------------------------- listener for search functions-----------------------------//
	private AdapterView.OnItemClickListener searchClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(OfficialData.hasData(op) && op != null){
				Bundle contentData = new Bundle();
				final JSONObject obj = OfficialData.getData(op).getSearchList().optJSONObject(position);
				contentData.putInt("id", Integer.valueOf(obj.optString("id")));
				contentData.putString("name", obj.optString("name"));
				contentData.putString("about_me", obj.optString("about_me"));
				contentData.putString("image", obj.optString("image"));
				contentData.putString("icon", obj.optString("icon"));
				contentData.putInt("count", Integer.valueOf(obj.optString("count")));
				contentData.putString("star", obj.optString("star"));
				contentData.putString("code", obj.optString("code"));
				contentData.putString("stateRgId", "0");
				contentIntent.putExtras(contentData);
				startActivityForResult(contentIntent, 0);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}
	};
	
	/**
	 * 
	 * clear event
	 */
	private View.OnClickListener clearListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			initUI();
		}
	};
	
	/**
	 * Closes the keyboard, re-allows paging, marks the list to jump to the top on the next
	 * loadStop, and shows the progress bar.
	 */
	private void initUI() {
		CommonFunction.closeKB(getActivity());
		scrollbottomFlag = false;
		upSelection = true;
		loadStart();
	}

	//--------------------------------------------------------------------------------------------
	
	private void loadStart() {
		loading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 
	 * show dialog message
	 * 
	 * @param errorMessage
	 */
	private void showDialog(final String errorMessage) {
		if(dialog == null){
			dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.setMessage(errorMessage);
			dialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				getActivity().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						
					}
				}
			);
		}
		if(!dialog.isShowing()){
			dialog.show();
		}
	}
	
	/**
	 * Ends every loading state at once: retry and progress hidden, list shown, optional scroll to
	 * top, swipe spinner stopped and list re-enabled after a swipe, footer spinner hidden.
	 */
	private void loadStop() {
		retry.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
		communityList.setVisibility(View.VISIBLE);
		if(upSelection){
			communityList.setSelection(0);
			upSelection = false;
		}
		if(refreshFlag){
			refreshFlag = false;
			laySwipe.setRefreshing(false);
			communityList.setEnabled(true);
		}
		if (loadmore_load != null) {
			loadmore_load.setVisibility(View.GONE);
		}
	}
	
	/**
	 * isReset is true for the first load and refreshes and false for the next page; the fan-club
	 * feature string is passed as the last argument.
	 */
	private CommunityRequest getCommunityRequest(final boolean isReset){
		return new CommunityRequest(0, 
									null, 
									-1, 
									isReset, 
									getString(R.string.community_feature_fan_club) );
	}
	
	/**
	 * Resets the UI state and requests a fresh first page; op must already be set.
	 */
	public void refresh(){
		initUI();
		op.executeAction(getCommunityRequest(true));
	}
	
	/**
	 * Shows or hides the layout's empty view; rootView must exist, so this is only valid after
	 * onCreateView built it.
	 */
	public void listEmpty(boolean isEmpty) {
		if (isEmpty) {
			rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
		}else{
			rootView.findViewById(R.id.empty).setVisibility(View.GONE);
		}
	}
	
}
