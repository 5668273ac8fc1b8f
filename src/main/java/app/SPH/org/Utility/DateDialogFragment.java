/*
 * Shows a date picker, or a combined date and time picker, as a DialogFragment and reports the
 * choice to a listener as slash-separated text. A static factory stores the dialog type and start
 * values in the argument Bundle. onCreate then reads the type, onCreateDialog builds the matching
 * dialog from the same Bundle, and onDateSet or onClick pass the result to mListener and dismiss.
 * The listener lives only in a field set by setOnDialogFragmentListener, so it must be set before
 * the user answers or the result is dropped.
 */
package app.SPH.org.Utility;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import app.SPH.org.R;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePickerDialog;

public class DateDialogFragment extends  DialogFragment implements DialogInterface.OnClickListener, DatePickerDialog.OnDateSetListener{

    /**
     * These dialog kinds are stored under KEY_TYPE. Only TYPE_DATE_PICKER and
     * TYPE_DATE_TIME_PICKER get their own dialog in onCreateDialog; the others fall through to the
     * default dialog.
     */
    public static final byte TYPE_MESSAGE = 0;
    public static final byte TYPE_DATE_PICKER = 1;
    public static final byte TYPE_DATE_TIME_PICKER = 2;
    public static final byte TYPE_PROGRESS = 3;

    public static final int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;
    public static final int BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;

    private static final String KEY_TYPE = "TYPE";
    private static final String KEY_TITLE = "TITLE";
    private static final String KEY_MESSAGE = "MESSAGE";
    private static final String KEY_POSITIVE = "POSITIVE";
    private static final String KEY_NEGATIVE = "NEGATIVE";
    private static final String KEY_YEAR = "YEAR";
    private static final String KEY_MONTH = "MONTH";
    private static final String KEY_DAY = "DAY";
    private static final String KEY_HOUR = "HOUR";
    private static final String KEY_MINUTE = "MINUTE";

    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private byte mType;
    private OnDialogFragmentListener mListener;

    public static DateDialogFragment newDateTimePickerDialog(String positive, String negative, int year, int month, int day, int hour, int minute) {
        final Bundle args = new Bundle();
        args.putByte(KEY_TYPE, TYPE_DATE_TIME_PICKER);
        args.putString(KEY_POSITIVE, positive);
        args.putString(KEY_NEGATIVE, negative);

            args.putInt(KEY_YEAR, year);

        // The caller's month is shifted down by one before it reaches DatePicker.init; for
        // example, 3 becomes 2. onClick reports getMonth() without adding the one back.
        month--;
        args.putInt(KEY_MONTH, month);
        args.putInt(KEY_DAY, day);
        args.putInt(KEY_HOUR, hour);
        args.putInt(KEY_MINUTE, minute);

        return newInstance(args);
    }

    /**
     * Passes the month through unchanged, unlike newDateTimePickerDialog, so the caller must
     * supply the value DatePickerDialog expects.
     */
    public static DateDialogFragment newDatePickerDialog(int year, int month, int day) {
        final Bundle args = new Bundle();
        args.putByte(KEY_TYPE, TYPE_DATE_PICKER);

            args.putInt(KEY_YEAR, year);

        args.putInt(KEY_MONTH, month);
        args.putInt(KEY_DAY, day);

        return newInstance(args);
    }

    /**
     * Builds exactly the same arguments as newDatePickerDialog.
     */
    public static DateDialogFragment newDatePickerDialog_AD(int year, int month, int day) {
        final Bundle args = new Bundle();
        args.putByte(KEY_TYPE, TYPE_DATE_PICKER);

        args.putInt(KEY_YEAR, year);

        args.putInt(KEY_MONTH, month);
        args.putInt(KEY_DAY, day);

        return newInstance(args);
    }

    private static DateDialogFragment newInstance(Bundle args) {
        DateDialogFragment frag = new DateDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    public void setOnDialogFragmentListener(OnDialogFragmentListener l) {
        mListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // mType must be known before onCreateDialog and the click callbacks, which all test it.
        // The arguments come from the factories, which always set them.
        mType = args.getByte(KEY_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();


        switch (mType) {
            case TYPE_DATE_PICKER:

                String years[] = new String[200];
                for (int i = 0; i < years.length; i++) {
                    years[i] = String.valueOf(i);
                }

                // This fragment is registered as the OnDateSetListener, so the chosen date arrives
                // in onDateSet.
                return new DatePickerDialog(getActivity(), this,
                        args.getInt(KEY_YEAR), args.getInt(KEY_MONTH), args.getInt(KEY_DAY));
            case TYPE_DATE_TIME_PICKER:
                LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout must contain a datePicker of the net.simonvt DatePicker type and a
                // timePicker. Both are kept in fields because onClick reads them later.
                View view = li.inflate(R.layout.dialog_datetime, null);

                View mDatePicker_view = view.findViewById(R.id.datePicker);
                mDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
                mDatePicker.init(args.getInt(KEY_YEAR), args.getInt(KEY_MONTH), args.getInt(KEY_DAY), null);
                mDatePicker.setCalendarViewShown(false);

                mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);

                mTimePicker.setCurrentHour(args.getInt(KEY_HOUR));
                mTimePicker.setCurrentMinute(args.getInt(KEY_MINUTE));
                // Both buttons use this fragment as listener, so onClick handles positive and
                // negative alike and passes which on to the listener.
                return new AlertDialog.Builder(getActivity())
                        .setView(view)
                        .setPositiveButton(args.getString(KEY_POSITIVE), this)
                        .setNegativeButton(args.getString(KEY_NEGATIVE), this)
                        .create();
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only message dialogs report a cancel, as BUTTON_NEGATIVE; cancelling a date dialog tells
        // the listener nothing.
        if (mType == TYPE_MESSAGE && mListener != null) {
            mListener.onDialogFragmentClick(mType, BUTTON_NEGATIVE, getArguments().getString(KEY_MESSAGE));
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        String result = "";

        if (mType == TYPE_DATE_TIME_PICKER) {
            // Focus is cleared before reading, so a value still being typed into a picker field is
            // taken into account.
            mDatePicker.clearFocus();
            mTimePicker.clearFocus();

            // The result format is year/month/day/hour/minute, with the month as getMonth()
            // returns it. For other types the KEY_MESSAGE argument is used, which none of the
            // factories here set.
            result = mDatePicker.getYear() + "/" + mDatePicker.getMonth() + "/" + mDatePicker.getDayOfMonth()
                    + "/" + mTimePicker.getCurrentHour() + "/" + mTimePicker.getCurrentMinute();
        }else{
            result = getArguments().getString(KEY_MESSAGE);
        }

        if (mListener != null) {
            mListener.onDialogFragmentClick(mType, which, result);
        }
        dismiss();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Always reports BUTTON_POSITIVE with year/monthOfYear/dayOfMonth, the month exactly as
        // the picker gives it.
        if (mListener != null) {
            mListener.onDialogFragmentClick(mType, BUTTON_POSITIVE, year + "/" + monthOfYear + "/" + dayOfMonth);
        }
        dismiss();
    }

}
