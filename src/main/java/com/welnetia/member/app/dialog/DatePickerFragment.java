package com.welnetia.member.app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog shown through the support fragment manager. It opens on the date given to
 * setDate, or on today when none was given, and reports the chosen date to the listener.
 */
public class DatePickerFragment extends DialogFragment {

    private boolean hasDate = false;
    private int year;
    private int month;
    private int day;

    private DatePickerDialog.OnDateSetListener onDateSetListener;

    /**
     * month is 0-based, as in Calendar and DatePickerDialog. Call before show.
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        hasDate = true;
    }

    /**
     * Called when the user confirms a date. The listener is not kept when the fragment is
     * recreated, e.g. after a rotation.
     */
    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener onDateSetListener) {
        this.onDateSetListener = onDateSetListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (!hasDate) {
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        return new DatePickerDialog(getActivity(), onDateSetListener, year, month, day);
    }
}
