/*
 * Adds pinch zoom, two-finger rotation and drag to an ImageView by appending every gesture to one
 * Matrix. Until enable() is called, touches go to normal ImageView handling. On the first handled
 * touch, the matrix is seeded from the current image matrix and the scale type switches to MATRIX.
 * Setting a new drawable restores the scale type captured at construction, so the next touch
 * reseeds the matrix from the new image's fit.
 */
package dli.app.tool.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that, once enable() is called, can be zoomed with two fingers, rotated with two
 * fingers and dragged. A new image starts again in the view's own scale type.
 */
public class PhotoView extends ImageView implements OnRotateListener {

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private ScaleType baseType;
	private boolean enabled;
	private float lastX, lastY, lastAngle;
	private int lastCount;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		baseType = getScaleType();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				matrix.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				return true;
			}
		});
	}

	public void enable() {
		enabled = true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// baseType is still null while ImageView's own constructor runs, and that constructor can
		// set a drawable before the field is assigned.
		if (baseType != null)
			setScaleType(baseType);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!enabled || getDrawable() == null)
			return super.onTouchEvent(e);
		if (getScaleType() != ScaleType.MATRIX) {
			matrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		scaleDetector.onTouchEvent(e);
		int n = e.getPointerCount();
		float x = 0, y = 0;
		// The focus is the mean of all pointers, so dragging works with any number of fingers.
		for (int i = 0; i < n; i++) {
			x += e.getX(i) / n;
			y += e.getY(i) / n;
		}
		float angle = n > 1 ? (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0))) : 0;
		// A change in the pointer count only records new positions, so the jump in focus when a
		// finger lands or lifts is not applied as a drag.
		if (e.getActionMasked() == MotionEvent.ACTION_MOVE && n == lastCount) {
			matrix.postTranslate(x - lastX, y - lastY);
			if (n > 1) {
				float d = angle - lastAngle;
				// Wraps the angle change into -180..180; for example, going from 170 to -170 gives
				// -340, which is applied as +20.
				onRotate(d > 180 ? d - 360 : d < -180 ? d + 360 : d, x, y);
			}
		}
		setImageMatrix(matrix);
		lastX = x;
		lastY = y;
		lastAngle = angle;
		lastCount = n;
		return true;
	}

	@Override
	public void onRotate(float degreeRotated, float focusX, float focusY) {
		matrix.postRotate(degreeRotated, focusX, focusY);
	}
}
