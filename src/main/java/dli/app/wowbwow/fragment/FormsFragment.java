/*
 * Fragment that shows a list of community forms, fetched through an IOperationData that arrives
 * via setOperationData, which also registers the data listener. startLoad sends one reset request,
 * and the listener callbacks push the returned list into the adapter and call loadStop to hide
 * spinners and clear pending flags. Scrolling to the bottom sends a non-reset request to load
 * more, while swipe and retry call refresh, which resets the UI state and sends a reset request.
 * The listener is removed in onPause and re-added in onResume, and a tapped item is packed into a
 * Bundle that opens CommunityContent.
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
import dli.app.wowbwow.extend.MyDialog;
import dli.controller.IExcerpt;
import dli.model.OfficialData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormsFragment extends Fragment implements IExcerpt{
	private ListView communityList;
	private View rootView, retry;
	private CommunityAdapter communityAdapter;
	private SwipeRefreshLayout laySwipe;
	private ProgressBar loading, loadmore_load;
	private Intent contentIntent;
	private LayoutInflater inflater ;
	private boolean upSelection;
	/**
	 * When true, the idle-scroll handler sends no load-more request; it is set when a load-more
	 * starts and after a full list load, and cleared by an update, a network error or initUI.
	 */
	private boolean scrollbottomFlag = false;
	/**
	 * Set only by swipe-to-refresh, so that loadStop knows to stop the swipe animation and
	 * re-enable the list.
	 */
	private boolean refreshFlag = false;
	private MyDialog dialog;
	/**
	 * Makes startLoad send its initial reset request at most once.
	 */
	private boolean isLoaded = false;
	private IOperationData op;
	/**
	 * Each callback that ends a load calls loadStop, so the spinners and the swipe state are
	 * cleared after an update, a full load or a network error.
	 */
	private CommunityData.CommunityListener communityListener = new CommunityData.CommunityListener(){
		@Override
		public void onFormsListUpdate(int index, int formIndex) {
			// A null list leaves the adapter and the spinners unchanged.
			if(CommunityData.getData(op).getFormsList() != null){
				 communityAdapter.updateList(CommunityData.getData(op).getFormsList());
				 loadStop();
				 // Clearing the guard lets the next scroll to the bottom request more items.
				 scrollbottomFlag = false;
			}
		}
		@Override
		public void onFormsListLoaded(boolean needAutoUpdateWholeList) {
			if(CommunityData.getData(op).getFormsList() != null){
				communityAdapter.updateList(CommunityData.getData(op).getFormsList());
				 loadStop();
				 // After a full load the guard stays set, so scrolling to the bottom sends nothing
				 // until an update, a network error or initUI clears it.
				 scrollbottomFlag = true;
			}
		}
		@Override
		public void onNetError(String msg) {
			ImageToast.makeNormal(getActivity(), msg);
			loadStop();
			scrollbottomFlag = false;
		}

		@Override
		public void onError(String msg) {
			// Only shows the message; unlike onNetError it leaves the spinners, the swipe
			// animation and the load-more guard as they are.
			ImageToast.makeNormal(getActivity(), msg);
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When state is being restored, no view is built here.
		if (savedInstanceState != null)
			return null;
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_official_list, container,
				false);
		loading = (ProgressBar) rootView.findViewById(R.id.loading);
		communityList = (ListView) rootView.findViewById(R.id.officialListView);
		retry = rootView.findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				refresh();
			}
		});
		laySwipe = (SwipeRefreshLayout) rootView.findViewById(R.id.laySwipe);
		laySwipe.setOnRefreshListener(onSwipeToRefresh);
		laySwipe.setColorSchemeResources(R.color.holo_red_light,
				R.color.holo_blue_light, R.color.holo_green_light,
				R.color.holo_orange_light);
		// The main spinner shows until the first listener callback reaches loadStop.
		loadStart();
		contentIntent = new Intent();
		contentIntent.setClass(getActivity(), CommunityContent.class);
		communityAdapter = new CommunityAdapter(getActivity(), new JSONArray(),
				false);
		communityAdapter.setFragment(this);
		if (communityList != null) {
			// The footer is added before setAdapter, which older ListView versions require.
			communityList.addFooterView(LayoutInflater.from(getActivity())
					.inflate(R.layout.loadmore, null));
			loadmore_load = (ProgressBar) rootView
					.findViewById(R.id.loadmore_load);
			communityList.setAdapter(communityAdapter);
			communityList.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
					if (arg1 == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						if (!scrollbottomFlag)// 為防止重複觸發，要做一個狀態
							if (arg0.getLastVisiblePosition() == arg0.getCount() - 1) {
								loadmore_load.setVisibility(View.VISIBLE);
								scrollbottomFlag = true;
								op.executeAction(getCommunityRequest(false));
							}
					}
				}

				@Override
				public void onScroll(AbsListView arg0, int arg1, int arg2,
						int arg3) {
				}
			});
			communityList.setOnItemClickListener(itemClick);
		}

		Singleton.addExcerpt(getActivity(), this);
		return rootView;
	}

	//在onPause時釋放掉listener
	@Override
	public void onPause() {
		super.onPause();
		updateListeners(false);
	}

	private void updateListeners(boolean isEnable){
		if(isEnable){
			Singleton.addListener(getActivity(), communityListener);
		}else{
			Singleton.removeListener(getActivity(), communityListener);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		updateListeners(true);
		// While paused the listener is detached, so this pushes any list that arrived meanwhile
		// into the adapter.
		if(op != null)
			if(communityAdapter != null)
				communityAdapter.updateList(CommunityData.getData(op).getFormsList());
	}

	/**
	 * Does nothing until op is set and CommunityData holds data for it; the adapter receives op
	 * before the first request is sent.
	 */
	public void startLoad() {
		if (op != null && CommunityData.hasData(op)) {
			if (!isLoaded) {
				communityAdapter.setOP(op);
				op.executeAction(getCommunityRequest(true));
				isLoaded = true;
			}
		}
	}

	@Override
	public void setOperationData(IOperationData data) {
		this.op = data;
		updateListeners(true);
	}

	/**
	 * Prepares a fresh load: it closes the keyboard, clears the load-more guard, marks the list to
	 * jump to the top on the next loadStop, and shows the spinner.
	 */
	private void initUI() {
		CommonFunction.closeKB(getActivity());
		scrollbottomFlag = false;
		upSelection = true;
		loadStart();
	}

	private void loadStart() {
		loading.setVisibility(View.VISIBLE);
	}

	private void showDialog(String message) {
		// The dialog is created once with the first message; later calls reuse it, and their
		// message argument has no effect.
		if (dialog == null) {
			dialog = new MyDialog(getActivity());
			dialog.setMessage(message);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getActivity().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});
		}

		if (!dialog.isShowing())
			dialog.show();
	}

	private void loadStop() {
		retry.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
		communityList.setVisibility(View.VISIBLE);
		// upSelection is set by initUI, so only a refresh scrolls back to the first row, not a
		// load-more.
		if (upSelection) {
			communityList.setSelection(0);
			upSelection = false;
		}
		if (refreshFlag) {
			refreshFlag = false;
			laySwipe.setRefreshing(false);
			communityList.setEnabled(true);
		}
		if (loadmore_load != null)
			loadmore_load.setVisibility(View.GONE);
	}

	private CommunityRequest getCommunityRequest(boolean isReset) {
		// isReset is true for the first load and for refresh, and false for load-more from the
		// footer.
		return new CommunityRequest(0, null,
				-1, isReset,
				getString(R.string.community_feature_forms));
	}

	public void refresh() {
		initUI();
		op.executeAction(getCommunityRequest(true));

	}
	public void listEmpty(boolean isEmpty){
		if(isEmpty){
			rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
		}else{
			rootView.findViewById(R.id.empty).setVisibility(View.GONE);
		}
	}
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			// The checks run in this order, so CommunityData.hasData sees op before op is tested
			// for null.
			if(CommunityData.hasData(op)){
				if (op != null) {
					Bundle contentData = new Bundle();
						JSONObject obj = (JSONObject) communityAdapter.getItem(pos);
						if (obj != null) {
							// The id is parsed from its string form, so a missing or non-numeric
							// id throws NumberFormatException.
							contentData.putInt("id", Integer.valueOf(obj
									.optString("id")));
							contentData.putString("name", obj.optString("name"));
							contentData.putString("about_me",
									obj.optString("about_me"));
							contentData.putString("image", obj.optString("image"));
							contentData.putString("type",
									obj.optString("type_name"));
							contentData.putString("type_key",
									getString(R.string.group_community));
							contentData.putString("icon", obj.optString("icon"));
							contentData.putInt("pos", pos);
							// isFollow arrives as an int and becomes true only when it equals 1.
							if (obj.optInt("isFollow") == 1)
								contentData.putBoolean("isFollow", true);
							else
								contentData.putBoolean("isFollow", false);
							contentData.putBoolean("isManager",
									obj.optBoolean("isManage"));
							contentData.putString("code",
									obj.optString("code"));
							contentData.putString("stateRgId", "0");
							contentData.putInt("post_perm",
									obj.optInt("post_perm"));
							// Together with the type_key taken from resources, this marks the
							// content screen as opened from the forms list.
							contentData.putBoolean("fromForms", true);
							contentIntent.putExtras(contentData);
							startActivityForResult(contentIntent, 0);
							FormsFragment.this.getActivity().overridePendingTransition(
									R.anim.push_left_in, R.anim.push_left_out);
						}
					}

				}
			}
	};
	private AdapterView.OnItemClickListener searchClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int pos,
				long arg3) {
			// Unlike itemClick, this gates on OfficialData, does not check obj for null, and
			// passes count and star instead of the type and follow fields.
			if (OfficialData.hasData(op)) {
				if (op != null) {
					Bundle contentData = new Bundle();
					JSONObject obj = (JSONObject) communityAdapter
							.getItem(pos);
					contentData.putInt("id", Integer.valueOf(obj
							.optString("id")));
					contentData.putString("name", obj.optString("name"));
					contentData.putString("about_me",
							obj.optString("about_me"));
					contentData.putString("image", obj.optString("image"));
					contentData.putString("icon", obj.optString("icon"));
					// count is also parsed from a string, so a non-numeric value throws.
					contentData.putInt("count", Integer.valueOf(obj
							.optString("count")));
					contentData.putString("star", obj.optString("star"));
					contentData.putString("code", obj.optString("code"));
					contentData.putString("stateRgId", "0");
					contentData.putInt("post_perm",
							obj.optInt("post_perm"));
					contentIntent.putExtras(contentData);
					startActivityForResult(contentIntent, 0);
					FormsFragment.this.getActivity().overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		}
	};

	// 下拉更新
	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// The flag is set before refresh so that loadStop ends the animation; the list stays
			// disabled until then, and onError alone never re-enables it.
			refreshFlag = true;
			laySwipe.setRefreshing(true);// 動畫
			communityList.setEnabled(false);

			refresh();
		}
	};

	private View.OnClickListener clearListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Resets the UI state and shows the spinner but sends no request.
			initUI();
		}
	};



}
