package hu.selronia.mibandage;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import hu.selronia.mibandage.ui.BackupActivity;

import unnamed.ActionTask;
import unnamed.DisconnectedAgentDb;
import unnamed.DeviceModel;
import unnamed.DisconnectedRecord;
import unnamed.LockScreenActivity;
import unnamed.MiBandPreferences;
import unnamed.MiBandageUtils;
import unnamed.TimeDatabaseHelper;
import unnamed.TimeDndEntry;
import unnamed.UiUtils;

/**
 * Runs the phone-side jobs of the service process one intent at a time: phone battery alerts,
 * do-not-disturb schedules, the signals on band connect and disconnect, the abandoned phone alarm,
 * the disconnected-agent records and the automatic backup. It also keeps the answer and decline actions of the current call.
 */
public class DeviceIntentService extends JobIntentService {

    /** Work id of this service; the same number IntentDispatcher uses for it. */
    private static final int JOB_ID = 999;

    /** Answer action of the ringing call's notification, or null when no call is known. */
    public static volatile PendingIntent callAnswerIntent;
    /** Decline action of the ringing call's notification, or null when no call is known. */
    public static volatile PendingIntent callDeclineIntent;
    /** Whether the flashlight touch action has switched the torch on. */
    public static volatile boolean flashlightOn;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, DeviceIntentService.class, JOB_ID, intent);
    }

    /**
     * While the device dozes on Android O or later, the intent goes through ForegroundIntentService
     * with this service's tag; otherwise it is enqueued as work.
     */
    public static void startServiceOrStartForegroundService(Context context, Intent intent) {
        try {
            if (MiBandageUtils.isDeviceDozing(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent foreground = new Intent(context, ForegroundIntentService.class);
                foreground.fillIn(intent, Intent.FILL_IN_SELECTOR);
                foreground.putExtras(intent);
                foreground.putExtra("hu.selronia.mibandage.extra.INTENT_SERVICE_TAG", "TAG_DEVICE_INTENT_SERVICE");
                context.startForegroundService(foreground);
            } else {
                enqueueWork(context.getApplicationContext(), intent);
            }
        } catch (Exception e) {
            MiBandageApp.logError("DeviceIntentService.startServiceOrStartForegroundService()", e);
        }
    }

    /**
     * Forgets the actions of the last call, once it has ended or its notification is gone.
     */
    public static void clearCallIntents() {
        callAnswerIntent = null;
        callDeclineIntent = null;
    }

    /**
     * The broadcast that makes AndroidBroadcastReceiver listen to the phone battery again.
     */
    public static Intent getBatteryPhoneChangedIntent(Context context) {
        Intent intent = new Intent(context, AndroidBroadcastReceiver.class);
        intent.setAction("hu.selronia.mibandage.action.BATTERY_PHONE_CHANGED");
        return intent;
    }

    /**
     * Alarm form of getBatteryPhoneChangedIntent, used to repeat a phone battery alert.
     */
    public static PendingIntent getBatteryPhoneChangedPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, getBatteryPhoneChangedIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Alarm that makes the notification listener repeat the alerts of unread notifications.
     */
    public static PendingIntent getReminderPendingIntent(Context context) {
        Intent intent = new Intent(context, AndroidBroadcastReceiver.class);
        intent.setAction("hu.selronia.mibandage.action.HAVE_NOTIF_REMINDER_ALARM");
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MiBandageApp.applySavedLocale(base));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        handleAction(this, intent);
    }

    /**
     * Runs one action. Called on this service's work thread, by ForegroundIntentService and by the
     * notification listener's IntentDispatcher.
     */
    public static void handleAction(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        try {
            MiBandPreferences settings = MiBandageApp.getSettings();
            SharedPreferences servicePreferences = MiBandageApp.getServicePreferences(context);
            switch (intent.getAction()) {
                case "hu.selronia.mibandage.action.SERVICE_RESTART":
                    updateDnd(context, settings);
                    scheduleBackup(context, settings);
                    break;

                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    if (settings.getConnected() && settings.getConnectedVolume()) {
                        AndroidBroadcastReceiver.setConnectionVolume(context, settings.getConnectedVolumeRing(), false);
                    }
                    dismissAbandonedAlarm(context);
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    if (settings.getDisconnected()) {
                        signalDisconnection(context, settings);
                    }
                    if (settings.getAbandoned()) {
                        scheduleAbandonedAlarm(context, settings);
                    }
                    break;

                case "hu.selronia.mibandage.action.ABANDONED_ALARM":
                    // Only while the band is still away; a reconnect dismisses the alarm.
                    if (settings.getAbandoned() && !AndroidBroadcastReceiver.isRecentlyConnected(servicePreferences)) {
                        showAbandonedAlarm(context, settings);
                        scheduleAbandonedAlarm(context, settings);
                    } else {
                        dismissAbandonedAlarm(context);
                    }
                    break;

                case "hu.selronia.mibandage.action.ABANDONED_ALARM_DISMISS":
                    dismissAbandonedAlarm(context);
                    break;

                case "hu.selronia.mibandage.action.DND_ON":
                case "hu.selronia.mibandage.action.DND_AUTO_ON":
                case "hu.selronia.mibandage.action.DND_AUTO_OFF":
                case AudioManager.RINGER_MODE_CHANGED_ACTION:
                case NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED:
                case "android.media.VOLUME_CHANGED_ACTION":
                    updateDnd(context, settings);
                    break;

                case "hu.selronia.mibandage.action.DISCONNECTED_AGENT_NEW_EVENT":
                    // Phone use is recorded only while the band is away.
                    if (settings.getDisconnectedAgent() && !AndroidBroadcastReceiver.isRecentlyConnected(servicePreferences)) {
                        recordAgentEvent(context, settings, intent.getStringExtra("hu.selronia.mibandage.extra.DISCONNECTED_AGENT"));
                    }
                    break;

                case Intent.ACTION_BATTERY_CHANGED:
                    checkPhoneBattery(context, settings, servicePreferences, intent);
                    break;

                case "hu.selronia.mibandage.action.BACKUP_AUTO":
                    scheduleBackup(context, settings);
                    // the receiver's filter listens to connectivity only while automatic backup is on
                    context.sendBroadcast(new Intent(context, AndroidBroadcastReceiver.class)
                            .setAction("hu.selronia.mibandage.action.APP_SET_BROADCAST_RECEIVER"));
                    break;

                default:
                    // The phone actions of recognised band touch patterns.
                    if (intent.getAction().startsWith("hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_")) {
                        runTouchAction(context, settings, intent.getAction().substring("hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_".length()), intent);
                    }
                    break;
            }
        } catch (Exception e) {
            MiBandageApp.logError("DeviceIntentService.handleAction() " + intent.getAction(), e);
        }
    }

    /**
     * Alerts the band when the phone battery is low while unplugged, or full on a selected power
     * source, then arms the repeat alarm that lets the next battery broadcast through.
     */
    private static void checkPhoneBattery(Context context, MiBandPreferences settings, SharedPreferences servicePreferences, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        if (level < 0 || scale <= 0) {
            return;
        }
        int percent = level * 100 / scale;
        String text = null;
        long repeatInterval = 0;
        if (settings.getBatteryPhoneLow() && plugged == 0 && percent <= settings.getBatteryPhoneLowLevelInPercent()) {
            text = context.getString(R.string.battery_phone_low_message, percent);
            repeatInterval = settings.getBatteryPhoneLowRepeatInterval();
        } else if (settings.getBatteryPhoneFull() && percent >= settings.getBatteryPhoneFullLevelInPercent()
                && (plugged == BatteryManager.BATTERY_PLUGGED_AC && settings.getBatteryPhoneFullPluggedAc()
                || plugged == BatteryManager.BATTERY_PLUGGED_USB && settings.getBatteryPhoneFullPluggedUsb()
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS && settings.getBatteryPhoneFullPluggedWireless())) {
            text = context.getString(R.string.battery_phone_full_message, percent);
            repeatInterval = settings.getBatteryPhoneFullRepeatInterval();
        }
        if (text == null) {
            return;
        }
        Intent alertIntent = new Intent(context, MiBandIntentService.class);
        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT.name());
        alertIntent.putExtra("hu.selronia.mibandage.extra.TEXT", text);
        MiBandIntentService.start(context, alertIntent);

        long now = System.currentTimeMillis();
        servicePreferences.edit().putLong("pref_battery_phone_last_notification_time", now).apply();
        if (repeatInterval > 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, now + repeatInterval, getBatteryPhoneChangedPendingIntent(context));
        }
    }

    /**
     * Stores one disconnected-agent record for the broadcast that reported the phone use, when
     * that kind of event is switched on.
     */
    private static void recordAgentEvent(Context context, MiBandPreferences settings, String source) {
        DisconnectedRecord.RecordType type;
        if (Intent.ACTION_USER_PRESENT.equals(source)) {
            if (!settings.getDisconnectedAgentUserPresent()) {
                return;
            }
            type = DisconnectedRecord.RecordType.USER_PRESENT;
        } else if (Intent.ACTION_SCREEN_ON.equals(source)) {
            if (!settings.getDisconnectedAgentScreenOnAndMotion()) {
                return;
            }
            type = DisconnectedRecord.RecordType.SCREEN_ON;
        } else if ("hu.selronia.mibandage.action.DISCONNECTED_AGENT_DETECTED_MOTION".equals(source)) {
            if (!settings.getDisconnectedAgentScreenOnAndMotion()) {
                return;
            }
            type = DisconnectedRecord.RecordType.MOTION;
        } else {
            return;
        }
        DisconnectedAgentDb database = new DisconnectedAgentDb(context);
        database.insert(new DisconnectedRecord(0, true, type, System.currentTimeMillis()));
        database.close();
    }

    /**
     * Sets pref_dnd_in_time from the enabled schedules of time.db and, with automatic DnD, from the
     * phone's own ringer mode and interruption filter. Arms the alarm for the next schedule border.
     */
    private static void updateDnd(Context context, MiBandPreferences settings) {
        Calendar now = Calendar.getInstance();
        long nowMillis = now.getTimeInMillis();
        Calendar midnight = (Calendar) now.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);

        TimeDatabaseHelper databaseHelper = new TimeDatabaseHelper(context);
        List<TimeDndEntry> periods = databaseHelper.getAllDndPeriods();
        databaseHelper.close();

        boolean inTime = false;
        long nextBorder = 0;
        // Yesterday's periods may run past midnight into today; the next eight days cover every
        // weekday border ahead.
        for (int day = -1; day <= 7; day++) {
            Calendar dayStart = (Calendar) midnight.clone();
            dayStart.add(Calendar.DAY_OF_MONTH, day);
            for (TimeDndEntry period : periods) {
                if (!period.getEnabled() || !isDndDay(period, dayStart.get(Calendar.DAY_OF_WEEK))) {
                    continue;
                }
                long start = dayStart.getTimeInMillis() + period.getTimeStart();
                long end = dayStart.getTimeInMillis() + period.getTimeEnd();
                if (end <= start) {
                    end += 24 * 60 * 60 * 1000L;
                }
                if (start <= nowMillis && nowMillis < end) {
                    inTime = true;
                }
                for (long border : new long[]{start, end}) {
                    if (border > nowMillis && (nextBorder == 0 || border < nextBorder)) {
                        nextBorder = border;
                    }
                }
            }
        }

        if (settings.getDndAuto()) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if (settings.getDndAutoSilent() && ringerMode == AudioManager.RINGER_MODE_SILENT
                    || settings.getDndAutoVibrate() && ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                inTime = true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                int filter = notificationManager.getCurrentInterruptionFilter();
                if (filter != NotificationManager.INTERRUPTION_FILTER_ALL && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
                    inTime = true;
                }
            }
        }
        settings.setBoolean("pref_dnd_in_time", inTime);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent onIntent = getDndPendingIntent(context, "hu.selronia.mibandage.action.DND_AUTO_ON");
        PendingIntent offIntent = getDndPendingIntent(context, "hu.selronia.mibandage.action.DND_AUTO_OFF");
        alarmManager.cancel(onIntent);
        alarmManager.cancel(offIntent);
        if (nextBorder > 0) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextBorder, inTime ? offIntent : onIntent);
        }
    }

    private static boolean isDndDay(TimeDndEntry period, int dayOfWeek) {
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return period.getDaySunday();
            case Calendar.MONDAY:
                return period.getDayMonday();
            case Calendar.TUESDAY:
                return period.getDayTuesday();
            case Calendar.WEDNESDAY:
                return period.getDayWednesday();
            case Calendar.THURSDAY:
                return period.getDayThursday();
            case Calendar.FRIDAY:
                return period.getDayFriday();
            default:
                return period.getDaySaturday();
        }
    }

    private static PendingIntent getDndPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, AndroidBroadcastReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The phone-side signals when the band goes away: ring volume, screen wake, vibration and
     * ringtone, each as set on the disconnection screens.
     */
    private static void signalDisconnection(Context context, MiBandPreferences settings) {
        if (settings.getDisconnectedVolume()) {
            AndroidBroadcastReceiver.setConnectionVolume(context, settings.getDisconnectedVolumeRing(), false);
        }
        if (settings.getDisconnectedWakelock()) {
            MiBandageUtils.acquireWakeLock(context, 10000, DeviceIntentService.class.getSimpleName());
        }
        if (settings.getDisconnectedVibration()) {
            vibrate(context);
        }
        playRingtone(context, settings.getDisconnectedRingtone());
    }

    private static void scheduleAbandonedAlarm(Context context, MiBandPreferences settings) {
        long intervalMillis = Long.parseLong(settings.getAbandonedNotifInterval()) * 1000L;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMillis,
                getAbandonedPendingIntent(context, "hu.selronia.mibandage.action.ABANDONED_ALARM"));
    }

    /**
     * Posts the abandoned phone notification with its dismiss action, and rings, vibrates and wakes
     * the screen as set.
     */
    private static void showAbandonedAlarm(Context context, MiBandPreferences settings) {
        MiBandageUtils.createNotificationChannel2(context, "CHANNEL_ID_ABANDONED", NotificationManager.IMPORTANCE_HIGH, R.string.abandoned_channel_name);
        PendingIntent dismissIntent = getAbandonedPendingIntent(context, "hu.selronia.mibandage.action.ABANDONED_ALARM_DISMISS");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_ID_ABANDONED")
                .setSmallIcon(2131231413)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(settings.getAbandonedNotifText())
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setDeleteIntent(dismissIntent)
                .addAction(0, context.getString(R.string.abandoned_dismiss), dismissIntent);
        NotificationManagerCompat.from(context).notify("hu.selronia.mibandage.action.ABANDONED_ALARM", 8995, builder.build());
        if (settings.getAbandonedWakelock()) {
            MiBandageUtils.acquireWakeLock(context, 10000, DeviceIntentService.class.getSimpleName());
        }
        if (settings.getAbandonedVibration()) {
            vibrate(context);
        }
        playRingtone(context, settings.getAbandonedRingtone());
    }

    private static void dismissAbandonedAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAbandonedPendingIntent(context, "hu.selronia.mibandage.action.ABANDONED_ALARM"));
        NotificationManagerCompat.from(context).cancel("hu.selronia.mibandage.action.ABANDONED_ALARM", 8995);
    }

    private static PendingIntent getAbandonedPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, AndroidBroadcastReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(new long[]{0, 500, 300, 500, 300, 500}, -1);
        }
    }

    private static void playRingtone(Context context, String ringtoneUri) {
        if (ringtoneUri != null && !ringtoneUri.isEmpty()) {
            Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }

    /**
     * Runs the backup when today's backup time has passed and the backup file is older than it,
     * then arms the alarm for the next selected weekday. The days are Calendar.DAY_OF_WEEK numbers
     * and the time is milliseconds after midnight.
     */
    private static void scheduleBackup(Context context, MiBandPreferences settings) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AndroidBroadcastReceiver.class);
        alarmIntent.setAction("hu.selronia.mibandage.action.BACKUP_AUTO");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        if (!settings.getBackupAuto() || settings.getBackupAutoDays().isEmpty()) {
            return;
        }
        String days = "," + settings.getBackupAutoDays() + ",";
        long now = System.currentTimeMillis();
        Calendar slot = Calendar.getInstance();
        slot.set(Calendar.HOUR_OF_DAY, 0);
        slot.set(Calendar.MINUTE, 0);
        slot.set(Calendar.SECOND, 0);
        slot.set(Calendar.MILLISECOND, 0);
        slot.setTimeInMillis(slot.getTimeInMillis() + settings.getBackupAutoTime());

        File backupFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), BackupActivity.backupFilePath);
        if (days.contains("," + slot.get(Calendar.DAY_OF_WEEK) + ",") && slot.getTimeInMillis() <= now
                && backupFile.lastModified() < slot.getTimeInMillis()) {
            File folder = backupFile.getParentFile();
            if (folder != null && !folder.exists()) {
                folder.mkdirs();
            }
            new ActionTask(context).backup(ActionTask.ActionType.values());
        }
        for (int day = 0; day <= 7; day++) {
            if (slot.getTimeInMillis() > now && days.contains("," + slot.get(Calendar.DAY_OF_WEEK) + ",")) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, slot.getTimeInMillis(), pendingIntent);
                return;
            }
            slot.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Runs the phone action of a recognised touch pattern: the ringing call's answer and decline
     * actions, media keys and music volume, the playing track shown on the band (also when the
     * band's music screen opens), an app chosen in the app chooser, a broadcast, a
     * Tasker task, the assistant or an HTTP request, the ringer toggle, a call out, finding the
     * phone, the notification repeat and clear, the weather, the timer, the flashlight or the
     * camera, each as set on the touch screens.
     */
    private static void runTouchAction(Context context, MiBandPreferences settings, String action, Intent intent) throws Exception {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (action) {
            case "CALL_ANSWER":
                if (callAnswerIntent != null) {
                    callAnswerIntent.send();
                }
                break;
            case "CALL_END":
                if (callDeclineIntent != null) {
                    callDeclineIntent.send();
                }
                break;
            case "CALL_MUTE":
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                break;
            case "MUSIC_PLAY_PAUSE":
                sendMediaKey(audioManager, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                break;
            case "MUSIC_SKIP_NEXT":
                sendMediaKey(audioManager, KeyEvent.KEYCODE_MEDIA_NEXT);
                break;
            case "MUSIC_SKIP_PREVIOUS":
                sendMediaKey(audioManager, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                break;
            case "MUSIC_VOLUME_UP":
                for (int i = 0; i < Math.max(1, settings.getTouchMusicVolumeUpUnit()); i++) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
                break;
            case "MUSIC_VOLUME_DOWN":
                for (int i = 0; i < Math.max(1, settings.getTouchMusicVolumeDownUnit()); i++) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }
                break;
            case "MUSIC_TRACK_INFO":
                sendTrackInfo(context, settings.getTouchMusicVolumeTrackInfoInfo());
                break;
            case "MUSIC_FUNCTION": {
                // The band's music screen was opened (0xE0, from MusicTouchRunnable): the chosen
                // player starts if so set, and the band shows the playing track.
                if (!"FUNCTION".equals(settings.getTouchMusicFunctionPress())
                        || intent.getByteExtra("hu.selronia.mibandage.extra.MI_BAND_TOUCH_RECOGNISED_MUSIC_FUNCTION", (byte) 0) != (byte) 0xE0) {
                    break;
                }
                String player = settings.getTouchMusicFunctionPackage();
                Intent launch = settings.getTouchMusicFunctionLaunch() && player != null ? context.getPackageManager().getLaunchIntentForPackage(player) : null;
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                }
                sendTrackInfo(context, settings.getTouchMusicFunctionInfo());
                break;
            }
            case "APP_LAUNCHER1": {
                String packageName = settings.getTouchAppLauncher1Package();
                Intent launch = packageName == null ? null : context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                }
                break;
            }
            case "BROADCAST1":
                if (settings.getTouchBroadcast1Action() != null) {
                    Intent broadcast = new Intent(settings.getTouchBroadcast1Action());
                    if (settings.getTouchBroadcast1Package() != null) {
                        broadcast.setPackage(settings.getTouchBroadcast1Package());
                    }
                    context.sendBroadcast(broadcast);
                }
                break;
            case "TASKER_LAUNCHER1":
            case "TASKER_LAUNCHER2": {
                String task = "TASKER_LAUNCHER1".equals(action) ? settings.getTouchTaskerTaskLauncher1Task() : settings.getTouchTaskerTaskLauncher2Task();
                if (task != null) {
                    // Tasker's public intent for running a named task.
                    Intent tasker = new Intent("net.dinglisch.android.tasker.ACTION_TASK");
                    tasker.putExtra("task_name", task);
                    context.sendBroadcast(tasker);
                }
                break;
            }
            case "GOOGLE_ASSISTANT": {
                Intent assistant = new Intent(Intent.ACTION_VOICE_COMMAND);
                assistant.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(assistant);
                break;
            }
            case "HTTP_REQUEST1":
                sendHttpRequest(settings.getTouchHttpRequest1Method(), settings.getTouchHttpRequest1Url(), settings.getTouchHttpRequest1Body());
                break;
            case "HTTP_REQUEST2":
                sendHttpRequest(settings.getTouchHttpRequest2Method(), settings.getTouchHttpRequest2Url(), settings.getTouchHttpRequest2Body());
                break;
            case "CALL_MUTE_TOGGLE": {
                // The stored value is the ringer mode picked on the touch screen; a second touch
                // brings the normal ringer back.
                int mode = settings.getTouchCallMuteToggleRingerMode();
                audioManager.setRingerMode(audioManager.getRingerMode() != mode ? mode : AudioManager.RINGER_MODE_NORMAL);
                playRingtone(context, settings.getTouchCallMuteToggleRingtone());
                break;
            }
            case "CALL_OUT": {
                String number = settings.getTouchCallOutPhoneNumber();
                if (number != null && !number.isEmpty()) {
                    Intent call = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
                    call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(call);
                    if (settings.getTouchCallOutSpeakerphone()) {
                        audioManager.setSpeakerphoneOn(true);
                    }
                }
                break;
            }
            case "DEVICE_LOCATION": {
                // Find the phone: its ringtone sounds, unless the phone is muted and only an
                // unmuted phone should sound. Without a chosen tone the picker's default is used.
                if (settings.getTouchDeviceLocationNotMutedOnly() && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                    break;
                }
                String tone = settings.getTouchDeviceLocationSearchRingtone();
                playRingtone(context, tone != null ? tone : Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                break;
            }
            case "REPEAT_NOTIF":
            case "CLEAR_NOTIF_ALL": {
                // The notification listener sends the unread notifications again, or clears them.
                Intent notif = new Intent(context, AndroidNotificationListenerService.class);
                notif.setAction("REPEAT_NOTIF".equals(action) ? "hu.selronia.mibandage.action.HAVE_NOTIF_REPEAT"
                        : "hu.selronia.mibandage.action.HAVE_NOTIF_CLEAR_ALL");
                AndroidNotificationListenerService.startServiceCompat(context.getApplicationContext(), notif, true);
                break;
            }
            case "WEATHER":
                // A fresh download, which then shows the current weather on the band.
                UiUtils.refreshWeather(context, settings, true);
                break;
            case "TIME_LAUNCH": {
                // Starts the timer (or the stopper) for its set time; a running one starts over
                // only with the restart option.
                long now = System.currentTimeMillis();
                boolean running = (settings.getTimeTimer() || settings.getTimeStopper()) && settings.getTimeTimerTimeAlert() > now;
                boolean timer = "TIMER".equals(settings.getTouchTimeLaunchType());
                long duration = timer ? settings.getTimeTimerTime() : settings.getTimeStopperTime();
                if (running && !settings.getTouchTimeLaunchRestart() || duration <= 0) {
                    break;
                }
                launchTimerStopper(context, settings, timer, duration);
                break;
            }
            case "TIME_REMINDER":
                // The running timer or stopper is shown on the band again, with its time left.
                if ((settings.getTimeTimer() || settings.getTimeStopper()) && settings.getTimeTimerTimeAlert() > System.currentTimeMillis()) {
                    startTimerStopper(context);
                }
                break;
            case "FLASHLIGHT":
                toggleFlashlight(context);
                break;
            case "CAMERA": {
                // The camera app chosen on the touch screen, else the app's own camera, which also
                // shows over the lock screen.
                String cameraApp = settings.getTouchCameraApp();
                Intent camera = cameraApp == null || cameraApp.isEmpty() ? new Intent(context, LockScreenActivity.class)
                        : new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).setPackage(cameraApp);
                camera.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(camera);
                break;
            }
        }
    }

    /**
     * Starts the timer (or the stopper) for duration from now, and has MiBandIntentService show it
     * on the band and arm its alert; the touch action "time launch" and the time pages start it.
     */
    public static void launchTimerStopper(Context context, MiBandPreferences settings, boolean timer, long duration) {
        long now = System.currentTimeMillis();
        settings.setBoolean("pref_time_timer", timer);
        settings.setBoolean("pref_time_stopper", !timer);
        settings.setLong("pref_time_timer_time_start", now);
        settings.setLong("pref_time_timer_time_alert", now + duration);
        startTimerStopper(context);
    }

    /** Has MiBandIntentService show the timer or stopper on the band and arm its alert. */
    private static void startTimerStopper(Context context) {
        Intent timer = new Intent(context, MiBandIntentService.class);
        timer.setAction("hu.selronia.mibandage.action.TIME_TIMER_STOPPER_ON");
        MiBandIntentService.start(context, timer);
    }

    /** Switches the torch of the first camera with a flash on, or off again. */
    private static void toggleFlashlight(Context context) throws Exception {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        for (String cameraId : cameraManager.getCameraIdList()) {
            Boolean flash = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (Boolean.TRUE.equals(flash)) {
                cameraManager.setTorchMode(cameraId, !flashlightOn);
                flashlightOn = !flashlightOn;
                return;
            }
        }
    }

    /**
     * Shows the track of the first active media session (read through the notification listener's
     * access) on the band: the fields named in format (TITLE, ARTIST, ALBUM, parted by #), one a line.
     */
    private static void sendTrackInfo(Context context, String format) {
        MediaSessionManager sessions = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        for (MediaController controller : sessions.getActiveSessions(new ComponentName(context, AndroidNotificationListenerService.class))) {
            MediaMetadata metadata = controller.getMetadata();
            if (metadata == null) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            for (String field : format.split("#")) {
                // MediaMetadata.METADATA_KEY_TITLE, _ARTIST and _ALBUM end in the field's name.
                String value = metadata.getString("android.media.metadata." + field);
                if (value != null) {
                    text.append(text.length() > 0 ? DeviceModel.TEXT_SEPARATOR : "").append(value);
                }
            }
            Intent alert = new Intent(context, MiBandIntentService.class);
            alert.setAction(MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT.name());
            alert.putExtra("hu.selronia.mibandage.extra.TEXT", text.toString());
            MiBandIntentService.start(context, alert);
            return;
        }
    }

    private static void sendMediaKey(AudioManager audioManager, int keyCode) {
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Sends the user's HTTP request, with its body unless it is a GET, and reads the answer's status. */
    private static void sendHttpRequest(String method, String url, String body) throws Exception {
        if (url == null || url.isEmpty()) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            if (body != null && !"GET".equals(method)) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
