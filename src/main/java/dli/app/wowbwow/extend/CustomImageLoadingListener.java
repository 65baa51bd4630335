package dli.app.wowbwow.extend;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Marks an ImageView with the URI of the image it finished showing, so callers can skip loading
 * the same image again.
 */
public class CustomImageLoadingListener implements ImageLoadingListener {
	private ImageView imageView;
	public CustomImageLoadingListener(ImageView imageView){
		this.imageView = imageView;
	}
	
	@Override
	public void onLoadingStarted(String s, View view) {
		// The tag is cleared while loading and on failure. The "already shown" checks in
		// initView then only match images that completed.
		imageView.setTag(null);
	}

	@Override
	public void onLoadingFailed(String s, View view, FailReason failReason) {
		imageView.setTag(null);
	}

	@Override
	public void onLoadingComplete(String s, View view, Bitmap bitmap) {
		// s is the URI that was loaded. It is the value callers compare against.
		imageView.setTag(s);
	}

	/**
	 * The tag stays as onLoadingStarted left it, null.
	 */
	@Override
	public void onLoadingCancelled(String s, View view) {
	}
	
}
