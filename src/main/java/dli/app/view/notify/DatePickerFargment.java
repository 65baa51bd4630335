/*
 * Shows a date picker dialog preset to today's date and, when the user sets a date, logs that
 * date's time value under the "trace" tag once per dialog.
 */
package dli.app.view.notify;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import dli.log.RTILog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerFargment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	private DatePickerDialog dialogDate;
	private boolean fired;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Reset each time a dialog is built, so only the first onDateSet callback after creation
		// is logged; repeat callbacks from the same dialog are ignored.
		fired = false;
		dialogDate = new DatePickerDialog(getActivity(), this, year, month, day);

		return dialogDate;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		if (!fired) {
			Calendar calendar = new GregorianCalendar(year, monthOfYear,
					dayOfMonth);
			int timestamp = (int) calendar.getTimeInMillis();
			RTILog.w("trace", "time: " + timestamp);
			fired = true;
		}
	}
}
