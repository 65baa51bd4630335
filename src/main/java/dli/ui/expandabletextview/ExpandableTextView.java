package dli.ui.expandabletextview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text that shows at most 8 lines, with a toggle below it to expand it to its full length and
 * collapse it again. The toggle only shows when the text is longer. The first child in the layout
 * is the text view and the second the toggle; both are made when the layout gives none.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

	private static final int MAX_COLLAPSED_LINES = 8;

	private TextView text;
	private View toggle;
	private boolean collapsed = true;
	private boolean relayout;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() == 0)
			addView(new TextView(getContext()));
		if (getChildCount() == 1)
			addView(new TextView(getContext()));
		text = (TextView) getChildAt(0);
		toggle = getChildAt(1);
		toggle.setOnClickListener(this);
		toggle.setVisibility(GONE);
		showState();
	}

	public void setText(CharSequence t) {
		relayout = true;
		text.setText(t);
	}

	public CharSequence getText() {
		return text.getText();
	}

	@Override
	public void onClick(View v) {
		collapsed = !collapsed;
		text.setMaxLines(collapsed ? MAX_COLLAPSED_LINES : Integer.MAX_VALUE);
		showState();
	}

	private void showState() {
		if (toggle instanceof TextView)
			((TextView) toggle).setText(collapsed ? "\u25BC" : "\u25B2");
		else if (toggle instanceof ImageView)
			toggle.setRotation(collapsed ? 0 : 180);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!relayout || getVisibility() == GONE) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		relayout = false;
		toggle.setVisibility(GONE);
		text.setMaxLines(Integer.MAX_VALUE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (text.getLineCount() <= MAX_COLLAPSED_LINES)
			return;
		if (collapsed)
			text.setMaxLines(MAX_COLLAPSED_LINES);
		toggle.setVisibility(VISIBLE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
