/*
 * Lists the family's child accounts, lets the user toggle a delete mode or add a child through
 * StudentBindActivity, and sets result 103 for its caller when the list changes. Once
 * setOperationData supplies op, it registers three model listeners, issues a FamilyRequest and
 * builds the adapter. FamilyData callbacks then rebuild the rows from the children JSON object.
 * Listeners are attached in onResume and setOperationData and detached in onPause. A
 * locale-dependent introduction bitmap fills the empty view and is recycled on leaving.
 */
package dli.app.wowbwow;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dli.actor.user.FamilyRequest;
import dli.actor.user.SqliteAccountRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.adapter.MemberListAdapter;
import dli.app.wowbwow.extend.MyDialog;
import dli.controller.IExcerpt;
import dli.model.AccountsData;
import dli.model.DrupalUserData;
import dli.model.FamilyData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberManagerActivity extends BaseActivity implements IExcerpt {
	
	private IOperationData op;
	private CustomActionBar csActionBar;
	private Button addUser;
	/**
	 * loginFlag makes stopLoading dismiss diag and makes onAccountsLoad leave the screen; inDelete
	 * follows the action-bar delete toggle.
	 */
	private boolean loginFlag, inDelete = false;
	/**
	 * Both must be non-null before onUserLogin builds an account record.
	 */
	private String _account, _pass;
	private ProgressDialog diag;
	private MyDialog dialog;
	/**
	 * Children keyed by uid string; a successful delete removes the entry by that key.
	 */
	private JSONObject childs;
	private MemberListAdapter childsAdapter;
	private ListView childListView;
	private int uid;
	private ImageView empty;
	private Bitmap bmpObject;
	private ProgressBar loading;

	@Override
	public void onCreate() {
		setContentView(R.layout.activity_user_list);
		
		csActionBar = new CustomActionBar(getApplicationContext(), this);
		String title = getString(R.string.fragment_my_member);
		// Titles longer than ten characters go through setTitle, shorter ones through setWebTitle.
		if (title.length() > 10) {
			csActionBar.setTitle(title);
		} else {
			csActionBar.setWebTitle(title);
		}

		csActionBar.getBackLayout().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The bitmap is recycled before onBackPressed, whose isRecycled check then skips a
				// second recycle.
				bmpObject.recycle();
				onBackPressed();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		
		csActionBar.setStr(R.string.menu_delete);
		setMenuClickListener();
		
		// The Toolbar becomes the support action bar and shows only the custom view from
		// CustomActionBar.
		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		loginFlag = false;
		childListView = (ListView) findViewById(R.id.userListView);
		empty = (ImageView) findViewById(R.id.empty);
		loading = (ProgressBar) findViewById(R.id.loading);
		
		int resId;
		
		// The drawable is looked up by name at run time, with the _cn variant for zh-CN;
		// getIdentifier returns 0 when no drawable has that name.
		if(getLocaleLanguage().equals("zh-CN")){
			resId = getResources().getIdentifier("member_introduce_cn", "drawable", getPackageName());
		}else{
			resId = getResources().getIdentifier("member_introduce", "drawable", getPackageName());
		}
		
		bmpObject = CommonFunction.ReadBitMap(getApplicationContext(), resId);
		empty.setImageBitmap(bmpObject);
		// The list shows emptyLy whenever the adapter has no rows, so the bitmap is only seen when
		// there are no children.
		childListView.setEmptyView(findViewById(R.id.emptyLy));
		addUser = (Button) findViewById(R.id.addUser);
		addUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MemberManagerActivity.this, StudentBindActivity.class);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});


		// Hands this activity to Singleton as an IExcerpt; op stays null until setOperationData is
		// called.
		Singleton.addExcerpt(this, this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Result 103 is set only when the adapter reports a change; the image is detached from the
	 * view before the bitmap is recycled so the view stops drawing it.
	 */
	public void onBackPressed() {
		if (childsAdapter != null && childsAdapter.hasChange()) {
			setResult(103);
		}
		
		empty.setImageDrawable(null);
		if (!bmpObject.isRecycled()) {
			bmpObject.recycle();
		}
		super.onBackPressed();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listeners are removed while paused and added again in onResume, so model callbacks reach
		// only a visible screen.
		updateListeners(false);
	}

	private void updateListeners(boolean turnOn) {
		if (turnOn) {
			Singleton.addListener(this, acountsListener);
			Singleton.addListener(this, userListener);
			Singleton.addListener(this, familyListener);
		} else {
			Singleton.removeListener(this, acountsListener);
			Singleton.removeListener(this, userListener);
			Singleton.removeListener(this, familyListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateListeners(true);
	}

	@Override
	public void setOperationData(IOperationData data) {
		op = data;
		updateListeners(true);
		op.executeAction(new FamilyRequest(3)); 
		startLoading();
		
		if (FamilyData.hasData(op)) {
			childsAdapter = new MemberListAdapter(this, new JSONArray(), AccountsData.getData(op).getInUse());
			childsAdapter.setOperationData(op);
			childsAdapter.setActivity(this);
			
			if(childListView != null){
				childListView.setAdapter(childsAdapter);
			}
			
			creatChildList();
		}

	}
	
	public void startLoading(){
		if(loading != null){
			loading.setVisibility(View.VISIBLE);
		}
	}

	private void stopLoading() {
		// The progress dialog is closed only in the login flow; the inline spinner is hidden in
		// every case.
		if (loginFlag) {
			if (diag != null && diag.isShowing()) {
				diag.dismiss();
			}
			loginFlag = false;
		}
		
		if(loading != null){
			loading.setVisibility(View.GONE);
		}
	}
	
	private void backTo(){
		onBackPressed();
	}

	private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {

		@Override
		public void onUserLogin(boolean login) {
			// Acts only when the logged-in name equals the entered account; the record copies uid,
			// the entered credentials and profile fields from DrupalUserData into a
			// SqliteAccountRequest.
			if (login && _pass != null && _account != null) {
				JSONObject user = new JSONObject();
				if (DrupalUserData.getData(op).getUserData().optString("name").equals(_account)) {
					uid = DrupalUserData.getData(op).getUserData().optInt("uid");
					try {
						user.put("uid", uid);
						user.put("account", _account);
						user.put("pass", _pass);
						user.put("mail", DrupalUserData.getData(op).getUserData().optString("mail"));
						user.put("picture", DrupalUserData.getData(op).getUserData().optString("picture"));
						user.put("local_name", DrupalUserData.getData(op).getUserData().optJSONObject("local_name"));
						user.put("school", DrupalUserData.getData(op).getUserData().optJSONObject("school"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					op.executeAction(new SqliteAccountRequest(uid, user, false));
				}
			}
		}

		@Override
		public void onNetError(String netAttr) {
			showDialog(netAttr);
			stopLoading();
		}

		@Override
		public void onUserError(String errStr) {
			// On a user error, a SqliteAccountRequest is issued with the last uid alone.
			op.executeAction(new SqliteAccountRequest(uid));
			ImageToast.makeError(MemberManagerActivity.this, errStr);
			stopLoading();
		}
	};

	private AccountsData.AccountsListener acountsListener = new AccountsData.AccountsListener() {

		@Override
		public void onAccountsLoad() {
			// Leaving the screen after accounts load happens only in the login flow.
			if (loginFlag) {
				stopLoading();
				backTo();
			}
		}

		@Override
		public void onAccountsError(String errStr) {
			stopLoading();
			ImageToast.makeError(MemberManagerActivity.this, errStr);
		}

		@Override
		public void onAccountInUse(int accountId) {
			
		}

	};

	private FamilyData.FamilyListener familyListener = new FamilyData.FamilyListener() {

		@Override
		public void getChilds(boolean childsChange) {
			stopLoading();
			if (childsChange) {
				childs = FamilyData.getData(op).getChilds();
				creatChildList();
			}
		}

		@Override
		public void delChild(boolean isSuccess) {
			// getDelUid must be positive, so a delete with no uid leaves childs unchanged;
			// otherwise the entry is removed by its uid string and the updated object is passed
			// back through getChilds(true, childs).
			if(isSuccess && childs != null && childsAdapter.getDelUid() > 0){
				childs.remove("" + childsAdapter.getDelUid());
				FamilyData.getData(op).getChilds(true, childs);
			}
		}

		@Override
		public void familyError(String errStr) {
			if(errStr != null && errStr.length() > 0 ){
				showDialog(errStr);
			}
		}

		@Override
		public void onNetError(String errStr) {
			if(errStr != null && errStr.length() > 0 ){
				showDialog(errStr);
			}
		}
	};

	private void showDialog(String msg) {
		// The dialog is built once and reused; its message is set only when it is built, and show
		// is skipped while it is already visible.
		if (dialog == null) {
			dialog = new MyDialog(this);
			dialog.setMessage(msg);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	private DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
	 * Rebuilds the adapter rows from the values of childs in key-iteration order, e.g. {"12": a,
	 * "15": b} becomes [a, b]; JSONObject gives no fixed key order. childsAdapter must already
	 * exist.
	 */
	private void creatChildList(){
		childs = FamilyData.getData(op).getChilds();
		if (childs != null) {
			Iterator<?> uids = childs.keys();
			String key;
			JSONArray childsArray = new JSONArray();
			while (uids.hasNext()) {
				key = (String) uids.next();
				try {
					childsArray.put(childs.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Every non-null array passes, including an empty one, which clears the list and
			// reveals the empty view.
			if(childsArray != null && childsArray.length() >= 0){
				childsAdapter.setAccounts(childsArray);
				stopLoading();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		// RESULT_OK from the bind screen re-reads the children and sets result 103 for this
		// activity's caller.
		case RESULT_OK:
			childs = FamilyData.getData(op).getChilds();
			setResult(103);
			creatChildList();
			break;
		}
	}
	
	private void setMenuClickListener() {
		// One text view toggles between the delete and finish labels; its current label decides
		// the mode passed to the adapter.
		final TextView txtStr = csActionBar.getStr();
		txtStr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((TextView)v).getText().toString().equals(getString(R.string.menu_delete))) {
					inDelete = true;
					if (childsAdapter != null) {
						childsAdapter.onDelete(inDelete);
						childsAdapter.notifyDataSetChanged();
					}
					((TextView)v).setText(getString(R.string.menu_finish));
				} else if (((TextView)v).getText().toString().equals(getString(R.string.menu_finish))) {
					inDelete = false;
					if (childsAdapter != null) {
						childsAdapter.onDelete(inDelete);
						childsAdapter.notifyDataSetChanged();
					}
					((TextView)v).setText(getString(R.string.menu_delete));
				}
			}
		});
	}
	
	/**
	 * Builds a language-country tag such as "zh-CN"; a locale without a country yields "zh-".
	 */
	private String getLocaleLanguage(){
		Locale l = Locale.getDefault();
		return String.format("%s-%s", l.getLanguage(), l.getCountry());
	}
	
}
