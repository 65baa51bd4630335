package dli.app.view.notify;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A modal message with one OK button.
 */
public class Alert {

	public static void show(Context context, String msg) {
		// A null listener means OK just closes the dialog; the context has to be able to show a
		// window.
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
	}
}
