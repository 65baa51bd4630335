/*
 * Shows a screen of official accounts with two tabs, "all" (request code "0") and "followed" (code
 * "1"), plus a keyword search, a refresh menu item, a retry view and paging when scrolled to the
 * bottom. User actions send OfficialRequest objects through the IOperationData held in op. Results
 * come back through officialListener, which refills the adapter from OfficialData and hides the
 * spinner. The listener is registered in setOperationData and onResume and removed in onPause. The
 * list stays hidden from loadStart until loadStop runs, and scrollbottomFlag stops the
 * bottom-of-list trigger from sending a second page request while one is pending.
 */
package dli.app.wowbwow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import dli.actor.user.OfficialRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.adapter.OfficialAccountsAdapter;
import dli.controller.IExcerpt;
import dli.model.OfficialData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.util.ArrayList;
import java.util.HashMap;

public class OfficialActivity extends BaseActivity implements IExcerpt{

	private ProgressBar loading;
	private EditText editTxt;
	private Button searchBtn, clearBtn;
	private View retry;
	private static RadioGroup stateRg;
	private static RadioButton allRb, followRb;
	private ListView officialList;
	private ProgressBar loadmore_load;
	/**
	 * Set to true once a page request goes out or onListLoad arrives, which blocks further
	 * load-more requests; onListProgress and initUI set it back to false.
	 */
	private boolean scrollbottomFlag = false;
	private IOperationData op;
	private OfficialAccountsAdapter officialAdapter;
	private Intent contentIntent;
	/**
	 * Set by initUI so that the next loadStop scrolls the list back to its first row once.
	 */
	private boolean upSelection;
	private AlertDialog dialog;
	private CustomActionBar csActionBar;

	@Override
	public void onCreate() {

		setContentView(R.layout.activity_official_list);

		// The action bar gets a single refresh menu; setMenuClickListener finds that menu by its
		// label string, so resIcons and resStrs must stay in the same order.
		csActionBar = new CustomActionBar(getApplicationContext(), this);
		csActionBar.setTitle(getString(R.string.menu_school));

		int[] resIcons = {  
				   R.drawable.ic_refresh       
				};
		
		int[] resStrs = {  
				   R.string.menu_refresh       
				};
		
	    csActionBar.setMenus(resIcons, resStrs);
	    
	    setMenuClickListener(csActionBar.getMenus());
		
	    Toolbar actionbar = (Toolbar)findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());		
		getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		
		loading = (ProgressBar) findViewById(R.id.loading);

		stateRg = (RadioGroup) findViewById(R.id.stateRg);
		stateRg.setOnCheckedChangeListener(changeRgListener);
		allRb = (RadioButton) findViewById(R.id.allRb);
		followRb = (RadioButton) findViewById(R.id.followRb);

		editTxt = (EditText)findViewById(R.id.officialEdit);

		searchBtn = (Button)findViewById(R.id.officialSearch);
		searchBtn.setOnClickListener(searchListner);
		clearBtn = (Button)findViewById(R.id.officialClear);
		clearBtn.setOnClickListener(clearListner);

		officialList = (ListView)findViewById(R.id.officialListView);

		retry = findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Resets the search box and paging state first, then asks again for the first page
				// of the current tab with an empty keyword.
				initUI();
				
