/*
 * Runs the parent sign-up form. It collects an e-mail account, a password of letters and digits, a
 * display name and a family identity, checks them, asks the user to confirm, and then sends a
 * registration UserRequest through the shared IOperationData. Text watchers keep acPass and pwPass
 * current while the user types, and checkRegisterInfo reads those flags on submit. The rest of the
 * flow is driven by Singleton listeners: userListener reacts to login, bonus, error and app-update
 * events, and checkLogin stores the account only when the user data has a "parent" role, after
 * which accountsListener opens MainTabActivity. A screenshot of the window is saved before
 * leaving, and its file path is passed to the next screen.
 */
package dli.app.wowbwow;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import dli.actor.push.msg.PushMsgcheckRequest;
import dli.actor.user.SqliteAccountRequest;
import dli.actor.user.UserRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CapturePhotoUtils;
import dli.app.tool.CustomActionBar;
import dli.app.tool.CustomAutoCompleteTextView;
import dli.app.view.notify.Alert;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.extend.MyDialog;
import dli.controller.IExcerpt;
import dli.model.AccountsData;
import dli.model.DrupalUserData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// ! Parent register page
public class UserRegister extends BaseActivity implements IExcerpt{
	/**
	 * Set by setOperationData. Every request goes through it, so any handler that calls op assumes
	 * it has already been delivered.
	 */
	private IOperationData op;

	// ! Form
	private CustomAutoCompleteTextView edtAC;
	private ArrayAdapter<String> ac_adapter;
	private EditText edtPass, edtName;
	private TextView txtTermsOfService, txtIdentity;
    private TextView titId,titName,titPw,titAc;
	private RelativeLayout identityLayer;
	private ToggleButton tbAgree;

	/**
	 * User JSON taken from DrupalUserData when setOperationData finds existing data.
	 */
	private JSONObject user;
	// ! Variables
	private String account, passWord, userName, identity,imagePath;
	private int _uid;
	
	/**
	 * acPass and pwPass are kept current by EditTextWatcher on every edit. namePass is only
	 * computed inside checkRegisterInfo.
	 */
	private boolean acPass, pwPass, namePass;
	/**
	 * Progress dialog for the registration. It stays null until the user confirms, which is why
	 * stopLoading tests for null.
	 */
	private ProgressDialog diag;
	/**
	 * Bonus dialog built in getBonus and shown later from onAccountInUse.
	 */
	private  MyDialog taskDialog;
	// ! Modify status
	private final int EDIT_ACCOUNT = 0, EDIT_PASSWORD = 2, EDIT_NAME = 3;
	/**
	 * Sent to MainTabActivity as stu_ac and stu_pass only when both are non-empty. _pass comes
	 * from the launching intent and _account from existing user data.
	 */
	private String _account = "", _pass = "";
	/**
	 * Set once getBonus runs. It switches onAccountInUse from navigating straight away to showing
	 * taskDialog.
	 */
	private boolean hasExtra = false;
	/**
	 * Result of the last emoji check. checkName and editIdentity share it, so whichever of them
	 * last ran the check decides the message checkRegisterInfo shows.
	 */
	private boolean hasEmoji = false;
	private boolean isTaskShot = false;

	@Override
	protected void onCreate() {

		setContentView(R.layout.activity_parent_register);

		CustomActionBar csActionBar = new CustomActionBar(
				getApplicationContext(), this);
		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);

		// Titles longer than 10 characters go through setTitle, shorter ones through setWebTitle.
		String title = getString(R.string.create_title);
		if (title.length() > 10) {
			csActionBar.setTitle(title);
		} else {
			csActionBar.setWebTitle(title);
		}
		csActionBar.setStr(R.string.create_submit);

