package dli.app.tool;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

/**
 * Saves bitmaps into the device's picture gallery (MediaStore) with their dates set, so they are
 * listed with the newest photos.
 */
public class CapturePhotoUtils {

	/**
	 * Stores the bitmap as a JPEG. Returns the content URI as a string, or null on failure.
	 */
	public static String insertImage(ContentResolver cr, Bitmap source, String title, String description) {
		// JPEG at quality 50.
		return insert(cr, source, title, description, Bitmap.CompressFormat.JPEG, "image/jpeg", 50);
	}

	/**
	 * Stores the bitmap losslessly as a PNG.
	 */
	public static String insertImageNoCompress(ContentResolver cr, Bitmap source, String title, String description) {
		// PNG ignores the quality value.
		return insert(cr, source, title, description, Bitmap.CompressFormat.PNG, "image/png", 100);
	}

	/**
	 * The file path behind a MediaStore content URI, or null when it is not known.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(contentUri, new String[] { MediaStore.Images.Media.DATA },
					null, null, null);
			// No cursor or no row both give null.
			if (cursor == null || !cursor.moveToFirst())
				return null;
			return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private static String insert(ContentResolver cr, Bitmap source, String title, String description,
			Bitmap.CompressFormat format, String mime, int quality) {
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.MIME_TYPE, mime);
		// DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, e.g. now = 12345678 stores
		// 12345 and 12345678.
		values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
		values.put(MediaStore.Images.Media.DATE_TAKEN, now);
		Uri url = null;
		try {
			// The gallery row is made before the bytes are written; on a null bitmap or any
			// failure it is deleted again so no empty entry is left behind.
			url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (source == null) {
				cr.delete(url, null, null);
				return null;
			}
			OutputStream out = cr.openOutputStream(url);
			try {
				source.compress(format, quality, out);
			} finally {
				// The stream is closed even when compress throws.
				out.close();
			}
			return url.toString();
		} catch (Exception e) {
			if (url != null)
				cr.delete(url, null, null);
			return null;
		}
	}
}
