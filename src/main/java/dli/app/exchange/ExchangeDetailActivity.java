/*
 * Shows one reward-exchange product and lets the user spend bonus points on it. The activity reads
 * pid, position, status and shipment from the launching intent, registers itself with Singleton,
 * and waits for setOperationData to hand it the operation data. It then fills the screen from the
 * cached exchange list entry at position, or requests the product detail and fills the screen when
 * the ExchangeWallListener callback arrives. The exchange button either confirms and sends an
 * exchange request, or opens ExchangeInfoActivity for an address. Any child that returns RESULT_OK
 * makes this activity finish with result 100.
 */
package dli.app.exchange;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dli.actor.exchange.ExchangeRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.tool.SizeFitTextView;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.GoToActivity;
import dli.app.wowbwow.R;
import dli.app.wowbwow.extend.MyDialog;
import dli.app.wowbwow.extend.WowbWowFunction;
import dli.controller.IExcerpt;
import dli.model.bonus.ExchangeData;
import dli.model.bonus.ExchangeData.ExchangeWallListener;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ExchangeDetailActivity extends BaseActivity implements IExcerpt{

	/**
	 * Action codes passed to ExchangeRequest: ACTION_SHARE is the second argument when loading
	 * detail, ACTION_COLLECT the first when exchanging.
	 */
	private static final int ACTION_SHARE = 1;
	private static final int ACTION_COLLECT = 2;
	private static final int ACTION_ADD = 3;
	private static final int ACTION_ADD_DIALOG = 4;

	private IOperationData op;
	private TextView limit,price,sold,mount,time,exchange;
	private WebView des;
	private TextView title;
	private ImageView img; 
	private CustomActionBar csActionBar;
	private int pid;
	private View retry;
	private MyDialog dialog;
	private TextView dialogMsg;
	private CountDownTimer cdontimer;


	private RelativeLayout loadingLayout;
	private ProgressBar loading;
	private TextView txtTermsOfService;

	/**
	 * Values handled below: 1 disables the button and hides stock, 2 allows exchange, 3 shows the
	 * product's sold_out text, and -1 means it was absent from the intent.
	 */
	private int status;//使用者的狀態
	/**
	 * Index into the cached exchange list; -1 (not passed) forces a detail request instead.
	 */
	private int position;

	private int select_pid ;
	/**
	 * Stays -1 if the intent lacks it; any value other than 0 or 1 makes an affordable status-2
	 * click do nothing.
	 */
	private int isShipment; //商品是否收貨地址 0:電子資料 1: 需收貨地址
	/**
	 * Null until taken from the cached list or the detail callback; the UI and click code
	 * dereference it, so they run only after it is set.
	 */
	private JSONObject product;//商品的資料
	
	/**
	 * When true, the confirm button of the shared dialog closes the activity instead of just
	 * dismissing the dialog.
	 */
	private boolean notExit = false; //商品已下架

	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();


	@Override
	protected void onCreate() {
		setContentView(R.layout.activity_exchange_detail);
		
		csActionBar = new CustomActionBar(getApplicationContext(),this);
		csActionBar.setTitle( getString(R.string.ec_record_title));		
		Toolbar actionbar = (Toolbar)findViewById(R.id.myActionBar);
		
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		// getInt defaults pid to 0, which the check below treats as invalid.
		pid = getIntent().getExtras().getInt("pid",0);
		position = getIntent().getExtras().getInt("position",-1);
		status = getIntent().getExtras().getInt("status",-1);
		isShipment = getIntent().getExtras().getInt("shipment",-1);
		
		// Only a positive pid sets up views and registers with Singleton; otherwise the activity
		// toasts and closes with the slide-right animation.
		if(pid > 0){
			init();
			Singleton.addExcerpt(this, this);
		}else{
			ImageToast.makeNormal(getApplicationContext(), "Out of Product index");
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	@Override
	public void onBackPressed() { 
		super.onBackPressed();
	}

	@Override
	public void setOperationData(IOperationData data) {
		op = data;
		// The listener is registered before a detail request may be sent below, so the activity is
		// already subscribed when that request's callbacks fire.
		updateListener(true);
		updateBonus();
		
		// The cache is used only when the list exists and a position was given; optJSONObject
		// yields null for an out-of-range index, which falls through to a network request.
		if(ExchangeData.getData(op).getExchangeList() != null && position > -1)
			product = ExchangeData.getData(op).getExchangeList().optJSONObject(position);

		if(product != null){
			setExchangeContent();
		}else
			op.executeAction(new ExchangeRequest(pid,ACTION_SHARE));

		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume: the listener is removed while paused, so callbacks arriving then
		// do not touch this screen.
		updateListener(false);
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so its ticks no longer write to this activity's views.
		if(cdontimer != null)
			cdontimer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// op may still be null here before setOperationData runs; updateBonus checks for that.
		updateBonus();
		updateListener(true);
	}

	private void init(){
		img= (ImageView)findViewById(R.id.image);
		title =(TextView)findViewById(R.id.title);
		price = (TextView)findViewById(R.id.price);
		des = (WebView)findViewById(R.id.des);
		sold = (TextView)findViewById(R.id.sold);
		time = (TextView)findViewById(R.id.time);
		mount = (TextView)findViewById(R.id.mount);
		limit = (SizeFitTextView)findViewById(R.id.limit);

		exchange = (TextView)findViewById(R.id.exchange);

		// The default thumbnail covers loading, empty URI and failure; RGB_565 uses half the
		// memory per pixel of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_thub)
		.showImageForEmptyUri(R.drawable.default_thub)
		.showImageOnFail(R.drawable.default_thub)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		txtTermsOfService=(TextView)findViewById(R.id.txtTermsOfService);
		loading	= (ProgressBar)findViewById(R.id.loading);
		loadingLayout =(RelativeLayout)findViewById(R.id.loadingLayout);

		// The overlay stays up until the WebView's onPageFinished hides it.
		loadingLayout.setVisibility(View.VISIBLE);

		retry = findViewById(R.id.retry);
		retry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry asks again for the product detail; its result arrives through
				// onExchangeDetailLoad or an error callback.
				if( pid > 0){
					op.executeAction(new ExchangeRequest(pid,ACTION_SHARE));
				}				
			}
		});
	}
	private ExchangeWallListener exchangeListener = new ExchangeWallListener(){

		

		@Override
		public void onProductExchange(boolean isSuccess,String msg,String code) {
			if(isSuccess){
				try{
					int origBonus       = Integer.parseInt(UserBonusData.getData(op).getBonus());
					int productPrice    = Integer.parseInt(product.optString("price"));
					UserBonusData.getData(op).setBonus(Integer.toString(origBonus-productPrice));
				}catch (Exception e) {
					e.printStackTrace();
				}

				WowbWowFunction.postGAEvent(getApplication(), R.string.ga_categories_exchange, R.string.ga_action_operation, pid, product.optString("title"));

				//弹出兑换成功的讯息

				final Dialog dialog = new Dialog(ExchangeDetailActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_exchange_vitural);

				String str1 = ExchangeDetailActivity.this.getApplicationContext().getString(R.string.exchange_success_title1);
				String str2 = product.optString("title");
				// The red span covers only the product title, from the end of str1 to total.
				int total = str1.length() + str2.length();

				SpannableString ss = new SpannableString(str1 + str2);

				ss.setSpan(new ForegroundColorSpan(Color.RED), str1.length(),total, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				//标题
				((TextView)dialog.findViewById(R.id.ecTitle)).setText(ss);
				((TextView)dialog.findViewById(R.id.ecNo)).setText(String.format(getString(R.string.exchange_success_title2),code));


				//成功确认时间
				Long tsLong = System.currentTimeMillis();
				// The timestamp goes to text here and is parsed back to a long in getTime.
				String ts = tsLong.toString();
				
				((TextView)dialog.findViewById(R.id.ecTime)).setText(String.format(getString(R.string.exchange_success_title3),getTime(ts)));

				//结束时间
				String limit = product.optString("end");
				if(limit==null || limit.equals("null") || limit.length()<=0){
					((TextView)dialog.findViewById(R.id.ecLimit)).setVisibility(View.INVISIBLE);
				}else{
					((TextView)dialog.findViewById(R.id.ecLimit)).setVisibility(View.INVISIBLE);
				}

				((Button)dialog.findViewById(R.id.submit)).setOnClickListener(new OnClickListener(){
					// Opens the exchange record screen, marks this activity's result as 100, and
					// closes it.
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(ExchangeDetailActivity.this, ExchangeRecordActivity.class);
						startActivityForResult(intent, 0);
						ExchangeDetailActivity.this.setResult(100);
						finish();
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						dialog.dismiss();
					}});

				dialog.show();
				dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

			}else
				ImageToast.makeNormal(getApplicationContext(), msg);
		}

		@Override
		public void onExchangeDetailLoad() {
			// Replaces product with the fetched detail and overwrites status and isShipment from
			// it. optInt returns 0 for a missing key, so a missing status still counts as
			// available.
			product = ExchangeData.getData(op).getExchangeDetail();
			status 		= product.optInt("status");
			isShipment  = product.optInt("shipment");

			if(status >-1){
				setExchangeContent();
			}else{
				notExit = true;
				showDialog(getString(R.string.exchange_not_available));
			}
		}

		@Override
		public void onExchangeDetailError(String errorMsg) {
			// A null message is treated as a nonexistent product, so confirming closes the screen;
			// a real message keeps the screen and offers retry.
			if (errorMsg == null ) {
				notExit = true;
				showDialog(getString(R.string.exchange_not_exit));
			}else{
				showDialog(errorMsg);
				retry.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onNetError(String errorMsg) {
			// Network errors keep the screen open and show the retry view so the detail can be
			// requested again.
			showDialog(errorMsg);
			retry.setVisibility(View.VISIBLE);
		}
	};

	private void setExchangeContent(){
		// Hides the retry view and the initial placeholder now that content is available.
		retry.setVisibility(View.GONE);
		findViewById(R.id.init).setVisibility(View.GONE);

		String term1 = getString(R.string.bonus_term_1);
		String term2 = getString(R.string.bonus_term_2);
		String term3 = getString(R.string.bonus_term_3);

		// Example: terms of lengths 5, 4 and 3 give total 12. The link and blue span cover 5..9,
		// and the grey spans cover 0..5 and 9..12.
		int total = term1.length() + term2.length() + term3.length() ;
		SpannableString ss = new SpannableString(term1 + term2 + term3);

		ss.setSpan(new URLSpan(getString(R.string.bonusTermUrl)), term1.length(), total - term3.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.rgb(0, 175, 240)), term1.length(),total - term3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置超链接的文字样式
		ss.setSpan(new ForegroundColorSpan(Color.rgb(114, 110, 107)), 0,term1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.rgb(114, 110, 107)),total - term3.length() , total, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtTermsOfService.setText(ss);
		// Tapping anywhere on the terms text opens GoToActivity with the terms URL and title.
		txtTermsOfService.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ExchangeDetailActivity.this, GoToActivity.class);
				intent.putExtra("gotoUri", getString(R.string.bonusTermUrl));
				intent.putExtra("title", getString(R.string.terms_of_service));
				ExchangeDetailActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		title.setText(product.optString("title"));

		WowbWowFunction.postGAEvent(getApplication(), R.string.ga_categories_exchange, R.string.ga_action_click, pid, product.optString("title"));
			
			
		des.getSettings();
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics(); 
		manager.getDefaultDisplay().getMetrics(metrics);
		// Converts the screen width from pixels to density-independent units; for example, 1080 px
		// at density 3.0 becomes 360, used as the CSS max image width.
		metrics.widthPixels = (int) (metrics.widthPixels/metrics.density);

		// Strips h3 tags from the product HTML before wrapping it in a page that limits image
		// width and scales the font to 110%.
		String contentString = product.optString("content").replace("<h3>", "").replace("</h3>", "");
		String html = "<head><style>img{max-width:"+metrics.widthPixels+"px !important;}\t\t\t\t\t"+
				"body{font-size:"+(110)+"%;}</style></head><body>"
				+	contentString
				+ "</body>";	        	

		des.loadDataWithBaseURL(null, html, "text/html", "utf-8",null);
		des.setWebViewClient(new WebViewClient(){
			public void onPageStarted(WebView view, String url,Bitmap favicon){
			        loadingLayout.setVisibility(View.VISIBLE);
			    }
			    public void onPageFinished(WebView view, String url){
			    	loadingLayout.setVisibility(View.GONE);
			    }
		});

		price.setText(product.optString("price"));

		String path =product.optString("img_uri");
		imageLoader.displayImage(path, img, options);

		exchange.setOnClickListener(exchangeOnClick);

		// Only status 1 makes the button unclickable; statuses 2 and 3 change only its colour and
		// text.
		if(status == 1){
			exchange.setBackgroundColor(Color.rgb(134, 176, 246));
			exchange.setText(getString(R.string.exchange_lock));
			exchange.setClickable(false);
		}
		else if (status == 2){
			exchange.setBackgroundColor(Color.rgb(242, 103, 136));
			exchange.setText(getString(R.string.exchange_limited));
		}
		else if (status == 3){
			exchange.setBackgroundColor(Color.rgb(255, 187, 121));
			exchange.setText(product.optString("sold_out"));
		}


		//已經兌換數量
		String str1 = getString(R.string.detail_sold);
		String str2 = product.optString("sold")+getString(R.string.detail_unit);
		int totalLength = str1.length() + str2.length();

		SpannableString spanString = new SpannableString(str1 + str2);
		spanString.setSpan(new ForegroundColorSpan(Color.rgb(232, 0, 0)), str1.length(),totalLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sold.setText(spanString);

		//剩餘數量
		str1 = getString(R.string.detail_mount);
		// A locked product (status 1) shows "？" instead of the stock count.
		if(status!=1){
			str2 = product.optString("stock")+getString(R.string.detail_unit);
		}else{
			str2 ="？"+getString(R.string.detail_unit);
		}
		totalLength = str1.length() + str2.length();

		SpannableString spanStringMount = new SpannableString(str1 + str2);
		spanStringMount.setSpan(new ForegroundColorSpan(Color.rgb(0, 181, 188)), str1.length(),totalLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mount.setText(spanStringMount);	       

		//一人限量
		if(product.optInt("exchange_limit") >0 ){
			str1 = "(" + getString(R.string.detail_limit);
			str2 = product.optInt("exchange_limit")+getString(R.string.detail_unit);
			String str3 = ")";
			totalLength = str1.length() + str2.length() + str3.length();

			SpannableString spanStringLimit = new SpannableString(str1 + str2 + str3);
			spanStringLimit.setSpan(new ForegroundColorSpan(Color.rgb(232, 0, 0)), str1.length(),totalLength-str3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			limit.setText(spanStringLimit);	
			limit.setVisibility(View.VISIBLE);
		}
		
		// A missing start or end defaults to 0, which skips the checks below; end is treated as
		// seconds and multiplied by 1000 to compare with the clock.
		Long end =product.optLong("end",0);
		Long start =product.optLong("start",0);

		Long systemTime = System.currentTimeMillis();

		if(start>0 && start > systemTime){
			time.setText(getString(R.string.exchange_lock));
		}

		// The countdown runs only for a set end time on a product that is not locked; otherwise
		// the sold hint text is shown.
		if(end > 0 && status != 1){
			if(end*1000L > systemTime){

				Long outputTime =Math.abs((end*1000L)-systemTime);

				// setExchangeContent can run twice (cached entry, then detail), so the earlier
				// timer is cancelled to keep a single timer writing to time.
				if(cdontimer != null)
					cdontimer.cancel();
				cdontimer = new CountDownTimer(outputTime, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						// Example: 90061000 ms gives d=1, h=1, m=1, s=1. Zero parts are left out,
						// so 3600000 ms shows only the hour part.
						Long d = millisUntilFinished/86400000;
						Long h = millisUntilFinished%86400000/3600000;
						Long m = millisUntilFinished%86400000%3600000/60000;
						Long s = millisUntilFinished%86400000%3600000%60000/1000;

						StringBuilder sb = new StringBuilder();

						if(d>0) sb.append(d+getString(R.string.count_time_day));
						if(h>0) sb.append(h+getString(R.string.count_time_hour));
						if(m>0) sb.append(m+getString(R.string.count_time_min));
						if(s>0) sb.append(s+getString(R.string.count_time_sec));
		                time.setText(sb.toString());
					}

					@Override
					public void onFinish() {
						time.setText(getString(R.string.count_time_timeout));
					}
				};
				cdontimer.start();

			}else{

				time.setText(getString(R.string.count_time_timeout));
			}
			
		}else{
			time.setText(getString(R.string.exchange_sold_hint));
		}

		// Runs last so that a locked product's time text overrides whatever was set above.
		if(status == 1){
			time.setText(R.string.exchange_lock);
		}
	}
	@SuppressLint("SimpleDateFormat")
	public String getTime(String user_time)  {
    	String re_time = null;
    	SimpleDateFormat   time_sdf   = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    	Date   d; 
    	d = new Date(Long.parseLong(user_time)); 
    	re_time = time_sdf.format(d); 
    return re_time;  
    }
	
	private OnClickListener exchangeOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {			

			// An unknown bonus silently ignores the click; a non-numeric bonus makes parseInt
			// throw.
			String bonus = UserBonusData.getData(op).getBonus();
			if(bonus == null)
				return;
			int userBonus 		= Integer.parseInt(bonus);
			int productBonus 	= product.optInt("price");
			int exchange_limit 	= product .optInt("exchange_limit");
			int user_exchange 	= product .optInt("user_exchange");
			
			// A limit or count of 0 means no per-person check; for example, limit 2 with 2 already
			// exchanged shows the limit toast.
			if(user_exchange>0 && exchange_limit>0 && user_exchange >= exchange_limit){
				ImageToast.makeNormal(getApplicationContext(), R.string.exchange_exchange_limit);
			}else{
								
				// Only status 2 leads to an exchange; the other statuses fall through with no
				// action.
				switch (status) {
				case 1:
					
					break;
				case 2:
					
					if(userBonus < productBonus){
						ImageToast.makeNormal(getApplicationContext(), R.string.exchagne_not_enough);
					}else{
						// A product without shipping is confirmed in a dialog, and OK sends the
						// exchange request, whose outcome arrives in onProductExchange.
						if (isShipment == 0) {
							
							MyDialog dialog = new MyDialog(ExchangeDetailActivity.this);
							dialog.setTitle(getString(R.string.exchange_messeage));
							dialog.setMessage(getString(R.string.exchange_confirm));
							dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener(){
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									op.executeAction(new ExchangeRequest(ACTION_COLLECT,pid,98));
								}
								
							});
							dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									dialog.dismiss();
								}
								
							});
							
							dialog.show();
							
						}else if(isShipment == 1){
							//需要填写地址 
							Intent intent = new Intent();
							intent.putExtra("pid", pid);
							intent.putExtra("position", position);
							intent.setClass(ExchangeDetailActivity.this, ExchangeInfoActivity.class);
							startActivityForResult(intent, 0);
							overridePendingTransition( R.anim.push_left_in,R.anim.push_left_out);
						}
					}
					break;
				case 3:

					break;
				case 4:
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Adds or removes the same listener instance, keeping the onResume and onPause calls
	 * symmetric.
	 */
	private void updateListener(boolean turnOn){
		if(turnOn)
			Singleton.addListener(getApplicationContext(), exchangeListener);
		else
			Singleton.removeListener(getApplicationContext(), exchangeListener);
	}

	private void updateBonus(){
		// Updates the bar title only when operation data and a non-null bonus exist; otherwise the
		// title is left unchanged.
		if(op != null && UserBonusData.hasData(op) && UserBonusData.getData(op).getBonus() != null )
			csActionBar.setTitle(getString(R.string.bonus) + UserBonusData.getData(op).getBonus());

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The request code is ignored: any child returning RESULT_OK passes result 100 up and
		// closes this screen.
		switch (resultCode) {
		case RESULT_OK:
			setResult(100);
			finish();
			break;
		default:
			break;
		}
	}


	/**
	 * Builds one non-cancelable dialog on first use and reuses it, so repeated errors only replace
	 * the message and never stack dialogs; it closes only through the confirm button.
	 */
	private void showDialog(String msg){
		if(dialog == null){
			dialog = new MyDialog(this);

			LinearLayout ly = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
			dialogMsg = (TextView)ly.findViewById(R.id.msg);
			((TextView)ly.findViewById(R.id.confirm)).setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(notExit){
						finish();
						overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					}
					else
						dialog.dismiss();
				}
			});

			dialog.setView(ly);
			dialog.setCancelable(false);
		}

		dialogMsg.setText(msg);
		if(!dialog.isShowing())
			dialog.show();
	}
}
