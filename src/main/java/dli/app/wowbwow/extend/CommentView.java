/*
 * Shows a comment text together with a level of zero to three icons. The content sits in an
 * inflated layout that callers take from getView; this View is not drawn itself. Both setters
 * store the text and level and then re-render through initView.
 */
package dli.app.wowbwow.extend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dli.app.wowbwow.R;

public class CommentView extends View {
	private View view;

	/**
	 * Title (-1) means no level, and all icons are hidden.
	 */
	public static final int Title = -1;

	public static final int Improve = 0;

	public static final int Ok = 1;

	public static final int Excellent = 2;

	public static final int WellDone = 3;

	private String comment = null;

	private int commentState = -1;

	public CommentView(Context context) {
		super(context);
		LayoutInflater mInflater = LayoutInflater.from(context);
		view = mInflater.inflate(R.layout.commentview, null);

	}

	public void setRankString(String comment2, int commet3) {
		comment = comment2;
		commentState = commet3;
		initView();
	}

	/**
	 * Behaves exactly like setRankString.
	 */
	public void setImproveString(String comment2, int commet3) {
		comment = comment2;
		commentState = commet3;
		initView();
	}

	private void initView() {
		ImageView commentImage = (ImageView) view
				.findViewById(R.id.commentImage);

		ImageView commentImage1 = (ImageView) view
				.findViewById(R.id.commentImage1);
		ImageView commentImage2 = (ImageView) view
				.findViewById(R.id.commentImage2);
		// level
		if (commentState != -1) {
			// Improve shows the warn icon; Ok, Excellent and WellDone show the point icon plus
			// zero, one or two extra icons. Other values leave the layout's defaults untouched.
			switch (commentState) {
			case Improve:
				commentImage.setImageResource(R.drawable.comment_warn);
				break;
			case Ok:
				commentImage.setImageResource(R.drawable.comment_point);
				break;
			case Excellent:
				commentImage.setImageResource(R.drawable.comment_point);
				commentImage1.setVisibility(View.VISIBLE);
				break;
			case WellDone:
				commentImage.setImageResource(R.drawable.comment_point);
				commentImage1.setVisibility(View.VISIBLE);
				commentImage2.setVisibility(View.VISIBLE);
				break;
			}
		} else {
			commentImage.setVisibility(View.GONE);
			commentImage1.setVisibility(View.GONE);
			commentImage2.setVisibility(View.GONE);
		}
		// set comment text
		TextView commentText = (TextView) view.findViewById(R.id.commentText);

		// Null text shows the emptyLabel string instead.
		if (comment != null)
			commentText.setText(comment);
		else
			commentText.setText(R.string.emptyLabel);

	}

	public View getView() {
		return view;
	}

}
