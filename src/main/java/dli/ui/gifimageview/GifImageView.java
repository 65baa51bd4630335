package dli.ui.gifimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that plays a GIF given as bytes. Each frame is drawn into a bitmap that the view
 * shows, so the usual ImageView sizing (max width and height, scale type) applies.
 */
public class GifImageView extends ImageView implements Runnable {

	private Movie movie;
	private Bitmap frame;
	private boolean animating;
	private long start;

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Loads a GIF and shows its first frame; null or bytes that are not a GIF clear the view. */
	public void setBytes(byte[] bytes) {
		stopAnimation();
		movie = bytes == null ? null : Movie.decodeByteArray(bytes, 0, bytes.length);
		if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
			movie = null;
			frame = null;
			setImageBitmap(null);
			return;
		}
		frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
		drawFrame(0);
		setImageBitmap(frame);
	}

	public void startAnimation() {
		if (movie == null || animating)
			return;
		animating = true;
		start = SystemClock.uptimeMillis();
		post(this);
	}

	public void stopAnimation() {
		animating = false;
		removeCallbacks(this);
	}

	public boolean isAnimating() {
		return animating;
	}

	@Override
	public void run() {
		if (!animating || movie == null)
			return;
		int duration = movie.duration();
		drawFrame(duration > 0 ? (int) ((SystemClock.uptimeMillis() - start) % duration) : 0);
		invalidate();
		postDelayed(this, 40);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAnimation();
	}

	private void drawFrame(int time) {
		frame.eraseColor(Color.TRANSPARENT);
		movie.setTime(time);
		movie.draw(new Canvas(frame), 0, 0);
	}
}
