/*
 * Serves a seed image from a local server on port 18767 and loads it through two downloaders in
 * turn. ImageDownLoader has to fit the image to an 80-pixel-wide layout, hand it to the callback,
 * and serve the same Bitmap again after the server stops. BasicImageDownloader has to report
 * progress up to 100 and deliver the image. Both finish in the background, so each test waits with
 * Idle.until for the result to appear.
 */
package dli.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dli.Idle;
import dli.app.tool.BasicImageDownloader;
import drupalstub.DrupalServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTest {
	/**
	 * The port in this URL must match the one the server starts on below.
	 */
	private static final String URL = "http://127.0.0.1:18767/files/seed/school.png";
	private DrupalServer server;
	private Activity activity;

	@Before
	public void start() throws Exception {
		server = new DrupalServer(18767, "wowbwow-android", "wowbwow-api-key", "wowbwow-api-pass");
		server.start();
		// Builds a real Activity, so the views and the loader have a context.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void imageDownLoaderFitsTheImageToTheLayoutAndKeepsIt() throws Exception {
		final RelativeLayout layout = new RelativeLayout(activity);
		// Lays the layout out at 80 by 300, the size the loader fits the image to.
		layout.layout(0, 0, 80, 300);
		layout.setTag(URL);
		final List<Bitmap> got = new ArrayList<Bitmap>();
		ImageDownLoader.OnImageDownload show = new ImageDownLoader.OnImageDownload() {
			@Override
			public void onDownloadSucc(Bitmap bitmap, String url, RelativeLayout view, int error) {
				view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
				got.add(bitmap);
			}
		};
		ImageDownLoader loader = new ImageDownLoader();
		loader.ImageDownLoad(URL, 100, layout, activity, "oral/thumb", show);
		Idle.until(new Callable<Boolean>() {
			public Boolean call() {
				return got.size() == 1;
			}
		});
		// The delivered bitmap is 80 wide, the layout's width, and 40 high.
		assertEquals(80, got.get(0).getWidth());
		assertEquals(40, got.get(0).getHeight());
		assertSame(got.get(0), ((BitmapDrawable) layout.getBackground()).getBitmap());

		// Stops the server first, so a second load can succeed only without the network.
		server.stop();
		loader.ImageDownLoad(URL, 100, layout, activity, "oral/thumb", show);
		// Checked right after the call with no waiting, so the second load must deliver the Bitmap
		// object it kept from the first.
		assertSame(got.get(0), got.get(1));
	}

	@Test
	public void basicImageDownloaderReportsProgressAndTheImage() throws Exception {
		final ImageView view = new ImageView(activity);
		final List<Integer> progress = new ArrayList<Integer>();
		new BasicImageDownloader(new BasicImageDownloader.OnImageLoaderListener() {
			@Override
			public void onError(BasicImageDownloader.ImageError error) {
				progress.add(-1);
			}

			@Override
			public void onProgressChange(int percent) {
				progress.add(percent);
			}

			@Override
			public void onComplete(Bitmap result) {
				view.setImageBitmap(result);
			}
		}).download(URL, true);
		Idle.until(new Callable<Boolean>() {
			public Boolean call() {
				return view.getDrawable() != null;
			}
		});
		// This downloader delivers a bitmap 40 wide, while ImageDownLoader's was fitted to 80.
		assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		// The last progress value reported is 100.
		assertEquals(100, (int) progress.get(progress.size() - 1));
	}
}
