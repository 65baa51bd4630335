/*
 * Builds the about screen: a custom action-bar title, the installed version name, and tappable
 * rows that hand off to other apps through implicit intents for the website, the store listing,
 * email and the phone dialer. The device locale decides what shows. The call and bottom sections
 * appear only for zh-TW, and the rating link picks its store by whether the locale is zh-CN. Each
 * handler catches ActivityNotFoundException and shows a centered toast instead, so a missing
 * target app does not crash the screen.
 */
package dli.app.wowbwow;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.ui.function.CommonFunction;

public class AboutMeActivity extends BaseActivity {

	private CustomActionBar csActionBar;
	private TextView webUrl;
	private RelativeLayout callLayout;
	private RelativeLayout bottom;
	private TextView call2;

	/**
	 * Overrides BaseActivity's no-argument hook. The layout must be set before the findViewById
	 * calls below, which return null without it.
	 */
	@Override
	public void onCreate() {
		setContentView(R.layout.activity_about_me);
		csActionBar = new CustomActionBar(getApplicationContext(), this);
		csActionBar.setTitle(getString(R.string.about));

		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);

		TextView versionView = (TextView) findViewById(R.id.version);

		// Shown as "?" when the package lookup throws.
		String version = "?";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		versionView.setText(version);

		webUrl = (TextView) findViewById(R.id.webUrl);
		// The host integer indexes the hosts string array and must stay within its bounds; for
		// example, host 1 picks the second entry. The web listener later reads this text back as
		// the URL to open.
		int inUse = getResources().getInteger(R.integer.host);
		String host = getResources().getStringArray(R.array.hosts)[inUse];
		webUrl.setText(host);
		TextView web1 = (TextView)findViewById(R.id.web1);
		webUrl.setOnClickListener(web);
		web1.setOnClickListener(web);

		TextView rateUs = (TextView)findViewById(R.id.rateUs);
		rateUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For zh-CN, only the app's own store link is tried. Other locales try the market
				// URI first, fall back to that same store link, and show a toast only if both
				// fail.
				if (CommonFunction.getLocaleLanguage().equals("zh-CN")) {
					try {
						Intent it = new Intent(Intent.ACTION_VIEW,
								Uri.parse(getString(R.string.wowbwow_store)));
						// Wrapped in a chooser so the user picks the handling app each time.
						AboutMeActivity.this.startActivity(Intent.createChooser(it,
								getString(R.string.app_update_choose)));
					} catch (ActivityNotFoundException e) {
						ImageToast.makeNormal(getApplicationContext(),
								R.string.noApplicationCanDo);
					}
				}else{
					try {
						Uri uri = Uri.parse(getResources().getString(R.string.market));
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						AboutMeActivity.this.startActivity(Intent.createChooser(it,
								getString(R.string.app_update_choose)));
					} catch (ActivityNotFoundException e) {
						try {
							Intent it = new Intent(Intent.ACTION_VIEW,
									Uri.parse(getString(R.string.wowbwow_store)));
							AboutMeActivity.this.startActivity(Intent.createChooser(it,
									getString(R.string.app_update_choose)));
						} catch (ActivityNotFoundException e1) {
							ImageToast.makeNormal(getApplicationContext(),
									R.string.noApplicationCanDo);
						}
					}
				}
				// Runs after every branch, including the toast fallbacks, so the slide animation
				// applies even when nothing was launched.
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
		});

		callLayout = (RelativeLayout) findViewById(R.id.callLayout);
		bottom = (RelativeLayout) findViewById(R.id.bottom);
		if (CommonFunction.getLocaleLanguage().equals("zh-TW")) {
			callLayout.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
		} else {
			callLayout.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
		}
		TextView mail1 = (TextView) findViewById(R.id.mail1);
		TextView mail2 = (TextView) findViewById(R.id.mail2);
		mail1.setOnClickListener(sendMail);
		mail2.setOnClickListener(sendMail);
		TextView call1 = (TextView) findViewById(R.id.call1);
		// Kept as a field because callUs dials whatever number this view shows, for both call
		// rows.
		call2 = (TextView) findViewById(R.id.call2);
		call1.setOnClickListener(callUs);
		call2.setOnClickListener(callUs);
	}

	/**
	 * Builds a mailto URI whose body is prefilled with blocks separated by a blank line: the app
	 * version, the Android release, the device model and maker, a description prompt, and the
	 * phone line.
	 */
	private View.OnClickListener sendMail = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String version;

			try {
				version = getString(R.string.contact_version, getPackageManager()
						.getPackageInfo(getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				version = getString(R.string.contact_version, "?");
			}

			Intent mailto = new Intent(Intent.ACTION_SENDTO);
			StringBuilder sb = new StringBuilder();
			final String BR = "\n\n";
			sb.append(version + BR);
			sb.append(getString(R.string.contact_sdk) + android.os.Build.VERSION.RELEASE
					+ BR);
			sb.append(getString(R.string.contact_device) + android.os.Build.MODEL
					+ "(" + android.os.Build.MANUFACTURER + ")" + BR);
			sb.append(getString(R.string.contact_description) + BR);

			TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// getLine1Number may return null or an empty string; in that case only the phone label
			// is appended.
			String mPhoneNumber = tMgr.getLine1Number();

			if(mPhoneNumber!=null && mPhoneNumber.length() > 0){
				sb.append(getString(R.string.contact_phone)+mPhoneNumber);
			}else{
				sb.append(getString(R.string.contact_phone));
			}
			sb.append(BR);

			// The address and body are percent-encoded with Uri.encode so newlines and spaces
			// survive inside the URI; the subject is left empty.
			String uriText = "mailto:"
					+ Uri.encode("service@support.example") + "?subject=" + "" + "&body="
					+ Uri.encode(sb.toString());

			Uri uri = Uri.parse(uriText);

			mailto.setData(uri);
			// 打开E-mail
			try {
				startActivity(Intent.createChooser(mailto,
						getString(R.string.contact_choose)));
			} catch (ActivityNotFoundException e) {
				ImageToast.makeNormal(getApplicationContext(), R.string.noApplicationCanDo);
			}
		}
	};
	private View.OnClickListener callUs = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String phoneNumber = call2.getText().toString();
			Intent intentDial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ phoneNumber));
			try {
				startActivity(intentDial);
			} catch (ActivityNotFoundException e) {
				ImageToast.makeNormal(getApplicationContext(), R.string.noApplicationCanDo);
			}
		}
	};
	private View.OnClickListener web = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Opens the text webUrl holds, which onCreate set from the hosts array; web1
				// shares this listener.
				Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(webUrl.getText().toString()));
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				ImageToast.makeNormal(getApplicationContext(), R.string.noApplicationCanDo);
			}
		}
	};


	private View.OnClickListener questionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.wowbwow_qa)));
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				ImageToast.makeNormal(getApplicationContext(), R.string.noApplicationCanDo);
			}
		}
	};

	/**
	 * Home closes the screen with the right-slide animation; other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
