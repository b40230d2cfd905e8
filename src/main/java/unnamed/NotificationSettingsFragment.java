/*
 * Provides one settings fragment class that shows whichever nested screen of a single preference
 * XML is named in its arguments, then wires summaries, icons and change listeners for that screen
 * in onResume, using the bonded device model and stored values. Clicks on particular keys are
 * handled in onPreferenceTreeClick. Depending on the key, it passes the current settings to the
 * notification listener service, opens the vibration dialog or the ringtone and diagnostic
 * screens, or asks for notification policy access. Results from those screens come back through
 * onActivityResult, keyed by request code, and are written to the app settings. Between onResume
 * and onPause, every shared-preference change is mirrored into the app-wide MiBandPreferences
 * object, and two repeat-interval seek-bar steps are converted to milliseconds on the way.
 * onCreatePreferences must run first because it fills the fields that the other methods read.
 */
package unnamed;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.AndroidNotificationListenerService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.DiagnosticActivity;
import hu.selronia.mibandage.ui.SettingsActivity;

import java.text.DateFormat;

/**
 * Acts as the change listener for the two ring-volume seek bars, which onResume attaches
 * explicitly. It is also the shared-preference listener that mirrors stored values into the app
 * settings while the fragment is resumed.
 */
public final class NotificationSettingsFragment extends PreferenceFragmentCompat
  implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

  /**
   * Default shared preferences, set in onCreatePreferences and read in onResume for the bonded
   * device, the stored seek-bar values and the ringtone URI. onDestroy clears it.
   */
  public SharedPreferences preferences;
  /**
   * Obtained from the application context in onCreatePreferences. The ring stream's maximum level
   * sets both the seek-bar upper bound and the icon thresholds in onPreferenceChange.
   */
  public AudioManager      audioManager;

  @Override
  public boolean onPreferenceChange(Preference preference, final Object newValue) {
    final String preferenceKey = preference.getKey();

    // Only the two ring-volume keys are handled. Any other key returns false, which rejects the
    // change.
    switch (preferenceKey) {
      case "pref_connected_volume_ring":
      case "pref_disconnected_volume_ring":

        Drawable newDrawable = null;

        // Zero and negative values are modes rather than levels. 0 and -1 use two different normal
        // summaries, while -2, -3 and -4 use the priority, alarms and none summaries and share one
        // icon. Positive values are a ring level shown as the bare number. newValue must be an
        // Integer, as the seek bar supplies.
        switch ((Integer) newValue) {
          case -1:
            preference.setSummary(getString(R.string.volume_level_summary_normal_filtering));
            newDrawable = AppCompatResources.getDrawable(getActivity(), 2131231250);
            break;
          case 0:
            preference.setSummary(getString(R.string.volume_level_summary_normal));
            newDrawable = AppCompatResources.getDrawable(getActivity(), 2131231337);
            break;
          case -2:
            preference.setSummary(getString(R.string.volume_level_summary_priority));
            newDrawable = AppCompatResources.getDrawable(getActivity(), 2131231018);
            break;
          case -3:
            preference.setSummary(getString(R.string.volume_level_summary_alarms));
            newDrawable = AppCompatResources.getDrawable(getActivity(), 2131231018);
            break;
          case -4:
            preference.setSummary(getString(R.string.volume_level_summary_none));
            newDrawable = AppCompatResources.getDrawable(getActivity(), 2131231018);
            break;
          default:
            preference.setSummary(String.valueOf(((Integer) newValue).intValue()));

            // The level is compared against 90% and 30% of the ring maximum. For example, with a
            // maximum of 7 the thresholds are 6.3 and 2.1, so level 7 gets the first icon, levels
            // 3 to 6 the second, and levels 1 and 2 the third.
            int maxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

            double newValueDouble = ((Integer) newValue).intValue();

            if (newValueDouble > maxValue * 0.9) {
              newDrawable = AppCompatResources.getDrawable(getActivity(), 2131231340);
            }
            else if (newValueDouble > maxValue * 0.3) {
              newDrawable = AppCompatResources.getDrawable(getActivity(), 2131231342);
            }
            else {
              newDrawable = AppCompatResources.getDrawable(getActivity(), 2131231341);
            }

            break;
        }

        // The icon is replaced only when a drawable was found. The comparison is by object
        // identity, not by image content.
        if (newDrawable != null && preference.getIcon() != newDrawable) {
          preference.setIcon(newDrawable);
        }

        // Returning true lets the seek bar keep the new value. onResume also calls this method
        // directly with the stored value to draw the initial summary and icon.
        return true;
    }

    return false;
  }

  @Override
  public boolean onPreferenceTreeClick(Preference preference) {
    final int SDKVersion = Build.VERSION.SDK_INT;

    // For this key and the similar keys below that return false, the current settings are handed
    // to the notification listener service, and the click then continues with the preference's
    // normal handling.
    if (preference.getKey().equals("pref_connected_no_notif")) {
      AndroidNotificationListenerService.requestOngoingUpdateOptionally(getActivity(),
                                             MiBandageApp.getSettings(),
                                             false);
      return false;
    }
    else if (preference.getKey().equals("pref_connected_no_notif_wakelock")) {
      AndroidNotificationListenerService.requestOngoingUpdateOptionally(getActivity(),
                                             MiBandageApp.getSettings(),
                                             false);
      return false;
    }
    else if (preference.getKey().equals("pref_connected_no_notif_vibrate")) {
      // Opens the vibration dialog seeded with the stored intensity, pause and repeat count. The 2
      // passed here is the same number as the onActivityResult case that stores the dialog's
      // intensity, pause and times when its id is this key.
      VibrateDialogFragment.newInstance(this,
                                          2,
                                          preference.getKey(),
                                          MiBandageApp.getSettings().getConnectedNoNotifVibrationIntensity(),
                                          MiBandageApp.getSettings().getConnectedNoNotifVibrationPause(),
                                          MiBandageApp.getSettings().getConnectedNoNotifVibrationTimes())
                               .show(getActivity().getSupportFragmentManager(), "VibrationDialogFragment");

      return true;
    }
    else if (preference.getKey().equals("pref_connected_volume")) {
      NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(
        Context.NOTIFICATION_SERVICE);
      Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);

      // The permission gate applies only from API 23 and only when a system screen exists to
      // handle the intent. Otherwise the toggle is accepted, logged and passed on in the else
      // branch.
      if (notificationManager != null && SDKVersion >= 23 &&
          !notificationManager.isNotificationPolicyAccessGranted() && intent.resolveActivity(
        getContext().getPackageManager()) != null) {
        ((SwitchPreferenceCompat) preference).setChecked(!((SwitchPreferenceCompat) preference).isChecked());

        Snackbar snackbar = Snackbar.make(getView(), getString(R.string.notification_filtering_toggle_requires_permission), Snackbar.LENGTH_LONG);
        // The action opens the policy access screen only while the fragment still has an activity,
        // because the snackbar can outlive the screen and startActivity on a detached fragment
        // throws.
        snackbar.setAction(R.string.settings, new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            if(getActivity() != null) {
              startActivity(intent);
            }
          }
        });
        snackbar.show();
        // True marks the click as handled, so no further click handling runs.
        return true;
      }
      else {
        // Reads the values the switch and seek bar have just saved, for an analytics event. For
        // example, enabled with level 5 logs "enabled: true, value: 5", and level -1 logs "value:
        // silent".
        SharedPreferences preferences = PrefsHelper.getDefaultSharedPreferences(getContext());
        boolean          enabled     = preferences.getBoolean("pref_connected_volume", false);
        int              value       = preferences.getInt("pref_connected_volume_ring", 0);

        Bundle bundle = new Bundle();
        bundle.putString("item_id", "enabled: " + String.valueOf(enabled) + ", value: " + ((value != -1) ? String.valueOf(value) : "silent"));
        bundle.putString("content_type", "settings.connected.volume_ring");
        MiBandageApp.logEvent("select_content", bundle);

        AndroidNotificationListenerService.requestOngoingUpdateOptionally(getActivity(),
                                               MiBandageApp.getSettings(),
                                               false);
        return false;
      }
    }
    else if (preference.getKey().equals("pref_disconnected_volume")) {
      NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(
        Context.NOTIFICATION_SERVICE);
      Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);

      // Same permission gate as the connected-volume switch, here for the disconnected state.
      if (notificationManager != null && SDKVersion >= 23 &&
          !notificationManager.isNotificationPolicyAccessGranted() && intent.resolveActivity(
        getContext().getPackageManager()) != null) {
        ((SwitchPreferenceCompat) preference).setChecked(!((SwitchPreferenceCompat) preference).isChecked());

        Snackbar snackbar = Snackbar.make(getView(), getString(R.string.notification_filtering_toggle_requires_permission), Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.settings, new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // Unlike the connected variant, this action runs only while the fragment is resumed.
            if(isResumed()) {
              startActivity(intent);
            }
          }
        });
        snackbar.show();
        return true;
      }
      else {
        // Same analytics event as the connected branch, read from the disconnected keys.
        SharedPreferences preferences = PrefsHelper.getDefaultSharedPreferences(getContext());
        boolean          enabled     = preferences.getBoolean("pref_disconnected_volume", false);
        int              value       = preferences.getInt("pref_disconnected_volume_ring", 0);

        Bundle bundle = new Bundle();
        bundle.putString("item_id", "enabled: " + String.valueOf(enabled) + ", value: " + ((value != -1) ? String.valueOf(value) : "silent"));
        bundle.putString("content_type", "settings.disconnected.volume_ring");
        MiBandageApp.logEvent("select_content", bundle);

        AndroidNotificationListenerService.requestOngoingUpdateOptionally(getActivity(),
                                               MiBandageApp.getSettings(),
                                               false);
        return false;
      }
    }
    else if (preference.getKey().equals("pref_disconnected_ringtone")) {
      // The picker opens only when storage read permission is granted. Otherwise permission is
      // requested under code 101, and this click ends without opening the picker.
      if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) ==
          PackageManager.PERMISSION_GRANTED) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Offers Default and Silent entries. A stored URI preselects the current tone, and with no
        // stored value the picker opens without a preselection.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

        String  currentNotificationTone = PrefsHelper.getDefaultSharedPreferences(getActivity()).getString("pref_disconnected_ringtone", null);
        if(currentNotificationTone != null) {
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentNotificationTone));
        }

        startActivityForResult(intent, 1);

        return true;
      }
      else {
        requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 101);
        return false;
      }
    }
    else if (preference.getKey().equals("pref_abandoned_ringtone")) {
      // The abandoned-phone alarm's tone; request code 3 stores it in onActivityResult.
      Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
      // This picker gets neither a storage permission check nor a preselected current tone, unlike
      // the disconnection tone above.
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
      startActivityForResult(intent, 3);
      return true;
    }
    else if (preference.getKey().equals("pref_disconnected_vibration")) {
      AndroidNotificationListenerService.requestOngoingUpdateOptionally(getContext(),
                                               MiBandageApp.getSettings(),
                                               false);
      return false;
    }
    else if (preference.getKey().equals("pref_disconnected_wakelock")) {
      AndroidNotificationListenerService.requestOngoingUpdateOptionally(getContext(),
                                               MiBandageApp.getSettings(),
                                               false);
      return false;
    }
    else if (preference.getKey().equals("pref_diagnostic")) {
      // Request code 5 has no case in onActivityResult, so a result from the diagnostic screen
      // reaches only the base class.
      Intent diagnosticIntent = new Intent(getActivity(), DiagnosticActivity.class);
      startActivityForResult(diagnosticIntent, 5);

      return true;
    }

    // Keys not matched above get the base class handling.
    return super.onPreferenceTreeClick(preference);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 0 is Activity.RESULT_CANCELED, so a cancelled picker or dialog leaves every setting
    // unchanged.
    if (resultCode == 0) {
      return;
    }

    MiBandPreferences settings = MiBandageApp.getSettings();
    // Read for every request code and unused for the vibration dialog. For the ringtone picker, a
    // null picked URI means Silent was chosen.
    Uri               uri      = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

    switch (requestCode) {
      case 1:
        // Stored both in default shared preferences, which onResume reads for the summary, and in
        // the app settings. A Silent pick stores null in both, and the listener service then gets
        // the updated settings.
        PrefsHelper.getDefaultSharedPreferences(getActivity())
                           .edit()
                           .putString("pref_disconnected_ringtone", (uri != null) ? uri.toString() : null)
                           .apply();

        settings.setString("pref_disconnected_ringtone", (uri != null) ? uri.toString() : null);
        // The remove button is enabled only when an actual tone URI was picked.
        findPreference("disconnected_ringtone_remove_button").setEnabled((uri != null));
        AndroidNotificationListenerService.requestOngoingUpdateOptionally(getContext(),
                                               settings,
                                               false);
        break;
      case 3:
        // Written to both stores, as the disconnection tone in case 1.
        PrefsHelper.getDefaultSharedPreferences(getActivity()).edit()
                           .putString("pref_abandoned_ringtone", (uri != null) ? uri.toString() : null).apply();
        settings.setString("pref_abandoned_ringtone", (uri != null) ? uri.toString() : null);
        break;
      case 2:
        // Absent integer extras default to 1. Only an id equal to the connected no-notification
        // vibration key is stored, and any other id is ignored.
        String id = (String) data.getSerializableExtra("hu.selronia.mibandage.extra.RESULT_ID");
        int intensity = data.getIntExtra("hu.selronia.mibandage.extra.RESULT_INTENSITY", 1);
        int pause = data.getIntExtra("hu.selronia.mibandage.extra.RESULT_PAUSE", 1);
        int times = data.getIntExtra("hu.selronia.mibandage.extra.RESULT_TIMES", 1);

        switch (id) {
          case "pref_connected_no_notif_vibrate":
            settings.setInt("pref_connected_no_notif_vibration_intensity", intensity);
            settings.setInt("pref_connected_no_notif_vibration_pause", pause);
            settings.setInt("pref_connected_no_notif_vibration_times", times);

            break;
        }
    }
  }

  @Override
  public void onDestroy() {
    // Releases the references taken in onCreatePreferences when the fragment is destroyed.
    preferences = null;
    audioManager = null;

    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Paired with the registration in onResume, so edits are mirrored into the app settings only
    // while this screen is in the foreground.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    ((SettingsActivity) getActivity()).getSupportActionBar().setTitle(getPreferenceScreen().getTitle());

    // Registered before the per-screen setup below, so preference writes made during that setup,
    // such as unchecking the disconnection switch, are also mirrored into the app settings.
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    final PreferenceScreen screen = getPreferenceScreen();
    final int SDKVersion = Build.VERSION.SDK_INT;
    // Depends on the preferences field set in onCreatePreferences, which runs before onResume.
    final DeviceModel deviceModel = MiBandSessionState.getBondedDevice(preferences);

    // Each sub-screen is this same class rooted at a different key, so only the branch matching
    // the current root is set up. The summaries and titles insert the bonded device model's name.
    if (screen.getKey().equals("pref_root")) {
      screen.findPreference("pref_screen_connected").setSummary(getString(R.string.pref_screen_connected_summary, deviceModel.toString()));
      screen.findPreference("pref_screen_disconnected").setSummary(getString(R.string.pref_screen_disconnected_summary, deviceModel.toString()));
    }
    else if (screen.getKey().equals("pref_screen_connected")) {
      screen.findPreference("pref_screen_connected_signals").setSummary(getString(R.string.pref_screen_connected_signals_summary, deviceModel.toString()));
      screen.findPreference("pref_screen_connected_settings").setSummary(getString(R.string.pref_screen_connected_settings_summary, deviceModel.toString()));
    }
    else if (screen.getKey().equals("pref_screen_connected_signals")) {
      screen.findPreference("pref_cat_connected_signals_mi_band").setTitle(getString(R.string.pref_category_connected_signal_mi_band, deviceModel.toString()));
    }
    else if (screen.getKey().equals("pref_screen_connected_settings")) {
      int value = preferences.getInt("pref_connected_volume_ring", 0);
      SeekBarPreference seekBarPreference = (SeekBarPreference) findPreference("pref_connected_volume_ring");
      // From API 23 the bar reaches down to -4, covering the priority, alarms and none modes;
      // older versions stop at -1. The top of the bar is the ring stream's maximum level.
      if (SDKVersion >= Build.VERSION_CODES.M) {
        seekBarPreference.setMin(-4);
      }
      else {
        seekBarPreference.setMin(-1);
      }
      seekBarPreference.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
      // setValue does not notify change listeners, so onPreferenceChange is called directly to
      // draw the stored value's summary and icon. The listener is attached only afterwards.
      seekBarPreference.setValue(value);
      onPreferenceChange(seekBarPreference, seekBarPreference.getValue());
      seekBarPreference.setOnPreferenceChangeListener(this);
    }
    else if (screen.getKey().equals("pref_screen_disconnected")) {
      screen.findPreference("pref_screen_disconnected_signals").setSummary(getString(R.string.pref_screen_disconnected_signals_summary, deviceModel.toString()));
      screen.findPreference("pref_screen_disconnected_settings").setSummary(getString(R.string.pref_screen_disconnected_settings_summary, deviceModel.toString()));
    }
    else if (screen.getKey().equals("pref_screen_disconnected_signals")) {
      screen.findPreference("pref_cat_disconnected_signals_mi_band").setTitle(getString(R.string.pref_category_disconnected_signal_mi_band, deviceModel.toString()));

      SwitchPreferenceCompat disconnectedMiBand = (SwitchPreferenceCompat) screen.findPreference("pref_disconnected_mi_band");
      EditTextPreference disconnectedMiBandStartTime = (EditTextPreference) screen.findPreference("pref_disconnected_mi_band_time_start");
      EditTextPreference disconnectedMiBandEndTime = (EditTextPreference) screen.findPreference("pref_disconnected_mi_band_time_end");

      // Devices that support the disconnection display keep the switch enabled, and only the
      // models listed here also get the start and end schedule fields.
      if (deviceModel.isSupportDisconnectionShow()) {
        boolean scheduleShowEnabled = deviceModel == DeviceModel.AMAZFIT_BIP_S ||
                                      deviceModel == DeviceModel.AMAZFIT_BIP_S_LITE ||
                                      deviceModel == DeviceModel.AMAZFIT_BIP_WATCH ||
                                      deviceModel == DeviceModel.AMAZFIT_BIP_LITE ||
                                      deviceModel == DeviceModel.AMAZFIT_COR ||
                                      deviceModel == DeviceModel.AMAZFIT_BAND_2;

        final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        disconnectedMiBand.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_schedule));
        disconnectedMiBand.setOnPreferenceChangeListener(new DisconnectedSignalPreferenceListener(this, scheduleShowEnabled, timeFormat));

        if (scheduleShowEnabled) {
          // The defaults are 8 * 3600 * 1000 = 28,800,000 ms and 21 * 3600 * 1000 = 75,600,000 ms.
          // They are formatted with the device's 12- or 24-hour time setting.
          long startTime = preferences.getLong("pref_disconnected_mi_band_time_start", 8 * 3600 * 1000);
          long endTime = preferences.getLong("pref_disconnected_mi_band_time_end", (21 * 3600 * 1000));

          disconnectedMiBandStartTime.setSummary(timeFormat.format(UiUtils.toDate(startTime)));
          disconnectedMiBandEndTime.setSummary(timeFormat.format(UiUtils.toDate(endTime)));

          // One listener instance serves both time fields.
          DisconnectionTimeListener disconnectionTimeListener = new DisconnectionTimeListener(this, timeFormat);
          disconnectedMiBandEndTime.setOnPreferenceChangeListener(disconnectionTimeListener);
          disconnectedMiBandStartTime.setOnPreferenceChangeListener(disconnectionTimeListener);
        }
        else {
          disconnectedMiBandStartTime.setEnabled(false);
          disconnectedMiBandEndTime.setEnabled(false);
        }
      }
      else {
        // For devices without disconnection display support, the category, the switch and both
        // time fields are disabled. A checked switch is cleared, and that cleared state is saved.
        disconnectedMiBand.getParent().setEnabled(false);
        disconnectedMiBand.setEnabled(false);
        disconnectedMiBandStartTime.setEnabled(false);
        disconnectedMiBandEndTime.setEnabled(false);

        if(disconnectedMiBand.isChecked()) {
          disconnectedMiBand.setChecked(false);
        }
      }

      // Falls back to the default label when no tone is stored or RingtoneManager cannot resolve
      // the stored URI.
      String currentNotificationTone = preferences.getString("pref_disconnected_ringtone", null);
      String ringtoneName = getString(R.string.default_notification_ringtone_label);
      if(currentNotificationTone != null) {
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(currentNotificationTone));
        if (ringtone != null) {
          ringtoneName = ringtone.getTitle(getActivity());
        }
      }
      findPreference("pref_disconnected_ringtone").setSummary(ringtoneName);

      // The remove button is enabled and given its click listener only when a non-empty tone URI
      // is stored.
      if(currentNotificationTone != null && !currentNotificationTone.isEmpty()) {
        Preference removeBtn = screen.findPreference("disconnected_ringtone_remove_button");
        removeBtn.setEnabled(true);
        removeBtn.setOnPreferenceClickListener(new DisconnectedRingtoneResetListener(this));
      }
    }
    else if (screen.getKey().equals("pref_screen_disconnected_settings")) {
      // Same seek-bar setup as the connected settings screen, applied to the disconnected ring
      // volume.
      int value = preferences.getInt("pref_disconnected_volume_ring", 0);
      SeekBarPreference seekBarPreference = (SeekBarPreference) findPreference("pref_disconnected_volume_ring");
      if (SDKVersion >= Build.VERSION_CODES.M) {
        seekBarPreference.setMin(-4);
      }
      else {
        seekBarPreference.setMin(-1);
      }
      seekBarPreference.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
      seekBarPreference.setValue(value);
      onPreferenceChange(seekBarPreference, seekBarPreference.getValue());
      seekBarPreference.setOnPreferenceChangeListener(this);
    }
    else if (screen.getKey().equals("pref_screen_battery_phone")) {
      SwitchPreferenceCompat batteryPhoneLow = (SwitchPreferenceCompat) findPreference("pref_battery_phone_low");
      SwitchPreferenceCompat batteryPhoneFull = (SwitchPreferenceCompat) findPreference("pref_battery_phone_full");

      // Two separate BatteryLowToggleListener instances are used: one for the low and full
      // switches, and one for the three charging-source checkboxes.
      Preference.OnPreferenceChangeListener listener = new BatteryLowToggleListener(this);

      batteryPhoneFull.setOnPreferenceChangeListener(listener);
      batteryPhoneLow.setOnPreferenceChangeListener(listener);

      CheckBoxPreference batteryPlugged_AC_enabled = (CheckBoxPreference) findPreference("pref_battery_phone_full_plugged_ac");
      CheckBoxPreference batteryPlugged_USB_enabled = (CheckBoxPreference) findPreference("pref_battery_phone_full_plugged_usb");
      CheckBoxPreference batteryPlugged_Wireless_enabled = (CheckBoxPreference) findPreference("pref_battery_phone_full_plugged_wireless");
      Preference.OnPreferenceChangeListener batteryChargingSourceListener = new BatteryLowToggleListener(this);
      batteryPlugged_AC_enabled.setOnPreferenceChangeListener(batteryChargingSourceListener);
      batteryPlugged_USB_enabled.setOnPreferenceChangeListener(batteryChargingSourceListener);
      batteryPlugged_Wireless_enabled.setOnPreferenceChangeListener(batteryChargingSourceListener);

      SeekBarPreference batteryPhoneLowLevel = (SeekBarPreference) findPreference("pref_battery_phone_low_level_in_percent");
      SeekBarPreference batteryPhoneLowInterval = (SeekBarPreference) findPreference("pref_battery_phone_low_repeat_interval");
      SeekBarPreference batteryPhoneFullLevel = (SeekBarPreference) findPreference("pref_battery_phone_full_level_in_percent");
      SeekBarPreference batteryPhoneFullInterval = (SeekBarPreference) findPreference("pref_battery_phone_full_repeat_interval");

      // Each listener is first called by hand with the value from the app settings to draw its
      // summary. Then the bar is set and the listener attached, so the app settings, not the bar's
      // own stored value, decide what is shown.
      OpacityPreferenceListener  batteryLowLevelListener = new OpacityPreferenceListener(this);
      batteryLowLevelListener.onPreferenceChange(batteryPhoneLowLevel, (int) MiBandageApp.getSettings().getBatteryPhoneLowLevelInPercent());
      batteryPhoneLowLevel.setValue((int) MiBandageApp.getSettings().getBatteryPhoneLowLevelInPercent());
      batteryPhoneLowLevel.setOnPreferenceChangeListener(batteryLowLevelListener);

      BatteryLowIntervalListener  batteryLowIntervalListener = new BatteryLowIntervalListener(this);
      long currentReminderIntervalInMillis = MiBandageApp.getSettings().getBatteryPhoneLowRepeatInterval();
      // Converts the stored interval back into a seek-bar step, the inverse of
      // onSharedPreferenceChanged: 15 minutes gives 1, 30 minutes gives 2, and anything else gives
      // whole hours plus 2, capped at 8. For example, 10,800,000 ms is 3 hours and gives step 5,
      // while 45 minutes truncates to 0 hours and gives step 2.
      int currentReminderIntervalSair = 2;
      if (currentReminderIntervalInMillis == (15 * 60 * 1000)) {
        currentReminderIntervalSair = 1;
      }
      else if (currentReminderIntervalInMillis == (30 * 60 * 1000)) {
        currentReminderIntervalSair = 2;
      }
      else {
        currentReminderIntervalSair = 2 + (int) (currentReminderIntervalInMillis / (3600L * 1000));
        if (currentReminderIntervalSair > 8) {
          currentReminderIntervalSair = 8;
        }
      }
      batteryPhoneLowInterval.setValue(currentReminderIntervalSair);
      batteryLowIntervalListener.onPreferenceChange(batteryPhoneLowInterval, currentReminderIntervalSair);
      batteryPhoneLowInterval.setOnPreferenceChangeListener(batteryLowIntervalListener);

      ProgressPreferenceListener batteryFullLevelListener = new ProgressPreferenceListener(this);
      batteryFullLevelListener.onPreferenceChange(batteryPhoneFullLevel, MiBandageApp.getSettings().getBatteryPhoneFullLevelInPercent());
      batteryPhoneFullLevel.setValue(MiBandageApp.getSettings().getBatteryPhoneFullLevelInPercent());
      batteryPhoneFullLevel.setOnPreferenceChangeListener(batteryFullLevelListener);

      BatteryFullIntervalListener   batteryFullIntervalListener = new BatteryFullIntervalListener(this);
      // The full-battery interval is kept in milliseconds and shown in minutes. For example,
      // 1,800,000 ms gives 30, and onSharedPreferenceChanged multiplies the step back by 60,000.
      batteryPhoneFullInterval.setValue((int) (MiBandageApp.getSettings().getBatteryPhoneFullRepeatInterval() / (60 * 1000)));
      batteryFullIntervalListener.onPreferenceChange(batteryPhoneFullInterval, (int) (MiBandageApp.getSettings().getBatteryPhoneFullRepeatInterval() / (60 * 1000)));
      batteryPhoneFullInterval.setOnPreferenceChangeListener(batteryFullIntervalListener);
    }
    else if (screen.getKey().equals("pref_screen_language")) {
      Preference listPreferenceLanguage = findPreference("pref_language");
      listPreferenceLanguage.setOnPreferenceChangeListener(new LanguagePreferenceChangeListener(this));
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    MiBandPreferences settings = MiBandageApp.getSettings();
    // Taken from getAll, so this is null when the key was removed, and its type is whatever was
    // last stored under the key.
    Object value = sharedPreferences.getAll().get(key);

    // Both interval keys arrive as seek-bar steps and are stored in the app settings as
    // milliseconds. A value of 1000 or more returns without storing anything.
    if (key.equals("pref_battery_phone_low_repeat_interval")) {
      int v = ((Integer) value).intValue();

      if (v >= 1000) {
        return;
      }

      // Seek bar steps: 1 = 15 minutes, 2 = 30 minutes, higher steps are hours
      int intervalMillis;

      if (v == 1) {
        intervalMillis = (15 * 60 * 1000);
      }
      else if (v == 2) {
        intervalMillis = (30 * 60 * 1000);
      }
      else {
        // This is computed in int. Step 8 gives 21,600,000 ms, and steps above 598 would exceed
        // the int range.
        intervalMillis = ((v - 2) * 3600 * 1000);
      }

      // For example, step 5 gives (5 - 2) * 3,600,000 = 10,800,000 ms, three hours.
      settings.setLong(key, intervalMillis);
    }
    else if (key.equals("pref_battery_phone_full_repeat_interval")) {
      int v = ((Integer) value).intValue();

      if (v >= 1000) {
        return;
      }

      // The long literal keeps the product in long. For example, step 45 gives 2,700,000 ms.
      settings.setLong(key, (v * 60000L));
    }
    else {
      // Every other key is copied unchanged into the settings store while holding the settings
      // object's monitor.
      synchronized (settings) {
        settings.prefStore.putObject(key, value);
      }
    }
  }

  @Override
  public void onDisplayPreferenceDialog(Preference preference) {
    // Only the two disconnection time keys get the custom time dialog, and every other dialog
    // preference falls through to the base class.
    TimePreferenceDialog f = null;

    if (preference.getKey().equals("pref_disconnected_mi_band_time_start")) {
      f = new TimePreferenceDialog();
      Bundle bundle = new Bundle();
      bundle.putString("key", preference.getKey());
      // The default is 8 hours in milliseconds for the start and 21 hours for the end, the same
      // defaults onResume uses for the summaries.
      bundle.putLong("hu.selronia.mibandage.extra.PREF_DEFAULT_VALUE", (8 * 3600 * 1000));
      f.setArguments(bundle);
    }
    else if (preference.getKey().equals("pref_disconnected_mi_band_time_end")) {
      f = new TimePreferenceDialog();
      Bundle bundle = new Bundle();
      bundle.putString("key", preference.getKey());
      bundle.putLong("hu.selronia.mibandage.extra.PREF_DEFAULT_VALUE", (21 * 3600 * 1000));
      f.setArguments(bundle);
    }

    if (f != null) {
      // Sets this fragment as the dialog's target with request code 0. The dialog is shown under
      // the same tag the base class uses for its preference dialogs.
      f.setTargetFragment(this, 0);
      f.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
    }
    else {
      super.onDisplayPreferenceDialog(preference);
    }
  }

  @Override
  public void onCreatePreferences(Bundle bundle, String rootKey) {
    final String preferenceScreen;

    // The argument selects which nested screen of the XML becomes the root. With no arguments, or
    // no such extra, the full hierarchy is loaded.
    if (getArguments() != null) {
      preferenceScreen = getArguments().getString("hu.selronia.mibandage.extra.PREFERENCE_SCREEN");
    }
    else {
      preferenceScreen = null;
    }

    // Both fields are set before inflation so that onResume and onPreferenceChange can rely on
    // them.
    preferences = PrefsHelper.getDefaultSharedPreferences(getContext());
    audioManager = (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

    setPreferencesFromResource(2132017154, preferenceScreen);

    final String PREFERENCE_ROOT = "pref_root";

    PreferenceScreen screen = getPreferenceScreen();

    // Only the disconnected-signals screen gets this early pass. It disables the same controls as
    // onResume does for devices without disconnection display support, but first checks that all
    // three preferences exist.
    if (screen != null && !screen.getKey().equals(PREFERENCE_ROOT) && screen.getKey().equals("pref_screen_disconnected_signals")) {
      DeviceModel deviceModel = MiBandSessionState.getBondedDevice(preferences);

      SwitchPreferenceCompat disconnectedMiBand = (SwitchPreferenceCompat) screen.findPreference("pref_disconnected_mi_band");
      EditTextPreference disconnectedMiBandStartTime = (EditTextPreference) screen.findPreference("pref_disconnected_mi_band_time_start");
      EditTextPreference disconnectedMiBandEndTime = (EditTextPreference) screen.findPreference("pref_disconnected_mi_band_time_end");

      if (disconnectedMiBand != null && disconnectedMiBandStartTime != null && disconnectedMiBandEndTime != null) {
        if (!deviceModel.isSupportDisconnectionShow()) {
          disconnectedMiBand.getParent().setEnabled(false);
          disconnectedMiBand.setEnabled(false);
          disconnectedMiBandStartTime.setEnabled(false);
          disconnectedMiBandEndTime.setEnabled(false);

          if(disconnectedMiBand.isChecked()) {
            disconnectedMiBand.setChecked(false);
          }
        }
      }
    }
  }
}
