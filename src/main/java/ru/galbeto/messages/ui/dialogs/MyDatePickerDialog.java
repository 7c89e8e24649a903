/*
 * Opens a date picker set to today's day and month eighteen years back. The chosen date, formatted
 * by LocaleController, goes to the target fragment's onActivityResult under the DATE extra.
 */
package ru.galbeto.messages.ui.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import ru.galbeto.messages.app.LocaleController;
import ru.galbeto.messages.callbacks.StringCallback;

public class MyDatePickerDialog extends DialogFragment {

    public static final String DATE = "date";

    private DatePickerDialog.OnDateSetListener dateSetListener;

    private StringCallback callback=null;

    public MyDatePickerDialog(){
        // Built in the constructor and reused by every dialog this fragment creates; a target
        // fragment must be set before a date is picked.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                Intent intent = new Intent();
                // Reads the date from the picker view instead of the callback parameters; the
                // month passed on is the picker's zero-based month.
                intent.putExtra(DATE,LocaleController.getFullFormatDate(view.getDayOfMonth(),view.getMonth(),view.getYear()));
                getTargetFragment().onActivityResult(getTargetRequestCode(),0,intent);
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Calendar c = Calendar.getInstance();
        // Only the year is moved back by 18; month and day stay at today's values. Calendar.MONTH
        // is zero-based, the same as DatePickerDialog expects.
        int year = c.get(Calendar.YEAR) - 18;
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), dateSetListener, year, month,day);
    }

}
