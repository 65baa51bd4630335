/*
 * Runs the account login screen: it collects an account and password, submits them through the
 * shared operation data `op`, and reacts to the results through listener callbacks registered on
 * Singleton. The screen is not usable until setOperationData supplies `op`; only then are the
 * login and help buttons wired and a first request sent. A successful login goes to loginCheck,
 * which branches on the user's roles. For a parent, the account is saved locally and a family
 * request follows. When the family callback reports success, MainTabActivity opens and result code
 * 106 is passed back. Listeners are added in onResume and setOperationData and removed in onPause,
 * and the progress dialog `diag` is shared by every step that waits on a request.
 */
package dli.app.wowbwow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dli.actor.push.msg.PushMsgcheckRequest;
import dli.actor.user.FamilyRequest;
import dli.actor.user.SqliteAccountRequest;
import dli.actor.user.UserRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.tool.CustomAutoCompleteTextView;
import dli.app.view.notify.Alert;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.extend.MyDialog;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.AccountsData;
import dli.model.DrupalUserData;
import dli.model.FamilyData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with Singleton.addExcerpt in onCreate, so Singleton can later hand it the operation
 * data through setOperationData.
 */
public class UserLogin extends BaseActivity implements IExcerpt{
	private CustomActionBar csActionBar;
    private TextView btnForget;
    private TextView forget;     
    private TextView contact;
    private TextView question;
    private CustomAutoCompleteTextView edtAccount;
    private EditText edtPass;
    private Button btnLogin;
    /**
     * Every request goes through this; it stays null until setOperationData runs, so handlers that
     * use it depend on that call having happened first.
     */
    private IOperationData op;
    /**
     * One progress dialog reference shared by every request; each new show replaces it, and
     * stopLoading dismisses whichever one is current.
     */
    private ProgressDialog diag;
    /**
     * Both come from intent extras. Either one hides the back arrow and makes Back ask for
     * confirmation; loginError also shows the login-failed dialog, and changePW skips the
     * Singleton reset.
     */
    private boolean changePW=false,loginError=false;
    /**
     * Stored user data read on each login tap to compare its "name" with the typed account.
     */
    private JSONObject user;
    /**
     * Set on each login tap; loginCheck, onUserLoad and the student register hand-off reuse them
     * later. txtAccount is null until the first tap.
     */
    private String txtAccount,pass;
    private ImageView loginImage ;
    /**
     * Lazily built error dialog, reused by showDialog so only one error message shows at a time.
     */
    private AlertDialog dialog;
    /**
     * Account suggestions plus one trailing "clear" entry; initAutoTextview rebuilds it, or sets
     * it to null when there are no suggestions.
     */
    private String[] SUGGEST;
    private ArrayAdapter<String> acSuggestAdapter;
    
    private String remind_account;//remind existing account

    /**
     * onAccountInUse starts the family step with FamilyRequest(3); its result arrives in
     * familyListener.getChilds.
     */
    private AccountsData.AccountsListener accountsListener=new AccountsData.AccountsListener() {
		
		@Override
		public void onAccountInUse(int index) {
            // A new progress dialog covers the family request while it runs.
            diag = ProgressDialog.show(UserLogin.this, null, getString(R.string.account_auth) + "...", false, false);
			op.executeAction(new FamilyRequest(3));
		}
	};
	
