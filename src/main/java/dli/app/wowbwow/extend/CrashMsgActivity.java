/*
 * Shown after a crash: it logs the "ex" extra from its intent and opens a dialog with two choices.
 * One restarts the app at HelloActivity and the other goes to the home screen; both end the
 * process with System.exit(0).
 */
package dli.app.wowbwow.extend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import dli.app.tool.BaseActivity;
import dli.app.wowbwow.HelloActivity;
import dli.app.wowbwow.R;
import dli.log.RTILog;
import dli.ui.function.CommonFunction;

public class CrashMsgActivity extends BaseActivity {

	@Override
	public void onCreate() {
		setContentView(R.layout.activity_crash_msg);
		if (getSupportActionBar() != null)
			getSupportActionBar().hide();

		// Expects the launching intent to carry extras, because getExtras() is used without a null
		// check.
		RTILog.e("ex", "" + getIntent().getExtras().getString("ex"));

		AlertDialog crashMsgDialog = new AlertDialog.Builder(CrashMsgActivity.this).create();

		TextView titleView = new TextView(getApplicationContext());
		titleView.setText(getString(R.string.exit_confirm_title));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f);
		titleView.setTextColor(Color.WHITE);
		// The title gets 16dp of padding on the left and half that on top and bottom; for example,
		// if dp2px returns 32, top and bottom get 16.
		int dp16 = (int) CommonFunction.dp2px(getApplicationContext(), 16f);
		titleView.setPadding(dp16, dp16 / 2, 0, dp16 / 2);
		crashMsgDialog.setCustomTitle(titleView);

		crashMsgDialog.setTitle(getStr(R.string.crashHint));
		crashMsgDialog.setMessage(getStr(R.string.crashMsg));
		crashMsgDialog.setButton(
				AlertDialog.BUTTON_NEGATIVE, getStr(R.string.reStart),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 重開機
						Intent intent = new Intent();
						intent.setClass(CrashMsgActivity.this,
								HelloActivity.class);
						// 启动一个新的Activity
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);

						// HelloActivity starts in a new task with the activities above it cleared,
						// before the process exits.
						startActivity(intent);
						finish();
						System.exit(0);
					}
				});
		crashMsgDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
				getStr(R.string.leave), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 回Desktop
						Intent i = new Intent(Intent.ACTION_MAIN);
						// The home intent brings the launcher forward before the process is ended.
						i.addCategory(Intent.CATEGORY_HOME);
						startActivity(i);
						System.exit(0);
						finish();

					}
				});

		crashMsgDialog.show();
		// The message view is looked up only after show(), since the dialog creates its views when
		// it is shown.
		TextView alterDialogTxt = (TextView) crashMsgDialog
				.findViewById(android.R.id.message);
		alterDialogTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.5f);

	}

	private String getStr(int id) {
		return getResources().getString(id);
	}
}
