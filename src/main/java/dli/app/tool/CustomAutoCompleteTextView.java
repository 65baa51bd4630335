package dli.app.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView whose drop-down always offers the whole suggestion list, whatever
 * text is in the box, so showDropDown can be called on every click.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

	public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		// Filtering starts at any text length, including an empty box.
		return true;
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// The typed text is never handed to the filter, so what is typed does not narrow the list.
		super.performFiltering("", keyCode);
	}
}
