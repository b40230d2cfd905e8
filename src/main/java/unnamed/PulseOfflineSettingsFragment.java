/*
 * Shows and edits the settings for periodic offline pulse measurement: an on/off switch, the
 * interval, an all-day flag or a start and end time, and, on some device models, a high-pulse
 * alert and sport detection. onActivityCreated binds each view to its stored value from
 * getSettings() and registers this fragment as its listener. Each change is written back to
 * settings, and most changes then pass an intent with the PULSE_OFFLINE action to
 * MiBandIntentService.startServiceOrForeground. The time pickers and the number picker return
 * through onActivityResult with request codes 1, 2 and 3. onStart then calls updateViewStates and
 * updateIntervalSummary, which need the views bound earlier, and onDestroy detaches listeners and
 * drops view references.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.Group;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.UIBroadcastReceiver;
import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

import java.text.DateFormat;
import java.util.Objects;

public final class PulseOfflineSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    public SwitchMaterial allDaySwitch;
    public TextInputEditText highAlertEditText;
    public TextInputLayout highAlertLayout;
    /**
     * Bonded device model, read in onActivityCreated. The high-alert and sport-detection views are
     * bound only when it is one of eight listed models, and the same list guards every later use
     * of those views.
     */
    public DeviceModel miBandModel;
    public TextInputEditText intervalEditText;
    public TextInputLayout intervalLayout;
    public SeekBar intervalSeekBar;
    public SwitchMaterial pulseOfflineSwitch;
    /**
     * Set in onActivityCreated and nulled in onDestroy. updateViewStates checks it for null to
     * tell whether the views are still bound.
     */
    public DateFormat timeFormat;
    public MaterialTextView timeRangeLabel;
    public TextInputEditText endTimeView;
    public TextInputLayout endTimeLayout;
    public TextInputEditText startTimeView;
    public TextInputLayout startTimeLayout;
    public Group highAlertGroup;
    public MaterialTextView highAlertLabel;
    public SwitchMaterial highAlertSwitch;
    public MaterialTextView detectSportLabel;
    public SwitchMaterial detectSportSwitch;
    public SwitchMaterial enableSwitch;
    /**
     * Earliest wall-clock time, in milliseconds, at which the next tap on the high-alert field
     * opens the picker. It starts at 0, so the first tap passes.
     */
    public long lastAlertClickMillis;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MiBandTimePickerDialogFragment.reattachObserver(savedInstanceState, requireActivity().getSupportFragmentManager());
        miBandModel = MiBandSessionState.getBondedDevice(getSharedPrefs());
        // The master switch reads and writes the sleep-assistant setting, not the pulse-offline
        // one.
        boolean enabled = getSettings().getSleepAssistant();
        enableSwitch = getView().findViewById(R.id.switch_enable);
        enableSwitch.setChecked(enabled);
        enableSwitch.setOnCheckedChangeListener(this);
        // Follows the user's 12- or 24-hour preference for this context.
        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        pulseOfflineSwitch = getView().findViewById(R.id.switch_pulse_offline);
        pulseOfflineSwitch.setChecked(getSettings().getPulseOffline());
        pulseOfflineSwitch.setOnCheckedChangeListener(this);
        long interval = getSettings().getPulseOfflineInterval();
        intervalSeekBar = getView().findViewById(R.id.slider_interval);
        intervalLayout = getView().findViewById(R.id.layout_interval_editor);
        intervalEditText = getView().findViewById(R.id.edit_text_interval);
        // The slider is zero-based, while the interval is in whole minutes. A stored 1800000 ms
        // gives 30 minutes, so the progress is 29 and the editor shows 30. Any remainder below a
        // minute is dropped by the integer division.
        int value = (int) (interval / 60000) - 1;
        intervalSeekBar.setProgress(value);
        intervalEditText.setText(getResources().getQuantityString(R.plurals.pulse_interval_editor_value, value + 1, new Object[]{Integer.valueOf(value + 1)}));
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = progress + 1;
                Objects.requireNonNull((MainActivity2) PulseOfflineSettingsFragment.this.getActivity());
                // Free users cannot go below the limit. Progress 10 gives 11 minutes, so the bar
                // is forced to progress 29. That setProgress call comes back here with 30, which
                // passes and is stored as 1800000 ms.
                if (!MainActivity2.premium && value < 29) {
                    Snackbar.make(PulseOfflineSettingsFragment.this.getView(), R.string.err_unavailable_free_version, 0).show();
                    seekBar.setProgress(29);
                    return;
                }
                intervalEditText.setText(getResources().getQuantityString(R.plurals.pulse_interval_editor_value, value, new Object[]{Integer.valueOf(value)}));
                // Saved on every step while dragging. The service is started only once the drag
                // ends, in onStopTrackingTouch.
                getSettings().setLong("pref_pulse_offline_interval", value * 60000L);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Intent pulseOfflineIntent = new Intent("hu.selronia.mibandage.action.PULSE_OFFLINE");
                pulseOfflineIntent.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + ".MiBandIntentService");
                MiBandIntentService.startServiceOrForeground(getActivity(), pulseOfflineIntent, false);
            }
        });
        // When the all-day flag is on, updateViewStates hides the start and end time fields.
        allDaySwitch = getView().findViewById(R.id.switch_all_day);
        allDaySwitch.setChecked(getSettings().getPulseOfflineTimeAllDay());
        allDaySwitch.setOnCheckedChangeListener(this);
        // Start and end are stored as long values and passed through UiUtils.toDate for display.
        // The pickers receive and return the same long form.
        long startTime = getSettings().getPulseOfflineTimeStart();
        long endTime = getSettings().getPulseOfflineTimeEnd();
        startTimeLayout = getView().findViewById(R.id.layout_start_time_editor);
        startTimeView = getView().findViewById(R.id.edit_text_start_time);
        timeRangeLabel = getView().findViewById(R.id.text_time_range);
        endTimeLayout = getView().findViewById(R.id.layout_end_time_editor);
        endTimeView = getView().findViewById(R.id.edit_text_end_time);
        startTimeView.setText(timeFormat.format(UiUtils.toDate(startTime)));
        endTimeView.setText(timeFormat.format(UiUtils.toDate(endTime)));
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 routes the picked value to the start-time branch of
                // onActivityResult. The field hint becomes the dialog title and the stored start
                // value the initial time.
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(), PulseOfflineSettingsFragment.this, 1, startTimeView.getHint().toString(), getSettings().getPulseOfflineTimeStart());
            }
        });
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as above, with request code 2 for the end time.
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(), PulseOfflineSettingsFragment.this, 2, endTimeView.getHint().toString(), getSettings().getPulseOfflineTimeEnd());
            }
        });
        // Only for these models are the alert and sport views looked up, given listeners, and made
        // visible (0 is View.VISIBLE). For any other model those fields stay null.
        if (miBandModel == DeviceModel.MI_BAND_4 || miBandModel == DeviceModel.MI_BAND_5 || miBandModel == DeviceModel.AMAZFIT_BAND_5 || miBandModel == DeviceModel.AMAZFIT_GTS || miBandModel == DeviceModel.AMAZFIT_GTR || miBandModel == DeviceModel.AMAZFIT_GTR_L || miBandModel == DeviceModel.AMAZFIT_T_REX || miBandModel == DeviceModel.AMAZFIT_VERGE_L) {
            highAlertGroup = getView().findViewById(R.id.group_high_alert);
            detectSportSwitch = getView().findViewById(R.id.switch_detect_sport);
            detectSportSwitch.setChecked(getSettings().getPulseOfflineDetectSport());
            detectSportSwitch.setOnCheckedChangeListener(this);
            highAlertLabel = getView().findViewById(R.id.text_high_alert);
            highAlertLabel.setText(getString(R.string.preference_pulse_sensor_high_alert_title, miBandModel));
            highAlertSwitch = getView().findViewById(R.id.switch_high_alert_enable);
            highAlertSwitch.setChecked(getSettings().getPulseOfflineAlertHigh());
            highAlertSwitch.setOnCheckedChangeListener(this);
            detectSportLabel = getView().findViewById(R.id.text_detect_sports);
            detectSportLabel.setText(getString(R.string.preference_pulse_sensor_detect_sport_title, miBandModel));
            highAlertLayout = getView().findViewById(R.id.layout_high_alert_limit_editor);
            highAlertEditText = getView().findViewById(R.id.edit_text_high_alert_limit);
            highAlertEditText.setOnClickListener(this);
            highAlertGroup.setVisibility(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 is Activity.RESULT_CANCELED, so a cancelled picker changes nothing.
        if (resultCode != 0) {
            Intent pulseOfflineIntent;
            switch (requestCode) {
                case 1:
                    // The chosen time is saved before the service is started, so the new value is
                    // already stored when the service is called.
                    long startTime = data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE");
                    getSettings().setLong("pref_pulse_offline_time_start", startTime);
                    startTimeView.setText(timeFormat.format(UiUtils.toDate(startTime)));
                    pulseOfflineIntent = new Intent("hu.selronia.mibandage.action.PULSE_OFFLINE");
                    pulseOfflineIntent.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + ".MiBandIntentService");
                    MiBandIntentService.startServiceOrForeground(getActivity(), pulseOfflineIntent, false);
                    return;
                case 2:
                    long endTime = data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE");
                    getSettings().setLong("pref_pulse_offline_time_end", endTime);
                    endTimeView.setText(timeFormat.format(UiUtils.toDate(endTime)));
                    pulseOfflineIntent = new Intent("hu.selronia.mibandage.action.PULSE_OFFLINE");
                    pulseOfflineIntent.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + ".MiBandIntentService");
                    MiBandIntentService.startServiceOrForeground(getActivity(), pulseOfflineIntent, false);
                    return;
                case 3:
                    // Request code 3 comes from the high-alert number picker as a string, and
                    // Integer.valueOf throws NumberFormatException if it is not a decimal integer.
                    // updateIntervalSummary then redraws the high-alert field from the saved
                    // value.
                    getSettings().setInt("pref_pulse_offline_alert_high_value", Integer.valueOf(data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE")));
                    updateIntervalSummary();
                    pulseOfflineIntent = new Intent("hu.selronia.mibandage.action.PULSE_OFFLINE");
                    pulseOfflineIntent.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + ".MiBandIntentService");
                    MiBandIntentService.startServiceOrForeground(getActivity(), pulseOfflineIntent, false);
                    return;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Each branch saves the switch state under its own key. Every branch except the master
        // switch then starts the service with the PULSE_OFFLINE action and refreshes the enabled
        // states.
        switch (button.getId()) {
            case R.id.switch_all_day:
                getSettings().setBoolean("pref_pulse_offline_time_all_day", checked);
                Intent pulseOfflineIntent = new Intent("hu.selronia.mibandage.action.PULSE_OFFLINE");
                pulseOfflineIntent.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + ".MiBandIntentService");
                MiBandIntentService.startServiceOrForeground(getActivity(), pulseOfflineIntent, true);
                updateViewStates();
                return;
            case R.id.switch_detect_sport:
                getSettings().setBoolean("pref_pulse_offline_detect_sport", checked);
                pulseOfflineIntent = new Intent("hu.selronia.mibandage.action.PULSE_OFFLINE");
                pulseOfflineIntent.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + ".MiBandIntentService");
                MiBandIntentService.startServiceOrForeground(getActivity(), pulseOfflineIntent, true);
                updateViewStates();
                return;
            case R.id.switch_enable:
                // A device with no Bluetooth adapter (null) is handled like one with Bluetooth on.
                // With Bluetooth off, the system enable request is started with code 100 and the
                // switch is flipped back.
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                if (bt == null || bt.isEnabled()) {
                    // The event is logged and the new state saved only when setSleepAssistant2
                    // returns true. Otherwise a snackbar is shown and the switch is reverted, and
                    // this call saves nothing.
                    if (MiBandIntentService.setSleepAssistant2(UIBroadcastReceiver.wasConnectedAfterLastDisconnect(getSharedPrefs()), getSharedPrefs(), getSettings(), checked, true)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", String.valueOf(checked));
                        bundle.putString("content_type", "pulse.offline.assistant");
                        MiBandageApp.logEvent("select_content", bundle);
                        getSettings().setBoolean("pref_sleep_assistant", checked);
                        return;
                    }
                    Snackbar.make(getView(), R.string.pref_sleep_assistant_dropped_connection, 0).show();
                    enableSwitch.setChecked(!checked);
                    return;
                }
                startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 100);
                enableSwitch.setChecked(!checked);
                return;
            case R.id.switch_high_alert_enable:
                getSettings().setBoolean("pref_pulse_offline_alert_high", checked);
                pulseOfflineIntent = new Intent("hu.selronia.mibandage.action.PULSE_OFFLINE");
                pulseOfflineIntent.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + ".MiBandIntentService");
                MiBandIntentService.startServiceOrForeground(getActivity(), pulseOfflineIntent, true);
                updateViewStates();
                return;
            case R.id.switch_pulse_offline:
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
                    // The free-version limit is checked only when turning on while resumed. When
                    // the limit is reached, the switch is reverted and this call returns before
                    // saving.
                    if (isResumed() && checked) {
                        Objects.requireNonNull((MainActivity2) getActivity());
                        if (!MainActivity2.premium && getSettings().isLimitReached()) {
                            Snackbar.make(getView(), R.string.err_unavailable_free_version_pulse_offline_reached, 0).show();
                            pulseOfflineSwitch.setChecked(!checked);
                            return;
                        }
                    }
                    Bundle bundle2 = new Bundle();
                    // The logged item_id joins the on state, the interval in milliseconds, and the
                    // formatted start and end times into one string.
                    bundle2.putString("item_id", LayoutUtils.newBuilder("enabled: ").append(String.valueOf(checked)).append("interval: ").append(String.valueOf(getSettings().getPulseOfflineInterval())).append(", start: ").append(timeFormat.format(UiUtils.toDate(getSettings().getPulseOfflineTimeStart()))).append(", end: ").append(timeFormat.format(UiUtils.toDate(getSettings().getPulseOfflineTimeEnd()))).toString());
                    bundle2.putString("content_type", "pulse.offline");
                    MiBandageApp.logEvent("select_content", bundle2);
                    getSettings().setBoolean("pref_pulse_offline", checked);
                    Intent pulseOfflineWithResIntent = new Intent("hu.selronia.mibandage.action.PULSE_OFFLINE");
                    pulseOfflineWithResIntent.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + ".MiBandIntentService");
                    MiBandIntentService.startServiceOrForeground(getActivity(), pulseOfflineWithResIntent, true);
                    updateViewStates();
                    return;
                }
                startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 100);
                pulseOfflineSwitch.setChecked(!checked);
                return;
            default:
                return;
        }
    }

    @Override
    public void onClick(View v) {
        // The picker opens only for the high-alert field, only when no picker with the same tag is
        // already showing, and only while the fragment is resumed and its activity is neither
        // finishing nor destroyed.
        if (v.getId() == R.id.edit_text_high_alert_limit && (NumberPickerDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(NumberPickerDialogFragment.class.getSimpleName()) == null && isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            long uptime = System.currentTimeMillis();
            // Ignore repeated clicks within 1.2 seconds
            if (uptime >= this.lastAlertClickMillis) {
                String tag = MiBandageUtils.tempDir;
                // Example: a tap at time t opens the picker and sets the next allowed time to
                // t+1200, so a tap at t+500 is ignored.
                this.lastAlertClickMillis = uptime + 1200;
                // Request code 3 sends the result to onActivityResult. The picker spans 90 to 160,
                // starts at the stored limit, and formats values with a "%d " pattern followed by
                // the bpm unit.
                NumberPickerDialogFragment.newInstance(this, 3, getString(R.string.pref_high_alert_name), 90, 160, getSettings().getPulseOfflineAlertHighValue(), LayoutUtils.newBuilder("%d ").append(getString(R.string.bpm)).toString()).show(getActivity().getSupportFragmentManager(), NumberPickerDialogFragment.class.getSimpleName());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. The views are looked up later, in
        // onActivityCreated.
        return inflater.inflate(R.layout.preference_pulse_offline, container, false);
    }

    @Override
    public void onDestroy() {
        // Nulling timeFormat makes updateViewStates do nothing from here on. Each listener is
        // removed before its view reference is dropped.
        timeFormat = null;
        if (enableSwitch != null) {
            enableSwitch.setOnCheckedChangeListener(null);
            enableSwitch = null;
        }
        if (pulseOfflineSwitch != null) {
            pulseOfflineSwitch.setOnCheckedChangeListener(null);
            pulseOfflineSwitch = null;
        }
        intervalLayout = null;
        intervalEditText = null;
        if (intervalSeekBar != null) {
            intervalSeekBar.setOnSeekBarChangeListener(null);
            intervalSeekBar = null;
        }
        if (allDaySwitch != null) {
            allDaySwitch.setOnCheckedChangeListener(null);
            allDaySwitch = null;
        }
        startTimeLayout = null;
        startTimeView = null;
        timeRangeLabel = null;
        endTimeLayout = null;
        endTimeView = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().findViewById(R.id.scroll_view_sleep_assistant).requestFocus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onActivityCreated, so the views these methods touch are already bound.
        updateViewStates();
        updateIntervalSummary();
    }

    public final void updateViewStates() {
        // Skipped while the fragment is being removed, or once onDestroy has cleared timeFormat.
        if (!isRemoving() && timeFormat != null) {
            boolean rootEnabled = getSettings().getPulseOffline();
            boolean timesEnabled = !getSettings().getPulseOfflineTimeAllDay();
            intervalSeekBar.setEnabled(rootEnabled);
            intervalLayout.setEnabled(rootEnabled);
            allDaySwitch.setEnabled(rootEnabled);
            // The time fields are enabled only when pulse offline is on and the all-day flag is
            // off. Their visibility depends only on the all-day flag (0 VISIBLE, 8 GONE). So pulse
            // off and not all-day shows the fields disabled, while all-day hides them whatever the
            // on state.
            if (rootEnabled) {
                startTimeLayout.setEnabled(timesEnabled);
                timeRangeLabel.setEnabled(timesEnabled);
                endTimeLayout.setEnabled(timesEnabled);
            } else {
                startTimeLayout.setEnabled(false);
                timeRangeLabel.setEnabled(false);
                endTimeLayout.setEnabled(false);
            }
            startTimeLayout.setVisibility(timesEnabled ? 0 : 8);
            timeRangeLabel.setVisibility(timesEnabled ? 0 : 8);
            endTimeLayout.setVisibility(timesEnabled ? 0 : 8);
            // Same model list as in onActivityCreated; for other models these views are null.
            if (miBandModel == DeviceModel.MI_BAND_4 || miBandModel == DeviceModel.MI_BAND_5 || miBandModel == DeviceModel.AMAZFIT_BAND_5 || miBandModel == DeviceModel.AMAZFIT_GTS || miBandModel == DeviceModel.AMAZFIT_GTR || miBandModel == DeviceModel.AMAZFIT_GTR_L || miBandModel == DeviceModel.AMAZFIT_T_REX || miBandModel == DeviceModel.AMAZFIT_VERGE_L) {
                boolean highAlertEnabled = getSettings().getPulseOfflineAlertHigh();
                detectSportSwitch.setEnabled(rootEnabled);
                highAlertLabel.setEnabled(rootEnabled);
                highAlertSwitch.setEnabled(rootEnabled);
                detectSportLabel.setEnabled(rootEnabled);
                // The limit field is enabled only when both pulse offline and the high alert are
                // on.
                if (rootEnabled) {
                    highAlertLayout.setEnabled(highAlertEnabled);
                } else {
                    highAlertLayout.setEnabled(false);
                }
            }
        }
    }

    public final void updateIntervalSummary() {
        // Formats the stored high-alert limit into the high-alert field. It runs only for the
        // listed models, because for others that field is null.
        if (miBandModel == DeviceModel.MI_BAND_4 || miBandModel == DeviceModel.MI_BAND_5 || miBandModel == DeviceModel.AMAZFIT_BAND_5 || miBandModel == DeviceModel.AMAZFIT_GTS || miBandModel == DeviceModel.AMAZFIT_GTR || miBandModel == DeviceModel.AMAZFIT_GTR_L || miBandModel == DeviceModel.AMAZFIT_T_REX || miBandModel == DeviceModel.AMAZFIT_VERGE_L) {
            String summary = getString(R.string.value_bpm, Integer.valueOf(getSettings().getPulseOfflineAlertHighValue()));
            // offset marks where the formatted value ends, so the span below covers the added
            // space and the unit text.
            int offset = summary.length();
            summary = LayoutUtils.concatBuilder(summary, " ").append(getString(R.string.bpm)).toString();
            SpannableString spannable = new SpannableString(summary);
            // Show the unit suffix in a smaller size
            spannable.setSpan(new RelativeSizeSpan(0.8f), offset, spannable.length(), 33);
            highAlertEditText.setText(spannable);
        }
    }
}
