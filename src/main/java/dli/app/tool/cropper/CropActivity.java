/*
 * Lets the user frame part of an image and saves that part. onCreate decodes the source URI from
 * the starting intent, builds a CropView with the requested aspect, and lays it out above Cancel
 * and OK buttons. CropView keeps the frame in bitmap pixels and maps it to the screen through the
 * scale and offset set in onSizeChanged. OK cuts that rectangle from the decoded bitmap and
 * compresses it into the EXTRA_OUTPUT URI. Any exception on the way ends the activity with
 * Cropper.RESULT_ERROR and the exception in the result.
 */
package dli.app.tool.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Started by Cropper. Shows the source image with a crop frame: drag inside it to move it, drag
 * its bottom right corner to resize it (keeping the aspect when one is given). OK writes the
 * framed part to the output URI.
 */
public class CropActivity extends Activity implements View.OnClickListener {

	private CropView cropView;
	private Button ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bitmap bitmap;
		try {
			// An unreadable image ends the activity with the error result before any view is set.
			bitmap = decode(getIntent().getData());
		} catch (Exception e) {
			fail(e);
			return;
		}
		// An aspect of 0 on either side, which is the default when the extra is absent, means a
		// free frame.
		cropView = new CropView(this, bitmap, getIntent().getIntExtra(Cropper.ASPECT_X, 0),
				getIntent().getIntExtra(Cropper.ASPECT_Y, 0));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 gives the crop view all the height the button bar leaves.
		root.addView(cropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bar = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(this);
		ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(this);
		bar.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(bar);
		setContentView(root);
	}

	@Override
	public void onClick(View v) {
		// Only Cancel and OK have this listener, so any view other than OK is Cancel.
		if (v != ok) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		try {
			Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			Rect r = cropView.crop;
			// The frame is already in bitmap pixels, so it is cut straight from the decoded
			// bitmap; that bitmap may be downsampled, so the output is at most 2048 pixels on its
			// longer side.
			Bitmap cropped = Bitmap.createBitmap(cropView.bitmap, r.left, r.top, r.width(), r.height());
			OutputStream out = getContentResolver().openOutputStream(output);
			try {
				// The format follows the output path's ending, PNG for .png and JPEG at quality 90
				// otherwise.
				cropped.compress(output.getPath().endsWith(".png") ? Bitmap.CompressFormat.PNG
						: Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			// The output URI is echoed back so that Cropper.getOutput can read it.
			setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
			finish();
		} catch (Exception e) {
			fail(e);
		}
	}

	private void fail(Exception e) {
		// The exception goes in as a Serializable extra, which Cropper.getError casts back.
		setResult(Cropper.RESULT_ERROR, new Intent().putExtra(Cropper.ERROR, e));
		finish();
	}

	/** Decodes the source at most 2048 pixels on its longer side. */
	private Bitmap decode(Uri source) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so no pixels are allocated.
		o.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(source);
		BitmapFactory.decodeStream(in, null, o);
		in.close();
		o.inSampleSize = 1;
		// Doubles the sample size until the longer side fits; for example, 5000x3000 gives 5000
		// then 2500, then 1250 at size 4, so the bitmap is about 1250x750.
		while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 2048)
			o.inSampleSize *= 2;
		o.inJustDecodeBounds = false;
		in = getContentResolver().openInputStream(source);
		Bitmap b = BitmapFactory.decodeStream(in, null, o);
		in.close();
		// decodeStream returns null for data it cannot decode.
		if (b == null)
			throw new IOException("Cannot read the image " + source);
		return b;
	}

	/** The image fitted in the view, the frame kept in bitmap pixels. */
	static class CropView extends View {
		final Bitmap bitmap;
		/**
		 * The frame in bitmap pixel coordinates, read directly by onClick.
		 */
		final Rect crop = new Rect();
		private final int ax, ay;
		private final RectF shown = new RectF();
		private final Paint paint = new Paint();
		private float scale = 1, lastX, lastY;
		/**
		 * The current drag: 0 nothing, 1 moving the frame, 2 resizing from the bottom right
		 * corner. It is chosen on each ACTION_DOWN.
		 */
		private int mode;

