/*
 * Settings screen for incoming-call and missed-call alerts. Each switch change is written straight
 * to the preference store through getSettings(), and refreshSwitches(true) then re-reads those
 * preferences to set switch states, visibility, the missed-call icon and the prefix text. Views
 * are looked up in onActivityCreated, which also turns off the call-text and end-call preferences
 * when a permission they need is no longer granted; onStart posts a DelayedInvokeRunnable after
 * the short animation time. Permission requests use codes 5 and 6, and onRequestPermissionsResult
 * re-checks the matching switch when they are granted. Pickers opened from onClick report back
 * through onActivityResult with codes 1, 3 and 4, and each of those branches calls
 * refreshSwitches(true).
 */
package unnamed;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import hu.selronia.mibandage.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.UIBroadcastReceiver;

/**
 * Listens both for switch toggles and for clicks on the three text fields. Every listener is
 * attached to this fragment, so all events funnel into onCheckedChanged and onClick.
 */
public final class MiBandCallSettingsFragment extends BaseFragment implements SwitchMaterial.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Each switch is tied to the preference key that matches its view id, for example
     * pref_call_missed. refreshSwitches detaches a switch's listener while setting it from the
     * stored value.
     */
    public SwitchMaterial callSwitch, textSwitch, callNetTextSwitch, notificationEndSwitch, missedCallSwitch, missedCallNetSwitch;
    /**
     * These fields act as buttons that open pickers; their text is set by this fragment, not typed
     * by the user.
     */
    public TextInputEditText deviceInput, missedTextInput, missedAlertInput;
    /**
     * Labels from custom_vibration_states. refreshSwitches shows index 0 when no custom call
     * vibration is stored and index 1 otherwise, so the array needs at least two entries.
     */
    public String[] statusTexts;
    public View callOptionsGroup;
    public int accentColor;
    /**
     * Read from the arguments in onCreate, replaced in onActivityCreated by the bonded device from
     * shared preferences, and cleared in onDestroy.
     */
    public DeviceModel bandType;
    /**
     * Earliest time, in epoch milliseconds, at which the next dialog-opening click is accepted.
     * All three click targets share it.
     */
    public long lastClickTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments bandType stays null until onActivityCreated sets it.
            bandType = (DeviceModel) getArguments().getSerializable("hu.selronia.mibandage.extra.MI_BAND_TYPE");
        }
        accentColor = UiUtils.getAccentColor(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_form, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The SDK level is read once. ANSWER_PHONE_CALLS is only checked on Android O (API 26) and
        // later.
        int SDK_INT = Build.VERSION.SDK_INT;
        super.onActivityCreated(savedInstanceState);
        callSwitch = getView().findViewById(R.id.pref_call);
        textSwitch = getView().findViewById(R.id.pref_call_text);

        // If call text was stored as on but a needed permission has been revoked, the switch and
        // the preference are both turned off. The checks stop at the first missing permission, so
        // at most one branch runs.
        if (getSettings().getCallText()) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                textSwitch.setChecked(false);
                getSettings().setBoolean("pref_call_text", false);
            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                textSwitch.setChecked(false);
                getSettings().setBoolean("pref_call_text", false);
            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                textSwitch.setChecked(false);
                getSettings().setBoolean("pref_call_text", false);
            } else if (SDK_INT >= Build.VERSION_CODES.O && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                textSwitch.setChecked(false);
                getSettings().setBoolean("pref_call_text", false);
            }
        }

        callNetTextSwitch = getView().findViewById(R.id.pref_call_net_text);
        callOptionsGroup = getView().findViewById(R.id.call_options);
        notificationEndSwitch = getView().findViewById(R.id.pref_call_notification_end);
        // bandType must be non-null here because it is dereferenced right after. The bonded device
        // takes precedence over any model passed in the arguments.
        bandType = MiBandSessionState.getBondedDevice(getSharedPrefs());

        // The two extra action rows appear only for models that support custom vibration.
        boolean isMiband2 = bandType.isSupportCustomVibration();
        View actionHr21 = getView().findViewById(R.id.action_hr21);
        View actionHr31 = getView().findViewById(R.id.action_hr31);
        if (isMiband2) {
            actionHr21.setVisibility(View.VISIBLE);
            actionHr31.setVisibility(View.VISIBLE);
        } else {
            actionHr21.setVisibility(View.GONE);
            actionHr31.setVisibility(View.GONE);
        }
        deviceInput = getView().findViewById(R.id.pref_call_device);
        // Clicks on this field go to onClick, which opens the custom call vibration picker.
        deviceInput.setOnClickListener(this);
        statusTexts = getResources().getStringArray(R.array.custom_vibration_states);

        // The same revocation check is applied to end-call notifications, which additionally need
        // CALL_PHONE.
        if (getSettings().getCallNotificationEnd()){
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                notificationEndSwitch.setChecked(false);
                getSettings().setBoolean("pref_call_notification_end", false);
            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                notificationEndSwitch.setChecked(false);
                getSettings().setBoolean("pref_call_notification_end", false);
            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                notificationEndSwitch.setChecked(false);
                getSettings().setBoolean("pref_call_notification_end", false);
            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                notificationEndSwitch.setChecked(false);
                getSettings().setBoolean("pref_call_notification_end", false);
            } else if (SDK_INT >= Build.VERSION_CODES.O && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                notificationEndSwitch.setChecked(false);
                getSettings().setBoolean("pref_call_notification_end", false);
            }
        }

        missedCallSwitch = getView().findViewById(R.id.pref_call_missed);
        missedCallNetSwitch = getView().findViewById(R.id.pref_call_missed_net);
        missedTextInput = getView().findViewById(R.id.pref_call_missed_text);
        // The label is the title_for_notification string formatted with the model's toString().
        missedTextInput.setText(getString(R.string.title_for_notification, bandType.toString()));
        missedTextInput.setOnClickListener(this);
        TextInputLayout layout = getView().findViewById(R.id.pref_call_missed_alert_layout);
        missedAlertInput = getView().findViewById(R.id.pref_call_missed_alert);
        missedAlertInput.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The runnable is posted to this fragment's view, not run at once, and waits
        // config_shortAnimTime milliseconds before it runs.
        getView().postDelayed(new DelayedInvokeRunnable(this), getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bandType = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int SDK_INT = Build.VERSION.SDK_INT;
        // The codes match the requests made in onCheckedChanged: 5 for call text (four
        // permissions) and 6 for end-call notification (five permissions). Checking a switch here
        // fires onCheckedChanged again, which re-verifies every permission and then stores true.
        switch (requestCode) {
            case 5:
                // The array length must equal the four permissions requested. Below API 26 the
                // last entry is ignored; for example, results {0,0,0,-1} on API 25 still turn the
                // switch on.
                if (grantResults.length == 4 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && (SDK_INT < Build.VERSION_CODES.O || grantResults[3] == PackageManager.PERMISSION_GRANTED)) {
                    textSwitch.setChecked(true);
                }
                break;
            case 6:
                // This is the five-permission version of the check above. Below API 26 the fifth
                // result, for ANSWER_PHONE_CALLS, is ignored.
                if (grantResults.length == 5 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED && (SDK_INT < Build.VERSION_CODES.O || grantResults[4] == PackageManager.PERMISSION_GRANTED)) {
                    notificationEndSwitch.setChecked(true);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pref_call_missed_text:
                // Returns early if the picker is already showing, so a second tap cannot stack a
                // second copy.
                if ((ActionListFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ActionListFragment.class.getSimpleName()) != null) return;
                // Shows the dialog only while the fragment is resumed and its activity is alive,
                // since committing a fragment after the activity state is saved throws.
                if (isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // ignore clicks that follow the previous one too closely
                    if (currentTimeMillis >= lastClickTime) {
                        String tempDir = MiBandageUtils.tempDir;
                        // For example, a click at t=10000 ms sets lastClickTime to 11200, so any
                        // click on the three targets before 11200 is ignored.
                        lastClickTime = currentTimeMillis + 1200;
                        String title = missedTextInput.getText().toString();
                        String selectedValue = getSettings().getCallMissedAlert();
                        // The stored alert is passed in as the preselected value, with the block
                        // icon and defined-vibration options turned off. The choice comes back as
                        // request code 3 and is stored as pref_call_missed_alert.
                        ActionListFragment fragment = new ActionListFragment();
                        Bundle args = new Bundle();
                        args.putInt("hu.selronia.mibandage.action.REQUEST_CODE", 3);
                        args.putString("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_TITLE", title);
                        args.putString("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_SELECTED_VALUE", selectedValue);
                        args.putBoolean("hu.selronia.mibandage.extra.ARGUMENT_BLOCK_ICON_ENABLED", false);
                        args.putBoolean("hu.selronia.mibandage.extra.ARGUMENT_VIBRATE_DEFINED_ENABLED", false);
                        fragment.setArguments(args);
                        // The target fragment and code 3 route the picker's result into this
                        // fragment's onActivityResult.
                        fragment.setTargetFragment(this, 3);
                        fragment.show(getActivity().getSupportFragmentManager(), ActionListFragment.class.getSimpleName());
                    }
                }
                break;
            case R.id.pref_call_missed_alert:
                if ((TextInputDialog) getActivity().getSupportFragmentManager().findFragmentByTag(TextInputDialog.class.getSimpleName()) != null) return;
                if (isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis >= lastClickTime) {
                        String tempDir = MiBandageUtils.tempDir;
                        lastClickTime = currentTimeMillis + 1200;
                        // This input dialog uses the field's hint as its label and is bound to
                        // missedAlertInput with request code 4. onActivityResult stores its value
                        // as pref_call_missed_text_prefix.
                        TextInputDialog inputDialog = TextInputDialog.newInstanceForView(this, 4, missedAlertInput.getHint().toString(), missedAlertInput, false);
                        inputDialog.setTitleImage(R.drawable.back_menu_24dp);
                        inputDialog.show(getActivity().getSupportFragmentManager(), TextInputDialog.class.getSimpleName());
                    }
                }
                break;
            case R.id.pref_call_device: {
                // getDefaultAdapter returns null on devices without Bluetooth. In that case the
                // enable request is skipped and the connection check runs instead.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Code 100 falls into the default branch of onActivityResult, so nothing is
                    // refreshed after the system Bluetooth prompt closes.
                    startActivityForResult(enableIntent, 100);
                } else {
                    // The vibration picker is offered only while the band is connected; otherwise
                    // a snackbar explains why nothing opens.
                    boolean isConnected = UIBroadcastReceiver.isBandConnected(getContext());
                    if (isConnected) {
                        // The lookup and show() both use ListPickerSheet's simple name as the tag,
                        // so the duplicate check finds the sheet this branch opened.
                        if ((BottomListDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName()) != null) return;
                        if (isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                            long currentTimeMillis = System.currentTimeMillis();
                            if (currentTimeMillis >= lastClickTime) {
                                String tempDir = MiBandageUtils.tempDir;
                                lastClickTime = currentTimeMillis + 1200;
                                // Opens with request code 1, the CALL key and the stored custom
                                // call vibration. For code 1, onActivityResult only refreshes,
                                // which re-reads getCustomVibrationCall to update the field label.
                                BottomListDialogFragment fragment = BottomListDialogFragment.newInstance(this, 1, null, "CALL", getSettings().getCustomVibrationCall());
                                fragment.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                            }
                        }
                    } else {
                        Snackbar.make(getView(), R.string.toast_band_unpaired, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        int SDK_INT = Build.VERSION.SDK_INT;
        switch (compoundButton.getId()) {
            case R.id.pref_call:
                // Plain switches store their new value and refresh, so a visibility change, such
                // as hiding the call-text switch, takes effect at once.
                getSettings().setBoolean("pref_call", checked);
                refreshSwitches(true);
                break;
            case R.id.pref_call_text:
                // Turning this on requires every permission. At the first one missing, the switch
                // and preference are reset to false and all four permissions are requested
                // together with code 5. setChecked(false) re-enters this method with checked
                // false, which stores false and refreshes again.
                if (checked) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        textSwitch.setChecked(false);
                        getSettings().setBoolean("pref_call_text", false);
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.ANSWER_PHONE_CALLS}, 5);
                    } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                        textSwitch.setChecked(false);
                        getSettings().setBoolean("pref_call_text", false);
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.ANSWER_PHONE_CALLS}, 5);
                    } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        textSwitch.setChecked(false);
                        getSettings().setBoolean("pref_call_text", false);
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.ANSWER_PHONE_CALLS}, 5);
                    } else if (SDK_INT >= Build.VERSION_CODES.O && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                        textSwitch.setChecked(false);
                        getSettings().setBoolean("pref_call_text", false);
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.ANSWER_PHONE_CALLS}, 5);
                    } else {
                        getSettings().setBoolean("pref_call_text", true);
                    }
                } else {
                    getSettings().setBoolean("pref_call_text", false);
                }
                refreshSwitches(true);
                break;
            case R.id.pref_call_missed:
                getSettings().setBoolean("pref_call_missed", checked);
                refreshSwitches(true);
                break;
            case R.id.pref_call_missed_net:
                getSettings().setBoolean("pref_call_missed_net", checked);
                refreshSwitches(true);
                break;
            case R.id.pref_call_net_text:
                getSettings().setBoolean("pref_call_net_text", checked);
                refreshSwitches(true);
                break;
            case R.id.pref_call_notification_end:
                // This follows the same flow as the call-text switch, but it needs CALL_PHONE as
                // well and asks for five permissions with code 6.
                if (checked) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        notificationEndSwitch.setChecked(false);
                        getSettings().setBoolean("pref_call_notification_end", false);
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS}, 6);
                    } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                        notificationEndSwitch.setChecked(false);
                        getSettings().setBoolean("pref_call_notification_end", false);
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS}, 6);
                    } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        notificationEndSwitch.setChecked(false);
                        getSettings().setBoolean("pref_call_notification_end", false);
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS}, 6);
                    } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        notificationEndSwitch.setChecked(false);
                        getSettings().setBoolean("pref_call_notification_end", false);
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS}, 6);
                    } else if (SDK_INT >= Build.VERSION_CODES.O && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                        notificationEndSwitch.setChecked(false);
                        getSettings().setBoolean("pref_call_notification_end", false);
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS}, 6);
                    } else {
                        getSettings().setBoolean("pref_call_notification_end", true);
                    }
                } else {
                    getSettings().setBoolean("pref_call_notification_end", false);
                }
                refreshSwitches(true);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-zero result code is handled; 0 (RESULT_CANCELED) leaves the preferences
        // unchanged. Codes 3 and 4 read the value from data, so those pickers must return an
        // Intent.
        MiBandPreferences preferences = getSettings();
        if (resultCode != 0 && preferences != null) {
            switch (requestCode) {
                default: break;
                case 1:
                    refreshSwitches(true);
                    break;
                case 3:
                    preferences.setString("pref_call_missed_alert", data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE"));
                    refreshSwitches(true);
                    break;
                case 4:
                    preferences.setString("pref_call_missed_text_prefix", data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE"));
                    refreshSwitches(true);
                    break;
            }
        }
    }

    /**
     * Does nothing unless invoked is true and preferences are available; every call in this class
     * passes true.
     */
    public void refreshSwitches(boolean invoked) {
        MiBandPreferences preferences = getSettings();
        if (preferences != null && invoked) {
            // listeners are detached while syncing so the stored values are not written back
            callSwitch.setOnCheckedChangeListener(null);
            callSwitch.setChecked(preferences.getCall());
            callSwitch.setOnCheckedChangeListener(this);

            // The call-text switch is shown and synced only while calls are on. While hidden it
            // keeps its last checked state.
            if (callSwitch.isChecked()) {
                textSwitch.setOnCheckedChangeListener(null);
                textSwitch.setVisibility(View.VISIBLE);
                textSwitch.setChecked(preferences.getCallText());
                textSwitch.setOnCheckedChangeListener(this);
            } else {
                textSwitch.setVisibility(View.GONE);
            }
            callNetTextSwitch.setOnCheckedChangeListener(null);
            callNetTextSwitch.setChecked(preferences.getCallNetText());
            callNetTextSwitch.setOnCheckedChangeListener(this);
            notificationEndSwitch.setOnCheckedChangeListener(null);
            notificationEndSwitch.setChecked(preferences.getCallNotificationEnd());
            notificationEndSwitch.setOnCheckedChangeListener(this);

            // When no custom call vibration is stored the default label is shown; any stored value
            // shows the custom label.
            deviceInput.setText(preferences.getCustomVibrationCall() == null ? statusTexts[0] : statusTexts[1]);
            // The shared call options and the end-call switch appear while either incoming-call
            // alert is on.
            if (callSwitch.isChecked() || callNetTextSwitch.isChecked()) {
                callOptionsGroup.setVisibility(View.VISIBLE);
                notificationEndSwitch.setVisibility(View.VISIBLE);
            } else {
                callOptionsGroup.setVisibility(View.GONE);
                notificationEndSwitch.setVisibility(View.GONE);
            }

            missedCallSwitch.setOnCheckedChangeListener(null);
            // Both missed-call switches default to on when their keys have never been written.
            missedCallSwitch.setChecked(preferences.getBoolean("pref_call_missed", true));
            missedCallSwitch.setOnCheckedChangeListener(this);
            missedCallNetSwitch.setOnCheckedChangeListener(null);
            missedCallNetSwitch.setChecked(preferences.getBoolean("pref_call_missed_net", true));
            missedCallNetSwitch.setOnCheckedChangeListener(this);

            // The missed-call fields, their icon and the prefix text are updated only while a
            // missed-call alert is enabled; otherwise both fields are hidden.
            if (missedCallSwitch.isChecked() || missedCallNetSwitch.isChecked()) {
                missedTextInput.setVisibility(View.VISIBLE);
                missedAlertInput.setVisibility(View.VISIBLE);
                String alert = preferences.getCallMissedAlert();
                // The start icon shows the stored alert for this model, tinted with
                // alert_icon_color, and a back arrow is placed at the end edge.
                Drawable alertIcon = AlertIconManager.getDrawable(alert, getContext(), bandType);
                alertIcon.setTintList(AppCompatResources.getColorStateList(getContext(), R.color.alert_icon_color));
                Drawable navigateIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_back_18dp);
                missedTextInput.setCompoundDrawablesRelativeWithIntrinsicBounds(alertIcon, null, navigateIcon, null);
                missedAlertInput.setText(getSettings().getCallMissedTextPrefix());

                // Because && binds tighter than ||, this reads (A && B) || C || D. The prefix
                // field is disabled on models without icon text unless the alert is
                // ALERT_MESSAGE_TEXT, and for the two vibrate alerts on any model. For example, a
                // model with icon text and ALERT_VIBRATE gives false || true, so the field is
                // disabled.
                boolean disableTextInput = !bandType.isSupportIconText() && !MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT.name().equals(alert) ||
                                          MiBandIntentService.AlertAction.ALERT_VIBRATE.name().equals(alert) ||
                                          MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED.name().equals(alert);
                if (disableTextInput) {
                    missedAlertInput.setEnabled(false);
                } else {
                    missedAlertInput.setEnabled(true);
                }
            } else {
                missedTextInput.setVisibility(View.GONE);
                missedAlertInput.setVisibility(View.GONE);
            }
        }
    }
}
