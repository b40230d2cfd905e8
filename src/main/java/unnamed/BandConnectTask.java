/*
 * Connects to a band by MAC address on a background thread and applies the outcome on the UI
 * thread. doInBackground tears down any existing connection, then makes up to two attempts, each
 * holding a BandConnection for its duration, and returns a five-slot array or null. onPostExecute
 * acts only while the fragment is still shown: it reports through a Snackbar, saves the slots to
 * shared preferences and updates the navigation menu. It then either rewrites settings for a new
 * address or refreshes battery data for the same one. State is shared through the fragment's
 * fields, the static BandConnection.device and MiBandSessionState.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;

import java.util.Objects;

/**
 * An {@link AsyncTask} that connects to the band in the background and, if successful,
 * stores the connected device's details and updates the settings screen.
 */
public class BandConnectTask extends AsyncTask<Void, Void, String[]>
{

    /**
     * Supplies context, shared preferences, settings, views and the snackbar slot; both UI
     * callbacks read and write its fields.
     */
    public final BandSettingsFragment fragment;
    /**
     * Passed to connectToAddress and returned unchanged as slot 1, so the saved address is the
     * requested one, not one read back from the band.
     */
    public final String macAddress;
    /**
     * Used only to choose the DeviceModel passed to connectToAddress; the saved name is the one
     * the connected device reports.
     */
    public final String deviceName;
    /**
     * When true, a successful attempt stores pref_discover_last_time and logs a select_content
     * event.
     */
    public final boolean trackDiscovery;
    /**
     * View the result Snackbar is attached to.
     */
    public final View anchorView;

    public BandConnectTask(BandSettingsFragment fragment, String macAddress, String deviceName,
                    boolean trackDiscovery, View anchorView)
    {
        super();
        this.fragment = fragment;
        this.macAddress = macAddress;
        this.deviceName = deviceName;
        this.trackDiscovery = trackDiscovery;
        this.anchorView = anchorView;
    }

