/*
 * Edit screen for one alarm entry owned by the hosting TimeEditActivity. onActivityCreated looks
 * up the widgets, labels seven day toggles in the locale's week order and checks them from the
 * entry's weekday flags. Later callbacks write changes back into that same shared entry. Toggle
 * positions are turned into weekdays by counting from the calendar's first day of week, so the
 * labels and the updates use the same ordering. saveSettings copies the other widget states into
 * the entry and runs before each accepted dialog result is applied. Time and vibration choices
 * come back through onActivityResult under request codes 2 and 4, the codes onClick passes when it
 * opens those dialogs.
 */
package unnamed;

import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.TimeEditActivity;
import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The fragment is its own click, checked-change and seek bar listener, so each callback branches
 * on the id of the widget that fired.
 */
public final class AlarmEditFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    public TextInputEditText nameEdit;

    public SwitchMaterial enabledSwitch;

    public MaterialButtonToggleGroup alertTypeGroup;

    public SwitchMaterial extraSwitchB;

    public SwitchMaterial extraSwitchC;

    public SwitchMaterial extraSwitchD;

    public TextInputEditText timeEdit;

    public MaterialRadioButton vibrationRadio;

    public RadioGroup alertModeGroup;

    public AppCompatImageButton repeatButton;

    public MaterialRadioButton remainingTimeRadio;

    public AppCompatSeekBar durationSeekBar;

    public TextInputEditText durationText;

    /**
     * Scratch calendar shared by the day-label loop and the day-toggle handler; each use first
     * resets DAY_OF_WEEK to the first day of week, so an earlier shift does not carry into the
     * next mapping.
     */
    public Calendar calendar;

    /**
     * Time format that follows the device locale and its 12/24-hour setting, used to show the
     * entry's time in timeEdit.
     */
    public DateFormat timeFormat;

    /**
     * Id from the fragment arguments, or -1 when there are no arguments or no id; onStart treats
     * -1 as a new entry.
     */
    public long entryId;

    /**
     * Host activity; its timeEntry is the object this fragment edits in place.
     */
    public TimeEditActivity timeEditActivity;

    /**
     * Day toggles in displayed order: toggle n shows the n-th day counted from the locale's first
     * day of week, and its tag holds n.
     */
    public ToggleButton dayToggle1;
    public ToggleButton dayToggle2;
    public ToggleButton dayToggle3;
    public ToggleButton dayToggle4;
    public ToggleButton dayToggle5;
    public ToggleButton dayToggle6;
    public ToggleButton dayToggle7;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLong falls back to -1 when the key is missing, the same value as the no-arguments
        // branch.
        if (getArguments() != null)
            entryId = getArguments().getLong("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", -1L);
        else
            entryId = -1L;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_alarm, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MiBandTimePickerDialogFragment.reattachObserver(savedInstanceState, requireActivity().getSupportFragmentManager());

        MiBandSessionState.getBondedDevice(getSharedPrefs());

        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        calendar = GregorianCalendar.getInstance();
        // The cast requires a TimeEditActivity host, and every handler below reads and writes that
        // activity's timeEntry.
        timeEditActivity = (TimeEditActivity) getActivity();
        // The name field lives in the activity's layout, not in this fragment's view, so it is
        // looked up on the activity.
        nameEdit = timeEditActivity.findViewById(R.id.alarmname);

        enabledSwitch = getView().findViewById(R.id.alarm_enable_switch);

        dayToggle1 = getView().findViewById(R.id.dayButton1);
        // Tags 1 to 7 record each toggle's position in the week, and onCheckedChanged reads them
        // back to find the weekday.
        dayToggle1.setTag(1);
        dayToggle2 = getView().findViewById(R.id.dayButton2);
        dayToggle2.setTag(2);
        dayToggle3 = getView().findViewById(R.id.dayButton3);
        dayToggle3.setTag(3);
        dayToggle4 = getView().findViewById(R.id.dayButton4);
        dayToggle4.setTag(4);
        dayToggle5 = getView().findViewById(R.id.dayButton5);
        dayToggle5.setTag(5);
        dayToggle6 = getView().findViewById(R.id.dayButton6);
        dayToggle6.setTag(6);
        dayToggle7 = getView().findViewById(R.id.dayButton7);
        dayToggle7.setTag(7);

        dayToggle1.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
        dayToggle2.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
        dayToggle3.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
        dayToggle4.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
        dayToggle5.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
        dayToggle6.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
        dayToggle7.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));

        TextInputLayout timeLabel = getView().findViewById(R.id.timeLabel);
        timeEdit =  getView().findViewById(R.id.timeEdit);
        timeEdit.setOnClickListener(this);

        alertTypeGroup = getView().findViewById(R.id.alertTypeToggle);

        MaterialButton bell = getView().findViewById(R.id.buttonBell);

        MaterialButton alarm = getView().findViewById(R.id.buttonAlarm);

        extraSwitchB = getView().findViewById(R.id.extra_switch_b);

        extraSwitchC = getView().findViewById(R.id.extra_switch_c);

        alertModeGroup = getView().findViewById(R.id.alertModeRadio);

        repeatButton = getView().findViewById(R.id.vibrate_for_time);
        repeatButton.setOnClickListener(this);

        vibrationRadio = getView().findViewById(R.id.radioVibration);

        vibrationRadio.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_vibration_24px, 0);

        remainingTimeRadio = getView().findViewById(R.id.radioAlertRemains);

        remainingTimeRadio.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_timelapse_24px, 0);

        durationText = getView().findViewById(R.id.textTimeValue);
        durationSeekBar = getView().findViewById(R.id.timePrealertSeekBar);
        durationSeekBar.setOnSeekBarChangeListener(this);
        extraSwitchD = getView().findViewById(R.id.extra_switch_d);


        // The entry must already be set on the activity, because every day flag below is read from
        // it.
        TimeAlarmEntry entry = timeEditActivity.timeEntry;

        // Label the day toggles in order, starting at the locale's first day of the week
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        // The loop below only steps the weekday, so every day is labelled from the same hour.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));

        // Example: with Monday as first day, pass 1 reads isDayMonday into dayToggle1 and pass 7
        // reads isDaySunday into dayToggle7. With Sunday first, dayToggle1 becomes Sunday.
        for (int dayNumber = 1; dayNumber <= 7; dayNumber++) {
            boolean enabled = false;
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    enabled = entry.isDayMonday();
                    break;
                case Calendar.TUESDAY:
                    enabled = entry.isDayTuesday();
                    break;
                case Calendar.WEDNESDAY:
                    enabled = entry.isDayWednesday();
                    break;
                case Calendar.THURSDAY:
                    enabled = entry.isDayThursday();
                    break;
                case Calendar.FRIDAY:
                    enabled = entry.isDayFriday();
                    break;
                case Calendar.SATURDAY:
                    enabled = entry.isDaySaturday();
                    break;
                case Calendar.SUNDAY:
                    enabled = entry.isDaySunday();
                    break;
            }
            String dayText = UiUtils.getShortDayName(calendar);
            switch (dayNumber) {
                case 1:
                    dayToggle1.setText(dayText);
                    dayToggle1.setTextOn(dayText);
                    dayToggle1.setTextOff(dayText);
                    dayToggle1.setChecked(enabled);
                    dayToggle1.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.clickable_animator));
                    break;
                case 2:
                    dayToggle2.setText(dayText);
                    dayToggle2.setTextOn(dayText);
                    dayToggle2.setTextOff(dayText);
                    dayToggle2.setChecked(enabled);
                    dayToggle2.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.clickable_animator));
                    break;
                case 3:
                    dayToggle3.setText(dayText);
                    dayToggle3.setTextOn(dayText);
                    dayToggle3.setTextOff(dayText);
                    dayToggle3.setChecked(enabled);
                    dayToggle3.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.clickable_animator));
                    break;
                case 4:
                    dayToggle4.setText(dayText);
                    dayToggle4.setTextOn(dayText);
                    dayToggle4.setTextOff(dayText);
                    dayToggle4.setChecked(enabled);
                    dayToggle4.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.clickable_animator));
                    break;
                case 5:
                    dayToggle5.setText(dayText);
                    dayToggle5.setTextOn(dayText);
                    dayToggle5.setTextOff(dayText);
                    dayToggle5.setChecked(enabled);
                    dayToggle5.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.clickable_animator));
                    break;
                case 6:
                    dayToggle6.setText(dayText);
                    dayToggle6.setTextOn(dayText);
                    dayToggle6.setTextOff(dayText);
                    dayToggle6.setChecked(enabled);
                    dayToggle6.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.clickable_animator));
                    break;
                case 7:
                    dayToggle7.setText(dayText);
                    dayToggle7.setTextOn(dayText);
                    dayToggle7.setTextOff(dayText);
                    dayToggle7.setChecked(enabled);
                    dayToggle7.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.clickable_animator));
                    break;
            }
            // Stepping one day after each label keeps the calendar on the weekday for the next
            // dayNumber; seven steps wrap a full week.
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        int shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Posted on the name field's message queue after the system short animation time, with
        // this fragment and the entry, so it runs only after this setup has returned.
        nameEdit.postDelayed(new ApplyDaysRunnable(this, entry), shortAnimationDuration);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the view and activity references; the delayed runnable in onStart checks
        // nameEdit for null because of this.
        nameEdit = null;
        dayToggle1 = null;
        dayToggle2 = null;
        dayToggle3 = null;
        dayToggle4 = null;
        dayToggle5 = null;
        dayToggle6 = null;
        dayToggle7 = null;
        // timeEdit also drops its click listener, which points back at this fragment.
        if (timeEdit != null) {
            timeEdit.setOnClickListener(null);
            timeEdit = null;
        }
        timeFormat = null;
        timeEditActivity = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only for a new entry: after 200 ms, focus the name field and show the keyboard if focus
        // was granted.
        if (entryId == -1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The null check covers the fragment being destroyed during the delay.
                    if (nameEdit != null && nameEdit.requestFocus()) {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 200);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled dialog leaves both the entry and the widgets untouched.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // Widget state is copied into the entry first, so the dialog value lands on top of the
        // latest edits.
        saveSettings();

        TimeAlarmEntry entry = timeEditActivity.timeEntry;

        switch (requestCode) {
            // Code 2 is the time picker opened from timeEdit; the new time is stored and then read
            // back from the entry for display.
            case 2: {
                long newTimePickerValue = data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE");
                entry.setTime(newTimePickerValue);
                timeEdit.setText(timeFormat.format(UiUtils.toDate(entry.getTime())));
                break;
            }

            // Code 4 is the vibration dialog; each missing extra falls back to 1.
            case 4: {
                int newIntensity = data.getIntExtra("hu.selronia.mibandage.extra.RESULT_INTENSITY", 1);
                int newPause = data.getIntExtra("hu.selronia.mibandage.extra.RESULT_PAUSE", 1);
                int newRepeats = data.getIntExtra("hu.selronia.mibandage.extra.RESULT_TIMES", 1);
                entry.setPreVibrationIntensity1(newIntensity);
                entry.setPreVibrationPause1(newPause);
                entry.setPreVibrationTimes(newRepeats);
            }

        }
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before any dialog opens.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(),0);

        TimeAlarmEntry entry = timeEditActivity.timeEntry;

        int viewId = view.getId();

        switch (viewId) {
            case R.id.timeEdit: {
                // Request code 2 sends the result to the time branch of onActivityResult; the
                // field's hint text and the entry's current time are passed along.
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(
                        requireActivity().getSupportFragmentManager(), this, 2,
                        timeEdit.getHint().toString(),
                        entry.getTime());
                break;
            }
            case R.id.vibrate_for_time: {
                // A dialog already shown under this tag blocks a second one, for example from a
                // double tap.
                if (getActivity().getSupportFragmentManager().findFragmentByTag(VibrateDialogFragment.class.getSimpleName()) == null) {
                    // Request code 4 sends the result to the vibration branch of onActivityResult;
                    // the entry's current pre-vibration values seed the dialog.
                    VibrateDialogFragment.newInstance(
                            this,
                            4,
                            entry.getId(),
                            entry.getPreVibrationIntensity1(), entry.getPreVibrationPause1(), entry.getPreVibrationTimes()
                    ).show(getActivity().getSupportFragmentManager(), VibrateDialogFragment.class.getSimpleName());
                }
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        TimeAlarmEntry entry = timeEditActivity.timeEntry;

        int viewId = compoundButton.getId();

        switch (viewId) {
            // The pre-alarm controls are enabled only while this switch is on; saveSettings stores
            // it as the pre-alarm flag.
            case R.id.extra_switch_c: {
                repeatButton.setEnabled(isChecked);
                vibrationRadio.setEnabled(isChecked);
                remainingTimeRadio.setEnabled(isChecked);
                durationText.setEnabled(isChecked);
                durationSeekBar.setEnabled(isChecked);
                break;
            }
            case R.id.extra_switch_b:
                // Without the host's premium flag, a message is shown and the switch is turned
                // back off.
                if (!((TimeEditActivity) getActivity()).premium) {
                    Snackbar.make(getView(), R.string.alarm_alreadyExists, Snackbar.LENGTH_LONG).show();
                    compoundButton.setChecked(false);
                }
                break;
            case R.id.extra_switch_d:
                if (!((TimeEditActivity) getActivity()).premium) {
                    Snackbar.make(getView(), R.string.alarm_alreadyExists, Snackbar.LENGTH_LONG).show();
                    compoundButton.setChecked(false);
                }
                break;
            case R.id.dayButton1:
            case R.id.dayButton2:
            case R.id.dayButton3:
            case R.id.dayButton4:
            case R.id.dayButton5:
            case R.id.dayButton6:
            case R.id.dayButton7:
                // Tag n counted from the locale's first day gives the weekday, the same mapping
                // used to label the toggles. Example: with Monday first, tag 3 gives Wednesday, so
                // setDayWednesday receives the new state.
                int daytag = (int) compoundButton.getTag();
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                calendar.add(Calendar.DAY_OF_WEEK, daytag - 1);
                switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.MONDAY:
                        entry.setDayMonday(isChecked);
                        break;
                    case Calendar.TUESDAY:
                        entry.setDayTuesday(isChecked);
                        break;
                    case Calendar.WEDNESDAY:
                        entry.setDayWednesday(isChecked);
                        break;
                    case Calendar.THURSDAY:
                        entry.setDayThursday(isChecked);
                        break;
                    case Calendar.FRIDAY:
                        entry.setDayFriday(isChecked);
                        break;
                    case Calendar.SATURDAY:
                        entry.setDaySaturday(isChecked);
                        break;
                    case Calendar.SUNDAY:
                        entry.setDaySunday(isChecked);
                        break;
                }
                break;
        }
    }

    /**
     * Copies widget state into the shared entry; onActivityResult calls it before applying any
     * accepted dialog result.
     */
    public void saveSettings() {
        TimeAlarmEntry entry = timeEditActivity.timeEntry;
        entry.setTitle(nameEdit.getText().toString());
        entry.setEnabled(enabledSwitch.isChecked());
        // Any checked id other than the bell button, including none, saves ALARM.
        entry.setAlert(alertTypeGroup.getCheckedButtonId() == R.id.buttonBell
                ? TimeAlarmEntry.AlertType.BELL : TimeAlarmEntry.AlertType.ALARM);
        entry.setShowMessage(extraSwitchB.isChecked());
        entry.setPreAlarm(extraSwitchC.isChecked());
        // Any checked id other than the vibration radio, including none, saves REMAINING_TIME.
        entry.setPreAlarmType(alertModeGroup.getCheckedRadioButtonId() == R.id.radioVibration
                ? TimeAlarmEntry.PreAlarmType.VIBRATION : TimeAlarmEntry.PreAlarmType.REMAINING_TIME);
        // Progress is minutes minus one, stored in milliseconds: progress 0 gives 60000 ms (1
        // minute) and progress 9 gives 600000 ms (10 minutes).
        entry.setPreAlarmInterval((durationSeekBar.getProgress() + 1) * 60000);
        entry.setEnableBluetooth(extraSwitchD.isChecked());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int currentValue, boolean isTriggeredByUser) {
        // Uses the same +1 offset as saveSettings, so the label matches the saved interval;
        // progress 4 shows 5 minutes through the plural resource.
        int minutes = currentValue + 1;
        durationText.setText(getResources().getQuantityString(R.plurals.duration_minutes, minutes, minutes));
    }

    /**
     * Only progress changes matter here, so touch start and stop do nothing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


}
