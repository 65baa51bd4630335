/*
 * Shows an expandable list of up to three groups: the family's class groups, the followed official
 * accounts, and a card-type group, built from FamilyData and OfficialData reached through the
 * operation data object. setOperationData registers the data listeners, then builds the list from
 * cached data or requests whatever is missing. When data arrives, the listener callbacks rebuild
 * the list, and errors only hide the progress bar. A child click opens an activity chosen by the
 * child's group. refresh() requests both data sets again, and listeners are added again on resume
 * and removed on pause.
 */
package dli.app.wowbwow.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import dli.actor.user.FamilyRequest;
import dli.actor.user.OfficialRequest;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.CardFilterActivity;
import dli.app.wowbwow.ContactBookActivity;
import dli.app.wowbwow.HomeworkActivity;
import dli.app.wowbwow.OfficialContent;
import dli.app.wowbwow.R;
import dli.app.wowbwow.adapter.FilterExpandListAdapter;
import dli.controller.IExcerpt;
import dli.model.DrupalUserData;
import dli.model.FamilyData;
import dli.model.OfficialData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgFilterFragment extends Fragment implements IExcerpt {

	private FilterExpandListAdapter filterAdapter;
	private boolean showBonus;
	private String bonus;
	private IOperationData op;
	private ProgressBar loading;
	private ExpandableListView filterList;
	/**
	 * Rebuilding is skipped until onCreateView has created the list and adapter, because data can
	 * arrive before the view exists or after a restored onCreateView that returned early.
	 */
	private OfficialData.OfficialListener officialListener = new OfficialData.OfficialListener() {
		@Override
		public void onAllListLoad() {
			if(filterList != null && filterAdapter != null){
				updateExpandleList();
			}
		}

		@Override
		public void onListLoad(boolean isAll) {
			// Only a load of the full list triggers a rebuild; partial loads (isAll false) are
			// ignored here.
			if(isAll && filterList != null && filterAdapter != null){
				updateExpandleList();
			}
		}

		@Override
		public void onChangeFollow(int result) {
			// A result of 0 shows the unfollow message, and any other value shows the followed
			// message.
			if(result == 0){
				ImageToast.makeNormal(getActivity(), R.string.unfollow);
			}else{
				ImageToast.makeNormal(getActivity(), R.string.followed);
			}
		}

		@Override
		public void onOfficialError(String error) {
			// Any official-list error stops the loading indicator; refresh() requests the list again.
			loadStop();
		}

		@Override
		public void onNetError(String error) {
			loadStop();
		}
	};

	private FamilyData.FamilyListener familyListener = new FamilyData.FamilyListener() {
		@Override
		public void getChilds(boolean currentTask) {

		}

		@Override
		public void getGroups(boolean currentTask) {
			// Only a response flagged as the current task, and with groups present, triggers a
			// rebuild.
			if(currentTask && FamilyData.getData(op).getGroups() != null){
				updateExpandleList();
			}
		}

		@Override
		public void familyError(String error) {
			// Any family error stops the loading indicator; refresh() requests the groups again.
			loadStop();
		}

		@Override
		public void onNetError(String error) {
			loadStop();
		}
	};

	private ExpandableListView.OnChildClickListener filterSelect = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
									int groupPosition, int childPosition, long id) {
			// Groups are stored as string resource ids, so the group's id picks the branch, and
			// childPosition indexes that group's rows.
			int group = (Integer)filterAdapter.getGroup(groupPosition);
			if(group == R.string.filter_filter){
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), CardFilterActivity.class);
				intent.putExtra("uid", filterAdapter.getUid(childPosition));
				intent.putExtra("gid", filterAdapter.getGid(childPosition));
				intent.putExtra("name", filterAdapter.getName(group,childPosition));
				getActivity().startActivityForResult(intent, 0);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);

			}else if(group == R.string.msg_filter_group){
				Intent intent = new Intent();
				intent.setClass(getActivity(),OfficialContent.class);
				Bundle officialObj = new Bundle();
				// childPosition indexes the follow list directly, which works because
				// getChildsArray built this group's rows from the same array in the same order.
				// Integer.valueOf below throws if "id" or "count" is empty or not numeric.
				JSONObject obj = OfficialData.getData(op).getAllFollowList().optJSONObject(childPosition);
				officialObj.putInt("id", Integer.valueOf(obj.optString("id")));
				officialObj.putString("name", obj.optString("name"));
				officialObj.putString("about_me", obj.optString("about_me"));
				officialObj.putString("image", obj.optString("image"));
				officialObj.putString("icon", obj.optString("icon"));
				officialObj.putInt("count", Integer.valueOf(obj.optString("count")));
				officialObj.putString("star", obj.optString("star"));
				officialObj.putString("code", obj.optString("code"));
				officialObj.putString("stateRgId", "0");
				intent.putExtras(officialObj);
				// This call is made on the fragment, not the activity, so Android delivers the
				// result to this fragment.
				startActivityForResult(intent, 0);
				getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}else if(group == R.string.msg_filter_card){

				// A card child holds a card type number: 400 opens homework, 4 opens the contact
				// book, and any other type opens CardFilterActivity with the type and the card
				// name.
				int type = (Integer)filterAdapter.getChild(group, childPosition);
				String name = (String)filterAdapter.getCardName(childPosition);
				switch(type){
					case 400:
						homeworkIntent = new Intent();
						homeworkIntent.setClass(getActivity(), HomeworkActivity.class);
						getActivity().startActivityForResult(homeworkIntent, 0);
						getActivity().overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
						break;
					case 4:
						contactBookIntent = new Intent();
						contactBookIntent.setClass(getActivity(), ContactBookActivity.class);
						getActivity().startActivityForResult(contactBookIntent, 0);
						getActivity().overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
						break;
					default:
						Intent intent = new Intent();
						intent.setClass(getActivity().getApplicationContext(), CardFilterActivity.class);
						intent.putExtra("cardType", type);
						intent.putExtra("cardName", name);
						getActivity().startActivityForResult(intent, 0);
						getActivity().overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
						break;
				}
			}

			// Returning false reports the click as not consumed to the ExpandableListView.
			return false;
		}
	};

	private View rootView;
	private Intent homeworkIntent;
	private Intent contactBookIntent;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// On a restore no view is built, so loading and filterList stay null; loadStop and the
		// listener guards check for this.
		if(savedInstanceState != null){
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_msg_filter, container, false);
		loading = (ProgressBar)rootView.findViewById(R.id.loading);
		filterList = (ExpandableListView) rootView.findViewById(R.id.filterList);
		filterList.setDivider(null);
		filterAdapter = new FilterExpandListAdapter(getActivity());
		filterList.setAdapter(filterAdapter);
		filterList.setOnChildClickListener(filterSelect);
		Singleton.addExcerpt(getActivity(), this);
		return rootView;
	}

	@Override
	public void setOperationData(IOperationData data) {
		op = data;
		// Listeners are registered before any request is sent, so the responses reach this
		// fragment.
		updateListeners(true);
		// If the groups array is null, length() throws, and the catch sends the same request. For
		// example, null groups lead to an exception and then FamilyRequest(5).
		try{
			if(FamilyData.getData(op).getGroups().length() > 0){
				updateExpandleList();
			}else{
				op.executeAction(new FamilyRequest(5));
			}
		}catch(Exception e){
			op.executeAction(new FamilyRequest(5));
		}
		
		// The same cached-or-request rule applies to the follow list, with OfficialRequest("1","")
		// as the request.
		try{
			if(OfficialData.getData(data).getAllFollowList().length() > 0){
				updateExpandleList();
			}else{
				op.executeAction(new OfficialRequest("1",""));
			}
		}catch(Exception e){
			op.executeAction(new OfficialRequest("1",""));
		}	
	}

	private void updateListeners(boolean flag){
		if(flag){
			Singleton.addListener(getActivity(), officialListener);
			Singleton.addListener(getActivity(), familyListener);
		}else{
			Singleton.removeListener(getActivity(), officialListener);
			Singleton.removeListener(getActivity(), familyListener);
		}
	}

	/**
	 * Rebuilds the groups in a fixed order: class groups when present, then official accounts when
	 * present, then the card group, which is added whenever op is set. Each group's rows are
	 * passed to the adapter before setGroups, and then every group is expanded.
	 */
	public void updateExpandleList(){
		loadStop();
		ArrayList<Integer> groupArray = new ArrayList<Integer>();
		if(op != null){
			if(FamilyData.getData(op).getGroups() != null){
				groupArray.add(R.string.filter_filter);
				filterAdapter.updateList(R.string.filter_filter, getChildsArray(true,FamilyData.getData(op).getGroups()));
			}
			if(OfficialData.getData(op).getAllFollowList() != null){
				groupArray.add(R.string.msg_filter_group);
				filterAdapter.updateList(R.string.msg_filter_group, getChildsArray(false,OfficialData.getData(op).getAllFollowList()));
			}
			groupArray.add(R.string.msg_filter_card);
			filterAdapter.setGroups(groupArray);
		}
		if(filterAdapter != null && filterAdapter.getGroupCount() > 0){
			for(int i=0;i<filterAdapter.getGroupCount();i++){
				filterList.expandGroup(i);
			}
		}
	}

	// Rows: class groups hold name, icon, uid, group id; official accounts hold name, icon.
	private String[][] getChildsArray(boolean isClass, JSONArray groupArray){
		// Official-account rows have two columns; class-group rows are reallocated with four.
		String[][] temp = new String[groupArray.length()][2];
		if(isClass){
			temp = new String[groupArray.length()][4];
		}
		for(int i=0;i<groupArray.length();i++){
			JSONObject obj = groupArray.optJSONObject(i);
			if(isClass){
				String name = "";
				try{
					String stuName = obj.optString("localized_name");
					// A blank localized_name falls back to the child's name, found under the uid
					// in FamilyData's children. For example, uid 12 looks up childs["12"].name.
					if(stuName.trim().length() <= 0){
						int assign_uid = obj.optInt("uid");
						if(op != null){
							JSONObject childs = FamilyData.getData(op).getChilds();
							if(childs.has("" + assign_uid)){
								JSONObject child = childs.optJSONObject("" + assign_uid);
								if(child != null){
									stuName = child.optString("name");
								}
							}
						}
					}
					// For example, stuName "Amy" and group_name "3A" give "【 Amy 】 3A"; if
					// anything throws, name stays "".
					name = "【 "+ (stuName) +" 】 " + obj.optString("group_name");
				}catch(Exception e){
				}
				temp[i][0] = name;
				// A fixed icon value is used for every class row and for accounts that have no
				// icon.
				temp[i][1] = "2130837756";
				temp[i][2] = obj.optString("uid");
				temp[i][3] = obj.optString("group_id");
			}else{
				temp[i][0] = obj.optString("name");
				if(obj.optString("icon").length() > 0){
					temp[i][1] = obj.optString("icon");
				}else{
					temp[i][1] = "2130837756";
				}
			}
		}
		return temp;
	}


	
	public void refresh(){
		// A null op means no operation data has been delivered yet, so only a loading message is
		// shown.
		if(op == null){
			ImageToast.makeNormal(getActivity().getApplicationContext(), R.string.loading);
		}else{
			// With user data present, the progress bar is shown and the official list plus
			// FamilyRequest 5 and 3 are requested; without user data, Singleton.restart() is
			// called instead.
			if(DrupalUserData.getData(op).getUserData() != null){
				loadStart();
				op.executeAction(new OfficialRequest("1",""));
				op.executeAction(new FamilyRequest(5));
				op.executeAction(new FamilyRequest(3));

			}else{
				Singleton.restart();
			}
		}
	}
	@Override
	public void onPause(){
		// Removing the listeners here stops data callbacks from updating this fragment while it is
		// paused; onResume adds them back.
		updateListeners(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		updateListeners(true);
		super.onResume();
	}


	/**
	 * The null check covers the restored case, where onCreateView returned before finding the
	 * progress bar.
	 */
	private void loadStart(){
		if(loading != null){
			loading.setVisibility(ProgressBar.VISIBLE);
		}
	}
	
	private void loadStop(){
		if(loading != null){
			loading.setVisibility(ProgressBar.GONE);
		}
	}

}
