/*
 * Routes system and app broadcasts to the app's background services and band connection state.
 * onReceive first rewrites the app's own state-on and state-off actions into Bluetooth ACL
 * connected and disconnected actions, storing a newly supplied band address. It then reads the
 * stored address and dispatches by action: most branches copy the intent into an explicit intent
 * for one of the intent services, while a few act in place (ringing calls, battery flags, cloud
 * backup upload, weather location). Static timestamp fields shared across broadcasts throttle
 * bursts of restart, screen-on, adapter-on, connectivity and ringing events.
 */
package hu.selronia.mibandage;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.location.LocationResult;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import hu.selronia.mibandage.R;

import hu.selronia.mibandage.ui.AlarmActivity;
import hu.selronia.mibandage.ui.BackupActivity;
import hu.selronia.mibandage.widget.ActivityWidgetProvider;

import java.io.File;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;

import unnamed.BandConnection;
import unnamed.ColorPalette;
import unnamed.FetchServiceHelper;
import unnamed.FirmwareServiceHelper;
import unnamed.MiBandPreferences;
import unnamed.MiBandSessionState;
import unnamed.MiBandageUtils;
import unnamed.MiBandageWorkScheduler;
import unnamed.UiUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

/**
 * Keeps no instance state, so every value that must survive between broadcasts lives in the static
 * fields below or in the service preferences.
 */
public final class AndroidBroadcastReceiver extends BroadcastReceiver {
    /**
     * Time of the last ringing broadcast that had no caller number. It is updated on every such
     * broadcast, so a plain call alert goes out only when more than 1500 ms have passed since the
     * previous one.
     */
    public static long lastRingTime;
    /**
     * Passed as the flags argument of setStreamVolume, so applying a ring volume shows no volume
     * UI and plays no sound.
     */
    public static final int ZERO_VALUE;
    /**
     * Time the adapter-on branch last sent a state-on broadcast; another adapter-on event less
     * than 2000 ms later is ignored.
     */
    public static long lastAdapterOnTime;
    /**
     * Time of the last screen-on broadcast that passed the two-minute throttle. Screen-on events
     * inside that window skip goAsync and the battery read but still reach the disconnected agent
     * check.
     */
    public static long lastBatteryReadTime;

    static {
        ZERO_VALUE = 0;
    }

    /**
     * Time of the last connectivity broadcast that passed the 15-minute throttle. It is set before
     * the wifi, auto-backup and account checks, so a broadcast that fails one of those still
     * starts a new window.
     */
    public static long lastConnectivityCheckTime;
    /**
     * Time of the last accepted boot or restart broadcast. Several of these actions arriving
     * within 20 seconds start the services only once.
     */
    public static long lastServiceRestartTime;

    public AndroidBroadcastReceiver() {
    }

