/*
 * Fills RelativeLayouts with images fetched by URL. It tries a soft-reference memory cache, then a
 * file under a subdirectory of external storage or the app's files directory, and finally a
 * download on an AsyncTask. A stored image reaches the callback only when the layout's tag equals
 * the URL. A download is scaled to the layout width, written to the same file location, cached,
 * and returned on the main thread. getImageName builds both the read and the write file names, so
 * they agree for a given type and URL.
 */
package dli.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ImageDownLoader {

	/**
	 * Maps each URL to its running task; an entry is added when a task starts and removed in
	 * onPostExecute.
	 */
	private HashMap<String, GetThumbnailTask> thumbTaskList = new HashMap<String, GetThumbnailTask>();

	/**
	 * The system may clear a soft reference, so a hit still needs its get() result checked.
	 */
	private Map<String, SoftReference<Bitmap>> thumbnailCaches = new HashMap<String, SoftReference<Bitmap>>();

	public interface OnImageDownload {
		public void onDownloadSucc(Bitmap bitmap, String url,
				RelativeLayout layout, int error);
	}

	/**
	 * 
	 * @param url
	 *            资源链接
	 * @param type
	 *            资源类型
	 * @param layout
	 *            更换的背景View
	 * @param act
	 *            当前的activity
	 * @param path
	 *            URL的子目录
	 * @param onImgDown
	 *            下载完毕的回调
	 */
	public void ImageDownLoad(String url, int type,
			RelativeLayout layout, Activity act, String path,
			OnImageDownload onImgDown) {

		// The file is read on every call, even when memory already holds the bitmap. The
		// callback's last argument receives type. When the tag differs from url, both caches are
		// passed over and the download branch decides; a null url does nothing.
		SoftReference<Bitmap> currBitmap = thumbnailCaches.get(url);
		Bitmap softRefBitmap = null;
		if (currBitmap != null) {
			softRefBitmap = currBitmap.get();
		}
		String name = "";
		if (url != null) {
			name = getImageName(type, url);
		}
		Bitmap bitmap = getBitmapFromFile(act, name, path);

		if (currBitmap != null && layout != null && softRefBitmap != null
				&& url.equals(layout.getTag())) {// 已经存在此内存中的Bitmap对象
			onImgDown.onDownloadSucc(softRefBitmap, url, layout, type);
		} else if (bitmap != null && layout != null && url.equals(layout.getTag())) {// SD卡记录已经存在，下载后直接返回原本Bitmap
			onImgDown.onDownloadSucc(bitmap, url, layout, type);
		} else if (url != null && creatNewTask(layout) ) {// 需要重新下载图像
																			
			GetThumbnailTask task = new GetThumbnailTask(url, type, layout,
					act, path, onImgDown);
			task.execute(new String[] {});
			thumbTaskList.put(url, task);
		}
	}

	/**
	 * 建立新的线程，先在Map中统计是否与当前URL一致，若一致说明当前URL正在下载中
	 * 
	 * @return true 建立新的Task， false 无需建立新的Task,当前正在执行或图像内容已经存在
	 */
	private boolean creatNewTask(RelativeLayout _layout) {
		// Checks the layout's tag, not the requested URL. With no layout, a task is always
		// created.
		boolean creat_Task = true;

		if (_layout != null) {
			String curr_task_url = ((String) _layout.getTag());
			if (isTasksContains(curr_task_url)) {
				creat_Task = false;
			}
		}

		return creat_Task;
	}

	private boolean isTasksContains(String _url) {

		if (thumbTaskList != null && thumbTaskList.get(_url) != null) {
			return true;
		}
		return false;
	}

	/**
	 * 按layout的宽度放大缩小图片
	 * 
	 * @param layout
	 * @param bitmap
	 */
	private Bitmap zoomBitmap(RelativeLayout layout, Bitmap bitmap) {
		// Both axes use layout width divided by bitmap width, which keeps the aspect ratio: a
		// 400x300 bitmap in an 800-wide layout gets factor 2.0 and becomes 800x600.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidht = 1;
		float scaleHeight = 1;

		int laywidth = layout.getWidth();
		double a = laywidth;
		double w = a / width;

		scaleWidht *= w;
		scaleHeight *= w;

		matrix.postScale(scaleWidht, scaleHeight);
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);

		return newBitmap;
	}

	private void removeTaskFormMap(String _url) {
		if (_url != null && thumbTaskList != null
				&& thumbTaskList.get(_url) != null) {
			thumbTaskList.remove(_url);
		}
	}

	/**
	 * 将Bitmap保存到本地
	 * 
	 * @param path2
	 *            路径
	 * @param name
	 *            名字
	 */
	private boolean setBitmap2File(String path2, String name,
			Activity _activity, Bitmap bitmap) {
		boolean result = false;

		FileOutputStream fos = null;
		File dirfile = null;
		// Adds a leading slash when missing, so thumbs becomes /thumbs under the chosen root.
		path2 = path2 == null || !path2.startsWith("/") ? "/" + path2 : path2;
		try {
			String path;
			if (hasSDCard()) {

				path = getSDCardPath() + path2;
			} else {
				path = getPackagePath(_activity) + path2;
			}
			dirfile = new File(path, name);
			if (!dirfile.exists()) {
				File dirFile = new File(path);
				dirFile.mkdirs();
			}
			dirfile.createNewFile();// 新建文件
			fos = new FileOutputStream(dirfile);
			// Names containing .png or .PNG are saved as PNG; all others are saved as JPEG.
			if (name != null && (name.contains(".png") || name.contains(".PNG"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			}
			fos.flush();
			fos.close();
			// This is reached only when the write completes. On an exception the result stays
			// false, and the task then deletes the file.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null when the file does not exist or cannot be read or decoded.
	 */
	private Bitmap getBitmapFromFile(Activity mContext, String name,
			String path2) {
		FileInputStream fis = null;
		Bitmap bitmap = null;

		if (name != null) {

			try {
				String path;
				path2 = path2 == null || !path2.startsWith("/") ? "/" + path2
						: path2;
				if (hasSDCard()) {

					path = getSDCardPath() + path2;
				} else {
					path = getPackagePath(mContext) + path2;
				}
				File dirfile = null;
				dirfile = new File(path, name);

				if (dirfile.exists()) {
					fis = new FileInputStream(dirfile);
				} else {// 本地没有此文件 直接退出
					return null;
				}
				bitmap = BitmapFactory.decodeStream(fis);

			} catch (Exception e) {
				bitmap = null;
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	private void removeBitmapFromFile(String path2, String name,
			Activity _activity) {
		File dirfile = null;
		// Errors are ignored; this is called only to drop a file whose save failed.
		try {
			path2 = path2 == null || !path2.startsWith("/") ? "/" + path2
					: path2;
			String path;
			if (hasSDCard()) {

				path = getSDCardPath() + path2;
			} else {
				path = getPackagePath(_activity) + path2;
			}

			dirfile = new File(path, name);
			if (dirfile != null) {
				dirfile.delete();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * 判断手机是否有SD卡
	 */
	private boolean hasSDCard() {
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			return true;
		}
		return false;
	}

	/**
	 * 获取手机的sd卡路径
	 * 
	 */
	private String getSDCardPath() {
		if (hasSDCard()) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			String sdcardPath = sdcardDir.getPath();
			return sdcardPath;
		} else
			return "";
	}

	/**
	 * 
	 * 获取程序包路径
	 * 
	 */
	public String getPackagePath(Activity atvity) {
		File filesDir = atvity.getFilesDir();
		return filesDir.toString();
	}

	private class GetThumbnailTask extends AsyncTask<String, Void, Bitmap> {

		private String url;
		private String path;
		private int type;
		private Activity activity;
		private RelativeLayout layout;
		private OnImageDownload download;

		public GetThumbnailTask(String _url, int _type, RelativeLayout _layout,
				Activity _activity, String _path, OnImageDownload _downLoad) {
			url = _url;
			path = _path;
			type = _type;
			activity = _activity;
			layout = _layout;
			download = _downLoad;
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			// Runs off the main thread. Scaling happens only once the layout has a width. On an
			// exception the result is null, or the bitmap decoded before it.
			InputStream bitmap_data = null;
			URL tempUrl = null;
			Bitmap data = null;
			if (url != null) {
				try {
					tempUrl = new URL(url);

					bitmap_data = tempUrl.openStream();

					data = BitmapFactory.decodeStream(bitmap_data);
					if (data != null && layout != null && layout.getWidth() > 0) {
						data = zoomBitmap(layout, data);
					}

					// 保存到本地并加入缓存
					String thumbnailName = getImageName(type, url);
					if (data != null) {
						boolean succ = setBitmap2File(path, thumbnailName,
								activity, data);
						if (!succ) {
							removeBitmapFromFile(path, thumbnailName, activity);
						}
						// The bitmap is cached even if saving it failed.
						thumbnailCaches.put(url, new SoftReference<Bitmap>(data));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return data;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// Runs on the main thread and calls back even with a null result. Removing the task
			// afterwards allows a new download of that URL.
			if (download != null) {

				download.onDownloadSucc(result, url, layout, type);
				removeTaskFormMap(url);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * 根据type类型以及URL获取相应的图片名字
	 * @param type
	 * @param url
	 */
	private String getImageName(int type, String url) {
		// For type 201 the name is the text after the first vi/ up to /0.jpg, so a URL ending in
		// vi/abc/0.jpg gives abc. Otherwise it is the last path segment, unless that segment
		// contains a ?, in which case it is the text after the URL's last ?: a URL ending in
		// img/a.png?v=2 gives v=2.
		String name = "";
		if (type == 201) {
			// 视频缩略图从URL中解析出视频id作为名字
			String tempStr = url.substring(url.indexOf("vi/") + 3);
			String[] tempStrs = tempStr.split("/0.jpg");
			name = tempStrs[0];
		} else {
			if (url != null) {
				name = url.substring(url.lastIndexOf("/") + 1);
			}
			if (name.contains("?")) {
				name = url.substring(url.lastIndexOf("?") + 1);
			}
		}
		return name;
	}

}
