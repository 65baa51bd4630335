/*
 * Shows a list of official accounts with pull-to-refresh and paged loading, plus a search mode
 * that swaps in a second list. setOperationData stores the operation handle, hooks
 * officialListener and, when OfficialData has data, sends the first request and builds both
 * adapters. Requests go out through op.executeAction with an OfficialRequest; results return
 * through officialListener, which reads the cache via OfficialData.getData(op), pushes it into the
 * matching adapter and calls loadStop to hide the spinners. The listener is hooked in
 * setOperationData and onResume and unhooked in onPause. The flags scrollbottomFlag and
 * searchScrollbottomFlag gate load-more, while isSearch decides which list loadStop reveals and
 * which request getOfficialRequest builds.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import dli.actor.user.OfficialRequest;
import dli.app.tool.BaseActivity;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.CommunityContent;
import dli.app.wowbwow.R;
import dli.app.wowbwow.adapter.CommunityAdapter;
import dli.controller.IExcerpt;
import dli.model.OfficialData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfficialFragment extends Fragment implements IExcerpt {
	@SuppressWarnings("unused")
	private static final String TAG = "OfficialFragment";
	private AlertDialog dialog;
	
	private LinearLayout editSearch; 
	/**
	 * scrollbottomFlag true blocks further load-more requests, refreshFlag is true while a swipe
	 * refresh is in progress, and upSelection makes the next loadStop jump the main list back to
	 * its first row.
	 */
	private boolean scrollbottomFlag = false, refreshFlag = false, upSelection;
	private ListView officialList;
	private CommunityAdapter officialAdapter;
	private ProgressBar loading, loadmore_load;
	private RelativeLayout normal;
	private ImageView refresh, search;
	private SwipeRefreshLayout laySwipe;
	private View retry, rootView, searchView;
	private Intent contentIntent;
	private LayoutInflater inflater;
	private EditText editTxt;
	
	/**
	 * Search-mode counterparts of the main list's fields; isSearch is true while the search panel
	 * is shown.
	 */
	private boolean searchScrollbottomFlag = false, isSearch = false ,searchUpSelection;
	private ListView searchList;
	private CommunityAdapter searchAdapter;
	private ProgressBar searchLoadmore_load;
	private Button searchBtn, clearBtn;
	/**
	 * Null until setOperationData runs; every request and every cache read goes through it.
	 */
	private IOperationData op;
	
	/**
	 * Receives results and errors for both lists; hooked and unhooked by updateListeners, so
	 * callbacks can only reach the views while this fragment is registered.
	 */
	private OfficialData.OfficialListener officialListener = new OfficialData.OfficialListener() {

		@Override
		public void onNetError(String error) {
			// A network error shows the dialog and the retry view; if a swipe refresh started it,
			// the spinner is stopped and the list re-enabled, since onRefresh disabled it.
			showDialog(error);
			loading.setVisibility(View.INVISIBLE);
			retry.setVisibility(View.VISIBLE);
			if (refreshFlag) {
				refreshFlag = false;
				laySwipe.setRefreshing(false);
				officialList.setEnabled(true);
			}
		}

		@Override
		public void onSearchError(String error) {
			loading.setVisibility(View.INVISIBLE);
			ImageToast.makeError(OfficialFragment.this.getActivity(), error);
		}

		@Override
		public void onOfficialError(String error) {
			loading.setVisibility(View.INVISIBLE);
			ImageToast.makeError(OfficialFragment.this.getActivity(), error);
		}

		@Override
		public void onAllListLoad() {
		}

		@Override
		public void onListLoad(boolean show) {
			// The list is pushed to the adapter when the adapter exists and either the caller asks
			// to show or cached data is non-empty. Setting scrollbottomFlag to true here
			// blocks further load-more requests from the scroll listener.
			if (officialAdapter != null && (show || OfficialData.getData(op).getList().length() > 0)) {
				officialAdapter.updateList(OfficialData.getData(op).getList());
				loadStop();
				loadmore_load.setVisibility(View.GONE);
				scrollbottomFlag = true;
			}
		}

		// A partial page clears scrollbottomFlag, so the next idle scroll to the footer may ask
		// for more, unlike onListLoad, which sets the flag and stops paging.
		@Override
		public void onListProgress(int total, int current) {
			if (officialAdapter != null) {
				officialAdapter.updateList(OfficialData.getData(op).getList());
				loadStop();
				loadmore_load.setVisibility(View.GONE);
				scrollbottomFlag = false;
			}
		}

		// Same as onListLoad but for the search list, and it pushes the search results whatever
		// the value of show.
		@Override
		public void onSearchListLoad(boolean show) {
			searchAdapter.updateList(OfficialData.getData(op).getSearchList());
			loadStop();
			searchLoadmore_load.setVisibility(View.GONE);
			searchScrollbottomFlag = true;
		}

		@Override
		public void onSearchListProgress(int total, int current) {
			searchAdapter.updateList(OfficialData.getData(op).getSearchList());
			loadStop();
			searchLoadmore_load.setVisibility(View.GONE);
			searchScrollbottomFlag = false;
		}

		@Override
		public void onListUpdate() {
			if (officialAdapter != null) {
				loadStop();
				officialAdapter.updateList(OfficialData.getData(op).getList());
			}
		}

		@Override
		public void onChangeFollow(int mode) {
			// Mode 0 shows the unfollow toast and any other mode the followed toast; either way a
			// fresh OfficialRequest with "1" is then sent.
			if (mode == 0) {
				ImageToast.makeNormal(OfficialFragment.this.getActivity().getApplicationContext(),R.string.unfollow);
			} else {
				ImageToast.makeNormal(OfficialFragment.this.getActivity().getApplicationContext(),R.string.followed);
			}
			op.executeAction(new OfficialRequest("1", ""));
		}

	};
	/**
	 * Opens CommunityContent for the tapped row of the main list. A tap on the footer finds no
	 * JSON object, so nothing happens. Integer.valueOf throws NumberFormatException when "id" or
	 * "count" is missing or not numeric, because optString then yields a non-number such as "".
	 */
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (OfficialData.hasData(op) && op != null) {
				Bundle contentData = new Bundle();
				JSONObject obj = OfficialData.getData(op).getList().optJSONObject(position);
				if (obj != null) {
					contentData.putInt("id", Integer.valueOf(obj.optString("id")));
					contentData.putString("name", obj.optString("name"));
					contentData.putString("about_me", obj.optString("about_me"));
					contentData.putString("image", obj.optString("image"));
					contentData.putString("type", getString(R.string.menu_official));
					contentData.putString("type_key", getString(R.string.group_official));
					contentData.putString("icon", obj.optString("icon"));
					contentData.putInt("count", Integer.valueOf(obj.optString("count")));
					// The position is shifted down by one; for example the row at position 3 is
					// passed as pos 2.
					contentData.putInt("pos", position - 1);
					// isFollow is true only when "star" is exactly "1"; any other value, including
					// a missing one, gives false.
					if (obj.optString("star").equals("1")) {
						contentData.putBoolean("isFollow", true);
					} else {
						contentData.putBoolean("isFollow", false);
					}
					
					contentData.putString("code", obj.optString("code"));
					contentData.putString("stateRgId", "0");
					contentData.putBoolean("fromCommunity", true);
					contentIntent.putExtras(contentData);
					startActivityForResult(contentIntent, 0);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		}
	};
	
	/**
	 * Like itemClick but reads the search results and passes "star" as the raw string instead of
	 * an isFollow flag, without the "type", "pos" or "fromCommunity" extras.
	 */
	private AdapterView.OnItemClickListener searchClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (OfficialData.hasData(op) && op != null) {
				Bundle contentData = new Bundle();
				JSONObject obj = OfficialData.getData(op).getSearchList().optJSONObject(position);
				// The footer row has no entry in the search list.
				if (obj == null) {
					return;
				}
				contentData.putInt("id", Integer.valueOf(obj.optString("id")));
				contentData.putString("name", obj.optString("name"));
				contentData.putString("about_me", obj.optString("about_me"));
				contentData.putString("image", obj.optString("image"));
				contentData.putString("icon", obj.optString("icon"));
				contentData.putInt("count", Integer.valueOf(obj.optString("count")));
				contentData.putString("star",  obj.optString("star"));
				contentData.putString("type_key", getString(R.string.group_official));
				contentData.putString("code", obj.optString("code"));
				contentData.putString("stateRgId", "0");
				contentIntent.putExtras(contentData);
				startActivityForResult(contentIntent, 0);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}
	};

	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			refreshFlag = true;
			// The list stays disabled during the refresh; loadStop or onNetError enables it again.
			laySwipe.setRefreshing(true);
			officialList.setEnabled(false);
			refresh();
		}
	};
	private View.OnClickListener searchListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// An empty keyword does nothing; otherwise the keyboard is closed and, since isSearch
			// is set while the panel is open, getOfficialRequest builds a keyword request.
			if (editTxt.getText().toString().length() > 0) {
				closeKeyboard();
				loadStart();
				op.executeAction(getOfficialRequest(true));
				searchBtn.setVisibility(View.GONE);
				clearBtn.setVisibility(View.VISIBLE);
			}
		}
	};
	private View.OnClickListener clearListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clearing resets the search state through initUI but hides the spinner straight away,
			// so no new request is sent.
			editTxt.setText("");
			initUI();
			loading.setVisibility(View.GONE);
			searchBtn.setVisibility(View.VISIBLE);
			clearBtn.setVisibility(View.GONE);
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When restored from saved state no view is created and every view field stays null.
		if (savedInstanceState != null) {
			return null;
		}
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_official_list, container, false);
		setHasOptionsMenu(true);
		((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_official);
		loading = (ProgressBar) rootView.findViewById(R.id.loading);
		officialList = (ListView) rootView.findViewById(R.id.officialListView);
		retry = rootView.findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		refresh = (ImageView) rootView.findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		laySwipe = (SwipeRefreshLayout) rootView.findViewById(R.id.laySwipe);
		laySwipe.setOnRefreshListener(onSwipeToRefresh);
		laySwipe.setColorSchemeResources(R.color.holo_red_light, R.color.holo_blue_light, R.color.holo_green_light, R.color.holo_orange_light);
		normal = (RelativeLayout)rootView.findViewById(R.id.normal);
		search = (ImageView) rootView.findViewById(R.id.search);
		editSearch = (LinearLayout) rootView.findViewById(R.id.editSearch);
		searchView = rootView.findViewById(R.id.searchView);
		searchList = (ListView) rootView.findViewById(R.id.searchList);
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The search icon toggles modes: going in shows the search panel and back icon and
				// hides the main list and swipe layout; coming out reverses this and calls initUI.
				if (editSearch.getVisibility() == View.GONE){
					isSearch = true;
					editSearch.setVisibility(View.VISIBLE);
					search.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_actionbar_back));
					searchView.setVisibility(View.VISIBLE);
					normal.setVisibility(View.GONE);
					laySwipe.setVisibility(View.GONE);
				} else if(editSearch.getVisibility() == View.VISIBLE){
					editSearch.setVisibility(View.GONE);
					initUI();
					search.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_search));
					searchView.setVisibility(View.GONE);
					normal.setVisibility(View.VISIBLE);
					laySwipe.setVisibility(View.VISIBLE);
					isSearch = false;
				}
			}
		});
		editTxt = (EditText) rootView.findViewById(R.id.officialEdit);
		searchBtn = (Button)rootView.findViewById(R.id.officialSearch);
		searchBtn.setOnClickListener(searchListner);
		clearBtn = (Button)rootView.findViewById(R.id.officialClear);
		clearBtn.setOnClickListener(clearListner);
		
		// The spinner stays visible until the first data callback calls loadStop.
		loadStart();
		contentIntent = new Intent();
		contentIntent.setClass(getActivity(), CommunityContent.class);
		// Registers this fragment with Singleton as an IExcerpt.
		Singleton.addExcerpt(getActivity(), this);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unhooking stops callbacks from touching the views while paused; onResume hooks the
		// listener again.
		updateListeners(false);
	}

	private void updateListeners(boolean isHook) {
		if (isHook) {
			Singleton.addListener(getActivity(), officialListener);
		} else {
			Singleton.removeListener(getActivity(), officialListener);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateListeners(true);
		// Pushes the cached list again, because updates that arrived while the listener was
		// unhooked never reached the adapter.
		if (op != null && officialAdapter != null) {
			officialAdapter.updateList(OfficialData.getData(op).getList());
		}
	}

	@Override
	public void setOperationData(IOperationData operationData) {
		this.op = operationData;
		updateListeners(true);
		if (OfficialData.hasData(op)) {
			op.executeAction(new OfficialRequest("0", "", true));
			officialAdapter = new CommunityAdapter(getActivity(), new JSONArray(), false);
			officialAdapter.setFragment(this);
			if (officialList != null) {
				// The footer is added before setAdapter. It adds one row, so getCount is one more
				// than the number of data rows.
				officialList.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.loadmore, null));
				loadmore_load = (ProgressBar) rootView.findViewById(R.id.loadmore_load);
				officialList.setAdapter(officialAdapter);
				officialList.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// On idle, when the last visible position is the footer, the next page is
						// asked for with isFirst false. For example, with 20 rows plus the footer,
						// getCount is 21, length is 20, and the request fires once position 20 is
						// visible. The flag is set first so further idle events send no duplicate
						// request before a callback clears it.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							if (!scrollbottomFlag) {
								int onLastItemVisible = view.getLastVisiblePosition();
								int length = view.getCount() - 1;
								if (onLastItemVisible == length) {
									loadmore_load.setVisibility(View.VISIBLE);
									scrollbottomFlag = true;
									op.executeAction(new OfficialRequest("0", "", false));
								}
							}
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					}
				});
				
				officialList.setOnItemClickListener(itemClick);
			}
			
			searchAdapter = new CommunityAdapter(getActivity(), new JSONArray(), false);
			if (searchList != null) {
				searchList.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.loadmore, null));
				searchList.setEmptyView(rootView.findViewById(R.id.empty));
				searchLoadmore_load = (ProgressBar) rootView.findViewById(R.id.loadmore_load);
				searchList.setAdapter(searchAdapter);
				searchList.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							if (!searchScrollbottomFlag) {
								int onLastItemVisible = view.getLastVisiblePosition();
								int length = view.getCount() - 1;
								if (onLastItemVisible == length) {
									searchLoadmore_load.setVisibility(View.VISIBLE);
									searchScrollbottomFlag = true;
									// The request reuses whatever keyword is currently in the text
									// box.
									op.executeAction(getOfficialRequest(false));
								}
							}
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					}
				});
				
				searchList.setOnItemClickListener(searchClick);

			}
		}
	}

	/**
	 * Hides the soft keyboard only when some view has focus, since its window token is needed.
	 */
	private void closeKeyboard() {
		if (getActivity().getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Puts both modes back at their start: paging is allowed again, the next loadStop scrolls the
	 * main list to the top, and the spinner is shown.
	 */
	private void initUI() {
		closeKeyboard();
		scrollbottomFlag = false;
		upSelection = true;
		loadStart();
	}

	private void loadStart() {
		loading.setVisibility(View.VISIBLE);
	}

	/**
	 * The dialog is built on first use and then reused; the isShowing check keeps a second error
	 * from opening it again while it is visible.
	 */
	private void showDialog(String message) {
		if (dialog == null) {
			dialog = new AlertDialog.Builder(this.getActivity()).create();
			dialog.setMessage(message);
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.confirm), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * Ends a load for whichever list isSearch selects, hiding the retry view and spinner. Only the
	 * main list clears the swipe refresh state, as only it can start one.
	 */
	private void loadStop() {
		if(!isSearch){
			retry.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			officialList.setVisibility(View.VISIBLE);
			if (upSelection) {
				officialList.setSelection(0);
				upSelection = false;
			}
			if (refreshFlag) {
				refreshFlag = false;
				laySwipe.setRefreshing(false);
				officialList.setEnabled(true);
			}
		} else {
			retry.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			searchList.setVisibility(View.VISIBLE);
			if (searchUpSelection) {
				searchList.setSelection(0);
				searchUpSelection = false;
			}
		}
	}
	
	/**
	 * In search mode the request carries the typed keyword, or "" if the text field is missing;
	 * otherwise it is a plain list request. isFirst is true for a fresh load and false for the
	 * next page.
	 */
	private OfficialRequest getOfficialRequest(boolean isFirst){
		if(isSearch){
			if(editTxt != null){
				String word = editTxt.getText().toString();
				return new OfficialRequest(3, "0", word , isFirst);
			} else {
				return new OfficialRequest(3, "0", "" , isFirst);
			}
		} else {
			return new OfficialRequest("0", "", isFirst);
		}
	}

	/**
	 * Shared by the retry view, the refresh icon and swipe-to-refresh; it needs op to be set,
	 * since executeAction is called on it directly.
	 */
	public void refresh() {
		initUI();
		op.executeAction(getOfficialRequest(true));
	}

	/**
	 * Shows or hides the empty view that is also set as the search list's empty view.
	 */
	public void listEmpty(boolean isShow){
		if (isShow) {
			rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.empty).setVisibility(View.GONE);
		}
	}
}