		// The submit action hides the keyboard and then validates the whole form.
		csActionBar.getStr().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeKB();
				checkRegisterInfo();
			}
		});

		// When the activity starts without extras, getExtras() returns null and the exception is
		// swallowed, so identity stays null.
		try {
			identity = getIntent().getExtras().getString("identity");
		} catch (Exception e) {
		}

		// If extras exist but have no stu_pass, getString returns null and replaces the ""
		// default. That is why the check before Singleton.reset tests for null as well as length.
		try {
			_pass = getIntent().getExtras().getString("stu_pass");
		} catch (Exception e) {
		}

		identityLayer = (RelativeLayout) findViewById(R.id.identityLayer);
		txtTermsOfService = (TextView) findViewById(R.id.txtTermsOfService);
		txtIdentity = (TextView) findViewById(R.id.txtIdentity);
		if (identity != null && identity.length() > 0) {
			txtIdentity.setText(identity);
		}
		edtAC = (CustomAutoCompleteTextView) findViewById(R.id.txtAccount);

		// Collect the device account names that look like e-mail addresses, without duplicates, to
		// use as autocomplete suggestions.
		Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(getApplicationContext())
				.getAccounts();
		String[] acArray = new String[1];
		int pos = 0;

		for (Account ac : accounts) {
			if (emailPattern.matcher(ac.name).matches()) {
				String possibleName = ac.name;
				boolean isDup = false;
				// Linear scan over the entries added so far; null slots are skipped.
				for (int j = 0; j < acArray.length; j++) {
					if (acArray[j] != null && acArray[j].equals(possibleName)) isDup = true;
				}
				if (!isDup) {
					if(pos >= acArray.length){
						String[] newArray = new String[pos+1];
						System.arraycopy(acArray, 0, newArray, 0, acArray.length);
						acArray = newArray;
					}
					acArray[pos] = possibleName;
					pos++;
				}
			}
		}

		//! Create a listener for account EditText
		edtAC.addTextChangedListener(new EditTextWatcher(EDIT_ACCOUNT));

		// Once pos > 0 the array length equals pos, because the array grows only when a name is
		// stored. The adapter therefore never gets a null entry.
		if (acArray.length > 0 && pos>0 ) {			
			ac_adapter = new ArrayAdapter<String>(this, R.layout.autocomplete_cell_item, R.id.txt_autoComplete_item, acArray);
			// offer the device's e-mail accounts as suggestions
			edtAC.setAdapter(ac_adapter);
			edtAC.setText(acArray[0]);

			// Hide the list that setText may open; tapping the field shows it again.
			edtAC.dismissDropDown();
			edtAC.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edtAC.showDropDown();
				}
			});

		}

		//! PassWord EditText
		edtPass = (EditText) findViewById(R.id.txtPass);
		edtPass.addTextChangedListener(new EditTextWatcher(EDIT_PASSWORD));

		//! UserName EditText
		edtName = (EditText) findViewById(R.id.txtName);
		edtName.addTextChangedListener(new EditTextWatcher(EDIT_NAME));

		//! ToolBar - Agree Terms Of Service
		tbAgree = (ToggleButton) findViewById(R.id.tbAgree);
		tbAgree.setChecked(true);
		// ! Set terms of service TextView
		String term1 = getString(R.string.create_term_1) + "\u00a0\u00a0\u00a0";
		String term2 = getString(R.string.create_term_2);
		String term3 = "\n" + getString(R.string.create_term_3);
		int total = term1.length() + term2.length() + term3.length();
		SpannableString ss = new SpannableString(term1 + term2 + term3);
		ss.setSpan(new URLSpan(getString(R.string.serviceTermUrl)),
				term1.length(), total - term3.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.rgb(0, 175, 240)),
				term1.length(), total - term3.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.rgb(114, 110, 107)), 0,
				term1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.rgb(114, 110, 107)),
				total - term3.length(), total, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtTermsOfService.setText(ss);
		// A tap anywhere on the text opens the terms URL in GoToActivity, with a title extra.
		txtTermsOfService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserRegister.this, GoToActivity.class);

				intent.putExtra("gotoUri",getString(R.string.serviceTermUrl));
				intent.putExtra("title", getString(R.string.terms_of_service));
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		titId = (TextView)findViewById(R.id.titIdentity);
		titName = (TextView)findViewById(R.id.titName);
		titPw = (TextView)findViewById(R.id.titPass);
		titAc = (TextView)findViewById(R.id.titAccount);
		initTitleAndEdit();

		identityLayer.setOnClickListener(new View.OnClickListener() {
			// The identity list is loaded once, when the listener is created. Picking the entry
			// equal to index 6 opens a free-text editor; any other entry is copied into
			// txtIdentity.
			String[] identitys = getResources().getStringArray(
					R.array.family_identity);

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(UserRegister.this)
						.setTitle(getString(R.string.create_id_choose))
						.setItems(identitys,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (identitys[which]
												.equals(identitys[6])) { // 其他
											editIdentity();
										} else {
											txtIdentity
													.setText(identitys[which]);
										}
									}
								}).create().show();
			}
		});

		// Reset the singleton unless a password was passed in
		if (_pass != null && _pass.length() > 0) {

		} else {
			Singleton.reset();
		}
        // Registers this activity with Singleton as an IExcerpt; setOperationData below is the
        // IExcerpt callback that hands over op.
        Singleton.addExcerpt(this, this);
	}

	@Override
	public void setOperationData(IOperationData data) {
		op = data;
		// Attaching the listeners here as well as in onResume lets events reach the handlers as
		// soon as op is set.
		updateListeners(true);

		// If user data already exists, keep its uid and name and send UserRequest(3).
		if(DrupalUserData.hasData(op)) {
			user = DrupalUserData.getData(op).getUserData();
			if (user != null) {
				_uid = DrupalUserData.getData(op).getUid();
				_account = user.optString("name");
				op.executeAction(new UserRequest(3));
			}
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause and onResume together keep both Singleton listeners attached only while the
		// activity is in the foreground.
		updateListeners(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		closeKB();
		updateListeners(true);
	}

	/**
	 * Adds or removes both listeners together: true adds them, false removes them.
	 */
	private void updateListeners(boolean turnOn) {
		if( turnOn ) {
			Singleton.addListener(this, accountsListener);
			Singleton.addListener(this, userListener);
		}
		else {
			Singleton.removeListener(this, accountsListener);
			Singleton.removeListener(this, userListener);
		}
	}
	
	// ! Handler for DrupalUserData.UserListener
	private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {

		@Override
		public void onUserLogin(boolean login) {
			// After a successful login, capture the screen, send UserRequest(9) with the account,
			// then check the role and store the account.
			if (login) {
                takeScreenshot();
				op.executeAction(new UserRequest(9,account));
				checkLogin();
			}
		}

		@Override
		public void onUserError(String msg) {
			// Any server error closes the progress dialog and shows the message.
			stopLoading();
			Alert.show(UserRegister.this, msg);
		}

		@Override
		public void getBonus(final String bonus, String round, String state,
				String total, String title) {
			// Marks that a bonus arrived and stores the total. The dialog is built only when state
			// is "2", and it is shown later by onAccountInUse, not here.
			hasExtra = true;
			UserBonusData.getData(op).setBonus(total);;
			if( state.equals("2") ){
					taskDialog = new MyDialog(UserRegister.this);
					String msg = String.format(getString(R.string.extra_finish),
							title)
							+ "\n"
							+ String.format(getResources().getString(
									R.string.extra_bonus), bonus);
					taskDialog.setMessage(msg);
					taskDialog.setButton(
							DialogInterface.BUTTON_NEGATIVE,
							getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										int which) {
									// The button repeats the navigation in onAccountInUse:
									// screenshot, UserRequest(9), then MainTabActivity with
									// imagePath, the student credentials and showBonus, using
									// NEW_TASK and CLEAR_TOP and setting result 106.
									takeScreenshot();
									op.executeAction(new UserRequest(9,account));
									Intent intent = new Intent();
									intent.setClass(UserRegister.this,MainTabActivity.class);
									if(imagePath !=null && imagePath.length()>0) intent.putExtra("imagePath",imagePath);
									if (_account.length() > 0
											&& _pass.length() > 0) {
										intent.putExtra("stu_ac", _account);
										intent.putExtra("stu_pass", _pass);
									}
									intent.putExtra("showBonus",DrupalUserData.getData(op).showBonus());
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									UserRegister.this.setResult(106);
									finish();
								}
							});
					taskDialog.setCancelable(false);
			}
		}

        @Override
        public void appUpdate(int app_update) {
            stopLoading();
            // 0 goes straight on to checkLogin. 1 offers an optional update whose cancel button
            // also continues to checkLogin. 2 hides cancel, so the non-cancelable dialog leaves
            // only the update button. Any other value shows the dialog with its layout text and
            // buttons unchanged.
            if(app_update==0){
                checkLogin();
            }else {
                // an update is available or required
                final Dialog dialog = new Dialog(UserRegister.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_app_update);
                if(app_update==1){
                    ((TextView)dialog.findViewById(R.id.update_content)).setText(getString(R.string.app_can_update));
                    ((Button)dialog.findViewById(R.id.update_id_cancel)).setVisibility(View.VISIBLE);
                }else if(app_update==2){
                    ((TextView)dialog.findViewById(R.id.update_content)).setText(getString(R.string.app_need_update));
                    ((Button)dialog.findViewById(R.id.update_id_cancel)).setVisibility(View.GONE);
                }
                ((Button)dialog.findViewById(R.id.update_id_cancel)).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        checkLogin();
                        dialog.dismiss();
                    }
                });
                ((Button)dialog.findViewById(R.id.update_id_ok)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // For the zh-CN locale only the store link is tried. Elsewhere the market
                        // link is tried first, with the store link as fallback. If no app handles
                        // the chosen link, a toast is shown instead.
                        if(CommonFunction.getLocaleLanguage().equals("zh-CN")){
                            try {
                                Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.wowbwow_store)));
                                startActivity(Intent.createChooser(downloadIntent, getString(R.string.app_update_choose)));
                            } catch (ActivityNotFoundException e) {
                                ImageToast.makeNormal(getApplicationContext(),R.string.noApplicationCanDo);
                            }
                        }else {
                            try {
                                Uri uri = Uri.parse(getResources().getString(R.string.market));
                                Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(Intent.createChooser(mIntent,getString(R.string.app_update_choose)));
                            } catch (ActivityNotFoundException e) {
                                try {
                                    Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.wowbwow_store)));
                                    startActivity(Intent.createChooser(downloadIntent, getString(R.string.app_update_choose)));
                                } catch (ActivityNotFoundException e2) {
                                    ImageToast.makeNormal(getApplicationContext(),R.string.noApplicationCanDo);
                                }
                            }
                        }
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                });
                // Not cancelable, so the user must press one of the buttons.
                dialog.setCancelable(false);
                dialog.show();
            }
        }
	};

	private AccountsData.AccountsListener accountsListener = new AccountsData.AccountsListener() {

		@Override
		public void onAccountsLoad() {
            // Loading accounts only closes the progress dialog here.
            stopLoading();

		}

		@Override
		public void onAccountInUse(int uid) {

            // With a bonus pending, navigation waits for the taskDialog button. If getBonus ran
            // without building a dialog, nothing happens here. Without a bonus, the else branch
            // goes straight to MainTabActivity.
            if (hasExtra) {
                if (taskDialog!= null)
                    taskDialog.show();

            } else {
            	takeScreenshot();
                op.executeAction(new UserRequest(9,account));
                Intent intent = new Intent();
                intent.setClass(UserRegister.this, MainTabActivity.class);
                intent.putExtra("showBonus",DrupalUserData.getData(op).showBonus());
                if(imagePath !=null && imagePath.length()>0) intent.putExtra("imagePath",imagePath);
                if (_account.length() > 0 && _pass.length() > 0) {
                    intent.putExtra("stu_ac", _account);
                    intent.putExtra("stu_pass", _pass);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                UserRegister.this.setResult(106);
                finish();
            }
		}
	};

	/**
	 * Scans the roles object for any value equal to "parent", for example
	 * {"2":"authenticated","5":"parent"}. Only then does it build an account record and send
	 * SqliteAccountRequest and PushMsgcheckRequest. Otherwise it warns about the wrong identity
	 * and stops loading. The local user hides the field of the same name.
	 */
	private void checkLogin() {
		try {
			JSONObject user = new JSONObject();
			boolean isParent = false;
			if (DrupalUserData.getData(op).getUserData() != null) {
				JSONObject roles = DrupalUserData.getData(op).getUserData().optJSONObject("roles");
				if (roles != null) {
					Iterator<?> keys = roles.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						if ( roles.optString(key).equals("parent") ){
							isParent = true;
							break;
							}
					}
				}
			}

			if( isParent ){
				int uid = DrupalUserData.getData(op).getUid();
				// The record holds the uid, account name, typed password, local_name and school.
				// optJSONObject gives null for a missing object.
				user.put("uid",uid);
				user.put("account", DrupalUserData.getData(op).getUserData().optString("name"));
				user.put("pass", passWord);
				user.put("local_name", DrupalUserData.getData(op).getUserData().optJSONObject("local_name"));
				user.put("school",	DrupalUserData.getData(op).getUserData().optJSONObject("school"));

				op.executeAction(new SqliteAccountRequest(uid,user,true));
				op.executeAction(new PushMsgcheckRequest(0));
			}
			else {
				ImageToast.makeWarring(UserRegister.this,getString(R.string.login_false_identity));
				stopLoading();
			}
		}
		catch (JSONException e) {
			// put can throw JSONException. On that failure the push check is still sent and
			// loading ends.
			ImageToast.makeError(UserRegister.this,e.getLocalizedMessage());
			op.executeAction(new PushMsgcheckRequest(0));
			stopLoading();
		}
	}

	// ! check E-mail
	private boolean checkMail() {
		// Also stores the trimmed text in account, so every keystroke refreshes that field.
		account = edtAC.getText().toString().trim();

		Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS;
        return  emailPattern.matcher(account).matches();
	}

	public static boolean isCNMobileNO(String mobiles) {
		// Accepts 11-digit numbers that start with 13x, 15x except 154, or 180 and 185 to 189. For
		// example, "13812345678" matches but "15412345678" does not.
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	// TW mobile number
	public static boolean isTWMobileNO(String mobiles) {
		// matches() needs the whole string, so only exactly ten digits starting with 09 pass, for
		// example "0912345678".
		Pattern p = Pattern.compile("[0][9][0-9]{8}");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	private boolean checkPassWord() {
		// Only the length is checked here, at least 4 after trimming. The password watcher below
		// controls which characters remain.
		passWord = edtPass.getText().toString().trim();
		return (passWord.length() >= 4) ? true : false;
	}

	private boolean checkName() {
		// The name must be non-empty after trimming and contain no emoji. Running the check also
		// sets hasEmoji, which picks the message in checkRegisterInfo.
		userName = edtName.getText().toString().trim();
		if (userName.length() > 0) {
			//檢查用戶是否使用emoji
			CommonFunction.filterEmoji(userName);
			hasEmoji = CommonFunction.isHasEmoji();
			if(hasEmoji == false)
			return true;
		}
		return false;
	}

	// ! Check all texts
	private void checkRegisterInfo() {

		// All fields are read again, but acPass and pwPass are not recomputed here; they come from
		// the watchers.
		account = edtAC.getText().toString().trim();
		passWord = edtPass.getText().toString().trim();
		userName = edtName.getText().toString().trim();
		namePass = checkName();
		identity = txtIdentity.getText().toString().trim();

		MyDialog dialog = new MyDialog(this);
		String messeage = "";
		// Success needs the checkbox, all three flags and a non-empty identity. Otherwise, when
		// every field has text, the first failing rule picks the message, in the order account,
		// password, emoji, name, terms. If any field is empty, only the empty-field message is
		// shown.
		if (tbAgree.isChecked() && acPass && pwPass && namePass
				&& (identity.length() > 0)) {
			confirm();
		} else {
			if (account.length() > 0 && passWord.length() > 0
					&& userName.length() > 0 && identity.length() > 0) {
				if (!acPass) {
					messeage = getString(R.string.create_ac_error);
				} else if (!pwPass) {
					messeage = getString(R.string.create_pw_error);
				} else if (hasEmoji == true) {
					messeage = getString(R.string.create_title_name)+ "  "+getString(R.string.hasEmoji)+" !";
				} else if (!namePass) {
					messeage = getString(R.string.create_name_plz);
				} else if (!tbAgree.isChecked()) {
					messeage = getString(R.string.check_terms_of_service);
				} else {
					messeage = getString(R.string.create_error);
				}
			} else {
				messeage = getString(R.string.create_some_empty);
			}
		}

		// The message is empty only on the confirm path, so no alert appears then.
		if (messeage.length() > 0) {
			// Alert show
			dialog.setMessage(messeage);
			dialog.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	// ! Let the user confirm the entered data before registering
	private void confirm() {

		MyDialog confirm = new MyDialog(this);
		// The summary lists account, password, name and identity, one per line.
		String s1 = getString(R.string.create_confirm_ac) + account + "\n", s2 = getString(R.string.create_confirm_pw)
				+ passWord + "\n", s3 = getString(R.string.create_confirm_name)
				+ userName + "\n", s4 = getString(R.string.create_confirm_id)
				+ identity + "\n";
		confirm.setMessage(s1 + s2 + s3 + s4);

		//! On "确定" List
		confirm.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						String mail = "";

						// The account is sent as mail only when it is an e-mail address; otherwise
						// mail stays empty.
						if ( android.util.Patterns.EMAIL_ADDRESS.matcher(account).matches() ) {
							mail = account;
						}

						// This dialog cannot be cancelled. It stays open until stopLoading runs
						// after an error, an app-update event, an accounts load or a failed role
						// check.
						diag = ProgressDialog.show(UserRegister.this, null,
				        		getString(R.string.account_auth) + "...",
				                false,
				                false);
						// Registration request with the "parent" role. Its results arrive through
						// userListener and accountsListener.
						op.executeAction(new UserRequest(account, passWord, passWord,
								mail, userName, identity, true, "parent", true));
					}
				});

		//! On "修改" List
		confirm.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.create_edit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Edit
			}
		});

		confirm.show();
	}

	private void editIdentity() {
		// Free-text identity editor. OK rejects empty text with a toast, rejects emoji with an
		// alert, and otherwise sets txtIdentity; cancel only hides the keyboard.
		final MyDialog editDialog = new MyDialog(this);
		final EditText editText = new EditText(this);
		editDialog.setView(editText);
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		editDialog.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						closeKB();
						if (editText.getText().toString().trim().length() > 0) {
							//檢查用戶是否使用emoji
							CommonFunction.filterEmoji(editText.getText().toString().trim());
							hasEmoji = CommonFunction.isHasEmoji();
							if(hasEmoji == false)
							txtIdentity.setText(editText.getText().toString());
							else
							{
									final MyDialog dialog = new MyDialog(UserRegister.this);
									dialog.setMessage(getString(R.string.create_title_id)+ "  "+getString(R.string.hasEmoji)+" !");
									dialog.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) 
										{
													dialog.dismiss();
													closeKB();
										}
									});
									dialog.setCancelable(false);
									dialog.show();
							}
						} else {
							// 輸入為空
							ImageToast.makeNormal(getApplicationContext(),R.string.edit_identity_empty);
						}
					}
				});
		editDialog.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						closeKB();
					}
				});
		editDialog.show();
	}

	// ! Edit Text Changed Listener
	private class EditTextWatcher implements TextWatcher {

		/**
		 * Selects which field this watcher checks: EDIT_ACCOUNT, EDIT_PASSWORD or EDIT_NAME.
		 */
		private int actionType = 0;

		/** 0:Mail 2:Password 3:Name */
		public EditTextWatcher(int actionType) {
			this.actionType = actionType;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			if (actionType == 0) {
				acPass = checkMail();
			}
			if (actionType == 2) {
				pwPass = checkPassWord();
			}
			// The name has no live check; it is only checked on submit.
			if (actionType == 3) {
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// passwords keep only ASCII letters and digits
			if (actionType == 2) {
				// Deleting from s inside afterTextChanged calls the watchers again for the shorter
				// text. Any exception is swallowed.
				try {
					// Example: in "ab#1", '#' (0x23) is below 0x30, so it is deleted and "ab1"
					// remains.
					char[] af = s.toString().toCharArray();
					for(int i = 0; i < af.length; i++){
						int mid = af[i];
						if ((mid < 0x30 || mid > 0x39) && 
							(mid < 0x41 || mid > 0x5A) && 
							(mid < 0x61 || mid > 0x7A)) {
							s.delete(i, i + 1);
						}
					}
				}
				catch(Exception e) { }
			}
		}
	}

	/**
	 * Does nothing if the progress dialog was never created or is already closed.
	 */
	private void stopLoading() {
		if ( diag != null && diag.isShowing() )
			diag.dismiss();
	}

	/**
	 * Each label gets its text plus " *", and only the star is red. A 5-character label gets a red
	 * span from 5 to 7. All four labels reuse titAc's typeface in bold.
	 */
	private void initTitleAndEdit(){
		titAc.setTypeface(titAc.getTypeface(), Typeface.BOLD);
		String str1 = getString(R.string.create_title_mail);
		String star = " *";
		int total = str1.length() + star.length();
		SpannableString ss = new SpannableString(str1 + star);
		ss.setSpan(new ForegroundColorSpan(Color.RED), str1.length(),total,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		titAc.setText(ss);

		titPw.setTypeface(titAc.getTypeface(), Typeface.BOLD);
		str1 = getString(R.string.create_title_pw);
		total = str1.length() + star.length();
		SpannableString ss1 = new SpannableString(str1 + star);
		ss1.setSpan(new ForegroundColorSpan(Color.RED), str1.length(),total,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		titPw.setText(ss1);

		titName.setTypeface(titAc.getTypeface(), Typeface.BOLD);
		str1 = getString(R.string.create_title_name);
		total = str1.length() + star.length();
		SpannableString ss2 = new SpannableString(str1 + star);
		ss2.setSpan(new ForegroundColorSpan(Color.RED), str1.length(),total,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		titName.setText(ss2);

		titId.setTypeface(titAc.getTypeface(), Typeface.BOLD);
		str1 = getString(R.string.create_title_id);
		total = str1.length() + star.length();
		SpannableString ss3 = new SpannableString(str1 + star);
		ss3.setSpan(new ForegroundColorSpan(Color.RED), str1.length(),total,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		titId.setText(ss3);

		txtIdentity.setHintTextColor(Color.rgb(184, 184, 184));
		edtPass.setHintTextColor(Color.rgb(184, 184, 184));
		edtName.setHintTextColor(Color.rgb(184, 184, 184));
		edtAC.setHintTextColor(Color.rgb(184, 184, 184));
	}

	/**
	 * Does nothing when no view has focus, because there is no window token to use.
	 */
	private void closeKB(){
		if (getCurrentFocus() != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Draws the window's root view into a bitmap, saves it through CapturePhotoUtils and recycles
	 * it. When the save returns a URI, the file path goes into imagePath for the MainTabActivity
	 * intent. Any Throwable is printed and ignored, so a failed capture leaves imagePath as it
	 * was.
	 */
	private synchronized void takeScreenshot() {
		Date now = new Date();
		android.text.format.DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
		try {
			View v1 = getWindow().getDecorView().getRootView();
			v1.setDrawingCacheEnabled(true);
			Bitmap bitmap = getMagicDrawingCache(v1);
			v1.setDrawingCacheEnabled(false);
			if(bitmap!=null)
			{
				String url = CapturePhotoUtils.insertImage(getContentResolver(),bitmap, "WowBwow", "user");
				if(!bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
				}
				if( url!=null ) {
					imagePath = CapturePhotoUtils.getRealPathFromURI(
							getApplicationContext(), Uri.parse(url));
					isTaskShot = true;
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new RGB_565 bitmap of the view's current size with the view drawn onto it, or null
	 * for a null view. A view that has not been laid out has zero size, and createBitmap then
	 * throws, which takeScreenshot catches.
	 */
	public Bitmap getMagicDrawingCache(View v) {

		if (v == null) {
			return null;
		}
		int viewWidth = v.getWidth();
		int viewHeight = v.getHeight();
		Bitmap temp = Bitmap.createBitmap(viewWidth, viewHeight,
				Bitmap.Config.RGB_565);
		Canvas c = new Canvas(temp);
		v.draw(c);
		return temp;
	}
}
