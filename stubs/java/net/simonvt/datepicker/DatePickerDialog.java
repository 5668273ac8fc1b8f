// Stand-in for the SimonVT date-picker library (not served by any registry here): the platform's
// DatePickerDialog, reporting the chosen date to the library's listener type.
package net.simonvt.datepicker;

import android.content.Context;

public class DatePickerDialog extends android.app.DatePickerDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    public DatePickerDialog(Context context, final OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int y, int m, int d) {
                callBack.onDateSet(null, y, m, d);
            }
        }, year, monthOfYear, dayOfMonth);
    }
}
