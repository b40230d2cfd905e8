/*
 * Builds the continuous pulse measurement settings screen: toggles and vibration editors for a
 * high and a low end signal, threshold buttons that open number pickers, premium-gated switches,
 * an autostart switch and a start/stop button for the measuring service. onActivityCreated binds
 * each control to its stored setting, and onStart and onActivityResult refresh the threshold
 * labels. Dialogs report back through onActivityResult with request code 3 (vibration pattern,
 * told apart by the view id passed in), 4 (high threshold) or 5 (low threshold). Each click or
 * toggle writes to settings at once, and onDestroy drops listeners and view references.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;

import java.util.Objects;

public final class PulseContinuousSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Button showing the high threshold label; a click opens the number picker with request code
     * 4.
     */
    public MaterialButton highValueView;
    /**
     * Button showing the low threshold label; a click opens the number picker with request code 5.
     */
    public MaterialButton lowValueView;
    /**
     * Start/stop button; its selected state mirrors the stored pref_pulse_continuous setting.
     */
    public FloatingActionButton pulseButton;
    /**
     * Earliest time in milliseconds at which a threshold button may open another picker; each
     * opening moves it 1200 ms ahead, and both buttons share it.
     */
    public long nextClickTime;
    public SwitchMaterial chartExpandSwitch;
    public SwitchMaterial autostartSwitch;

    @Override
    public void onActivityCreated(Bundle bundle2) {
        super.onActivityCreated(bundle2);
        // id is reused as a scratch variable for several view lookups below.
        int id = 2131297418;
        this.chartExpandSwitch = getView().findViewById(id);
        // Defaults to false when the expandable-chart preference has never been saved.
        this.chartExpandSwitch.setChecked(getSettings().getBoolean("pref_pulse_continuous_chart_expandable", false));
        // This fragment's onCheckedChanged handles both this switch and the autostart switch,
        // telling them apart by id.
        this.chartExpandSwitch.setOnCheckedChangeListener(this);
        boolean lowSignalEnabled = getSettings().getPulseContinuousSignalEndLow();
        ToggleButton toggleButton = getView().findViewById(2131297521);
        toggleButton.setChecked(lowSignalEnabled);
        UiUtils.setToggleDrawable(toggleButton, 2131231132);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PulseContinuousSettingsFragment.this.getSettings().setBoolean("pref_pulse_continuous_signal_end_low", isChecked);
            }
        });
        ((AppCompatImageButton) getView().findViewById(2131297522)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes request code 3 and this button's id; onActivityResult matches 2131297522
                // to store the result under the low-signal pattern keys.
                VibrateDialogFragment.newInstance(PulseContinuousSettingsFragment.this, 3, 2131297522, PulseContinuousSettingsFragment.this.getSettings().getPulseContinuousSignalEndLowIntensity(),
                        PulseContinuousSettingsFragment.this.getSettings().getPulseContinuousSignalEndLowPause(), PulseContinuousSettingsFragment.this.getSettings().getPulseContinuousSignalEndLowTimes()).
                        show(PulseContinuousSettingsFragment.this.getActivity().getSupportFragmentManager(), "VibrationDialogFragment");
            }
        });
        // The assignment inside the call updates id; clicks go to this fragment's onClick, which
        // opens the low threshold picker.
        this.lowValueView = getView().findViewById(id = 2131297525);
        this.lowValueView.setOnClickListener(this);
        boolean autoCloseEndSignal = getSettings().getPulseContinuousSignalEndLowShow();
        final SwitchMaterial autoCloseEndSignalSwitch = getView().findViewById(2131297523);
        autoCloseEndSignalSwitch.setChecked(autoCloseEndSignal);
        autoCloseEndSignalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fails fast unless the fragment is attached to an activity; premium itself is
                // read as a static field of MainActivity2.
                Objects.requireNonNull((MainActivity2) PulseContinuousSettingsFragment.this.getActivity());
                // Without premium the switch is forced off and false is stored, so the option
                // cannot be turned on; setChecked(false) re-enters this listener, which stores
                // false again.
                if (!MainActivity2.premium) {
                    Snackbar.make(PulseContinuousSettingsFragment.this.getView(), 2131820870, 0).show();
                    autoCloseEndSignalSwitch.setChecked(false);
                    PulseContinuousSettingsFragment.this.getSettings().setBoolean("pref_pulse_continuous_signal_end_low_show", false);
                } else {
                    PulseContinuousSettingsFragment.this.getSettings().setBoolean("pref_pulse_continuous_signal_end_low_show", isChecked);
                }
            }
        });
        boolean highSignalEnabled = getSettings().getPulseContinuousSignalEnd();
        ToggleButton toggleButton2 = getView().findViewById(2131297518);
        toggleButton2.setChecked(highSignalEnabled);
        UiUtils.setToggleDrawable(toggleButton2, 2131231132);
        toggleButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PulseContinuousSettingsFragment.this.getSettings().setBoolean("pref_pulse_continuous_signal_end", isChecked);
            }
        });
        ((AppCompatImageButton) getView().findViewById(2131297520)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the low signal, but id 2131297520 selects the high-signal pattern keys
                // in onActivityResult.
                VibrateDialogFragment.newInstance(PulseContinuousSettingsFragment.this, 3, 2131297520, PulseContinuousSettingsFragment.this.getSettings().getPulseContinuousSignalEndIntensity(),
                        PulseContinuousSettingsFragment.this.getSettings().getPulseContinuousSignalEndPause(), PulseContinuousSettingsFragment.this.getSettings().getPulseContinuousSignalEndTimes()).
                        show(PulseContinuousSettingsFragment.this.getActivity().getSupportFragmentManager(), "VibrationDialogFragment");
            }
        });
        this.highValueView = (MaterialButton) getView().findViewById(2131297529);
        this.highValueView.setOnClickListener(this);
        boolean autoCloseEndSignal2 = getSettings().getPulseContinuousSignalEndShow();
        final SwitchMaterial autoCloseEndSignal2Switch = (SwitchMaterial) getView().findViewById(2131297527);
        autoCloseEndSignal2Switch.setChecked(autoCloseEndSignal2);
        autoCloseEndSignal2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Objects.requireNonNull((MainActivity2) PulseContinuousSettingsFragment.this.getActivity());
                // Same premium gate as the low signal's show switch, applied to the high signal's
                // show setting.
                if (!MainActivity2.premium) {
                    Snackbar.make(PulseContinuousSettingsFragment.this.getView(), 2131820870, 0).show();
                    autoCloseEndSignal2Switch.setChecked(false);
                    PulseContinuousSettingsFragment.this.getSettings().setBoolean("pref_pulse_continuous_signal_end_show", false);
                } else {
                    PulseContinuousSettingsFragment.this.getSettings().setBoolean("pref_pulse_continuous_signal_end_show", isChecked);
                }
            }
        });
        id = 2131297417;
        this.autostartSwitch = getView().findViewById(id);
        // Clicks go to this fragment's onCheckedChanged, which gates autostart behind premium.
        this.autostartSwitch.setChecked(getSettings().getPulseContinuousAutostart());
        this.autostartSwitch.setOnCheckedChangeListener(this);
        id = 2131297419;
        this.pulseButton = getView().findViewById(id);
        // The state drawable and tint are built only when the layout supplies no image for the
        // button.
        if (this.pulseButton.getDrawable() == null) {
            Drawable drawable = UiUtils.createStateDrawable(this.getContext(), 2131231193, 2131231256);
            ColorStateList colorStateList = AppCompatResources.getColorStateList(this.getContext(), 2131100085);
            this.pulseButton.setImageDrawable(drawable);
            this.pulseButton.setBackgroundTintList(colorStateList);
        }
        this.pulseButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String value;
        int resultId;
        super.onActivityResult(requestCode, resultCode, intent);
        // A resultCode of 0 is RESULT_CANCELED, so cancelled dialogs change nothing, and unknown
        // request codes are ignored.
        if (resultCode != 0) {
            switch (requestCode) {
                default: {
                    return;
                }
                case 5: {
                    value = intent.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                    // The picker returns its value as a string, which is parsed here as a decimal
                    // int before storing.
                    this.getSettings().setInt("pref_pulse_continuous_signal_end_low_value", Integer.valueOf(value));
                    this.updateValueLabels();
                    return;
                }
                case 4: {
                    value = intent.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                    this.getSettings().setInt("pref_pulse_continuous_signal_end_value", Integer.valueOf(value));
                    this.updateValueLabels();
                    return;
                }
                case 3: {
                    // RESULT_ID carries the view id that was given to
                    // VibrateDialogFragment.newInstance, which tells which signal the pattern
                    // belongs to; intensity, pause and times default to 1 when missing.
                    resultId = (Integer) intent.getSerializableExtra("hu.selronia.mibandage.extra.RESULT_ID");
                    int intensity = intent.getIntExtra("hu.selronia.mibandage.extra.RESULT_INTENSITY", 1);
                    int pause = intent.getIntExtra("hu.selronia.mibandage.extra.RESULT_PAUSE", 1);
                    int times = intent.getIntExtra("hu.selronia.mibandage.extra.RESULT_TIMES", 1);
                    if (resultId == 2131297520) {
                        this.getSettings().setInt("pref_pulse_continuous_signal_end_intensity", intensity);
                        this.getSettings().setInt("pref_pulse_continuous_signal_end_pause", pause);
                        this.getSettings().setInt("pref_pulse_continuous_signal_end_times", times);
                        return;
                    }
                    // Other ids are ignored. Vibration patterns have no on-screen label, so
                    // updateValueLabels is not called here.
                    if (resultId != 2131297522) return;
                    this.getSettings().setInt("pref_pulse_continuous_signal_end_low_intensity", intensity);
                    this.getSettings().setInt("pref_pulse_continuous_signal_end_low_pause", pause);
                    this.getSettings().setInt("pref_pulse_continuous_signal_end_low_times", times);
                    return;
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Handles only the autostart and chart-expand switches; the other toggles use their own
        // anonymous listeners.
        int buttonId = compoundButton.getId();
        if (buttonId != 2131297417) {
            if (buttonId != 2131297418) {
                return;
            }
            this.getSettings().setBoolean("pref_pulse_continuous_chart_expandable", isChecked);
            return;
        }
        Objects.requireNonNull((MainActivity2) this.getActivity());
        // Autostart is premium-only: without premium the switch is reset and false is stored, so
        // the preference cannot stay on.
        if (!MainActivity2.premium) {
            Snackbar.make(this.getView(), 2131820870, 0).show();
            this.autostartSwitch.setChecked(false);
            this.getSettings().setBoolean("pref_pulse_continuous_autostart", false);
            return;
        }
        this.getSettings().setBoolean("pref_pulse_continuous_autostart", isChecked);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Dispatches by view id: the pulse button toggles the service, the two threshold buttons
        // open a picker, and any other view does nothing.
        if (viewId != 2131297419) {
            if (viewId != 2131297525) {
                if (viewId == 2131297529) {
                    // A picker opens only when none is already shown under the same tag, the
                    // fragment is resumed and not being removed, the activity is alive, and at
                    // least 1200 ms have passed since the last one opened, which blocks double
                    // taps.
                    if ((NumberPickerDialogFragment) this.getActivity().getSupportFragmentManager().findFragmentByTag(NumberPickerDialogFragment.class.getSimpleName()) == null && this.isResumed() && !this.isRemoving() && this.getActivity() != null && !this.getActivity().isDestroyed() && !this.getActivity().isFinishing()) {
                        long now = System.currentTimeMillis();
                        if (now >= this.nextClickTime) {
                            String tempDir = MiBandageUtils.tempDir;
                            this.nextClickTime = now + 1200L;
                            // Request code 4 routes the answer to the high threshold; the picker
                            // spans 30 to 192, starts at the stored value and formats entries as
                            // "%d " followed by a string resource.
                            NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newInstance(this, 4, this.getString(2131821252), 30, 192, this.getSettings().getPulseContinuousSignalEndValue(), LayoutUtils.newBuilder("%d ").append(this.getString(2131820678)).toString());
                            dialog.setTitleImage(2131231206);
                            dialog.show(this.getActivity().getSupportFragmentManager(), NumberPickerDialogFragment.class.getSimpleName());
                            return;
                        }
                    }
                }
            } else if ((NumberPickerDialogFragment) this.getActivity().getSupportFragmentManager().findFragmentByTag(NumberPickerDialogFragment.class.getSimpleName()) == null && this.isResumed() && !this.isRemoving() && this.getActivity() != null && !this.getActivity().isDestroyed() && !this.getActivity().isFinishing()) {
                long now = System.currentTimeMillis();
                if (now >= this.nextClickTime) {
                    String tempDir = MiBandageUtils.tempDir;
                    this.nextClickTime = now + 1200L;
                    // Same as the high button, but with request code 5 and the stored low
                    // threshold value.
                    NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newInstance(this, 5, this.getString(2131821251), 30, 192, this.getSettings().getPulseContinuousSignalEndLowValue(), LayoutUtils.newBuilder("%d ").append(this.getString(2131820678)).toString());
                    dialog.setTitleImage(2131231206);
                    dialog.show(this.getActivity().getSupportFragmentManager(), NumberPickerDialogFragment.class.getSimpleName());
                }
            }
            return;
        }
        // With no Bluetooth adapter, or with an enabled one, the toggle proceeds; only a present
        // but disabled adapter leads to the enable request below.
        if (BluetoothAdapter.getDefaultAdapter() == null || BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // Flips the stored state and mirrors it on the button's selected state before starting
            // or stopping the service.
            boolean enable = !this.getSettings().getPulseContinuous();
            this.getSettings().setBoolean("pref_pulse_continuous", enable);
            this.pulseButton.setSelected(enable);
            if (enable) {
                MiBandIntentService.startPulseContinuousService(this.getContext());
                boolean lowEnabled = this.getSettings().getPulseContinuousSignalEndLow();
                boolean highEnabled = this.getSettings().getPulseContinuousSignalEnd();
                Bundle bundle = new Bundle();
                // At start, one event records the end-signal settings and a second records
                // autostart; stopping logs only the autostart event.
                bundle.putString("item_id", ", low: " + lowEnabled + ", show: " + this.getSettings().getPulseContinuousSignalEndLowShow() + ", low_value: " + this.getSettings().getPulseContinuousSignalEndLowValue() + ", high: " + highEnabled + ", show: " + this.getSettings().getPulseContinuousSignalEndShow() + ", high_value: " + this.getSettings().getPulseContinuousSignalEndValue());
                bundle.putString("content_type", "pulse.continuous.start.signal");
                MiBandageApp.logEvent("select_content", bundle);
                bundle = new Bundle();
                bundle.putString("item_id", LayoutUtils.newBuilder("autostart: ").append(String.valueOf(this.getSettings().getPulseContinuousAutostart())).toString());
                bundle.putString("content_type", "pulse.continuous.start");
                MiBandageApp.logEvent("select_content", bundle);
                return;
            }
            MiBandIntentService.stopPulseContinuousService(this.getContext());
            Bundle bundle = new Bundle();
            bundle.putString("item_id", LayoutUtils.newBuilder("autostart: ").append(String.valueOf(this.getSettings().getPulseContinuousAutostart())).toString());
            bundle.putString("content_type", "pulse.continuous.stop");
            MiBandageApp.logEvent("select_content", bundle);
            return;
        }
        // Asks the system to turn Bluetooth on; the pulse state is not toggled, so the user must
        // tap again once Bluetooth is enabled.
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        intent.addFlags(32768);
        intent.addFlags(268435456);
        this.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(2131493016, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        // Listeners are removed before the references are dropped so these views no longer call
        // into this fragment; the threshold buttons keep their listener, and only the fields are
        // cleared.
        if (this.chartExpandSwitch != null) {
            this.chartExpandSwitch.setOnCheckedChangeListener(null);
            this.chartExpandSwitch = null;
        }
        if (this.lowValueView != null) {
            this.lowValueView = null;
        }
        if (this.highValueView != null) {
            this.highValueView = null;
        }
        this.highValueView = null;
        CompoundButton compoundButton = this.autostartSwitch;
        if (compoundButton != null) {
            compoundButton.setOnCheckedChangeListener(null);
            this.autostartSwitch = null;
        }
        if (this.pulseButton != null) {
            this.pulseButton.setOnClickListener(null);
            this.pulseButton = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Labels are refreshed on every start so the screen shows the current stored values.
        this.updateValueLabels();
    }

    /**
     * Shows each threshold as the formatted number, a space and a unit string, with everything
     * after the number drawn at 80% size. For example, if the format yields "120", the span runs
     * from index 3 to the end. It also syncs the pulse button's selected state with the stored
     * setting.
     */
    public void updateValueLabels() {
        boolean isPulseOn = this.getSettings().getPulseContinuous();
        this.pulseButton.setSelected(isPulseOn);
        String continuousValue = this.getString(2131820704, new Object[]{this.getSettings().getPulseContinuousSignalEndValue()});
        int continuousLength = continuousValue.length();
        continuousValue = LayoutUtils.concatBuilder(continuousValue, " ").append(this.getString(2131820678)).toString();
        SpannableString continuousSpannable = new SpannableString(continuousValue);
        continuousSpannable.setSpan(new RelativeSizeSpan(0.8f), continuousLength, continuousSpannable.length(), 33);
        this.highValueView.setText(continuousSpannable);
        String value = this.getString(2131820704, new Object[]{this.getSettings().getPulseContinuousSignalEndLowValue()});
        int intValue = value.length();
        String intString = LayoutUtils.concatBuilder(value, " ").append(this.getString(2131820678)).toString();
        SpannableString valueSpannable = new SpannableString(intString);
        valueSpannable.setSpan(new RelativeSizeSpan(0.8f), intValue, valueSpannable.length(), 33);
        this.lowValueView.setText(valueSpannable);
    }
}