    /**
     * Sends an explicit broadcast to this receiver, which onReceive turns into an ACL connected
     * event. A null address, name or firmware is left out of the intent. Without an address,
     * onReceive attaches the stored one. With an address, onReceive stores it together with the
     * name and firmware. The two booleans are always added and reach the services inside the
     * copied extras.
     */
    public static void sendStateOnBroadcast(final Context context, final String deviceAddress, String deviceName, String firmwareVersion,
                                            boolean onlyConnect, boolean isStandAlone) {
        // The explicit component means only this receiver gets the broadcast.
        Intent intent = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        intent.setAction("hu.selronia.mibandage.action.STATE_CHANGED_STATE_ON");
        if (deviceAddress != null) {
            // The address goes under the platform's EXTRA_DEVICE key as a plain string, where a
            // real ACL broadcast carries its device. onReceive hands this intent to
            // BandConnection.getDeviceAddress.
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, deviceAddress);
        }
        if (deviceName != null) {
            intent.putExtra("hu.selronia.mibandage.extra.STATE_CHANGED_STATE_ON_DEVICE_NAME", deviceName);
        }
        if (firmwareVersion != null) {
            intent.putExtra("hu.selronia.mibandage.extra.STATE_CHANGED_STATE_ON_FIRMWARE", firmwareVersion);
        }
        intent.putExtra("hu.selronia.mibandage.extra.STATE_CHANGED_STATE_ON_ONLY_CONNECT", onlyConnect);
        intent.putExtra("hu.selronia.mibandage.extra.STATE_CHANGED_STATE_ON_STANDALONE", isStandAlone);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Posts a high-priority alarm-category notification with a custom layout showing the bonded
     * band name and the stored alarm time. Tapping it opens AlarmActivity through a task stack. A
     * fixed tag and id are used, so each call replaces the earlier notification instead of adding
     * another one.
     */
    public static void showLostNotification(Context context, MiBandPreferences mPrefs, SharedPreferences sharedPreferences) {
        String channelId = "CHANNEL_ID_LOST";
        // The channel is created before the builder uses its id, because from API level O a
        // notification posted to a missing channel is not shown.
        MiBandageUtils.createNotificationChannel2(context, channelId, NotificationManager.IMPORTANCE_HIGH, 2131820739);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        mBuilder.setAutoCancel(true);
        mBuilder.setCategory(Notification.CATEGORY_ALARM);
        mBuilder.setSmallIcon(2131231413);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(context.getString(R.string.app_name));
        // White is the default accent colour; it is replaced below when the foreground service
        // option is on.
        mBuilder.setColor(Color.WHITE);
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        NotificationCompat.Style style = new NotificationCompat.DecoratedCustomViewStyle();
        mBuilder.setStyle(style);
        // The time format follows the user's 12 or 24 hour setting from the context.
        java.text.DateFormat mDateFormat = android.text.format.DateFormat.getTimeFormat(context);
        // The value is passed to new Date below, so it is read as epoch milliseconds.
        long alarmTime = mPrefs.getAlarmMiBandTime();
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), 2131492985);
        remoteViews.setTextViewText(R.id.title, context.getString(R.string.app_name));
        // The line text is built from a format string with the bonded device name read from the
        // service preferences.
        remoteViews.setTextViewText(R.id.line1, context.getString(2131820630, MiBandSessionState.getBondedDevice(sharedPreferences)));
        remoteViews.setTextViewText(2131296818, context.getString(2131820629, mDateFormat.format(new Date(alarmTime))));

        mBuilder.setCustomContentView(remoteViews);
        // With the foreground service option on, the accent colour is taken from the palette entry
        // chosen for that service.
        if (mPrefs.getForegroundServiceNls()) {
            mBuilder.setColor(ColorPalette.getColorId(mPrefs.getForegroundServiceNlsColor()));
        }

        Intent notificationIntent = new Intent(context, AlarmActivity.class);
        notificationIntent.putExtra("hu.selronia.mibandage.extra.REQUEST_ENABLE_BLUETOOTH", true);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TaskStackBuilder pNotificationIntent = TaskStackBuilder.create(context);
        pNotificationIntent.addNextIntent(notificationIntent);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0 for this stack,
        // so the activity always receives this intent and its extra.
        PendingIntent piNotification = pNotificationIntent.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(piNotification);
        Notification receivedNotification = mBuilder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Cancelling this notification elsewhere needs both this tag and the id 8997.
        notificationManager.notify("BluetoothAdapter.ACTION_STATE_CHANGED.STATE_OFF", 8997, receivedNotification);
    }

    /**
     * Copies the action, data, MIME type and all extras of source into a new intent aimed at
     * serviceClass; flags, categories and the component of source are not copied. A null source
     * gives null, which callers pass straight to the service start helpers. Example: an ACL
     * connected intent carrying EXTRA_DEVICE becomes a DeviceIntentService intent with the same
     * action and EXTRA_DEVICE.
     */
    private static Intent toServiceIntent(Context context, Intent source, Class<?> serviceClass) {
        if (source == null) {
            return null;
        }
        Intent target = new Intent(context, serviceClass);
        target.setAction(source.getAction());
        // setDataAndType is used because setData and setType each clear the other value.
        target.setDataAndType(source.getData(), source.getType());
        Bundle extras = source.getExtras();
        if (extras != null) {
            target.putExtras(extras);
        }
        return target;
    }

    /**
     * Sends CONNECTION_CLOSE to this receiver; the matching onReceive case forwards only the
     * action to MiBandIntentService.
     */
    public static void sendConnectionCloseBroadcast(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        intent.setAction("hu.selronia.mibandage.action.CONNECTION_CLOSE");
        context.getApplicationContext().sendBroadcast(intent);
    }

    public static boolean isRecentlyConnected(final SharedPreferences sharedPreferences) {
        // Each time comes from the session value when it is nonzero and otherwise from the stored
        // preference.
        long lastConnectedTime = MiBandSessionState.getLastNotifyTime() != 0 ? MiBandSessionState.getLastNotifyTime()
                : sharedPreferences.getLong("pref_mi_band_state_connected_last_time", 0);
        long lastDisconnectedTime = MiBandSessionState.getLastSyncTime() != 0 ? MiBandSessionState.getLastSyncTime()
                : sharedPreferences.getLong("pref_mi_band_state_disconnected_last_time", 0);

        // Example: connected 5000 and disconnected 4000 gives true, and equal times also count as
        // connected. A connected time of 0 always gives false, even when no disconnect was ever
        // recorded.
        return lastConnectedTime != 0 && lastConnectedTime >= lastDisconnectedTime;
    }

    /**
     * True when a band address is stored, whether or not the band is connected now.
     */
    public static boolean isDeviceSet(final SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("pref_mi_band_mac_address", null) != null;
    }

    /**
     * Applies a sound profile for connect or disconnect. -1 mutes the ring stream and sets silent
     * mode. -2, -3 and -4 set the priority, alarms-only and none interruption filters from API
     * level M, or silent mode before it. 0 sets vibrate. Any other value is taken as a ring
     * volume.
     */
    public static void setConnectionVolume(final Context context, int connectionVolume, boolean ignoredPhone) {
        int sdk = Build.VERSION.SDK_INT;
        try {
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // During a call nothing is changed unless ignoredPhone is true.
            if (ignoredPhone || !MiBandageUtils.isInCall(context)) {
                switch (connectionVolume) {
                    case -1:
                        if (sdk >= Build.VERSION_CODES.M) {
                            // setStreamMute is deprecated from API level M, so newer systems go
                            // through adjustStreamVolume instead.
                            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, -100, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        } else {
                            audioManager.setStreamMute(AudioManager.STREAM_RING, true);
                        }
                        // Silent ringer mode is set after the mute so both the stream and the
                        // ringer are quiet.
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        break;
                    case -2:
                        if (sdk >= Build.VERSION_CODES.M) {
                            NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            // From API level M, changing the interruption filter needs
                            // notification policy access. Without it the call throws and the catch
                            // below shows the error toast.
                            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                        } else {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        }
                        break;
                    case -3:
                        if (sdk >= Build.VERSION_CODES.M) {
                            NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                        } else {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        }
                        break;
                    case -4:
                        if (sdk >= Build.VERSION_CODES.M) {
                            NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                        } else {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        }
                        break;
                    // 0 selects vibrate only; the ring stream volume is not touched.
                    case 0:
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        break;
                    // Example: connectionVolume 5 unmutes the ring stream, sets normal mode, lifts
                    // any interruption filter from API level M, and sets the ring volume to 5. A
                    // code below -4 also ends up here as a volume.
                    default:
                        audioManager.setStreamMute(AudioManager.STREAM_RING, false);
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        if (sdk >= Build.VERSION_CODES.M) {
                            NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                        }
                        // The unmute, normal mode and open filter come first, because a volume set
                        // while the ringer is silent or muted would not be heard.
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, connectionVolume, ZERO_VALUE);
                        break;
                }
            }
        } catch (Exception ex) {
            // Posting to the main looper lets the toast appear from whatever thread this method
            // was called on, since a Toast needs a Looper thread.
            new Handler(MiBandageApp.instance.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), context.getString(R.string.app_name) + " - " + context.getString(2131820849), Toast.LENGTH_LONG).show();
                }
            });
            // The exception is logged as well as shown, so a volume change that was refused leaves
            // a trace even if the toast is missed.
            MiBandageApp.logError("AndroidBroadcastReceiver.setConnectionAndDisconnectionVolume()", ex);
        }
    }

    /**
     * Normalises the app's own state actions to ACL actions, then dispatches on the action. All
     * work runs synchronously in this call except what the branches post to handlers or an
     * AsyncTask. An exception in any branch is logged and stops that branch. A goAsync result
     * taken by the screen-on branch is always finished in the finally block.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Nothing is handled until the application singleton exists, because almost every branch
        // reads settings or starts services through it.
        if (MiBandageApp.getInstance() != null) {
            String macAddress;
            SharedPreferences servicePreferences = MiBandageApp.getServicePreferences(context);
            if (intent.getAction().equals("hu.selronia.mibandage.action.STATE_CHANGED_STATE_ON")) {
                // The action is rewritten in place so the ACL case below treats synthetic connect
                // events exactly like real ones.
                intent.setAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                macAddress = BandConnection.getDeviceAddress(intent);
                if (macAddress != null) {
                    String oldMacAddress = servicePreferences.getString("pref_mi_band_mac_address", null);
                    String bondedDeviceName = intent.getStringExtra("hu.selronia.mibandage.extra.STATE_CHANGED_STATE_ON_DEVICE_NAME");
                    String mi2Firmware = intent.getStringExtra("hu.selronia.mibandage.extra.STATE_CHANGED_STATE_ON_FIRMWARE");
                    // commit is synchronous, so the re-read of the address below already sees the
                    // new value. A null name or firmware removes the old stored entry, as
                    // putString with null does.
                    servicePreferences.edit()
                            .putString("pref_mi_band_mac_address", macAddress)
                            .putString("pref_mi_band_bonded_device_name", bondedDeviceName)
                            .putString("pref_mi_band_firmware", mi2Firmware)
                            .commit();
                    MiBandSessionState.setBondedDevice(bondedDeviceName);

                    // When the address differs from the stored one, the notification listener's
                    // handlers are refreshed and the current connection is dropped before the new
                    // band is used.
                    if (!macAddress.equals(oldMacAddress)) {
                        if (AndroidNotificationListenerService.getInstance() != null) {
                            AndroidNotificationListenerService.refreshHandlers();
                        }
                        BandConnection.disconnect();
                    }
                } else {
                    // With no address in the intent, the stored one is attached; if none is
                    // stored, the empty string is added and the address read below is null, so the
                    // ACL case ignores the event.
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, servicePreferences.getString("pref_mi_band_mac_address", ""));
                }
            } else if (intent.getAction().equals("hu.selronia.mibandage.action.STATE_CHANGED_STATE_OFF")) {
                // Only the action changes; the adapter-off branch below that sends this action
                // already puts the address in EXTRA_DEVICE.
                intent.setAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            }
            // Re-read after the possible commit above. This stored value, not the intent, decides
            // which band the ACL, phone, adapter and agent branches act for.
            macAddress = servicePreferences.getString("pref_mi_band_mac_address", null);

            // Stays null unless the screen-on branch calls goAsync.
            BroadcastReceiver.PendingResult pendingResult = null;

            try {
                final MiBandPreferences mPrefs = MiBandageApp.getSettings();
                final Context listenerContext = context.getApplicationContext();
                // Many cases reuse the variable i declared in the CONNECTION_CLOSE case, which
                // Java allows because one switch body is a single scope.
                switch (intent.getAction()) {
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        String btMacAddress = BandConnection.getDeviceAddress(intent);
                        // ACL events from any other Bluetooth device, or arriving while no band is
                        // stored, are dropped here.
                        if (macAddress != null && btMacAddress.equals(macAddress)) {
                            // servType maps the two ACL actions to 0 and 1; only those two actions
                            // reach this case.
                            int servType = -1;
                            switch (intent.getAction()) {
                                case BluetoothDevice.ACTION_ACL_CONNECTED:
                                    servType = 0;
                                    break;
                                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                                    servType = 1;
                                    break;
                            }
                            switch (servType) {
                                case 0:
                                    // On connect, background work is scheduled and the connect
                                    // event is passed on to MiBandIntentService.
                                    MiBandageWorkScheduler.scheduleWork(context);
                                    Intent i = new Intent(context, MiBandIntentService.class);
                                    // fillIn copies the action and any data into the new intent,
                                    // which has none. putExtras then copies every extra, including
                                    // EXTRA_DEVICE and the state-on booleans.
                                    i.fillIn(intent, Intent.FILL_IN_SELECTOR);
                                    i.putExtras(intent);
                                    MiBandIntentService.start(context.getApplicationContext(), i);
                                    break;
                                // On disconnect, the time is stored both in preferences and in the
                                // session. This makes isRecentlyConnected return false until the
                                // next connect event is recorded.
                                case 1:
                                    long time = System.currentTimeMillis();
                                    servicePreferences.edit()
                                            .putLong("pref_mi_band_state_disconnected_last_time", time)
                                            .apply();
                                    MiBandSessionState.setLastSyncTime(time);
                                    // The chunked transfer flag and connection state are reset
                                    // before disconnecting, so the next connection starts without
                                    // values from the old one.
                                    BandConnection.chunkedTransferEnabled = false; // MiBandage: reset for new connect
                                    BandConnection.connectionState = null; // MiBandage: reset for new connect
                                    // Scheduled work is cancelled before disconnecting, so no job
                                    // runs against the closed connection.
                                    MiBandageWorkScheduler.cancelWork(context);
                                    BandConnection.disconnect();
                                    Intent ii = new Intent(context, MiBandIntentService.class);
                                    ii.fillIn(intent, Intent.FILL_IN_SELECTOR);
                                    ii.putExtras(intent);
                                    MiBandIntentService.start(context.getApplicationContext(), ii);
                                    break;
                            }
                            // Connection signals and the abandoned phone alarm
                            DeviceIntentService.startServiceOrStartForegroundService(context.getApplicationContext(),
                                    toServiceIntent(context, intent, DeviceIntentService.class));

                            // The same event is then sent to UIBroadcastReceiver, renamed back to
                            // the app's state-on or state-off action, with the original extras.
                            Intent i = new Intent(context, UIBroadcastReceiver.class);
                            i.fillIn(intent, Intent.FILL_IN_SELECTOR);
                            i.putExtras(intent);
                            if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                                i.setAction("hu.selronia.mibandage.action.STATE_CHANGED_STATE_ON");
                            } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                                i.setAction("hu.selronia.mibandage.action.STATE_CHANGED_STATE_OFF");
                            }
                            context.sendBroadcast(i);
                        }
                        break;

                    // CONNECTION_CLOSE carries no extras, so only the action is forwarded.
                    case "hu.selronia.mibandage.action.CONNECTION_CLOSE":
                        Intent i = new Intent(context, MiBandIntentService.class);
                        i.setAction(intent.getAction());
                        MiBandIntentService.start(context.getApplicationContext(), i);
                        break;

                    case "android.intent.action.BOOT_COMPLETED":
                    case "android.intent.action.QUICKBOOT_POWERON":
                    case "android.intent.action.REBOOT":
                    case "hu.selronia.mibandage.action.SERVICE_RESTART":
                        // Example: a boot action at t and a restart action at t plus 5 s start the
                        // services once; another at t plus 25 s starts them again.
                        long time = System.currentTimeMillis();
                        if (time > lastServiceRestartTime + 1000 * 20) {
                            lastServiceRestartTime = time;
                            // The service starts are posted at 200, 400, 600 and 800 ms. This
                            // fixed order starts the notification listener, then the device
                            // service, then the band service, then the pulse update.
                            Handler handler = UiUtils.createHandler(Looper.getMainLooper());

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(listenerContext, AndroidNotificationListenerService.class);
                                    intent.setAction("hu.selronia.mibandage.action.SERVICE_RESTART");
                                    AndroidNotificationListenerService.startServiceCompat(listenerContext, intent, false);
                                }
                            }, 200);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(listenerContext, DeviceIntentService.class);
                                    intent.setAction("hu.selronia.mibandage.action.SERVICE_RESTART");
                                    DeviceIntentService.startServiceOrStartForegroundService(listenerContext, intent);
                                }
                            }, 400);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(listenerContext, MiBandIntentService.class);
                                    intent.setAction("hu.selronia.mibandage.action.SERVICE_RESTART");
                                    MiBandIntentService.startServiceOrForeground(listenerContext, intent, false);
                                }
                            }, 600);
                            // The pulse update is posted only when both the timed pulse option and
                            // its notification shade option are on.
                            if (mPrefs.getPulseInTime() && mPrefs.getPulseNotificationShade()) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        PulseOnlineIntentService.startUpdate(MiBandageApp.instance);
                                    }
                                }, 800);
                            }
                        }
                        break;

                    case "hu.selronia.mibandage.action.SEND_UI_TO_SERVICE":
                        // The target intent travels as a Parcelable inside a Bundle extra under
                        // the same key. If either one is missing, the exception goes to the outer
                        // catch and nothing is started.
                        Intent ii = intent.getBundleExtra("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE").getParcelable("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE");
                        try {
                            // The forwarded intent's own value under this key is replaced by an
                            // empty intent; a failure here is only logged, and forwarding
                            // continues.
                            ii.putExtra("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE", new Intent());
                        } catch (Exception ex) {
                            Log.e("MiBandage", "AndroidBroadcastReceiver.onReceive()", ex);
                        }

                        // The tag selects the service: each of the four known tags maps to 0 to 3,
                        // and an unknown tag leaves -1, so nothing is started.
                        String serviceTag = intent.getStringExtra("hu.selronia.mibandage.extra.INTENT_SERVICE_TAG");
                        int intentService = -1;
                        switch (serviceTag) {
                            case "TAG_NLS_INTENT_SERVICE":
                                intentService = 0;
                                break;
                            case "TAG_MIBAND_INTENT_SERVICE":
                                intentService = 1;
                                break;
                            case "TAG_DEVICE_INTENT_SERVICE":
                                intentService = 2;
                                break;
                            case "TAG_PULSE_ONLINE_INTENT_SERVICE":
                                intentService = 3;
                                break;
                        }
                        // Each chosen service gets a copy of the unwrapped intent with its
                        // component set to that service, made by toServiceIntent.
                        switch (intentService) {
                            case 0:
                                AndroidNotificationListenerService.startServiceCompat(listenerContext,
                                        toServiceIntent(listenerContext, ii, AndroidNotificationListenerService.class), false);
                                break;

                            case 1:
                                MiBandIntentService.start(listenerContext,
                                        toServiceIntent(listenerContext, ii, MiBandIntentService.class));
                                break;

                            case 2:
                                DeviceIntentService.startServiceOrStartForegroundService(listenerContext,
                                        toServiceIntent(listenerContext, ii, DeviceIntentService.class));
                                break;

                            case 3:
                                PulseOnlineIntentService.startServiceOrForeground(listenerContext,
                                        toServiceIntent(listenerContext, ii, PulseOnlineIntentService.class));
                                break;
                        }
                        break;

                    case "hu.selronia.mibandage.action.LANGUAGE":
                        // Language changes carry their extras so the band service receives the
                        // chosen setting along with the action.
                        i = new Intent(context, MiBandIntentService.class);
                        i.putExtras(intent);
                        i.setAction(intent.getAction());
                        MiBandIntentService.start(context.getApplicationContext(), i);
                        break;

                    case "hu.selronia.mibandage.action.ABANDONED_ALARM":
                        i = new Intent(context, DeviceIntentService.class);
                        i.setAction(intent.getAction());
                        DeviceIntentService.startServiceOrStartForegroundService(context.getApplicationContext(), i);
                        break;

                    case "hu.selronia.mibandage.action.ALARM_MI_BAND_ON":
                        // The 1500 ms wake lock keeps the device awake long enough for the band
                        // service to be started for the alarm.
                        MiBandageUtils.acquireWakeLock(context, 1500, AndroidBroadcastReceiver.class.getSimpleName());

                        i = new Intent(context, MiBandIntentService.class);
                        i.setAction(intent.getAction());
                        MiBandIntentService.start(context.getApplicationContext(), i);
                        break;

                    case "hu.selronia.mibandage.action.PULSE_ON":
                    case "hu.selronia.mibandage.action.PULSE_OFF":
                        i = new Intent(context, MiBandIntentService.class);
                        i.setAction(intent.getAction());
                        // The extra tells the band service that this start came from the pulse
                        // alarm, not from the UI.
                        i.putExtra("hu.selronia.mibandage.extra.PULSE_ALARM_SERVICE", true);
                        MiBandIntentService.start(context.getApplicationContext(), i);
                        break;

                    case "hu.selronia.mibandage.action.PULSE_OFFLINE":
                        i = new Intent(context, MiBandIntentService.class);
                        i.setAction(intent.getAction());
                        i.putExtras(intent);
                        MiBandIntentService.start(context.getApplicationContext(), i);
                        break;

                    case "hu.selronia.mibandage.action.TIME_ALARM":
                    case "hu.selronia.mibandage.action.MI_BAND_ALARM_GET_STATES":
                    case "hu.selronia.mibandage.action.MI_BAND_LIFT_WRIST":
                        i = new Intent(context, MiBandIntentService.class);
                        // fillIn and putExtras pass the action, data and all extras through
                        // unchanged.
                        i.fillIn(intent, Intent.FILL_IN_SELECTOR);
                        i.putExtras(intent);
                        MiBandIntentService.start(context.getApplicationContext(), i);
                        break;

                    case "hu.selronia.mibandage.action.REMINDER":
                    case "hu.selronia.mibandage.action.REMINDER_SYNC":
                    case "hu.selronia.mibandage.action.REMINDER_SYNC_ONLY_NEXT":
                    case "hu.selronia.mibandage.action.REMINDER_CALENDAR_SYNC":
                    case "hu.selronia.mibandage.action.MI_BAND_REMINDER_GET_STATES":
                        i = new Intent(context, MiBandIntentService.class);
                        i.fillIn(intent, Intent.FILL_IN_SELECTOR);
                        i.putExtras(intent);
                        MiBandIntentService.start(context.getApplicationContext(), i);
                        break;

                    case "android.intent.action.PROVIDER_CHANGED":
                        // Only calendar provider changes count, and only with calendar auto-sync
                        // on. The new broadcast returns through this receiver as
                        // REMINDER_CALENDAR_SYNC, which the reminder case forwards to
                        // MiBandIntentService with the PendingIntent extra. That PendingIntent
                        // broadcasts REMINDER_SYNC_RESULT inside this package.
                        if ("content://com.android.calendar".equals(intent.getDataString()) && mPrefs.getTimeCalendarAutoSync()) {
                            i = new Intent(context, AndroidBroadcastReceiver.class);
                            i.setAction("hu.selronia.mibandage.action.REMINDER_CALENDAR_SYNC");
                            Intent intentResult = new Intent("hu.selronia.mibandage.action.REMINDER_SYNC_RESULT");
                            intentResult.setPackage(context.getPackageName());
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
                            // across calendar changes instead of creating a new one each time.
                            i.putExtra("hu.selronia.mibandage.extra.PENDING_INTENT",
                                    PendingIntent.getBroadcast(context, 0, intentResult, PendingIntent.FLAG_UPDATE_CURRENT));
                            context.getApplicationContext().sendBroadcast(i);
                        }
                        break;

                    case "hu.selronia.mibandage.action.TIME_TIMER_STOPPER_ON":
                    case "hu.selronia.mibandage.action.TIME_TIMER_STOPPER_OFF":
                        i = new Intent(context, MiBandIntentService.class);
                        i.setAction(intent.getAction());
                        i.putExtras(intent);
                        MiBandIntentService.start(context.getApplicationContext(), i);
                        break;

                    case "hu.selronia.mibandage.action.TIME_INTERVAL":
                        i = new Intent(context, MiBandIntentService.class);
                        i.setAction(intent.getAction());
                        i.setData(intent.getData());
                        // The interval data URI is copied, and the extra asks the band service to
                        // connect for this interval run.
                        i.putExtra("hu.selronia.mibandage.extra.TIME_INTERVAL_AND_CONNECT_SERVICE", true);
                        MiBandIntentService.start(context.getApplicationContext(), i);
                        break;

                    case "hu.selronia.mibandage.action.DND_AUTO_ON":
                    case "hu.selronia.mibandage.action.DND_AUTO_OFF":
                        i = new Intent(context, DeviceIntentService.class);
                        i.setAction(intent.getAction());
                        DeviceIntentService.startServiceOrStartForegroundService(context.getApplicationContext(), i);
                        break;

                    case "android.media.VOLUME_CHANGED_ACTION":
                        // Only ring stream changes that reach or leave 0 are forwarded. Example: 3
                        // to 0 or 0 to 2 is sent to DeviceIntentService, while 3 to 4 is not.
                        // Missing values default to -1, which never matches.
                        if (intent.getExtras() != null && intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_RING) {
                            int streamValue = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                            int streamPrevValue = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);
                            if (streamValue == 0 || streamPrevValue == 0) {
                                i = new Intent(context, DeviceIntentService.class);
                                i.setAction(intent.getAction());
                                DeviceIntentService.startServiceOrStartForegroundService(context.getApplicationContext(), i);
                            }
                        }
                        break;

                    // Ringer mode and interruption filter changes are forwarded with the action
                    // only; the service reads the current state itself.
                    case AudioManager.RINGER_MODE_CHANGED_ACTION:
                    case NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED:
                        i = new Intent(context, DeviceIntentService.class);
                        i.setAction(intent.getAction());
                        DeviceIntentService.startServiceOrStartForegroundService(context.getApplicationContext(), i);
                        break;

                    case "hu.selronia.mibandage.action.DND_ON":
                        i = new Intent(context, DeviceIntentService.class);
                        i.setAction(intent.getAction());
                        i.putExtras(intent);
                        DeviceIntentService.startServiceOrStartForegroundService(context.getApplicationContext(), i);
                        break;

                    case "hu.selronia.mibandage.action.CHECK_NOTIFICATION_LISTENER_SERVICE":
                        // Notification listener requests build the component with the application
                        // instance and start it through startServiceCompat. Its boolean argument
                        // is true here and false for restarts and theme or language updates.
                        i = new Intent(MiBandageApp.getInstance(), AndroidNotificationListenerService.class);
                        i.setAction(intent.getAction());
                        i.putExtras(intent);
                        AndroidNotificationListenerService.startServiceCompat(context.getApplicationContext(), i, true);
                        break;

                    case "hu.selronia.mibandage.action.ACTION_GET_ACTIVE_NOTIFICATIONS":
                        i = new Intent(MiBandageApp.getInstance(), AndroidNotificationListenerService.class);
                        i.setAction(intent.getAction());
                        i.putExtras(intent);
                        AndroidNotificationListenerService.startServiceCompat(context.getApplicationContext(), i, true);
                        break;

                    case "hu.selronia.mibandage.action.ONGOING_NOTIFICATION_UPDATE":
                        i = new Intent(MiBandageApp.getInstance(), AndroidNotificationListenerService.class);
                        i.setAction(intent.getAction());
                        AndroidNotificationListenerService.startServiceCompat(context.getApplicationContext(), i, true);
                        break;

                    case "hu.selronia.mibandage.action.ALARM_TO_MI_BAND_SIGNAL":
                        i = new Intent(MiBandageApp.getInstance(), AndroidNotificationListenerService.class);
                        i.setAction(intent.getAction());
                        i.fillIn(intent, Intent.FILL_IN_SELECTOR);
                        i.putExtras(intent);
                        AndroidNotificationListenerService.startServiceCompat(context.getApplicationContext(), i, true);
                        break;

                    case "hu.selronia.mibandage.action.ACTION_UPDATE_THEME_LANGUAGE":
                        // The language is applied before the listener service and the running
                        // foreground service are refreshed.
                        MiBandageApp.changeLanguage(null);
                        i = new Intent(MiBandageApp.getInstance(), AndroidNotificationListenerService.class);
                        i.setAction(intent.getAction());
                        i.putExtras(intent);
                        AndroidNotificationListenerService.startServiceCompat(context.getApplicationContext(), i, false);
                        if (ForegroundService.getInstance() != null) {
                            ForegroundService.refreshService();
                        }
                        break;

                    case "hu.selronia.mibandage.action.HAVE_NOTIF_REMINDER_ALARM":
                        i = new Intent(MiBandageApp.getInstance(), AndroidNotificationListenerService.class);
                        i.setAction(intent.getAction());
                        AndroidNotificationListenerService.startServiceCompat(context.getApplicationContext(), i, true);
                        break;

                    case "hu.selronia.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_ON":
                        i = new Intent(MiBandageApp.getInstance(), AndroidNotificationListenerService.class);
                        i.setAction(intent.getAction());
                        AndroidNotificationListenerService.startServiceCompat(context.getApplicationContext(), i, true);
                        break;

                    case "hu.selronia.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_OFF":
                        i = new Intent(MiBandageApp.getInstance(), AndroidNotificationListenerService.class);
                        i.setAction(intent.getAction());
                        AndroidNotificationListenerService.startServiceCompat(context.getApplicationContext(), i, true);
                        break;

                    case "hu.selronia.mibandage.action.ABANDONED_ALARM_DISMISS":
                    case "hu.selronia.mibandage.action.BACKUP_AUTO":
                        i = new Intent(context, DeviceIntentService.class);
                        i.setAction(intent.getAction());
                        i.putExtras(intent);
                        DeviceIntentService.startServiceOrStartForegroundService(context.getApplicationContext(), i);
                        break;

                    case "android.intent.action.SCREEN_ON":
                        long timeAction = System.currentTimeMillis();
                        // Example: screen-on at 0 and again at 90 s does one battery read; another
                        // at 130 s does a second. goAsync is taken only inside this check, and the
                        // finally block finishes it when onReceive returns.
                        if (timeAction >= lastBatteryReadTime + 1000 * 60 * 2) {
                            pendingResult = goAsync();
                            lastBatteryReadTime = timeAction;
                            // The read is skipped unless the last connect is at least as recent as
                            // the last disconnect.
                            if (isRecentlyConnected(servicePreferences)) {
                                boolean hasForegroundService = mPrefs.getForegroundServiceNls();
                                boolean hasWidget = hasForegroundService;
                                // The widget lookup runs only when the foreground service option
                                // is off. If that option is off and no activity widget is placed,
                                // no battery read is started.
                                if (!hasForegroundService) {
                                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MiBandageApp.getInstance());
                                    ComponentName componentName = new ComponentName(MiBandageApp.getInstance(), ActivityWidgetProvider.class);
                                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                                    hasWidget = appWidgetIds.length > 0;
                                }
                                if (hasForegroundService || hasWidget) {
                                    i = new Intent(MiBandageApp.getInstance(), MiBandIntentService.class);
                                    i.setAction("hu.selronia.mibandage.action.READ_BATTERY_AND_TRACKER");
                                    MiBandIntentService.start(MiBandageApp.getInstance().getApplicationContext(), i);
                                }
                            }
                        }
                        // falls through to the disconnected agent check

                    case "android.intent.action.USER_PRESENT":
                    case "hu.selronia.mibandage.action.DISCONNECTED_AGENT_DETECTED_MOTION":
                        // Reached by screen-on after its battery check, and by user-present and
                        // motion events. It needs a stored band, an enabled adapter, the
                        // disconnected agent option, and at least one of its two event options.
                        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                        if (macAddress != null && adapter != null && adapter.isEnabled()) {
                            boolean disconnectedAgent = mPrefs.getDisconnectedAgent();
                            boolean disconnectedAgentEvents = mPrefs.getDisconnectedAgentScreenOnAndMotion() || mPrefs.getDisconnectedAgentUserPresent();
                            if (disconnectedAgent && disconnectedAgentEvents) {
                                // The device service is started after 2 s, and the original action
                                // goes in the extra so the service knows which event triggered it.
                                UiUtils.createHandler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent agentIntent = new Intent(MiBandageApp.instance, DeviceIntentService.class);
                                        agentIntent.setAction("hu.selronia.mibandage.action.DISCONNECTED_AGENT_NEW_EVENT");
                                        agentIntent.putExtra("hu.selronia.mibandage.extra.DISCONNECTED_AGENT", intent.getAction());
                                        DeviceIntentService.startServiceOrStartForegroundService(MiBandageApp.instance.getApplicationContext(), agentIntent);
                                    }
                                }, 2000);
                            }
                        }
                        break;

                    case "hu.selronia.mibandage.action.READ_BATTERY_AND_TRACKER":
                        i = new Intent(context, MiBandIntentService.class);
                        i.setAction(intent.getAction());
                        MiBandIntentService.start(context.getApplicationContext(), i);
                        break;

                    case "hu.selronia.mibandage.action.BATTERY_ALARM_DISMISS":
                        // Dismissing removes the battery alarm notification by the same tag and id
                        // used to post it.
                        NotificationManagerCompat.from(context).cancel("hu.selronia.mibandage.action.BATTERY_ALARM", 9000);
                        break;

                    case "hu.selronia.mibandage.action.BATTERY_PHONE_CHANGED":
                    case Intent.ACTION_POWER_CONNECTED:
                        // The last notification time is cleared and the battery-changed flag is
                        // set. The commit is synchronous before registerServiceReceiver, so the
                        // preferences it is given already hold the new flag.
                        servicePreferences
                                .edit()
                                .remove("pref_battery_phone_last_notification_time")
                                .putBoolean("pref_battery_phone_broadcast_enabled_action_battery_changed", true)
                                .commit();
                        MiBandageApp.getInstance().registerServiceReceiver(mPrefs, servicePreferences);
                        break;

                    case Intent.ACTION_POWER_DISCONNECTED:
                        // On unplugging, the last notification time is cleared and the pending
                        // battery alarm from getBatteryPhoneChangedPendingIntent is cancelled.
                        servicePreferences
                                .edit()
                                .remove("pref_battery_phone_last_notification_time")
                                .commit();
                        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                                .cancel(DeviceIntentService.getBatteryPhoneChangedPendingIntent(context));
                        break;

                    case Intent.ACTION_BATTERY_CHANGED:
                        // The flag is cleared and receivers are registered again before the
                        // battery intent, with all its extras, is forwarded to the device service.
                        servicePreferences
                                .edit()
                                .putBoolean("pref_battery_phone_broadcast_enabled_action_battery_changed", false)
                                .commit();
                        MiBandageApp.getInstance().registerServiceReceiver(mPrefs, servicePreferences);
                        i = new Intent(context, DeviceIntentService.class);
                        i.setAction(intent.getAction());
                        i.putExtras(intent);
                        DeviceIntentService.startServiceOrStartForegroundService(context.getApplicationContext(), i);
                        break;

                    case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        boolean enableMiBandFeature = mPrefs.getCall();
                        boolean enableMiBandText = mPrefs.getCallText();
                        boolean isDndInTime = mPrefs.getDndInTime();

                        // Skips when no band is stored, when an adapter exists but is off, when
                        // call alerts are off, or during timed do-not-disturb unless calls are
                        // allowed. A device with no adapter at all does not skip.
                        if (!(macAddress == null || bluetoothAdapter != null && !bluetoothAdapter.isEnabled() || !enableMiBandFeature || isDndInTime && !mPrefs.getDndCall())) {
                            String phoneState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

                            // isConnected only gates the log lines here; ACTION_UPDATE_LOG below
                            // sets it from the log option.
                            boolean enableLog = MiBandSessionState.isConnected();
                            if (enableLog) {
                                Log.i("MiBandage", "phoneStateChanged: " + phoneState);
                            }
                            // Idle and offhook both send text-stop, then stop, so the band alert
                            // ends whether the call was missed or answered.
                            if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                i = new Intent(context, MiBandIntentService.class);
                                i.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                                MiBandIntentService.start(context.getApplicationContext(), i);

                                i = new Intent(context, MiBandIntentService.class);
                                i.setAction(MiBandIntentService.AlertAction.ALERT_STOP.toString());
                                MiBandIntentService.start(context.getApplicationContext(), i);
                            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                String callerNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                                // With text alerts on, a known number is shown by name; an unknown
                                // number falls back to a plain call alert.
                                if (enableMiBandText) {
                                    if (enableLog) {
                                        Log.i("MiBandage", "phoneStateChanged: callerNumber: " + callerNumber);
                                    }
                                    if (callerNumber != null) {
                                        String callerName = null;
                                        // Contacts are queried only with READ_CONTACTS granted;
                                        // the cursor is closed in either case.
                                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                            Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callerNumber)), new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);
                                            if (cursor != null && cursor.moveToFirst()) {
                                                callerName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                                            }
                                            if (cursor != null && !cursor.isClosed()) {
                                                cursor.close();
                                            }
                                        }
                                        // No matching contact, an empty name or a missing
                                        // permission leaves the number itself as the text sent to
                                        // the band.
                                        if (callerName == null || callerName.isEmpty()) {
                                            callerName = callerNumber;
                                        }
                                        // With the call-end option on, the call is stored as
                                        // phone, name and number joined by vertical bars, to be
                                        // read after the call.
                                        if (mPrefs.getCallNotificationEnd()) {
                                            servicePreferences
                                                    .edit()
                                                    .putString("pref_incoming_call", "phone|" + callerName + "|" + callerNumber)
                                                    .apply();
                                        }
                                        if (enableLog) {
                                            Log.i("MiBandage", "phoneStateChanged: callerName: " + callerName);
                                        }
                                        i = new Intent(context, MiBandIntentService.class);
                                        i.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                                        i.putExtra("hu.selronia.mibandage.extra.TEXT", callerName);
                                        MiBandIntentService.start(context.getApplicationContext(), i);
                                    } else {
                                        // The dialer packages are read only to fill the log lines
                                        // below; the default dialer needs API level M and the
                                        // system dialer API level Q.
                                        int sdk = Build.VERSION.SDK_INT;
                                        String defaultDialerPackage = null;
                                        String systemDialerPackage = null;
                                        if (sdk >= Build.VERSION_CODES.M) {
                                            TelecomManager myPhonesApp = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                                            defaultDialerPackage = myPhonesApp.getDefaultDialerPackage();
                                            if (sdk >= Build.VERSION_CODES.Q) {
                                                systemDialerPackage = myPhonesApp.getSystemDialerPackage();
                                            }
                                        }

                                        if (enableLog) {
                                            Log.i("MiBandage", "phoneStateChanged2: callerNumber: null");
                                            Log.i("MiBandage", "phoneStateChanged2: " + "defaultDialerPackage:" + defaultDialerPackage);
                                            Log.i("MiBandage", "phoneStateChanged2: " + "defaultDialerPackage:" + systemDialerPackage);
                                        }
                                        // Example: with lastRingTime 0, ringing broadcasts at
                                        // 10000 and 11000 ms send ALERT_CALL once, because the
                                        // second comes 1000 ms later. lastRingTime ends at 11000
                                        // either way.
                                        long t = System.currentTimeMillis();
                                        if (t > lastRingTime + 1500) {
                                            i = new Intent(context, MiBandIntentService.class);
                                            i.setAction(MiBandIntentService.AlertAction.ALERT_CALL.toString());
                                            MiBandIntentService.start(context.getApplicationContext(), i);
                                        }
                                        lastRingTime = t;
                                    }
                                } else {
                                    // With text alerts off, the stored entry takes its name from a
                                    // string resource and uses an empty number when none came.
                                    // ALERT_CALL is sent on every ringing broadcast here, with no
                                    // 1500 ms check.
                                    if (mPrefs.getCallNotificationEnd()) {
                                        servicePreferences
                                                .edit()
                                                .putString("pref_incoming_call", "phone|" + context.getString(2131821495) + "|" + (callerNumber != null ? callerNumber : ""))
                                                .apply();
                                    }
                                    i = new Intent(context, MiBandIntentService.class);
                                    i.setAction(MiBandIntentService.AlertAction.ALERT_CALL.toString());
                                    MiBandIntentService.start(context.getApplicationContext(), i);
                                }
                            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                i = new Intent(context, MiBandIntentService.class);
                                i.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                                MiBandIntentService.start(context.getApplicationContext(), i);

                                i = new Intent(context, MiBandIntentService.class);
                                i.setAction(MiBandIntentService.AlertAction.ALERT_STOP.toString());
                                MiBandIntentService.start(context.getApplicationContext(), i);
                            }
                        }
                        break;

                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // The adapter state comes from the platform's EXTRA_STATE extra.
                        int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                        switch (state) {
                            case 10:
                                long alarmMiBandTimeSetNext = mPrefs.getAlarmMiBandTimeSetNext();
                                boolean alarmMiBandInTime = mPrefs.getAlarmMiBandInTime();

                                // The lost notification appears only when a next band alarm time
                                // is stored and the timed alarm option is on.
                                if (alarmMiBandTimeSetNext != 0 && alarmMiBandInTime) {
                                    showLostNotification(context, mPrefs, servicePreferences);
                                }

                                // A STATE_OFF broadcast with the stored address goes back to this
                                // receiver, which rewrites it to ACL disconnected and handles it
                                // like a real disconnect.
                                if (macAddress != null) {
                                    i = new Intent(context, AndroidBroadcastReceiver.class);
                                    i.setAction("hu.selronia.mibandage.action.STATE_CHANGED_STATE_OFF");
                                    i.putExtra(BluetoothDevice.EXTRA_DEVICE, macAddress);
                                    context.sendBroadcast(i);
                                }
                                break;

                            case BluetoothAdapter.STATE_ON:
                                // Skipped when isMiFitAuth is true. Otherwise, with a band stored
                                // and at least 2000 ms since the last one, it sends a state-on
                                // broadcast with no address. onReceive then attaches the stored
                                // address and leaves the stored name and firmware as they are.
                                if (!mPrefs.isMiFitAuth()) {
                                    long now = System.currentTimeMillis();
                                    if (macAddress != null && now >= lastAdapterOnTime + 2000) {
                                        lastAdapterOnTime = now;
                                        sendStateOnBroadcast(MiBandageApp.getInstance(), null, null, null, true, true);
                                    }
                                }
                                break;

                        }
                        break;

                    case ConnectivityManager.CONNECTIVITY_ACTION: {
                        // A missing EXTRA_NO_CONNECTIVITY defaults to false, so the event counts
                        // as connected.
                        boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                        if (connected) {
                            long now = System.currentTimeMillis();
                            // Each break inside this block leaves the switch, ending the branch.
                            if (now < lastConnectivityCheckTime + 1000 * 60 * 15) {
                                break;
                            }
                            lastConnectivityCheckTime = now;
                            // Periodic work runs on every connectivity event that passes the
                            // throttle, before any of the backup checks.
                            WorkerMiB.doPeriodicWork(MiBandageApp.getInstance());
                            // A missing network type defaults to -1, which is neither wifi nor
                            // wimax, so with wifi-only on the upload is skipped.
                            int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                            if (mPrefs.getBackupCloudOnlyWifi()) {
                                if (networkType != ConnectivityManager.TYPE_WIFI && networkType != ConnectivityManager.TYPE_WIMAX) {
                                    break;
                                }
                            }
                            if (!mPrefs.getBackupAuto()) {
                                break;
                            }
                            if (mPrefs.getBackupCloudAccountEmail() == null) {
                                break;
                            }
                            try {
                                // The backup file is looked for at BackupActivity's path under
                                // external storage.
                                final File backupFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), BackupActivity.backupFilePath);
                                // Uploads only when the local file exists and was modified at or
                                // after the last recorded cloud sync time.
                                if (!backupFile.exists() || backupFile.lastModified() < mPrefs.getBackupCloudSyncTime()) {
                                    break;
                                }
                                // The Drive calls run in an AsyncTask, off the receiver thread;
                                // this case returns before the upload finishes.
                                new AsyncTask() {
                                    @Override
                                    public Object doInBackground(Object[] objects) {
                                        try {
                                            MiBandPreferences mPrefs = MiBandageApp.getSettings();
                                            // The drive.appdata scope limits access to the app's
                                            // hidden appDataFolder.
                                            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                                                    MiBandageApp.instance.getApplicationContext(),
                                                    Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
                                            // Settings are read again inside the task, and the
                                            // stored account email selects which signed-in account
                                            // the credential uses.
                                            credential.setSelectedAccountName(mPrefs.getBackupCloudAccountEmail());

                                            Drive.Builder builder = new Drive.Builder(UiUtils.newHttpTransport(), JacksonFactory.getDefaultInstance(), credential);
                                            builder.setApplicationName(
                                                    MiBandageApp.instance.getApplicationContext()
                                                            .getString(R.string.app_name));
                                            // The builder is set up with an HTTP transport from
                                            // UiUtils, the Jackson JSON factory and
                                            // UiUtils.applyDriveServer before build.
                                            UiUtils.applyDriveServer(builder);
                                            Drive mService = builder.build();

                                            Drive.Files.List listRequest = mService.files().list();
                                            // Only files in appDataFolder are listed, and each has
                                            // only its id, name, creation time and size.
                                            listRequest.setSpaces("appDataFolder");
                                            listRequest.setFields("nextPageToken, files(id,name,createdTime,size)");
                                            FileList result = listRequest.execute();
                                            // The scan starts from the stored sync time, so
                                            // cloudTime never drops below it.
                                            long cloudTime = mPrefs.getBackupCloudSyncTime();
                                            long cloudSize = 0;
                                            // cloudSize ends as the largest listed file size, and
                                            // cloudTime as the newest creation time among the
                                            // files and the stored sync time.
                                            for (com.google.api.services.drive.model.File file : result.getFiles()) {
                                                if (file.getSize() > cloudSize) {
                                                    cloudSize = file.getSize();
                                                }
                                                if (file.getCreatedTime().getValue() > cloudTime) {
                                                    cloudTime = file.getCreatedTime().getValue();
                                                }
                                            }
                                            // Example: largest cloud file 100000 bytes, local
                                            // 95000: 95000 plus 8192 is 103192, so it uploads;
                                            // local 90000 gives 98192, so it does not. The local
                                            // file must also be no older than the newest cloud
                                            // copy.
                                            if (backupFile.lastModified() >= cloudTime && backupFile.length() + 1024 * 8 >= cloudSize) {
                                                com.google.api.services.drive.model.File fileMetaData = new com.google.api.services.drive.model.File();
                                                fileMetaData.setName(backupFile.getName());
                                                fileMetaData.setParents(Collections.singletonList("appDataFolder"));
                                                // The file is uploaded as a zip into appDataFolder
                                                // under the local file name.
                                                FileContent mediaContent = new FileContent("application/zip", backupFile);
                                                Drive.Files files = mService.files();
                                                Drive.Files.Create createRequest = files.create(fileMetaData, mediaContent);
                                                // Only createdTime is requested, because that is all
                                                // the code reads from the response.
                                                createRequest.setFields("createdTime");
                                                com.google.api.services.drive.model.File file = createRequest.execute();
                                                // The new copy's creation time becomes the stored
                                                // sync time, which the checks above compare against
                                                // next time.
                                                if (file != null) {
                                                    mPrefs.setLong("pref_backup_cloud_sync_time", file.getCreatedTime().getValue());
                                                }
                                                // The files deleted here come from the list made
                                                // before the upload, so the new copy stays and each
                                                // older copy is removed.
                                                for (com.google.api.services.drive.model.File file2 : result.getFiles()) {
                                                    mService.files().delete(file2.getId()).execute();
                                                }
                                                // A select_content event records that a backup was
                                                // uploaded over a network connection.
                                                Bundle bundle = new Bundle();
                                                bundle.putString("content_type", "backup.sync.connect");
                                                MiBandageApp.logEvent("select_content", bundle);
                                            }
                                        } catch (Exception ex) {
                                            MiBandageApp.logError("AndroidBroadcastReceiver.uploadToCloud()", ex);
                                        }
                                        return null;
                                    }
                                }.execute();
                            } catch (Exception ex) {
                                MiBandageApp.logError("AndroidBroadcastReceiver.connectedToNet()", ex);
                            }
                        }
                        break;
                    }

                    case "hu.selronia.mibandage.action.WEATHER_LOCATION":
                        Location location = null;
                        // A location from the fused LocationResult is preferred; the older
                        // location extra key is used only if that gives nothing.
                        if (LocationResult.hasResult(intent)) {
                            LocationResult locationResult = LocationResult.extractResult(intent);
                            if (locationResult != null) {
                                location = locationResult.getLastLocation();
                            }
                        }
                        if (location == null && intent.getExtras().containsKey("com.google.android.location.LOCATION")) {
                            location = (Location) intent.getExtras().get("com.google.android.location.LOCATION");
                        }
                        if (location != null) {
                            // When isLocationChanged returns false, only the stored coordinates
                            // are updated; otherwise the full weather update runs with the new
                            // position.
                            if (!UiUtils.isLocationChanged(context, location, mPrefs.getWeatherRefreshDistanceInMeter(), null)) {
                                mPrefs.setFloat("pref_weather_latitude", (float) location.getLatitude());
                                mPrefs.setFloat("pref_weather_longitude", (float) location.getLongitude());
                            } else {
                                UiUtils.updateWeatherLocation(context, mPrefs, location.getLatitude(), location.getLongitude(), false);
                            }
                        }
                        break;

                    // Firmware, fetch and restart requests are passed to the band service with
                    // their action, data and extras.
                    case "hu.selronia.mibandage.action.FIRMWARE":
                        i = new Intent(context, MiBandIntentService.class);
                        i.setAction(intent.getAction());
                        i.fillIn(intent, Intent.FILL_IN_SELECTOR);
                        i.putExtras(intent);
                        MiBandIntentService.start(context.getApplicationContext(), i);
                        break;

                    case "hu.selronia.mibandage.action.FIRMWARE_CANCEL":
                        // Cancels an ongoing firmware transfer in place; no service is started.
                        FirmwareServiceHelper.cancel();
                        break;

                    case "hu.selronia.mibandage.action.FETCH":
                    case "hu.selronia.mibandage.action.RESTART":
                        i = new Intent(context, MiBandIntentService.class);
                        i.setAction(intent.getAction());
                        i.fillIn(intent, Intent.FILL_IN_SELECTOR);
                        i.putExtras(intent);
                        MiBandIntentService.start(context.getApplicationContext(), i);
                        break;

                    case "hu.selronia.mibandage.action.FETCH_CANCEL":
                        // Cancels an ongoing data fetch in place; no service is started.
                        FetchServiceHelper.cancel();
                        break;

                    case "hu.selronia.mibandage.action.APP_SET_BROADCAST_RECEIVER":
                        // Registers the app's service receivers again using the current settings
                        // and service preferences.
                        MiBandageApp.getInstance().registerServiceReceiver(mPrefs, servicePreferences);
                        break;

                    case "hu.selronia.mibandage.action.APP_CLEAR_INTENT_SERVICE_QUEUE":
                        // Refreshes the notification listener's handlers, the same call used when
                        // the band address changes.
                        AndroidNotificationListenerService.refreshHandlers();
                        break;

                    case "hu.selronia.mibandage.action.ACTION_UPDATE_LOG":
                        // Sets the session flag from the log option; the phone-state branch uses
                        // this flag to decide whether to log.
                        MiBandSessionState.setConnected(mPrefs.getLog());
                        break;
                }
            } catch (Exception ex) {
                MiBandageApp.logError("AndroidBroadcastReceiver.onReceive()", ex);
            } finally {
                // The goAsync result from the screen-on branch is finished here on every path,
                // including after an exception.
                if (pendingResult != null) {
                    pendingResult.finish();
                }
            }
        }
    }
}
