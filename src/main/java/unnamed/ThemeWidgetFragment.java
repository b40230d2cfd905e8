/*
 * Edits the look and touch behaviour of the app's widgets, all kept in shared preferences:
 * foreground and background color, background shape and transparency, logo visibility, and the
 * touch action of four widget kinds. onActivityCreated reads each preference into its control and
 * builds, for each widget kind, a pair of parallel arrays of action keys and display labels;
 * updateEventLabels then shows the label of each saved action. Color and action choices are made
 * in a ColorPickerDialog or ListPickerSheet opened with a request code from 1 to 6. They come back
 * through onActivityResult, which saves the value, updates the control and broadcasts an update to
 * the affected widget providers. Shape and transparency are saved directly from their listeners,
 * the logo switch is handed to ThemeLogoSwitchListener, and refreshWidgets asks all four providers
 * to redraw.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.widget.ActivityWidgetProvider;
import hu.selronia.mibandage.widget.PulseWidgetProvider;
import hu.selronia.mibandage.widget.ReminderWidgetProvider;
import hu.selronia.mibandage.widget.TimeAlarmWidgetProvider;

public final class ThemeWidgetFragment extends BaseFragment implements View.OnClickListener {
    
        public static final int NONE;

        static {
            NONE = 0;
        }

        /**
         * Tapping this input opens the action picker; activityEventValues holds the action keys
         * that are saved to preferences, in the same order as activityEventLabels.
         */
        public TextInputEditText activityEventInput;
        public String[] activityEventValues;
        
        /**
         * Same pattern as the activity input, with three actions instead of two.
         */
        public TextInputEditText pulseEventInput;
        public String[] pulseEventValues;
        
        public TextInputEditText timeAlarmEventInput;
        public String[] timeAlarmEventValues;
        
        public TextInputEditText reminderEventInput;
        public String[] reminderEventValues;
        
        /**
         * Earliest wall-clock time in milliseconds at which onClick may open another action
         * picker; each opening sets it 1200 ms ahead.
         */
        public long lastDialogTime;
        /**
         * Each labels array matches its values array by position and is filled in
         * onActivityCreated from the shared touch-event resource arrays.
         */
        public String[] activityEventLabels;
        public String[] pulseEventLabels;
        public String[] timeAlarmEventLabels;
        public String[] reminderEventLabels;
        /**
         * Kept as fields so onClick can move the selection between the two shape buttons and
         * onDestroy can detach their listeners.
         */
        public AppCompatImageButton circleShapeButton;
        public AppCompatImageButton roundedShapeButton;
        /**
         * Kept as a field because the seek bar listener changes its alpha as the transparency
         * moves.
         */
        public AppCompatImageButton backgroundColorButton;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Passing false leaves attaching the view to the container to the fragment machinery.
            return inflater.inflate(R.layout.fragment_theme_widget, container, false);
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The default here must match the ones used in onClick and onActivityResult, so that
            // an unsaved color shows and logs the same way everywhere.
            String foregroundColorId = getSharedPrefs().getString("pref_theme_widget_foreground", "color_launcher_background");
            AppCompatImageButton accentColorButton = getView().findViewById(R.id.fragment_theme_widget_accent_color_button);
            // mutate gives this button its own drawable state, so the tint below does not spread
            // to other users of the same drawable.
            accentColorButton.setImageDrawable(accentColorButton.getDrawable().mutate());
            accentColorButton.getDrawable().setTint(ColorPalette.getColorId(foregroundColorId));
            accentColorButton.setOnClickListener(this);
            
            
            String widgetShapeId = getSharedPrefs().getString("pref_theme_widget_background_shape", "CIRCLE");
            circleShapeButton = getView().findViewById(R.id.fragment_theme_widget_shape_circle_button);
            roundedShapeButton = getView().findViewById(R.id.fragment_theme_widget_shape_rounded_button);
            circleShapeButton.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_round_widget_shape));
            roundedShapeButton.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_rounded_widget_shape));
            // A saved value other than CIRCLE or ROUNDED leaves both buttons unselected.
            switch (widgetShapeId) {
                case "CIRCLE":
                    circleShapeButton.setSelected(true);
                    break;
                case "ROUNDED":
                    roundedShapeButton.setSelected(true);
                    break;
            }
            circleShapeButton.setOnClickListener(this);
            roundedShapeButton.setOnClickListener(this);
    
            String backgroundColorId = getSharedPrefs().getString("pref_theme_widget_background", "color_gray_100");
            backgroundColorButton = getView().findViewById(R.id.fragment_theme_widget_background_color_button);
            
            backgroundColorButton.setImageDrawable(backgroundColorButton.getDrawable().mutate());
            backgroundColorButton.getDrawable().setTint(ColorPalette.getColorId(backgroundColorId));
            backgroundColorButton.setOnClickListener(this);
            
            // Transparency is a percentage from the seek bar; the default 75 gives the preview
            // button an alpha of 0.75.
            int transparency = getSharedPrefs().getInt("pref_theme_widget_background_transparency", 75);
            TextInputEditText valueView = getView().findViewById(R.id.fragment_theme_widget_transparency_value);
            AppCompatSeekBar seekBar = getView().findViewById(R.id.fragment_theme_widget_transparency_seek_bar);
            seekBar.setProgress(transparency);
            valueView.setText(String.valueOf(transparency));
            // The float cast matters: integer division would give 0 for every value below 100,
            // hiding the preview.
            backgroundColorButton.setAlpha((float) transparency / 100);
            // The listener is attached after setProgress, so the initial value does not trigger a
            // save or a redraw.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Saved and previewed on every step of the drag, while the widgets are redrawn
                    // only once, when the drag ends.
                    getSharedPrefs().edit().putInt("pref_theme_widget_background_transparency", progress).commit();
                    valueView.setText(String.valueOf(progress));
                    backgroundColorButton.setAlpha((float) progress / 100);
                }
        
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
            
                }
        
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    refreshWidgets();
                }
            });
    
            SwitchMaterial useMiBandIconSwitch = getView().findViewById(R.id.fragment_theme_widget_logo_switch);
            useMiBandIconSwitch.setChecked(getSharedPrefs().getBoolean("pref_theme_widget_logo_visibility", true));
            useMiBandIconSwitch.setOnCheckedChangeListener(new ThemeLogoSwitchListener(this));
            
            // Labels and keys are parallel resource arrays: the label for touchEventKeys[i] is
            // touchEventLabels[i].
            String[] touchEventLabels = getResources().getStringArray(R.array.key_value_widget_touch_event_labels);
            String[] touchEventKeys = getResources().getStringArray(R.array.key_value_widget_touch_event_keys);
            
            activityEventInput = getView().findViewById(R.id.fragment_theme_widget_activity_touch_event_input);
            activityEventInput.setOnClickListener(this);
            // The order of these values fixes the label indexes used in updateEventLabels (0 for
            // LAUNCH_BANDAGES, 1 for LAUNCH_ACTIVITY), so reordering one means updating the other.
            activityEventValues = new String[]{"LAUNCH_BANDAGES", "LAUNCH_ACTIVITY"};
            activityEventLabels = new String[activityEventValues.length];
            // labelsIndex advances only on a match, so the labels stay aligned with the values
            // only while every value appears among the resource keys.
            int labelsIndex = 0;
            for (String activityEventValue : activityEventValues) {
                for (int index = 0; index < touchEventKeys.length; index++) {
                    String key = touchEventKeys[index];
                    if (activityEventValue.equals(key)) {
                        activityEventLabels[labelsIndex] = touchEventLabels[index];
                        labelsIndex++;
                        break;
                    }
                }
            }
            
            pulseEventInput = getView().findViewById(R.id.fragment_theme_widget_pulse_touch_event_input);
            pulseEventInput.setOnClickListener(this);
            // Here ACTION_PULSE is third, so its label lands at index 2, which updateEventLabels
            // reads for that case.
            pulseEventValues = new String[]{"LAUNCH_BANDAGES", "LAUNCH_PULSE", "ACTION_PULSE"};
            pulseEventLabels = new String[pulseEventValues.length];
            labelsIndex = 0;
            for (String pulseEventValue : pulseEventValues) {
                for (int index = 0; index < touchEventKeys.length; index++) {
                    String key = touchEventKeys[index];
                    if (pulseEventValue.equals(key)) {
                        pulseEventLabels[labelsIndex] = touchEventLabels[index];
                        labelsIndex++;
                        break;
                    }
                }
            }
            
            timeAlarmEventInput = getView().findViewById(R.id.fragment_theme_widget_time_alarm_touch_event_input);
            timeAlarmEventInput.setOnClickListener(this);
            timeAlarmEventValues = new String[]{"LAUNCH_BANDAGES", "LAUNCH_TIME_ALARM"};
            timeAlarmEventLabels = new String[timeAlarmEventValues.length];
            labelsIndex = 0;
            for (String timeAlarmEventValue : timeAlarmEventValues) {
                for (int index = 0; index < touchEventKeys.length; index++) {
                    String key = touchEventKeys[index];
                    if (timeAlarmEventValue.equals(key)) {
                        timeAlarmEventLabels[labelsIndex] = touchEventLabels[index];
                        labelsIndex++;
                        break;
                    }
                }
            }
            
            reminderEventInput = getView().findViewById(R.id.fragment_theme_widget_reminder_touch_event_input);
            reminderEventInput.setOnClickListener(this);
    
            // Each widget kind offers LAUNCH_BANDAGES first, which updateEventLabels reads at
            // index 0.
            reminderEventValues = new String[]{"LAUNCH_BANDAGES", "LAUNCH_REMINDER"};
            reminderEventLabels = new String[reminderEventValues.length];
            labelsIndex = 0;
            for (String reminderEventValue : reminderEventValues) {
                for (int index = 0; index < touchEventKeys.length; index++) {
                    String key = touchEventKeys[index];
                    if (reminderEventValue.equals(key)) {
                        reminderEventLabels[labelsIndex] = touchEventLabels[index];
                        labelsIndex++;
                        break;
                    }
                }
            }
            
            // Runs last because it indexes all four label arrays built above.
            updateEventLabels();
        }
        
        
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Any result other than cancelled counts as a choice, and data is then expected to
            // carry the extra for the request code: a color for 1 and 2, and a picker value for 3
            // to 6.
            if (resultCode != Activity.RESULT_CANCELED) {
                switch (requestCode) {
                    case 1:
                        // Request code 1 comes from the accent color dialog opened in onClick.
                        String foregroundColor = data.getStringExtra("hu.selronia.mibandage.extra.result.COLOR");
                        getSharedPrefs().edit().putString("pref_theme_widget_foreground", foregroundColor).commit();
                        AppCompatImageButton accentColorButton = getView().findViewById(R.id.fragment_theme_widget_accent_color_button);
                        // Despite its name, this is the tint for the accent (foreground) button.
                        int backgroundColor = ColorPalette.getColorId(foregroundColor);
                        accentColorButton.getDrawable().setTint(backgroundColor);
        
                        // Logs only while attached to an activity; item_id combines both colors,
                        // reading the one not being changed from preferences with its usual
                        // default.
                        if (getActivity() != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("item_id", "foreground: " + foregroundColor + ", background: " + getSharedPrefs().getString("pref_theme_widget_background", "color_gray_100"));
                            bundle.putString("content_type", "theme.widget");
                            MiBandageApp.logEvent("select_content", bundle);
                        }
                        // Colors apply to every widget kind, so all four providers are asked to
                        // redraw.
                        refreshWidgets();
                        break;
                    case 2:
                        // Request code 2 comes from the background color dialog; the transparency
                        // alpha already on the button is unchanged.
                        String backgroundColorId = data.getStringExtra("hu.selronia.mibandage.extra.result.COLOR");
                        getSharedPrefs().edit().putString("pref_theme_widget_background", backgroundColorId).commit();
                        AppCompatImageButton backgroundColorButton = getView().findViewById(R.id.fragment_theme_widget_background_color_button);
                        int backgroundColorInt = ColorPalette.getColorId(backgroundColorId);
                        backgroundColorButton.getDrawable().setTint(backgroundColorInt);
        
                        if (getActivity() != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("item_id", "foreground: " + getSharedPrefs().getString("pref_theme_widget_foreground", "color_launcher_background") + ", background: " + backgroundColorId);
                            bundle.putString("content_type", "theme.widget");
                            MiBandageApp.logEvent("select_content", bundle);
                        }
                        refreshWidgets();
                        break;
                    
                    case 3:
                        // Request codes 3 to 6 come from the action pickers opened in onClick, one
                        // per widget kind.
                        String activityTouchEvent = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                        getSharedPrefs().edit().putString("pref_theme_widget_activity_touch_event", activityTouchEvent).commit();
        
                        updateEventLabels();
                        
                        // Only the activity widget uses this action, so only its provider is
                        // updated.
                        ActivityWidgetProvider.sendUpdateBroadcast(getContext());
                        break;
    
                    case 4:
                    String pulseTouchEvent = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                        getSharedPrefs().edit().putString("pref_theme_widget_pulse_touch_event", pulseTouchEvent).commit();
        
                        updateEventLabels();
        
                        PulseWidgetProvider.sendUpdateBroadcast(getContext());
                        break;
                        
                    case 5:
                    String timeAlarmTouchEvent = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                        // This key must match the one read in updateEventLabels and onClick for
                        // the time alarm widget; it differs in shape from the activity and pulse
                        // keys.
                        getSharedPrefs().edit().putString("pref_theme_widget_time_alarm_event", timeAlarmTouchEvent).commit();
                        
                        updateEventLabels();
                        
                        TimeAlarmWidgetProvider.sendUpdateBroadcast(getContext());
                        break;
                        
                    case 6:
                        String reminderTouchEvent = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                        // Like the time alarm, the reminder key ends in _event rather than
                        // _touch_event.
                        getSharedPrefs().edit().putString("pref_theme_widget_reminder_event", reminderTouchEvent).commit();
                        
                        updateEventLabels();
                        
                        ReminderWidgetProvider.sendUpdateBroadcast(getContext());
                        break;
                }
            }
        }
        
        /**
         * For each widget kind, maps the saved action key to its label by the position fixed in
         * onActivityCreated; a saved value not listed in a switch leaves that input's text
         * unchanged.
         */
        public final void updateEventLabels() {
            // The defaults differ per kind and must match those in onClick, so the label shown and
            // the preselected choice in the picker agree.
            switch (getSharedPrefs().getString("pref_theme_widget_activity_touch_event", "LAUNCH_ACTIVITY")) {
                case "LAUNCH_BANDAGES":
                    activityEventInput.setText(activityEventLabels[0]);
                    break;
                case "LAUNCH_ACTIVITY":
                    activityEventInput.setText(activityEventLabels[1]);
                    break;
            }
            // The pulse widget defaults to ACTION_PULSE, shown with the label at index 2.
            switch (getSharedPrefs().getString("pref_theme_widget_pulse_touch_event", "ACTION_PULSE")) {
                case "LAUNCH_BANDAGES":
                    pulseEventInput.setText(pulseEventLabels[0]);
                    break;
                case "LAUNCH_PULSE":
                    pulseEventInput.setText(pulseEventLabels[1]);
                    break;
                case "ACTION_PULSE":
                    pulseEventInput.setText(pulseEventLabels[2]);
                    break;
            }
            switch (getSharedPrefs().getString("pref_theme_widget_time_alarm_event", "LAUNCH_TIME_ALARM")) {
                case "LAUNCH_BANDAGES":
                    timeAlarmEventInput.setText(timeAlarmEventLabels[0]);
                    break;
                case "LAUNCH_TIME_ALARM":
                    timeAlarmEventInput.setText(timeAlarmEventLabels[1]);
                    break;
            }
            switch (getSharedPrefs().getString("pref_theme_widget_reminder_event", "LAUNCH_REMINDER")) {
                case "LAUNCH_BANDAGES":
                    reminderEventInput.setText(reminderEventLabels[0]);
                    break;
                case "LAUNCH_REMINDER":
                    reminderEventInput.setText(reminderEventLabels[1]);
                    break;
            }
        }
        
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View view) {
            // Dispatches on the id of the clicked view; each view in the layout that registered
            // this fragment as its listener has a case here.
            switch (view.getId()) {
                case R.id.fragment_theme_widget_accent_color_button:
                    String foregroundColorId = getSharedPrefs().getString("pref_theme_widget_foreground", "color_launcher_background");
                    // Request code 1 routes the chosen color back to onActivityResult; the dialog
                    // is preselected with the current foreground color.
                    ColorPickerDialog.newInstance(this, 1, R.string.theme_widget_accent_color, foregroundColorId)
                            .show(getActivity().getSupportFragmentManager(), "MiBandColorDialogFragment");
                    break;
                case R.id.fragment_theme_widget_shape_circle_button:
                    // Saves the shape, moves the selection so that only one shape button shows as
                    // selected, then redraws every widget.
                    getSharedPrefs().edit().putString("pref_theme_widget_background_shape", "CIRCLE").commit();
                    circleShapeButton.setSelected(true);
                    roundedShapeButton.setSelected(false);
                    refreshWidgets();
                    break;
                case R.id.fragment_theme_widget_shape_rounded_button:
                    getSharedPrefs().edit().putString("pref_theme_widget_background_shape", "ROUNDED").commit();
                    roundedShapeButton.setSelected(true);
                    circleShapeButton.setSelected(false);
                    refreshWidgets();
                    break;
                case R.id.fragment_theme_widget_background_color_button:
                    String backgroundColorId = getSharedPrefs().getString("pref_theme_widget_background", "color_gray_100");
                    // Request code 2 routes the chosen background color back to onActivityResult.
                    ColorPickerDialog.newInstance(this, 2, R.string.theme_widget_background_color, backgroundColorId)
                            .show(getActivity().getSupportFragmentManager(), "MiBandColorDialogFragment");
                    break;
                case R.id.fragment_theme_widget_activity_touch_event_input:
                    // Uses the same tag the sheet is shown with, so while any action sheet is open
                    // a second one is not stacked on top of it.
                    ListPickerSheet activityBottomSheet = (ListPickerSheet) getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName());
                    // Opens a sheet only while the fragment is resumed and not being removed, and
                    // its activity exists and is neither finishing nor destroyed.
                    if (activityBottomSheet == null && isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Debounces repeated taps: a tap at 10000 ms sets the limit to 11200 ms,
                        // so a tap at 10500 is ignored and one at 11200 opens a sheet.
                        if (currentTimeMillis >= lastDialogTime) {
                            lastDialogTime = currentTimeMillis + 1200L;
                            String currentEvent = getSharedPrefs().getString("pref_theme_widget_activity_touch_event", "LAUNCH_ACTIVITY");
                            // The input's hint becomes the sheet title, the saved action is
                            // preselected, and request code 3 routes the result back to
                            // onActivityResult.
                            ListPickerSheet bottomSheetDialog1 = ListPickerSheet.newInstance(this, 3, activityEventInput.getHint().toString(), activityEventLabels, activityEventValues, currentEvent);
                            bottomSheetDialog1.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                        }
                    }
                    break;
                case R.id.fragment_theme_widget_pulse_touch_event_input:
                    ListPickerSheet pulseBottomSheet = (ListPickerSheet) getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName());
                    if (pulseBottomSheet == null && isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                        long currentTimeMillis = System.currentTimeMillis();
                        if (currentTimeMillis >= lastDialogTime) {
                            lastDialogTime = currentTimeMillis + 1200L;
                            String currentEvent = getSharedPrefs().getString("pref_theme_widget_pulse_touch_event", "ACTION_PULSE");
                            // Request code 4 marks the pulse action; its result updates only the
                            // pulse widget.
                            ListPickerSheet bottomSheetDialog2 = ListPickerSheet.newInstance(this, 4, pulseEventInput.getHint().toString(), pulseEventLabels, pulseEventValues, currentEvent);
                            bottomSheetDialog2.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                        }
                    }
                    break;
                case R.id.fragment_theme_widget_time_alarm_touch_event_input:
                    ListPickerSheet timeAlarmBottomSheet = (ListPickerSheet) getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName());
                    if (timeAlarmBottomSheet == null && isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                        long currentTimeMillis = System.currentTimeMillis();
                        if (currentTimeMillis >= lastDialogTime) {
                            lastDialogTime = currentTimeMillis + 1200L;
                            String currentEvent = getSharedPrefs().getString("pref_theme_widget_time_alarm_event", "LAUNCH_TIME_ALARM");
                            // Request code 5 marks the time alarm action.
                            ListPickerSheet bottomSheetDialog3 = ListPickerSheet.newInstance(this, 5, timeAlarmEventInput.getHint().toString(), timeAlarmEventLabels, timeAlarmEventValues, currentEvent);
                            bottomSheetDialog3.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                        }
                    }
                    break;
                case R.id.fragment_theme_widget_reminder_touch_event_input:
                    ListPickerSheet reminderSheet = (ListPickerSheet) getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName());
                    if (reminderSheet == null && isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                        long currentTimeMillis = System.currentTimeMillis();
                        if (currentTimeMillis >= lastDialogTime) {
                            lastDialogTime = currentTimeMillis + 1200L;
                            String currentEvent = getSharedPrefs().getString("pref_theme_widget_reminder_event", "LAUNCH_REMINDER");
                            // Request code 6 marks the reminder action.
                            ListPickerSheet bottomSheetDialog4 = ListPickerSheet.newInstance(this, 6, reminderEventInput.getHint().toString(), reminderEventLabels, reminderEventValues, currentEvent);
                            bottomSheetDialog4.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                        }
                    }
                    break;
            }
        }
        
        @Override
        public void onDestroy() {
            // Clears the click listeners, which point back to this fragment, and drops the button
            // fields before the base class finishes destroying.
            backgroundColorButton.setOnClickListener(null);
            backgroundColorButton = null;
            circleShapeButton.setOnClickListener(null);
            circleShapeButton = null;
            roundedShapeButton.setOnClickListener(null);
            roundedShapeButton = null;
            super.onDestroy();
        }
        
        /**
         * Sends an update broadcast to each of the four widget providers in turn; used after
         * changes that apply to every widget kind.
         */
        public final void refreshWidgets() {
            ActivityWidgetProvider.sendUpdateBroadcast(getContext());
            PulseWidgetProvider.sendUpdateBroadcast(getContext());
            TimeAlarmWidgetProvider.sendUpdateBroadcast(getContext());
            ReminderWidgetProvider.sendUpdateBroadcast(getContext());
        }
    }
