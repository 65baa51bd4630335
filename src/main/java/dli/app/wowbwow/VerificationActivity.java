/*
 * Lets a signed-in user pick which kind of account holder they are, with the user's display name
 * shown once operation data arrives through the IExcerpt callback. Each of the four buttons gets a
 * verOnClick that holds an action code: the student choice confirms and then opens a separate app,
 * the two parent choices confirm and open IntroduceActivity, and the other choice asks for free
 * text and opens UserRegister. Screens opened for a result can end this one by returning result
 * code 106, which is passed on to this activity's own caller.
 */
package dli.app.wowbwow;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.controller.IExcerpt;
import dli.model.DrupalUserData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONObject;

public class VerificationActivity extends BaseActivity implements IExcerpt{
	/**
	 * Supplies the custom title view; its back layout is hidden, so leaving goes through the
	 * system back key or the home item.
	 */
	private CustomActionBar csActionBar;//自定义的selfActionBar
	private TextView name;
	/**
	 * Action codes held by each verOnClick to choose which dialog a button opens.
	 */
	private static final int ACTION_STU = 1;//学生
	private static final int ACTION_PARENT = 2;//家长
	private static final int ACTION_OTHER = 3;//其他
	private Button ver1;
	private Button ver2;
	private Button ver3;
	private Button ver4;
	
	private JSONObject user;
	private IOperationData op;
	
	/**
	 * Launch flags read from the starting intent; they stay false when the intent has no extras.
	 */
	private boolean isOld = false;
	
	private boolean haveFamily = false;
	
	@Override
	public void onCreate() {
		setContentView(R.layout.activity_identity_verification);
		
		//init actionbar
		csActionBar = new CustomActionBar(getApplicationContext(), this);
		csActionBar.setTitle(this.getString(R.string.veridication));
		csActionBar.getBackLayout().setVisibility(View.GONE);
		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		// getExtras() returns null when the intent carries no extras, so the dereference throws
		// and the empty catch keeps the default false.
		try {
			isOld = this.getIntent().getExtras().getBoolean("isOld");
		} catch (Exception e) {
		}
		
		
		try {
			haveFamily = this.getIntent().getExtras().getBoolean("haveFamily");
		} catch (Exception e) {
		}
		name = (TextView)this.findViewById(R.id.login_student_name);
		ver1 = (Button)this.findViewById(R.id.ver1);
		ver2 = (Button)this.findViewById(R.id.ver2);
		ver3 = (Button)this.findViewById(R.id.ver3);
		ver4 = (Button)this.findViewById(R.id.ver4);
		
		// Both parent buttons share ACTION_PARENT and lead to the same flow, and the student
		// button passes an empty identity.
		ver1.setOnClickListener(new verOnClick(this.ACTION_STU,""));
		ver2.setOnClickListener(new verOnClick(this.ACTION_PARENT,ver2.getText().toString()));
		ver3.setOnClickListener(new verOnClick(this.ACTION_PARENT,ver3.getText().toString()));
		ver4.setOnClickListener(new verOnClick(this.ACTION_OTHER,ver4.getText().toString()));
		// Registration comes after the views are looked up, so name is already set if
		// setOperationData runs as a result of it.
		Singleton.addExcerpt(this, this);
	}
	
