/*
 * Collects a recipient's name, phone, e-mail, region and street address for redeeming a bonus-shop
 * product, validates them, and sends the exchange request through the operation data. Fields are
 * prefilled from the logged-in user's profile and first saved address. As the user edits, text
 * watchers and region spinners keep three JSON objects current: contact for the request, adObject
 * for the structured address, and userProfileObject for an optional profile update. Tapping the
 * confirm button runs canExchange, which also writes the final address string into contact, so
 * validation must come before sending. When "save profile" is checked, the profile update goes
 * first and the exchange is sent from the user listener after the user data reloads; the exchange
 * listener then adjusts the local bonus and shows the result dialog.
 */
package dli.app.exchange;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import dli.actor.exchange.ExchangeRequest;
import dli.actor.user.UserRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.R;
import dli.app.wowbwow.adapter.AddressAdapter;
import dli.app.wowbwow.extend.AddressData;
import dli.app.wowbwow.extend.AddressSqliteHelper;
import dli.app.wowbwow.extend.MyDialog;
import dli.app.wowbwow.extend.WowbWowFunction;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.DrupalUserData;
import dli.model.bonus.ExchangeData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeInfoActivity extends BaseActivity implements IExcerpt {
	/**
	 * adObject holds the address being edited (aid, region_lv1 to region_lv3, address), originAD
	 * the user's first saved address, contact the payload attached to the exchange request, and
	 * user the loaded profile.
	 */
	private JSONObject adObject, originAD, contact, user;
	private CustomActionBar csActionBar;
	private IOperationData op;
	/**
	 * pid identifies the product for the request and the analytics event; pos is its index in the
	 * exchange list, -1 when the intent carries no "position".
	 */
	private int pid, pos;

	private TextView productTitle, limitTitle, nameTitle, phoneTitle, mailTitle, addressTitle, remarkTitle;
	private EditText edtName, edtPhone, edtMail, edtAddress, edtRemark;
	private TextView edtProduct, edtLimit, cancel, exchange;
	private Spinner tw1, tw2, cn1, cn2, cn3;
	private AddressAdapter tw_1, tw_2, cn_1, cn_2, cn_3;
	private LinearLayout cnChoose, twChoose;
	private CheckBox saveProfile;

	/**
	 * Results of the last canExchange run. hasEmoji is set by whichever text watcher ran most
	 * recently, isTw records which region picker is active, and exchangePending marks an exchange
	 * waiting for the profile save to reload the user data.
	 */
	private boolean namePass, mailPass, phonePass, addressPass;
	private boolean hasEmoji, isTw, exchangePending;
	private JSONObject userProfileObject,product;
	/**
	 * Trimmed field values cached by the check methods each time they run.
	 */
	private String name, mail, phone, address;

	
	@Override
	protected void onCreate() {
		setContentView(R.layout.activity_exchange_info);
		csActionBar = new CustomActionBar(getApplicationContext(), this);
		csActionBar.setTitle(getString(R.string.exchange_fill_title));
		// The toolbar is installed as the support action bar first, because getSupportActionBar
		// returns it for the custom view and display options.
		Toolbar actionbar= (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// The intent must carry extras. A missing pid reads as 0 and a missing position as -1,
		// which later makes the product lookup fall back to the exchange detail.
		pid = getIntent().getExtras().getInt("pid");
		pos = getIntent().getExtras().getInt("position", -1);
		initUnit();
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		exchange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// canExchange shows its own error or emoji dialog when it fails, so nothing else
				// happens here on false.
				if (canExchange()) {
					MyDialog dialog = new MyDialog(ExchangeInfoActivity.this);
					dialog.setTitle(getString(R.string.exchange_messeage));
					dialog.setMessage(getString(R.string.exchange_confirm));
					dialog.setButton(Dialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// With the box checked, only the profile request is sent here.
							// exchangePending tells userListener.onUserLoad to send the exchange
							// once the updated user data has loaded.
							if(saveProfile.isChecked()) {
								exchangePending = true;
								op.executeAction(new UserRequest(userProfileObject));
							} else {
								// This is the same request that onUserLoad builds. contact already
								// holds the address string that checkAddress wrote during
								// canExchange.
								ExchangeRequest request = new ExchangeRequest(2, pid, 98);
								request.setContact(contact);
								op.executeAction(request);
							}
						}
					});
					dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} 

			}
		});
		// contact must exist before the watchers write into it; the setText calls in
		// setOperationData fire those watchers.
		contact = new JSONObject();
		Singleton.addExcerpt(this, this);
	}

	/**
	 * Receives the shared operation data, registers listeners, prefills the form, picks the
	 * product and builds the region spinners for one of two layouts. adObject is recreated here,
	 * so it then holds only what is copied from the saved address.
	 */
	@Override
	public void setOperationData(IOperationData op) {
		this.op = op;
		updateListener(true);
	    user = DrupalUserData.getData(op).getUserData();
	    adObject = new JSONObject();
	    // When no user data is loaded, the fields and adObject start empty and the user must fill
	    // everything in.
	    if(user != null) {
		    RTILog.t(TAG, user.toString());
		    edtName.setText(user.optString("realname"));
		    // The mobile number is read only when both the phones object and its mobile entry
		    // exist; otherwise the phone field is left untouched.
		    if(user.optJSONObject("phones") != null && user.optJSONObject("phones").has("mobile")) {
		        edtPhone.setText(user.optJSONObject("phones").optString("mobile"));
		    } 
		    edtMail.setText(user.optString("mail"));
		    
		    // Only the first saved address is used. Each key is copied only if present, so a
		    // partial saved address leaves the missing levels absent, and checkAddress rejects it
		    // until the user picks them.
		    if(user.has("address")) {
		    	originAD = user.optJSONArray("address").optJSONObject(0);
		        if(originAD != null) {
		            try {
		                if(originAD.has("aid")) {
		                    adObject.put("aid", originAD.optString("aid"));
		                }
		                if(originAD.has("region_lv1")) {
		                    adObject.put("region_lv1", originAD.optString("region_lv1"));
		                }
		                if(originAD.has("region_lv2")) {
		                    adObject.put("region_lv2", originAD.optString("region_lv2"));
		                }
		                if(originAD.has("region_lv3")) {
		                    adObject.put("region_lv3", originAD.optString("region_lv3"));
		                }
		                if(originAD.has("address")) {
		                    adObject.put("address", originAD.optString("address"));
		                    // Setting the text also fires the address watcher, which writes the
		                    // same value into adObject again.
		                    edtAddress.setText(originAD.optString("address"));
		                }
		            } catch(JSONException e) {
		                e.printStackTrace();
		            }
		        }
		    }
	    }
	    // optJSONObject returns null for an out-of-range index, so a pos of -1 falls back to the
	    // single product held as the exchange detail. The limit label shows the unlimited text in
	    // both branches.
	    product = ExchangeData.getData(op).getExchangeList().optJSONObject(pos);
	    if(product != null) {
	    	edtProduct.setText(product.optString("title"));
	    	edtLimit.setText(getString(R.string.exchange_unlimited));
	    } else {
	    	product = ExchangeData.getData(op).getExchangeDetail();
	    	edtProduct.setText(product.optString("title"));
	    	edtLimit.setText(getString(R.string.exchange_unlimited));
	    }
	    // Each spinner starts with a list holding only the "choose" placeholder until updateList
	    // replaces it.
	    ArrayList<AddressData> empty = new ArrayList<AddressData>();
	    ArrayList<AddressData> others = new ArrayList<AddressData>();
	    AddressData choose = new AddressData();
	    choose.setName(getString(R.string.edit_ad_choose));
	    empty.add(choose);

	    // When showBonus is true, the two-level picker (tw1, tw2) is used and stores region_lv2
	    // and region_lv3. Otherwise the three-level picker (cn1 to cn3) stores region_lv1 to
	    // region_lv3. isTw tells checkAddress which keys to require.
	    if(DrupalUserData.getData(op).showBonus()) {
	    	isTw = true;
	        cnChoose.setVisibility(View.GONE);
	        twChoose.setVisibility(View.VISIBLE);
	        tw1 = (Spinner) findViewById(R.id.tw1);
	        tw2 = (Spinner) findViewById(R.id.tw2);
	        tw_1 = new AddressAdapter(this, empty);
	        tw1.setAdapter(tw_1);
	        tw1.setSelection(0);
	        tw1.setOnItemSelectedListener(spinnerGroupListener);
	
	        tw_2 = new AddressAdapter(this, empty);
	        tw2.setAdapter(tw_2);
	        tw2.setSelection(0);
	        tw2.setOnItemSelectedListener(spinnerGroupListener);
	        
			/*------------init Adderss Data---------------------*/
			AddressSqliteHelper myAddressHelper = new AddressSqliteHelper(this);
			myAddressHelper.openDatabase();
			// The top-level regions come from the local database and get the placeholder at index
			// 0, so real entries start at position 1.
			others = myAddressHelper.regionQuery("3409");
			others.add(0, choose);
			tw_1.updateList(others);
	        
			// Restoring the saved region changes tw1's selection, and spinnerGroupListener then
			// fills tw2 and restores region_lv3 from adObject.
			if(adObject.has("region_lv2")){
				tw1.setSelection(tw_1.getRegionPosition(adObject.optString("region_lv2")));
			}
			// This connection is closed here; spinnerGroupListener opens its own for each
			// selection.
			myAddressHelper.close();
	    } else {
	    	isTw = false;
	        cnChoose.setVisibility(View.VISIBLE);
	        twChoose.setVisibility(View.GONE);
	        cn1 = (Spinner) findViewById(R.id.cn1);
	        cn2 = (Spinner) findViewById(R.id.cn2);
	        cn3 = (Spinner) findViewById(R.id.cn3);
	        cn_1 = new AddressAdapter(this, empty);
	        cn1.setAdapter(cn_1);
	        cn1.setSelection(0);
	        cn1.setOnItemSelectedListener(spinnerGroupListener);
	
	        cn_2 = new AddressAdapter(this, empty);
	        cn2.setAdapter(cn_2);
	        cn2.setSelection(0);
	        cn2.setOnItemSelectedListener(spinnerGroupListener);
	
	        cn_3 = new AddressAdapter(this, empty);
	        cn3.setAdapter(cn_3);
	        cn3.setSelection(0);
	        cn3.setOnItemSelectedListener(spinnerGroupListener);
	        
			/*------------init Adderss Data---------------------*/
			AddressSqliteHelper myAddressHelper = new AddressSqliteHelper(this);
			myAddressHelper.openDatabase();
			// The three-level picker is set up the same way, starting from a different root region
			// id.
			others = myAddressHelper.regionQuery("1");
			others.add(0, choose);
	        cn_1.updateList(others);
	        
			// Restoring region_lv1 cascades through spinnerGroupListener to cn2 and then cn3,
			// using the saved lower levels.
			if(adObject.has("region_lv1")){
				cn1.setSelection(cn_1.getRegionPosition(adObject.optString("region_lv1")));
			}
			myAddressHelper.close();
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listeners are attached only while the activity is resumed, so results arriving while it
		// is paused are not handled here.
		updateListener(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateListener(true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * exchangeListener is added with the application context and userListener with this activity,
	 * and each removal passes the same context it was added with.
	 */
	private void updateListener(boolean turnOn) {
		if(turnOn) {
			Singleton.addListener(getApplicationContext(), exchangeListener);
			Singleton.addListener(this, userListener);
		} else {
			Singleton.removeListener(getApplicationContext(), exchangeListener);
			Singleton.removeListener(this, userListener);
		}
	}
	private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {

		@Override
		public void onUserLoad() {
			// This handler sends the exchange request only after a confirmed exchange saved the
			// profile first, once the user data has reloaded.
			if(exchangePending && DrupalUserData.getData(op).getUserData() != null) {
				exchangePending = false;
				user = DrupalUserData.getData(op).getUserData();
				ExchangeRequest request = new ExchangeRequest(2, pid, 98);
				request.setContact(contact);
				op.executeAction(request);
			}
		}

		@Override
		public void userUpdate(boolean isSuccess,String msg) {
			// A failed profile save clears exchangePending, so a later onUserLoad will not send
			// the exchange; the user has to confirm again.
			if(isSuccess){
				ImageToast.makeNormal(getApplicationContext(),R.string.edit_update_success);
			}else{
				exchangePending = false;
				ImageToast.makeNormal(getApplicationContext(),msg);
			}
		}

		// Errors only show a toast. exchangePending stays set, so a later successful user load
		// still sends the pending exchange.
		@Override
		public void onUserError(String msg) {
			ImageToast.makeNormal(getApplicationContext(), msg);
		}

		@Override
		public void onNetError(String msg) {
			ImageToast.makeNormal(getApplicationContext(), msg);
		}
	};
	private ExchangeData.ExchangeWallListener exchangeListener = new ExchangeData.ExchangeWallListener() {

		// On success, deducts the product price from the cached bonus, posts an analytics event
		// and shows a result dialog. On failure it only shows msg as a toast.
		@Override
		public void onProductExchange(boolean isSuccess, String msg, String code) {
			if (isSuccess) {
				try {
					// Both values are parsed as integers. Any parse failure is swallowed and the
					// cached bonus is left unchanged. Example: a bonus of "500" and a price of
					// "120" store "380".
					int origBonus = Integer.parseInt(UserBonusData.getData(op).getBonus());
					int productPrice = Integer.parseInt(product.optString("price"));

					UserBonusData.getData(op).setBonus(Integer.toString(origBonus - productPrice));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				WowbWowFunction.postGAEvent(getApplication(),R.string.ga_categories_exchange, R.string.ga_action_operation, pid, product.optString("title"));			
				final Dialog dialog = new Dialog(ExchangeInfoActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_exchange_entity);
				String str_01 = getString(R.string.exchange_success_title1);
	            String str_04 = product.optString("title");
	            // The title is coloured red by a span from the end of the prefix to the end of the
	            // combined string. With a 5-character prefix and a 4-character title, characters 5
	            // to 9 are red.
	            int len_01 = str_01.length();
	            int len_04 = str_04.length();
	            int total = len_01 + len_04;
	            SpannableString ss = new SpannableString(str_01 + str_04);
	            ss.setSpan(new ForegroundColorSpan(Color.RED), len_01, total ,
	                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            ((TextView) dialog.findViewById(R.id.ecTitle)).setText(ss);
	            // On success, msg carries a status code rather than text. "0" to "3" map to their
	            // own status strings, and anything else maps to the fourth.
	            String EXCHANGE_STATUS = "";
	            if(msg.equals("0")){
	            	EXCHANGE_STATUS=getString(R.string.exchange_status0);
	            }else if(msg.equals("1")){
	            	EXCHANGE_STATUS=getString(R.string.exchange_status1);
	            }else if(msg.equals("2")){
	            	EXCHANGE_STATUS=getString(R.string.exchange_status2);
	            }else if(msg.equals("3")){
	            	EXCHANGE_STATUS=getString(R.string.exchange_status3);
	            }else {
	            	EXCHANGE_STATUS=getString(R.string.exchange_status4);
	            }
	            
	            ((TextView) dialog.findViewById(R.id.ecStatus)).setText(String.format(getString(R.string.exchange_success_title5), EXCHANGE_STATUS));
				
				Button ok = (Button) dialog.findViewById(R.id.submit);
				// OK opens the exchange record screen, reports RESULT_OK to the caller and
				// finishes this activity.
				ok.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(ExchangeInfoActivity.this, ExchangeRecordActivity.class);
						startActivity(intent);
						ExchangeInfoActivity.this.setResult(RESULT_OK);
						finish();
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						dialog.dismiss();
					}
				});
				dialog.show();
				dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
			} else {
				ImageToast.makeNormal(getApplicationContext(), msg);
			}
			
		}
	};
	/**
	 * Binds every view and creates userProfileObject before initTitleAndEdit attaches the text
	 * watchers that write into it.
	 */
	private void initUnit() {
		productTitle = (TextView) findViewById(R.id.txtOrder);
		limitTitle = (TextView) findViewById(R.id.txtLimit);
		nameTitle = (TextView) findViewById(R.id.txtName);
		phoneTitle = (TextView) findViewById(R.id.txtPhone);
		mailTitle = (TextView) findViewById(R.id.txtMail);
		addressTitle = (TextView) findViewById(R.id.txtAddress);
		remarkTitle = (TextView) findViewById(R.id.txtRemark);
		edtProduct = (TextView) findViewById(R.id.edtTitle);
		edtLimit = (TextView) findViewById(R.id.edtLimit);
		cancel = (TextView) findViewById(R.id.cancel);
		exchange = (TextView) findViewById(R.id.ok);
		edtName = (EditText) findViewById(R.id.edtName);
		edtPhone = (EditText) findViewById(R.id.edtPhone);
		edtMail = (EditText) findViewById(R.id.edtMail);
		edtAddress = (EditText) findViewById(R.id.edtAddress);
		edtRemark = (EditText) findViewById(R.id.edtRemark);
		cnChoose = (LinearLayout) findViewById(R.id.cnChoose);
		twChoose = (LinearLayout) findViewById(R.id.twChoose);
		saveProfile = (CheckBox) findViewById(R.id.saveProfile);
		userProfileObject = new JSONObject();
		initTitleAndEdit();
	}
	
	/**
	 * Cascades region choices. A selection loads the child regions of the chosen id, fills the
	 * next spinner (restoring a saved id when present) and records the chosen id at its level in
	 * adObject.
	 */
	private AdapterView.OnItemSelectedListener spinnerGroupListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> spinner, View arg1, int arg2, long arg3) {
		
		AddressData adData = (AddressData) spinner.getSelectedItem();
		AddressSqliteHelper mADHelper = new AddressSqliteHelper(ExchangeInfoActivity.this);
		mADHelper.openDatabase();
		// Each selection opens its own database connection, closed at the end of the method.
		ArrayList<AddressData> others = mADHelper.regionQuery(adData.getRegionId());

		ArrayList<AddressData> empty = new ArrayList<AddressData>();
		AddressData choose = new AddressData();
		choose.setName(getString(R.string.edit_ad_choose));
		// The placeholder is prepended to the query result, so a non-null result always has at
		// least one entry.
		if(others != null) {
		      others.add(0, choose);
		}
		empty.add(choose);
		
		if(spinner == tw1) {
		    // Because of the placeholder, size() > 0 holds for any non-null result. A region with
		    // no children gives tw2 a list containing just the placeholder.
		    if(others != null && others.size() > 0) {
		        tw_2.updateList(others);
		        // A position of -1 means the saved lower id is not among the children, so the
		        // placeholder at index 0 is selected instead.
		        if(tw_2.getRegionPosition(adObject.optString("region_lv3")) > -1) {
		            tw2.setSelection(tw_2.getRegionPosition(adObject.optString("region_lv3")));
		        } else {
		            tw2.setSelection(0);
		        }
		    } else {
		        tw_2.updateList(empty);
		        tw2.setSelection(0);
		    }
		    try {
		        // The id is written after the child list is refreshed. It is written for whatever
		        // item is chosen, including the placeholder.
		        adObject.put("region_lv2", adData.getRegionId());
		    } catch(Exception e) {}
		} else if(spinner == tw2) {
		    try {
		        adObject.put("region_lv3", adData.getRegionId());
		    } catch(Exception e) {}
		} else if(spinner == cn1) {
		    // This branch tests size() > 1, so cn2 receives the list only when at least one real
		    // child exists. A region with none (size 1 after the placeholder) resets cn2 to the
		    // placeholder-only list.
		    if(others != null && others.size() > 1) {
		        cn_2.updateList(others);
		        if(cn_2.getRegionPosition(adObject.optString("region_lv2")) > -1) {
		            cn2.setSelection(cn_2.getRegionPosition(adObject.optString("region_lv2")));
		        } else {
		            cn2.setSelection(0);
		        }
		    } else {
		        cn_2.updateList(empty);
		        cn2.setSelection(0);
		    }
		    try {
		        adObject.put("region_lv1", adData.getRegionId());
		    } catch(Exception e) {}
		} else if(spinner == cn2) {
		    if(others != null && others.size() > 0) {
		        cn_3.updateList(others);
		        if(cn_3.getRegionPosition(adObject.optString("region_lv3")) > -1) {
		            cn3.setSelection(cn_3.getRegionPosition(adObject.optString("region_lv3")));
		        } else {
		            cn3.setSelection(0);
		        }
		    } else {
		        cn_3.updateList(empty);
		        cn3.setSelection(0);
		    }
		    try {
		        adObject.put("region_lv2", adData.getRegionId());
		    } catch(Exception e) {}
		} else if(spinner == cn3) {
		    try {
		        adObject.put("region_lv3", adData.getRegionId());
		    } catch(Exception e) {}
		}
		
		mADHelper.close();
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	

	
	/**
	 * Prefixes each label with "*". The star is red for the limit, name, phone and address labels
	 * and transparent for product, mail and remark, so every label keeps the same leading width.
	 */
	private void initTitleAndEdit(){
		String str_01 = getString(R.string.exchange_fill_title1);
		String hint = "*";
		SpannableString ss = new SpannableString(hint + str_01);
		ss.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, hint.length(),
		        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		productTitle.setText(ss);
		
		str_01 = getString(R.string.exchange_fill_title2);
		ss = new SpannableString(hint + str_01);
		ss.setSpan(new ForegroundColorSpan(Color.RED), 0, hint.length(),
		        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		limitTitle.setText(ss);
		
		str_01 = getString(R.string.exchange_fill_title3);
		ss = new SpannableString(hint + str_01);
		ss.setSpan(new ForegroundColorSpan(Color.RED), 0, hint.length(),
		        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		nameTitle.setText(ss);
		
		str_01 = getString(R.string.exchange_fill_title4);
		ss = new SpannableString(hint + str_01);
		ss.setSpan(new ForegroundColorSpan(Color.RED), 0, hint.length(),
		        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		phoneTitle.setText(ss);
		
		str_01 = getString(R.string.exchange_fill_title5);
		ss = new SpannableString(hint + str_01);
		ss.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, hint.length(),
		        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		mailTitle.setText(ss);
		
		str_01 = getString(R.string.exchange_fill_title6);
		ss = new SpannableString(hint + str_01);
		ss.setSpan(new ForegroundColorSpan(Color.RED), 0, hint.length(),
		        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		addressTitle.setText(ss);
		
		str_01 = getString(R.string.exchange_fill_title7);
		ss = new SpannableString(hint + str_01);
		ss.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, hint.length(),
		        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		remarkTitle.setText(ss);

		edtName.setHintTextColor(Color.rgb(184, 184, 184));
		edtPhone.setHintTextColor(Color.rgb(184, 184, 184));
		edtMail.setHintTextColor(Color.rgb(184, 184, 184));
		edtAddress.setHintTextColor(Color.rgb(184, 184, 184));
		edtRemark.setHintTextColor(Color.rgb(184, 184, 184));
		
		setEditTextListener();
	}
	/**
	 * Passes a 10-character number accepted by isTWMobileNO or an 11-character number accepted by
	 * isCNMobileNO. An empty entry or any other length fails. Example: "0912345678" passes through
	 * the first branch.
	 */
	private boolean checkPhone(){
		boolean check=false;
		phone = edtPhone.getText().toString().trim();
		if(phone.length()==0){
			check=false;
		}else {
			if(phone.length()==10&&isTWMobileNO(phone)){
				check=true;			
			}else if(phone.length()==11&&isCNMobileNO(phone)){
				check=true;
			}
		}
		return check;
	}
	
		
	
	/**
	 * Mail is optional. An empty entry passes; otherwise it must match the platform's
	 * EMAIL_ADDRESS pattern.
	 */
	private boolean checkMail(){
		mail = edtMail.getText().toString().trim();
		if (Patterns.EMAIL_ADDRESS.matcher(mail).matches() || mail.length()<=0) {
			return true;			
		}
		return false;
	}
	
   /**
    * Matches only whole 11-character strings starting with 13, 15 or 18, the third character
    * limited by the pattern's classes, followed by eight digits. For example, "13812345678"
    * matches.
    */
   public static boolean isCNMobileNO(String mobiles) {
       Pattern p = Pattern
           .compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
       Matcher m = p.matcher(mobiles);
       return m.matches();
   }
   /**
    * matches() requires the whole string, so this accepts exactly "09" followed by eight digits,
    * for example "0912345678".
    */
   public static boolean isTWMobileNO(String mobiles) {
       Pattern p = Pattern
           .compile("[0][9][0-9]{8}");
       Matcher m = p.matcher(mobiles);
       return m.matches();
   }
   
   /**
    * A name passes when it is non-empty and filterEmoji finds no emoji. isHasEmoji is read after
    * filterEmoji because it reports on the last filtered text.
    */
   private boolean checkName(){
	   name = edtName.getText().toString().trim();
	   boolean isPass = false;
	   if(name.length() > 0) {
	       CommonFunction.filterEmoji(name);
	       isPass = !CommonFunction.isHasEmoji();
	   }
	   return isPass;
   }
   
   /**
    * Mirrors one input field into the JSON payloads, with key choosing the target. "address" goes
    * to adObject; "phone" goes to contact and to a nested mobile entry in userProfileObject;
    * "recipient" goes to contact and the profile's main_title; other keys go to both objects under
    * their own name.
    */
   private class EditTextWatcher implements TextWatcher {
	    private String key = "";
	    public EditTextWatcher( String key){
	      this.key = key;
	    }
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
	        int after) {
	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
	        int count) {
	      try{
	        if( key.equals("phones") ){
	          JSONArray phones = new JSONArray();
	          phones.put(s);
	          if(s.length() > 0) {
	              contact.put(key, phones);
	          } else {
	              contact.put(key, null);
	          }
	        }else if( key.equals("address") ){
	        	// org.json removes a key when it is put with null. Clearing the address field
	        	// therefore drops "address" from adObject, and checkAddress fails until text is
	        	// entered again.
	        	if(s.length() > 0) {
	        	    adObject.put("address", s);
	        	} else {
	        	    adObject.put("address", null);
	        	}

	        }else{
	        	 if(s.length() > 0) {
	                contact.put(key, s);
	                if(key.equals("recipient")) {
	                    userProfileObject.put("main_title", s);
	                } else if(key.equals("phone")) {
	                    userProfileObject.put("phones", (new JSONObject()).put("mobile", s));
	                } else {
	                    userProfileObject.put(key, s);
	                }
	            } else {
	                // Clearing a field removes its key from contact. For phone, the profile's
	                // phones entry is removed as well, while other keys store the empty text in
	                // userProfileObject.
	                contact.put(key, null);
	                if(key.equals("phone")) {
	                    userProfileObject.put("phones", null);
	                } else {
	                    userProfileObject.put(key, s);
	                }
	            }
	        }

	      }catch(Exception e){}
	      RTILog.e("contact", contact.toString());
	      RTILog.e("userProfileObject", userProfileObject.toString());
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
	      // Spaces are stripped from every watched field except the remark, whose key has no
	      // branch below. When the text changes, setText re-enters the watcher with the stripped
	      // text and the cursor moves to the end; for example, "0912 345 678" becomes
	      // "0912345678".
	      String result = s.toString().replaceAll(" ", "");
	      CommonFunction.filterEmoji(s.toString());
          // hasEmoji reflects only the most recent change in any watched field, and canExchange
          // blocks the exchange while it is true.
          hasEmoji = CommonFunction.isHasEmoji();
	      if (!s.toString().equals(result)) {
	        if( key.equals("phone") ){
	          edtPhone.setText(result);
	          edtPhone.setSelection(result.length());
	        }else if( key.equals("recipient") ){
	          edtName.setText(result);
	          edtName.setSelection(result.length());
	        }else if( key.equals("mail") ){
	          edtMail.setText(result);
	          edtMail.setSelection(result.length());
	        }else if( key.equals("address") ){
	          edtAddress.setText(result);
	          edtAddress.setSelection(result.length());
	        }
	      }

	    }

	  }
   /**
    * The two-level picker requires region_lv2, region_lv3 and address; the three-level picker
    * requires all three levels plus address. On success, contact's address is the selected region
    * names joined with the street text, and adObject, including any saved aid, becomes
    * save_address in the profile update.
    */
   private boolean checkAddress() {
       boolean isPass = false;
       if(isTw) {
           if(adObject.has("region_lv2") && adObject.has("region_lv3") && adObject.has("address")) {
               isPass = true;
               try {
                   contact.put("address", tw_1.getRegionName(tw1.getSelectedItemPosition()) + tw_2.getRegionName(tw2.getSelectedItemPosition()) + adObject.optString("address"));
                   userProfileObject.put("save_address", adObject);
               } catch (JSONException e) {
                   e.printStackTrace();
               }
           } else {
               isPass = false;
           }
       } else {
           if(adObject.has("region_lv1") && adObject.has("region_lv2") && adObject.has("region_lv3") && adObject.has("address")) {
               isPass = true;
               try {
                   contact.put("address", cn_1.getRegionName(cn1.getSelectedItemPosition()) + cn_2.getRegionName(cn2.getSelectedItemPosition()) + cn_3.getRegionName(cn3.getSelectedItemPosition()) + adObject.optString("address"));
                   userProfileObject.put("save_address", adObject);
               } catch (JSONException e) {
                   e.printStackTrace();
               }
           } else {
               isPass = false;
           }
       }
       return isPass;
   }
   
   /**
    * These keys decide each field's target in EditTextWatcher; the remark uses "user_note".
    */
   private void setEditTextListener(){
       edtAddress.addTextChangedListener(new EditTextWatcher("address"));
       edtName.addTextChangedListener(new EditTextWatcher("recipient"));
       edtMail.addTextChangedListener(new EditTextWatcher("mail"));
       edtPhone.addTextChangedListener(new EditTextWatcher("phone"));
       edtRemark.addTextChangedListener(new EditTextWatcher("user_note"));
   }
   
   /**
    * Runs all four checks every time, so the cached values and checkAddress's contact address are
    * refreshed before the confirm dialog. An emoji takes precedence: its dialog is shown and false
    * is returned even if every check passed. Otherwise, failed checks are listed one per line in
    * the order name, phone, mail, address.
    */
   private boolean canExchange() {
		boolean canExchange = false;
		
		namePass = checkName();
		mailPass = checkMail();
		phonePass = checkPhone();
		addressPass = checkAddress();
		if(hasEmoji) {
		    MyDialog dialog = new MyDialog(ExchangeInfoActivity.this);
		    dialog.setMessage(getString(R.string.hasEmoji) +" !");
		    dialog.setButton(Dialog.BUTTON_POSITIVE,getString(R.string.confirm), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();		        
		        }
		    });
		    dialog.setCancelable(false);
		    dialog.show();		    
		} else {
		    if(namePass && mailPass && phonePass && addressPass) {
	            canExchange = true; 
		    } else {
	            StringBuilder errMsg = new StringBuilder();
	            if(!namePass) {
	                errMsg.append(getString(R.string.exchange_fill_title3) + " " + getString(R.string.edit_hint_formatNoCorrect));
	            }
	            if(!phonePass) {
	                if(errMsg.toString().length() > 0) {
	                    errMsg.append("\n");
	                }
	                errMsg.append(getString(R.string.exchange_fill_title4) + " " + getString(R.string.edit_hint_formatNoCorrect));
	            }
	            if(!mailPass) {
	                if(errMsg.toString().length() > 0) {
	                    errMsg.append("\n");
	                }
	                errMsg.append(getString(R.string.exchange_fill_title5) + " " + getString(R.string.edit_hint_formatNoCorrect));
	            }
	            if(!addressPass) {
	                if(errMsg.toString().length() > 0) {
	                    errMsg.append("\n");
	                }
	                errMsg.append(getString(R.string.edit_ad_hint));
	            }
	            MyDialog dialog = new MyDialog(ExchangeInfoActivity.this);
	            dialog.setMessage(errMsg.toString());
	            dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            });
	            dialog.setCancelable(false);
	            dialog.show();
            }
		}
		return canExchange;
	}
	
	/**
	 * Hides the soft keyboard only when some view has focus, because the window token is taken
	 * from that view.
	 */
	private void closeKB(){
		 if (getCurrentFocus() != null) { 
			 InputMethodManager im = 
					 (InputMethodManager) getSystemService(
							 INPUT_METHOD_SERVICE);
			 im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					 InputMethodManager.HIDE_NOT_ALWAYS);
		 }
	}
	
	
    /**
     * Formats a string of seconds since the epoch as "yyyy/MM/dd HH:mm:ss" in the default time
     * zone. The value is multiplied by 1000 because Date takes milliseconds, and non-numeric input
     * throws NumberFormatException.
     */
    @SuppressLint("SimpleDateFormat")
	public String getTime(String user_time){
        SimpleDateFormat time_sdf= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date d = new Date((long)Long.parseLong(user_time)*1000);
        String time = time_sdf.format(d);
        
        return time;
    }
}
