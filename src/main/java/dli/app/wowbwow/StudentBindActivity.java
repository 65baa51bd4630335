/*
 * Lets a user enter a student account and password, submits them as a bind request and reacts to
 * the result. Singleton.addExcerpt hands the operation data to setOperationData, and every request
 * is sent through it. Tapping the custom action-bar text shows the spinner and runs validation.
 * Valid input sends a FamilyRequest, and the answer comes back through familyListener, which is
 * registered while the screen is resumed and removed on pause. Success reports RESULT_OK and
 * closes the screen; any failure shows a dialog that is built once and reused.
 */
package dli.app.wowbwow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import dli.actor.user.FamilyRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.controller.IExcerpt;
import dli.model.FamilyData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

public class StudentBindActivity extends BaseActivity implements IExcerpt{
	
	private CustomActionBar csActionBar;
	private EditText edtAC, edtPass;
	private String account,pass;
	/**
	 * Delivered by setOperationData; checkAddInfo and the success callback send their
	 * FamilyRequest actions through it, so submitting relies on it having arrived.
	 */
	private IOperationData op;
	private AlertDialog dialog;
	private ProgressBar loading;
	private TextView titPw, titAc;
	
	@Override
	public void onCreate() {
		setContentView(R.layout.activity_bind_child);
		
		csActionBar = new CustomActionBar(getApplicationContext(), this);

		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		
		getSupportActionBar().setCustomView(csActionBar.getView());
		// Only DISPLAY_SHOW_CUSTOM is set, so the toolbar shows just csActionBar's view and no
		// default title.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		csActionBar.setTitle(R.string.input_student_ac);
		csActionBar.setStr(R.string.menu_bind);
		csActionBar.getStr().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCurrentFocus() is null when no view holds focus, so the keyboard is hidden
				// only when something is focused.
				if(getCurrentFocus() != null){
					InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// The spinner is shown before validation; each rejecting branch of checkAddInfo
				// hides it again, while a sent request leaves it visible until familyListener
				// answers.
				loadStart();
				checkAddInfo();
			}
		});
		
		loading = (ProgressBar) findViewById(R.id.loading);
		edtAC 	= (EditText)findViewById(R.id.txtAccount);
		edtPass = (EditText)findViewById(R.id.txtPass);
		titPw 	= (TextView)findViewById(R.id.titPass);
		titAc 	= (TextView)findViewById(R.id.titAccount);
		initTitleAndEdit();
		// Registration through this call is what leads to setOperationData supplying op.
		Singleton.addExcerpt(this, this);
	}

	@Override
	public void setOperationData(IOperationData data) {
		op = data;
		// Registers the family listener as soon as op exists, in addition to the registration in
		// onResume.
		updateListeners(true);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Removed while paused so results don't update this screen in the background; onResume
		// adds it back.
		updateListeners(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateListeners(true);
	}
	
	private void updateListeners(boolean turnOn) {
		if (turnOn) {
			Singleton.addListener(this, familyListener);
		} else {
			Singleton.removeListener(this, familyListener);
		}
	}
	
	private void checkAddInfo() { // 檢查資料
		// Every space is removed from the account, so " ab c " becomes "abc"; the password is only
		// trimmed, so inner spaces count toward its length.
		account = edtAC.getText().toString().trim().replace(" ","");
		pass = edtPass.getText().toString().trim();
		if(account.length() <= 0){
			ImageToast.makeWarring(this, getString(R.string.create_ac_plz));
			loadStop();
		}else if(pass.length() <= 0){
			ImageToast.makeWarring(this, getString(R.string.create_pw_plz));
			loadStop();
		}else if(pass.length() < 4){
			ImageToast.makeWarring(this, getString(R.string.create_pw_error));
			loadStop();
		}else if(account.length() > 0 && pass.length() > 0){
			if(getCurrentFocus() != null){
				InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
	    	// The spinner stays visible until one of familyListener's callbacks calls loadStop.
	    	op.executeAction(new FamilyRequest(1, account, pass));
		}
	}
	
	private void showDialog(final String msg) { // dialog
		// Built on first use only; later calls just swap the message. The confirm button's handler
		// is empty, so pressing it only closes the dialog.
		if (dialog == null) {
			dialog = new AlertDialog.Builder(this).create();
			dialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
		dialog.setMessage(msg);
		if (!dialog.isShowing()) dialog.show();
	}
	
	private void initTitleAndEdit() {
		titAc.setTypeface(titAc.getTypeface(), Typeface.BOLD);
		String str1 = getString(R.string.bind_ac);
		String star = " *";
		// The red span covers only the trailing " *"; for a seven-character label it spans indices
		// 7 to 9.
		int total = str1.length()+star.length();
		SpannableString ss = new SpannableString(str1+star);
		ss.setSpan(new ForegroundColorSpan(Color.RED), str1.length(), total, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		titAc.setText(ss);
		
		// The password title takes titAc's typeface as its base before bolding.
		titPw.setTypeface(titAc.getTypeface(), Typeface.BOLD);
		str1 = getString(R.string.create_title_pw);
		total = str1.length()+star.length();
		SpannableString ss1 = new SpannableString(str1+star);
		ss1.setSpan(new ForegroundColorSpan(Color.RED), str1.length(), total, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		titPw.setText(ss1);
		
		edtPass.setHintTextColor(Color.rgb(184, 184, 184));
		edtAC.setHintTextColor(Color.rgb(184, 184, 184));
	}
	
	private void loadStart() {
		if (loading != null)
			loading.setVisibility(View.VISIBLE);
	}
	
	private void loadStop() {
		if (loading != null)
			loading.setVisibility(View.GONE);
	}
	
	private FamilyData.FamilyListener familyListener = new FamilyData.FamilyListener() {
		
		@Override
		public void isAddChildSuccess(boolean isSuccess) {
			loadStop();
			if(isSuccess){
				// RESULT_OK tells the launching screen the bind worked; FamilyRequest(3) is sent
				// before finish().
				StudentBindActivity.this.setResult(RESULT_OK);
				ImageToast.makeNormal(getApplicationContext(), R.string.addChildSuccess);
	    		op.executeAction(new FamilyRequest(3));
	    		finish();
	    		
			}else{
				showDialog(getString(R.string.addChildFail));
			}
		}
		
		@Override
		public void onNetError(String msg) {
			loadStop();
			// A null or empty message hides the spinner without showing any dialog.
			if (msg != null && msg.length() > 0) {
				showDialog(msg);
			}
		}
		
		@Override
		public void familyError(String msg) {
			loadStop();
			if (msg != null && msg.length() > 0) {
				showDialog(msg);
			}
		}
	};
	

}