    @Override
    public String[] doInBackground(Void... voids)
    {
        // An earlier session is closed by broadcast and disconnected first, so the attempts below
        // start from a disconnected state.
        AndroidBroadcastReceiver.sendConnectionCloseBroadcast(fragment.getContext());
        BandConnection.disconnect();

        // Two attempts at most. An exception costs a 2-second pause before the next one, while a
        // missing name or unknown model moves on at once. Example: attempt 1 throws and attempt 2
        // reports no name, so the loop ends and null is returned after at least 2.3 seconds plus
        // connection time.
        for (int i = 0; i < 2; i++)
        {
            // try-with-resources closes the connection when the attempt leaves this block by
            // return, continue or exception; an exception thrown while closing is also caught
            // below.
            try (BandConnection bandConnection = BandConnection
                    .connectToAddress(macAddress, DeviceModel.fromName(deviceName)))
            {

                // Waits six times 50 ms, about 300 ms, before reading the device; an interrupt
                // ends the wait early but the attempt goes on.
                for (int j = 0; j < 6; ++j)
                {
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                }
                // A null connection throws here, which the catch below treats like any failed
                // attempt and retries after the pause.
                Objects.requireNonNull(bandConnection);
                String name = null;
                if (BandConnection.device != null)
                {
                    name = BandConnection.device.getName();
                }
                // Without a name the attempt is repeated
                if (name == null || name.isEmpty())
                {
                    continue;
                }
                DeviceModel deviceModel = DeviceModel.fromName(name);
                if (deviceModel == null)
                {
                    continue;
                }
                // Bonding happens only after the reported name maps to a known DeviceModel.
                bandConnection.updateBond(true);

                try
                {
                    // Short pause after bonding
                    Thread.sleep(150L);
                }
                catch (InterruptedException e)
                {
                    // Ignore
                }
                BandConnection.device.getAddress();
                // The string returned by readDeviceName becomes slot 2 and is saved under
                // pref_mi_band_firmware; readFirmwareVersion below feeds slot 3 and
                // pref_mi_band_hardware.
                String firmware = bandConnection.readDeviceName();
                // Only these three models can report NFC, and then only when supports confirms it;
                // for example MI_BAND_4 with supports returning false yields "false". Every other
                // model yields "false" without asking the band.
                boolean nfc = deviceModel == DeviceModel.MI_BAND_3
                        || deviceModel == DeviceModel.MI_BAND_3I
                        || deviceModel == DeviceModel.MI_BAND_4;
                if (nfc)
                {
                    nfc = bandConnection.supports(deviceModel);
                }
                // Same interruptible 300 ms wait as above, between the two reads.
                for (int j = 0; j < 6; ++j)
                {
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                }
                String hardware = bandConnection.readFirmwareVersion();

                // Log that a supported device has been discovered
                if ((MainActivity2) fragment.getActivity() != null)
                {
                    // Discovery tracking applies only when an activity is attached; the item_id
                    // records the device name and the static premium flag.
                    if (trackDiscovery)
                    {
                        fragment.getSharedPrefs().edit().putLong("pref_discover_last_time",
                                System.currentTimeMillis()).apply();
                        Bundle params = new Bundle();
                        params.putString("item_id",
                                "name: " + name + ", premium: " + MainActivity2.premium);
                        params.putString("content_type",
                                "discover_mi_band.conn_devices.supported");
                        MiBandageApp.logEvent("select_content", params);
                    }
                }

                // Slot order is the contract with onPostExecute: 0 name, 1 address, 2 firmware, 3
                // hardware, 4 NFC as "true" or "false". The connection is closed before the array
                // reaches the caller.
                return new String[]{name, macAddress, firmware, hardware, String.valueOf(nfc)};
            }
            catch (Exception e)
            {
                // Any exception from connecting, reading, bonding or closing lands here; the
                // 2-second pause spaces the attempts, and an interrupt only shortens it.
                try
                {
                    Thread.sleep(2000L);
                }
                catch (InterruptedException e1)
                {
                    // Ignore
                }
            }
        }

        // Reached when both attempts failed; onPostExecute shows the failure Snackbar for null.
        return null;
    }