	/**
	 * Final step of a successful login: it either leaves for the main tabs or reports a connection
	 * error.
	 */
	private FamilyData.FamilyListener familyListener=new FamilyData.FamilyListener() {
		
		@Override
		public void getChilds(boolean isSuccess) {
	        if(isSuccess){
	           stopLoading();
	           Intent intent=new Intent();
	           intent.setClass(UserLogin.this, MainTabActivity.class);
	           // Takes the bonus flag from the current user data so the main screen can decide
	           // whether to show it.
	           intent.putExtra("showBonus", DrupalUserData.getData(op).showBonus());
	           // NEW_TASK together with CLEAR_TOP starts the main screen cleanly, and finish()
	           // below removes this login screen from the back stack.
	           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	           // 106 is the code onActivityResult looks for, so any screen that launched this one
	           // also closes on a successful login.
	           UserLogin.this.setResult(106);
	           startActivity(intent);
	           finish();
	           overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
	        }else {
	           stopLoading();
	           showDialog(getString(R.string.err_connect_error));
	        }
		}
	};
    //帐号相关Listener
    private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {

        @Override
        public void onAdSuggestListLoaded() {
            // Building the suggestion list touches views and stored data; any failure is only
            // logged so the callback cannot crash the screen.
            try {
                initAutoTextview();
            } catch (Exception e) {
                e.printStackTrace();
                RTILog.t(TAG, e.getMessage());
            }
        }

        @Override
        public void onUserLoad() {
            // txtAccount is only filled by a login tap, so before the first tap this callback
            // sends nothing.
            if (txtAccount != null)
            op.executeAction(new UserRequest(9,txtAccount));
        }

        @Override
        public void onUserLogin(boolean login) {
            // A true result moves on to the role check. A false one only removes the progress
            // dialog, because the error text arrives through onUserError or onNetError.
            if (login) {
                loginCheck();
            } else {
                stopLoading();
            }
        }

        @Override
        public void onNetError(String msg) {
            showDialog(msg);
            stopLoading();
        }

        @Override
        public void onUserLogout() {
            
            stopLoading();
        }

        @Override
        public void onUserError(String msg) {
            stopLoading();
            // Allows the user to try again after the error alert.
            btnLogin.setEnabled(true);
            Alert.show(UserLogin.this, msg);
            
        }

		@Override
        public void getBonus(String bonus, String round, String state, String total, String title) {
            // Stores the new total. The toast reports the single bonus just earned, formatted into
            // the extra_bonus string.
            UserBonusData.getData(op).setBonus(total);
            Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.extra_bonus),bonus), Toast.LENGTH_LONG).show();
            // Only state "2" shows the completion dialog, and only its confirm button continues to
            // loginCheck. Any other state leaves the flow here after the toast.
            if(state.equals("2")){
                final AlertDialog dialog = new AlertDialog.Builder(UserLogin.this).create();
                dialog.setTitle(getResources().getString(R.string.questionnaire_Hint));
                String msg=String.format(getString(R.string.extra_finish), title);
        		dialog.setMessage(msg);
        		 
        		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
        		                public void onClick(DialogInterface d, int whichButton) {
        		            	    loginCheck();
        		            	    d.dismiss();
        		                }
        		            });
        		dialog.show();
            }
        }

       
		// Result of the password-reset request (UserRequest 6): the success toast uses a fixed
		// string, while a failure shows the message from the server.
		@Override
		public void forgetPW(boolean isSuccess, String msg) {
			stopLoading();
			if(isSuccess)
				ImageToast.makeNormal(getApplicationContext(), R.string.forget_sucess);
			else
			    ImageToast.makeNormal(getApplicationContext(), msg);
		}

		@Override
		public void appUpdate(int app_update) {
			stopLoading();
			// 0 continues straight into the role check. Any other value shows the update dialog
			// first, and login resumes only from its cancel button.
			if(app_update==0)
				loginCheck();
			else {
				// Built as a plain Dialog with a custom layout. Value 1 keeps the cancel button
				// visible, value 2 hides it so the user cannot skip the update, and other values
				// leave the layout as it is.
				final Dialog dialog = new Dialog(UserLogin.this);
                   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
                   dialog.setContentView(R.layout.dialog_app_update);
                     
                if(app_update==1){//不强制更新
                	((TextView) dialog.findViewById(R.id.update_content)).setText(getString(R.string.app_can_update));
                	((Button) dialog.findViewById(R.id.update_id_cancel)).setVisibility(View.VISIBLE);
                }else if(app_update==2){//强制更新
                	((TextView) dialog.findViewById(R.id.update_content)).setText(getString(R.string.app_need_update));
                	((Button) dialog.findViewById(R.id.update_id_cancel)).setVisibility(View.GONE);
                }
                ((Button) dialog.findViewById(R.id.update_id_cancel)).setOnClickListener(new View.OnClickListener() {

   					@Override
   					public void onClick(View v) {
						 // Skipping the update continues the login exactly as if no update were
						 // offered.
						 loginCheck();
   						 dialog.dismiss();
   					}
   				});
                
                ((Button) dialog.findViewById(R.id.update_id_ok)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A zh-CN locale goes straight to the app's own store link. Other locales
						// try the market link first, then fall back to the store link, then show a
						// toast.
						if (CommonFunction.getLocaleLanguage().equals("zh-CN")) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.wowbwow_store)));
								startActivity(Intent.createChooser(intent, getString(R.string.app_update_choose)));
							} catch (ActivityNotFoundException e) {
								ImageToast.makeNormal(getApplicationContext(), R.string.noApplicationCanDo);
							}
						} else {
							try {
								Uri uri = Uri.parse(getResources().getString(
										R.string.market));
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(Intent.createChooser(intent,
										getString(R.string.app_update_choose)));
							} catch (ActivityNotFoundException e) {
								// fall back to the app's own store page
								try {
									// Second attempt after no activity could handle the market
									// link.
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(getString(R.string.wowbwow_store)));
									startActivity(Intent.createChooser(intent,
											getString(R.string.app_update_choose)));
									
								} catch (ActivityNotFoundException e1) {
									ImageToast.makeNormal(getApplicationContext(), R.string.noApplicationCanDo);
								}
							}
						}
						
						overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					}
					
				});
                // Non-cancelable, so Back or an outside tap cannot close it; only the buttons can.
                dialog.setCancelable(false);
                dialog.show();
			}
		    
		}

    };
    
    /**
     * Help menu for the btnForget link with two items: index 0 asks for a password-reset search
     * term, index 1 opens an email to support.
     */
    private View.OnClickListener forgetListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          String[] choose={getString(R.string.forgetPW),getString(R.string.contactService)};
          new AlertDialog.Builder(UserLogin.this).setItems(choose,new DialogInterface.OnClickListener(){
      	   public void onClick(DialogInterface dialog, int which) {
      	    	   if(which==0){
    		            AlertDialog.Builder editDialog = new AlertDialog.Builder(UserLogin.this);
    		            editDialog.setTitle(getString(R.string.forget_title));
    		            editDialog.setMessage(getString(R.string.forget_msg));
    		            final EditText editText = new EditText(UserLogin.this);
    		            //step1 
    		            editText.setPadding(10, 0, 10, 0);
    		            editText.setSingleLine(true);
    		            //step2
    		            editDialog.setView(editText);
    		            //step3 
    		            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    		           
    		            editDialog.setPositiveButton(android.R.string.ok,new AlertDialog.OnClickListener() {
    		                @Override
    		                public void onClick(DialogInterface arg0, int arg1) {
    		                  	// Length is checked before trimming, so text of only spaces passes
    		                  	// this check and sends an empty search after the trim.
    		                  	if(editText.getText().toString().length()>0){
    		                  	 if(getCurrentFocus()!=null)
    						    	  imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    		                  	 // The request body is {"search": trimmed text}; if put throws,
    		                  	 // obj becomes null and null is passed to the request.
    		                  	 JSONObject obj = new JSONObject();
    		                  	 try {
    		                  	    obj.put("search", editText.getText().toString().trim());
    		                  	  } catch (JSONException e) {
		                  	     obj=null;
		                  	  }
    		                  	 // The result returns through userListener.forgetPW, which
    		                  	 // dismisses this progress dialog.
    		                  	 op.executeAction(new UserRequest(6,obj));
                                 diag = ProgressDialog.show(UserLogin.this, null, getString(R.string.account_auth) + "...", false, false);
    		                  	}else{
    		                  		ImageToast.makeNormal(getApplicationContext(), R.string.forget_empty);
    		                  		if(getCurrentFocus()!=null)
    		                  	      imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    		                  	}
    		                }
    		       });
    		     editDialog.setNegativeButton(android.R.string.cancel,new AlertDialog.OnClickListener() {
    		                @Override
    		                public void onClick(DialogInterface arg0, int arg1) {
    		                  	if(getCurrentFocus()!=null)
    		                  	  imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    		                }
    		       });
    		     editDialog.show();
      	    	   }else if (which==1) {
                       String version = "";
                       // If the package lookup fails, "?" stands in for the version name in the
                       // same format.
                       try {
                           version = getString(R.string.contact_version,
                                   getPackageManager().getPackageInfo(getPackageName(),
                                           0).versionName);
                       } catch (PackageManager.NameNotFoundException e) {
                           version = getString(R.string.contact_version, "?");
                       }
                       // ACTION_SENDTO with a mailto: URI limits the chooser to email apps. The
                       // subject is left empty and the body is URI-encoded.
                       Intent intent = new Intent(Intent.ACTION_SENDTO);
                       final String BR = "\n\n";
                       final String sdkText = getString(R.string.contact_sdk);
                       final String release = Build.VERSION.RELEASE;
                       final String deviceText = getString(R.string.contact_device);
                       final String model = Build.MODEL;
                       final String manufacturer = "(" + Build.MANUFACTURER + ")";
                       final String descriptionText = getString(R.string.contact_description);
                       final String uriText = "mailto:" + Uri.encode("support@app.example") +
                               "?subject=" +
                               "&body=" + Uri.encode(version + BR +
                               sdkText + release + BR +
                               deviceText + model + manufacturer + BR +
                               descriptionText + BR);
                       Uri uri = Uri.parse(uriText);
                       intent.setData(uri);
                       try {
                           startActivity(Intent.createChooser(intent, getString(R.string.contact_choose)));
                       } catch (ActivityNotFoundException e) {
                           ImageToast.makeNormal(getApplicationContext(), R.string.noApplicationCanDo);
                       }
      	    	   }
      	     }
      	   }).create().show();
        }
    };
    



    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every space is removed from the account, not just the ends, so "ab c" becomes "abc";
            // the password is taken as typed.
            txtAccount = edtAccount.getText().toString().trim().replace(" ", "");
            pass = edtPass.getText().toString();
            // The account is checked before the password, so with both empty only the account
            // warning shows.
            if (txtAccount.length() > 0 && pass.length() > 0) {
                CommonFunction.closeKB(UserLogin.this);
                // Without stored user data the operation layer is not ready, so only a warning
                // shows.
                if (DrupalUserData.hasData(op)) {
                    user = DrupalUserData.getData(op).getUserData();
                    if (user != null) {
                        // If the typed account matches the user already stored, request code 3 is
                        // sent with no progress dialog. Otherwise a full login is made with the
                        // typed credentials.
                        if (user.optString("name").equals(txtAccount)) {
                            
                            op.executeAction(new UserRequest(3));
                        } else {
                            diag = ProgressDialog.show(UserLogin.this, null, getString(R.string.account_auth) + "...", false, false);
                            op.executeAction(new UserRequest(txtAccount, pass));
                        }
                    } else {
                        diag = ProgressDialog.show(UserLogin.this, null, getString(R.string.account_auth) + "...", false, false);
                        op.executeAction(new UserRequest(txtAccount, pass));
                    }
                    
                } else {
                    ImageToast.makeWarring(UserLogin.this, getString(R.string.operationdata_unavailable));
                }
            }else if(txtAccount.length()==0){
            	ImageToast.makeWarring(UserLogin.this, getString(R.string.input_account_plz));
            }else if(pass.length()==0){
                ImageToast.makeWarring(UserLogin.this, getString(R.string.input_pass_plz));
            }
        }
    };

    /**
     * Sets up the views and the intent-driven modes, then registers as an excerpt. The login and
     * help buttons get their click handlers later, in setOperationData.
     */
    @Override
    protected void onCreate() {
        setContentView(R.layout.activity_login);
		getIntent().getBooleanExtra("return",false);
        // changePW and loginError change how Back behaves (see onBackPressed) and hide the back
        // arrow.
        changePW=getIntent().getBooleanExtra("changePW",false);
        loginError=getIntent().getBooleanExtra("loginError",false);
        remind_account=getIntent().getStringExtra("account");


        csActionBar = new CustomActionBar(getApplicationContext(), this);

        csActionBar.setTitle(getString(R.string.accountVerification));

        if (changePW) {
            csActionBar.getBackLayout().setVisibility(View.GONE);
        }
        if (loginError) {
            csActionBar.getBackLayout().setVisibility(View.GONE);
        }
        Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
        setSupportActionBar(actionbar);
        getSupportActionBar().setCustomView(csActionBar.getView());
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);//设置显示自定义的view
        
        loginImage=(ImageView)findViewById(R.id.loginImage);
        // Chooses the zh-CN or the default login artwork by locale.
        if(CommonFunction.getLocaleLanguage().equals("zh-CN")){
        	loginImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_login_view_icon_cn));
        }else{
        	loginImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_login_view_icon));
        }

        edtAccount = (CustomAutoCompleteTextView) findViewById(R.id.txtAccount);
        edtPass = (EditText) findViewById(R.id.txtPass);

        // A remembered account fills the field and moves focus to the password.
        if (remind_account != null && remind_account.length() > 0) {
            edtAccount.setText(remind_account);
            edtPass.requestFocus();
        }
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnForget = (TextView) findViewById(R.id.btnForget);
        btnForget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forget = (TextView) findViewById(R.id.forget);
        forget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forget.setOnClickListener(forgetPWListener);
        contact=(TextView)findViewById(R.id.contact);
        contact.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        contact.setOnClickListener(contactListener);
        question=(TextView)findViewById(R.id.question);
        question.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        question.setOnClickListener(questionListener);

        // Unless this is a password-change visit, the shared login state is reset before a new
        // login.
        if(!changePW)
            Singleton.reset();//重设account to unlogin
        
        // Shown once on entry when the caller reports a failed login; its close link only
        // dismisses it.
        if (loginError) {
            final Dialog dialog = new Dialog(this); 
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_login_fail);
            ((TextView) dialog.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        
        // Must run after the views exist: setOperationData uses btnLogin and btnForget, and skips
        // each one that is still null.
        Singleton.addExcerpt(this, this);
    }
    
    /**
     * Same support email as the help menu, plus a phone line. The device's own number is added
     * when TelephonyManager returns a non-empty one; otherwise only the label is written.
     */
    private View.OnClickListener contactListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			String version = "";
			try {
				version = getString(
						R.string.contact_version,
						getPackageManager().getPackageInfo(
								getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				version = getString(R.string.contact_version, "?");
			}
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			final String BR = "\n\n";

			final StringBuilder sb = new StringBuilder();
			sb.append(version);
			sb.append(BR)
			.append(getString(R.string.contact_sdk))
			.append(android.os.Build.VERSION.RELEASE)
			.append(BR)
			.append(getString(R.string.contact_device))
			.append(android.os.Build.MODEL)
			.append(""+"("+ Build.MANUFACTURER +")")
			.append(BR)
			.append(getString(R.string.contact_description))
			.append(BR);
			TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String mPhoneNumber = tMgr.getLine1Number();
			// getLine1Number can return null or an empty string, so both cases fall back to the
			// bare label.
			if(mPhoneNumber!=null && mPhoneNumber.length()>0)
				sb.append(getString(R.string.contact_phone)+mPhoneNumber);
			else
				sb.append(getString(R.string.contact_phone));
			sb.append(BR);
			
			// The whole body is URI-encoded so that line breaks and symbols survive inside the
			// mailto: URI.
			final String uriText = "mailto:" + Uri.encode("support@app.example") +
					"?subject=" +
					"&body=" + Uri.encode(sb.toString());
			Uri uri = Uri.parse(uriText);
			intent.setData(uri);
			try {
				startActivity(Intent.createChooser(intent,
						getString(R.string.contact_choose)));
			} catch (ActivityNotFoundException e) {
				ImageToast.makeNormal(getApplicationContext(), R.string.noApplicationCanDo);
			}
		}
    };
    /**
     * Opens GoToActivity with a title and the login Q&A address as the "gotoUri" extra.
     */
    private View.OnClickListener questionListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
			Intent gotoIntent = new Intent(UserLogin.this, GoToActivity.class);
			gotoIntent.putExtra("title", getString(R.string.question));
			gotoIntent.putExtra("gotoUri", getString(R.string.qa_login));
            startActivity(gotoIntent);
            overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}catch (ActivityNotFoundException e) {
				ImageToast.makeNormal(getApplicationContext(), R.string.noApplicationCanDo);
			}
		}
    };
    /**
     * Reset request from the separate forget link, using MyDialog. It sends the same {"search":
     * ...} body with UserRequest(6), and its progress text says loading instead of authenticating.
     */
    private View.OnClickListener forgetPWListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
	          MyDialog editDialog = new MyDialog(UserLogin.this);
	          editDialog.setTitle(getString(R.string.forget_title));
	          editDialog.setMessage(getString(R.string.forget_msg));
	          final EditText editText = new EditText(UserLogin.this);
	          //step1 
	          editText.setPadding(10, 0, 10, 0);
	          editText.setSingleLine(true);
	          //step2
	          editDialog.setView(editText);
	          
	          //step3 
	          final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	          imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	         
	          editDialog.setPositiveButton(getString(android.R.string.ok),new AlertDialog.OnClickListener() {
	              @Override
	              public void onClick(DialogInterface arg0, int arg1) {
	                	// As in the help menu, the untrimmed length decides, and a failed JSON put
	                	// sends null.
	                	if(editText.getText().toString().length()>0){
	                		if(getCurrentFocus()!=null)
						    	  imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	                	 JSONObject obj = new JSONObject();
	                	 try {
	       	    	         obj.put("search", editText.getText().toString().trim());
	       	    	        } catch (JSONException e) {
	       	    	         obj=null;
	       	    	      }
	                	 op.executeAction(new UserRequest(6,obj));
	                 	 diag = ProgressDialog.show(UserLogin.this, null, getString(R.string.loading) + "...", false, false);
	              	}else{
	              		ImageToast.makeNormal(getApplicationContext(), R.string.forget_empty);
	              		if(getCurrentFocus()!=null)
	              	      imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	              	}
	              }
	     });
	          editDialog.setNegativeButton(getString(android.R.string.cancel),new AlertDialog.OnClickListener() {
	              @Override
	              public void onClick(DialogInterface arg0, int arg1) {
	            	  if(getCurrentFocus()!=null)
	            		  imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	                }
	            });
	          editDialog.show();
	          
	          // Runs after show() so the buttons can be found. Any exception here is ignored, so a
	          // styling failure does not affect the dialog.
	          try{
	        	  editDialog.getButton(Dialog.BUTTON_POSITIVE).setBackgroundColor(Color.WHITE);
	        	  editDialog.getButton(Dialog.BUTTON_NEGATIVE).setBackgroundColor(Color.WHITE);
	          }catch(Exception e){
	          }
			
		}
    };
    /**
     * In change-password or login-error mode, leaving needs confirmation; otherwise the screen
     * simply closes with a slide-right animation.
     */
    @Override
    public void onBackPressed() {
        if(changePW || loginError){
        	new AlertDialog.Builder(UserLogin.this).setTitle(getString(R.string.exit_confirm_title)).setMessage(getString(R.string.exit_confirm_msg)).setNegativeButton(android.R.string.no, null)
    		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface arg0, int arg1) {
    		        	// The default back handling runs first, then the shared login state is
    		        	// reset.
    		        	UserLogin.super.onBackPressed();
    		        	Singleton.reset();
    		        }
    		   }).create().show();
        }else{
            finish();
            overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Removing the listeners while paused means no callback touches this screen's dialogs while it
     * is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        updateListeners(false);
    }

    /**
     * true adds all three listeners (accounts, user, family) to Singleton and false removes them;
     * onResume, onPause and setOperationData use this one switch.
     */
    private void updateListeners(boolean turnOn){
        if(turnOn){
            Singleton.addListener(this, accountsListener);
            Singleton.addListener(this, userListener);
            Singleton.addListener(this, familyListener);
        }else {
            Singleton.removeListener(this, accountsListener);
            Singleton.removeListener(this, userListener);
            Singleton.removeListener(this, familyListener);
        }
    }
	
    @Override
    protected void onResume() {
        super.onResume();
        updateListeners(true);
    }

    /**
     * Entry point from Singleton once operation data is available. It stores op and registers the
     * listeners. With user data present it wires the buttons and sends request 10; without it the
     * buttons stay unwired.
     */
    public void setOperationData(IOperationData data) {
        op = data;
        updateListeners(true);
        if (DrupalUserData.hasData(op)) {
            if (btnLogin != null)
                btnLogin.setOnClickListener(clickListener);
            if (btnForget != null){
                btnForget.setOnClickListener(forgetListener);
            }
            op.executeAction(new UserRequest(10));
        }
    }
    


    /**
     * Decides what a logged-in account may do from its "roles" object. Roles are scanned in key
     * order, and the first one that is Teacher/school agent, Student or parent ends the scan.
     * Student offers registration, parent continues the login, and every other case (including
     * Teacher) is refused. For example, roles {"2":"Teacher","5":"parent"} stop at Teacher and are
     * refused.
     */
    private void loginCheck() {
        try {
            JSONObject user = new JSONObject();

            boolean isStd = false, isParent = false;

            // With no user data, both flags stay false and the account is refused below.
            if (DrupalUserData.getData(op).getUserData() != null) {
                JSONObject roles = DrupalUserData.getData(op).getUserData().optJSONObject("roles");
                if (roles != null) {
                    Iterator<?> keys = roles.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // Teacher and school agent stop the scan without setting a flag, so they
                        // land in the refusal branch. Role values that match nothing let the scan
                        // go on to the next key.
                        if (roles.optString(key).equals("Teacher")
                            ||roles.optString(key).equals("school agent")) {
                            break;
                        } else if (roles.optString(key).equals("Student")) {
                            isStd = true;
                            break;
                        } else if (roles.optString(key).equals("parent")) {
                            isParent = true;
                            break;
                        }
                    }
                }
            }
            // The progress dialog is dismissed before any branch opens a dialog or starts a new
            // request.
            stopLoading();
            if (isStd) {
                AlertDialog dialog = new AlertDialog.Builder(UserLogin.this).create();
                dialog.setMessage(getString(R.string.login_stu_msg));
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.login_stu_no), new DialogInterface.OnClickListener() {

                    @Override
					public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(UserLogin.this, UserRegister.class);
                        // Hands the typed password to the registration screen under "stu_pass".
                        // Request code 1 is only checked indirectly, because onActivityResult acts
                        // on result code 106.
                        intent.putExtra("stu_pass", pass);
                        startActivityForResult(intent, 1);
                        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                    }

                });
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.login_stu_yes), new DialogInterface.OnClickListener() {

                    @Override
					public void onClick(DialogInterface arg0, int arg1) {
                        // The other choice clears both fields so that a different account can be
                        // entered.
                        edtAccount.setText("");
                        edtPass.setText("");
                        dialog.dismiss();
                    }
                });
                dialog.show();
                
            } else if (isParent) {              
                // A parent's user data is reloaded for txtAccount, and the account is then stored
                // locally.
                op.executeAction(new UserRequest(9,txtAccount));
                // The local record holds uid, the server's account name, the typed password,
                // local_name and school. The trailing true is passed with it to
                // SqliteAccountRequest.
                int uid = DrupalUserData.getData(op).getUserData().optInt("uid");
                user.put("uid", uid);
                user.put("account", DrupalUserData.getData(op).getUserData().optString("name"));
                user.put("pass", pass);
                user.put("local_name", DrupalUserData.getData(op).getUserData().optJSONObject("local_name"));
                user.put("school", DrupalUserData.getData(op).getUserData().optJSONObject("school"));
                // Stores the record under this uid, then sends a push-message check. The family
                // step continues from accountsListener.
                op.executeAction(new SqliteAccountRequest(uid, user, true));
                op.executeAction(new PushMsgcheckRequest(0));
            } else {
                // Any account that is neither student nor parent is warned and then sent request
                // 3.
                stopLoading();
                ImageToast.makeWarring(this, getString(R.string.login_false_identity));
                op.executeAction(new UserRequest(3));
            }
        } catch (JSONException e) {
        	// Only JSONObject.put in the parent branch can throw here; its message is shown as an
        	// error toast.
        	stopLoading();
        	ImageToast.makeError(this, e.getLocalizedMessage());
        }

    }


    /**
     * Reuses one AlertDialog whose single confirm button just closes it. If it is already showing,
     * the new message is dropped instead of replacing the visible one.
     */
    private void showDialog(String msg) {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(UserLogin.this).create();
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                }

            });
        }
        if (!dialog.isShowing()) {
            dialog.setMessage(msg);
            dialog.show();
        }
    }
    
    /**
     * Safe to call when nothing is loading: it does nothing if no progress dialog exists or if it
     * is already gone.
     */
    private void stopLoading() {        
        if (diag != null && diag.isShowing())
            diag.dismiss();
    }



    /**
     * 初始化下拉自动补全框    
     */
    private void initAutoTextview() {
        // The array gets one slot more than the list to hold the clear entry. For example, a list
        // ["a","b"] gives {"a","b",clear}, with length 3.
        JSONArray list = DrupalUserData.getData(op).getSuggestList();
        SUGGEST=null;
        if (list != null && list.length() > 0) {
            SUGGEST = new String[list.length()+1];
            for (int i = 0; i < list.length(); i++) {
                SUGGEST[i] = list.optString(i);
            }
            SUGGEST[list.length()]=getString(R.string.user_login_suggest_clear);
        }
        
        if (SUGGEST != null) {
            acSuggestAdapter = new ArrayAdapter<String>(UserLogin.this,R.layout.autocomplete_cell_item,R.id.txt_autoComplete_item,SUGGEST);                 
            edtAccount.setAdapter(acSuggestAdapter);
            // Fills the field with the last real suggestion: for length 3 that is index 1, "b",
            // the most recent account in the list.
            edtAccount.setText(SUGGEST[SUGGEST.length-2]);
            edtAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // last entry clears the suggestion list
                    if(position==SUGGEST.length-1){
                        // Picking the clear entry first puts its label into the field, so the text
                        // is emptied before asking to confirm. Confirming sends request 11.
                        edtAccount.setText("");
                        AlertDialog.Builder dialog = new AlertDialog.Builder(UserLogin.this);
                        dialog.setTitle(getString(R.string.questionnaire_Hint));
                        dialog.setMessage(R.string.user_login_suggest_hint);
                        dialog.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                    op.executeAction(new UserRequest(11));
                                    dialog.dismiss();
                            }
                        });
                        dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
							public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
                
            });
            
            // setText with an adapter attached can open the drop-down on its own; this closes it,
            // and it opens again only when the field is tapped.
            edtAccount.dismissDropDown();
            edtAccount.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    edtAccount.showDropDown();
                }
                
            });
        }else {
            // With no suggestions, the adapter is removed so old entries stop appearing.
            edtAccount.setAdapter(null);
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 106, the success code set before the main tabs open, is passed up and
		// ends this screen. Every other result leaves it open.
		switch (resultCode) {
        case 106:
            setResult(106);
            finish();
            break;

        default:
            break;
        }
	}
}