	@Override
	public void setOperationData(IOperationData op) {
		this.op = op;
		user = DrupalUserData.getData(op).getUserData();
		if(user != null) {
			String username;
			if(user.optString("realname").length() <= 0) {
				username = String.format(getResources().getString(R.string.ver_name), 
						user.optString("name"));
			} else {
				username = String.format(getResources().getString(R.string.ver_name), 
						user.optString("realname"));
			}
			name.setText(username);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The home item closes the screen with a slide-right animation; every other item goes to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Click handler for one identity button; action picks the branch, and identity is stored as
	 * given.
	 */
	private class verOnClick implements OnClickListener{
		private int action = 0;
		private String identity;
    	
		public verOnClick(int action, String identity) {
			super();
			this.action = action;
			this.identity = identity;
		}

		@Override
		public void onClick(View v) {
						
			// Student path: Cancel only closes the dialog, and OK tries to open another app by its
			// package's launch intent.
			if(action == ACTION_STU) {
				AlertDialog alertDialog = new AlertDialog.Builder(VerificationActivity.this).create();
				alertDialog.setTitle(VerificationActivity.this.getString(R.string.questionnaire_Hint));  
				alertDialog.setMessage(VerificationActivity.this.getString(R.string.identity_confirm_child)); 
				//不进行任何操作
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, VerificationActivity.this.getString(android.R.string.cancel),  
						new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
						return;  
					}  
				});   
				//确定按钮事件
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, VerificationActivity.this.getString(android.R.string.ok),  
						new DialogInterface.OnClickListener() {  
					@Override
					public void onClick(DialogInterface dialog, int which) {  
						Intent data = new Intent();
						Intent intent = VerificationActivity.this.getPackageManager().getLaunchIntentForPackage("dli.app.superstudent");
						if (intent != null)
						{
						    intent.addCategory(Intent.CATEGORY_LAUNCHER);
						}
						// a null intent (app not installed) falls through to the store page
						try {
							// When no activity can handle the launch, a browser view of a web page
							// is opened instead; any other failure shows a toast.
							VerificationActivity.this.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							String url = "http://shouji.baidu.com/soft/item?docid=7513080&from=&f=search_app_%E8%B6%85%E7%B4%9A%E5%90%8C%E5%AD%B8%40list_1_title%401%40header_all_input";
							VerificationActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (NullPointerException e) {
							String url = "http://shouji.baidu.com/soft/item?docid=7513080&from=&f=search_app_%E8%B6%85%E7%B4%9A%E5%90%8C%E5%AD%B8%40list_1_title%401%40header_all_input";
							VerificationActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (Exception e) {
							ImageToast.makeNormal(VerificationActivity.this.getApplicationContext(), R.string.noApplicationCanDo);
						}								
					}  
				});
				alertDialog.show();
			} else if(action == ACTION_PARENT) {
				AlertDialog alertDialog = new AlertDialog.Builder(VerificationActivity.this).create();
				alertDialog.setTitle(VerificationActivity.this.getString(R.string.questionnaire_Hint));  
				alertDialog.setMessage(VerificationActivity.this.getString(R.string.identity_isParent)); 
				//不进行任何操作
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, VerificationActivity.this.getString(android.R.string.cancel),  
						new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
						return;  
					}  
				});   
				//确定按钮事件
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, VerificationActivity.this.getString(android.R.string.ok),  
						new DialogInterface.OnClickListener() {  
					@Override
					public void onClick(DialogInterface dialog, int which) {  
						Intent intent = new Intent();

						intent.setClass(VerificationActivity.this, IntroduceActivity.class);
						
						if(haveFamily) {
							intent.putExtra("haveFamily", true);
						}

						VerificationActivity.this.startActivityForResult(intent,1);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}  
				});
				alertDialog.show();

			} else if(action == ACTION_OTHER) {
				editIdentity();
			}
		}
	}

	/**
	 * Asks for a free-text identity and opens UserRegister with it under the "identity" extra and
	 * request code 1; an empty entry is passed on as "".
	 */
	private void editIdentity() {
		
		AlertDialog.Builder editDialog = new AlertDialog.Builder(this);  
		editDialog.setTitle(VerificationActivity.this.getString(R.string.create_id_other));  
		
		final EditText editText = new EditText(this);  
		editDialog.setView(editText);
		
		//确定按钮事件
		editDialog.setPositiveButton(android.R.string.ok,  
				new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface dialog, int which) {  
				Intent data = new Intent();
				data.putExtra("identity", editText.getText().toString());
				data.setClass(VerificationActivity.this, UserRegister.class);
				VerificationActivity.this.startActivityForResult(data,1);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}  
		});  
		//取消按钮事件
		editDialog.setNegativeButton(android.R.string.cancel,  
				new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				return;  
			}  
		});  

		editDialog.show();

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(resultCode) {
		case 106:
			setResult(106);
			finish();
			break;
		}
	}
}