    /**
     * Runs on the UI thread in place of onPostExecute after a cancel; it only dismisses any shown
     * Snackbar and hides the progress and empty views, and saves nothing.
     */
    @Override
    public void onCancelled(String[] args)
    {
        if (fragment.snackbar != null)
        {
            fragment.snackbar.dismiss();
        }
        // Same liveness guard as onPostExecute: views are touched only while the activity is
        // alive, the fragment is not being removed and its content view exists.
        if (fragment.getActivity() != null
                && !fragment.getActivity().isDestroyed()
                && !fragment.getActivity().isFinishing()
                && !fragment.isRemoving()
                && fragment.contentView != null)
        {
            fragment.views.progressView.setVisibility(View.GONE);
            fragment.views.emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPostExecute(String[] args)
    {
        // If the fragment is gone or going, the whole result is dropped, including the preference
        // writes below, so a connection that succeeded is not recorded.
        if (fragment.getActivity() != null
                && !fragment.getActivity().isDestroyed()
                && !fragment.getActivity().isFinishing()
                && !fragment.isRemoving()
                && fragment.contentView != null)
        {
            fragment.views.progressView.setVisibility(View.GONE);
            fragment.views.emptyView.setVisibility(View.GONE);

            // Posted after 300 ms on success and failure alike.
            fragment.contentView.postDelayed(new FabRefreshRunnable(fragment), 300L);
            if (args == null)
            {
                // Duration 0 is Snackbar.LENGTH_LONG; the success message uses the same duration.
                fragment.snackbar = Snackbar.make(anchorView, 2131820845, 0);
                fragment.snackbar.show();
            }
            else
            {
                // The band name is the format argument of the success message, with Band as the
                // fallback for a null slot 0.
                String name = args[0] != null ? args[0] : "Band";
                fragment.snackbar = Snackbar.make(anchorView, fragment.getString(2131820844, name),
                        0);
                fragment.snackbar.show();
            }
            if (fragment.getActivity() != null && args != null)
            {
                String name = args[0];
                String address = args[1];
                String firmware = args[2];
                String hardware = args[3];
                long now = System.currentTimeMillis();
                fragment.clearDeviceInfo();
                // Previous address and name are read before the editor overwrites them; they
                // decide the new-band or same-band branch below.
                String previousAddress = fragment.getSharedPrefs().getString("pref_mi_band_mac_address", null);
                String previousName = fragment.getSharedPrefs().getString("pref_mi_band_bonded_device_name", null);
                SharedPreferences.Editor editor = fragment.getSharedPrefs().edit();
                editor.putLong("pref_mi_band_state_connected_last_time", now)
                        .putString("pref_mi_band_bonded_device_name", name)
                        .putString("pref_mi_band_mac_address", address);
                // A null read writes nothing for that key.
                if (firmware != null)
                {
                    editor.putString("pref_mi_band_firmware", firmware);
                }
                if (hardware != null)
                {
                    editor.putString("pref_mi_band_hardware", hardware);
                }
                // The NFC flag goes both to shared preferences and to the settings object, so the
                // two stores agree.
                if (args[4] != null)
                {
                    boolean nfc = Boolean.parseBoolean(args[4]);
                    editor.putBoolean("pref_mi_band_nfc", nfc);
                    fragment.getSettings().setBoolean("pref_mi_band_nfc", nfc);
                }
                else
                {
                    fragment.getSettings().removeKey("pref_mi_band_nfc");
                }
                // commit writes synchronously, so getBondedDevice below reads the name stored
                // here.
                editor.commit();
                // Session state gets the same timestamp and name that were just saved.
                MiBandSessionState.setLastNotifyTime(now);
                MiBandSessionState.setBondedDevice(name);
                // The model is derived from the saved name and drives menu visibility, component
                // state and every settings default below.
                DeviceModel deviceModel = MiBandSessionState.getBondedDevice(fragment.getSharedPrefs());
                NavigationView navigationView = (NavigationView) fragment.getActivity().findViewById(2131297106);
                navigationView.getMenu().findItem(2131296711).setVisible(deviceModel.isSupportIconText());
                MenuItem watchFaceItem = navigationView.getMenu().findItem(2131296710);
                watchFaceItem.setVisible(deviceModel.isSupportWatchFace());
                ComponentName watchFaceComponent = new ComponentName(fragment.getContext(),
                        "hu.selronia.mibandage.ui.WatchFaceActivity");
                // The watch face activity follows its menu item: manifest default when visible,
                // disabled when hidden; DONT_KILL_APP keeps the running app alive through the
                // change.
                fragment.getContext().getPackageManager().setComponentEnabledSetting(watchFaceComponent,
                        watchFaceItem.isVisible()
                                ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                // Applies on every successful connection; for a new band of a different model, the
                // switch below overwrites this value.
                if (deviceModel.isSupportMenuMusic())
                {
                    fragment.getSettings().setString("pref_touch_detetction_method", "MUSIC_SCREEN_CLOSE");
                }
                // A previous address of null never matches, so the first connection always takes
                // the new-band branch. Example: replacing a band with another of the same model
                // changes the address but not the model, so the reset is skipped while
                // authentication and the broadcasts below still run.
                if (!address.equals(previousAddress))
                {
                    // Another band: reset the model specific settings when the model changed
                    if (deviceModel != (previousName != null ? DeviceModel.fromName(previousName) : null))
                    {
                        // Model-specific keys are cleared first, so any key the code below does
                        // not set stays unset rather than keeping the old band's value.
                        for (String key : PreferenceKeys.deviceSpecificKeys)
                        {
                            fragment.getSettings().removeKey(key);
                        }
                        // Cases are keyed by DeviceModel ordinal, so reordering that enum changes
                        // which defaults each model gets. Every listed case sets the start trigger
                        // to NONE. Ordinals 3 and 4 get PULSE; 5 to 9, 12 and 13 get
                        // MUSIC_SCREEN_CLOSE; the rest get an empty method. Ordinals 8 and 9 set
                        // pref_text_emoticon to false, the others remove it, and ordinals above 18
                        // write nothing.
                        switch (deviceModel.ordinal())
                        {
                            case 0:
                                SettingsHelper.putStrings(fragment, "pref_touch_detetction_method", "",
                                        "pref_touch_recognition_start_trigger", "NONE").removeKey("pref_text_emoticon");
                                break;
                            case 1:
                                SettingsHelper.putStrings(fragment, "pref_touch_detetction_method", "",
                                        "pref_touch_recognition_start_trigger", "NONE").removeKey("pref_text_emoticon");
                                break;
                            case 2:
                                SettingsHelper.putStrings(fragment, "pref_touch_detetction_method", "",
                                        "pref_touch_recognition_start_trigger", "NONE").removeKey("pref_text_emoticon");
                                break;
                            case 3:
                            case 4:
                                SettingsHelper.putStrings(fragment, "pref_touch_detetction_method", "PULSE",
                                        "pref_touch_recognition_start_trigger", "NONE").removeKey("pref_text_emoticon");
                                break;
                            case 5:
                                SettingsHelper.putStrings(fragment, "pref_touch_detetction_method", "MUSIC_SCREEN_CLOSE",
                                        "pref_touch_recognition_start_trigger", "NONE").removeKey("pref_text_emoticon");
                                break;
                            case 6:
                            case 7:
                                SettingsHelper.putStrings(fragment, "pref_touch_detetction_method", "MUSIC_SCREEN_CLOSE",
                                        "pref_touch_recognition_start_trigger", "NONE").removeKey("pref_text_emoticon");
                                break;
                            case 9:
                                SettingsHelper.putStrings(fragment, "pref_touch_detetction_method", "MUSIC_SCREEN_CLOSE",
                                        "pref_touch_recognition_start_trigger", "NONE")
                                        .setBoolean("pref_text_emoticon", false);
                                break;
                            case 8:
                                SettingsHelper.putStrings(fragment, "pref_touch_detetction_method", "MUSIC_SCREEN_CLOSE",
                                        "pref_touch_recognition_start_trigger", "NONE")
                                        .setBoolean("pref_text_emoticon", false);
                                break;
                            case 10:
                            case 11:
                                SettingsHelper.putStrings(fragment, "pref_touch_detetction_method", "",
                                        "pref_touch_recognition_start_trigger", "NONE").removeKey("pref_text_emoticon");
                                break;
                            case 12:
                                SettingsHelper.putStrings(fragment, "pref_touch_detetction_method", "MUSIC_SCREEN_CLOSE",
                                        "pref_touch_recognition_start_trigger", "NONE").removeKey("pref_text_emoticon");
                                break;
                            case 13:
                                SettingsHelper.putStrings(fragment, "pref_touch_detetction_method", "MUSIC_SCREEN_CLOSE",
                                        "pref_touch_recognition_start_trigger", "NONE").removeKey("pref_text_emoticon");
                                break;
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                                SettingsHelper.putStrings(fragment, "pref_touch_detetction_method", "",
                                        "pref_touch_recognition_start_trigger", "NONE").removeKey("pref_text_emoticon");
                                break;
                            default:
                                break;
                        }
                        // Models with icon text get the call-message alert for missed calls and a
                        // localized text prefix.
                        if (deviceModel.isSupportIconText())
                        {
                            fragment.getSettings().setString("pref_call_missed_alert",
                                    MiBandIntentService.AlertAction.ALERT_CALL_MESSAGE.name());
                            fragment.getSettings().setString("pref_call_missed_text_prefix", fragment.getString(2131821129));
                        }
                        if (deviceModel.isSupportLanguageSet())
                        {
                            // Language arrays are chosen by the same ordinals; an unlisted model
                            // gets an empty array, so the search finds nothing and en_US is
                            // stored.
                            String[] bandLanguages;
                            switch (deviceModel.ordinal())
                            {
                                case 3:
                                case 4:
                                    bandLanguages = fragment.getResources().getStringArray(2130903074);
                                    break;
                                case 5:
                                    bandLanguages = fragment.getResources().getStringArray(2130903076);
                                    break;
                                case 6:
                                case 7:
                                    bandLanguages = fragment.getResources().getStringArray(2130903076);
                                    break;
                                case 8:
                                case 9:
                                    bandLanguages = fragment.getResources().getStringArray(2130903070);
                                    break;
                                case 10:
                                case 11:
                                    bandLanguages = fragment.getResources().getStringArray(2130903068);
                                    break;
                                case 12:
                                    bandLanguages = fragment.getResources().getStringArray(2130903066);
                                    break;
                                case 13:
                                    bandLanguages = fragment.getResources().getStringArray(2130903066);
                                    break;
                                case 14:
                                    bandLanguages = fragment.getResources().getStringArray(2130903072);
                                    break;
                                case 15:
                                case 16:
                                    bandLanguages = fragment.getResources().getStringArray(2130903072);
                                    break;
                                case 17:
                                    bandLanguages = fragment.getResources().getStringArray(2130903072);
                                    break;
                                case 18:
                                    bandLanguages = fragment.getResources().getStringArray(2130903072);
                                    break;
                                default:
                                    bandLanguages = new String[0];
                                    break;
                            }
                            String language = MiBandageApp.getSystemLocale().getLanguage();
                            String currentBandLanguage = fragment.getSettings().getLanguageMiBand();
                            // Pick the band language matching the system language or the current setting
                            String bandLanguage = null;
                            // The search starts at index 2 and takes the first entry whose first
                            // two letters equal the system language or that equals the current
                            // band language. Example: system language de and an entry de_DE at
                            // index 3 selects de_DE. The length check keeps substring from
                            // throwing.
                            for (int k = 2; k < bandLanguages.length; k++)
                            {
                                if (bandLanguages[k].length() >= 2
                                        && (language.equals(bandLanguages[k].substring(0, 2))
                                        || currentBandLanguage.equals(bandLanguages[k])))
                                {
                                    bandLanguage = bandLanguages[k];
                                    break;
                                }
                            }
                            if (bandLanguage != null)
                            {
                                fragment.getSettings().setString("pref_language_mi_band", bandLanguage);
                            }
                            else
                            {
                                fragment.getSettings().setString("pref_language_mi_band", "en_US");
                            }
                            // Text conversion stays off for AMAZFIT_BIP_S and AMAZFIT_BIP_S_LITE.
                            // Otherwise it is off only when the chosen language starts with the
                            // system language; for example, system ru with en_US chosen through
                            // the current setting turns conversion on, and so does finding no
                            // match.
                            if (deviceModel != DeviceModel.AMAZFIT_BIP_S && deviceModel != DeviceModel.AMAZFIT_BIP_S_LITE)
                            {
                                if (bandLanguage != null && bandLanguage.substring(0, 2).equals(language))
                                {
                                    fragment.getSettings().setBoolean("pref_text_conversion", false);
                                }
                                else
                                {
                                    fragment.getSettings().setBoolean("pref_text_conversion", true);
                                }
                            }
                            else
                            {
                                fragment.getSettings().setBoolean("pref_text_conversion", false);
                            }
                            // The excluded list comes from the model, whatever the conversion
                            // choice.
                            fragment.getSettings().setString("pref_text_conversion_excluded",
                                    deviceModel.getConversionExcluded());
                        }
                        // Models without touch support get fixed press mappings, a recognition
                        // time of 20000 and trigger pattern 2; touch models have the recognition
                        // time removed.
                        if (!deviceModel.isSupportTouch())
                        {
                            SettingsHelper.putStrings(fragment, "pref_touch_call_mute_press", "TOUCH",
                                    "pref_touch_call_end_press", "LONG_TOUCH").setInt("pref_touch_recognition_time", 20000);
                            fragment.getSettings().setLong("pref_touch_recognition_start_trigger_pattern", 2L);
                        }
                        else
                        {
                            fragment.getSettings().removeKey("pref_touch_recognition_time");
                        }
                        // Menu and shortcut layouts of the old model are removed on every model
                        // change.
                        fragment.getSettings().removeKey("pref_mi_band_menu");
                        fragment.getSettings().removeKey("pref_mi_band_shortcut");
                        // Alarm states, and reminder states where supported, are fetched by
                        // starting MiBandIntentService with the ALWAYS extra set; this happens
                        // only when the model changed.
                        if (deviceModel.isSupportMenuAlarm() || deviceModel.isSupportMenuAlarmEditable())
                        {
                            Intent alarmIntent = new Intent(MiBandageApp.getInstance(), MiBandIntentService.class);
                            alarmIntent.setAction("hu.selronia.mibandage.action.MI_BAND_ALARM_GET_STATES");
                            alarmIntent.putExtra("hu.selronia.mibandage.extra.MI_BAND_ALARM_GET_STATES_ALWAYS", true);
                            MiBandIntentService.startServiceOrForeground(MiBandageApp.getInstance(), alarmIntent, false);
                            if (deviceModel.isSupportReminder())
                            {
                                Intent reminderIntent = new Intent(MiBandageApp.getInstance(), MiBandIntentService.class);
                                reminderIntent.setAction("hu.selronia.mibandage.action.MI_BAND_REMINDER_GET_STATES");
                                reminderIntent.putExtra("hu.selronia.mibandage.extra.MI_BAND_REMINDER_GET_STATES_ALWAYS",
                                        true);
                                MiBandIntentService.startServiceOrForeground(MiBandageApp.getInstance(), reminderIntent, false);
                            }
                        }
                    }
                    // For any new address, same model or not, authentication is marked done and a
                    // state-on broadcast carries the firmware just saved.
                    fragment.getSettings().setString("pref_auth", "MI_FIT");
                    fragment.getSettings().setBoolean("pref_auth_authenticated", true);
                    AndroidBroadcastReceiver.sendStateOnBroadcast(fragment.getContext(), address, name,
                            fragment.getSharedPrefs().getString("pref_mi_band_firmware", null), true, false);
                    // The broadcast is explicit to the app's own receiver, and
                    // FLAG_RECEIVER_FOREGROUND lets it run at foreground priority.
                    Intent clearIntent = new Intent(fragment.getActivity(), AndroidBroadcastReceiver.class);
                    clearIntent.setAction("hu.selronia.mibandage.action.APP_CLEAR_INTENT_SERVICE_QUEUE");
                    clearIntent.setPackage(fragment.getActivity().getPackageName());
                    clearIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                    fragment.getActivity().sendBroadcast(clearIntent);
                    // The continue button's click handling runs last, after all settings are
                    // written.
                    fragment.views.continueButton.performClick();
                }
                else
                {
                    // Same band again: refresh battery and tracker info
                    if (fragment.contentView != null)
                    {
                        // The null check keeps the battery receiver from being registered twice
                        // when the same band connects again.
                        if (fragment.batteryReceiver == null)
                        {
                            fragment.batteryReceiver = new BandSettingsFragment.BatteryResultReceiver(fragment);
                            fragment.getContext().registerReceiver(fragment.batteryReceiver,
                                    new IntentFilter("hu.selronia.mibandage.action.READ_BATTERY_AND_TRACKER_RESULT"));
                        }
                        fragment.showDeviceInfo();
                        fragment.updateConnectionState(false);
                        // Context is captured now, on the UI thread, so the runnable posted for
                        // five seconds later holds it together with the result array.
                        Context context = fragment.getContext();
                        fragment.contentView.postDelayed(new DeferredServiceStarter(fragment, args, context), 5000L);
                    }
                    // Sent whether or not the content view exists, with the two flags reversed
                    // from the new-band broadcast.
                    AndroidBroadcastReceiver.sendStateOnBroadcast(fragment.getContext(), address, name,
                            fragment.getSharedPrefs().getString("pref_mi_band_firmware", null), false, true);
                }
            }
        }
    }
}
