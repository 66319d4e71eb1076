/*
 * Shows a date picker bounded by the options' start and end dates and opened at the selected date,
 * or at the current time when none is set. The dialog hands the picker and a confirm action to the
 * options, which build the bottom panel; show lays that panel over the screen. On confirm, only
 * year, month and day are overwritten, so a selectedDate at 09:30 reports the picked day at 09:30.
 */
package picker;

import android.widget.DatePicker;
import android.widget.FrameLayout;

import java.util.Calendar;

import pickeroptions.DatePickerBuilder;

/**
 * Bottom date picker limited to the options' startDate and endDate and opened at selectedDate;
 * "确定" reports the chosen day, at the time of day of selectedDate, to the dateListener.
 */
public final class DatePickerDialog {
    public final DatePickerBuilder options;
    public final DatePicker datePicker;
    public final FrameLayout overlay;

    public DatePickerDialog(DatePickerBuilder options) {
        this.options = options;
        datePicker = new DatePicker(options.context);
        // A missing bound leaves that side of the picker open.
        if (options.startDate != null) {
            datePicker.setMinDate(options.startDate.getTimeInMillis());
        }
        if (options.endDate != null) {
            datePicker.setMaxDate(options.endDate.getTimeInMillis());
        }
        // A copy, so confirming never changes options.selectedDate; the same Calendar is reused on
        // each confirm.
        final Calendar selected = options.selectedDate != null ? (Calendar) options.selectedDate.clone()
                : Calendar.getInstance();
        datePicker.updateDate(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH),
                selected.get(Calendar.DAY_OF_MONTH));
        // buildPanel runs this only for "确定", then removes the overlay for either button or a tap
        // on the shade.
        overlay = options.buildPanel(datePicker, new Runnable() {
            @Override
            public void run() {
                selected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                if (DatePickerDialog.this.options.dateListener != null) {
                    DatePickerDialog.this.options.dateListener.onDate(selected.getTime());
                }
            }
        });
    }

    public final void show() {
        options.showPanel(overlay);
    }
}
