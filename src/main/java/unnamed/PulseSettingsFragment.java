/*
 * Binds each control on the pulse settings page to its preference key through getSettings() and
 * writes every change at once. A change to the on switch, the interval or the time window also
 * calls sendSchedule. Pickers are opened with this fragment as target and a request code, and
 * onActivityResult maps codes 1 to 7 back to the keys they write. onStart refreshes the enabled
 * states and value labels, and onDestroy detaches listeners and nulls timeFormat so
 * updateViewStates stops. The measure button starts continuous measuring and stops it 20 s later.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.PulseOnlineIntentService;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

import java.text.DateFormat;

/**
 * Settings tab for heart-rate measuring on the phone's schedule (PulseActivity page 4): the
 * interval and time window, the vibration signals at the start of a measurement and when the
 * result is above or below a limit, the chart limits, the value in the notification shade, and a
 * button that measures at once. Schedule changes are sent to MiBandIntentService as PULSE_ON (or
 * PULSE_OFF when switched off), which sets the next alarm.
 */
public final class PulseSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    public SwitchMaterial pulseSwitch;
    public SeekBar intervalSeekBar;
    public TextInputEditText intervalEditText;
    public SwitchMaterial allDaySwitch;
    public TextInputEditText startTimeView;
    public TextInputEditText endTimeView;
    /**
     * Follows the user's 12- or 24-hour setting. It is null after onDestroy, which
     * updateViewStates checks.
     */
    public DateFormat timeFormat;
    public MaterialButton highValueView;
    public MaterialButton lowValueView;
    public MaterialButton minValueView;
    public MaterialButton maxValueView;
    public SwitchMaterial signalShowSwitch;
    public SwitchMaterial signalEndShowSwitch;
    public SwitchMaterial signalEndLowShowSwitch;
    public SwitchMaterial notificationShadeSwitch;
    public FloatingActionButton measureButton;
    /**
     * Clicks on the value buttons before this time are ignored, so a double tap opens one picker.
     */
    public long nextClickTime;

    /**
     * Reads the app's signing signature through the package manager and returns its character at
     * index, or 0 when the signature cannot be read.
     */
    public static char signatureCharAt(Context context, int index) {
        try {
            final char[] chars = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                    .signatures[0].toChars();
            // An index past the end of the signature also lands in the catch and yields 0.
            return chars[index];
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pulse_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MiBandTimePickerDialogFragment.reattachObserver(savedInstanceState, requireActivity().getSupportFragmentManager());
        final View view = getView();
        // Android's DateFormat.getTimeFormat returns a formatter that honours the device's 12- or
        // 24-hour choice.
        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        pulseSwitch = view.findViewById(R.id.switch_pulse);
        pulseSwitch.setChecked(getSettings().getPulse());
        pulseSwitch.setOnCheckedChangeListener(this);

        intervalSeekBar = view.findViewById(R.id.slider_pulse_interval);
        intervalEditText = view.findViewById(R.id.edit_text_pulse_interval);
        // Stored in milliseconds, shown in minutes; seek-bar progress is minutes minus one.
        final int minutes = (int) (getSettings().getPulseInterval() / 60000L);
        // A stored 3,600,000 ms is 60 minutes, which sets progress 59.
        intervalSeekBar.setProgress(minutes - 1);
        intervalEditText.setText(getResources().getQuantityString(R.plurals.pulse_interval_editor_value, minutes, minutes));
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 stands for 1 minute, so the bar's range is shifted by one.
                final int value = progress + 1;
                // Without premium, intervals under 30 minutes are refused and the bar goes back
                // to 30 minutes, which calls this again with a value that is saved.
                if (!MainActivity2.premium && value < 30) {
                    Snackbar.make(getView(), R.string.err_unavailable_free_version, Snackbar.LENGTH_LONG).show();
                    // Progress 29 is 30 minutes, the shortest interval allowed without premium.
                    seekBar.setProgress(29);
                    return;
                }
                intervalEditText.setText(getResources().getQuantityString(R.plurals.pulse_interval_editor_value, value, value));
                // A value of 45 minutes is stored as 2,700,000 ms.
                getSettings().setLong("pref_pulse_interval", value * 60000L);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The schedule is sent once when the drag ends rather than at every step, while
                // each step is saved on its own.
                sendSchedule();
            }
        });

        allDaySwitch = view.findViewById(R.id.switch_pulse_all_day);
        allDaySwitch.setChecked(getSettings().getPulseTimeAllDay());
        allDaySwitch.setOnCheckedChangeListener(this);
        startTimeView = view.findViewById(R.id.edit_text_pulse_start_time);
        endTimeView = view.findViewById(R.id.edit_text_pulse_end_time);
        startTimeView.setText(timeFormat.format(UiUtils.toDate(getSettings().getPulseTimeStart())));
        endTimeView.setText(timeFormat.format(UiUtils.toDate(getSettings().getPulseTimeEnd())));
        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);

        // The three signals share one binding routine; each gets its own toggle, vibration button
        // and preference key.
        bindSignal(R.id.toggle_pulse_signal_start, R.id.button_pulse_signal_start_vibration, "pref_pulse_signal_start", getSettings().getPulseSignalStart());
        bindSignal(R.id.toggle_pulse_signal_end, R.id.button_pulse_signal_end_vibration, "pref_pulse_signal_end", getSettings().getPulseSignalEnd());
        bindSignal(R.id.toggle_pulse_signal_end_low, R.id.button_pulse_signal_end_low_vibration, "pref_pulse_signal_end_low", getSettings().getPulseSignalEndLow());

        highValueView = view.findViewById(R.id.value_pulse_signal_end);
        lowValueView = view.findViewById(R.id.value_pulse_signal_end_low);
        minValueView = view.findViewById(R.id.value_pulse_min);
        maxValueView = view.findViewById(R.id.value_pulse_max);
        highValueView.setOnClickListener(this);
        lowValueView.setOnClickListener(this);
        minValueView.setOnClickListener(this);
        maxValueView.setOnClickListener(this);

        signalShowSwitch = view.findViewById(R.id.switch_pulse_signal_show);
        signalShowSwitch.setChecked(getSettings().getPulseSignalShow());
        signalShowSwitch.setOnCheckedChangeListener(this);
        signalEndShowSwitch = view.findViewById(R.id.switch_pulse_signal_end_show);
        signalEndShowSwitch.setChecked(getSettings().getPulseSignalEndShow());
        signalEndShowSwitch.setOnCheckedChangeListener(this);
        signalEndLowShowSwitch = view.findViewById(R.id.switch_pulse_signal_end_low_show);
        signalEndLowShowSwitch.setChecked(getSettings().getPulseSignalEndLowShow());
        signalEndLowShowSwitch.setOnCheckedChangeListener(this);

        notificationShadeSwitch = view.findViewById(R.id.switch_pulse_notification_shade);
        notificationShadeSwitch.setChecked(getSettings().getPulseNotificationShade());
        notificationShadeSwitch.setOnCheckedChangeListener(this);

        measureButton = view.findViewById(R.id.fab_pulse_measure);
        measureButton.setOnClickListener(this);
    }

    /**
     * A signal's on/off toggle stores its key; its button opens the vibration dialog, whose result
     * comes back with the button's id.
     */
    public final void bindSignal(int toggleId, final int buttonId, final String key, boolean checked) {
        // The toggle writes its boolean straight to the key, without calling sendSchedule.
        final ToggleButton toggle = getView().findViewById(toggleId);
        toggle.setChecked(checked);
        UiUtils.setToggleDrawable(toggle, R.drawable.toggle_vibrate);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                getSettings().setBoolean(key, isChecked);
            }
        });
        ((AppCompatImageButton) getView().findViewById(buttonId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MiBandPreferences settings = getSettings();
                final int intensity;
                final int pause;
                final int times;
                // The button id picks which signal's stored intensity, pause and repeat count
                // prefill the dialog; any other id is taken as the low-value signal.
                if (buttonId == R.id.button_pulse_signal_start_vibration) {
                    intensity = settings.getPulseSignalStartIntensity();
                    pause = settings.getPulseSignalStartPause();
                    times = settings.getPulseSignalStartTimes();
                } else if (buttonId == R.id.button_pulse_signal_end_vibration) {
                    intensity = settings.getPulseSignalEndIntensity();
                    pause = settings.getPulseSignalEndPause();
                    times = settings.getPulseSignalEndTimes();
                } else {
                    intensity = settings.getPulseSignalEndLowIntensity();
                    pause = settings.getPulseSignalEndLowPause();
                    times = settings.getPulseSignalEndLowTimes();
                }
                // Request code 3 and the button id come back to onActivityResult, which reads
                // RESULT_ID to choose the key prefix.
                VibrateDialogFragment.newInstance(PulseSettingsFragment.this, 3, buttonId, intensity, pause, times)
                        .show(getActivity().getSupportFragmentManager(), "VibrationDialogFragment");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled dialog changes nothing.
        if (resultCode == 0) {
            return;
        }
        switch (requestCode) {
            case 1:
                // Request code 1 comes from the start-time picker opened in onClick, and code 2
                // from the end-time picker.
                getSettings().setLong("pref_pulse_time_start", data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE"));
                startTimeView.setText(timeFormat.format(UiUtils.toDate(getSettings().getPulseTimeStart())));
                sendSchedule();
                return;
            case 2:
                getSettings().setLong("pref_pulse_time_end", data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE"));
                endTimeView.setText(timeFormat.format(UiUtils.toDate(getSettings().getPulseTimeEnd())));
                sendSchedule();
                return;
            case 3: {
                // RESULT_ID carries the button id that bindSignal passed to the dialog.
                final int resultId = (Integer) data.getSerializableExtra("hu.selronia.mibandage.extra.RESULT_ID");
                final String prefix;
                if (resultId == R.id.button_pulse_signal_start_vibration) {
                    prefix = "pref_pulse_signal_start";
                } else if (resultId == R.id.button_pulse_signal_end_vibration) {
                    prefix = "pref_pulse_signal_end";
                } else if (resultId == R.id.button_pulse_signal_end_low_vibration) {
                    prefix = "pref_pulse_signal_end_low";
                } else {
                    // An id that matches none of the three buttons writes nothing.
                    return;
                }
                // The prefix gets a suffix, so "pref_pulse_signal_end" becomes
                // "pref_pulse_signal_end_intensity". An extra that is missing is stored as 1.
                getSettings().setInt(prefix + "_intensity", data.getIntExtra("hu.selronia.mibandage.extra.RESULT_INTENSITY", 1));
                getSettings().setInt(prefix + "_pause", data.getIntExtra("hu.selronia.mibandage.extra.RESULT_PAUSE", 1));
                getSettings().setInt(prefix + "_times", data.getIntExtra("hu.selronia.mibandage.extra.RESULT_TIMES", 1));
                return;
            }
            case 4:
                // Codes 4 to 7 come from the number pickers in onClick. The picker returns its
                // value as a string, which is parsed here.
                getSettings().setInt("pref_pulse_signal_end_value", Integer.valueOf(data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE")));
                updateValueLabels();
                return;
            case 5:
                getSettings().setInt("pref_pulse_signal_end_low_value", Integer.valueOf(data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE")));
                updateValueLabels();
                return;
            case 6:
                // The chart limits are stored as long and the signal values as int, matching the
                // setters each key uses.
                getSettings().setLong("pref_pulse_value_min", Long.valueOf(data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE")));
                updateValueLabels();
                return;
            case 7:
                getSettings().setLong("pref_pulse_value_max", Long.valueOf(data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE")));
                updateValueLabels();
                return;
            default:
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        final int id = button.getId();
        if (id == R.id.switch_pulse) {
            // getDefaultAdapter returns null on a device without Bluetooth, and then the switch is
            // saved without any Bluetooth check.
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With Bluetooth off, enabling it is requested and the switch is put back.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 100);
                pulseSwitch.setChecked(!checked);
                return;
            }
            getSettings().setBoolean("pref_pulse", checked);
            Bundle bundle = new Bundle();
            // The analytics event records the new state and the interval in milliseconds.
            bundle.putString("item_id", "enabled: " + checked + ", interval: " + getSettings().getPulseInterval());
            bundle.putString("content_type", "pulse");
            MiBandageApp.logEvent("select_content", bundle);
            sendSchedule();
            updateViewStates();
        } else if (id == R.id.switch_pulse_all_day) {
            getSettings().setBoolean("pref_pulse_time_all_day", checked);
            sendSchedule();
            updateViewStates();
        } else if (id == R.id.switch_pulse_notification_shade) {
            getSettings().setBoolean("pref_pulse_notification_shade", checked);
            PulseOnlineIntentService.startUpdate(getContext());
        } else if (id == R.id.switch_pulse_signal_show || id == R.id.switch_pulse_signal_end_show || id == R.id.switch_pulse_signal_end_low_show) {
            // The switch id picks which of the three "show" keys is written.
            final String key = id == R.id.switch_pulse_signal_show ? "pref_pulse_signal_show"
                    : id == R.id.switch_pulse_signal_end_show ? "pref_pulse_signal_end_show" : "pref_pulse_signal_end_low_show";
            // The "show" switches are premium-only. Without premium the switch goes back off and
            // false is stored.
            if (!MainActivity2.premium) {
                Snackbar.make(getView(), R.string.err_unavailable_free_version, Snackbar.LENGTH_LONG).show();
                button.setChecked(false);
                getSettings().setBoolean(key, false);
                return;
            }
            getSettings().setBoolean(key, checked);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.fab_pulse_measure) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A device without a Bluetooth adapter still starts the measurement.
            if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
                MiBandIntentService.startPulseContinuous(getContext());
                // Ended 20 s later as the widget's measurement; the daily tab then reads the reading.
                final Context context = getContext().getApplicationContext();
                // new Handler() binds to the looper of the thread that runs onClick, here the main
                // thread, so the stop runs on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MiBandIntentService.stopPulseContinuous(context);
                        // The daily tab's list is found through the activity by its shared view
                        // id. Once the fragment is detached, getActivity() is null and only the
                        // stop happens.
                        final RecyclerView daily = getActivity() == null ? null : (RecyclerView) getActivity().findViewById(R.id.recycler_view);
                        if (daily != null) {
                            ((PulseFragment.PulseChartAdapter) daily.getAdapter()).needsReload = true;
                            ((PulseFragment.PulseChartAdapter) daily.getAdapter()).reloadData();
                        }
                    }
                }, 20 * 1000);
            } else {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 100);
            }
            return;
        }
        if (id == R.id.edit_text_pulse_start_time) {
            // The field's hint is passed as the picker's title, and the current start time as its
            // value. Request code 1 routes the result to the start-time key.
            MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(), this, 1, startTimeView.getHint().toString(), getSettings().getPulseTimeStart());
            return;
        }
        if (id == R.id.edit_text_pulse_end_time) {
            MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(), this, 2, endTimeView.getHint().toString(), getSettings().getPulseTimeEnd());
            return;
        }
        // The value buttons open one number picker at a time, only while the screen is active.
        if (getActivity().getSupportFragmentManager().findFragmentByTag(NumberPickerDialogFragment.class.getSimpleName()) != null
                || !isResumed() || isRemoving() || getActivity().isDestroyed() || getActivity().isFinishing()) {
            return;
        }
        final long now = System.currentTimeMillis();
        if (now < nextClickTime) {
            return;
        }
        // A tap at time t blocks the value buttons until t + 1200 ms.
        nextClickTime = now + 1200L;
        // The unit format given to the picker is the same number-and-unit text that valueLabel
        // builds.
        final String format = getString(R.string.value_bpm) + " " + getString(R.string.bpm);
        final NumberPickerDialogFragment dialog;
        if (id == R.id.value_pulse_signal_end) {
            // Every value picker allows 30 to 192 bpm, and request codes 4 to 7 select the key in
            // onActivityResult.
            dialog = NumberPickerDialogFragment.newInstance(this, 4, getString(R.string.pulse_signal_end_value_title), 30, 192, getSettings().getPulseSignalEndValue(), format);
        } else if (id == R.id.value_pulse_signal_end_low) {
            dialog = NumberPickerDialogFragment.newInstance(this, 5, getString(R.string.pulse_signal_end_low_value_title), 30, 192, getSettings().getPulseSignalEndLowValue(), format);
        } else if (id == R.id.value_pulse_min) {
            dialog = NumberPickerDialogFragment.newInstance(this, 6, getString(R.string.pulse_value_min_title), 30, 192, (int) getSettings().getPulseValueMin(), format);
        } else if (id == R.id.value_pulse_max) {
            dialog = NumberPickerDialogFragment.newInstance(this, 7, getString(R.string.pulse_value_max_title), 30, 192, (int) getSettings().getPulseValueMax(), format);
        } else {
            return;
        }
        // The tag is the one the check above looks for, which keeps a second picker from opening
        // while one is shown.
        dialog.show(getActivity().getSupportFragmentManager(), NumberPickerDialogFragment.class.getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so values changed elsewhere while the page was stopped are shown
        // again.
        updateViewStates();
        updateValueLabels();
    }

    @Override
    public void onDestroy() {
        // updateViewStates treats a null timeFormat as torn down and does nothing.
        timeFormat = null;
        // Detaching the listeners first means these views no longer call back into the fragment
        // once their references are dropped.
        if (pulseSwitch != null) {
            pulseSwitch.setOnCheckedChangeListener(null);
            pulseSwitch = null;
        }
        if (intervalSeekBar != null) {
            intervalSeekBar.setOnSeekBarChangeListener(null);
            intervalSeekBar = null;
        }
        if (allDaySwitch != null) {
            allDaySwitch.setOnCheckedChangeListener(null);
            allDaySwitch = null;
        }
        if (measureButton != null) {
            measureButton.setOnClickListener(null);
            measureButton = null;
        }
        super.onDestroy();
    }

    /**
     * Sends the current schedule to MiBandIntentService: PULSE_ON sets the next measurement from
     * the stored interval and window, PULSE_OFF cancels it.
     */
    public final void sendSchedule() {
        // The action depends on the stored pref_pulse value, so callers write their preference
        // before calling this, as the on switch does.
        final Intent intent = new Intent(getSettings().getPulse() ? "hu.selronia.mibandage.action.PULSE_ON" : "hu.selronia.mibandage.action.PULSE_OFF");
        // The service is addressed by an explicit class name: the package name followed by
        // ".MiBandIntentService".
        intent.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(getActivity(), intent, true);
    }

    /**
     * The interval and window are editable only while scheduled measuring is on; the window is
     * hidden when measuring all day.
     */
    public final void updateViewStates() {
        // isRemoving covers teardown before onDestroy, and a null timeFormat covers teardown after
        // it.
        if (isRemoving() || timeFormat == null) {
            return;
        }
        final boolean enabled = getSettings().getPulse();
        // window is true when measuring is limited to a start and end time.
        final boolean window = !getSettings().getPulseTimeAllDay();
        intervalSeekBar.setEnabled(enabled);
        intervalEditText.setEnabled(enabled);
        allDaySwitch.setEnabled(enabled);
        // The time fields can be edited only when measuring is on and a window is set; they are
        // also hidden when there is no window.
        startTimeView.setEnabled(enabled && window);
        endTimeView.setEnabled(enabled && window);
        startTimeView.setVisibility(window ? View.VISIBLE : View.GONE);
        endTimeView.setVisibility(window ? View.VISIBLE : View.GONE);
    }

    /**
     * Each value label is the number, a space and the unit, with the unit drawn at 80% size.
     */
    public final void updateValueLabels() {
        highValueView.setText(valueLabel(getSettings().getPulseSignalEndValue()));
        lowValueView.setText(valueLabel(getSettings().getPulseSignalEndLowValue()));
        minValueView.setText(valueLabel((int) getSettings().getPulseValueMin()));
        maxValueView.setText(valueLabel((int) getSettings().getPulseValueMax()));
    }

    public final SpannableString valueLabel(int value) {
        // value_bpm takes the number as a format argument, and the unit string follows after a
        // space.
        final String number = getString(R.string.value_bpm, value);
        final SpannableString label = new SpannableString(number + " " + getString(R.string.bpm));
        // The span starts at the end of the number and so covers the space and the unit. For "72
        // bpm" it runs from index 2 to 6.
        label.setSpan(new RelativeSizeSpan(0.8f), number.length(), label.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return label;
    }
}
