/*
 * Settings screen for a connected band, built from one layout whose rows are shown, hidden and
 * enabled according to the device model passed in the fragment arguments and the stored
 * preferences. onCreate reads the model and the time format, onCreateView inflates the layout and
 * re-anchors rows, and onActivityCreated looks up the views, loads the label/value arrays and
 * registers this fragment as click listener. Clicks open list, number or time pickers tagged with
 * a request code; their results return through onActivityResult, which stores the value, starts
 * the intent service with a matching action and redraws through updateViews. Switch toggles follow
 * the same store, send and redraw path in onCheckedChanged, and updateViews detaches switch
 * listeners while it sets checked states so a redraw does not re-enter the toggle handler.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import hu.selronia.mibandage.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.UIBroadcastReceiver;
import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

import java.text.DateFormat;

/**
 * Acts as the listener for both its switches (onCheckedChanged) and its picker rows (onClick);
 * each handler dispatches on the view id, so a new row must be registered in onActivityCreated and
 * given a case in the matching switch statement.
 */
public final class MiBandSettingsFragment extends BaseFragment implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Device model read from the arguments in onCreate; its ordinal and its isSupport flags decide
     * which arrays are loaded and which rows are visible, so every lifecycle method after onCreate
     * expects it to be set.
     */
    public DeviceModel miBandType;

    /**
     * Separator below the language row; updateViews gives it the same visibility as
     * languageLayout.
     */
    public View contentSection;
    public TextInputLayout languageLayout;
    public TextInputEditText languageEdit;
    /**
     * Parallel arrays: languageLabels[i] is shown for the stored value languageValues[i]; they are
     * chosen by device ordinal in onActivityCreated and stay unset for ordinals outside the listed
     * cases or when language setting is unsupported.
     */
    public String[] languageLabels;
    public String[] languageValues;
    public TextInputEditText dateFormatEdit;
    /**
     * Parallel label/value arrays for the row behind dateFormatEdit; they are loaded from the
     * distance unit arrays and matched against getUserDistanceUnit, not against a date pattern.
     */
    public String[] dateLabels;
    public String[] dateValues;
    public SwitchMaterial time24hSwitch;
    public SwitchMaterial dateSwitch;
    public SwitchMaterial lockScreenSwitch;

    //Lift Your Wrist to Check the Time
    public SwitchMaterial liftWristSwitch;
    public TextInputLayout liftWristSensitivityLayout;
    public TextInputEditText liftWristSensitivityEdit;
    /**
     * Parallel arrays for the lift-wrist sensitivity picker; index i of the labels is displayed
     * when the stored sensitivity equals index i of the values.
     */
    public String[] sensitivityLabels;
    public String[] sensitivityValues;
    public SwitchMaterial liftWristAllDaySwitch;
    public TextInputLayout liftWristRangeLayout;
    public TextInputEditText liftWristStartEdit;
    public MaterialTextView liftWristTimeLabel;
    public TextInputLayout liftWristStartLayout;
    public TextInputEditText liftWristEndEdit;
    public AppCompatImageView timeRangeIcon;

    //Idle Alert
    public SwitchMaterial idleAlertSwitch;
    public TextInputEditText idleAlertIntervalEdit;
    public TextInputLayout idleAlertLayout;
    public TextInputLayout idleAlertIntervalLayout;
    public TextInputEditText idleAlertStartEdit;
    public MaterialTextView idleAlertLabel;
    public TextInputLayout idleAlertStartLayout;
    public TextInputEditText idleAlertEndEdit;
    public AppCompatImageView idleAlertIcon;

    /**
     * Row that holds the custom vibration entry; shown only when the model supports custom
     * vibration and, in updateViews, only while the idle alert switch is on.
     */
    public View bluetoothSection;
    public TextInputEditText deviceNameEdit;
    /**
     * Two-state text array: index 0 is shown while getCustomVibrationIdle() returns null, index 1
     * otherwise.
     */
    public String[] deviceNames;

    //Do Not Disturb
    public View idleDndSection;
    public SwitchMaterial idleAlertDndSwitch;
    public TextInputLayout idleDndStartLayout;
    public TextInputEditText idleDndStartEdit;
    public MaterialTextView idleDndLabel;
    public TextInputLayout idleDndEndLayout;
    public TextInputEditText idleDndEndEdit;
    public AppCompatImageView idleDndIcon;

    //Night mode
    public SwitchMaterial nightModeSwitch;
    public TextInputEditText nightModeTypeEdit;
    public TextInputLayout nightModeStartLayout;
    public TextInputEditText nightModeStartEdit;
    public MaterialTextView nightModeLabel;
    public TextInputLayout nightModeEndLayout;
    public TextInputEditText nightModeEndEdit;
    public AppCompatImageView nightModeIcon;

    /**
     * Parallel arrays for the night mode type picker; the stored value "SCHEDULED" is the one that
     * makes the start and end time rows appear.
     */
    public String[] nightModeTypeLabels;
    public String[] nightModeTypeValues;

    /**
     * Earliest wall-clock time at which the next throttled click is accepted; each accepted click
     * pushes it 1200 ms ahead.
     */
    public long lastClickTime;
    /**
     * Holds the result of UiUtils.getAccentColor, read once in onCreate.
     */
    public int contextMode;
    /**
     * Locale time format from the platform, used to render every stored start and end time through
     * UiUtils.toDate.
     */
    public DateFormat timeFormat;

    /**
     * Drops the references to the device model, the vibration row and its label array once the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        miBandType = null;
        deviceNameEdit = null;
        deviceNames = null;
    }

    /**
     * Posts a ScrollToPreferenceRunnable built from this fragment, delayed by the platform's short
     * animation duration, so it runs after the view is attached; getView() must be non-null at
     * this point.
     */
    @Override
    public void onStart() {
        super.onStart();
        getView().postDelayed(new ScrollToPreferenceRunnable(this),
                getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    /**
     * Runs after onCreateView, so getView() returns the inflated layout; here the fields are bound
     * and listeners registered, which updateViews and onClick rely on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hands the saved state and the activity's fragment manager to the time picker class
        // before any view work, since time pickers are shown on that same manager in onClick.
        MiBandTimePickerDialogFragment.reattachObserver(savedInstanceState, requireActivity().getSupportFragmentManager());

        languageLayout = getView().findViewById(R.id.miband_language_layout);
        languageEdit = getView().findViewById(R.id.miband_language_edit);
        languageEdit.setOnClickListener(this);
        // Language arrays are picked by device ordinal in pairs or groups that share one resource
        // pair; models outside every listed case leave both arrays unset.
        if (miBandType.isSupportLanguageSet()) {
            switch (miBandType.ordinal()) {
                case 3:
                case 4:
                    languageLabels = getResources().getStringArray(2130903073);
                    languageValues = getResources().getStringArray(2130903074);
                    break;
                case 5:
                case 6:
                case 7:
                    languageLabels = getResources().getStringArray(2130903075);
                    languageValues = getResources().getStringArray(2130903076);
                    break;
                case 8:
                case 9:
                    languageLabels = getResources().getStringArray(2130903069);
                    languageValues = getResources().getStringArray(2130903070);
                    break;
                case 10:
                case 11:
                    languageLabels = getResources().getStringArray(2130903067);
                    languageValues = getResources().getStringArray(2130903068);
                    break;
                case 12:
                case 13:
                    languageLabels = getResources().getStringArray(2130903065);
                    languageValues = getResources().getStringArray(2130903066);
                    break;
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    languageLabels = getResources().getStringArray(2130903071);
                    languageValues = getResources().getStringArray(2130903072);
                    break;
                default:
                    break;
            }
        }

        // The separator and the distance unit row are set up for every model, unlike the language
        // arrays above.
        contentSection = getView().findViewById(R.id.miband_language_seperator);
        dateFormatEdit = getView().findViewById(R.id.miband_date_format_edit);
        dateLabels = getResources().getStringArray(R.array.distance_units);
        dateValues = getResources().getStringArray(R.array.distance_units_values);
        dateFormatEdit.setOnClickListener(this);

        liftWristSwitch = getView().findViewById(R.id.miband_settings_lift_wrist_switch);
        liftWristSensitivityLayout = getView().findViewById(R.id.miband_settings_lift_wrist_sensitivity_layout);
        liftWristSensitivityEdit = getView().findViewById(R.id.miband_settings_lift_wrist_sensitivity_edit);
        sensitivityLabels = getResources().getStringArray(R.array.sensitivity);
        sensitivityValues = getResources().getStringArray(R.array.sensitivity_value);
        liftWristSensitivityEdit.setOnClickListener(this);
        liftWristAllDaySwitch = getView().findViewById(R.id.miband_settings_lift_wrist_all_day_switch);
        liftWristRangeLayout = getView().findViewById(R.id.miband_settings_lift_wrist_range_layout);
        liftWristStartEdit = getView().findViewById(R.id.miband_settings_lift_wrist_start_edit);
        liftWristStartEdit.setOnClickListener(this);
        liftWristTimeLabel = getView().findViewById(R.id.miband_settings_lift_wrist_time_label);
        liftWristStartLayout = getView().findViewById(R.id.miband_settings_lift_wrist_start_layout);
        liftWristEndEdit = getView().findViewById(R.id.miband_settings_lift_wrist_end_edit);
        liftWristEndEdit.setOnClickListener(this);
        timeRangeIcon = getView().findViewById(R.id.miband_settings_time_range_icon);
        time24hSwitch = getView().findViewById(R.id.miband_settings_time24h_switch);
        dateSwitch = getView().findViewById(R.id.miband_settings_date_switch);
        lockScreenSwitch = getView().findViewById(R.id.miband_settings_lock_screen_switch);
        idleAlertSwitch = getView().findViewById(R.id.miband_settings_idle_alert_switch);
        idleAlertIntervalEdit = getView().findViewById(R.id.miband_settings_idle_alert_interval_edit);
        idleAlertIntervalEdit.setOnClickListener(this);
        idleAlertLayout = getView().findViewById(R.id.miband_settings_idle_alert_layout);
        idleAlertIntervalLayout = getView().findViewById(R.id.miband_settings_idle_alert_interval_layout);
        idleAlertStartEdit = getView().findViewById(R.id.miband_settings_idle_alert_start_edit);
        idleAlertStartEdit.setOnClickListener(this);
        idleAlertLabel = getView().findViewById(R.id.miband_settings_idle_alert_time_label);
        idleAlertStartLayout = getView().findViewById(R.id.miband_settings_idle_alert_start_layout);
        idleAlertEndEdit = getView().findViewById(R.id.miband_settings_idle_alert_end_edit);
        idleAlertEndEdit.setOnClickListener(this);
        idleAlertIcon = getView().findViewById(R.id.miband_settings_idle_alert_time_icon);
        bluetoothSection = getView().findViewById(R.id.miband_settings_vibration_bt_layout);
        deviceNameEdit = getView().findViewById(R.id.miband_settings_vibration_bt_device_edit);
        // Visibility here reflects only model support; updateViews later hides the section again
        // while the idle alert switch is off.
        if (miBandType.isSupportCustomVibration()) {
            bluetoothSection.setVisibility(View.VISIBLE);
            deviceNameEdit.setVisibility(View.VISIBLE);
        } else {
            bluetoothSection.setVisibility(View.GONE);
            deviceNameEdit.setVisibility(View.GONE);
        }
        deviceNameEdit.setOnClickListener(this);
        deviceNames = getResources().getStringArray(R.array.custom_vibration_states);
        // Initial text of the vibration row: with no custom idle vibration stored it shows
        // deviceNames[0], otherwise deviceNames[1]; onActivityResult repeats this for request code
        // 14.
        deviceNameEdit.setText(getSettings().getCustomVibrationIdle() == null ? deviceNames[0] : deviceNames[1]);
        idleDndSection = getView().findViewById(R.id.miband_settings_idle_dnd_layout);
        idleAlertDndSwitch = getView().findViewById(R.id.miband_settings_idle_alert_dnd_switch);
        idleDndStartLayout = getView().findViewById(R.id.miband_settings_idle_alert_dnd_start_layout);
        idleDndStartEdit = getView().findViewById(R.id.miband_settings_idle_alert_dnd_start_edit);
        idleDndStartEdit.setOnClickListener(this);
        idleDndLabel = getView().findViewById(R.id.miband_settings_idle_alert_time_dnd_label);
        idleDndEndLayout = getView().findViewById(R.id.miband_settings_idle_alert_dnd_end_layout);
        idleDndEndEdit = getView().findViewById(R.id.miband_settings_idle_alert_dnd_end_edit);
        idleDndEndEdit.setOnClickListener(this);
        idleDndIcon = getView().findViewById(R.id.miband_settings_idle_alert_time_dnd_icon);
        nightModeSwitch = getView().findViewById(R.id.miband_settings_night_mode_switch);
        nightModeTypeEdit = getView().findViewById(R.id.miband_settings_night_mode_type_edit);
        nightModeTypeEdit.setOnClickListener(this);
        nightModeTypeLabels = getResources().getStringArray(R.array.night_mode_types);
        nightModeTypeValues = getResources().getStringArray(R.array.night_mode_types_values);
        nightModeStartLayout = getView().findViewById(R.id.miband_settings_night_mode_start_layout);
        nightModeStartEdit = getView().findViewById(R.id.miband_settings_night_mode_start_edit);
        nightModeStartEdit.setOnClickListener(this);
        nightModeLabel = getView().findViewById(R.id.miband_settings_night_mode_label);
        nightModeEndLayout = getView().findViewById(R.id.miband_settings_night_mode_end_layout);
        nightModeEndEdit = getView().findViewById(R.id.miband_settings_night_mode_end_edit);
        nightModeEndEdit.setOnClickListener(this);
        nightModeIcon = getView().findViewById(R.id.miband_settings_night_mode_icon);
    }

    /**
     * Receives results from the pickers opened in onClick; the request code says which preference
     * the returned value belongs to, e.g. 1 language, 2 distance unit, 3 sensitivity, 4 and 5
     * lift-wrist start and end, 6 idle interval, 7 to 10 idle and do-not-disturb times, 11 to 13
     * night mode, 14 custom vibration.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        MiBandPreferences settings = getSettings();

        // A cancelled picker or missing preferences leaves everything untouched; data is
        // dereferenced below without a null check, so non-cancelled results are expected to carry
        // an Intent.
        if (resultCode == Activity.RESULT_CANCELED || settings == null)
            return;

        String res;
        Intent intent;
        switch (requestCode) {
            // Language: stores the chosen value, asks the service to push it with
            // LANGUAGE_SET_ALWAYS set, logs a select_content event with the value as item_id, then
            // redraws.
            case 1:
                res = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                settings.setString("pref_language_mi_band", res);
                intent = new Intent("hu.selronia.mibandage.action.LANGUAGE");
                intent.putExtra("hu.selronia.mibandage.extra.LANGUAGE_SET_ALWAYS", true);
                // The component name passed to the service starter is built from this app's
                // package name plus ".MiBandIntentService".
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", intent, getContext().getPackageName()), intent, false);
                Bundle params1 = new Bundle();
                params1.putString("item_id", res);
                params1.putString("content_type", "mi_band.language");
                MiBandageApp.logEvent("select_content", params1);
                updateViews(true);
                break;
            case 2:
                res = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                settings.setString("pref_user_distance_unit", res);
                intent = new Intent("hu.selronia.mibandage.action.MI_BAND_DISTANCE_UNIT");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", intent, getContext().getPackageName()), intent, false);
                Bundle params2 = new Bundle();
                params2.putString("item_id", res);
                params2.putString("content_type", "mi_band.distance_unit");
                MiBandageApp.logEvent("select_content", params2);
                updateViews(true);
                break;
            // Sensitivity and the two lift-wrist times (codes 3 to 5) share one action and are the
            // only results here that pass true as the last argument of startServiceOrForeground.
            case 3:
                settings.setString("pref_mi_band_lift_wrist_sensitivity",
                        data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE"));
                intent = new Intent("hu.selronia.mibandage.action.MI_BAND_LIFT_WRIST");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", intent, getContext().getPackageName()), intent, true);
                updateViews(true);
                break;
            case 4:
                // Time pickers return a long under RESULT_TIME_PICKER_VALUE in the extras bundle,
                // while list pickers return a String under RESULT_BOTTOM_EDITOR_VALUE.
                settings.setLong("pref_mi_band_lift_wrist_time_start",
                        data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE"));
                intent = new Intent("hu.selronia.mibandage.action.MI_BAND_LIFT_WRIST");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", intent, getContext().getPackageName()), intent, true);
                updateViews(true);
                break;
            case 5:
                settings.setLong("pref_mi_band_lift_wrist_time_end",
                        data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE"));
                intent = new Intent("hu.selronia.mibandage.action.MI_BAND_LIFT_WRIST");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", intent, getContext().getPackageName()), intent, true);
                updateViews(true);
                break;
            // The number picker returns its value as text; Integer.parseInt turns it into the
            // stored minute count and throws NumberFormatException if the text is not a whole
            // number.
            case 6:
                settings.setInt("pref_mi_band_idle_alert_time",
                        Integer.parseInt(data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE")));
                intent = new Intent("hu.selronia.mibandage.action.MI_BAND_IDLE_ALERT");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", intent, getContext().getPackageName()), intent, false);
                updateViews(true);
                break;
            case 7:
                settings.setLong("pref_mi_band_idle_alert_time_start",
                        data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE"));
                intent = new Intent("hu.selronia.mibandage.action.MI_BAND_IDLE_ALERT");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", intent, getContext().getPackageName()), intent, false);
                updateViews(true);
                break;
            case 8:
                settings.setLong("pref_mi_band_idle_alert_time_end",
                        data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE"));
                intent = new Intent("hu.selronia.mibandage.action.MI_BAND_IDLE_ALERT");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", intent, getContext().getPackageName()), intent, false);
                updateViews(true);
                break;
            // Custom vibration: this fragment stores nothing for code 14; it only re-reads
            // getCustomVibrationIdle() and switches the row label between the two texts.
            case 14:
                deviceNameEdit.setText(getSettings().getCustomVibrationIdle() == null ? deviceNames[0] : deviceNames[1]);
                break;
            // Do-not-disturb start and end (codes 9 and 10) send the same idle alert action as the
            // idle alert times, so the service receives all idle settings through one action.
            case 9:
                settings.setLong("pref_mi_band_idle_alert_dnd_time_start",
                        data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE"));
                intent = new Intent("hu.selronia.mibandage.action.MI_BAND_IDLE_ALERT");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", intent, getContext().getPackageName()), intent, false);
                updateViews(true);
                break;
            case 10:
                settings.setLong("pref_mi_band_idle_alert_dnd_time_end",
                        data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE"));
                intent = new Intent("hu.selronia.mibandage.action.MI_BAND_IDLE_ALERT");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", intent, getContext().getPackageName()), intent, false);
                updateViews(true);
                break;
            case 11:
                settings.setString("pref_mi_band_night_mode_type",
                        data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE"));
                intent = new Intent("hu.selronia.mibandage.action.MI_BAND_NIGHT_MODE");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", intent, getContext().getPackageName()), intent, false);
                // The analytics text reads back the night mode flag, type and both times just
                // stored, e.g. "enabled: true, type: SCHEDULED, start: 22:00, end: 07:00" in a
                // 24-hour locale.
                if (getActivity() != null) {
                    Bundle params60 = new Bundle();
                    params60.putString("item_id",
                            LayoutUtils.newBuilder("enabled: ").append(settings.getMiBandNightMode()).append(", type: ").append(settings.getMiBandNightModeType())
                                    .append(", start: ").append(timeFormat.format(UiUtils.toDate(settings.getMiBandNightModeTimeStart()))).append(", end: ")
                                    .append(timeFormat.format(UiUtils.toDate(settings.getMiBandNightModeTimeEnd()))).toString());
                    params60.putString("content_type", "mi_band.night_mode");
                    MiBandageApp.logEvent("select_content", params60);
                }
                updateViews(true);
                break;
            case 12:
                settings.setLong("pref_mi_band_night_mode_time_start",
                        data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE"));
                intent = new Intent("hu.selronia.mibandage.action.MI_BAND_NIGHT_MODE");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", intent, getContext().getPackageName()), intent, false);
                updateViews(true);
                break;
            case 13:
                settings.setLong("pref_mi_band_night_mode_time_end",
                        data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE"));
                intent = new Intent("hu.selronia.mibandage.action.MI_BAND_NIGHT_MODE");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", intent, getContext().getPackageName()), intent, false);
                updateViews(true);
                break;
            // Unlisted codes, including 100 from the Bluetooth enable request, fall through
            // without storing anything.
            default:
                break;
        }
    }

    /**
     * Handles user toggles: each case stores the new boolean, starts the service with the action
     * for that feature and redraws; updateViews removes this listener while it sets switches
     * itself, so programmatic changes do not arrive here.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        MiBandPreferences settings = getSettings();
        Intent i;
        Bundle params;
        switch (buttonView.getId()) {
            case R.id.miband_settings_time24h_switch:
                settings.setBoolean("pref_mi_band_time24h", isChecked);
                i = new Intent("hu.selronia.mibandage.action.MI_BAND_TIME24H");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", i, getContext().getPackageName()), i, false);
                if (getActivity() != null) {
                    params = new Bundle();
                    // item_id joins the model id with the new state, e.g. "<id>, enabled: true".
                    params.putString("item_id", miBandType.getId() + ", enabled: " + isChecked);
                    params.putString("content_type", "mi_band.time24h");
                    MiBandageApp.logEvent("select_content", params);
                }
                updateViews(true);
                break;
            case R.id.miband_settings_date_switch:
                settings.setBoolean("pref_mi_band_date", isChecked);
                i = new Intent("hu.selronia.mibandage.action.MI_BAND_DATE");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", i, getContext().getPackageName()), i, false);
                if (getActivity() != null) {
                    params = new Bundle();
                    params.putString("item_id", miBandType.getId() + ", enabled: " + isChecked);
                    params.putString("content_type", "mi_band.date");
                    MiBandageApp.logEvent("select_content", params);
                }
                updateViews(true);
                break;
            case R.id.miband_settings_lock_screen_switch:
                settings.setBoolean("pref_mi_band_lock_screen", isChecked);
                i = new Intent("hu.selronia.mibandage.action.MI_BAND_LOCK_SCREEN");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", i, getContext().getPackageName()), i, false);
                if (getActivity() != null) {
                    params = new Bundle();
                    params.putString("item_id", miBandType.getId() + ", enabled: " + isChecked);
                    params.putString("content_type", "mi_band.lock_screen");
                    MiBandageApp.logEvent("select_content", params);
                }
                updateViews(true);
                break;
            // Turning lift-wrist on or off also logs the current all-day flag and time range so
            // the event carries the full lift-wrist setup.
            case R.id.miband_settings_lift_wrist_switch:
                settings.setBoolean("pref_mi_band_lift_wrist", isChecked);
                i = new Intent("hu.selronia.mibandage.action.MI_BAND_LIFT_WRIST");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", i, getContext().getPackageName()), i, false);
                if (getActivity() != null) {
                    Bundle params53 = new Bundle();
                    params53.putString("item_id",
                            LayoutUtils.newBuilder("enabled: ").append(isChecked).append("all day: ").append(settings.getMiBandLiftWristAllDay())
                                    .append(", start: ").append(timeFormat.format(UiUtils.toDate(settings.getMiBandLiftWristTimeStart()))).append(", end: ")
                                    .append(timeFormat.format(UiUtils.toDate(settings.getMiBandLiftWristTimeEnd()))).toString());
                    params53.putString("content_type", "mi_band.lift_wrist_dnd");
                    MiBandageApp.logEvent("select_content", params53);
                }
                updateViews(true);
                break;
            // The all-day toggle only changes which rows updateViews shows; the service still gets
            // the shared lift-wrist action so the band receives the range or all-day choice.
            case R.id.miband_settings_lift_wrist_all_day_switch:
                settings.setBoolean("pref_mi_band_lift_wrist_all_day", isChecked);
                i = new Intent("hu.selronia.mibandage.action.MI_BAND_LIFT_WRIST");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", i, getContext().getPackageName()), i, false);
                updateViews(true);
                break;
            case R.id.miband_settings_idle_alert_switch:
                settings.setBoolean("pref_mi_band_idle_alert", isChecked);
                i = new Intent("hu.selronia.mibandage.action.MI_BAND_IDLE_ALERT");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", i, getContext().getPackageName()), i, false);
                if (getActivity() != null) {
                    Bundle params57 = new Bundle();
                    // Reads the stored times back through getSettings() rather than the local
                    // settings variable; both refer to the same preferences object fetched at the
                    // top of this method.
                    params57.putString("item_id",
                            LayoutUtils.newBuilder("enabled: ").append(isChecked).append(", start: ")
                                    .append(timeFormat.format(UiUtils.toDate(getSettings().getMiBandIdleAlertTimeStart()))).append(", end: ")
                                    .append(timeFormat.format(UiUtils.toDate(getSettings().getMiBandIdleAlertTimeEnd()))).toString());
                    params57.putString("content_type", "mi_band.idle_alert");
                    MiBandageApp.logEvent("select_content", params57);
                }
                updateViews(true);
                break;
            case R.id.miband_settings_idle_alert_dnd_switch:
                settings.setBoolean("pref_mi_band_idle_alert_dnd", isChecked);
                i = new Intent("hu.selronia.mibandage.action.MI_BAND_IDLE_ALERT");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", i, getContext().getPackageName()), i, false);
                if (getActivity() != null) {
                    Bundle params58 = new Bundle();
                    params58.putString("item_id",
                            LayoutUtils.newBuilder("enabled: ").append(isChecked).append(", start: ")
                                    .append(timeFormat.format(UiUtils.toDate(getSettings().getMiBandIdleAlertDndTimeStart()))).append(", end: ")
                                    .append(timeFormat.format(UiUtils.toDate(getSettings().getMiBandIdleAlertDndTimeEnd()))).toString());
                    params58.putString("content_type", "mi_band.idle_alert_dnd");
                    MiBandageApp.logEvent("select_content", params58);
                }
                updateViews(true);
                break;
            case R.id.miband_settings_night_mode_switch:
                settings.setBoolean("pref_mi_band_night_mode", isChecked);
                i = new Intent("hu.selronia.mibandage.action.MI_BAND_NIGHT_MODE");
                MiBandIntentService.startServiceOrForeground(LayoutUtils.buildComponentName(this, new StringBuilder(), ".MiBandIntentService", i, getContext().getPackageName()), i, false);
                if (getActivity() != null) {
                    Bundle params59 = new Bundle();
                    params59.putString("item_id",
                            LayoutUtils.newBuilder("enabled: ").append(isChecked).append(", type: ").append(getSettings().getMiBandNightModeType())
                                    .append(", start: ").append(timeFormat.format(UiUtils.toDate(getSettings().getMiBandNightModeTimeStart()))).append(", end: ")
                                    .append(timeFormat.format(UiUtils.toDate(getSettings().getMiBandNightModeTimeEnd()))).toString());
                    params59.putString("content_type", "mi_band.night_mode");
                    MiBandageApp.logEvent("select_content", params59);
                }
                updateViews(true);
                break;
        }
    }

    /**
     * Reads the device model from the arguments and caches the accent value and locale time
     * format; without the MI_BAND_TYPE argument miBandType stays null and later lifecycle methods
     * dereference it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            miBandType = (DeviceModel) getArguments().getSerializable("hu.selronia.mibandage.extra.MI_BAND_TYPE");
        }
        contextMode = UiUtils.getAccentColor(getContext());
        // The time format follows the user's 12/24-hour system setting, so a start time of 07:00
        // shows as "07:00" or "7:00 AM".
        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_mi_band, container, false);

        if (!miBandType.isSupportLanguageSet()) {
            // Cloning copies the layout's current constraints so only the three connections below
            // change; applyTo writes them back.
            ConstraintSet constraintSetHelper = new ConstraintSet();
            final ConstraintLayout constraintLayout = view.findViewById(R.id.miband_settings_root);
            constraintSetHelper.clone(constraintLayout);
            constraintSetHelper.connect(R.id.miband_settings_lift_wrist_switch, ConstraintSet.TOP,
                    R.id.miband_settings_lift_wrist, ConstraintSet.BOTTOM);
            // The first argument is a view id given as a raw number; its top is attached to the
            // bottom of the lift-wrist range row.
            constraintSetHelper.connect(2131297015, ConstraintSet.TOP,
                    R.id.miband_settings_lift_wrist_range_layout, ConstraintSet.BOTTOM);
            constraintSetHelper.connect(R.id.miband_settings_idle_alert_switch, ConstraintSet.TOP,
                    R.id.miband_settings_date_switch, ConstraintSet.BOTTOM);
            constraintSetHelper.applyTo(constraintLayout);
            // Clears the layout's stored constraint set after applyTo so the new constraints are
            // the ones used by the requested layout pass.
            constraintLayout.setConstraintSet(null);
            constraintLayout.requestLayout();
        }
        return view;
    }

    /**
     * Redraws every row from the stored preferences; it does nothing when preferences are missing
     * or when animate is false, so every caller in this class passes true.
     */
    public void updateViews(final boolean animate) {
        MiBandPreferences settings = getSettings();
        if (settings == null || !animate) {
            return;
        }
        // Language row and its separator appear only for models that support setting the language.
        languageLayout.setVisibility(miBandType.isSupportLanguageSet() ? View.VISIBLE : View.GONE);
        contentSection.setVisibility(miBandType.isSupportLanguageSet() ? View.VISIBLE : View.GONE);
        if (miBandType.isSupportLanguageSet()) {
            String language = settings.getLanguageMiBand();
            // Linear search for the stored value; the label at the matching index is shown, e.g.
            // values {"en","de"} with stored "de" shows labels[1], and with no match the text is
            // left as it was.
            for (int i = 0; i < languageValues.length; i++) {
                if (language.equals(languageValues[i])) {
                    languageEdit.setText(languageLabels[i]);
                    break;
                }
            }
        }
        String format = settings.getUserDistanceUnit();
        for (int i = 0; i < dateValues.length; i++) {
            if (format.equals(dateValues[i])) {
                dateFormatEdit.setText(dateLabels[i]);
                break;
            }
        }
        // Two account flags read once and combined near the end into the single enabled state for
        // most controls.
        boolean updateFitData = getSettings().isMiFitAuth();
        boolean showStepsInApp = getSettings().getAuthAuthenticated();
        // Clock rows by ordinal: 0 to 2 show 24h and date switches, 3 and 4 show 24h and lock
        // screen and hide date, and the long group shows 24h only; ordinals 12 and 13 hit default,
        // leaving these switches as the layout declared them.
        switch (miBandType.ordinal()) {
            case 0:
            case 1:
            case 2:
                time24hSwitch.setVisibility(View.VISIBLE);
                // Listener is removed before setChecked and restored after, because setChecked
                // fires onCheckedChanged, which would write the preference, start the service and
                // call updateViews again.
                time24hSwitch.setOnCheckedChangeListener(null);
                time24hSwitch.setChecked(settings.getMiBandTime24h());
                time24hSwitch.setOnCheckedChangeListener(this);
                dateSwitch.setVisibility(View.VISIBLE);
                dateSwitch.setOnCheckedChangeListener(null);
                dateSwitch.setChecked(settings.getMiBandDate());
                dateSwitch.setOnCheckedChangeListener(this);
                break;
            case 3:
            case 4:
                time24hSwitch.setVisibility(View.VISIBLE);
                time24hSwitch.setOnCheckedChangeListener(null);
                time24hSwitch.setChecked(settings.getMiBandTime24h());
                time24hSwitch.setOnCheckedChangeListener(this);
                dateSwitch.setVisibility(View.GONE);
                lockScreenSwitch.setVisibility(View.VISIBLE);
                lockScreenSwitch.setOnCheckedChangeListener(null);
                lockScreenSwitch.setChecked(settings.getMiBandLockScreen());
                lockScreenSwitch.setOnCheckedChangeListener(this);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                time24hSwitch.setVisibility(View.VISIBLE);
                time24hSwitch.setOnCheckedChangeListener(null);
                time24hSwitch.setChecked(settings.getMiBandTime24h());
                time24hSwitch.setOnCheckedChangeListener(this);
                dateSwitch.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Both lift-wrist switches are detached before either is set, since the all-day switch is
        // only set when the main switch is on.
        liftWristSwitch.setOnCheckedChangeListener(null);
        liftWristAllDaySwitch.setOnCheckedChangeListener(null);
        liftWristSwitch.setChecked(settings.getMiBandLiftWrist());
        if (liftWristSwitch.isChecked()) {
            // The sensitivity row is filled and shown only for the listed device models; for
            // others this branch leaves the row as it was.
            if (miBandType == DeviceModel.MI_BAND_4 || miBandType == DeviceModel.MI_BAND_5 || miBandType == DeviceModel.AMAZFIT_BAND_5 || miBandType == DeviceModel.AMAZFIT_GTS || miBandType == DeviceModel.AMAZFIT_GTR || miBandType == DeviceModel.AMAZFIT_GTR_L || miBandType == DeviceModel.AMAZFIT_T_REX || miBandType == DeviceModel.AMAZFIT_VERGE_L) {
                String sensitivity = settings.getMiBandLiftWristSensitivity();
                for (int i = 0; i < sensitivityValues.length; i++) {
                    if (sensitivity.equals(sensitivityValues[i])) {
                        liftWristSensitivityEdit.setText(sensitivityLabels[i]);
                        break;
                    }
                }
                liftWristSensitivityLayout.setVisibility(View.VISIBLE);
            }
            liftWristAllDaySwitch.setVisibility(View.VISIBLE);
            liftWristAllDaySwitch.setChecked(settings.getMiBandLiftWristAllDay());
            // All-day on hides the time range; all-day off shows it and refreshes the start and
            // end text, so the times are only formatted when they are visible.
            if (liftWristAllDaySwitch.isChecked()) {
                liftWristRangeLayout.setVisibility(View.GONE);
                liftWristTimeLabel.setVisibility(View.GONE);
                liftWristStartLayout.setVisibility(View.GONE);
                timeRangeIcon.setVisibility(View.GONE);
            } else {
                liftWristRangeLayout.setVisibility(View.VISIBLE);
                liftWristTimeLabel.setVisibility(View.VISIBLE);
                liftWristStartLayout.setVisibility(View.VISIBLE);
                timeRangeIcon.setVisibility(View.VISIBLE);
                liftWristStartEdit.setText(timeFormat.format(UiUtils.toDate(settings.getMiBandLiftWristTimeStart())));
                liftWristEndEdit.setText(timeFormat.format(UiUtils.toDate(settings.getMiBandLiftWristTimeEnd())));
            }
        } else {
            liftWristSensitivityLayout.setVisibility(View.GONE);
            liftWristAllDaySwitch.setVisibility(View.GONE);
            liftWristRangeLayout.setVisibility(View.GONE);
            liftWristTimeLabel.setVisibility(View.GONE);
            liftWristStartLayout.setVisibility(View.GONE);
            timeRangeIcon.setVisibility(View.GONE);
        }
        liftWristSwitch.setOnCheckedChangeListener(this);
        liftWristAllDaySwitch.setOnCheckedChangeListener(this);

        idleAlertSwitch.setOnCheckedChangeListener(null);
        idleAlertSwitch.setChecked(settings.getMiBandIdleAlert());
        idleAlertDndSwitch.setOnCheckedChangeListener(null);
        idleAlertDndSwitch.setChecked(settings.getMiBandIdleAlertDnd());
        if (idleAlertSwitch.isChecked()) {
            idleAlertLayout.setVisibility(View.VISIBLE);
            idleAlertIntervalLayout.setVisibility(View.VISIBLE);
            idleAlertLabel.setVisibility(View.VISIBLE);
            idleAlertStartLayout.setVisibility(View.VISIBLE);
            idleAlertIcon.setVisibility(View.VISIBLE);
            // The custom vibration row returns only when the model supports it; the else branch
            // below hides it for all models.
            if (miBandType.isSupportCustomVibration()) {
                bluetoothSection.setVisibility(View.VISIBLE);
            }
            idleDndSection.setVisibility(View.VISIBLE);
            idleAlertDndSwitch.setVisibility(View.VISIBLE);
            int time = settings.getMiBandIdleAlertTime();
            // the part after the number is drawn smaller
            int min = getString(R.string.time_minute, time).length();
            SpannableString spannableString = new SpannableString(getResources()
                    .getQuantityString(R.plurals.time_minute, time, time));
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.8f);
            spannableString.setSpan(relativeSizeSpan, min, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            idleAlertIntervalEdit.setText(spannableString);
            idleAlertStartEdit.setText(timeFormat.format(UiUtils.toDate(settings.getMiBandIdleAlertTimeStart())));
            idleAlertEndEdit.setText(timeFormat.format(UiUtils.toDate(settings.getMiBandIdleAlertTimeEnd())));

            // Do-not-disturb time rows show only when both the idle alert and its do-not-disturb
            // switch are on.
            if (idleAlertDndSwitch.isChecked()) {
                idleDndStartLayout.setVisibility(View.VISIBLE);
                idleDndLabel.setVisibility(View.VISIBLE);
                idleDndEndLayout.setVisibility(View.VISIBLE);
                idleDndIcon.setVisibility(View.VISIBLE);
                idleDndStartEdit.setText(timeFormat.format(UiUtils.toDate(settings.getMiBandIdleAlertDndTimeStart())));
                idleDndEndEdit.setText(timeFormat.format(UiUtils.toDate(settings.getMiBandIdleAlertDndTimeEnd())));
            } else {
                idleDndStartLayout.setVisibility(View.GONE);
                idleDndLabel.setVisibility(View.GONE);
                idleDndEndLayout.setVisibility(View.GONE);
                idleDndIcon.setVisibility(View.GONE);
            }
        } else {
            idleAlertLayout.setVisibility(View.GONE);
            idleAlertIntervalLayout.setVisibility(View.GONE);
            idleAlertLabel.setVisibility(View.GONE);
            idleAlertStartLayout.setVisibility(View.GONE);
            idleAlertIcon.setVisibility(View.GONE);
            bluetoothSection.setVisibility(View.GONE);
            idleDndSection.setVisibility(View.GONE);
            idleAlertDndSwitch.setVisibility(View.GONE);
            idleDndStartLayout.setVisibility(View.GONE);
            idleDndLabel.setVisibility(View.GONE);
            idleDndEndLayout.setVisibility(View.GONE);
            idleDndIcon.setVisibility(View.GONE);
        }
        idleAlertSwitch.setOnCheckedChangeListener(this);
        idleAlertDndSwitch.setOnCheckedChangeListener(this);

        // Night mode rows exist only for the listed models; all others get every night mode view
        // hidden.
        if (miBandType == DeviceModel.MI_BAND_3 || miBandType == DeviceModel.MI_BAND_3I || miBandType == DeviceModel.MI_BAND_4 || miBandType == DeviceModel.MI_BAND_5 || miBandType == DeviceModel.AMAZFIT_BAND_5) {
            nightModeSwitch.setVisibility(View.VISIBLE);
            nightModeTypeEdit.setVisibility(View.VISIBLE);
            nightModeStartLayout.setVisibility(View.VISIBLE);
            nightModeEndLayout.setVisibility(View.VISIBLE);
            nightModeLabel.setVisibility(View.VISIBLE);
            nightModeIcon.setVisibility(View.VISIBLE);
            nightModeSwitch.setOnCheckedChangeListener(null);
            nightModeSwitch.setChecked(settings.getMiBandNightMode());
            nightModeSwitch.setOnCheckedChangeListener(this);
            if (nightModeSwitch.isChecked()) {
                nightModeTypeEdit.setVisibility(View.VISIBLE);
                String type = settings.getMiBandNightModeType();
                for (int i = 0; i < nightModeTypeValues.length; i++) {
                    if (type.equals(nightModeTypeValues[i])) {
                        nightModeTypeEdit.setText(nightModeTypeLabels[i]);
                        break;
                    }
                }
                // Only the "SCHEDULED" type shows and refreshes the start and end times; other
                // types hide them.
                if (type.equals("SCHEDULED")) {
                    nightModeStartLayout.setVisibility(View.VISIBLE);
                    nightModeLabel.setVisibility(View.VISIBLE);
                    nightModeEndLayout.setVisibility(View.VISIBLE);
                    nightModeIcon.setVisibility(View.VISIBLE);
                    nightModeStartEdit.setText(timeFormat.format(UiUtils.toDate(settings.getMiBandNightModeTimeStart())));
                    nightModeEndEdit.setText(timeFormat.format(UiUtils.toDate(settings.getMiBandNightModeTimeEnd())));
                } else {
                    nightModeStartLayout.setVisibility(View.GONE);
                    nightModeLabel.setVisibility(View.GONE);
                    nightModeEndLayout.setVisibility(View.GONE);
                    nightModeIcon.setVisibility(View.GONE);
                }
            } else {
                nightModeTypeEdit.setVisibility(View.GONE);
                nightModeStartLayout.setVisibility(View.GONE);
                nightModeLabel.setVisibility(View.GONE);
                nightModeEndLayout.setVisibility(View.GONE);
                nightModeIcon.setVisibility(View.GONE);
            }
        } else {
            nightModeSwitch.setVisibility(View.GONE);
            nightModeTypeEdit.setVisibility(View.GONE);
            nightModeStartLayout.setVisibility(View.GONE);
            nightModeEndLayout.setVisibility(View.GONE);
            nightModeLabel.setVisibility(View.GONE);
            nightModeIcon.setVisibility(View.GONE);
        }
        // Controls are enabled only when isMiFitAuth() is false and getAuthAuthenticated() is
        // true; e.g. true/true gives false, false/true gives true.
        boolean enabled = !updateFitData && showStepsInApp;
        time24hSwitch.setEnabled(enabled);
        dateSwitch.setEnabled(enabled);
        lockScreenSwitch.setEnabled(enabled);
        // Lift-wrist controls follow the shared enabled state only for models with language
        // setting; for the rest they are enabled unconditionally.
        if (miBandType.isSupportLanguageSet()) {
            liftWristSwitch.setEnabled(enabled);
            liftWristSensitivityLayout.setEnabled(enabled);
            liftWristAllDaySwitch.setEnabled(enabled);
            liftWristStartEdit.setEnabled(enabled);
            liftWristTimeLabel.setEnabled(enabled);
            liftWristEndEdit.setEnabled(enabled);
            timeRangeIcon.setEnabled(enabled);
        } else {
            liftWristSwitch.setEnabled(true);
            liftWristSensitivityLayout.setEnabled(true);
            liftWristAllDaySwitch.setEnabled(true);
            liftWristStartEdit.setEnabled(true);
            liftWristTimeLabel.setEnabled(true);
            liftWristEndEdit.setEnabled(true);
            timeRangeIcon.setEnabled(true);
        }
        idleAlertSwitch.setEnabled(enabled);
        idleAlertIntervalEdit.setEnabled(enabled);
        idleAlertStartEdit.setEnabled(enabled);
        idleAlertLabel.setEnabled(enabled);
        idleAlertEndEdit.setEnabled(enabled);
        idleAlertIcon.setEnabled(enabled);
        bluetoothSection.setEnabled(enabled);
        idleAlertDndSwitch.setEnabled(enabled);
        idleDndStartEdit.setEnabled(enabled);
        idleDndLabel.setEnabled(enabled);
        idleDndEndEdit.setEnabled(enabled);
        idleDndIcon.setEnabled(enabled);
        nightModeSwitch.setEnabled(enabled);
        nightModeTypeEdit.setEnabled(enabled);
        nightModeStartEdit.setEnabled(enabled);
        nightModeEndEdit.setEnabled(enabled);
        nightModeLabel.setEnabled(enabled);
        nightModeIcon.setEnabled(enabled);
    }

    /**
     * Opens the editor for a clicked row; each editor is given a request code that
     * onActivityResult maps back to a preference, so codes here and there must stay in step.
     */
    @Override
    public void onClick(final View v) {
        MiBandPreferences settings = getSettings();
        Bundle b;
        String tag;
        switch (v.getId()) {
            case R.id.miband_language_edit:
                // Skips the click when a list sheet is already showing under this tag or the
                // fragment or activity is not in a usable state, which prevents stacking two
                // sheets.
                if (getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName()) != null
                        || !isResumed() || isRemoving() || getActivity() == null
                        || getActivity().isDestroyed() || getActivity().isFinishing()) {
                    return;
                }
                long currentTime = System.currentTimeMillis();
                // Throttle: a click at t=10000 sets lastClickTime to 11200, so a click at 10500 is
                // ignored and one at 11300 proceeds; the field is shared by all throttled rows.
                if (currentTime < lastClickTime) {
                    return;
                }
                tag = AppLog.TAG;
                lastClickTime = currentTime + 1200L; //throttle
                // The sheet gets the row hint as title, the parallel label/value arrays and the
                // stored value so the current choice can be preselected.
                ListPickerSheet bottomPickerSheet = ListPickerSheet.newInstance(this, 1, languageEdit.getHint().toString(),
                        languageLabels, languageValues, settings.getLanguageMiBand());
                bottomPickerSheet.setTitleImage(R.drawable.ic_language_black_24px);
                bottomPickerSheet.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                break;
            case R.id.miband_date_format_edit:
                if (getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName()) != null
                        || !isResumed() || isRemoving() || getActivity() == null
                        || getActivity().isDestroyed() || getActivity().isFinishing()) {
                    return;
                }
                currentTime = System.currentTimeMillis();
                if (currentTime < lastClickTime) {
                    return;
                }
                tag = AppLog.TAG;
                lastClickTime = currentTime + 1200L; //throttle
                // The row behind dateFormatEdit offers distance unit values and returns code 2,
                // which onActivityResult stores as pref_user_distance_unit.
                ListPickerSheet bottomPickerSheet3 = ListPickerSheet.newInstance(this, 2, dateFormatEdit.getHint().toString(),
                        dateLabels, dateValues, settings.getUserDistanceUnit());
                bottomPickerSheet3.setTitleImage(R.drawable.ic_filter_9_plus_black_24px);
                bottomPickerSheet3.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                break;
            case R.id.miband_settings_lift_wrist_sensitivity_edit:
                if (getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName()) != null
                        || !isResumed() || isRemoving() || getActivity() == null
                        || getActivity().isDestroyed() || getActivity().isFinishing()) {
                    return;
                }
                currentTime = System.currentTimeMillis();
                if (currentTime < lastClickTime) {
                    return;
                }
                tag = AppLog.TAG;
                lastClickTime = currentTime + 1200L; //throttle
                ListPickerSheet bottomPickerSheet2 = ListPickerSheet.newInstance(this, 3,
                        liftWristSensitivityEdit.getHint().toString(), sensitivityLabels, sensitivityValues,
                        getSettings().getMiBandLiftWristSensitivity());
                bottomPickerSheet2.setTitleImage(R.drawable.ic_screen_rotation_black_24dp);
                bottomPickerSheet2.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                break;
            // Time rows open the picker directly with the stored time as the initial value; they
            // skip the tag check and throttle used by the list rows.
            case R.id.miband_settings_lift_wrist_start_edit:
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(), this, 4, liftWristStartEdit.getHint().toString(),
                        getSettings().getMiBandLiftWristTimeStart());
                break;
            case R.id.miband_settings_lift_wrist_end_edit:
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(), this, 5, liftWristEndEdit.getHint().toString(),
                    getSettings().getMiBandLiftWristTimeEnd());
                break;
            case R.id.miband_settings_idle_alert_interval_edit:
                // Uses the number picker's own tag for the duplicate check, so a list sheet being
                // open does not block this picker.
                if (getActivity().getSupportFragmentManager().findFragmentByTag(NumberPickerDialogFragment.class.getSimpleName()) != null
                        || !isResumed() || isRemoving() || getActivity() == null
                        || getActivity().isDestroyed() || getActivity().isFinishing())
                    return;

                currentTime = System.currentTimeMillis();
                if (currentTime < lastClickTime) {
                    return;
                }
                tag = AppLog.TAG;
                lastClickTime = currentTime + 1200L; //throttle
                String title = (idleAlertIntervalEdit.getHint().toString());
                int time = getSettings().getMiBandIdleAlertTime();
                NumberPickerDialogFragment numberPickerDialogFragment = new NumberPickerDialogFragment();
                b = new Bundle();
                b.putInt("hu.selronia.mibandage.action.REQUEST_CODE", 6);
                b.putCharSequence("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_TITLE", title);
                // The picker offers 20 to 60 minutes, starting at the stored interval, and labels
                // values with the same plural used by updateViews.
                b.putInt("hu.selronia.mibandage.extra.ARGUMENT_PICKER_MIN", 20);
                b.putInt("hu.selronia.mibandage.extra.ARGUMENT_PICKER_MAX", 60);
                b.putInt("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_SELECTED_VALUE", time);
                b.putInt("hu.selronia.mibandage.extra.ARGUMENT_PLURAL_RESOURCE", R.plurals.time_minute);

                numberPickerDialogFragment.setArguments(b);
                // Results are delivered to this fragment through the target fragment with request
                // code 6, matching the parse-and-store case in onActivityResult.
                numberPickerDialogFragment.setTargetFragment(this, 6);
                numberPickerDialogFragment.setTitleImage(R.drawable.ic_minute);
                numberPickerDialogFragment.show(getActivity().getSupportFragmentManager(), NumberPickerDialogFragment.class.getSimpleName());
                break;
            case R.id.miband_settings_idle_alert_start_edit:
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(), this, 7, idleAlertStartEdit.getHint().toString(),
                        getSettings().getMiBandIdleAlertTimeStart());
                break;
            case R.id.miband_settings_idle_alert_end_edit:
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(), this, 8, idleAlertEndEdit.getHint().toString(),
                        getSettings().getMiBandIdleAlertTimeEnd());
                break;
            case R.id.miband_settings_vibration_bt_device_edit:
                // With a Bluetooth adapter that is switched off, the user is asked to enable it
                // (request code 100) and the picker is not opened; a device without an adapter
                // skips straight to the connection check.
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null) {
                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 100);
                        return;
                    }
                }
                // The vibration picker needs a connected band; otherwise a long snackbar reports
                // it and nothing opens.
                if (!UIBroadcastReceiver.isBandConnected(getContext())) {
                    Snackbar.make(getView(), R.string.device_not_connected, Snackbar.LENGTH_LONG).show();
                    return;
                }
                if (getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName()) != null
                        || !isResumed() || isRemoving() || getActivity() == null
                        || getActivity().isDestroyed() || getActivity().isFinishing()) {
                    return;
                }
                currentTime = System.currentTimeMillis();
                if (currentTime < lastClickTime) {
                    return;
                }
                tag = AppLog.TAG;
                lastClickTime = currentTime + 1200L; //throttle
                // Opened under the list sheet's tag, so it shares the duplicate check with the
                // list rows; code 14 leads onActivityResult to refresh the row label only.
                BottomListDialogFragment bottomPickerSheetBt = BottomListDialogFragment.newInstance(this, 14, null, "IDLE", getSettings().getCustomVibrationIdle());
                bottomPickerSheetBt.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                break;
            case R.id.miband_settings_idle_alert_dnd_start_edit:
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(), this, 9, idleDndStartEdit.getHint().toString(),
                        getSettings().getMiBandIdleAlertDndTimeStart());
                break;
            case R.id.miband_settings_idle_alert_dnd_end_edit:
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(), this, 10, idleDndEndEdit.getHint().toString(),
                        getSettings().getMiBandIdleAlertDndTimeEnd());
                break;
            case R.id.miband_settings_night_mode_type_edit:
                if (getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName()) != null
                        || !isResumed() || isRemoving() || getActivity() == null
                        || getActivity().isDestroyed() || getActivity().isFinishing()) {
                    return;
                }
                currentTime = System.currentTimeMillis();
                if (currentTime < lastClickTime) {
                    return;
                }
                tag = AppLog.TAG;
                lastClickTime = currentTime + 1200L; //throttle
                // Title comes from a string resource rather than the row hint, unlike the other
                // list pickers.
                ListPickerSheet bottomPickerSheetNightMode = ListPickerSheet.newInstance(this, 11, getString(R.string.title_night_mode),
                        nightModeTypeLabels, nightModeTypeValues, getSettings().getMiBandNightModeType());
                bottomPickerSheetNightMode.setTitleImage(R.drawable.ic_brightness_2_black_24dp);
                bottomPickerSheetNightMode.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                break;
            case R.id.miband_settings_night_mode_start_edit:
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(), this, 12, nightModeStartEdit.getHint().toString(),
                        getSettings().getMiBandNightModeTimeStart());
                break;
            case R.id.miband_settings_night_mode_end_edit:
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(), this, 13, nightModeEndEdit.getHint().toString(),
                        getSettings().getMiBandNightModeTimeEnd());
                break;
        }
    }
}
