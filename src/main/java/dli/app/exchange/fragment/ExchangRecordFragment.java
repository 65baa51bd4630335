/*
 * Shows the signed-in user's bonus point total and a paged list of bonus log records. onCreateView
 * builds the views and registers the fragment with Singleton as an excerpt. setOperationData then
 * supplies the shared operation data, registers userBonusListener and sends the first-page
 * request. Results come back through userBonusListener, which puts the stored log list into the
 * adapter and the point total into the header text. Scrolling onto the footer asks for the next
 * page, and refresh reloads from the start and jumps back to the top.
 */
package dli.app.exchange.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dli.actor.bonus.UserBonusRequest;
import dli.app.exchange.adapter.RecordListAdapter;
import dli.app.wowbwow.R;
import dli.controller.IExcerpt;
import dli.model.DrupalUserData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;

public class ExchangRecordFragment extends Fragment implements IExcerpt {
	private IOperationData op;
	private ProgressBar loading, loadmore_load, loadmore_load_task;
	private ListView logList;
	private RecordListAdapter adapter;
	/**
	 * scrollbottomFlag holds the pager value from the last log load and, while true, stops
	 * bottom-of-list paging; upSelection makes the next loadStop scroll to the first row.
	 */
	private boolean scrollbottomFlag = false,
			upSelection = false;
	private View rootView;
	private int uid;
	private TextView bonusPoint,emptyText,emptyBT;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.bonus_activity_record, container, false);
		loading = (ProgressBar)rootView.findViewById(R.id.loading);
		logList = (ListView)rootView.findViewById(R.id.recordList);
		bonusPoint = (TextView)rootView.findViewById(R.id.record_point);
		emptyText=(TextView)rootView.findViewById(R.id.emptyText);
		emptyText.setText(getString(R.string.empty_bonus_record1));
		emptyBT = (TextView)rootView.findViewById(R.id.emptyBT);
		emptyBT.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Passes result code 109 back to the calling activity before finishing, then plays
				// the right-slide exit animation.
				getActivity().setResult(109);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
		rootView.findViewById(R.id.emptyText2).setVisibility(View.GONE);
		emptyBT.setVisibility(View.VISIBLE);
		initRecordList();
		Singleton.addExcerpt(getActivity(), this);
		return rootView;
	}
	@Override
	public void setOperationData(IOperationData data) {
		op = data;
		updateListeners(true);
		// uid is only needed for the bonus total request in the else branch below.
		uid =DrupalUserData.getData(op).getUid();
		loadStart();
		op.executeAction(getRequest(true));
		// A stored total is shown at once; otherwise a second request is sent, and
		// onUserBonusDataLoaded fills in the text when it arrives.
		if (UserBonusData.hasData(op) && UserBonusData.getData(op).getBonus() != null) {
            String bonus = UserBonusData.getData(op).getBonus();
			String text;
			// The literal text "null" is treated like a missing value, so a bonus of "120" shows
			// as the bonus label plus 120, while "null" shows the label plus 0.
			if(bonus!=null&&!bonus.equals("null")){
				text = getResources().getString(R.string.bonus) + bonus ;
			} else {
				text = getResources().getString(R.string.bonus) + "0" ;
			}
			bonusPoint.setText(text);
		} else {
			loadStart();
			op.executeAction(new UserBonusRequest(uid));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		updateListeners(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateListeners(true);
	}

	/**
	 * Called from onResume and onPause so that bonus callbacks reach this fragment only while it
	 * is active.
	 */
	private void updateListeners(boolean turnOn) {
		if (turnOn) {
			Singleton.addListener(getActivity(), userBonusListener);
		} else {
			Singleton.removeListener(getActivity(), userBonusListener);
		}
	}

	private void initRecordList() {
		logList.setEmptyView(rootView.findViewById(R.id.empty));
		adapter = new RecordListAdapter(getActivity().getApplicationContext(), new JSONArray());
		logList.setAdapter(adapter);
		// Checking the footer count keeps a repeated call from stacking a second footer;
		// loadmore_load is bound only when the footer is added here.
		if (logList.getFooterViewsCount() < 1) {
			View foot = LayoutInflater.from(getActivity()).inflate(R.layout.loadmore, null);
			logList.addFooterView(foot);
			loadmore_load = (ProgressBar) foot.findViewById(R.id.loadmore_load);
		}
		logList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops on the last row and the pager flag allows it, the next page
				// is requested with isReset false. The count includes the footer, so 10 records
				// plus the footer give a count of 11, and reaching position 10 triggers the load.
				if (scrollState == SCROLL_STATE_IDLE) {
					// 是否滚到底部
					if (!scrollbottomFlag && view.getLastVisiblePosition() == view.getCount() - 1) {
						view.setClickable(false);
						loadmore_load.setVisibility(View.VISIBLE);
						op.executeAction(getRequest(false));
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
	}

	/**
	 * Hides the empty view so that no "empty" state shows under the spinner while a request is
	 * pending.
	 */
	private void loadStart() {
		if (logList.getEmptyView() != null) {
			logList.getEmptyView().setVisibility(View.GONE);
		}
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
		}
	}
	private void loadStop() {
		if (loading != null) {
			loading.setVisibility(View.GONE);
		}
		// Only the first loadStop after refresh jumps to row 0, because the flag is cleared here.
		if (upSelection && logList != null) {
			logList.setSelection(0);
			upSelection = false;
		}
		loadmore_load.setVisibility(View.GONE);
	}

	private UserBonusData.UserBonusListener userBonusListener = new UserBonusData.UserBonusListener() {

		@Override
		public void onUserBonusDataLoaded(boolean isLoad) {
			if (UserBonusData.hasData(op) && UserBonusData.getData(op).getBonus() != null) {
                String bonus = UserBonusData.getData(op).getBonus();
				String text;
				if(bonus!=null&&!bonus.equals("null")){
					text = getResources().getString(R.string.bonus) + bonus ;
				} else {
					text = getResources().getString(R.string.bonus) + "0" ;
				}
				bonusPoint.setText(text);
			}
		}
		
		@Override
		public void onUserBonusLogLoaded(boolean pager) {
			// pager becomes the paging guard: while it is true, the scroll listener stops asking
			// for more pages.
			scrollbottomFlag = pager;
			if (UserBonusData.hasData(op) && adapter != null) {
				adapter.updateList(UserBonusData.getData(op).getLogList());
				// Both spinners stay visible until a non-null list arrives.
				if (UserBonusData.getData(op).getLogList() != null) {
					loadStop();
				}
				// This runs after updateList already used the same list, and it checks the list
				// for null before calling length() on it.
				if (UserBonusData.getData(op).getLogList() != null
						&& UserBonusData.getData(op).getLogList().length() < 1
						&& logList.getEmptyView() != null) {
					logList.getEmptyView().setVisibility(View.VISIBLE);
				}
			}
		}
		
		@Override
		public void onUserBonusLogProgress(int loadedNumber, int totalLength) {
			// Partial results update the adapter the same way but leave the empty view untouched.
			if (UserBonusData.hasData(op) && adapter != null) {
				adapter.updateList(UserBonusData.getData(op).getLogList());
				if (UserBonusData.getData(op).getLogList() != null) {
					loadStop();
				}
			}
		}
		
		@Override
		public void onUserBonusLogError(String error) {
		}
		
		@Override
		public void onNetError(String error) {
		}
	};

	/**
	 * setOperationData and refresh pass true here; the scroll listener passes false for the
	 * following page.
	 */
	private UserBonusRequest getRequest(boolean isReset) {
		return new UserBonusRequest(3, isReset);
	}
	
	/**
	 * Does nothing until setOperationData has supplied op.
	 */
	public void refresh() {
		if (op != null) {
			upSelection = true;
			op.executeAction(getRequest(true));
			loadStart();
		}
	}

}
