/*
 * Edits one reminder held by the host activity: onActivityCreated looks up and wires the views,
 * refreshViews copies the entry into them, and user actions flow back into the entry. Tapping the
 * date or a time field opens a picker dialog with a request code, and onActivityResult merges the
 * returned value into the entry's start or end time, then refreshes the views. For one-time
 * reminders start and end are full timestamps, and an end not after the start is moved to the next
 * day; for weekly ones they are milliseconds since midnight, and seven toggles record the chosen
 * weekdays. saveInput runs before picker results and range changes are applied: it copies the
 * title and both switches into the entry and sets the end equal to the start when no range is
 * used. A single Calendar instance serves as scratch space for all the date arithmetic here.
 */
package unnamed;

import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.Group;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.ReminderEditActivity;
import hu.selronia.mibandage.ui.dialog.MiBandDatePickerDialogFragment;
import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Handles clicks on its own date and time fields and checked changes from the range switch and
 * weekday toggles, so onClick and onCheckedChanged dispatch on the view id. Each handler reads the
 * reminder from activity.entry when it runs instead of keeping it in a field.
 */
public final class ReminderEditFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Request codes handed to the picker dialogs and matched in onActivityResult to tell a picked
     * date from a picked start or end time.
     */
    static final int CHILD_REQUEST_DATE = 1;
    static final int CHILD_REQUEST_TIME_START = 2;
    static final int CHILD_REQUEST_TIME_END = 3;
    /**
     * Taken from the arguments; -1 marks a new entry, which makes onStart focus the title and open
     * the keyboard.
     */
    public long entryId;
    /**
     * Taken from the arguments, ONCE by default; decides whether the date field or the weekday
     * toggles are shown and how picked times are merged into the entry.
     */
    public TimeReminderEntry.ReminderType repeatType;
    public ReminderEditActivity activity;
    /**
     * Shared scratch calendar. Most uses first load a time from the entry; the weekday code only
     * moves its day of week, so its stored date means nothing between calls.
     */
    public Calendar calendar;
    /**
     * Looked up in the activity's layout, not in this fragment's view.
     */
    public TextInputEditText titleEdit;

    public TextInputLayout dateLayout;
    public TextInputEditText dateEdit;
    /**
     * Seven weekday buttons in on-screen order; which weekday each one shows depends on the
     * locale's first day of the week.
     */
    public ToggleButton weekdayToggle1, weekdayToggle2, weekdayToggle3, weekdayToggle4,
            weekdayToggle5, weekdayToggle6, weekdayToggle7;

    public TextInputLayout startLayout;
    public TextInputEditText startTimeEdit;
    public MaterialTextView timeLabel;
    public TextInputLayout endLayout;
    public TextInputEditText endTimeEdit;

    /**
     * Checked means a start-to-end range (CUSTOM), unchecked a single time (NONE).
     */
    public SwitchMaterial customSwitch;
    /**
     * Mirrors the entry's notification flag.
     */
    public SwitchMaterial optionSwitch;

    /**
     * Follows the device's 12- or 24-hour setting and formats the start and end texts.
     */
    public java.text.DateFormat timeFormat;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both picker helpers receive the saved state and the activity's fragment manager, the
        // same manager onClick uses to show the pickers.
        MiBandDatePickerDialogFragment.reattachObserver(savedInstanceState, getActivity().getSupportFragmentManager());
        MiBandTimePickerDialogFragment.reattachObserver(savedInstanceState, requireActivity().getSupportFragmentManager());

        MiBandSessionState.getBondedDevice(getSharedPrefs());

        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        calendar = GregorianCalendar.getInstance();

        // Assumes the host is a ReminderEditActivity; its entry field is the reminder that every
        // handler reads and writes.
        activity = (ReminderEditActivity)getActivity();

        titleEdit = activity.findViewById(R.id.entry_title);

        customSwitch = getView().findViewById(R.id.reminder_input_switch);

        Group weekdayControlGroup = getView().findViewById(R.id.reminder_input_group_weekday);
        weekdayToggle1 = getView().findViewById(R.id.reminder_input_toggle_weekday_1);
        // Each tag is a Calendar day constant equal to the toggle's position, SUNDAY being 1 and
        // SATURDAY 7. onCheckedChanged uses it as an offset from the first day of the week, not as
        // the day itself.
        weekdayToggle1.setTag(Calendar.SUNDAY);
        weekdayToggle2 = getView().findViewById(R.id.reminder_input_toggle_weekday_2);
        weekdayToggle2.setTag(Calendar.MONDAY);
        weekdayToggle3 = getView().findViewById(R.id.reminder_input_toggle_weekday_3);
        weekdayToggle3.setTag(Calendar.TUESDAY);
        weekdayToggle4 = getView().findViewById(R.id.reminder_input_toggle_weekday_4);
        weekdayToggle4.setTag(Calendar.WEDNESDAY);
        weekdayToggle5 = getView().findViewById(R.id.reminder_input_toggle_weekday_5);
        weekdayToggle5.setTag(Calendar.THURSDAY);
        weekdayToggle6 = getView().findViewById(R.id.reminder_input_toggle_weekday_6);
        weekdayToggle6.setTag(Calendar.FRIDAY);
        weekdayToggle7 = getView().findViewById(R.id.reminder_input_toggle_weekday_7);
        weekdayToggle7.setTag(Calendar.SATURDAY);

        dateLayout = getView().findViewById(R.id.reminder_input_layout_date);
        dateEdit = getView().findViewById(R.id.reminder_input_edit_date);

        // Only ONCE and WEEKLY are handled. For ONCE only the date field gets a click listener, so
        // the hidden weekday toggles receive no background here.
        switch (repeatType) {
            case ONCE:
                // One-time reminders pick a calendar date instead of weekdays.
                weekdayControlGroup.setVisibility(View.GONE);
                dateLayout.setVisibility(View.VISIBLE);

                dateEdit.setOnClickListener(this);

                break;

            case WEEKLY:
                dateLayout.setVisibility(View.GONE);
                weekdayControlGroup.setVisibility(View.VISIBLE);

                // Each toggle gets the background returned by its own UiUtils call.
                weekdayToggle1.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
                weekdayToggle2.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
                weekdayToggle3.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
                weekdayToggle4.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
                weekdayToggle5.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
                weekdayToggle6.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
                weekdayToggle7.setBackgroundDrawable(UiUtils.getToggleBackground(getContext()));
                break;
        }

        startLayout = getView().findViewById(R.id.reminder_input_layout_time_start);
        startTimeEdit = getView().findViewById(R.id.reminder_input_edit_time_start);
        // The start and end fields open time pickers through onClick.
        startTimeEdit.setOnClickListener(this);

        timeLabel = getView().findViewById(R.id.reminder_input_label_time);

        endLayout = getView().findViewById(R.id.reminder_input_layout_time_end);
        endTimeEdit = getView().findViewById(R.id.reminder_input_edit_time_end);
        endTimeEdit.setOnClickListener(this);

        optionSwitch = getView().findViewById(R.id.reminder_input_option);

        // Runs last because it touches every field assigned above. true makes it label the weekday
        // toggles and schedule the restore of title, switches and listeners.
        refreshViews(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves both the entry and the views unchanged.
        if (resultCode == Activity.RESULT_CANCELED)
            return;

        // Copies the widget values into the entry first, so the typed title and switch states are
        // kept, and a NONE entry already has its end equal to its start before the picked value is
        // applied.
        saveInput();

        TimeReminderEntry entry = activity.entry;
        Bundle extras;
        Calendar tempCal;
        long millis;
        int h, m;
        switch (requestCode) {
            case CHILD_REQUEST_DATE:
                extras = data.getExtras();

                // The date picker returns a timestamp; only its year, month and day are used.
                millis = extras.getLong("hu.selronia.mibandage.extra.RESULT_DATE_PICKER_VALUE");

                tempCal = new GregorianCalendar();
                tempCal.setTimeInMillis(millis);

                // Starts from the current start so its hour and minute survive; only the date is
                // replaced, and seconds and milliseconds are zeroed. Example: a start at 09:15:40
                // on day D with day P picked becomes 09:15:00.000 on day P.
                calendar.setTimeInMillis(entry.getTimeStart());

                calendar.set(Calendar.YEAR, tempCal.get(Calendar.YEAR));
                calendar.set(Calendar.MONTH, tempCal.get(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, tempCal.get(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
                calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

                entry.setTimeStart(calendar.getTimeInMillis());

                // Adjust end time based on start time
                if (entry.getRepeat() == TimeReminderEntry.RepeatMode.CUSTOM) {
                    tempCal = GregorianCalendar.getInstance();
                    tempCal.setTimeInMillis(entry.getTimeEnd());

                    // Puts the old end's hour and minute on the new start's day, so the end keeps
                    // its clock time while following the new date.
                    calendar.set(Calendar.HOUR_OF_DAY, tempCal.get(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, tempCal.get(Calendar.MINUTE));

                    // Check if end time will be before or after start time
                    if (entry.getTimeStart() >= calendar.getTimeInMillis())
                        // End time is before start time: must be the next day
                        calendar.add(Calendar.DAY_OF_MONTH, 1);

                    // Example: a start at 22:00 and an old end at 06:00 give 06:00 on the same
                    // day, which is not after 22:00, so the end moves to 06:00 the next day. An
                    // end equal to the start also moves a full day ahead.
                    entry.setTimeEnd(calendar.getTimeInMillis());
                } else
                    entry.setTimeEnd(entry.getTimeStart());

                // false refreshes only texts, hints and visibility; toggle states and listeners
                // are left alone.
                refreshViews(false);

                break;

            case CHILD_REQUEST_TIME_START:
                // Branches on the fragment's repeatType, while onClick chose the picker's starting
                // value from entry.getType().
                switch (repeatType) {
                    case ONCE:
                        millis = data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE");

                        // The picker result is milliseconds since midnight. Example: 45,000,000
                        // gives h = 12 and m = (45,000,000 − 43,200,000) / 60,000 = 30, that is
                        // 12:30; any seconds in the value are dropped.
                        h = (int)(millis / 3600000);
                        m = (int)((millis - (h * 3600000)) / 60000);

                        // Keeps the start's date and replaces only its clock time, with seconds
                        // and milliseconds zeroed.
                        calendar.setTimeInMillis(entry.getTimeStart());

                        calendar.set(Calendar.HOUR_OF_DAY, h);
                        calendar.set(Calendar.MINUTE, m);
                        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
                        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

                        entry.setTimeStart(calendar.getTimeInMillis());

                        // Adjust end time based on start time
                        if (entry.getRepeat() == TimeReminderEntry.RepeatMode.CUSTOM) {
                            // Same rule as after a date pick: the end keeps its clock time on the
                            // start's day, or on the next day if that would not be after the new
                            // start.
                            tempCal = GregorianCalendar.getInstance();
                            tempCal.setTimeInMillis(entry.getTimeEnd());

                            calendar.set(Calendar.HOUR_OF_DAY, tempCal.get(Calendar.HOUR_OF_DAY));
                            calendar.set(Calendar.MINUTE, tempCal.get(Calendar.MINUTE));

                            // Check if end time will be before or after start time
                            if (entry.getTimeStart() >= calendar.getTimeInMillis())
                                // End time is before start time: must be the next day
                                calendar.add(Calendar.DAY_OF_MONTH, 1);

                            entry.setTimeEnd(calendar.getTimeInMillis());
                        } else
                            entry.setTimeEnd(entry.getTimeStart());

                        break;

                    case WEEKLY:
                        // For weekly reminders, start and end hold the picker's raw time-of-day
                        // value, not a timestamp, and are never adjusted against each other.
                        // refreshViews passes them through UiUtils.toDate before formatting.
                        entry.setTimeStart(data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE"));

                        break;
                }

                // Same partial refresh as after a date pick.
                refreshViews(false);

                break;

            case CHILD_REQUEST_TIME_END:
                switch (repeatType) {
                    case ONCE:
                        millis = data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE");

                        h = (int)(millis / 3600000);
                        m = (int)((millis - (h * 3600000)) / 60000);

                        // The end is rebuilt on the start's date, not on the old end's, so an end
                        // that was moved to the next day earlier is recomputed from scratch.
                        calendar.setTimeInMillis(entry.getTimeStart());

                        calendar.set(Calendar.HOUR_OF_DAY, h);
                        calendar.set(Calendar.MINUTE, m);
                        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
                        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

                        // Start time must be before end time - otherwise, assume it's the next day
                        if (entry.getTimeStart() >= calendar.getTimeInMillis())
                            calendar.add(Calendar.DAY_OF_MONTH, 1);

                        entry.setTimeEnd(calendar.getTimeInMillis());

                        break;

                    case WEEKLY:
                        // Stored as raw milliseconds since midnight, in the same form as the
                        // weekly start.
                        entry.setTimeEnd(data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE"));

                        break;
                }

                // Redraws the end text from the updated entry.
                refreshViews(false);

                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean state) {
        // This listener is attached only by the runnable that refreshViews(true) posts, so the
        // initial setChecked calls made while filling the toggles never reach it.
        TimeReminderEntry entry = activity.entry;

        switch (button.getId()) {
            case R.id.reminder_input_toggle_weekday_1:
            case R.id.reminder_input_toggle_weekday_2:
            case R.id.reminder_input_toggle_weekday_3:
            case R.id.reminder_input_toggle_weekday_4:
            case R.id.reminder_input_toggle_weekday_5:
            case R.id.reminder_input_toggle_weekday_6:
            case R.id.reminder_input_toggle_weekday_7:
                // The tag is the button's position, 1 to 7. The calendar moves to the first day of
                // the week and then forward by position − 1, landing on the day that refreshViews
                // labelled on that button. Example: with Monday first, button 1 maps to Monday and
                // button 7 to Sunday; with Sunday first, the tag equals the day.
                int day = (int)button.getTag();

                int firstDay = calendar.getFirstDayOfWeek();

                calendar.set(Calendar.DAY_OF_WEEK, firstDay);
                calendar.add(Calendar.DAY_OF_WEEK, day - 1); // Adjust to clicked button

                // Adding to DAY_OF_WEEK moves the date by whole days, so reading the field back
                // gives the weekday modulo seven, whichever day comes first.
                switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.SUNDAY:
                        entry.setDaySunday(state);
                        break;

                    case Calendar.MONDAY:
                        entry.setDayMonday(state);
                        break;

                    case Calendar.TUESDAY:
                        entry.setDayTuesday(state);
                        break;

                    case Calendar.WEDNESDAY:
                        entry.setDayWednesday(state);
                        break;

                    case Calendar.THURSDAY:
                        entry.setDayThursday(state);
                        break;

                    case Calendar.FRIDAY:
                        entry.setDayFriday(state);
                        break;

                    case Calendar.SATURDAY:
                        entry.setDaySaturday(state);
                        break;
                }

                break;

            case R.id.reminder_input_switch:
                // saveInput already reads the new switch state, so turning the range off sets the
                // end equal to the start there; the next line sets the same repeat mode again.
                saveInput();
                entry.setRepeat(customSwitch.isChecked() ? TimeReminderEntry.RepeatMode.CUSTOM : TimeReminderEntry.RepeatMode.NONE);

                // Transform views according to repetition mode
                refreshViews(false);

                break;
        }
    }

    @Override
    public void onClick(View view) {
        ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getView().getWindowToken(), 0);

        TimeReminderEntry entry = activity.entry;
        long millis;
        int h, m;
        switch (view.getId()) {
            case R.id.reminder_input_edit_date:
                // The date range is unbounded, the initial selection is the current start time,
                // and the field's hint text is passed along with the request.
                MiBandDatePickerDialogFragment.showDatePicker(
                        requireActivity().getSupportFragmentManager(), this, CHILD_REQUEST_DATE, null,
                        dateEdit.getHint().toString(), Long.MIN_VALUE, Long.MAX_VALUE, entry.getTimeStart(), Boolean.TRUE);

                break;

            case R.id.reminder_input_edit_time_start:
                // Passed as 0 if the entry's type is neither ONCE nor WEEKLY.
                millis = 0;
                switch (entry.getType()) {
                    case ONCE:
                        // The start timestamp is reduced to milliseconds since midnight, the same
                        // form the picker returns. Example: 07:45 gives 7 × 3,600,000 + 45 ×
                        // 60,000 = 27,900,000.
                        calendar.setTimeInMillis(entry.getTimeStart());

                        h = calendar.get(Calendar.HOUR_OF_DAY);
                        m = calendar.get(Calendar.MINUTE);

                        millis = (h * 3600000) + (m * 60000);

                        break;

                    case WEEKLY:
                        // Weekly entries already store milliseconds since midnight.
                        millis = entry.getTimeStart();
                        break;
                }

                MiBandTimePickerDialogFragment.showTimePickerWithoutId(
                        requireActivity().getSupportFragmentManager(), this, CHILD_REQUEST_TIME_START,
                        startTimeEdit.getHint().toString(), millis);

                break;

            case R.id.reminder_input_edit_time_end:
                millis = 0;
                switch (entry.getType()) {
                    case ONCE:
                        // Same conversion from the end timestamp; an end on the next day still
                        // yields only its clock time.
                        calendar.setTimeInMillis(entry.getTimeEnd());

                        h = calendar.get(Calendar.HOUR_OF_DAY);
                        m = calendar.get(Calendar.MINUTE);

                        millis = (h * 3600000) + (m * 60000);

                        break;

                    case WEEKLY:
                        millis = entry.getTimeEnd();
                        break;
                }

                MiBandTimePickerDialogFragment.showTimePickerWithoutId(
                        requireActivity().getSupportFragmentManager(), this, CHILD_REQUEST_TIME_END,
                        endTimeEdit.getHint().toString(), millis);

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // valueOf throws IllegalArgumentException for a name that is not a ReminderType
            // constant; a missing argument falls back to ONCE.
            String reminderTypeText = getArguments().getString("hu.selronia.mibandage.extra.ARGUMENT_TYPE");
            repeatType = reminderTypeText != null ? TimeReminderEntry.ReminderType.valueOf(reminderTypeText) : TimeReminderEntry.ReminderType.ONCE;

            // Falls back to -1, the new-entry marker, both when the key is absent and when there
            // are no arguments.
            entryId = getArguments().getLong("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", -1L);
        } else {
            entryId = -1;
            repeatType = TimeReminderEntry.ReminderType.ONCE;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated views are looked up later, in onActivityCreated, through getView().
        return inflater.inflate(R.layout.fragment_reminder_input, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the view references and detaches the listeners this fragment registered, so the
        // views no longer point back to it.
        titleEdit = null;

        dateEdit = null;
        // Each null check skips the detach for a toggle that was never assigned or was already
        // cleared.
        if (weekdayToggle1 != null) {
            weekdayToggle1.setOnCheckedChangeListener(null);
            weekdayToggle1 = null;
        }
        if (weekdayToggle2 != null) {
            weekdayToggle2.setOnCheckedChangeListener(null);
            weekdayToggle2 = null;
        }
        if (weekdayToggle3 != null) {
            weekdayToggle3.setOnCheckedChangeListener(null);
            weekdayToggle3 = null;
        }
        if (weekdayToggle4 != null) {
            weekdayToggle4.setOnCheckedChangeListener(null);
            weekdayToggle4 = null;
        }
        if (weekdayToggle5 != null) {
            weekdayToggle5.setOnCheckedChangeListener(null);
            weekdayToggle5 = null;
        }
        if (weekdayToggle6 != null) {
            weekdayToggle6.setOnCheckedChangeListener(null);
            weekdayToggle6 = null;
        }
        if (weekdayToggle7 != null) {
            weekdayToggle7.setOnCheckedChangeListener(null);
            weekdayToggle7 = null;
        }

        startLayout = null;
        if (startTimeEdit != null) {
            startTimeEdit.setOnClickListener(null);
            startTimeEdit = null;
        }
        timeLabel = null;
        endLayout = null;
        if (endTimeEdit != null) {
            endTimeEdit.setOnClickListener(null);
            endTimeEdit = null;
        }

        if (customSwitch != null) {
            customSwitch.setOnCheckedChangeListener(null);
            customSwitch = null;
        }

        if (optionSwitch != null) {
            optionSwitch.setOnCheckedChangeListener(null);
            optionSwitch = null;
        }

        // Cleared last; saveInput, refreshViews and every handler read the entry through this
        // field.
        timeFormat = null;
        activity = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Automatic focus is given only to a new entry.
        if (entryId == -1) {
            // New entry: focus the title and show the keyboard
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // onDestroy may clear titleEdit before the delay ends, and the runnable then
                    // does nothing.
                    if (titleEdit == null)
                        return;

                    // The keyboard is requested only if the title actually took focus.
                    if (titleEdit.requestFocus()) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(titleEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 200);
        }
    }

    /**
     * Reads the title field and both switches, so it needs onActivityCreated to have assigned
     * them. Called before picker results and range changes so that later code works on current
     * input.
     */
    public void saveInput() {
        TimeReminderEntry entry = activity.entry;

        entry.setTitle(titleEdit.getText().toString());
        entry.setRepeat(customSwitch.isChecked() ? TimeReminderEntry.RepeatMode.CUSTOM : TimeReminderEntry.RepeatMode.NONE);
        entry.setNotification(optionSwitch.isChecked());

        // Without a custom range the end time equals the start time
        if (entry.getRepeat() == TimeReminderEntry.RepeatMode.NONE)
            entry.setTimeEnd(entry.getTimeStart());
    }

    /**
     * true is passed only from onActivityCreated and adds the one-time toggle labelling plus the
     * delayed restore of title, switches and listeners; false refreshes only hints, visibility and
     * texts.
     */
    public void refreshViews(boolean activityCreated) {
        TimeReminderEntry entry = activity.entry;

        // Set time input properties based on repeat mode
        switch (entry.getRepeat()) {
            // A single centred time field; the time label and the end field are hidden.
            case NONE:
                startLayout.setHint(getString(R.string.a11_reminderinput_time));
                startTimeEdit.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                startTimeEdit.setText(startTimeEdit.getText());

                timeLabel.setVisibility(View.GONE);
                endLayout.setVisibility(View.GONE);

                break;

            case CUSTOM:
                // Start and end shown side by side, with the start text aligned to its end.
                startLayout.setHint(getString(R.string.a11_reminderinput_timestart));
                startTimeEdit.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                startTimeEdit.setText(startTimeEdit.getText());

                timeLabel.setVisibility(View.VISIBLE);
                endLayout.setVisibility(View.VISIBLE);

                break;
        }

        // Update date, time and weekday texts based on reminder type
        switch (entry.getType()) {
            case ONCE:
                // The date, shown with its weekday, and both times are formatted straight from the
                // stored timestamps.
                dateEdit.setText(DateUtils.formatDateTime(getContext(), entry.getTimeStart(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE));

                startTimeEdit.setText(timeFormat.format(entry.getTimeStart()));
                endTimeEdit.setText(timeFormat.format(entry.getTimeEnd()));
                break;

            case WEEKLY:
                // Weekly times are milliseconds since midnight, so UiUtils.toDate turns them into
                // a Date before formatting.
                startTimeEdit.setText(timeFormat.format(UiUtils.toDate(entry.getTimeStart())));
                endTimeEdit.setText(timeFormat.format(UiUtils.toDate(entry.getTimeEnd())));

                // Labels and states are set only on the first refresh; later refreshes leave the
                // toggles as the user set them.
                if (activityCreated) {
                    int firstDay = calendar.getFirstDayOfWeek();

                    // Initialize calendar to the first day of the week
                    calendar.set(Calendar.DAY_OF_WEEK, firstDay);
                    // Also moves the calendar's hour to its minimum, which is 0.
                    calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));

                    // One pass per weekday button
                    for (int i1 = 1; i1 <= 7; i1++) {
                        boolean toggled = false;
                        // The calendar's current weekday selects which of the entry's day flags
                        // decides this toggle's state.
                        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                            case Calendar.SUNDAY:
                                toggled = entry.isDaySunday();
                                break;

                            case Calendar.MONDAY:
                                toggled = entry.isDayMonday();
                                break;

                            case Calendar.TUESDAY:
                                toggled = entry.isDayTuesday();
                                break;

                            case Calendar.WEDNESDAY:
                                toggled = entry.isDayWednesday();
                                break;

                            case Calendar.THURSDAY:
                                toggled = entry.isDayThursday();
                                break;

                            case Calendar.FRIDAY:
                                toggled = entry.isDayFriday();
                                break;

                            case Calendar.SATURDAY:
                                toggled = entry.isDaySaturday();
                                break;
                        }

                        // The label is the short day name UiUtils gives for the calendar's current
                        // day.
                        String text = UiUtils.getShortDayName(calendar);

                        // The case labels are Calendar constants used only as the numbers 1 to 7,
                        // so pass i1 always fills toggle i1, whatever weekday it holds. Example:
                        // with Monday first, pass 1 reads the Monday flag and puts Monday's short
                        // name on toggle 1.
                        switch (i1) {
                            case Calendar.SUNDAY:
                                weekdayToggle1.setText(text);
                                weekdayToggle1.setTextOn(text);
                                weekdayToggle1.setTextOff(text);
                                weekdayToggle1.setChecked(toggled);
                                // Each toggle gets its own state list animator loaded from
                                // resources.
                                weekdayToggle1.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.state_list_broken));
                                break;

                            case Calendar.MONDAY:
                                weekdayToggle2.setText(text);
                                weekdayToggle2.setTextOn(text);
                                weekdayToggle2.setTextOff(text);
                                weekdayToggle2.setChecked(toggled);
                                weekdayToggle2.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.state_list_broken));
                                break;

                            case Calendar.TUESDAY:
                                weekdayToggle3.setText(text);
                                weekdayToggle3.setTextOn(text);
                                weekdayToggle3.setTextOff(text);
                                weekdayToggle3.setChecked(toggled);
                                weekdayToggle3.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.state_list_broken));
                                break;

                            case Calendar.WEDNESDAY:
                                weekdayToggle4.setText(text);
                                weekdayToggle4.setTextOn(text);
                                weekdayToggle4.setTextOff(text);
                                weekdayToggle4.setChecked(toggled);
                                weekdayToggle4.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.state_list_broken));
                                break;

                            case Calendar.THURSDAY:
                                weekdayToggle5.setText(text);
                                weekdayToggle5.setTextOn(text);
                                weekdayToggle5.setTextOff(text);
                                weekdayToggle5.setChecked(toggled);
                                weekdayToggle5.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.state_list_broken));
                                break;

                            case Calendar.FRIDAY:
                                weekdayToggle6.setText(text);
                                weekdayToggle6.setTextOn(text);
                                weekdayToggle6.setTextOff(text);
                                weekdayToggle6.setChecked(toggled);
                                weekdayToggle6.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.state_list_broken));
                                break;

                            case Calendar.SATURDAY:
                                weekdayToggle7.setText(text);
                                weekdayToggle7.setTextOn(text);
                                weekdayToggle7.setTextOff(text);
                                weekdayToggle7.setChecked(toggled);
                                weekdayToggle7.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.state_list_broken));
                                break;
                        }

                        // Advances to the next weekday for the next pass; after seven passes the
                        // calendar sits one week past its start.
                        calendar.add(Calendar.DAY_OF_WEEK, 1);
                    }
                }

                break;
        }

        if (activityCreated) {
            // Restore values and listeners after a short animation delay
            int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
            titleEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Values are set before the listeners are attached, so these setChecked calls
                    // do not run saveInput or a refresh through onCheckedChanged.
                    titleEdit.setText(entry.getTitle());
                    customSwitch.setChecked(entry.getRepeat() == TimeReminderEntry.RepeatMode.CUSTOM);
                    optionSwitch.setChecked(entry.isNotification());

                    customSwitch.setOnCheckedChangeListener(ReminderEditFragment.this);

                    // Weekday listeners are attached only for weekly entries, the only type whose
                    // toggles are shown.
                    if (entry.getType() == TimeReminderEntry.ReminderType.WEEKLY) {
                        weekdayToggle1.setOnCheckedChangeListener(ReminderEditFragment.this);
                        weekdayToggle2.setOnCheckedChangeListener(ReminderEditFragment.this);
                        weekdayToggle3.setOnCheckedChangeListener(ReminderEditFragment.this);
                        weekdayToggle4.setOnCheckedChangeListener(ReminderEditFragment.this);
                        weekdayToggle5.setOnCheckedChangeListener(ReminderEditFragment.this);
                        weekdayToggle6.setOnCheckedChangeListener(ReminderEditFragment.this);
                        weekdayToggle7.setOnCheckedChangeListener(ReminderEditFragment.this);
                    }
                }
            }, duration);
        }
    }
}
