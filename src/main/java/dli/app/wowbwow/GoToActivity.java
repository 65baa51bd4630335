package dli.app.wowbwow;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.log.RTILog;
import dli.ui.function.CommonFunction;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled")
public class GoToActivity extends BaseActivity {
	private ProgressBar pd;
	private WebView wv;
	private String title;
	private String gotoUri;
	private CustomActionBar csActionBar;

	@Override
	public void onCreate() {
		title = getIntent().getStringExtra("title");
		gotoUri = getIntent().getStringExtra("gotoUri");
		if(!gotoUri.startsWith("http://") && !gotoUri.startsWith("https://")) {
			gotoUri = "http://" + gotoUri;
		}
		// finish() runs whether or not the viewer started; if starting it fails, the exception
		// message is shown as a toast.
		if(Build.VERSION.SDK_INT < 19) {
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gotoUri));
				startActivity(browserIntent);
			}
			catch(Exception e) {
				ImageToast.makeNormal(getApplicationContext(), e.getMessage());
			}
			finish();
		}
		else {
			setContentView(R.layout.activity_goto_webview);
			csActionBar = new CustomActionBar(getApplicationContext(), this);
			// Empty until onPageFinished supplies the loaded page's title.
			csActionBar.setWebTitle("");
			int[] resIcons = {R.drawable.ic_more};
			int[] resStrs = {R.string.more};
			csActionBar.setMenus(resIcons, resStrs);
			csActionBar.getBackLayout().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonFunction.closeKB(GoToActivity.this);
					stopWebView(true);
					finish();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
			});
			// Must follow setMenus, since it wires the icons that setMenus just created.
			this.setMenuClickListener(csActionBar.getMenus());
			Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
			setSupportActionBar(actionbar);
			getSupportActionBar().setCustomView(csActionBar.getView());
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			wv = (WebView)findViewById(R.id.aboutMeView);
			pd = (ProgressBar) findViewById(R.id.progressBar);
			// Runs after wv and pd are assigned, because it loads gotoUri and shows the progress
			// bar.
			initWebView();
		}
	}

	/**
	 * webView的onPause方法,会停止所有内嵌的webView停止播放
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try{
			// Called on wv, which is null on the pre-19 path or after stopWebView(true); the
			// exception this raises ends in the last catch, which ignores it.
			Class.forName("android.webkit.WebView")
			.getMethod("onPause", (Class[]) null)
			.invoke(wv, (Object[]) null);
		}catch(ClassNotFoundException cnfe){
			RTILog.e("GotoActivity", cnfe.getMessage());
		}catch(NoSuchMethodException nsme){
			RTILog.e("GotoActivity", nsme.getMessage());
		}catch(InvocationTargetException ite){
			RTILog.e("GotoActivity", ite.getMessage());
		}catch(IllegalAccessException iae){
			RTILog.e("GotoActivity", iae.getMessage());
		}catch(Exception e){
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try{
			// Same reflective call as onPause, but here every failure, including a null wv, is
			// logged.
			Class.forName("android.webkit.WebView")
			.getMethod("onResume", (Class[]) null)
			.invoke(wv, (Object[]) null);
		}catch(ClassNotFoundException cnfe){
			RTILog.e("GotoActivity", cnfe.getMessage());
		}catch(NoSuchMethodException nsme){
			RTILog.e("GotoActivity", nsme.getMessage());
		}catch(InvocationTargetException ite){
			RTILog.e("GotoActivity", ite.getMessage());
		}catch(IllegalAccessException iae){
			RTILog.e("GotoActivity", iae.getMessage());
		}catch(Exception e){
			RTILog.e("GotoActivity", e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		// Clears the page before super.onBackPressed finishes the activity; passing true also
		// drops wv, so later lifecycle calls find it null.
		stopWebView(true);
		super.onBackPressed();
		/*hide KeyBoard*/
		if(this.getCurrentFocus() != null) {
			InputMethodManager  im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
		}
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);  
	}

	/**
	 * Stops any load in progress before starting the new one. Does nothing when wv is null, that
	 * is before initWebView, on the pre-19 path, or after stopWebView(true).
	 */
	public void loadUrl(String url) {
		if(url != null) {
			RTILog.e("GotoActivity", "loadUrl:"+url);
		}
		if(wv != null) {
			RTILog.e("GotoActivity", "load not null");
			wv.stopLoading();
			wv.loadUrl(url);
			pd.setVisibility(View.VISIBLE);
		}
	}
	/*Click Most Menu Event*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes directly; any other item goes to the superclass, whose result is returned.
		boolean consumed = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Set menuOnClickListener
	 *
	 * @param menuArray
	 */
	private void setMenuClickListener(
			ArrayList<HashMap<String, ImageView>> menuArray) {
		// Each menu map is keyed by its label string; only the entry keyed by the "more" string
		// gets the dialog listener. The dialog's item order sets which: 0 copies the link, 1 opens
		// the chooser.
		for (int i = 0; i < menuArray.size(); i++) {
			HashMap<String, ImageView> menu = menuArray.get(i);
			if (menu.containsKey(getString(R.string.more))) {
				ImageView icon = menu.get(getString(R.string.more));
				icon.setOnClickListener(new View.OnClickListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public void onClick(View v) {
						String[] list = new String[] { getString(R.string.goto_copylink),
								getString(R.string.goto_browser) };
						AlertDialog dialog = new AlertDialog.Builder(GoToActivity.this)
						.setItems(list, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									// The text clipboard class is used below API 11; from API 11
									// the link is stored as ClipData.
									if(Build.VERSION.SDK_INT < 11) {
										android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
										clipboard.setText(gotoUri); 
										ImageToast.makeNormal(getApplicationContext(), R.string.goto_copy);
									}
									else {
										android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
										ClipData clip = ClipData.newPlainText("gotoUri", gotoUri);
										clipboard.setPrimaryClip(clip);
										ImageToast.makeNormal(getApplicationContext(), R.string.goto_copy);
									}
									break;
								case 1:
									try {
										Uri uri = Uri.parse(gotoUri);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										// The chooser lets the user pick the app; when no app can
										// handle the address, a toast is shown instead of
										// crashing.
										GoToActivity.this.startActivity(Intent.createChooser(intent, getString(R.string.goto_browser)));
									} catch (ActivityNotFoundException ex) {
										ImageToast.makeNormal(getApplicationContext(), R.string.noApplicationCanDo);
									}
									break;
								default:
									break;
								}
							}
						}).create();
						dialog.show();
					}
				});
			}
		}
	}

	private void initWebView() {
		if(wv != null) {
			/* 加入設定 */
			WebSettings webSettings = wv.getSettings();
			webSettings.setUseWideViewPort(true);/*擴大與螢幕內容適配 */
			webSettings.setLoadWithOverviewMode(true); /* 縮小內容以適應螢幕寬度 */
			webSettings.setJavaScriptEnabled(true); /* 加入 JavaScript */
			webSettings.setSupportZoom(true); /* 可縮放 */
			webSettings.setBuiltInZoomControls(true); /* 顯示縮放按鈕 */
			// onPageStarted shows the progress bar and onPageFinished hides it, so the bar tracks
			// each navigation, including links followed inside the page.
			wv.setWebViewClient(new WebViewClient() {
				// 頁面載入時顯示進度條，載入完成後隱藏
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					pd.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					if(view.getTitle() != null && csActionBar != null) {
						// Titles longer than 10 characters go to setWebTitle, shorter ones to
						// setTitle; a 12-character title uses setWebTitle.
						if(view.getTitle().length() > 10) {
							csActionBar.setWebTitle(view.getTitle());
						}
						else {
							csActionBar.setTitle(view.getTitle());
						}
					}
					pd.setVisibility(View.GONE);
				}
			});
			// Only onCreate calls this, after adding a scheme, so gotoUri is neither null nor
			// empty here.
			if(gotoUri != null && !"".equals(gotoUri)) {
				loadUrl(gotoUri);
			}
		}
	}

	/**
	 * Stops loading, then loads an empty address and reloads so the old page stops. With isExit
	 * the reference is dropped, so later loadUrl and lifecycle calls find null.
	 */
	private void stopWebView(boolean isExit) {
		if(wv != null) {
			wv.stopLoading();
			wv.loadUrl("");
			wv.reload();
		}
		if(isExit) {
			wv = null;
		}
	}
}