				if (stateRg.getCheckedRadioButtonId() == allRb.getId()) {
					op.executeAction(new OfficialRequest("0", "", true));
				} else if (stateRg.getCheckedRadioButtonId() == followRb.getId()) {
					op.executeAction(new OfficialRequest("1", "", true));
				}
				
			}
		});

		// The list stays hidden behind the spinner until a listener callback calls loadStop.
		loadStart();
		contentIntent = new Intent();
		contentIntent.setClass(getApplicationContext(), OfficialContent.class);
		Singleton.addExcerpt(getApplicationContext(), this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onPause() {
		super.onPause();
		// Removing the listener here means callbacks that arrive while the screen is paused are
		// not applied; onResume reloads the adapter from OfficialData to catch up.
		updateListeners(false);
	}

	private void updateListeners(boolean turnOn){
		if (turnOn){			
			Singleton.addListener(getApplicationContext(), officialListener);
		}else{
			Singleton.removeListener(getApplicationContext(), officialListener);
		}
	}
	
	public void onResume() {
		super.onResume();
		updateListeners(true);

		if (officialAdapter != null){
			// op is only assigned in setOperationData, and officialAdapter is only built there, so
			// a non-null adapter means op is set.
			officialAdapter.setOfficialList(OfficialData.getData(op).getList());
		}		
	}

	public void onBackPressed(){
		super.onBackPressed();
	}

	/**
	 * Receives the shared operation data. The adapter, list footer and scroll and click handlers
	 * are only set up when OfficialData.hasData(op) is true; otherwise the list keeps no adapter.
	 * The first request always asks for the "all" tab.
	 */
	public void setOperationData(IOperationData data){
		this.op = data;
		updateListeners(true);

		if (OfficialData.hasData(op)){
			op.executeAction(new OfficialRequest("0", "", true));
			// The adapter is given the display height in pixels as its last argument.
			officialAdapter = new OfficialAccountsAdapter(getApplicationContext(), OfficialData.getData(op).getList(), getWindowManager().getDefaultDisplay().getHeight());
			officialAdapter.setOperationData(op);

			if (officialList != null){
				LayoutInflater inflater = LayoutInflater.from(this);
				View loadmore = inflater.inflate(R.layout.loadmore, null);
				// The load-more footer is added before setAdapter. ListView on older platforms
				// rejects addFooterView after an adapter is set.
				officialList.addFooterView(loadmore);
				// The footer's spinner is looked up through the activity's views after the footer
				// has been attached to the list.
				loadmore_load = (ProgressBar) findViewById(R.id.loadmore_load);
				officialList.setAdapter(officialAdapter);

				officialList.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {

						// 滚动到底端，加载更多资料
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
								&& scrollbottomFlag == false 
								&& view.getLastVisiblePosition() == view.getCount() - 1) {

							// getCount includes the footer. The request fires only when the footer
							// row is the last visible one: with 20 data rows, count is 21 and the
							// last visible position must be 20.
							loadmore_load.setVisibility(View.VISIBLE);
							scrollbottomFlag = true;
							if (stateRg.getCheckedRadioButtonId() == allRb.getId()) {
								// Paging keeps the keyword currently in the box and passes false.
								// New queries elsewhere in this class pass true.
								op.executeAction(new OfficialRequest("0", editTxt.getText().toString(), false));							
							} else if (stateRg.getCheckedRadioButtonId() == followRb.getId()) {
								op.executeAction(new OfficialRequest("1", editTxt.getText().toString(), false));							
							}
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					}
				});

				officialList.setOnItemClickListener(itemClick);
			}
		}
	}

	/*
	 * ListView Items click
	 */
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {			
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position check skips the footer row: with 20 loaded accounts, a tap at position
			// 20 is the footer and is ignored.
			if (OfficialData.hasData(op) && op != null && position < OfficialData.getData(op).getList().length()){

				Bundle contentData = new Bundle();

				// id and count are parsed from string fields with Integer.valueOf before they are
				// put in the bundle for OfficialContent.
				contentData.putInt("id", Integer.valueOf(OfficialData.getData(op).getList().optJSONObject(position).optString("id"))); 
				contentData.putString("name", OfficialData.getData(op).getList().optJSONObject(position).optString("name"));
				contentData.putString("about_me", OfficialData.getData(op).getList().optJSONObject(position).optString("about_me"));
				contentData.putString("image", OfficialData.getData(op).getList().optJSONObject(position).optString("image"));
				contentData.putString("icon", OfficialData.getData(op).getList().optJSONObject(position).optString("icon"));
				contentData.putInt("count", Integer.valueOf(OfficialData.getData(op).getList().optJSONObject(position).optString("count"))); 
				contentData.putString("star", OfficialData.getData(op).getList().optJSONObject(position).optString("star"));
				contentData.putString("code", OfficialData.getData(op).getList().optJSONObject(position).optString("code"));

				// The detail screen receives the current tab as the string "0" or "1" under
				// stateRgId.
				if (stateRg.getCheckedRadioButtonId() == allRb.getId()) {
					contentData.putString("stateRgId", "0");					
				} else if (stateRg.getCheckedRadioButtonId() == followRb.getId()) {
					contentData.putString("stateRgId", "1");
				}

				// The same intent is reused on every tap, and putExtras overwrites the keys from
				// the previous tap.
				contentIntent.putExtras(contentData);

				startActivity(contentIntent);
				OfficialActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}			
	};

	private OfficialData.OfficialListener officialListener = new OfficialData.OfficialListener(){
		@Override
		public void onAllListLoad() { }

		@Override
		public void onListLoad(boolean pager) {
			// An empty result that is not a page load leaves the spinner up. For example, pager
			// false with a list length of 0 changes nothing. Setting the flag to true here stops
			// further load-more requests.
			if (officialAdapter != null && (pager || OfficialData.getData(op).getList().length() > 0)){
				officialAdapter.setOfficialList(OfficialData.getData(op).getList());
				loadStop();
				loadmore_load.setVisibility(View.GONE);
				scrollbottomFlag = true;
			}
		}

		@Override
		public void onListProgress(int count, int total){
			if (officialAdapter != null){
				officialAdapter.setOfficialList(OfficialData.getData(op).getList());
				loadStop();
				loadmore_load.setVisibility(View.GONE);
				// A progress update reopens paging, so the next scroll to the footer can request
				// another page.
				scrollbottomFlag = false;
			}			
		}

		@Override
		public void onListUpdate() {					
			if (officialAdapter != null){
				officialAdapter.setOfficialList(OfficialData.getData(op).getList());
			}				
		}

		@Override
		public void onNetError(String message) {
			showDialog(message);
			// The list stays hidden from loadStart, so only the retry view is offered.
			loading.setVisibility(View.INVISIBLE);
			retry.setVisibility(View.VISIBLE);
		}		

		@Override
		public void onOfficialError(String message) {
			// Only the spinner is hidden, and the list remains gone until a later successful load.
			loading.setVisibility(View.INVISIBLE);
			ImageToast.makeError(getApplicationContext(), message);
		}

		@Override
		public void onChangeFollow(int follow) {
			// A follow value of 0 means the account was unfollowed; any other value shows the
			// followed message.
			if (follow == 0)	ImageToast.makeNormal(getApplicationContext(), R.string.unfollow);
			else ImageToast.makeNormal(getApplicationContext(), R.string.followed);
		}
	};

	private void closeKeyboard(){
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editTxt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private View.OnClickListener searchListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Empty text does nothing. A search swaps the search button for the clear button, and
			// initUI swaps them back.
			if (editTxt.getText().toString().length() > 0){
				closeKeyboard();
				loadStart();

				if (stateRg.getCheckedRadioButtonId() == allRb.getId()) {
					op.executeAction(new OfficialRequest("0", editTxt.getText().toString(), true));
				} else if (stateRg.getCheckedRadioButtonId() == followRb.getId()) {
					op.executeAction(new OfficialRequest("1", editTxt.getText().toString(), true));								
				}
				searchBtn.setVisibility(View.GONE);
				clearBtn.setVisibility(View.VISIBLE);
			}
		}
	};

	private View.OnClickListener clearListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			// Clearing drops the keyword and reloads the first page of the current tab.
			initUI();
			loadStart();

			if (stateRg.getCheckedRadioButtonId() == allRb.getId()) {
				op.executeAction(new OfficialRequest("0", "", true));
			} else if (stateRg.getCheckedRadioButtonId() == followRb.getId()) {
				op.executeAction(new OfficialRequest("1", "", true));
			}
		}
	};

	private RadioGroup.OnCheckedChangeListener changeRgListener = new RadioGroup.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			initUI();

			if (checkedId == allRb.getId()) {
				
				// Switching tabs changes the title and the adapter's state before requesting that
				// tab's first page. officialAdapter must already exist, which needs
				// setOperationData to have built it.
				csActionBar.setTitle(R.string.menu_official);
				
				officialAdapter.setIsState(0);	
				op.executeAction(new OfficialRequest("0", "", true));				
			}

			if (checkedId == followRb.getId()) {
				
				csActionBar.setTitle(R.string.myFollow);
				
				officialAdapter.setIsState(1);
				op.executeAction(new OfficialRequest("1", "", true));
			}
		} 
	};

	private void initUI(){
		closeKeyboard();
		editTxt.setText("");
		searchBtn.setVisibility(View.VISIBLE);
		clearBtn.setVisibility(View.GONE);
		scrollbottomFlag = false;
		upSelection = true;
		loadStart();
	}

	private void loadStart(){
		loading.setVisibility(View.VISIBLE);
		officialList.setVisibility(View.GONE);		
	}

	private void showDialog(String message){
		if (dialog == null){
			// The message is set only when the dialog is first built; later calls reshow that same
			// dialog with its original message.
			dialog = (new AlertDialog.Builder(this)).create();
			dialog.setMessage(message);
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			});
		}
		// Repeated errors while the dialog is open do not stack a second one.
		if (dialog.isShowing() == false) dialog.show(); 
	}

	private void loadStop(){
		retry.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
		officialList.setVisibility(View.VISIBLE);
		// The list scrolls to the top only after a reset through initUI, not after a load-more
		// page.
		if (upSelection) { officialList.setSelection(0); upSelection=false; }
	}	

	private void setMenuClickListener(ArrayList<HashMap<String, ImageView>> menuArray){
		if (menuArray != null){
			for (int i=0; i<menuArray.size(); i++){
				
				// Each map holds menu icons keyed by their label string, so a lookup by the
				// refresh label finds the refresh icon.
				HashMap<String, ImageView> menu = menuArray.get(i);
				
				if (menu.containsKey(getString(R.string.menu_refresh))){
					ImageView icon = menu.get(getString(R.string.menu_refresh));
					
					icon.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							initUI();
							if (stateRg.getCheckedRadioButtonId() == allRb.getId()) {
								op.executeAction(new OfficialRequest("0", "", true));
							} else if (stateRg.getCheckedRadioButtonId() == followRb.getId()) {
								op.executeAction(new OfficialRequest("1", "", true));
							}							
						}
					});
				}
			}
		}
	}
}
