package dli.app.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A scratch card: a solid overlay that the finger wipes away, revealing the views behind it.
 * The callback hears the wiped share (0 to 100) while scratching, the lift of the finger and
 * each reset.
 */
public class WScratchView extends View {

	public static abstract class OnScratchCallback {
		public abstract void onScratch(float percentage);

		public abstract void onDetach(boolean fingerDetach);

		public abstract void onReset();
	}

	private int overlayColor = Color.GRAY;
	private boolean scratchable = true;
	private boolean scratchAll;
	private boolean backgroundClickable;
	private final Paint erase = new Paint();
	private final Path path = new Path();
	private Bitmap overlay;
	private Canvas overlayCanvas;
	private OnScratchCallback callback;

	public WScratchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// CLEAR makes stroked pixels fully transparent, which is what scratchedPercentage counts
		// as wiped.
		erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		erase.setStyle(Paint.Style.STROKE);
		erase.setStrokeCap(Paint.Cap.ROUND);
		erase.setStrokeJoin(Paint.Join.ROUND);
		// 30 pixels until setRevealSize is called.
		erase.setStrokeWidth(30);
	}

	public void setScratchable(boolean scratchable) {
		this.scratchable = scratchable;
	}

	/** Width of the wiped stroke, in pixels. */
	public void setRevealSize(int size) {
		erase.setStrokeWidth(size);
	}

	public void setAntiAlias(boolean antiAlias) {
		erase.setAntiAlias(antiAlias);
	}

	public void setOverlayColor(int color) {
		overlayColor = color;
		// eraseColor fills the whole bitmap, so earlier scratches are covered again.
		if (overlay != null)
			overlay.eraseColor(color);
		invalidate();
	}

	/** When true, touches that do not scratch (locked or all revealed) pass to the views behind. */
	public void setBackgroundClickable(boolean clickable) {
		backgroundClickable = clickable;
	}

	/** True reveals everything; false shows the overlay again as it was left. */
	public void setScratchAll(boolean scratchAll) {
		this.scratchAll = scratchAll;
		invalidate();
	}

	/** Repaints the whole overlay and tells the callback. */
	public void resetView() {
		if (overlay != null)
			overlay.eraseColor(overlayColor);
		invalidate();
		if (callback != null)
			callback.onReset();
	}

	public void setOnScratchCallback(OnScratchCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero size keeps the old bitmap; any real resize starts a new, unscratched overlay.
		if (w > 0 && h > 0) {
			overlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			overlay.eraseColor(overlayColor);
			overlayCanvas = new Canvas(overlay);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// scratchAll only skips drawing the overlay and leaves its pixels as they are, so turning
		// it off brings back the same scratches.
		if (!scratchAll && overlay != null)
			canvas.drawBitmap(overlay, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!scratchable || scratchAll || overlay == null)
			return !backgroundClickable;
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			path.reset();
			path.moveTo(x, y);
			// A path with only a moveTo draws nothing; the tiny segment makes a bare tap leave a
			// round dot.
			path.lineTo(x + 0.1f, y);
			break;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			break;
		default:
			// Other actions, such as a second finger, are consumed without drawing.
			return true;
		}
		// The whole path since the finger went down is stroked again each time; clearing a pixel
		// twice changes nothing.
		overlayCanvas.drawPath(path, erase);
		invalidate();
		if (callback != null) {
			// The share is worked out again on every event, on the UI thread.
			callback.onScratch(scratchedPercentage());
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				callback.onDetach(true);
		}
		return true;
	}

	/** Share of the overlay already wiped, sampling every 4th pixel each way. */
	private float scratchedPercentage() {
		// total is above 0 because the overlay is made only with a positive width and height.
		int w = overlay.getWidth(), h = overlay.getHeight(), total = 0, clear = 0;
		int[] row = new int[w];
		for (int y = 0; y < h; y += 4) {
			overlay.getPixels(row, 0, w, 0, y, w, 1);
			// Every 4th pixel each way: a 400 by 300 overlay gives 100 × 75 = 7500 samples.
			for (int x = 0; x < w; x += 4) {
				total++;
				if (Color.alpha(row[x]) == 0)
					clear++;
			}
		}
		return clear * 100f / total;
	}
}
