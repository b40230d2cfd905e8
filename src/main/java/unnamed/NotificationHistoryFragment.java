/*
 * Runs a notification settings screen: each switch shows a stored flag and writes changes back
 * under its own preference key, and four of them refuse to turn on until notification-listener
 * access has been reported. Row clicks open list pickers and dialogs that target this fragment
 * with request codes 1 to 5, and onActivityResult stores the returned value for each code and
 * redraws the text fields through refreshSummaries. onResume registers AccessReceiver and asks for
 * an access check whose result sets accessEnabled; onPause unregisters it. Views and string arrays
 * are wired in onActivityCreated, so the click handlers and refreshSummaries depend on it having
 * run first.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;

import hu.selronia.mibandage.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.AndroidNotificationListenerService;
import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.UIBroadcastReceiver;
import hu.selronia.mibandage.ui.NotificationActivity;

import java.lang.ref.WeakReference;

public final class NotificationHistoryFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bonded device model, loaded in onActivityCreated and cleared in onDestroy; it decides
     * whether the interval row is shown and is passed to the alert icon lookup.
     */
    public DeviceModel settings;
    /**
     * Tint colors for the default-app icon button, resolved in onCreate so they are ready when
     * onActivityCreated and the switch listener apply them.
     */
    public int activeTint;
    public int inactiveTint;

    /**
     * Non-null only between onResume and onPause; the null checks keep it from being registered
     * twice or unregistered when not registered.
     */
    public AccessReceiver accessReceiver;
    /**
     * Latest access result delivered by AccessReceiver. It starts false, so the gated switches
     * reject being turned on until the first result arrives.
     */
    public boolean accessEnabled;

    public TextInputEditText intervalEdit;
    /**
     * Parallel to intervalValues: intervalLabels[i] is the text shown for stored value
     * intervalValues[i], so both arrays must have the same order and length for refreshSummaries.
     */
    public String[] intervalLabels;
    public String[] intervalValues;

    public TextInputEditText appEdit;
    /**
     * Index 0 is shown when no custom notification vibration is stored, index 1 when one is.
     */
    public String[] statusLabels;

    public TextInputEditText counterEdit;
    /**
     * Parallel to counterValues in the same way as the interval arrays.
     */
    public String[] counterLabels;
    public String[] counterValues;

    /**
     * Earliest time in milliseconds at which the next picker may open. It is shared by the alert,
     * app, counter and interval pickers, so a tap on any of them blocks all four for 1.2 seconds.
     */
    public long lastClickTime;

    public NotificationHistoryFragment() {
        accessEnabled = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view is inflated without attaching; the fragment framework attaches the returned
        // view itself.
        return inflater.inflate(2131493013,
                container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        NotificationActivity activity = (NotificationActivity) getActivity();
        settings = MiBandSessionState.getBondedDevice(getSharedPrefs());

        // The first four switches share one pattern: turning one on without access snaps it back
        // and shows the access snackbar, otherwise the flag is saved. Calling setChecked(false)
        // inside the listener fires it again with isChecked false, which takes the else branch,
        // stores false and, for these first three, asks the listener service to update.
        boolean i1 = getSettings().getConnectedHaveNotif();
        final SwitchMaterial      notifySwitch = (SwitchMaterial) getView().findViewById(R.id.sw_notification_alarm);
        notifySwitch.setChecked(i1);
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !accessEnabled) {
                    notifySwitch.setChecked(false);
                    showAccessSnackbar();
                } else {
                    getSettings().setBoolean("pref_connected_have_notif", isChecked);
                    restartNotificationService();
                }
            }
        });

        boolean l1 = getSettings().getConnectedHaveNotifImmediate();
        final SwitchMaterial      immediateSwitch = (SwitchMaterial) getView().findViewById(R.id.sw_notification_alarm_immediate);
        immediateSwitch.setChecked(l1);
        immediateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !accessEnabled) {
                    immediateSwitch.setChecked(false);
                    showAccessSnackbar();
                } else {
                    getSettings().setBoolean("pref_connected_have_notif_immediate", isChecked);
                    restartNotificationService();
                }
            }
        });

        boolean t1 = getSettings().getConnectedHaveNotifReminder();
        final SwitchMaterial      reminderSwitch = (SwitchMaterial) getView().findViewById(R.id.sw_notification_alarm_reminder);
        reminderSwitch.setChecked(t1);
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !accessEnabled) {
                    reminderSwitch.setChecked(false);
                    showAccessSnackbar();
                } else {
                    getSettings().setBoolean("pref_connected_have_notif_reminder", isChecked);
                    restartNotificationService();
                }
            }
        });

        // Same access gate as above, but changing this flag does not ask the notification service
        // to update.
        boolean ongoing = getSettings().getBoolean("pref_connected_have_notif_ongoing", false);
        final SwitchMaterial      ongoingSwitch = (SwitchMaterial) getView().findViewById(R.id.sw_notification_alarm_ongoing);
        ongoingSwitch.setChecked(ongoing);
        ongoingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !accessEnabled) {
                    ongoingSwitch.setChecked(false);
                    showAccessSnackbar();
                } else {
                    getSettings().setBoolean("pref_connected_have_notif_ongoing", isChecked);
                }
            }
        });

        // Screen-off and wakelock switches have no access gate; the wakelock flag defaults to true
        // when nothing is stored, screen-off to false.
        boolean screenOffEnabled = getSettings().getBoolean("pref_connected_have_notif_screen_off", false);
        final SwitchMaterial      screenOffSwitch = (SwitchMaterial) getView().findViewById(R.id.sw_notification_screen_off_alarm);
        screenOffSwitch.setChecked(screenOffEnabled);
        screenOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSettings().setBoolean("pref_connected_have_notif_screen_off", isChecked);
            }
        });

        boolean wakelockEnabled = getSettings().getBoolean("pref_connected_have_notif_wakelock", true);
        final SwitchMaterial      wakelockSwitch = (SwitchMaterial) getView().findViewById(R.id.sw_notification_wakelock_alarm);
        wakelockSwitch.setChecked(wakelockEnabled);
        wakelockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSettings().setBoolean("pref_connected_have_notif_wakelock", isChecked);
            }
        });

        intervalEdit = (TextInputEditText) getView().findViewById(R.id.ev_notification_interval);
        intervalEdit.setOnClickListener(this);
        intervalLabels = getResources().getStringArray(2130903056);
        intervalValues = getResources().getStringArray(2130903057);

        final View tlayout = getView().findViewById(R.id.notification_interval);
        // The interval row is only shown for devices that support custom vibration; the click
        // listener and summary are set up either way.
        if (settings.isSupportCustomVibration()) {
            tlayout.setVisibility(View.VISIBLE);
        } else {
            tlayout.setVisibility(View.GONE);
        }

        appEdit = (TextInputEditText) getView().findViewById(R.id.ev_notification_app);
        appEdit.setOnClickListener(this);
        statusLabels = getResources().getStringArray(R.array.reminder_vibration_labels);

        counterEdit = (TextInputEditText) getView().findViewById(R.id.ev_notification_counter);
        counterEdit.setOnClickListener(this);
        counterLabels = getResources().getStringArray(2130903058);
        counterValues = getResources().getStringArray(2130903059);

        boolean defaultAppEnabled = getSettings().getBoolean("pref_connected_have_notif_default_app", false);
        final AppCompatImageButton defaultAppButton = (AppCompatImageButton) getView().findViewById(R.id.switch_default_icon_button);
        // mutate() gives this button its own drawable state, so the tints set below do not change
        // other users of the same drawable resource.
        defaultAppButton.setImageDrawable(AppCompatResources.getDrawable(getContext(), 2131231095).mutate());
        final SwitchMaterial      defaultAppSwitch = (SwitchMaterial) getView().findViewById(R.id.sw_notification_default);
        defaultAppSwitch.setChecked(defaultAppEnabled);
        // Tapping the icon flips the switch, and the switch listener then saves the flag and
        // retints the icon, so both controls stay in step.
        defaultAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultAppSwitch.setChecked(!defaultAppSwitch.isChecked());
            }
        });
        defaultAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSettings().setBoolean("pref_connected_have_notif_default_app", isChecked);
                if (isChecked) {
                    defaultAppButton.getDrawable().setTint(activeTint);
                } else {
                    defaultAppButton.getDrawable().setTint(inactiveTint);
                }
            }
        });
        // At startup only the disabled state is tinted here; the active tint is applied by the
        // switch listener when the flag is turned on.
        if (!defaultAppEnabled) {
            defaultAppButton.getDrawable().setTint(inactiveTint);
        }

        boolean preSignalEnabled = getSettings().getConnectedHaveNotifPreSignal();
        String alertValue = getSettings().getConnectedHaveNotifPreSignalAlert();

        final AppCompatImageButton alertButton = (AppCompatImageButton)getView().findViewById(R.id.alert_icon_button);
        final SwitchMaterial preSignalSwitch = (SwitchMaterial) getView().findViewById(R.id.switch_prevent_signal);
        final AppCompatImageButton vibrateButton = (AppCompatImageButton)getView().findViewById(R.id.vibration_icon_button);
        final MaterialTextView vibrateLabel = (MaterialTextView)getView().findViewById(R.id.vibration_icon_label);
        // The alert icon is chosen from the stored alert value and mutated so later icon swaps and
        // enabling do not affect shared drawables.
        alertButton.setImageDrawable(AlertIconManager.getDrawable(alertValue, getActivity(), settings).mutate());
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is shown only when none with this tag exists and both fragment and
                // activity are still active, so taps cannot stack a second dialog or call show()
                // during teardown.
                ActionListFragment contactPicker = (ActionListFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ActionListFragment.class.getSimpleName());
                if (contactPicker == null
                        && NotificationHistoryFragment.this.isResumed()
                        && !NotificationHistoryFragment.this.isRemoving()
                        && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()
                        ) {

                    // Ignore repeated taps within 1.2 seconds
                    long millis = System.currentTimeMillis();
                    // Example: a tap at 10,000 ms opens the picker and sets lastClickTime to
                    // 11,200; a tap at 10,500 is ignored, and one at 11,200 or later opens it
                    // again.
                    if (millis >= lastClickTime) {
                        lastClickTime = millis + 1200L;
                        String value = getSettings().getConnectedHaveNotifPreSignalAlert();
                        contactPicker = new ActionListFragment();
                        Bundle args = new Bundle();
                        // Request code 2 is set both in the arguments and as the target request
                        // code; onActivityResult case 2 stores the picked alert and updates the
                        // icon.
                        args.putInt("hu.selronia.mibandage.action.REQUEST_CODE", 2);
                        args.putString("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_TITLE", getString(2131821149));
                        args.putString("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_SELECTED_VALUE", value);
                        args.putBoolean("hu.selronia.mibandage.extra.ARGUMENT_BLOCK_ICON_ENABLED", false);
                        args.putBoolean("hu.selronia.mibandage.extra.ARGUMENT_VIBRATE_DEFINED_ENABLED", true);
                        contactPicker.setArguments(args);
                        contactPicker.setTargetFragment(NotificationHistoryFragment.this, 2);
                        contactPicker.show(getActivity().getSupportFragmentManager(), ActionListFragment.class.getSimpleName());
                    }
                }
            }
        });

        // This listener is set before setChecked below, but setChecked only fires it when the
        // state actually changes, so the block after it sets the enabled states explicitly for
        // every case.
        preSignalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSettings().setBoolean("pref_connected_have_notif_pre_signal", isChecked);
                String alertType = getSettings().getConnectedHaveNotifPreSignalAlert();
                if (isChecked) {
                    alertButton.setEnabled(true);
                    // Enum.valueOf needs the stored string to match an AlertAction constant name
                    // exactly; any other string throws. The vibration controls are only usable
                    // when pre-signal is on and the alert is ALERT_VIBRATE_DEFINED.
                    if(MiBandIntentService.AlertAction.valueOf(alertType) == MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED){
                        vibrateButton.setEnabled(true);
                        vibrateLabel.setEnabled(true);
                    } else { 
                        vibrateButton.setEnabled(false);       
                        vibrateLabel.setEnabled(false);
                    }
                } else { 
                    alertButton.setEnabled(false);
                    vibrateButton.setEnabled(false);
                    vibrateLabel.setEnabled(false);
                }
            }
        });
        // Same rule as the listener: everything off when pre-signal is off, vibration controls on
        // only for ALERT_VIBRATE_DEFINED.
        preSignalSwitch.setChecked(preSignalEnabled);
        if(!preSignalEnabled) {
            alertButton.setEnabled(false);
            vibrateButton.setEnabled(false);
            vibrateLabel.setEnabled(false);
        } else if(MiBandIntentService.AlertAction.valueOf(alertValue) == MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED) {
            vibrateButton.setEnabled(true);
        vibrateLabel.setEnabled(true);
        } else {
            vibrateButton.setEnabled(false);
            vibrateLabel.setEnabled(false);
        }

        // One handler serves both the vibration button and its label. It opens the dialog only
        // when none with this tag exists, with request code 3 and the stored intensity, pause and
        // times as initial values.
        final View.OnClickListener dialogFragmentClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrateDialogFragment vibrateDialog = (VibrateDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("VibrationDialogFragment");
                if (vibrateDialog == null) {
                    vibrateDialog = VibrateDialogFragment.newInstance(NotificationHistoryFragment.this, 3, 
                        2131298075,
                        getSettings().getConnectedHaveNotifPreSignalVibrationIntensity(),
                        getSettings().getConnectedHaveNotifPreSignalVibrationPause(),
                        getSettings().getConnectedHaveNotifPreSignalVibrationTimes());
                    vibrateDialog.show(getActivity().getSupportFragmentManager(), "VibrationDialogFragment");
                }
            }
        };
        vibrateButton.setOnClickListener(dialogFragmentClick);
        vibrateLabel.setOnClickListener(dialogFragmentClick);

        // Runs last because it reads the label and value arrays and writes the text fields
        // assigned above.
        refreshSummaries();

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result except cancel is handled, so each case must cope with whatever the dialog
        // returns. Request code 100 from the Bluetooth enable request matches no case and is
        // ignored.
        if (resultCode != Activity.RESULT_CANCELED) {
                switch (requestCode) {
                    // Request 1 comes from the app picker; this method stores nothing for it and
                    // only redraws the summaries.
                    case 1:
                        refreshSummaries();
                        break;
                    case 4:
                        // Request 4 is the counter picker: the chosen value is saved as the
                        // counter preference before the summaries are redrawn from it.
                        String appName = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                        getSettings().setString("pref_connected_have_notif_counter", appName);
                        refreshSummaries();
                        break;
                    case 2:
                        String type = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                        getSettings().setString("pref_connected_have_notif_pre_signal_alert", type);
                        // The buttons are looked up again because the references from
                        // onActivityCreated were local variables. The vibration controls follow
                        // the new alert type, enabled only for ALERT_VIBRATE_DEFINED.
                        AppCompatImageButton alertButton = (AppCompatImageButton)getView().findViewById(R.id.alert_icon_button);
                        alertButton.setImageDrawable(AlertIconManager.getDrawable(type, getContext(), settings).mutate());
                        AppCompatImageButton vibrateButton = (AppCompatImageButton)getView().findViewById(R.id.vibration_icon_button);
                        MaterialTextView vibrateLabel = (MaterialTextView)getView().findViewById(R.id.vibration_icon_label);
                        if(MiBandIntentService.AlertAction.valueOf(type) == MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED) {
                            vibrateButton.setEnabled(true);
                            vibrateLabel.setEnabled(true);
                        } else {
                            vibrateButton.setEnabled(false);
                            vibrateLabel.setEnabled(false);
                        }
                        break;
                    case 3:
                                // Only RESULT_OK saves the vibration settings; any other
                                // non-cancel code is ignored. A missing extra falls back to 1.
                                if (resultCode == Activity.RESULT_OK) {
                                    int intensity = data.getIntExtra("hu.selronia.mibandage.extra.RESULT_INTENSITY", 0x1); 
                                    int pause = data.getIntExtra("hu.selronia.mibandage.extra.RESULT_PAUSE", 0x1); 
                                    int times = data.getIntExtra("hu.selronia.mibandage.extra.RESULT_TIMES", 0x1); 
                                    getSettings().setInt("pref_connected_have_notif_pre_signal_vibration_intensity", intensity);
                                    getSettings().setInt("pref_connected_have_notif_pre_signal_vibration_pause", pause);
                                    getSettings().setInt("pref_connected_have_notif_pre_signal_vibration_times", times);
                        } 
                        break;
                    case 5:
                        String interval = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                        // The interval is saved before the broadcast, so AndroidBroadcastReceiver
                        // sees the new value. The reminder alarm action is sent only while the
                        // reminder switch is on.
                        getSettings().setString("pref_connected_have_notif_interval", interval);
                        if (getSettings().getConnectedHaveNotifReminder()) {
                            Intent broadcastIntent = new Intent(MiBandageApp.instance, AndroidBroadcastReceiver.class);
                            broadcastIntent.setAction("hu.selronia.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_ON");
                            getActivity().sendBroadcast(broadcastIntent);
                        }
                        refreshSummaries();
                        break;
                }
        }

    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.ev_notification_app:
                // The app row needs Bluetooth: if an adapter exists but is off, the system enable
                // dialog is started with request 100 and no picker opens. A device without an
                // adapter skips this and goes on to the connection check.
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter != null && !defaultAdapter.isEnabled()) {
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 100);
                    return;
                }
                // Without a connected band a snackbar is shown and no picker opens.
                if (!UIBroadcastReceiver.isBandConnected(this.getContext())) {
                    Snackbar.make(getView(), 2131820856, Snackbar.LENGTH_LONG).show();

                    return;
                }
                // The app, counter and interval pickers all use the ListPickerSheet tag, so at
                // most one of them is found and shown at a time.
                BottomListDialogFragment appPicker = (BottomListDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName());
                if (appPicker == null
                        && NotificationHistoryFragment.this.isResumed()
                        && !NotificationHistoryFragment.this.isRemoving()
                        && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()
                        ) {

                    long millis = System.currentTimeMillis();
                    if (millis >= lastClickTime) {
                        lastClickTime = millis + 1200L;
                        // Request code 1, no title, list kind "NOTIFICATION", and the current
                        // custom vibration as the preselected entry.
                        appPicker = BottomListDialogFragment.newInstance(NotificationHistoryFragment.this, 1,
                                null,
                                "NOTIFICATION",
                                getSettings().getCustomVibrationNotification());
                        appPicker.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                    }
                }
                break;
            case R.id.ev_notification_counter:
                ListPickerSheet contactPicker = (ListPickerSheet) getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName());
                if (contactPicker == null
                        && NotificationHistoryFragment.this.isResumed()
                        && !NotificationHistoryFragment.this.isRemoving()
                        && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()
                        ) {

                    long millis = System.currentTimeMillis();
                    if (millis >= lastClickTime) {
                        lastClickTime = millis + 1200L;
                        String value = getSettings().getConnectedHaveNotifCounter();
                        // Request code 4. The sheet title comes from the field's hint and the
                        // stored counter value is preselected; the result is saved in
                        // onActivityResult case 4.
                        contactPicker = ListPickerSheet.newInstance(NotificationHistoryFragment.this, 4,
                                counterEdit.getHint().toString(),
                                counterLabels,
                                counterValues,
                                value);
                        contactPicker.setTitleImage(2131231215);
                        contactPicker.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                    }
                }
                break;
            case R.id.ev_notification_interval:
                contactPicker = (ListPickerSheet) getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName());
                if (contactPicker == null
                        && NotificationHistoryFragment.this.isResumed()
                        && !NotificationHistoryFragment.this.isRemoving()
                        && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()
                        ) {

                    long millis = System.currentTimeMillis();
                    if (millis >= lastClickTime) {
                        lastClickTime = millis + 1200L;
                        String value = getSettings().getConnectedHaveNotifInterval();
                        // Request code 5 with the stored interval preselected; onActivityResult
                        // case 5 saves the choice and may broadcast the reminder alarm.
                        contactPicker = ListPickerSheet.newInstance(NotificationHistoryFragment.this, 5,
                                intervalEdit.getHint().toString(),
                                intervalLabels,
                                intervalValues,
                                value);
                        contactPicker.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved here, before onActivityCreated, because the default-app icon is tinted there.
        activeTint = UiUtils.getAccentColor(getContext());
        inactiveTint = UiUtils.getGridColor(getContext());
    }

    @Override
    public void onDestroy() {
        // Drops the device model, text fields and arrays so they are not held after the fragment
        // is destroyed.
        settings = null;
        intervalEdit = null;
        intervalLabels = null;
        intervalValues = null;
        counterEdit = null;
        counterLabels = null;
        counterValues = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so access results only arrive
        // while the screen is in the foreground.
        if (accessReceiver != null) {
            getContext().unregisterReceiver(accessReceiver);
            accessReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered before the check is requested, so the result broadcast cannot
        // be missed. The check runs on every resume, so accessEnabled reflects changes the user
        // made in system settings while away.
        if (accessReceiver == null) {
            accessReceiver = new AccessReceiver(this);
            getContext().registerReceiver(accessReceiver, new IntentFilter("hu.selronia.mibandage.action.CHECK_NOTIFICATION_LISTENER_SERVICE_RESULT"));
        }
        AndroidNotificationListenerService.requestNotificationListenerCheck(getContext());
    }

    public void showAccessSnackbar() {
        // Shown only while access is missing. The action opens the system notification-listener
        // settings as a new task that keeps no history and stays out of recents.
        if (!accessEnabled) {
            Snackbar  snackbar = Snackbar.make(getView(), 2131820849, Snackbar.LENGTH_LONG);
            snackbar.setAction(2131820869, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent();
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.setAction(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    startActivity(intent);
                }
            });
            snackbar.show();
        }
    }

    public void restartNotificationService() {
        // Asks the notification listener service to update its ongoing state from the current
        // settings; each gated switch except the ongoing one calls this after saving.
        AndroidNotificationListenerService.requestOngoingUpdateOptionally(getContext(), getSettings(), false);
    }

    public final void refreshSummaries() {
        String interval = getSettings().getConnectedHaveNotifInterval();
        int intervalIndex = 0;
        // Linear search for the stored value; the label at the matching index is shown. Example:
        // if the stored interval equals intervalValues[2], intervalLabels[2] is displayed. With no
        // match the field keeps its previous text.
        for (final String intervalValue : intervalValues) {
            if (interval.equals(intervalValue)) {
                intervalEdit.setText(intervalLabels[intervalIndex]);
                break;
            }
            intervalIndex++;
        }

        // Only null versus non-null matters here; the stored vibration itself is not shown.
        appEdit.setText((getSettings().getCustomVibrationNotification() == null)
                ? statusLabels[0]
                : statusLabels[1]);

        String counterApp = getSettings().getConnectedHaveNotifCounter();
        int counterIndex = 0;
        // Same search as for the interval, using the counter arrays.
        for (final String counter : counterValues) {
            if (counterApp.equals(counter)) {
                counterEdit.setText(counterLabels[counterIndex]);
                break;
            }
            counterIndex++;
        }
    }

    /**
     * Static with a weak reference, so the registered receiver does not keep the fragment in
     * memory; a result that arrives after the fragment is collected is dropped.
     */
    public static class AccessReceiver extends BroadcastReceiver {
        public final WeakReference<NotificationHistoryFragment> activityRef;

        public AccessReceiver(
                final NotificationHistoryFragment activity) {
            this.activityRef = new WeakReference<NotificationHistoryFragment>(activity);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The action is checked again although the filter already limits it to this action.
            if (intent.getAction().equals("hu.selronia.mibandage.action.CHECK_NOTIFICATION_LISTENER_SERVICE_RESULT")) {
                final NotificationHistoryFragment activity = activityRef.get();
                if (activity != null) {
                    // A missing extra counts as no access.
                    activity.accessEnabled = intent.getBooleanExtra("hu.selronia.mibandage.extra.NOTIFICATION_ACCESS_ENABLED", false);
                }
            }
        }

    }
}
