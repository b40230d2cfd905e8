/*
 * Shows the bonded band's time alarms in a sorted list and lets the user add, edit, toggle, test
 * and clear them. The fragment reads settings and the bonded device model to build the vibration
 * and signal controls. It then hands alarm rows to TimeAlarmAdapter, which keeps a SortedList
 * filled from the host activity's TimeDatabaseHelper. saveEntry pushes a change to the band
 * through MiBandIntentService and writes it to the database when the send reports success.
 * AlarmStateReceiver is registered between onStart and onStop and refreshes single rows when the
 * band reports alarm state. onActivityResult applies results from the edit screen, the vibration
 * picker and the clear-all dialog.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import hu.selronia.mibandage.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.UIBroadcastReceiver;
import hu.selronia.mibandage.ui.TimeActivity;
import hu.selronia.mibandage.ui.TimeEditActivity;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

/**
 * The host activity is cast both to TimeActivity, to reach its dbHelper, and to MainActivity2, for
 * the FAB checks, so it must satisfy both casts or a ClassCastException follows. The fragment is
 * the click listener for the activity's FAB and for the vibration status field.
 */
public final class MiBandTimeAlarmFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code for TimeEditActivity; onActivityResult reads the entry id extra from its result
     * and reloads that alarm from the database.
     */
    private static final int ALARM_SET_REQUEST_CODE = 2;
    /**
     * Request code for the system Bluetooth enable prompt; onActivityResult has no case for it, so
     * its result falls to the default branch.
     */
    private static final int ACTIVITY_REQUEST_BT_ENABLE = 100;
    /**
     * Request code passed to the clear-all confirm dialog; onActivityResult answers it by starting
     * a clear-all alarm sync in the service.
     */
    private static final int ACTIVITY_REQUEST_CLEAR_LIST = 103;

    public RecyclerView alarmList;
    public FloatingActionButton addButton;
    public TimeAlarmAdapter alarmAdapter;
    public AlarmStateReceiver alarmReceiver;
    public TextInputEditText bluetoothStatusText;
    /**
     * Labels for the vibration status field: index 0 is used when no custom vibration alarm is
     * stored, index 1 when one is.
     */
    public String[] statusLabels;

    /**
     * Deadline, not a timestamp: a tap is accepted only once the current time has reached it, and
     * each accepted tap moves it 1200 ms ahead. The FAB, the vibration picker and the row edit
     * buttons all share it, so an accepted tap on one blocks the others for that window.
     */
    public long lastActionTime;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, so the sort and clear items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.time_alarm_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        DeviceModel deviceModel = MiBandSessionState.getBondedDevice(getSharedPrefs());
        View alarmLabelView = getView().findViewById(R.id.layout_time_alarm_mi_band_label);
        View alarmSwitchesView = getView().findViewById( R.id.layout_time_alarm_mi_band_setting);
        // The label and the vibration setting row appear only when the bonded device model
        // supports custom vibration; the two views always get the same visibility.
        if (deviceModel.isSupportCustomVibration()) {
            alarmLabelView.setVisibility(View.VISIBLE);
            alarmSwitchesView.setVisibility(View.VISIBLE);
        } else {
            alarmLabelView.setVisibility(View.GONE);
            alarmSwitchesView.setVisibility(View.GONE);
        }
        // Tapping the status field goes through onClick, which opens the vibration picker sheet
        // when the band is connected.
        bluetoothStatusText = (TextInputEditText) getView().findViewById(R.id.text_status_bluetooth_set);
        bluetoothStatusText.setOnClickListener(this);
        statusLabels = getResources().getStringArray(R.array.time_alarm_vibration_labels);
        // Case 1 of onActivityResult repeats this same choice after the picker sheet returns, so
        // the label follows the stored setting.
        bluetoothStatusText.setText(getSettings().getCustomVibrationAlarm() == null ? statusLabels[0] : statusLabels[1]);

        alarmList = (RecyclerView) getView().findViewById(R.id.list_time_alarm);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        alarmList.setLayoutManager(linearLayoutManager);
        alarmList.setItemAnimator(new DefaultItemAnimator());
        alarmList.setHasFixedSize(false);
        // Up to seven rows that scroll off screen are kept and can come back without being
        // rebound.
        alarmList.setItemViewCacheSize(7);

        // The adapter constructor reads the activity's time format and the sort preference, so it
        // is built here, once the activity is attached.
        alarmAdapter = new TimeAlarmAdapter(this);
        alarmList.setAdapter(alarmAdapter);

        // The master signal flag gates the two sub-switches: while it is off they are hidden with
        // GONE and the icon is disabled, but their stored values are still loaded into them below.
        boolean signal = getSettings().getBoolean("pref_time_alarm_mi_band_signal", false);
        boolean alarmOff = getSettings().getTimeAlarmMiBandSignalAlarmOff();
        boolean enableBluetooth = getSettings().getTimeAlarmMiBandSignalEnableBluetooth();

        final AppCompatImageView signalIcon = (AppCompatImageView) getView().findViewById(R.id.icon_mi_band_signal);
        final SwitchMaterial signalSwitch = (SwitchMaterial) getView().findViewById(R.id.theme_engine_statusbar_enable_toggle);
        final SwitchMaterial alarmOffSwitch = (SwitchMaterial) getView().findViewById(R.id.theme_engine_statusbar_toolbar_colored_toggle);
        final SwitchMaterial bluetoothSwitch = (SwitchMaterial) getView().findViewById(R.id.theme_engine_lightstatus_enable_toggle);

        if (!signal) {
            signalIcon.setEnabled(false);
            bluetoothSwitch.setVisibility(View.GONE);
            alarmOffSwitch.setVisibility(View.GONE);
        } else {
            signalIcon.setEnabled(true);
            alarmOffSwitch.setVisibility(View.VISIBLE);
            bluetoothSwitch.setVisibility(View.VISIBLE);
        }
        signalSwitch.setChecked(signal);
        alarmOffSwitch.setChecked(alarmOff);
        bluetoothSwitch.setChecked(enableBluetooth);

        // The master flag is written first, so the analytics string built below carries the new
        // value; the two sub-switch preferences are read back as stored.
        signalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                getSettings().setBoolean("pref_time_alarm_mi_band_signal", isChecked);
                if (isChecked) {
                    signalIcon.setEnabled(true);
                    alarmOffSwitch.setVisibility(View.VISIBLE);
                    bluetoothSwitch.setVisibility(View.VISIBLE);
                } else {
                    signalIcon.setEnabled(false);
                    bluetoothSwitch.setVisibility(View.GONE);
                    alarmOffSwitch.setVisibility(View.GONE);
                }

                Bundle params = new Bundle();
                params.putString("item_id", LayoutUtils.newBuilder("signal: ").append(String.valueOf(isChecked)).append(", alarm_off: ").append(getSettings().getTimeAlarmMiBandSignalAlarmOff()).append(", enable_bluetooth: ").append(getSettings().getTimeAlarmMiBandSignalEnableBluetooth()).toString());
                params.putString("content_type", "time.alarm.mi_band.setting");
                MiBandageApp.logEvent("select_content", params);
            }
        });

        // Alarm-off is a premium option: without premium the switch and its preference are forced
        // back to false and nothing is logged. The setChecked(false) call fires this same listener
        // again with false.
        alarmOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Throws a ClassCastException when the host is not a TimeActivity, or a
                // NullPointerException when the fragment is detached, before any setting is
                // touched.
                Objects.requireNonNull((TimeActivity) getActivity());
                if (!MainActivity2.premium) {
                    Snackbar.make(getView() , R.string.premium_purchase_needed, Snackbar.LENGTH_LONG).show();
                    alarmOffSwitch.setChecked(false);
                    getSettings().setBoolean("pref_time_alarm_mi_band_signal_alarm_off", false);
                }else {
                    getSettings().setBoolean("pref_time_alarm_mi_band_signal_alarm_off", isChecked);

                    Bundle params = new Bundle();
                    params.putString("item_id", LayoutUtils.newBuilder("signal: ").append(String.valueOf(getSettings().getBoolean("pref_time_alarm_mi_band_signal", false))).append(", alarm_off: ").append(getSettings().getTimeAlarmMiBandSignalAlarmOff()).append(", enable_bluetooth: ").append(getSettings().getTimeAlarmMiBandSignalEnableBluetooth()).toString());
                    params.putString("content_type", "time.alarm.mi_band.setting");
                    MiBandageApp.logEvent("select_content", params);
                }
            }
        });

        // Same premium gate as the alarm-off switch, applied to the enable-Bluetooth preference.
        bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                Objects.requireNonNull((TimeActivity) getActivity());
                if (!MainActivity2.premium) {
                    Snackbar.make(getView() , R.string.premium_purchase_needed, Snackbar.LENGTH_LONG).show();
                    bluetoothSwitch.setChecked(false);
                    getSettings().setBoolean("pref_time_alarm_mi_band_signal_enable_bluetooth", false);
                }else {
                    getSettings().setBoolean("pref_time_alarm_mi_band_signal_enable_bluetooth", isChecked);

                    Bundle params = new Bundle();
                    params.putString("item_id", LayoutUtils.newBuilder("signal: ").append(String.valueOf(getSettings().getBoolean("pref_time_alarm_mi_band_signal", false))).append(", alarm_off: ").append(getSettings().getTimeAlarmMiBandSignalAlarmOff()).append(", enable_bluetooth: ").append(getSettings().getTimeAlarmMiBandSignalEnableBluetooth()).toString());
                    params.putString("content_type", "time.alarm.mi_band.setting");
                    MiBandageApp.logEvent("select_content", params);
                }
            }
        });

        // The FAB belongs to the activity layout, not to this fragment; its click listener is
        // attached later by updateFab, and only while the first tab is selected.
        addButton = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        // Hides the FAB while the user drags the list and shows it again once scrolling stops; the
        // settling state leaves it as it is.
        alarmList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    updateFab(false);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateFab(true);
                }
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) { }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // FAB visibility is checked again on each resume; updateFab decides whether it is actually
        // shown.
        updateFab(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The null check keeps a repeated onStart from registering a second receiver; onStop and
        // onDestroy reset the field to null after unregistering.
        if (alarmReceiver == null) {
            alarmReceiver = new AlarmStateReceiver(this);
            getActivity().registerReceiver(alarmReceiver, new IntentFilter("hu.selronia.mibandage.action.MI_BAND_ALARM_STATE_EVENT"));
            // Only devices that report menu alarm support are asked for their alarm states. The
            // answers arrive as broadcasts, and the receiver is registered just above, before the
            // request starts.
            if (MiBandSessionState.getBondedDevice(getSharedPrefs()).isSupportMenuAlarm()) {
                Intent intent = new Intent(MiBandageApp.instance, MiBandIntentService.class);
                intent.setAction("hu.selronia.mibandage.action.MI_BAND_ALARM_GET_STATES");
                intent.putExtra("hu.selronia.mibandage.extra.MI_BAND_ALARM_GET_STATES_ALWAYS", true);
                
                MiBandIntentService.startServiceOrForeground(MiBandageApp.instance,intent, false);
            }
        }

        // Rows are reloaded from the database on every start; SortedList.replaceAll compares the
        // new rows with the current ones and notifies only the differences.
        alarmAdapter.reloadEntries();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The receiver's link to the fragment is cut as well, so a broadcast already being
        // delivered sees a null reference and returns.
        if (alarmReceiver != null) {
            getActivity().unregisterReceiver(alarmReceiver);
            alarmReceiver.fragmentRef = null;
            alarmReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the adapter's state by hand; getItemCount tolerates the null alarmEntries set
        // here.
        alarmAdapter.fragment = null;
        alarmAdapter.timeFormat = null;
        alarmAdapter.calendar = null;
        if (alarmAdapter.alarmEntries != null) {
            alarmAdapter.alarmEntries.clear();
            alarmAdapter.alarmEntries = null;
        }

        alarmAdapter = null;

        // Normally onStop has already unregistered the receiver and nulled the field, which turns
        // this block into a no-op.
        if (alarmReceiver != null) {
            getActivity().unregisterReceiver(alarmReceiver);
            alarmReceiver.fragmentRef = null;
            alarmReceiver = null;
        }

        bluetoothStatusText = null;
        statusLabels = null;

        if (addButton != null) {
            addButton.setOnClickListener(null);
            addButton = null;
        }

        if (alarmList != null) {
            TimeAlarmAdapter.TimeAlarmViewHolder holder;
            // The adapter and scroll listener are detached first; then each attached row holder
            // has its views, click listeners and icon animation released.
            alarmList.setAdapter(null);
            alarmList.clearOnScrollListeners();

            int numAlarms = alarmList.getChildCount();
            for (int i = 0; i < numAlarms; i++) {
                holder = (TimeAlarmAdapter.TimeAlarmViewHolder) alarmList
                        .getChildViewHolder(alarmList.getChildAt(i));

                holder.iconView = null;
                // Callbacks are cleared and a running animation is stopped before the reference is
                // dropped.
                if (holder.iconAnimation != null) {
                    holder.iconAnimation.clearAnimationCallbacks();
                    if (holder.iconAnimation.isRunning()) {
                        holder.iconAnimation.stop();
                    }
                    holder.iconAnimation = null;
                }

                holder.dateText = null;
                holder.titleText = null;
                holder.enabledSwitch = null;
                holder.sundayToggle = null;
                holder.mondayToggle = null;
                holder.tuesdayToggle = null;
                holder.wednesdayToggle = null;
                holder.thursdayToggle = null;
                holder.fridayToggle = null;
                holder.saturdayToggle = null;

                holder.relativeTimeText = null;

                holder.testButton.setOnClickListener(null);
                holder.testButton = null;
                holder.editButton.setOnClickListener(null);
                holder.editButton = null;
            }
            alarmList = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled result is ignored for every request code, including the clear-all dialog and
        // the vibration picker.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case ALARM_SET_REQUEST_CODE:
                // -1 is the fallback when the extra is missing, and findAlarmById is then asked
                // for that id.
                long alarmId = data.getLongExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", -1L);
                TimeDatabaseHelper dbHelper = ((TimeActivity) getActivity()).dbHelper;
                TimeAlarmEntry entry = dbHelper.findAlarmById(alarmId);
                // The edited alarm is sent to the band. When that fails, the stored copy is marked
                // disabled and saved, so the database reflects that the band did not take it. In
                // both cases the row is then added or refreshed and scrolled into view.
                if (!alarmAdapter.saveEntry(entry)) {
                    entry.setEnabled(false);
                    dbHelper.saveAlarm(entry);
                }
                alarmAdapter.updateEntry(entry);
                break;

            // Request code 1 is the one onClick passes to BottomListDialogFragment; the status
            // label is refreshed from the setting the sheet may have changed.
            case 1:
                bluetoothStatusText.setText(getSettings().getCustomVibrationAlarm() == null ? statusLabels[0] : statusLabels[1]);
                break;
            case ACTIVITY_REQUEST_CLEAR_LIST:
                // With no Bluetooth adapter on the device, or Bluetooth on, the clear-all sync is
                // started and the list emptied at once, and the SortedList callbacks remove the
                // rows from the view. With Bluetooth off, the user is asked to enable it and
                // nothing is cleared.
                if (BluetoothAdapter.getDefaultAdapter() == null || BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    Intent intent = new Intent(MiBandageApp.instance, MiBandIntentService.class);
                    intent.setAction("hu.selronia.mibandage.action.TIME_ALARM_SYNC");

                    intent.putExtra("hu.selronia.mibandage.extra.TIME_ALARM_SYNC_CLEAR_ALL", true);
                    MiBandIntentService.startServiceOrForeground(getContext(), intent, false);
                    // The service deletes the stored alarms once their band slots are cleared.
                    alarmAdapter.alarmEntries.clear();
                }else {
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ACTIVITY_REQUEST_BT_ENABLE);
                }
                break;
            default:
                // Do nothing.
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // MenuBuilder is the support library's concrete menu type; asking it for optional icons
        // makes icons show on overflow items too.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }

        // Drops any items already in the menu before inflating, so repeated calls do not stack
        // copies of the sort and clear items.
        menu.clear();

        inflater.inflate(R.menu.timer_list_menu, menu);

        MenuItem sortItem;
        // The sort item's icon and title mirror the stored mode; an unknown stored value leaves
        // the item as inflated.
        String sortMode = getSharedPrefs().getString("pref_time_alarm_sort", "SORT_STATE_ASC");

        sortItem = menu.findItem(R.id.menu_sort);

        switch (sortMode) {
            case "SORT_STATE_ASC":
                sortItem.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.menu_direction));
                sortItem.setTitle(getString(R.string.menu_alarm_sort_state));
                break;
            case "SORT_NAME_ASC":
                sortItem.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.menu_direction_char));
                sortItem.setTitle(getString(R.string.menu_alarm_sort_name));
                break;
            case "SORT_WATCH_ASC":
                sortItem.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.menu_earth));
                sortItem.setTitle(getString(R.string.menu_alarm_sort_watch));
                break;
            default:
                // Do nothing.
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each sort choice stores its mode, invalidates the menu so onCreateOptionsMenu redraws
        // the sort item, and has the adapter reload its rows under the new order.
        switch (item.getItemId()) {
            case R.id.menu_sort_name:
                getSharedPrefs().edit().putString("pref_time_alarm_sort", "SORT_NAME_ASC").apply();
                getActivity().invalidateOptionsMenu();
                alarmAdapter.reloadSortMode();
                break;
            case R.id.menu_sort_state:
                getSharedPrefs().edit().putString("pref_time_alarm_sort", "SORT_STATE_ASC").apply();
                getActivity().invalidateOptionsMenu();
                alarmAdapter.reloadSortMode();
                return true;
            case R.id.menu_sort_watch:
                getSharedPrefs().edit().putString("pref_time_alarm_sort", "SORT_WATCH_ASC").apply();
                getActivity().invalidateOptionsMenu();
                alarmAdapter.reloadSortMode();
                break;
            case R.id.menu_clear:
                // The dialog is looked up by its tag first, so a second tap while it is open does
                // not stack another one.
                ConfirmDialogFragment dialog = (ConfirmDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.class.getSimpleName());
                if (dialog == null) {
                    // The bonded device model is passed as the format argument of the confirmation
                    // message, together with this fragment and the clear-list request code.
                    dialog = ConfirmDialogFragment.newInstance(this, ACTIVITY_REQUEST_CLEAR_LIST, null, getString(R.string.time_alarm_all_clear_message, MiBandSessionState.getBondedDevice(getSharedPrefs())));
                    dialog.show(getActivity().getSupportFragmentManager(), ConfirmDialogFragment.class.getSimpleName());
                }
                break;
            default:
                // Do nothing.
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final View view) {
        final long currentTime = System.currentTimeMillis();

        switch (view.getId()) {
            case R.id.fab:

                // Alarm count limits: without the extended limit a third alarm is refused (count 2
                // or more); with it a ninth is refused (count 8 or more). The second test also
                // runs without the extended limit, but there it only sees counts below two, so it
                // cannot hold.
                if (!this.getSettings().hasExtendedAlarmLimit() && ((alarmAdapter.getItemCount()) >= 2 )) {
                    Snackbar.make(getView(), R.string.premium_purchase_needed_ext1, Snackbar.LENGTH_LONG).show();
                    return;
                }else if ((alarmAdapter.getItemCount()) >= 8) {
                    Snackbar.make(getView(), R.string.premium_purchase_needed_ext2, Snackbar.LENGTH_LONG).show();
                    return;
                }

                // Bluetooth off sends the user to the system enable prompt, and Bluetooth on with
                // no connected band shows a snackbar. A device with no Bluetooth adapter at all
                // goes straight on to the connection check.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, ACTIVITY_REQUEST_BT_ENABLE);
                }else if (UIBroadcastReceiver.isBandConnected(getContext())) {
                    if (!isResumed()) {
                        return;
                    }

                    // Ignore repeated taps within 1200 ms
                    if (currentTime >= lastActionTime) {
                        // Worked example: an accepted tap at t = 10000 stores 11200, so a tap at
                        // 11000 is dropped and one at 11200 goes through.
                        lastActionTime = (currentTime + 1200L);
                        Intent intent = new Intent(getActivity(), TimeEditActivity.class);
                        Objects.requireNonNull((MainActivity2) getActivity());
                        // No entry id is passed here, because this opens the editor for a new
                        // alarm; onActivityResult still expects the result to carry an entry id
                        // extra.
                        intent.putExtra("hu.selronia.mibandage.extra.ARGUMENT_PREMIUM", MainActivity2.premium);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view,
                                0, 0, view.getWidth(), view.getHeight());

                        startActivityForResult(intent, ALARM_SET_REQUEST_CODE, options.toBundle());
                    }
                }
                else {
                    Snackbar.make(getView(), R.string.status_band_bluetooth_disconnected, Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.text_status_bluetooth_set:
                BluetoothAdapter bluetoothAdapter1 = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter1 != null && !bluetoothAdapter1.isEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, ACTIVITY_REQUEST_BT_ENABLE);
                }else if (UIBroadcastReceiver.isBandConnected(getContext())) {
                    // The sheet is looked up and shown under the ListPickerSheet tag, so the
                    // lookup finds a sheet shown by this code.
                    BottomListDialogFragment dialog = (BottomListDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName());

                    // Showing requires a resumed, non-removed fragment and a live activity;
                    // committing a dialog after the state is saved can throw.
                    if (dialog == null && isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {

                        if (currentTime >= lastActionTime) {
                            lastActionTime = (currentTime + 1200L);
                            // Request code 1 ties the sheet's result to case 1 in
                            // onActivityResult, and the current custom vibration setting is passed
                            // in with the "ALARM" argument.
                            dialog = BottomListDialogFragment.newInstance(this,
                                    1, null, "ALARM", getSettings().getCustomVibrationAlarm());
                            dialog.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                        }
                    }
                }
                else {
                    Snackbar.make(getView(), R.string.status_band_bluetooth_disconnected, Snackbar.LENGTH_LONG).show();
                }
            default:
                // Do nothing.
        }
    }

    /**
     * shouldExtend false always hides the FAB. With true, it is shown only when
     * MainActivity2.canShowFab allows it and the first tab is selected; on any other tab it keeps
     * its current state and click listener.
     */
    public void updateFab(boolean shouldExtend) {
        // Returns early once onDestroy has dropped the FAB reference or the activity is finishing
        // or destroyed, since scroll callbacks and onResume can still arrive at those times.
        if (addButton == null || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        if (!shouldExtend || !((MainActivity2) getActivity()).canShowFab()) {
            addButton.hide();
            return;
        }

        int position = ((TabLayout) getActivity().findViewById(R.id.tabLayout)).getSelectedTabPosition();

        if (position == 0) {
            addButton.setOnClickListener(this);
            addButton.show();
        }
    }

    /**
     * Holds the fragment only weakly, and fragmentRef is set to null on unregister, so a late
     * broadcast can neither keep the fragment alive nor reach it.
     */
    public static class AlarmStateReceiver extends BroadcastReceiver {
        public WeakReference<MiBandTimeAlarmFragment> fragmentRef;

        public AlarmStateReceiver(final MiBandTimeAlarmFragment alarmFragment) {
            fragmentRef = new WeakReference<>(alarmFragment);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            final MiBandTimeAlarmFragment alarmFragment = fragmentRef.get();

            // Updates are applied only while the fragment is resumed; a broadcast that arrives
            // while it is paused is dropped.
            if (alarmFragment == null || !alarmFragment.isResumed() || intent.getExtras() == null) {
                return;
            }

            // A negative id, including the -1 default when the extra is absent, is ignored.
            // Otherwise the alarm is matched by its band alarm id, not its database id.
            int i = intent.getIntExtra("hu.selronia.mibandage.extra.MI_BAND_ALARM_ID ", -1);
            if (i > -1) {
                TimeDatabaseHelper dbHelper = ((TimeActivity) alarmFragment.getActivity()).dbHelper;
                TimeAlarmEntry entry = dbHelper.findAlarmByBandAlarmId(i);

                if (entry != null) {
                    // updateEntry adds the row when it is not listed yet, re-sorts it otherwise,
                    // and scrolls to it.
                    fragmentRef.get().alarmAdapter.updateEntry(entry);
                }
            }
        }
    }

    /**
     * A plain RecyclerView.Adapter backed by a SortedList, whose callback turns each insert,
     * remove, move and change into the matching notify call. No code here calls
     * notifyDataSetChanged.
     */
    public static class TimeAlarmAdapter extends RecyclerView.Adapter {
        /**
         * Set to null in the fragment's onDestroy; getItemCount then reports 0.
         */
        public SortedList<TimeAlarmEntry> alarmEntries;
        public WeakReference<MiBandTimeAlarmFragment> fragment;
        public DateFormat timeFormat;
        /**
         * Created lazily on the first name comparison and reused after that.
         */
        public Collator collator;
        /**
         * Holds the stored sort preference. Any value other than SORT_WATCH_ASC or SORT_NAME_ASC
         * sorts like SORT_STATE_ASC through the comparator's default branch.
         */
        public String sortMode;
        /**
         * Time of the last accepted test tap in ms. Unlike the fragment's field, it stores the tap
         * time itself, not a deadline.
         */
        public long lastActionTime;
        /**
         * Scratch calendar that bindDayToggles moves across one week on each call.
         */
        public Calendar calendar;

        @Override
        public int getItemCount() {
            return (alarmEntries != null) ? alarmEntries.size() : 0;
        }

        public TimeAlarmAdapter(final MiBandTimeAlarmFragment alarmFragment) {
            super();
            this.alarmEntries = new SortedList<>(TimeAlarmEntry.class, new SortedList.Callback() {
                @Override
                public void onInserted(final int position, final int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public int compare(final Object o1, final Object o2) {
                    final TimeAlarmEntry entry1 = (TimeAlarmEntry) o1;
                    final TimeAlarmEntry entry2 = (TimeAlarmEntry) o2;

                    int result = 0;

                    // The mode is read on every comparison. It changes only in reloadSortMode,
                    // which refills the list right afterwards.
                    switch (sortMode) {
                        case "SORT_WATCH_ASC":
                            // Watch mode orders only by the stored time value, ascending, whatever
                            // the enabled state.
                            result = Long.compare(entry1.getTime(), entry2.getTime());
                            break;
                        case "SORT_NAME_ASC":
                            if (collator == null) {
                                collator = Collator.getInstance();
                            }

                            // Gives a locale-aware title order from the default Collator.
                            result = collator.compare(entry1.getTitle(), entry2.getTitle());
                            break;
                        default:
                            // SORT_STATE_ASC: enabled alarms first, enabled by time ascending, disabled descending
                            if (entry1.isEnabled() && !entry2.isEnabled()) {
                                result = -1;
                            } else if (entry2.isEnabled() && !entry1.isEnabled()) {
                                result = 1;
                            } else {
                                if (entry1.isEnabled()) {
                                    result = Long.compare(entry1.getTime(), entry2.getTime());
                                } else {
                                    // Example: two disabled alarms at 06:00 and 07:00 give
                                    // Long.compare = -1, times -1 = 1, so 07:00 sorts first; two
                                    // enabled ones keep 06:00 first.
                                    result = Long.compare(entry1.getTime(), entry2.getTime()) * -1;
                                }
                            }
                            break;
                    }

                    return result;
                }

                @Override
                public void onRemoved(final int position, final int count) {
                    notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onMoved(final int fromPosition, final int toPosition) {
                    notifyItemMoved(fromPosition, toPosition);
                }

                @Override
                public boolean areContentsTheSame(final Object o1, final Object o2) {
                    final TimeAlarmEntry entry1 = (TimeAlarmEntry) o1;
                    final TimeAlarmEntry entry2 = (TimeAlarmEntry) o2;

                    // Contents are compared with TimeAlarmEntry.equals, so an entry with unchanged
                    // fields is not rebound.
                    return entry1.equals(entry2);
                }

                @Override
                public boolean areItemsTheSame(final Object o1, final Object o2) {
                    final TimeAlarmEntry entry1 = (TimeAlarmEntry) o1;
                    final TimeAlarmEntry entry2 = (TimeAlarmEntry) o2;

                    // Identity is the database id, so replaceAll and updateItemAt match old and
                    // new rows by it.
                    return entry1.getId() == entry2.getId();
                }

                @Override
                public Object getChangePayload(final Object o1, final Object o2) {
                    final TimeAlarmEntry entry1 = (TimeAlarmEntry) o1;
                    final TimeAlarmEntry entry2 = (TimeAlarmEntry) o2;

                    // No payload is given, so a changed row is rebound in full through
                    // onBindViewHolder.
                    return null;
                }

                @Override
                public void onChanged(final int position, final int count) {
                    notifyItemRangeChanged(position, count, null);
                }
            });

            this.fragment = new WeakReference<>(alarmFragment);
            // Uses the device's 12- or 24-hour time format for the row time label.
            timeFormat = android.text.format.DateFormat.getTimeFormat(this.fragment.get().getActivity());
            calendar = GregorianCalendar.getInstance();
            sortMode = this.fragment.get().getSharedPrefs().getString("pref_time_alarm_sort", "SORT_STATE_ASC");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int i) {
            MaterialCardView view = (MaterialCardView) LayoutUtils.inflate(parent, R.layout.time_alarm_list_item, parent, false);
            return new TimeAlarmViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            TimeAlarmViewHolder timeAlarmViewHolder = (TimeAlarmViewHolder) holder;
            UiUtils.styleCard(timeAlarmViewHolder.itemView.getContext(), (MaterialCardView) timeAlarmViewHolder.itemView);

            final TimeAlarmEntry entry = alarmEntries.get(position);

            Date labelTime = UiUtils.toDate(entry.getTime());

            if (entry.isEnabled()) {
                timeAlarmViewHolder.iconView.setEnabled(true);
                timeAlarmViewHolder.dateText.setEnabled(true);
                timeAlarmViewHolder.titleText.setEnabled(true);
            } else {
                timeAlarmViewHolder.iconView.setEnabled(false);
                timeAlarmViewHolder.dateText.setEnabled(false);
                timeAlarmViewHolder.titleText.setEnabled(false);
            }

            timeAlarmViewHolder.dateText.setText(timeFormat.format(labelTime));

            timeAlarmViewHolder.titleText.setText(entry.getTitle());

            // The listener is removed before setChecked, so binding a recycled row does not run
            // onCheckedChanged and save the alarm again.
            timeAlarmViewHolder.enabledSwitch.setOnCheckedChangeListener(null);
            timeAlarmViewHolder.enabledSwitch.setChecked(entry.isEnabled());
            timeAlarmViewHolder.enabledSwitch.setOnCheckedChangeListener(timeAlarmViewHolder);

            // The touch area is widened only while the parent has no TouchDelegate, so a recycled
            // row is not widened a second time.
            if (((View) timeAlarmViewHolder.enabledSwitch.getParent()).getTouchDelegate() == null) {
                UiUtils.expandTouchArea(timeAlarmViewHolder.enabledSwitch);
            }

            if (entry.isEnabled()) {
                // Relative time is shown only for enabled alarms; disabled ones set the view
                // INVISIBLE, which keeps its space in the layout.
                long labelRelativeTime = UiUtils.getNextAlarmTime(entry);
                // When the next ring falls today, only the relative span is shown; otherwise the
                // formatted date is added after it in parentheses.
                if (DateUtils.isToday(labelRelativeTime)) {
                    timeAlarmViewHolder.relativeTimeText.setText(DateUtils.getRelativeTimeSpanString(labelRelativeTime));
                } else {
                    timeAlarmViewHolder.relativeTimeText.setText(DateUtils.getRelativeTimeSpanString(labelRelativeTime)
                            + " (" + DateUtils.formatDateTime(this.fragment.get().getContext(), labelRelativeTime, 524306) + ')');
                }
                timeAlarmViewHolder.relativeTimeText.setVisibility(View.VISIBLE);
            } else {
                timeAlarmViewHolder.relativeTimeText.setVisibility(View.INVISIBLE);
            }

            // With reSelect false this sets the checked state and alpha from the entry; the day
            // labels were written once in the holder constructor.
            bindDayToggles(entry, timeAlarmViewHolder, false);

        }

        /**
         * Re-reads the stored mode and then reloads the rows, so they are placed by the new
         * comparator.
         */
        public void reloadSortMode() {
            sortMode = this.fragment.get().getSharedPrefs().getString("pref_time_alarm_sort", "SORT_STATE_ASC");
            reloadEntries();
        }

        /**
         * Pulls every alarm row from the activity's database helper; replaceAll sorts them and
         * sends inserts, removals, moves and changes against the current list.
         */
        public void reloadEntries() {
            TimeDatabaseHelper dbHelper = ((TimeActivity) fragment.get().getActivity()).dbHelper;

            alarmEntries.replaceAll(dbHelper.getAllAlarms());
        }

        /**
         * The second lookup is needed because updateItemAt can move the entry when its sort key
         * changed; the scroll uses the final position.
         */
        public void updateEntry(TimeAlarmEntry entry) {
            int targetPosition = indexOfEntry(entry);
            if (targetPosition == -1) {
                targetPosition = alarmEntries.add(entry);
            } else {
                alarmEntries.updateItemAt(targetPosition, entry);
                targetPosition = indexOfEntry(entry);
            }
            fragment.get().alarmList.smoothScrollToPosition(targetPosition);
        }

        /**
         * Linear search by database id that returns -1 when no row has that id; matching by id
         * also finds a row when the passed object is a fresh copy.
         */
        public int indexOfEntry(TimeAlarmEntry entry) {
            for (int i = 0; i < alarmEntries.size(); i++) {
                if (alarmEntries.get(i).getId() == entry.getId()) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Returns true only when the band accepted the alarm, and the database write, the snackbar
         * and the analytics event all follow that success. A disconnected band or a failed send
         * returns false with a disconnect snackbar and leaves the database untouched.
         */
        public boolean saveEntry(final TimeAlarmEntry entry) {
            boolean result;
            if (!UIBroadcastReceiver.isBandConnected(fragment.get().getContext())) {
                Snackbar.make(fragment.get().getView(), R.string.status_band_bluetooth_disconnected, Snackbar.LENGTH_LONG).show();
                result = false;
            } else {
                result = MiBandIntentService.setTimeAlarm2(fragment.get().getContext(), fragment.get().getSharedPrefs(), null, entry, 0, true);
                if (result) {
                    TimeDatabaseHelper dbHelper = ((TimeActivity) fragment.get().getActivity()).dbHelper;
                    dbHelper.saveAlarm(entry);
                    if (entry.isEnabled()) {
                        Snackbar.make(fragment.get().getView(), R.string.status_time_alarm_enabled, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(fragment.get().getView(), R.string.status_time_alarm_disabled, Snackbar.LENGTH_LONG).show();
                    }

                    Bundle params = new Bundle();
                    params.putString("item_id", LayoutUtils.newBuilder("count: ").append(String.valueOf(fragment.get().alarmAdapter.getItemCount())).append(", alert: ").append(entry.getAlert().name()).append(", show_mess: ").append(entry.isShowMessage()).append(", pre_alarm: ").append(entry.isPreAlarm()).append(", pre_type: ").append(entry.getPreAlarmType().name()).append(", bt: ").append(entry.isEnableBluetooth()).toString());
                    params.putString("content_type", "time.alarm.save");
                    MiBandageApp.logEvent("select_content", params);
                }else {
                    Snackbar.make(fragment.get().getView(), R.string.status_band_bluetooth_disconnected, Snackbar.LENGTH_LONG).show();
                }
            }
            return result;
        }

        /**
         * Each row holder listens to its own card, test button, edit button and enable switch.
         * Clicks resolve the entry through getAdapterPosition at click time, since the row may
         * have moved since binding.
         */
        public class TimeAlarmViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
            public AppCompatImageView iconView;
            public AnimatedVectorDrawableCompat iconAnimation;

            public MaterialTextView dateText;
            public MaterialTextView titleText;

            public MaterialTextView relativeTimeText;
            public SwitchMaterial enabledSwitch;

            public ToggleButton sundayToggle;
            public ToggleButton mondayToggle;
            public ToggleButton tuesdayToggle;
            public ToggleButton wednesdayToggle;
            public ToggleButton thursdayToggle;
            public ToggleButton fridayToggle;
            public ToggleButton saturdayToggle;

            public AppCompatImageButton testButton;
            public AppCompatImageButton editButton;

            public TimeAlarmViewHolder(final View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);

                iconView = (AppCompatImageView) itemView.findViewById(R.id.icon_time_alarm);
                // Each row builds its own animated icon, which is started when the enable switch
                // saves successfully.
                iconAnimation = AnimatedVectorDrawableCompat.create(TimeAlarmAdapter.this.fragment.get().getContext(), R.drawable.time_alarm_path_pathograph);
                iconView.setImageDrawable(iconAnimation);

                dateText = (MaterialTextView) itemView.findViewById(R.id.label_time_alarm_date);
                titleText = (MaterialTextView) itemView.findViewById(R.id.label_time_alarm_title);
                enabledSwitch = (SwitchMaterial) itemView.findViewById(R.id.switch_time_alarm);

                sundayToggle = (ToggleButton) itemView.findViewById(R.id.toggle_time_alarm_sunday);
                sundayToggle.setBackgroundDrawable( UiUtils.getToggleBackground(TimeAlarmAdapter.this.fragment.get().getContext()));
                // Each day toggle is tagged with its Calendar weekday constant; the shared toggle
                // background is applied in the same step.
                sundayToggle.setTag(Calendar.SUNDAY);
                mondayToggle = (ToggleButton) itemView.findViewById(R.id.toggle_time_alarm_monday);
                mondayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(TimeAlarmAdapter.this.fragment.get().getContext()));
                mondayToggle.setTag(Calendar.MONDAY);
                tuesdayToggle = (ToggleButton) itemView.findViewById(R.id.toggle_time_alarm_tuesday);
                tuesdayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(TimeAlarmAdapter.this.fragment.get().getContext()));
                tuesdayToggle.setTag(Calendar.TUESDAY);
                wednesdayToggle = (ToggleButton) itemView.findViewById(R.id.toggle_time_alarm_wednesday);
                wednesdayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(TimeAlarmAdapter.this.fragment.get().getContext()));
                wednesdayToggle.setTag(Calendar.WEDNESDAY);
                thursdayToggle = (ToggleButton) itemView.findViewById(R.id.toggle_time_alarm_thursday);
                thursdayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(TimeAlarmAdapter.this.fragment.get().getContext()));
                thursdayToggle.setTag(Calendar.THURSDAY);
                fridayToggle = (ToggleButton) itemView.findViewById(R.id.toggle_time_alarm_friday);
                fridayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(TimeAlarmAdapter.this.fragment.get().getContext()));
                fridayToggle.setTag(Calendar.FRIDAY);
                saturdayToggle = (ToggleButton) itemView.findViewById(R.id.toggle_time_alarm_saturday);
                saturdayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(TimeAlarmAdapter.this.fragment.get().getContext()));
                saturdayToggle.setTag(Calendar.SATURDAY);

                // Runs once per holder with reSelect true and writes the day abbreviations as
                // text. No entry is read in that mode, so null is passed.
                TimeAlarmAdapter.this.bindDayToggles(null, this, true);

                testButton = (AppCompatImageButton) itemView.findViewById(R.id.button_time_alarm_test);
                testButton.setOnClickListener(this);

                relativeTimeText = (MaterialTextView) itemView.findViewById(R.id.label_time_alarm_relative);

                editButton = (AppCompatImageButton) itemView.findViewById(R.id.button_time_alarm_edit);
                editButton.setOnClickListener(this);
            }

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // NO_POSITION (-1) means the row is being removed or has not been laid out yet,
                // and the change is ignored then.
                if (getAdapterPosition() > -1) {
                    TimeAlarmEntry entry = alarmEntries.get(getAdapterPosition());

                    switch (buttonView.getId()) {
                        case R.id.switch_time_alarm:
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
                                // Only a real change is saved. When saving fails, the entry and
                                // the switch are reverted; that setChecked call re-enters this
                                // method with the old state, which now equals the entry, so no
                                // second save runs.
                                if (entry.isEnabled() != isChecked) {
                                    entry.setEnabled(isChecked);
                                    if (!saveEntry(entry)) {
                                        entry.setEnabled(!isChecked);
                                        buttonView.setChecked(!isChecked);
                                    } else {
                                        iconAnimation.start();
                                    }
                                }
                                // Re-inserts the entry so that a changed enabled state moves it
                                // under SORT_STATE_ASC, then scrolls to where it landed.
                                alarmEntries.updateItemAt(getAdapterPosition(), entry);
                                fragment.get().alarmList.smoothScrollToPosition(indexOfEntry(entry));
                            }
                            else {
                                // With Bluetooth off the switch is flipped back before the user is
                                // asked to enable it, so the row does not show a state that was
                                // never sent.
                                buttonView.setChecked(!isChecked);
                                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                fragment.get().startActivityForResult(intent, ACTIVITY_REQUEST_BT_ENABLE);
                            }
                            break;
                        default:
                            // Do nothing.
                    }
                }
            }

            @Override
            public void onClick(final View view) {
                if (getAdapterPosition() > -1) {
                    TimeAlarmEntry entry = alarmEntries.get(getAdapterPosition());
                    final long currentTime = System.currentTimeMillis();
                    switch (view.getId()) {
                        // Sends the alarm to the band as a reminder; once that succeeds, the row
                        // is deleted from the time_alarm table and from the list, and a snackbar
                        // offers undo with the entry and its old position. Entries with id 0 or
                        // less skip both the send and the delete and are only taken off the list.
                        case R.id.button_time_alarm_test:
                            if (getAdapterPosition() > -1) {
                                if (!fragment.get().isResumed()) {
                                    return;
                                }
                                // Ignore repeated taps within 1200 ms
                                if (lastActionTime + 1200L >= currentTime) {
                                    return;
                                }
                                lastActionTime = currentTime;
                                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
                                    if(UIBroadcastReceiver.isBandConnected(fragment.get().getContext())) {
                                        // The position is captured before the entry is removed, so
                                        // the undo listener gets the slot the row held.
                                        int position = getAdapterPosition();
                                        if (entry.getId() > 0){
                                            boolean result = MiBandIntentService.sendTimeReminder(fragment.get().getSharedPrefs(), fragment.get().getSettings(), fragment.get().getContext(), entry, true, 0, true);
                                            if (!result) {
                                                Snackbar.make(fragment.get().getView(), R.string.status_band_bluetooth_disconnected, Snackbar.LENGTH_LONG).show();
                                                break;
                                            }
                                            SupportSQLiteDatabase database = ((TimeActivity) fragment.get().getActivity()).dbHelper.db.getWritableDatabase();
                                            database.delete("time_alarm", "_id = ?", new String[]{String.valueOf(entry.getId())});
                                        }
                                        alarmEntries.remove(entry);

                                        Snackbar s = Snackbar.make(fragment.get().getView(), R.string.status_time_alarm_deleted, Snackbar.LENGTH_LONG);
                                        s.setAction(R.string.undobar_button_undo_text, new SnackbarUndoListener2(TimeAlarmAdapter.this, s, entry, position));
                                        s.show();
                                    }
                                    else {
                                        Snackbar.make(fragment.get().getView(), R.string.status_band_bluetooth_disconnected, Snackbar.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    fragment.get().startActivityForResult(intent, ACTIVITY_REQUEST_BT_ENABLE);
                                }
                            }
                            break;
                        // The edit button and a tap on the card both open the editor for this
                        // entry, using the fragment's shared deadline rather than the adapter's.
                        case R.id.button_time_alarm_edit:
                        case R.id.item_time_alarm:
                            if (!fragment.get().isResumed()) {
                                break;
                            }
                            if (currentTime >= fragment.get().lastActionTime) {
                                fragment.get().lastActionTime = currentTime + 1200L;
                                Intent intent = new Intent(fragment.get().getActivity(), TimeEditActivity.class);
                                Objects.requireNonNull((MainActivity2) fragment.get().getActivity());
                                intent.putExtra("hu.selronia.mibandage.extra.ARGUMENT_PREMIUM", MainActivity2.premium);
                                // The entry id is the same extra that onActivityResult reads back
                                // to reload the edited alarm.
                                intent.putExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", entry.getId());
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view,
                                        0, 0, view.getWidth(), view.getHeight());

                                fragment.get().startActivityForResult(intent, ALARM_SET_REQUEST_CODE, options.toBundle());
                            }
                            break;
                        default:
                            // Do nothing.
                    }
                }
            }
        }

        /**
         * Walks one week, starting at the locale's first day. The toggle filled at each step is
         * chosen by the loop index, not by the weekday: step i fills the toggle named after
         * Calendar day i, while the label and checked state come from the calendar's actual day.
         * Example: with Monday first, step 1 fills sundayToggle with Monday's abbreviation and
         * isDayMonday, and step 7 fills saturdayToggle with Sunday's.
         */
        public final void bindDayToggles(TimeAlarmEntry entry, TimeAlarmViewHolder timeAlarmViewHolder, boolean reSelect) {
            int firstDayWeek = calendar.getFirstDayOfWeek();

            calendar.set(Calendar.DAY_OF_WEEK, firstDayWeek);
            // Sets the hour to the day's minimum; the loop then adds one day per step.
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));

            for (int i = 1; i <= 7; i++) {
                boolean selected = false;

                // With reSelect true the entry may be null, so it is not read here.
                if (!reSelect) {
                    switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY:
                            selected = entry.isDaySunday();
                            break;
                        case Calendar.MONDAY:
                            selected = entry.isDayMonday();
                            break;
                        case Calendar.TUESDAY:
                            selected = entry.isDayTuesday();
                            break;
                        case Calendar.WEDNESDAY:
                            selected = entry.isDayWednesday();
                            break;
                        case Calendar.THURSDAY:
                            selected = entry.isDayThursday();
                            break;
                        case Calendar.FRIDAY:
                            selected = entry.isDayFriday();
                            break;
                        case Calendar.SATURDAY:
                            selected = entry.isDaySaturday();
                            break;
                        default:
                            // Do nothing.
                    }
                }
                String dayAbbrev = UiUtils.getShortDayName(calendar);
                switch (i) {
                    case Calendar.SUNDAY:
                        // Label pass: the same text is used for the on and off states, then the
                        // case stops; checked state and alpha are left alone.
                        if (reSelect) {
                            timeAlarmViewHolder.sundayToggle.setText(dayAbbrev);
                            timeAlarmViewHolder.sundayToggle.setTextOn(dayAbbrev);
                            timeAlarmViewHolder.sundayToggle.setTextOff(dayAbbrev);
                            break;
                        }
                        // Alpha 0.52 marks an enabled alarm and 0.26 a disabled one; the same rule
                        // repeats for each day below.
                        if (entry.isEnabled()) {
                            timeAlarmViewHolder.sundayToggle.setAlpha(0.52f);
                        } else {
                            timeAlarmViewHolder.sundayToggle.setAlpha(0.26f);
                        }
                        timeAlarmViewHolder.sundayToggle.setChecked(selected);
                        break;
                    case Calendar.MONDAY:
                        if (reSelect) {
                            timeAlarmViewHolder.mondayToggle.setText(dayAbbrev);
                            timeAlarmViewHolder.mondayToggle.setTextOn(dayAbbrev);
                            timeAlarmViewHolder.mondayToggle.setTextOff(dayAbbrev);
                            break;
                        }
                        if (entry.isEnabled()) {
                            timeAlarmViewHolder.mondayToggle.setAlpha(0.52f);
                        } else {
                            timeAlarmViewHolder.mondayToggle.setAlpha(0.26f);
                        }
                        timeAlarmViewHolder.mondayToggle.setChecked(selected);
                        break;
                    case Calendar.TUESDAY:
                        if (reSelect) {
                            timeAlarmViewHolder.tuesdayToggle.setText(dayAbbrev);
                            timeAlarmViewHolder.tuesdayToggle.setTextOn(dayAbbrev);
                            timeAlarmViewHolder.tuesdayToggle.setTextOff(dayAbbrev);
                            break;
                        }
                        if (entry.isEnabled()) {
                            timeAlarmViewHolder.tuesdayToggle.setAlpha(0.52f);
                        } else {
                            timeAlarmViewHolder.tuesdayToggle.setAlpha(0.26f);
                        }
                        timeAlarmViewHolder.tuesdayToggle.setChecked(selected);
                        break;
                    case Calendar.WEDNESDAY:
                        if (reSelect) {
                            timeAlarmViewHolder.wednesdayToggle.setText(dayAbbrev);
                            timeAlarmViewHolder.wednesdayToggle.setTextOn(dayAbbrev);
                            timeAlarmViewHolder.wednesdayToggle.setTextOff(dayAbbrev);
                            break;
                        }
                        if (entry.isEnabled()) {
                            timeAlarmViewHolder.wednesdayToggle.setAlpha(0.52f);
                        } else {
                            timeAlarmViewHolder.wednesdayToggle.setAlpha(0.26f);
                        }
                        timeAlarmViewHolder.wednesdayToggle.setChecked(selected);
                        break;
                    case Calendar.THURSDAY:
                        if (reSelect) {
                            timeAlarmViewHolder.thursdayToggle.setText(dayAbbrev);
                            timeAlarmViewHolder.thursdayToggle.setTextOn(dayAbbrev);
                            timeAlarmViewHolder.thursdayToggle.setTextOff(dayAbbrev);
                            break;
                        }
                        if (entry.isEnabled()) {
                            timeAlarmViewHolder.thursdayToggle.setAlpha(0.52f);
                        } else {
                            timeAlarmViewHolder.thursdayToggle.setAlpha(0.26f);
                        }
                        timeAlarmViewHolder.thursdayToggle.setChecked(selected);
                        break;
                    case Calendar.FRIDAY:
                        if (reSelect) {
                            timeAlarmViewHolder.fridayToggle.setText(dayAbbrev);
                            timeAlarmViewHolder.fridayToggle.setTextOn(dayAbbrev);
                            timeAlarmViewHolder.fridayToggle.setTextOff(dayAbbrev);
                            break;
                        }
                        if (entry.isEnabled()) {
                            timeAlarmViewHolder.fridayToggle.setAlpha(0.52f);
                        } else {
                            timeAlarmViewHolder.fridayToggle.setAlpha(0.26f);
                        }
                        timeAlarmViewHolder.fridayToggle.setChecked(selected);
                        break;
                    case Calendar.SATURDAY:
                        if (reSelect) {
                            timeAlarmViewHolder.saturdayToggle.setText(dayAbbrev);
                            timeAlarmViewHolder.saturdayToggle.setTextOn(dayAbbrev);
                            timeAlarmViewHolder.saturdayToggle.setTextOff(dayAbbrev);
                            break;
                        }
                        if (entry.isEnabled()) {
                            timeAlarmViewHolder.saturdayToggle.setAlpha(0.52f);
                        } else {
                            timeAlarmViewHolder.saturdayToggle.setAlpha(0.26f);
                        }
                        timeAlarmViewHolder.saturdayToggle.setChecked(selected);
                        break;
                    default:
                        break;
                }
                // Adds one day, so the weekday wraps from Saturday to Sunday as the date moves on;
                // the next call resets the weekday before walking again.
                calendar.add(Calendar.DAY_OF_WEEK, 1);
            }
        }
    }
}