		CropView(Context context, Bitmap bitmap, int ax, int ay) {
			super(context);
			this.bitmap = bitmap;
			this.ax = ax;
			this.ay = ay;
			// Without an aspect the frame starts at four fifths of each side; with one it is the
			// widest frame of that ratio that fits. For example, 1000x600 at 1:1 gives cw =
			// min(1000, 600) = 600 and a frame from (200,0) to (800,600).
			int w = bitmap.getWidth(), h = bitmap.getHeight(), cw = w * 4 / 5, ch = h * 4 / 5;
			if (ax > 0 && ay > 0) {
				cw = Math.min(w, h * ax / ay);
				ch = cw * ay / ax;
			}
			crop.set((w - cw) / 2, (h - ch) / 2, (w - cw) / 2 + cw, (h - ch) / 2 + ch);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The smaller ratio makes the whole bitmap fit, and shown is its centred rectangle on
			// screen.
			scale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
			float bw = bitmap.getWidth() * scale, bh = bitmap.getHeight() * scale;
			shown.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
		}

		@Override
		protected void onDraw(Canvas c) {
			c.drawBitmap(bitmap, null, shown, null);
			// Converts the frame from bitmap pixels to view coordinates.
			RectF f = new RectF(shown.left + crop.left * scale, shown.top + crop.top * scale,
					shown.left + crop.right * scale, shown.top + crop.bottom * scale);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x99000000);
			// Four dark bands cover the image around the frame, and then a white outline marks the
			// frame itself.
			c.drawRect(shown.left, shown.top, shown.right, f.top, paint);
			c.drawRect(shown.left, f.bottom, shown.right, shown.bottom, paint);
			c.drawRect(shown.left, f.top, f.left, f.bottom, paint);
			c.drawRect(f.right, f.top, shown.right, f.bottom, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			c.drawRect(f, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// Maps the touch back into bitmap pixels, which is the inverse of the mapping in
			// onDraw.
			float x = (e.getX() - shown.left) / scale, y = (e.getY() - shown.top) / scale;
			int bw = bitmap.getWidth(), bh = bitmap.getHeight();
			if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
				// The corner grab zone is 24dp on screen, divided by scale to measure it in bitmap
				// pixels; the corner wins when the touch is also inside the frame.
				float slop = 24 * getResources().getDisplayMetrics().density / scale;
				mode = Math.abs(x - crop.right) < slop && Math.abs(y - crop.bottom) < slop ? 2
						: crop.contains((int) x, (int) y) ? 1 : 0;
			} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && mode == 1) {
				// Clamps the shift so the frame stays inside the bitmap: dx runs from -crop.left
				// to bw - crop.right.
				int dx = Math.max(-crop.left, Math.min(Math.round(x - lastX), bw - crop.right));
				int dy = Math.max(-crop.top, Math.min(Math.round(y - lastY), bh - crop.bottom));
				crop.offset(dx, dy);
				// The last position advances only by the applied shift. After the frame is pushed
				// against an edge, the finger must come back that overshoot before the frame moves
				// away again.
				x = lastX + dx;
				y = lastY + dy;
			} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && mode == 2) {
				// The size runs from the frame's top left to the finger, with at least 16 pixels
				// and at most the space left in the bitmap.
				int w = Math.max(16, Math.min(Math.round(x) - crop.left, bw - crop.left));
				int h = Math.max(16, Math.min(Math.round(y) - crop.top, bh - crop.top));
				// With an aspect the height follows the width, and a bottom overflow cuts the
				// height and then the width. For example, at 1:1 with top 500, bh 600 and w 200, h
				// becomes 100 and w becomes 100.
				if (ax > 0 && ay > 0) {
					h = w * ay / ax;
					if (crop.top + h > bh) {
						h = bh - crop.top;
						w = h * ax / ay;
					}
				}
				crop.right = crop.left + w;
				crop.bottom = crop.top + h;
			}
			lastX = x;
			lastY = y;
			invalidate();
			return true;
		}
	}
}
