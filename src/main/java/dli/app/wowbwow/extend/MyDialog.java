/*
 * Wraps an AlertDialog that is built once in the constructor and forwards title, button, message,
 * view and visibility calls to it. On Android 3.0 and later the constructor picks the light holo
 * theme. It also sets a default title from the system_hint string, which setTitle can replace with
 * another styled title view. Display the dialog through show, because show also enlarges the
 * message text once the dialog has its views.
 */
package dli.app.wowbwow.extend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dli.app.wowbwow.R;
import dli.ui.function.CommonFunction;

public class MyDialog {
	private AlertDialog customDialog;
	private Context context;

	/**
	 * 带标题的Dialog
	 * 
	 * @param context
	 *            Context
	 */
	@SuppressLint("NewApi")
	public MyDialog(Context context) {
		this.context = context;
		// android 3.0以后有新样式
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			customDialog = new AlertDialog.Builder(context,
					AlertDialog.THEME_HOLO_LIGHT).create();
		} else {
			customDialog = new AlertDialog.Builder(context).create();
		}
		setTitle(context.getString(R.string.system_hint));
	}

	public void setTitle(String title) {
		// If building the title view throws, the exception is swallowed and the dialog keeps its
		// previous title.
		try {
			TextView tv = new TextView(context);
			tv.setText(title);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
			tv.setTextColor(Color.rgb(19, 155, 223));
			// The padding is 16 dp converted to pixels and halved for top and bottom; at a density
			// of 2 that gives 32 px on the left, 16 px above and below, and none on the right.
			int padding = (int) CommonFunction.dp2px(context, 16);
			tv.setPadding(padding, padding / 2, 0, padding / 2);
			customDialog.setCustomTitle(tv);
		} catch (Exception e) {

		}
	}

	public void setPositiveButton(CharSequence text,
			OnClickListener positiveListener) {
		customDialog.setButton(DialogInterface.BUTTON_POSITIVE, text,
				positiveListener);
	}

	public void setNegativeButton(CharSequence text,
			OnClickListener negativeListener) {
		customDialog.setButton(DialogInterface.BUTTON_NEGATIVE, text,
				negativeListener);
	}

	public void setButton(int whichButton, CharSequence text,
			OnClickListener listener) {
		customDialog.setButton(whichButton, text, listener);
	}

	public void setCancelable(boolean flag) {
		customDialog.setCancelable(flag);
	}

	public void setMessage(String message) {
		customDialog.setMessage(message);
	}

	public void setView(View view) {
		customDialog.setView(view);
	}

	public void dismiss() {
		customDialog.dismiss();
	}

	public boolean isShowing() {
		return customDialog.isShowing();
	}

	public void show() {
		customDialog.show();
		// The message view is looked up only after show, because the dialog builds its views then;
		// any exception here is swallowed and the text keeps its default size.
		try {
			// 调整弹出框消息文字的大小
			TextView messageText = (TextView) customDialog
					.findViewById(android.R.id.message);
			messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.5f);
		} catch (Exception e) {

		}
	}

	public Button getButton(int res) {
		return customDialog.getButton(res);
	}
}
