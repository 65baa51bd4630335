package dli.app.tool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small label (a count or a mark) laid over a target view. The target is wrapped in a
 * FrameLayout in its parent, so it must already have a parent. The badge starts hidden.
 * Positions: 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 right and centred
 * vertically, 6 (tab badges) top right like 2. Margins default to 5dp on every side.
 */
public class BadgeView extends TextView {

	private int position = 2;
	private int[] margins;

	public BadgeView(Context context, View target) {
		super(context);
		float d = getResources().getDisplayMetrics().density;
		int m = (int) (5 * d);
		// 5dp on each side, in the order left, top, right, bottom.
		margins = new int[] { m, m, m, m };
		float r = 8 * d;
		ShapeDrawable bg = new ShapeDrawable(new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null, null));
		bg.getPaint().setColor(Color.RED);
		setBackgroundDrawable(bg);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		int p = (int) (5 * d);
		setPadding(p, 0, p, 0);
		setVisibility(View.GONE);
		// The target must already be in a parent; a null parent fails here.
		ViewGroup group = (ViewGroup) target.getParent();
		int index = group.indexOfChild(target);
		// The wrapper takes over the target's layout params and index, so it fills the same slot
		// in the parent.
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		// The target has to leave its parent before the container can take it, since a view can
		// have only one parent.
		group.removeView(target);
		FrameLayout container = new FrameLayout(context);
		container.addView(target);
		// Added after the target, so the badge is drawn on top of it.
		container.addView(this);
		group.addView(container, index, lp);
		applyLayout();
	}

	public void setBadgePosition(int position) {
		this.position = position;
		applyLayout();
	}

	public void setBadgeMargin(int left, int top, int right, int bottom) {
		margins = new int[] { left, top, right, bottom };
		applyLayout();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private void applyLayout() {
		int[] g = { Gravity.LEFT | Gravity.TOP, Gravity.RIGHT | Gravity.TOP, Gravity.LEFT | Gravity.BOTTOM,
				Gravity.RIGHT | Gravity.BOTTOM, Gravity.RIGHT | Gravity.CENTER_VERTICAL, Gravity.RIGHT | Gravity.TOP };
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, g[Math.max(1, Math.min(position, 6)) - 1]);
		lp.setMargins(margins[0], margins[1], margins[2], margins[3]);
		setLayoutParams(lp);
	}
}
