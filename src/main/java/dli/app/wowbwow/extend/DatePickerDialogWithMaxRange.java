package dli.app.wowbwow.extend;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * A date picker that offers no day after today.
 */
public class DatePickerDialogWithMaxRange extends DatePickerDialog {

	public DatePickerDialogWithMaxRange(Context context, OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		// The limit is taken when the dialog is made. A dialog left open past midnight still stops
		// at that moment.
		getDatePicker().setMaxDate(System.currentTimeMillis());
	}
}
