package dli.ui.function;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.jsoup.Jsoup;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import dli.mepub.controller.R;

/**
 * Static helpers shared by the screens: screen sizes, keyboard, emoji filter, image files and the
 * launcher badge.
 */
public class CommonFunction {

	/** Set by the last filterEmoji call and read by isHasEmoji. */
	private static boolean hasEmoji = false;

	public static void closeKB(Activity activity) {
		if (activity == null || activity.getCurrentFocus() == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/** "language-COUNTRY" of the default locale, e.g. "zh-TW". */
	public static String getLocaleLanguage() {
		Locale l = Locale.getDefault();
		return String.format("%s-%s", l.getLanguage(), l.getCountry());
	}

	/**
	 * Drops characters outside the Basic Multilingual Plane (emoji and other 4-byte UTF-8
	 * characters) and records whether any were dropped.
	 */
	public static String filterEmoji(String source) {
		StringBuilder sb = new StringBuilder();
		boolean found = false;
		if (source != null) {
			for (int i = 0; i < source.length(); i++) {
				char c = source.charAt(i);
				if (Character.isSurrogate(c))
					found = true;
				else
					sb.append(c);
			}
		}
		hasEmoji = found;
		return sb.toString();
	}

	public static boolean isHasEmoji() {
		return hasEmoji;
	}

	public static int getScreenWidthPx(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeightPx(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static float dp2px(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** A dimension resource in dp, for setTextSize(COMPLEX_UNIT_DIP, ...). */
	public static float getXmlDef(Context context, int dimenRes) {
		return context.getResources().getDimension(dimenRes) / context.getResources().getDisplayMetrics().density;
	}

	private static int screenSize(Context context) {
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static boolean isTablet(Context context) {
		return screenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String getSizeName(Context context) {
		switch (screenSize(context)) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			return "small";
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			return "normal";
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			return "large";
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			return "xlarge";
		default:
			return "undefined";
		}
	}

	/**
	 * Launcher icon badge: clear resets the unread count to 0, otherwise it grows by one. The
	 * count is kept in preferences and sent with the launchers' badge broadcast.
	 */
	public static void updateShortcutBadge(Context context, boolean clear) {
		SharedPreferences sp = context.getSharedPreferences("shortcut_badge", Context.MODE_PRIVATE);
		int count = clear ? 0 : sp.getInt("count", 0) + 1;
		sp.edit().putInt("count", count).commit();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch == null || launch.getComponent() == null)
			return;
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
		context.sendBroadcast(intent);
	}

	/** The thumbnail of a YouTube link (no network access); null when no video id is found. */
	public static String getImageUrlQuietly(String link) {
		try {
			Uri uri = Uri.parse(link);
			String id = uri.getQueryParameter("v");
			if (id == null) {
				String[] parts = link.split("/");
				if (parts.length > 3)
					id = parts[3].trim();
			}
			return id == null || id.length() == 0 ? null : "http://img.youtube.com/vi/" + id + "/0.jpg";
		} catch (Exception e) {
			return null;
		}
	}

	/** Downloads the page and returns its title; "" on any failure. Not for the UI thread. */
	public static String getTitleQuietly(String link) {
		try {
			return Jsoup.connect(link).get().title();
		} catch (Exception e) {
			return "";
		}
	}

	/** The file path behind a picked content Uri, or null when it has none. */
	public static String getPath(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			if ("file".equalsIgnoreCase(uri.getScheme()))
				return uri.getPath();
			String selection = null;
			String[] args = null;
			if (DocumentsContract.isDocumentUri(context, uri)) {
				String[] split = DocumentsContract.getDocumentId(uri).split(":");
				String authority = uri.getAuthority();
				if ("com.android.externalstorage.documents".equals(authority))
					return "primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
				if ("com.android.providers.downloads.documents".equals(authority)) {
					uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(split[0]));
				} else if ("com.android.providers.media.documents".equals(authority)) {
					if ("image".equals(split[0]))
						uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					else if ("video".equals(split[0]))
						uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					else
						uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					selection = "_id=?";
					args = new String[] { split[1] };
				}
			}
			cursor = context.getContentResolver().query(uri, new String[] { "_data" }, selection, args, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Copies the picked image into a cache file "uid-time.png" (".gif" for a GIF, which keeps its
	 * animation) for upload. Returns null when the copy fails.
	 */
	public static File GetImageFile(Context context, int uid, Uri uri) {
		String path = getPath(context, uri);
		String ext = path != null && path.toLowerCase(Locale.US).endsWith(".gif") ? ".gif" : ".png";
		File file = new File(context.getCacheDir(), uid + "-" + System.currentTimeMillis() + ext);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			out.flush();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	/** Decodes a drawable resource with the smaller RGB_565 config to limit memory use. */
	public static Bitmap ReadBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		return BitmapFactory.decodeStream(context.getResources().openRawResource(resId), null, opt);
	}

	/** Gives the view the width `width` and the height that keeps the w:h ratio. */
	private static void setSize(View view, int width, int w, int h, int maxHeight) {
		ViewGroup.LayoutParams pa = view.getLayoutParams();
		if (pa == null)
			pa = new ViewGroup.LayoutParams(width, 0);
		pa.width = width;
		pa.height = (int) ((long) width * h / w);
		if (maxHeight > 0 && pa.height > maxHeight)
			pa.height = maxHeight;
		view.setLayoutParams(pa);
	}

	/** Sizes the view to the screen width at the image's ratio; limitHeight caps it at the screen height. */
	public static void initViewSize(Context context, View view, int w, int h, boolean limitHeight) {
		setSize(view, getScreenWidthPx(context), w, h, limitHeight ? getScreenHeightPx(context) : 0);
	}

	public static void initImageViewSize(Context context, ImageView view, int w, int h) {
		initViewSize(context, view, w, h, false);
	}

	/** Sizes a comment image to the width left beside the avatar column and its padding. */
	public static void initCommentViewSize(Context context, View view, int w, int h, int iconDimenRes, int paddingDimenRes) {
		int width = getScreenWidthPx(context) - context.getResources().getDimensionPixelSize(iconDimenRes)
				- 2 * context.getResources().getDimensionPixelSize(paddingDimenRes);
		setSize(view, width, w, h, 0);
	}

	public static void initCommentImageViewSize(Context context, ImageView view, int w, int h) {
		initCommentViewSize(context, view, w, h, R.dimen.comment_icon_size, R.dimen.padding_medium);
	}
}
