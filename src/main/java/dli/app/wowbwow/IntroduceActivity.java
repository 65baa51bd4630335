/*
 * Shows an auto-scrolling introduction pager with a row of indicator dots and two caption lines,
 * plus login, registration and existing-user buttons that each start another activity for a
 * result. Only an exact "zh-CN" locale string selects the one-page Chinese image and caption
 * arrays; every other locale gets the four-page default arrays. The chosen image array sizes both
 * the pager adapter and the dot row, and the page-change listener reads the caption arrays by page
 * index. A background thread posts a form once at startup and logs the reply, and Back asks for
 * confirmation before leaving and resetting the Singleton.
 */
package dli.app.wowbwow;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dli.app.exchange.adapter.IntroducePagerAdapter;
import dli.app.tool.BaseActivity;
import dli.app.wowbwow.extend.AutoScrollViewPager;
import dli.app.wowbwow.extend.MyDialog;
import dli.log.RTILog;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class IntroduceActivity extends BaseActivity {
	private Button login, register, older;
	private LinearLayout newUser;
	private TextView introduceText, introduceText2;
	private RelativeLayout bottomLayout;
	/**
	 * Caption arrays are read by page position in onPageSelected, so each default array holds one
	 * entry per image in introduceImage_tw (four).
	 */
	private int[] introduceTxt = {R.string.introduce_pic0, R.string.introduce_pic1, R.string.introduce_pic2, R.string.introduce_pic3};
	private int[] introduceTxt2 = {R.string.introduce_pic0_1, R.string.introduce_pic1_1, R.string.introduce_pic2_1, R.string.introduce_pic3_1};
	/**
	 * The zh-CN captions hold a single entry each, matching the one image in introduceImage_cn.
	 */
	private int[] introduceTxt_cn = {R.string.introduce_pic1};
	private int[] introduceTxt2_cn = {R.string.introduce_pic1_1};
	private int[] introduceImage_tw = new int[]{
			R.drawable.introduce01,
			R.drawable.introduce02,
			R.drawable.introduce03,
			R.drawable.introduce04
	};
	private int[] introduceImage_cn = new int[]{
			R.drawable.introduce02
	};
	/**
	 * Both flags are read from the launching intent's extras and stay false when there are none.
	 */
	private boolean isOld = false, haveFamily = false;
	private AutoScrollViewPager viewPager;
	private ImageView imageView;
	private ImageView[] imageViews;
	private LinearLayout group;

	/**
	 * requestWindowFeature must run before any content view is set, so it precedes super.onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	@TargetApi(11)
	@Override
	public void onCreate() {
		setContentView(R.layout.activity_introduce);
		// getExtras() returns null when the intent carries no extras; the empty catch then keeps
		// the default false.
		try{
			isOld = getIntent().getExtras().getBoolean("isOld");
		}catch(Exception e){}
		try{
			haveFamily = getIntent().getExtras().getBoolean("haveFamily");
		}catch(Exception e){}
		
		newUser = (LinearLayout)findViewById(R.id.newUser);
		introduceText = (TextView)findViewById(R.id.txtGuide0);
		introduceText2 = (TextView)findViewById(R.id.txtGuide);
		bottomLayout = (RelativeLayout)findViewById(R.id.bottomLayer);
		
		
		// Any locale other than "zh-CN" shows the first entry of the default caption arrays.
		if(CommonFunction.getLocaleLanguage().equals("zh-CN")){
			introduceText.setText(getString(introduceTxt_cn[0]));
			introduceText2.setText(getString(introduceTxt2_cn[0]));
		}else{
			introduceText.setText(getString(introduceTxt[0]));
			introduceText2.setText(getString(introduceTxt2[0]));
		}

		int[] img;
		
		getLayoutInflater();
		group = (LinearLayout) findViewById(R.id.viewGroup);
		viewPager = (AutoScrollViewPager) findViewById(R.id.introducePages);
		
		if(CommonFunction.getLocaleLanguage().equals("zh-CN")){
			img = introduceImage_cn;
		}else{
			img = introduceImage_tw;
		}
		
		// Adds one indicator dot per image, each 20x20 pixels with 7-pixel side margins, left to
		// right into viewGroup; four default images make a row 4 × (20 + 14) = 136 pixels wide.
		imageViews = new ImageView[img.length];
		for (int i = 0; i < img.length; i++) {
			imageView = new ImageView(IntroduceActivity.this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
			params.setMargins(7, 0, 7, 0);
			imageView.setLayoutParams(params);
			
			imageViews[i] = imageView;

			// Dot 0 starts black because page 0 is shown first; onPageSelected keeps the same
			// scheme of one black dot for the current page and white for the rest.
			if (i == 0) {
				imageViews[i].setImageResource(R.drawable.introduce_indicator_nonfocused_black);
			} else {
				imageViews[i].setImageResource(R.drawable.introduce_indicator_focused_white);
			}

			group.addView(imageViews[i]);
		}
		
		// The adapter gets the same image array as the dots, so the page count equals the dot
		// count.
		viewPager.setAdapter(new IntroducePagerAdapter(this, getSupportFragmentManager(), img));
		// Keeps up to three pages on each side of the current one, which holds all four default
		// pages in memory.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setOnPageChangeListener(new IntroducePageChangeListener());
		
		initButton();
		
		
		//autoscroll proxy
		viewPager.setAutoScrollDurationFactor(10);
		viewPager.startAutoScroll();
		
		
		// The request runs on its own thread because Android rejects network I/O on the main
		// thread; its result, or null on failure, is only logged.
		Runnable t = new Runnable() {
			
			@Override
			public void run() {
				RTILog.t("TEST~~~", "--" + sendPostDataToInternet("qq"));
			}
		};
		
		Thread threan = new Thread(t);
		threan.start();
		
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back does nothing until confirmed: the negative button only closes the dialog, while the
		// positive one performs the normal back step and then resets the Singleton.
		MyDialog confirm = new MyDialog(this);
		confirm.setMessage(getString(R.string.exit_confirm_msg));
		confirm.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		confirm.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// IntroduceActivity.super reaches the inherited back behaviour; calling
						// onBackPressed() here would open this dialog again.
						IntroduceActivity.super.onBackPressed();
						Singleton.reset();
					}
				});
		confirm.show();
	}

	/**
	 * Each button starts its target with request code 1 and a left-push transition; replies arrive
	 * in onActivityResult, which does not look at the request code.
	 */
	private void initButton() {
		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(IntroduceActivity.this, UserLogin.class);
				intent.putExtra("return", true);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		register = (Button) findViewById(R.id.register);
		register.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(IntroduceActivity.this, UserRegister.class);
				intent.putExtra("unfamiliar", true);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		older = (Button) findViewById(R.id.oldUser);
		older.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(IntroduceActivity.this, VerificationActivity.class);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

	/**
	 * Only result code 106 is acted on, finishing this screen whichever button started the child;
	 * any other result leaves the introduction showing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 106:
			finish();
			break;
		}
	}
	
	/**
	 * Keeps the dots and captions in step with the selected page; only page selection does any
	 * work.
	 */
	class IntroducePageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			
			// Each pass marks the selected dot black and paints every other dot white, so
			// afterwards exactly one dot is black; for position 2 of four, dots 0, 1 and 3 are
			// white.
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[position]
						.setImageResource(R.drawable.introduce_indicator_nonfocused_black);
				if (position != i) {
					imageViews[i]
							.setImageResource(R.drawable.introduce_indicator_focused_white);
				}
			}
			
			// The zh-CN branch sets entry 0 of both Chinese captions whatever the position.
			if(CommonFunction.getLocaleLanguage().equals("zh-CN")){
				introduceText.setText(getString(introduceTxt_cn[0]));
				introduceText2.setText(getString(introduceTxt2_cn[0]));
				
				// When the second caption reports more than two lines, the same string is set
				// again without its newline characters so it wraps by width alone.
				if(introduceText2.getLineCount()>2){
					introduceText2.setText(getString(introduceTxt2_cn[position]).replace("\n", ""));
				}
			}else{
				introduceText.setText(getString(introduceTxt[position]));
				introduceText2.setText(getString(introduceTxt2[position]));
				
				if(introduceText2.getLineCount()>2){
					introduceText2.setText(getString(introduceTxt2[position]).replace("\n", ""));
				}
			}
			
		}
		
	}
	
	
	
	/**
	 * Posts one UTF-8 form field, APIMethod=phoneTest, and returns the response body only for HTTP
	 * 200; any other status or any exception is logged and yields null. strTxt is not part of the
	 * request.
	 */
	private String sendPostDataToInternet(String strTxt){
		// 新建HttpPost对象
		HttpPost httpRequest = new HttpPost("https://egov.uscis.gov/");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("APIMethod", "phoneTest"));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 若状态码为200 ok 接收来自伺服器的回应字串
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				return strResult;
			} else {
				Log.d("post_test0", "no message");
			}
		} catch (ClientProtocolException e) {
			Log.d("post_test1", e.toString());
		} catch (IOException e) {
			Log.d("post_test2", e.toString());
		} catch(Exception e){
			Log.d("post_test3", e.toString());
		}
		return null;
	}
	
}
