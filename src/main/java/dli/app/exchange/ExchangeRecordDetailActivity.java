/*
 * Shows one exchange record, picked by the "pos" index passed in the intent from the record list.
 * onCreate binds the views and registers with Singleton only when the index is valid.
 * setOperationData then fetches the record at that index from the shared ExchangeData list.
 * setInfo fills the text rows and renders the record's HTML content in a transparent WebView, with
 * images capped at the screen width. getTime turns a seconds timestamp into display text.
 */
package dli.app.exchange;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.R;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.bonus.ExchangeData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ExchangeRecordDetailActivity extends BaseActivity implements IExcerpt {
	private IOperationData op;
	private CustomActionBar csActionBar;

	private JSONObject recordData;
	private WebView contentWebView;
	private TextView txtName;
	private TextView txtOrderNo;
	private TextView txtTime;
	private TextView txtState;
	private TextView txtInfo;
	private TextView titInfo;
	private int pos;

	@Override
	protected void onCreate() {
		setContentView(R.layout.activity_exchange_record_detail);
		csActionBar = new CustomActionBar(getApplicationContext(), this);
		csActionBar.setTitle(getString(R.string.ex_detail_title));
		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest.Builder adRequest = new AdRequest.Builder();

		if (RTILog.DEBUG) {
			adRequest.addTestDevice(AdRequest.DEVICE_ID_EMULATOR); // All
																	// emulators
																	// will
																	// receive
																	// test ads
			adRequest.addTestDevice("687CA1C939F82FFF777F42BD3ACE129E");
		}

		mAdView.loadAd(adRequest.build());

		// -1 is the default when the extra is missing, which sends the activity to the
		// toast-and-finish branch.
		pos = getIntent().getIntExtra("pos", -1);

		if (pos > -1) {
			init();

			Singleton.addExcerpt(this, this);
		} else {
			ImageToast.makeNormal(getApplicationContext(),"Out of Record List");
			finish();
		}

	}

	@Override
	public void setOperationData(IOperationData op) {
		this.op = op;
		// If the shared data or its list is absent, nothing is filled in and the screen stays open
		// showing the layout's defaults.
		if (ExchangeData.hasData(op)
				&& ExchangeData.getData(op).getRecordList() != null) {

			// optJSONObject gives null for an index past the end, for example pos 5 in a
			// three-item list, which leads to the finish branch.
			recordData = ExchangeData.getData(op).getRecordList()
					.optJSONObject(pos);
			if (recordData == null) {
				ImageToast.makeNormal(getApplicationContext(),"Out of Record List");
				finish();
			} else {
				setInfo();

			}
		}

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
		super.onBackPressed();
	}

	private void init() {
		txtName = (TextView) findViewById(R.id.txtName);
		txtOrderNo = (TextView) findViewById(R.id.txtOrderNo);
		txtTime = (TextView) findViewById(R.id.txtTime);
		txtState = (TextView) findViewById(R.id.txtState);
		txtInfo = (TextView) findViewById(R.id.txtInfo);
		titInfo = (TextView) findViewById(R.id.titleInfo);
		contentWebView = (WebView) findViewById(R.id.content);

	}

	private void setInfo() {
		txtName.setText(recordData.optString("product"));
		txtOrderNo.setText(recordData.optString("exchange_id"));
		txtTime.setText(getTime(recordData.optString("created")));

		Integer state = recordData
				.optInt("exchange_state");
		// optInt yields 0 for a missing state, so such a record shows the first exchange_status
		// entry; the state value indexes that array directly.
		String status = getResources().getStringArray(R.array.exchange_status)[state];

		txtState.setText(status);

		String contact = recordData.optString("contact");
		// Contact is preferred over code, and the literal text "null" counts as no value.
		if (contact.length() > 0 && !contact.equals("null")) {

			titInfo.setText(getString(R.string.ex_detail_row5_1));
			txtInfo.setText(contact);

		} else {
			
			
			String code = recordData.optString("code");
			
			// When neither field has text, the fifth row keeps the title and value from the
			// layout.
			if (code.length() > 0 && !code.equals("null")) {
				titInfo.setText(getString(R.string.ex_detail_row5_2));
				txtInfo.setText(code);
			} 

		}

		contentWebView.setBackgroundColor(0);

		// Limit images to the screen width in dp
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Converts pixels to dp for the CSS limit, for example 1080 px at density 3.0 gives
		// max-width 360px.
		dm.widthPixels = (int) (dm.widthPixels / dm.density);
		String content = recordData.optString("content")
				.replace("<h3>", "").replace("</h3>", "");
		String html = "<head><style>img{max-width:" + dm.widthPixels
				+ "px !important;}"
				+ "\t\t\t\t\tbody{font-size:110%;}</style></head><body>"
				+ content + "</body>";

		// With a null base URL, relative links in the content have no base to resolve against.
		contentWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8",
				null);
	}

	@SuppressLint("SimpleDateFormat")
	public String getTime(String user_time) {
		SimpleDateFormat time_sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// user_time holds whole seconds; multiplying by 1000 gives Date's milliseconds, so "60"
		// becomes 60000, formatted in the device's default time zone.
		Date d = new Date(Long.parseLong(user_time) * 1000);
		return time_sdf.format(d);
	}
}
