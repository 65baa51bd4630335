package dli.app.tool.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds a crop of an image: new Cropper(source).output(uri).asSquare().start(activity). The
 * activity gets onActivityResult with request code 6709: RESULT_OK with getOutput, or 404 with
 * getError.
 */
public class Cropper {

	/**
	 * The request code the calling activity checks in onActivityResult.
	 */
	public static final int REQUEST_CROP = 6709;
	/**
	 * Has to differ from RESULT_OK and RESULT_CANCELED so an error can be told apart.
	 */
	public static final int RESULT_ERROR = 404;
	static final String ASPECT_X = "aspect_x", ASPECT_Y = "aspect_y", ERROR = "error";

	private final Intent intent = new Intent();

	public Cropper(Uri source) {
		// CropActivity reads the source from the intent data.
		intent.setData(source);
	}

	/** Where the cropped image is written; a path ending in .png gives a PNG, else a JPEG. */
	public Cropper output(Uri output) {
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		return this;
	}

	public Cropper asSquare() {
		return withAspect(1, 1);
	}

	/**
	 * Both must be above 0 for the frame to keep the aspect; otherwise it is free.
	 */
	public Cropper withAspect(int x, int y) {
		intent.putExtra(ASPECT_X, x);
		intent.putExtra(ASPECT_Y, y);
		return this;
	}

	public void start(Activity activity) {
		// The target class is set here because the activity is known only at start.
		intent.setClass(activity, CropActivity.class);
		activity.startActivityForResult(intent, REQUEST_CROP);
	}

	public static Uri getOutput(Intent result) {
		return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	public static Throwable getError(Intent result) {
		// null when the result carries no error.
		return (Throwable) result.getSerializableExtra(ERROR);
	}
}
