/*
 * When created fresh, the activity initialises Fresco and Universal Image Loader and then runs the
 * no-argument onCreate hook for subclasses. When recreated from saved state, it instead fires the
 * app's launch intent, at most once per process because DefineCode.isRestart guards it. It then
 * backs out of itself and skips the hook.
 */
package dli.app.tool;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

@SuppressLint("NewApi")
public class BaseActivity extends ActionBarActivity{
	public String TAG;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){			
			//Force app restart
			if(!DefineCode.isRestart) {
		        Intent i = getBaseContext().getPackageManager()
		                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(i);
		        DefineCode.isRestart = true;
			}

			super.onBackPressed();
		}        	
		else {     		
			
			//fresco init
			Fresco.initialize(this);
			
	      // The loader is a process-wide singleton, so it is configured only by the first activity
	      // to get here. Later activities reuse that configuration.
	      if (! ImageLoader.getInstance().isInited()) {
	        final ImageLoaderConfiguration cfg = new ImageLoaderConfiguration.Builder(this)
	               .diskCacheExtraOptions(480, 800, null)
	               .build();
	        ImageLoader.getInstance().init(cfg);
	      }

			onCreate();
		}
		
	}

	/**
	 * Override point for subclass setup. It runs only on a fresh creation, never after a restore
	 * from saved state.
	 */
	protected void onCreate() { }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
}
