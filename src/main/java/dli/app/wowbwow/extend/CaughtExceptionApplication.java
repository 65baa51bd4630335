/*
 * Runs process-wide setup once when the app starts: the Fresco and Universal Image Loader image
 * libraries, crash reporting through CrashHandler and Crashlytics, and Google Analytics. The host
 * index read from resources is kept in a static so that getDefaultTracker and other code can
 * branch on it. A preference listener keeps the analytics opt-out in step with the stored tracking
 * setting. The tracker is created once and shared through a static field.
 */
package dli.app.wowbwow.extend;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import dli.app.wowbwow.R;
import dli.log.RTILog;
import dli.ui.function.CommonFunction;

import io.fabric.sdk.android.Fabric;

public class CaughtExceptionApplication extends Application {

	public static String EXCEPTION = null;
	public static Boolean CAN_POST_EVENT = true;
	public static int IN_USE_HOST = -1;
	private static final String GA_PROPERTY_ID_MAIN = "UA-XXXXXXXX-1";
	private static final String GA_PROPERTY_ID_TEST = "UA-XXXXXXXX-2";
	private static final int GA_DISPATCH_PERIOD = 30; // 傳送時間
	private static final boolean GA_IS_DRY_RUN = false;
	private static final String TRACKING_PREF_KEY = "trackingPreference"; // 是否允許ga
	public static GoogleAnalytics mGoogleAnalytics;
	public static Tracker mTracker;
	private SharedPreferences.OnSharedPreferenceChangeListener mTrackingPrefListener;

	@Override
	public void onCreate() {
		super.onCreate();
		RTILog.isApkInDebug(getApplicationContext());

		// Downsampling lets Fresco decode large images at a reduced size.
		ImagePipelineConfig config = ImagePipelineConfig
				.newBuilder(CaughtExceptionApplication.this)
				.setDownsampleEnabled(true).build();
		Fresco.initialize(CaughtExceptionApplication.this, config);

		// Must be set before getDefaultTracker runs at the end of onCreate, since that method
		// reads it to pick the analytics property.
		IN_USE_HOST = getResources().getInteger(R.integer.host);

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);
		Fabric.with(this, new Crashlytics());
		final int maxMemory = ((int) (Runtime.getRuntime().maxMemory() / 1024));

		RTILog.e("size", "" + CommonFunction.getSizeName(getApplicationContext()));

		// Guarded because the ImageLoader singleton may already be initialised; images written to
		// the disk cache are capped at 480 by 800.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration imageLconfig = new ImageLoaderConfiguration.Builder(
					CaughtExceptionApplication.this).diskCacheExtraOptions(480,
					800, null).build();

			// 初始化並傳入相關參數
			ImageLoader.getInstance().init(imageLconfig);

		}

		// google analytics
		mGoogleAnalytics = GoogleAnalytics.getInstance(this);
		// With dry run off, hits are actually sent.
		mGoogleAnalytics.setDryRun(GA_IS_DRY_RUN);
		SharedPreferences userPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Listener held in a field, since the default SharedPreferences may keep it only
		// weakly.
		userPrefs
				.registerOnSharedPreferenceChangeListener(mTrackingPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

					@Override
					public void onSharedPreferenceChanged(
							SharedPreferences sharedPreferences, String key) {
						// A missing value reads as false, so tracking stays on until the setting
						// is stored as true.
						if (key.equals(TRACKING_PREF_KEY)) {
							GoogleAnalytics
									.getInstance(getApplicationContext())
									.setAppOptOut(
											sharedPreferences.getBoolean(key,
													false));
						}

					}
				});

		// Get the tracker object to start using analytics
		getDefaultTracker();

	}

	/**
	 * Lazily creates one tracker and reuses it: host 0 selects the main property, and any other
	 * value, including the default -1, selects the test one. Synchronized so that concurrent first
	 * calls create only one tracker; it relies on mGoogleAnalytics having been set in onCreate.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			if (IN_USE_HOST == 0) {
				mTracker = mGoogleAnalytics.newTracker(GA_PROPERTY_ID_MAIN);
			} else {
				mTracker = mGoogleAnalytics.newTracker(GA_PROPERTY_ID_TEST);
			}
		}
		return mTracker;
	}
}
