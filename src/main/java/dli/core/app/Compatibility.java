/*
 * Wraps platform calls that exist only from API level 11 so callers can run on older releases.
 * Each helper checks SDK_INT against VERSION_CODE_HONEYCOMB, then either calls the newer API or
 * falls back or does nothing. Reflection errors are printed and otherwise ignored.
 */
package dli.core.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;

public class Compatibility {
	
	public static int VERSION_CODE_HONEYCOMB = 11;
	public static final int AsyncTask_POOL_FIVE = 1;
	public static final int AsyncTask_POOL_NEW = 2;
	
	public static void fixFlash(Activity activity) {
		if (android.os.Build.VERSION.SDK_INT >= VERSION_CODE_HONEYCOMB) {
        	try {            	     
        	    Class<WindowManager.LayoutParams> layoutParamsClass = WindowManager.LayoutParams.class;
        	    // The flag is looked up by reflection, and its value is applied as both flags and
        	    // mask, turning hardware acceleration on for the window.
        	    Field flagHardwareAcceleratedField = layoutParamsClass.getField("FLAG_HARDWARE_ACCELERATED");
        	    int flagHardwareAccelerated = flagHardwareAcceleratedField.getInt(null);
        	    activity.getWindow().setFlags(flagHardwareAccelerated, flagHardwareAccelerated);
        	} catch (SecurityException e) {
        	      e.printStackTrace();
        	} catch (NoSuchFieldException e) {
        	      e.printStackTrace();
        	} catch (IllegalArgumentException e) {
        	      e.printStackTrace();
        	} catch (IllegalAccessException e) {
        	      e.printStackTrace();
        	}
        }
	}
	
	public static void setWebViewTransparent(WebView web) {
		if (android.os.Build.VERSION.SDK_INT >= VERSION_CODE_HONEYCOMB) {
			try {
				// setLayerType is reached by reflection and given the software layer type with no
				// paint.
				Method method = View.class.getDeclaredMethod("setLayerType", int.class, Paint.class);
				method.invoke(web, View.LAYER_TYPE_SOFTWARE, null);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
			    e.printStackTrace();
			} catch (IllegalAccessException e) {
			    e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} 
		}    	
    	// Runs on every API level, outside the version check.
    	web.setBackgroundColor(Color.TRANSPARENT);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void execute(AsyncTask<Void, ?, ?> task, int poolMode) {
		// Mode 1 uses the shared AsyncTask pool, and mode 2 a new cached thread pool created for
		// each call. Mode 0 or any unknown value uses plain execute, and below API 11 every mode
		// falls back to execute.
		switch (poolMode) {
		case Compatibility.AsyncTask_POOL_FIVE:
			if (Build.VERSION.SDK_INT >= VERSION_CODE_HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			else
				task.execute(new Void[0]);
			break;
		case Compatibility.AsyncTask_POOL_NEW:
			if (Build.VERSION.SDK_INT >= VERSION_CODE_HONEYCOMB)
				task.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);				
			else
				task.execute(new Void[0]);
			break;
		case 0:
		default :
			task.execute(new Void[0]);
		}
	}
	
	public static void setIconReturn(Activity activity, boolean stauts) {
		if (android.os.Build.VERSION.SDK_INT >= VERSION_CODE_HONEYCOMB) {
			activity.getActionBar().setHomeButtonEnabled(stauts);
			activity.getActionBar().setDisplayHomeAsUpEnabled(stauts);
		}
	}
	
	/**
	 * True only on API level 11 and above.
	 */
	public static boolean actionBarAvailable() {
		if(Build.VERSION.SDK_INT >= VERSION_CODE_HONEYCOMB) {
			return true;
		}
		
		return false;
	}		
}
