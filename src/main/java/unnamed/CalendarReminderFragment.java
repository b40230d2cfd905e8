/*
 * Shows and edits a screen of calendar reminder settings: a vibration pattern picker, a calendar
 * sync switch, an auto-sync box, an event counter, an all-day start time and a notify-before
 * choice. onActivityCreated reads the stored settings into the inputs and hides the sections the
 * bonded device does not support. Clicks open picker dialogs tagged with request codes 1, 3, 4 and
 * 5, and their results come back through onActivityResult, which saves them. When calendar sync is
 * on, a CursorLoader queries the system calendar provider and CalendarCallbacks builds one chip
 * group per account. Each chip's checked state is stored as a row in the time_calendar table.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.sqlite.db.SupportSQLiteDatabase;

import hu.selronia.mibandage.R;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.MultimapBuilder;

import hu.selronia.mibandage.UIBroadcastReceiver;
import hu.selronia.mibandage.ui.ReminderActivity;
import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.List;
import java.util.Set;

/**
 * Shared by both dialog click paths and the band dialog: lastClickTime is a time until which
 * repeated opens are ignored. Every view field is cleared in onDestroy.
 */
public final class CalendarReminderFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Index into bluetoothLabels shown when no custom reminder vibration is stored; index 1 is
     * shown otherwise.
     */
    public static final int DEFAULT_INDEX = 0;
    public FloatingActionButton fab;
    public TextInputEditText bluetoothInput;
    public String[] bluetoothLabels;
    public SwitchMaterial calendarSwitch;
    public MaterialCheckBox autoSyncCheckBox;
    public TextInputEditText counterInput;
    public DateFormat timeFormat;
    public TextInputEditText allDayTimeInput;
    public TextInputEditText notifBeforeInput;
    public int[] notifBeforeValues;
    public String[] notifBeforeLabels;
    /**
     * Epoch millis before which picker-opening clicks are dropped; 0 lets the first click through.
     */
    public long lastClickTime = 0L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(2131493026, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before any input is wired, passing the saved state and the activity's fragment
        // manager to the time picker helper.
        MiBandTimePickerDialogFragment.reattachObserver(savedInstanceState, requireActivity().getSupportFragmentManager());

        ReminderActivity activity = (ReminderActivity) getActivity();
        // The bonded device's feature flags decide which sections are shown below.
        DeviceModel deviceModel = MiBandSessionState.getBondedDevice(getSharedPrefs());

        fab = activity.findViewById(R.id.fab_add_item);

        if (deviceModel.isSupportCustomVibration()) {
            bluetoothInput = getView().findViewById(R.id.selectBluetoothEditText);
            bluetoothInput.setOnClickListener(this);
            bluetoothLabels = getResources().getStringArray(R.array.reminder_vibration_labels);
            // Only whether a custom vibration is stored matters here: null shows label 0, anything
            // else label 1.
            bluetoothInput.setText(getSettings().getCustomVibrationReminder() == null ? bluetoothLabels[DEFAULT_INDEX] : bluetoothLabels[1]);
        } else {
            // Without custom vibration support the whole selector layout is hidden, and
            // bluetoothInput and bluetoothLabels stay null.
            getView().findViewById(R.id.selectBluetoothLayout).setVisibility(View.GONE);
        }

        if (deviceModel.isSupportReminder() || deviceModel.isSupportMenuReminderEditable()) {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                // Stored as false when calendar permission is missing, so the switch below starts
                // unchecked even if sync was enabled earlier.
                getSettings().setBoolean("pref_time_calendar", false);
            }

            calendarSwitch = getView().findViewById(R.id.calendarSwitch);
            calendarSwitch.setChecked(getSettings().getTimeCalendar());
            calendarSwitch.setOnCheckedChangeListener(this);

            autoSyncCheckBox = getView().findViewById(R.id.autoSyncCheckBox);
            autoSyncCheckBox.setChecked(getSettings().getTimeCalendarAutoSync());
            autoSyncCheckBox.setOnCheckedChangeListener(this);

            counterInput = getView().findViewById(R.id.counterInput);
            counterInput.setText(String.valueOf(getSettings().getTimeCalendarCounter()));
            counterInput.setOnClickListener(this);

            // Follows the user's system 12/24-hour preference, and is reused by onActivityResult
            // when a new time is picked.
            timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            allDayTimeInput = getView().findViewById(R.id.allDayTimeInput);
            allDayTimeInput.setText(
                timeFormat.format(UiUtils.toDate(getSettings().getTimeCalendarAllDayTimeStart()))
            );
            allDayTimeInput.setOnClickListener(this);

            notifBeforeInput = getView().findViewById(R.id.notifBeforeInput);
            notifBeforeInput.setOnClickListener(this);
            // notifBeforeLabels and notifBeforeValues are parallel arrays: the label at index i
            // names the value at index i.
            notifBeforeLabels = getResources().getStringArray(2130903084);
            notifBeforeValues = getResources().getIntArray(2130903085);
            long selectedValue = getSettings().getTimeCalendarNotifBeforeTime();
            // Linear search for the stored value. For example, if it equals notifBeforeValues[2],
            // notifBeforeLabels[2] is shown. If no value matches, the input keeps its layout text.
            for(int i = 0, len = notifBeforeValues.length; i < len; i++) {
                if (notifBeforeValues[i] == selectedValue) {
                    notifBeforeInput.setText(notifBeforeLabels[i]);
                    break;
                }
            }

            // Gives the same visibility as onCheckedChanged does for the switch. The calendar list
            // is loaded only while sync is on.
            if (calendarSwitch.isChecked()) {
                autoSyncCheckBox.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.calendarsText).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.calendarSettings).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.calendarList).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.calendarCounterLayout).setVisibility(View.VISIBLE);
                loadCalendars();
            } else {
                getView().findViewById(R.id.calendarList).setVisibility(View.GONE);
                getView().findViewById(R.id.calendarSettings).setVisibility(View.GONE);
                getView().findViewById(R.id.calendarsText).setVisibility(View.GONE);
                getView().findViewById(R.id.calendarCounterLayout).setVisibility(View.GONE);
                autoSyncCheckBox.setVisibility(View.GONE);
            }
        } else {
            getView().findViewById(R.id.calendarLayout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning early on cancel means no case below reads data, which may be absent for a
        // cancelled picker.
        if (resultCode == Activity.RESULT_CANCELED) return;
        switch (requestCode) {
            // band selection dialog
            case 1: {
                // The band dialog's choice is read back from settings rather than from data, using
                // the same null check as onActivityCreated.
                bluetoothInput.setText(getSettings().getCustomVibrationReminder() == null ? bluetoothLabels[DEFAULT_INDEX] : bluetoothLabels[1]);
                break;
            }
            // all-day start time picker
            case 4: {
                // The picked time arrives as millis in the extras. It is stored first and then
                // formatted with timeFormat for display.
                long millis = data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE");
                getSettings().setLong("pref_time_calendar_all_day_time_start", millis);
                allDayTimeInput.setText(timeFormat.format(UiUtils.toDate(millis)));
                break;
            }
            // counter picker
            case 3: {
                String counter = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                // The counter picker offers 1 to 10. Values 1 to 3 are always saved; 4 to 10 are
                // saved only when both premium flags are true, otherwise a snackbar is shown and
                // the old value is kept.
                int c = Integer.parseInt(counter);
                if (c <= 3 || (MainActivity2.premium && getSettings().isPremium())) {
                    getSettings().setInt("pref_time_calendar_counter", c);
                    counterInput.setText(counter);
                } else {
                    Snackbar.make(getView(), 2131820870, Snackbar.LENGTH_LONG).show();
                }
                break;
            }
            // notify-before list picker
            case 5: {
                // Any change to notify-before needs both premium flags. Without them nothing is
                // stored and the label stays as it was.
                if (MainActivity2.premium && getSettings().isPremium()) {
                    String notifBeforeTimeValue = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                    int beforeValue = Integer.valueOf(notifBeforeTimeValue);
                    getSettings().setInt("pref_time_calendar_notif_before_time", beforeValue);
                    // Same parallel-array search as in onActivityCreated, run against the newly
                    // stored value.
                    for (int i = 0, len = notifBeforeValues.length; i < len; i++) {
                        if (notifBeforeValues[i] == beforeValue) {
                            notifBeforeInput.setText(notifBeforeLabels[i]);
                            break;
                        }
                    }
                } else {
                    Snackbar.make(getView(), 2131820870, Snackbar.LENGTH_LONG).show();
                }
                break;
            }
            case 103: {
                ((ReminderActivity) getActivity()).onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reacts only to calendar request code 2 with a single granted result. Checking the switch
        // again runs onCheckedChanged, which now has permission, so the setting is saved and the
        // calendar list appears.
        if (requestCode == 2 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SwitchMaterial calendarSwitch = getView().findViewById(R.id.calendarSwitch);
            calendarSwitch.setChecked(true);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu below would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean toggled)
    {
        switch (compoundButton.getId())
        {
            case R.id.autoSyncCheckBox: {
                if (toggled) {
                    // Turning auto-sync on needs both MainActivity2.premium and the stored premium
                    // setting. Otherwise the box is unchecked again and false is stored, so the
                    // setting never stays true without them.
                    if (!(MainActivity2.premium && getSettings().isPremium())) {
                        Snackbar.make(getView(), 2131820870, Snackbar.LENGTH_LONG).show();

                        getSettings().setBoolean("pref_time_calendar_auto_sync", false);
                        autoSyncCheckBox.setChecked(false);

                        return;
                    }
                }
                getSettings().setBoolean("pref_time_calendar_auto_sync", toggled);
                break;
            }
            case R.id.calendarSwitch: {
                // Without calendar permission the switch is forced off and false stored before
                // permission is asked with request code 2. The answer comes back through
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    compoundButton.setChecked(false);
                    getSettings().setBoolean("pref_time_calendar", false);
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR)) {
                        requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 2);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 2);
                    }
                    break;
                }
                getSettings().setBoolean("pref_time_calendar", toggled);
                // Turning the switch on shows the calendar section and reloads the list from the
                // provider.
                if (toggled) {
                    autoSyncCheckBox.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.calendarsText).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.calendarSettings).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.calendarList).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.calendarCounterLayout).setVisibility(View.VISIBLE);
                    loadCalendars();
                } else {
                    getView().findViewById(R.id.calendarList).setVisibility(View.GONE);
                    getView().findViewById(R.id.calendarSettings).setVisibility(View.GONE);
                    getView().findViewById(R.id.calendarsText).setVisibility(View.GONE);
                    getView().findViewById(R.id.calendarCounterLayout).setVisibility(View.GONE);
                    autoSyncCheckBox.setVisibility(View.GONE);
                    // When sync is turned off while permission is held, the activity's
                    // syncCalendar is called with true.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                        ((ReminderActivity) getActivity()).syncCalendar(true);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ReminderActivity activity = (ReminderActivity) getActivity();
        // The menu is replaced only while the pager shows page 3. setOptionalIconsVisible lets the
        // inflated items show their icons in the overflow menu.
        if(activity.pager.getCurrentItem() == 3) {
            if (menu instanceof MenuBuilder) {
                ((MenuBuilder) menu).setOptionalIconsVisible(true);
            }
            menu.clear();
            inflater.inflate(2131558402, menu);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guards keep the fab and tab layout from being used while the activity is finishing
        // or destroyed, or the fragment is being removed.
        if(fab != null && getActivity() != null
                && !getActivity().isFinishing() && !getActivity().isDestroyed()
                && !isRemoving()) {
            TabLayout tabs = getActivity().findViewById(R.id.tab_layout);
            // Only when tab 3 is selected is the fab hidden and FabRunnable posted after the
            // platform's medium animation time.
            if(tabs.getSelectedTabPosition() == 3) {
                fab.hide();
                fab.postDelayed(new FabRunnable(this),
                    getResources().getInteger(android.R.integer.config_mediumAnimTime));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.allDayTimeInput: {
                // Request code 4 routes the chosen time back to case 4 of onActivityResult. The
                // picker opens on the stored all-day start time.
                MiBandTimePickerDialogFragment.showTimePickerWithoutId(
                    requireActivity().getSupportFragmentManager(),
                    this,
                    4,
                    allDayTimeInput.getHint().toString(),
                    getSettings().getTimeCalendarAllDayTimeStart()
                );
                break;
            }
            case R.id.notifBeforeInput: {
                // If a sheet with this tag is already attached, the click does nothing, so a
                // second sheet is never stacked on top.
                ListPickerSheet listPickerSheet = (ListPickerSheet) getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName());
                if(listPickerSheet == null) {
                    if(!isResumed() || isRemoving() || getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
                        return;
                    long currentTimeMillis = System.currentTimeMillis();
                    // Debounce: a click at 10000 ms sets lastClickTime to 11200, and any click
                    // before 11200 returns here.
                    if (currentTimeMillis < lastClickTime)
                        return;
                    String tempDir = MiBandageUtils.tempDir;
                    // ignore repeated clicks for a short while
                    lastClickTime = currentTimeMillis + 1200L;
                    // The sheet matches items as strings, so the int values and the stored
                    // selection are both turned into strings.
                    String selectedValue = String.valueOf(getSettings().getTimeCalendarNotifBeforeTime());
                    String[] values = new String[notifBeforeValues.length];
                    for (int i = 0; i < notifBeforeValues.length; i++) {
                        values[i] = String.valueOf(notifBeforeValues[i]);
                    }
                    // Request code 5 makes the sheet's result arrive at the notify-before case of
                    // onActivityResult.
                    ListPickerSheet sheet = ListPickerSheet.newInstance(
                            this,
                            5,
                            notifBeforeInput.getHint().toString(),
                            notifBeforeLabels,
                            values,
                            selectedValue
                    );
                    sheet.setTitleImage(2131231308);
                    sheet.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                }
                break;
            }
            case R.id.counterInput: {
                NumberPickerDialogFragment numberPickerDialogFragment = (NumberPickerDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(NumberPickerDialogFragment.class.getSimpleName());
                if(numberPickerDialogFragment == null) {
                    if(!isResumed() || isRemoving() || getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
                        return;
                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis < lastClickTime)
                        return;
                    String tempDir = MiBandageUtils.tempDir;
                    lastClickTime = currentTimeMillis + 1200L;
                    // The picker is limited to 1 to 10, starts at the stored counter and shows
                    // plain integers. Its result arrives as request code 3.
                    NumberPickerDialogFragment dialog =
                            NumberPickerDialogFragment.newInstance(
                                    this,
                                    3,
                                    counterInput.getHint().toString(),
                                    1,
                                    10,
                                    getSettings().getTimeCalendarCounter(),
                                    "%d"
                            );
                    dialog.setTitleImage(2131230991);
                    dialog.show(getActivity().getSupportFragmentManager(), NumberPickerDialogFragment.class.getSimpleName());
                }
                break;
            }
            case R.id.selectBluetoothEditText: {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // With an adapter that is turned off, the user is asked to enable it (request code
                // 100) and no dialog opens. A null adapter skips this check.
                if ((bluetoothAdapter != null) && !bluetoothAdapter.isEnabled()) {
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 100);
                    break;
                }
                // The vibration dialog opens only when a band is connected. Otherwise a snackbar
                // is shown.
                if (UIBroadcastReceiver.isBandConnected(getContext())) {
                    BottomListDialogFragment dialog =
                            (BottomListDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName());
                    if(dialog == null) {
                        if(!isResumed() || isRemoving() || getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
                            return;
                        long currentTimeMillis = System.currentTimeMillis();
                        if (currentTimeMillis < lastClickTime)
                            return;
                        String tempDir = MiBandageUtils.tempDir;
                        lastClickTime = currentTimeMillis + 1200L;
                        // Request code 1 sends the result to case 1 of onActivityResult. The
                        // stored reminder vibration is passed as the current choice.
                        dialog = BottomListDialogFragment.newInstance(this, 1, null,
                            "REMINDER", getSettings().getCustomVibrationReminder());
                        dialog.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                    }
                } else {
                    Snackbar.make(getView(), 2131820856, Snackbar.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are detached and references dropped before super.onDestroy, so no view keeps
        // calling back into the fragment and the fragment holds no views. Each view check for null
        // covers sections never bound on unsupported devices.
        if(fab != null) {
            fab.setOnClickListener(null);
            fab = null;
        }
        bluetoothInput = null;
        bluetoothLabels = null;

        if(calendarSwitch != null) {
            calendarSwitch.setOnCheckedChangeListener(null);
            calendarSwitch = null;
        }

        if(autoSyncCheckBox != null) {
            autoSyncCheckBox.setOnCheckedChangeListener(null);
            autoSyncCheckBox = null;
        }

        if(counterInput != null) {
            counterInput.setOnClickListener(null);
            counterInput = null;
        }

        timeFormat = null;

        if (allDayTimeInput != null) {
            allDayTimeInput.setOnClickListener(null);
            allDayTimeInput = null;
        }

        if(notifBeforeInput != null) {
            notifBeforeInput.setOnClickListener(null);
            notifBeforeInput = null;
        }

        notifBeforeLabels = null;
        notifBeforeValues = null;

        super.onDestroy();
    }

    /**
     * Does nothing without calendar permission. Destroying loader 0 before initLoader forces a new
     * query, because initLoader would otherwise reuse an existing loader with that id and its
     * earlier result.
     */
    public final void loadCalendars() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            loaderManager.destroyLoader(0);
            loaderManager.initLoader(0, null, new CalendarCallbacks(this));
        }
    }

    /**
     * Loader callbacks and chip listener in one. The fragment is held through a WeakReference so a
     * pending load does not keep a destroyed fragment alive.
     */
    public static class CalendarCallbacks implements LoaderManager.LoaderCallbacks, CompoundButton.OnCheckedChangeListener {
        public WeakReference<CalendarReminderFragment> fragmentRef;

        public CalendarCallbacks(CalendarReminderFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Column positions are fixed by this array. onLoadFinished reads columns 0, 1 and 2 by
            // index, so reordering it changes what those reads return.
            String[] projection = new String[]{
                    CalendarContract.Calendars._ID,                           // 0
                    CalendarContract.Calendars.NAME,                          // 1
                    CalendarContract.Calendars.ACCOUNT_NAME,                  // 2
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 3
                    CalendarContract.Calendars.ACCOUNT_TYPE,                  // 4
                    CalendarContract.Calendars.OWNER_ACCOUNT                  // 5
            };
            Uri uri = CalendarContract.Calendars.CONTENT_URI;
            CursorLoader loader =
                    new CursorLoader(
                            fragmentRef.get().getContext()
                    );
            loader.setUri(uri);
            loader.setProjection(projection);
            // Sorting by account then display name sets the order of the account groups and of the
            // chips inside each group.
            loader.setSortOrder(
                    "account_name ASC, " + CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC");
            return loader;
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            Cursor cursor = (Cursor) data;

            // An empty or missing cursor leaves the current list as it is. A cleared fragment
            // reference also stops the update.
            if(cursor == null || cursor.getCount() == 0)
                return;

            if(fragmentRef == null || fragmentRef.get() == null)
                return;

            CalendarReminderFragment fragment = fragmentRef.get();

            // Rewinding to -1 lets the moveToNext loop below start at the first row even if the
            // cursor was already read to the end.
            if(cursor.isAfterLast()) {
                cursor.moveToPosition(-1);
            }

            LinearLayoutCompat layout = fragment.getView().findViewById(R.id.calendarList);
            // The list is rebuilt from scratch on each load, so old groups never pile up.
            layout.removeAllViews();
            // Linked keys keep the accounts in the cursor's sorted order. Each key holds that
            // account's entries in row order.
            ListMultimap<String, CalendarEntry> calendarEntries = MultimapBuilder.linkedHashKeys(8).arrayListValues(2).build();
            while (cursor.moveToNext()) {
                Long id = cursor.getLong(0);
                String displayName = cursor.getString(1);
                String accountName = cursor.getString(2);
                cursor.getString(3);
                calendarEntries.put(accountName, new CalendarEntry(id, displayName));
            }

            try (TimeDatabaseHelper db = new TimeDatabaseHelper(fragment.getContext())) {
                ImmutableMap<Long, CalendarEntry> entries =
                        Maps.uniqueIndex(db.getCalendars(), CalendarIdFunction.INSTANCE);
                // An empty table means nothing has been saved yet. In that case every chip starts
                // checked and each account's entries are inserted as they are drawn.
                boolean firstTime = entries.isEmpty();
                final int textMargin = fragment.getResources().getDimensionPixelSize(2131165581);
                final int chipsMargin = fragment.getResources().getDimensionPixelSize(2131165580);
                // For each account, a heading text view and a chip group are added. The margins
                // are set after addView, because only then does the view have LinearLayoutCompat
                // layout params to cast.
                for (String key : calendarEntries.keySet()) {
                    MaterialTextView textView = new MaterialTextView(new ContextThemeWrapper(fragment.getContext(), 2131886155), null);
                    textView.setId(View.generateViewId());
                    textView.setText(key);
                    layout.addView(textView);
                    LinearLayoutCompat.LayoutParams layoutParams = (LinearLayoutCompat.LayoutParams) textView.getLayoutParams();
                    layoutParams.setMargins(0, textMargin, 0, 0);
                    textView.setLayoutParams(layoutParams);
                    ChipGroup chipGroup = new ChipGroup(new ContextThemeWrapper(fragment.getContext(), 2131886888), null);
                    layout.addView(chipGroup);
                    layoutParams = (LinearLayoutCompat.LayoutParams) chipGroup.getLayoutParams();
                    layoutParams.setMargins(0, chipsMargin, 0, 0);
                    chipGroup.setLayoutParams(layoutParams);
                    List values = calendarEntries.get(key);
                    for(CalendarEntry calendarEntry : (List<CalendarEntry>) values) {
                        Chip chip = (Chip) CheckBox.inflate(fragment.getContext(), 2131492962, null);
                        chip.setText(calendarEntry.accountName);
                        chip.setTag(calendarEntry);
                        // A chip is checked when its calendar id is already stored, or on the
                        // first load.
                        boolean containsKey = entries.containsKey(calendarEntry.getId());
                        if (firstTime || containsKey) {
                            chip.setChecked(true);
                        }
                        // The listener is attached after setChecked, so the initial check does not
                        // write a row through onCheckedChanged.
                        chip.setOnCheckedChangeListener(this);
                        chipGroup.addView(chip);
                    }
                    if (firstTime) {
                        db.insertCalendars(values);
                    }
                }
            }

            // Loader 0 is destroyed once the chips are built. The next loadCalendars starts a new
            // query.
            LoaderManager.getInstance(fragmentRef.get()).destroyLoader(0); // Clean up this Loader
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only chips are handled here. Each chip's tag is the CalendarEntry it was built from.
            if(buttonView instanceof Chip) {
                try(TimeDatabaseHelper db = new TimeDatabaseHelper(fragmentRef.get().getContext())) {
                    CalendarEntry entry = (CalendarEntry) buttonView.getTag();
                    if(isChecked) {
                        SupportSQLiteDatabase database = db.db.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        // A positive id is written as _id. The id returned by insert is stored
                        // back in the entry, so unchecking later deletes that same row. With
                        // CONFLICT_ABORT, an existing row with that _id is not replaced.
                        if (entry.getId() > 0L) {
                            values.put("_id", Long.valueOf(entry.getId()));
                        }
                        entry.setId(database.insert("time_calendar", SQLiteDatabase.CONFLICT_ABORT, values));
                    } else {
                        SupportSQLiteDatabase database = db.db.getWritableDatabase();
                        // Unchecking deletes the row whose _id equals the entry's current id.
                        String[] whereArgs = {String.valueOf(entry.getId())};
                        database.delete("time_calendar", "_id = ?", whereArgs);
                    }
                }
            }
        }
    }
}
