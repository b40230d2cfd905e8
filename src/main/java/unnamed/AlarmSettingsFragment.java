/*
 * When the activity is created, the fragment reads the bonded band model and the stored alarm
 * settings, shows them, and only then attaches its listeners. The enable switch calls
 * MiBandIntentService.setAlarm or clearAlarm2 directly. The quiet-hours and service switches store
 * their flag. The interval and quiet-hour pickers report back through onActivityResult under
 * request codes 1, 2 and 3. Each stored change ends in rearm, which sends setAlarm only while
 * getAlarmMiBandTimeSetNext is non-zero; updateViews then redraws the fields from the stored
 * settings.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

import java.text.DateFormat;

/**
 * Settings of the lost-band alarm: the band alarm is set again and again a few minutes ahead, so
 * it rings when the phone is gone. The switch arms or clears it; interval, quiet hours, service and
 * clock changes are stored and an armed alarm is set again with them.
 */
public final class AlarmSettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The bonded band model, read in onActivityCreated and passed to every setAlarm and
     * clearAlarm2 call; onDestroy sets it back to null.
     */
    public DeviceModel device;
    /**
     * The system time format for this activity, used for the quiet-hour fields and the next alarm
     * time.
     */
    public DateFormat timeFormat;
    public SwitchMaterial enableSwitch;
    public SwitchMaterial dndSwitch;
    public SwitchMaterial serviceSwitch;
    public SwitchMaterial clockSwitch;
    public TextInputEditText intervalInput;
    public TextInputEditText dndStartInput;
    public TextInputEditText dndEndInput;
    public TextInputEditText nextTimeText;
    /**
     * Parallel to intervalValues: label i names value i, so updateViews needs at least as many
     * labels as values.
     */
    public String[] intervalLabels;
    /**
     * The interval choices as strings; onActivityResult parses the picker's string result back to
     * a long.
     */
    public String[] intervalValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MiBandTimePickerDialogFragment.reattachObserver(savedInstanceState, requireActivity().getSupportFragmentManager());

        device = MiBandSessionState.getBondedDevice(getSharedPrefs());
        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        intervalLabels = getResources().getStringArray(R.array.alarm_interval_labels);
        intervalValues = getResources().getStringArray(R.array.alarm_interval_values);

        // The states are set before the listeners, so showing them stores and sends nothing.
        enableSwitch = getView().findViewById(R.id.alarm_enable_switch);
        // Armed means a non-zero getAlarmMiBandTimeSetNext, the same test rearm uses.
        enableSwitch.setChecked(getSettings().getAlarmMiBandTimeSetNext() != 0);
        enableSwitch.setOnCheckedChangeListener(this);

        dndSwitch = getView().findViewById(R.id.alarm_dnd_switch);
        dndSwitch.setChecked(getSettings().getAlarmMiBandDnd());
        dndSwitch.setOnCheckedChangeListener(this);

        serviceSwitch = getView().findViewById(R.id.alarm_service_switch);
        serviceSwitch.setChecked(getSettings().getAlarmMiBandService());
        serviceSwitch.setOnCheckedChangeListener(this);

        clockSwitch = getView().findViewById(R.id.alarm_clock_switch);
        clockSwitch.setChecked(getSettings().getAlarmMiBandClock());
        // The clock switch has its own listener object; onCheckedChanged below has no case for it.
        clockSwitch.setOnCheckedChangeListener(new MiBandClockSwitchListener(this));

        intervalInput = getView().findViewById(R.id.alarm_interval_input);
        intervalInput.setOnClickListener(this);
        dndStartInput = getView().findViewById(R.id.alarm_dnd_start_input);
        dndStartInput.setOnClickListener(this);
        dndEndInput = getView().findViewById(R.id.alarm_dnd_end_input);
        dndEndInput.setOnClickListener(this);
        nextTimeText = getView().findViewById(R.id.alarm_next_time);
        updateViews();
    }

    /**
     * Shows the stored interval, quiet hours and the time the band alarm is set to.
     */
    public final void updateViews() {
        // The stored interval is a long compared as text, so a stored 5 matches the value "5".
        // With no match the field keeps its earlier text, and with duplicate values the last label
        // wins.
        String interval = String.valueOf(getSettings().getAlarmMiBandInterval());
        for (int i = 0; i < intervalValues.length; i++) {
            if (intervalValues[i].equals(interval)) {
                intervalInput.setText(intervalLabels[i]);
            }
        }
        dndStartInput.setText(timeFormat.format(UiUtils.toDate(getSettings().getAlarmMiBandDndStart())));
        dndEndInput.setText(timeFormat.format(UiUtils.toDate(getSettings().getAlarmMiBandDndEnd())));
        // Reads the switch rather than the stored flag, so the switch must already show the wanted
        // state.
        dndStartInput.setEnabled(dndSwitch.isChecked());
        dndEndInput.setEnabled(dndSwitch.isChecked());
        long alarmTime = getSettings().getAlarmMiBandTime();
        // With the alarm off or no time stored (0), a single space is shown instead of a time.
        nextTimeText.setText(enableSwitch.isChecked() && alarmTime != 0 ? timeFormat.format(new java.util.Date(alarmTime)) : " ");
    }

    /**
     * Sets the band alarm again with the stored settings, but only while it is armed.
     */
    public final void rearm() {
        // A cleared alarm stays cleared: new settings are only stored and shown.
        if (getSettings().getAlarmMiBandTimeSetNext() != 0) {
            MiBandIntentService.setAlarm(getContext(), getSharedPrefs(), getSettings(), device, new AlarmRequest(System.currentTimeMillis()), true);
        }
        // Runs whether or not the alarm was set again, so changed values show at once.
        updateViews();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // This switch stores no preference itself; arming and clearing are left to the service
            // calls, with the current time as the command time.
            case R.id.alarm_enable_switch:
                if (isChecked) {
                    MiBandIntentService.setAlarm(getContext(), getSharedPrefs(), getSettings(), device, new AlarmRequest(System.currentTimeMillis()), true);
                } else {
                    MiBandIntentService.clearAlarm2(getContext(), getSharedPrefs(), getSettings(), device, new AlarmRequest(System.currentTimeMillis()), true);
                }
                updateViews();
                break;
            case R.id.alarm_dnd_switch:
                // Stored before rearm, which hands the same settings object to setAlarm.
                getSettings().setBoolean("pref_alarm_mi_band_dnd", isChecked);
                rearm();
                break;
            case R.id.alarm_service_switch:
                getSettings().setBoolean("pref_alarm_mi_band_service", isChecked);
                rearm();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alarm_interval_input:
                // Skips the sheet when one with this tag is already shown, so a quick second tap
                // opens no second sheet.
                if (getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName()) == null) {
                    // Request code 1 routes the picked value to the interval case of
                    // onActivityResult; the current interval goes in as a string, in the form of
                    // intervalValues.
                    ListPickerSheet.newInstance(this, 1, intervalInput.getHint().toString(), intervalLabels, intervalValues,
                            String.valueOf(getSettings().getAlarmMiBandInterval()))
                            .show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                }
                break;
            case R.id.alarm_dnd_start_input:
                // Request codes 2 and 3 route the picked time to the start or end case of
                // onActivityResult.
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(), this, 2,
                        dndStartInput.getHint().toString(), getSettings().getAlarmMiBandDndStart());
                break;
            case R.id.alarm_dnd_end_input:
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(), this, 3,
                        dndEndInput.getHint().toString(), getSettings().getAlarmMiBandDndEnd());
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker stores nothing and sets no alarm.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1:
                // The value comes back as a string; a non-numeric string would throw
                // NumberFormatException here.
                getSettings().setLong("pref_alarm_mi_band_interval",
                        Long.parseLong(data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE")));
                break;
            case 2:
                // A missing extra stores 0.
                getSettings().setLong("pref_alarm_mi_band_dnd_start", data.getLongExtra("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE", 0));
                break;
            case 3:
                getSettings().setLong("pref_alarm_mi_band_dnd_end", data.getLongExtra("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE", 0));
                break;
        }
        // Runs after any OK result, also for a request code not handled above.
        rearm();
    }

    @Override
    public void onDestroy() {
        // enableSwitch is bound first in onActivityCreated, so null means no view was ever bound.
        if (enableSwitch != null) {
            enableSwitch.setOnCheckedChangeListener(null);
            dndSwitch.setOnCheckedChangeListener(null);
            serviceSwitch.setOnCheckedChangeListener(null);
            clockSwitch.setOnCheckedChangeListener(null);
            intervalInput.setOnClickListener(null);
            dndStartInput.setOnClickListener(null);
            dndEndInput.setOnClickListener(null);
        }
        device = null;
        super.onDestroy();
    }
}
