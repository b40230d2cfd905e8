/*
 * Edits a time-of-day preference with a platform TimePickerDialog. onCreateDialog splits the
 * stored value, or the default from the arguments, into hours and minutes. It then opens the
 * picker in the device's 12- or 24-hour style. onTimeSet turns the choice back into milliseconds
 * and offers it to the preference's change listener. onDialogClosed does nothing.
 */
package unnamed;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;

public final class TimePreferenceDialog extends PreferenceDialogFragmentCompat implements TimePickerDialog.OnTimeSetListener {
    public TimePickerDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        SharedPreferences defaultPrefs = PrefsHelper.getDefaultSharedPreferences(getContext());
        long defaultValue = getArguments().getLong("hu.selronia.mibandage.extra.PREF_DEFAULT_VALUE");

        // the preference stores the time of day in milliseconds
        long persisted = defaultPrefs.getLong(getPreference().getKey(), defaultValue);
        // For example, 27,900,000 gives 7 hours; subtracting 25,200,000 leaves 2,700,000, which is
        // 45 minutes, so 07:45.
        int hours = (int) (persisted / 3600000l);
        persisted = persisted - 3600000 * hours;
        int minutes = (int) (persisted / 60000l);

        // A stored value of a day or more resets hours to 0 rather than reaching the picker as is.
        if(hours >= 24) {
            hours = 0;
        }
        if(minutes > 59) {
            minutes = 59;
        }

        this.dialog = new TimePickerDialog(getActivity(), this,
                hours,
                minutes,
                DateFormat.is24HourFormat(getActivity())
        );

        return this.dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // This is int arithmetic. The largest value, 23 hours 59 minutes, is 86,340,000, which
        // fits before widening to long.
        long millis = minute * 60000 + hourOfDay * 3600000;
        // The boolean from callChangeListener is ignored. Whether the value is kept is up to the
        // preference's change listener.
        getPreference().callChangeListener(millis);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {}
}
