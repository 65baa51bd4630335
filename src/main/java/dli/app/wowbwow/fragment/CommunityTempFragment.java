/*
 * Shows a community list in a ListView through CommunityAdapter and keeps it current from two data
 * sources, whose listeners are registered with Singleton. onCreateView builds the view, wires a
 * selector dialog and the adapter, and registers the fragment with Singleton.addExcerpt.
 * setOperationData later supplies the IOperationData, registers the listeners, and either shows
 * the cached CommunityData list or requests a first page. Listeners are also added in onResume and
 * removed in onPause. Updates from the community source and the followed-official source both go
 * through updateList into the same adapter, so whichever reports last decides what is shown.
 */
package dli.app.wowbwow.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dli.actor.community.CommunityData;
import dli.actor.community.CommunityRequest;
import dli.app.tool.DefineCode;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.CommunityContent;
import dli.app.wowbwow.R;
import dli.app.wowbwow.adapter.CommunityAdapter;
import dli.controller.IExcerpt;
import dli.model.OfficialData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing IExcerpt is how op arrives, through setOperationData; until then op is null and the
 * adapter holds no operation data.
 */
public class CommunityTempFragment extends Fragment implements IExcerpt{

	private CommunityAdapter communityAdapter;
	private View rootView;
	private TextView selector;
	private ListView groupList;
	private ProgressBar loading;
	private View retry;
	private IOperationData op;
	/**
	 * When true, loadStop jumps the list back to the first row and then clears the flag.
	 */
	private boolean upSelection;
	/**
	 * Set once the list has been scrolled to its last row while idle; after that the scroll
	 * listener stops checking.
	 */
	private boolean scrollbottomFlag;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On recreation from saved state no view is built, so rootView, groupList and
		// communityAdapter stay null; setOperationData copes with the null adapter, but updateList
		// would not.
		if (savedInstanceState != null) {
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_community_list, container, false);
		groupList = (ListView) rootView.findViewById(R.id.communityList);
		selector = (TextView)rootView.findViewById(R.id.selector);
		selector.setOnClickListener(new View.OnClickListener() {
			// Picking an entry only copies its label into the selector, indexed by which; no data
			// is reloaded.
			String[] identitys = {"Focus", "New", "Favorite"};
			@Override
			public void onClick(View v) {
				new AlertDialog
				.Builder(getActivity())
				.setItems(identitys, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selector.setText(identitys[which]);
					}
				}).create().show();
			}
		});
		
		
		// initMsgWall needs groupList, so it must come after the findViewById calls; it passes the
		// current op, possibly null, and setOperationData passes it again later.
		initMsgWall();
		Singleton.addExcerpt(getActivity(), this);
		return rootView;
	}

	/**
	 * Registers listeners, hands op to the adapter if one exists, then shows the cached list if it
	 * has at least one item. If the list is null or empty, or reading it throws because no data
	 * exists yet for op, it requests page 0 with the reset flag set.
	 */
	@Override
	public void setOperationData(IOperationData op) {
		this.op = op;
		updateListener(true);
		if(this.communityAdapter != null){
			communityAdapter.setOP(this.op);
		}
		try {
			//check data is loaded?
			if(CommunityData.getData(op).getCommunityList() != null 
					&& CommunityData.getData(op).getCommunityList().length() > 0){
				updateList(CommunityData.getData(op).getCommunityList());
			}else{
				this.op.executeAction(new CommunityRequest(0, null, -1, true, null));
			}
		} catch (Exception e) {
			this.op.executeAction(new CommunityRequest(0, null, -1, true, null));
		}
	}
	@Override
	public void onPause() {
		// Listeners are detached while paused so adapter updates stop until onResume attaches them
		// again.
		updateListener(false);
		super.onPause();
	}
	@Override
	public void onResume() {
		updateListener(true);
		super.onResume();
	}

	/**
	 * 
	 * init message wall
	 */
	private void initMsgWall() {
		communityAdapter = new CommunityAdapter(getActivity(), new JSONArray(),false);
		communityAdapter.setOP(this.op);
		groupList.setAdapter(communityAdapter);
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items come from the adapter; a null item means nothing is launched.
				JSONObject data = (JSONObject) communityAdapter.getItem(position);
				if(data != null){
					Intent contentIntent = new Intent();
					contentIntent.setClass(getActivity(), CommunityContent.class);
					Bundle contentData = new Bundle();
					// optString gives an empty string for a missing id, and Integer.valueOf then
					// throws NumberFormatException, so every item needs a numeric id.
					contentData.putInt("id", Integer.valueOf(data.optString("id")));
					contentData.putString("name", data.optString("name"));
					contentData.putString("about_me", data.optString("about_me"));
					contentData.putString("image", data.optString("image"));
					contentData.putString("icon", data.optString("icon"));
					contentData.putString("type", data.optString("type_name"));
					// type_key is always the community string here, so "code" is added only when
					// the community and official resource strings are equal.
					final String typeKey = getString(R.string.group_community);
					contentData.putString("type_key", typeKey);
					if(typeKey.equals(getString(R.string.group_official))){
						contentData.putString("code", data.optString("code"));
					}
					// This second put on "icon" replaces the earlier icon value with icon_uri.
					// "pos" is stored as position minus one.
					contentData.putString("icon", data.optString("icon_uri"));
					contentData.putBoolean("isFollow", data.optBoolean("isFollow"));
					//store position
					contentData.putInt("pos", position-1);
					
					//store child
					if(data.has("childs") && data.optJSONObject("childs") != null){
						// Only the keys of the childs object are collected, in the object's
						// iteration order; their values are ignored. An empty childs object adds
						// no "childs" extra.
						Iterator<?> keys = data.optJSONObject("childs").keys();
						JSONArray c = new JSONArray();
						while( keys.hasNext() ){
						    String key = (String) keys.next();
						    c.put(key);
						}
						if(c.length() > 0){
							String[] childs = new String[c.length()];
							for(int i = 0; i < c.length(); i++){
								childs[i] = c.optString(i);
							}
							contentData.putStringArray("childs", childs);
						}
					}
					
					contentIntent.putExtras(contentData);
					startActivity(contentIntent);
					getActivity().overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			}
		});
		//using for check scroll to bottom when view list
		if(!DefineCode.showBonus){
			// Attached only when DefineCode.showBonus is false. State 0 is the idle state; when
			// the last visible row is the last item, the list is made non-clickable once and the
			// flag blocks later checks.
			groupList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if(scrollState == 0){
						if(!scrollbottomFlag){
							if(view.getLastVisiblePosition() == view.getCount() -1){
								view.setClickable(false);
								scrollbottomFlag = true;
							}
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		}
	}

	/**
	 * 
	 * start/stop listener
	 * 
	 * @param isActive
	 */
	private void updateListener(final boolean isActive) {
		if (isActive) {
			Singleton.addListener(getActivity(), officialListener);
			Singleton.addListener(getActivity(), communityListener);
		} else {
			Singleton.removeListener(getActivity(), officialListener);
			Singleton.removeListener(getActivity(), communityListener);
		}
	}

	/**
	 * Both list callbacks reload the whole community list into the adapter and ignore count,
	 * pagers and onError. onFollowCommunity does the same without the null check.
	 */
	private CommunityData.CommunityListener communityListener =
			new CommunityData.CommunityListener() {
				@Override
				public void onCommunityListUpdate(int count, int pagers) {
					if(CommunityData.getData(op).getCommunityList() != null){
						updateList(CommunityData.getData(op).getCommunityList());
					}
				}
				
				@Override
				public void onCommunityListLoaded(boolean onError) {
					if(CommunityData.getData(op).getCommunityList() != null){
						updateList(CommunityData.getData(op).getCommunityList());
					}
				}
				
				@Override
				public void onFollowCommunity(boolean isFollow, int cId) {
					updateList(CommunityData.getData(op).getCommunityList());
				}
				
				@Override
				public void onNetError(String errorInfo) {
					ImageToast.makeNormal(getActivity(), errorInfo);
				}
				
				@Override
				public void onError(String errorInfo) {
					ImageToast.makeNormal(getActivity(), errorInfo);
				}
			};
	
	
	/**
	 * Followed-official updates replace the adapter contents with the official follow list, so
	 * they overwrite community data already shown.
	 */
	private OfficialData.OfficialListener officialListener =
			new OfficialData.OfficialListener() {
				@Override
				public void onChangeFollow(int type) {
					// A type of 0 shows the unfollow toast; any other value shows the followed
					// toast.
					if(type == 0){
						ImageToast.makeNormal(getActivity(), R.string.unfollow);
					}else{
						ImageToast.makeNormal(getActivity(), R.string.followed);
					}
				}
				
				@Override
				public void onListLoad(boolean isContinue) {
					// When isContinue is false, the list is left as it is.
					if(isContinue){
						if(OfficialData.getData(op).getAllFollowList() != null){
							updateList(OfficialData.getData(op).getAllFollowList());
						}
					}
					
				}
				
				@Override
				public void onAllListLoad() {
					// Skips the update if the view has not been built, since updateList needs the
					// adapter.
					if(groupList != null && communityAdapter != null){
						updateList(OfficialData.getData(op).getAllFollowList());
					}
				}
				
				@Override
				public void onNetError(String errorInfo) {
					ImageToast.makeError(getActivity(), errorInfo);
				}

				@Override
				public void onOfficialError(String errorInfo) {
					ImageToast.makeError(getActivity(), errorInfo);
					
				}
				
			};
	

	/**
	 * Replaces the adapter's data with groupData; it needs onCreateView to have created
	 * communityAdapter.
	 */
	public void updateList(final JSONArray groupData) {
		communityAdapter.updateList(groupData);
	}

	/**
	 * Hides retry and any empty view and shows the progress bar if one exists; retry must be
	 * non-null because it is not checked.
	 */
	private void loadStart() {
		retry.setVisibility(View.GONE);
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
		}
		if (groupList.getEmptyView() != null) {
			groupList.getEmptyView().setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides the progress bar; if upSelection was set, it scrolls once to the top and resets the
	 * flag.
	 */
	private void loadStop() {
		if (loading != null) {
			loading.setVisibility(View.GONE);
		}
		if (upSelection) {
			groupList.setSelection(0);
			upSelection = false;
		}
	}

}
