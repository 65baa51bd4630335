/*
 * Shows a pull-to-refresh, scroll-to-load-more list of communities backed by CommunityData held in
 * an IOperationData. onCreateView builds the views and registers the fragment with Singleton.
 * setOperationData then requests the first page and creates the adapter; it attaches the footer
 * spinner, scroll paging and item clicks only if the list view already exists. Results come back
 * through communityListener, which pushes the whole list into the adapter and calls loadStop to
 * clear the spinners. The listener is registered in setOperationData and onResume and removed in
 * onPause, while scrollbottomFlag gates the page loads that scrolling triggers.
 */
package dli.app.wowbwow.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import dli.actor.community.CommunityData;
import dli.actor.community.CommunityRequest;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.CommunityContent;
import dli.app.wowbwow.R;
import dli.app.wowbwow.adapter.CommunityAdapter;
import dli.app.wowbwow.extend.MyDialog;
import dli.controller.IExcerpt;
import dli.model.OfficialData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityFragment extends Fragment implements IExcerpt{

	private LayoutInflater inflater;
	private View rootView;
	private IOperationData op;
	/**
	 * When true, reaching the bottom of the list does not request another page. It is set on each
	 * scroll request and by onCommunityListLoaded, and cleared by list updates, network errors and
	 * initUI.
	 */
	private boolean scrollbottomFlag=false;
	
	private ProgressBar loading,loadmore_load;
	private View retry;	
	/**
	 * Set only by the swipe refresh, so that loadStop knows to end the swipe spinner and re-enable
	 * the list.
	 */
	private boolean refreshFlag = false;
	/**
	 * Makes the next loadStop jump back to row 0 once, so a refreshed list starts at the top.
	 */
	private boolean upSelection ;
	private ListView communityList;
	private MyDialog dialog;

	private CommunityAdapter  communityAdapter;
	private Intent contentIntent;
	
	private SwipeRefreshLayout laySwipe;
	
	/**
	 * Receives CommunityData results while registered; its methods touch views built in
	 * onCreateView and the adapter built in setOperationData.
	 */
	private CommunityData.CommunityListener communityListener = new CommunityData.CommunityListener(){

		@Override
		public void onSearchListUpdate(int searchCount, int total) {
			
		}

		@Override
		public void onSearchListLoaded(boolean isEmpty) {
			
		}

		@Override
		public void onCommunityListUpdate(int follow, int group) {
			// A page arrived: show the whole list and clear the flag so scrolling to the bottom
			// can fetch the next page.
			if(CommunityData.getData(op).getCommunityList() != null){
				communityAdapter.updateList(CommunityData.getData(op).getCommunityList());
				loadStop();
				scrollbottomFlag = false;
			}
		}

		@Override
		public void onCommunityListLoaded(boolean isEmpty) {
			// Loading finished: the flag stays true, so reaching the bottom sends no more requests
			// until an update, an error or initUI clears it.
			if(CommunityData.getData(op).getCommunityList() != null){
				communityAdapter.updateList(CommunityData.getData(op).getCommunityList());
				loadStop();
				scrollbottomFlag = true;
			}
		}

		@Override
		public void onFollowCommunity(boolean isBack,int actionCode) {
			communityAdapter.updateList(CommunityData.getData(op).getCommunityList());
		}

		@Override
		public void onNetError(String err) {
			// Clearing the flag lets the user retry by scrolling to the bottom again.
			ImageToast.makeNormal(getActivity(), err);
			loadStop();
			scrollbottomFlag = false;
		}

		@Override
		public void onError(String err) {
			// Only reports the message; spinners and the paging flag are left as they are.
			ImageToast.makeNormal(getActivity(), err);
		}
	};
	
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long idx) {
			if(CommunityData.hasData(op) && op!=null ){
				Bundle contentData = new Bundle();
				// Positions past the last community, such as the load-more footer row, get null
				// from optJSONObject and are ignored.
				JSONObject obj = CommunityData.getData(op).getCommunityList().optJSONObject(position);
				if(obj!=null){
					
					// The id must be a decimal string, since Integer.valueOf parses it.
					contentData.putInt("id", Integer.valueOf(obj.optString("id")));
					contentData.putString("name", obj.optString("name"));
					contentData.putString("about_me", obj.optString("about_me"));
					contentData.putString("image", obj.optString("image"));
					contentData.putString("type", obj.optString("type_name"));
					contentData.putString("type_key", getString(R.string.group_community));
					contentData.putString("icon", obj.optString("icon"));
					
					contentData.putInt("pos", position);

					// Only isFollow == 1 counts as followed; a missing or other value gives false.
					if(obj.optInt("isFollow") == 1){
						contentData.putBoolean("isFollow", true);
					}else{
						contentData.putBoolean("isFollow", false);
					}
					contentData.putString("code", obj.optString("code"));
					
					contentData.putString("stateRgId", "0");
					contentData.putBoolean("fromCommunity", true);
					
					contentIntent.putExtras(contentData);
					// The slide-in transition is applied right after starting the activity, which
					// is when overridePendingTransition takes effect.
					startActivityForResult(contentIntent,0);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

				}
			}
		}
	};
	
	private AdapterView.OnItemClickListener searchClick = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long idx) {
			
			if(OfficialData.hasData(op) && op!=null ){
				Bundle contentData = new Bundle();
				// Reads from the OfficialData search list, not CommunityData, and uses obj
				// unchecked, so position must index an existing search entry.
				JSONObject obj = OfficialData.getData(op).getSearchList().optJSONObject(position);
					
				contentData.putInt("id", Integer.valueOf(obj.optString("id")));
				contentData.putString("name", obj.optString("name"));
				contentData.putString("about_me", obj.optString("about_me"));
				contentData.putString("image", obj.optString("image"));
				contentData.putString("icon", obj.optString("icon"));
				// count, like id, must be a decimal string.
				contentData.putInt("count", Integer.valueOf(obj.optString("count")));
				contentData.putString("star", obj.optString("star"));
				contentData.putString("code", obj.optString("code"));
				
				contentData.putString("stateRgId", "0");
			
				contentIntent.putExtras(contentData);
				startActivityForResult(contentIntent,0);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
			
		}

	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When the fragment is restored from saved state, no view is built and none of the setup
		// below runs, so loading, retry and the list stay null.
		if (savedInstanceState != null) {
			return null;
		}
		this.inflater = inflater;

		rootView = inflater.inflate(R.layout.fragment_official_list,
				container, false);
		
		loading = (ProgressBar) rootView.findViewById(R.id.loading);
		communityList = (ListView) rootView.findViewById(R.id.officialListView);

		retry = rootView.findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				refresh();
			}
			
		});
		
		laySwipe = (SwipeRefreshLayout)this.rootView.findViewById(R.id.laySwipe);
        laySwipe.setOnRefreshListener(onSwipeToRefresh);

        laySwipe.setColorSchemeResources(R.color.holo_red_light, R.color.holo_blue_light,
        								R.color.holo_green_light, R.color.holo_orange_light);
		
		// The spinner stays visible until the first callback or network error calls loadStop.
		loadStart();
		
		contentIntent = new Intent();
        contentIntent.setClass(getActivity(), CommunityContent.class);		
		
		// Registers this fragment as an IExcerpt with Singleton; setOperationData is the IExcerpt
		// method through which op arrives.
		Singleton.addExcerpt(getActivity(), this);

		return rootView;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Stops list callbacks while paused; onResume registers the listener again.
		updateListeners(false);
	}
	
	private void updateListeners(boolean onoff){
		if(onoff)Singleton.addListener(getActivity(), communityListener);
		else Singleton.removeListener(getActivity(), communityListener);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		updateListeners(true);
		// op and the adapter exist only after setOperationData. Pushing the list again picks up
		// results that arrived while the listener was off.
		if(op!=null && communityAdapter!=null){
			communityAdapter.updateList(CommunityData.getData(op).getCommunityList());
		}
	}

	@Override
	public void setOperationData(IOperationData data) {
		op = data;
		updateListeners(true);
		// When CommunityData is absent, nothing below runs and the adapter stays null.
		if (CommunityData.hasData(op)) {
			op.executeAction(getCommunityRequest(true));
			
			communityAdapter = new CommunityAdapter(getActivity(), new JSONArray(), false);
			communityAdapter.setFragment(this);
			communityAdapter.setOP(op);
			// If setOperationData runs before onCreateView, the list gets no adapter, footer or
			// listeners here.
			if(communityList!=null){
				
				communityList.addFooterView(
			   		 LayoutInflater.from(getActivity()).inflate(
					   R.layout.loadmore,  null));
				
				// Found through rootView because the footer now sits inside the list.
				loadmore_load = (ProgressBar)rootView.findViewById(R.id.loadmore_load);
				
				communityList.setAdapter(communityAdapter);
				
				communityList.setOnScrollListener(new AbsListView.OnScrollListener(){

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						int lastVisibleItem ;
						// load the next page once scrolling stops at the last row
						if((scrollState==OnScrollListener.SCROLL_STATE_IDLE)&&(scrollbottomFlag==false)){
					         lastVisibleItem =view.getLastVisiblePosition();
								// getCount includes the footer. With 20 communities the count is
								// 21, so a load fires when row 20, the footer, is the last visible
								// row.
								if(lastVisibleItem == (view.getCount() - 1)){
									loadmore_load.setVisibility(View.VISIBLE);
									// The flag is set before the request, so further idle events
									// at the bottom send no duplicate requests.
									scrollbottomFlag=true;
									op.executeAction(getCommunityRequest(false));
								}
						}
						
						
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						
					}});
				
				communityList.setOnItemClickListener(itemClick);
			}
		}
	}
	
	private void closeKeyboard() {
		// 关闭软键盘
		if (getActivity().getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(
							getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					getActivity().getCurrentFocus().getWindowToken(), 2);
		}

	}
	
	/**
	 * Resets the paging and scroll-to-top state and shows the spinner before a fresh first-page
	 * request.
	 */
	private void initUI() {

		closeKeyboard();

		// 初始化标识
		scrollbottomFlag = false;
		upSelection = true;

		// 显示动画
		loadStart();
	}
	
	private void loadStart(){
		loading.setVisibility(View.VISIBLE);
	}
	
	
	private void showDialog(String err) {
		// The dialog is built once and its message is set only then, so later calls show the first
		// message again.
		if(dialog == null){
			dialog = new MyDialog(getActivity());
			dialog.setMessage(err);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getActivity().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
			
		}
		
		if(!dialog.isShowing())
			dialog.show();
		
	}
	
	
	private void loadStop(){
		// Ends every loading state after a result or a network error; it uses views from
		// onCreateView, so it must not run before that.
		retry.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
		
		communityList.setVisibility(View.VISIBLE);
		// set offset to 0 after refresh
		if (upSelection) {
			communityList.setSelection(0);
			upSelection = false;
		}
		if (refreshFlag) {
			refreshFlag = false;
			laySwipe.setRefreshing(false);
			communityList.setEnabled(true);
		}
		
		// The footer spinner exists only after setOperationData has added the footer.
		if(loadmore_load!=null){
			loadmore_load.setVisibility(View.GONE);
		}
	}

	private CommunityRequest getCommunityRequest(boolean refresh){
		// Only the refresh flag differs between calls: true for first-page and refresh requests,
		// false for the next page when scrolling.
		return new CommunityRequest(0 ,null , -1, refresh ,null);
	}
	
	public void refresh() {
		// initUI runs first, so upSelection and scrollbottomFlag are set before the request is
		// sent.
		initUI();
		op.executeAction(getCommunityRequest(true));
	}
	
	/**
	 * 下拉刷新
	 */

	private void refreshList(){
		// 避免多次点击
		refreshFlag = true;
		// refreshFlag makes loadStop stop this spinner, and disabling the list blocks taps until
		// then.
		laySwipe.setRefreshing(true);
		communityList.setEnabled(false);
		// 重置列表
		refresh();
	}
	
	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			refreshList();	
		}
	};

	
	/**
	 * Resets the UI state without sending a request.
	 */
	private View.OnClickListener clearListner = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			initUI();
		}

	};
	
	public void listEmpty(boolean isEmpty){
		// Toggles only the view with id empty; the list itself is left untouched.
		if(isEmpty){
			// 显示不匹配
			rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
		}else{
			rootView.findViewById(R.id.empty).setVisibility(View.GONE);
		}
	}

}
