package hu.selronia.mibandage;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Pattern;
import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.GoalSettings;
import unnamed.DeviceModel;
import unnamed.AlarmSettingsStore;
import unnamed.AlarmScheduler;
import unnamed.AppSettings;
import unnamed.DayEntry;
import unnamed.TrackingEntry;
import unnamed.MiBandageDatabase;
import unnamed.TimeAlarmEntry;
import unnamed.Reminder;
import unnamed.DateUtils2;

public class MiBandIntentService extends IntentService {
    private static final String TAG = "MiBandIntentService";

    private static final String EXTRA_REMINDER_ID = "hu.selronia.mibandage.extra.REMINDER_ID";
    private static final int COOLDOWN_DEFAULT = 4600;
    private static final int COOLDOWN_SHORT = 2000;
    private static final int COOLDOWN_LONG = 3200;
    private static final String EXTRA_TEXT = "hu.selronia.mibandage.extra.TEXT";

    private static final String ACTION_ALARM_BLE_ON = "hu.selronia.mibandage.action.ALARM_MI_BAND_ON";
    private static final String ACTION_PULSE_ALARM_ON = "hu.selronia.mibandage.action.PULSE_ON";
    private static final String ACTION_PULSE_ALARM_OFFLINE = "hu.selronia.mibandage.action.PULSE_OFFLINE";
    private static final String ACTION_TIMER_STOPPER_ALARM_ON = "hu.selronia.mibandage.action.TIME_TIMER_STOPPER_ON";
    private static final String ACTION_TIME_INTERVAL = "hu.selronia.mibandage.action.TIME_INTERVAL";
    private static final String ACTION_TIME_ALARM = "hu.selronia.mibandage.action.TIME_ALARM";
    private static final String ACTION_MI_BAND_LIFT_WRIST = "hu.selronia.mibandage.action.MI_BAND_LIFT_WRIST";

    private static final String EXTRA_TIME_ALARM_ENTRY_ID = "time_alarm_entry";

    private static Handler handler;

    public enum AlertAction {
        ALERT_STOP,
        ALERT_CALL,
        ALERT_CALL_TEXT,
        ALERT_CALL_TEXT_STOP,
        ALERT_CALL_MESSAGE,
        ALERT_MESSAGE,
        ALERT_MESSAGE_TEXT,
        ALERT_NOTIFICATION,
        ALERT_TIMER_SHOW,
        ALERT_VIBRATE,
        ALERT_VIBRATE_SHORT,
        ALERT_WHATSAPP,
        ALERT_EMAIL,
        ALERT_RENMINBI,
        ALERT_WECHAT,
        ALERT_MIFIT,
        ALERT_MICHAT,
        ALERT_LOVE,
        ALERT_WEATHER,
        ALERT_YOUTUBE,
        ALERT_FACEBOOK,
        ALERT_TWITTER,
        ALERT_SNAPCHAT,
        ALERT_WEIBO,
        ALERT_QQ,
        ALERT_TAOBAO,
        ALERT_TENCENT,
        ALERT_APP,
        ALERT_BELL,
        ALERT_AMAZFIT,
        ALERT_INSTAGRAM,
        ALERT_MOMO,
        ALERT_QIANNIU,
        ALERT_ALIBABA,
        ALERT_ALIPAY,
        ALERT_QZONE,
        ALERT_XIANYU,
        ALERT_JINGDONG,
        ALERT_DINGTALK,
        ALERT_CALENDAR,
        ALERT_MESSENGER,
        ALERT_VIBER,
        ALERT_LINE,
        ALERT_TELEGRAM,
        ALERT_KAKAOTALK,
        ALERT_SKYPE,
        ALERT_VK,
        ALERT_HANGOUTS,
        ALERT_MI,
        ALERT_POKEMONGO,
        ALERT_VIBRATE_DEFINED,
        ALERT_PULSE_SHOW
    };

    // Two attempts, 400 ms apart; gives up at once when Bluetooth is off
    private static boolean waitForBandReady(SharedPreferences sharedPreferences, AppSettings appSettings) {
        boolean isConnected = false;
        // When the band is not enabled, no send is tried and the method returns false.
        if (AndroidBroadcastReceiver.isBandEnabled(sharedPreferences)) {
            for (int i = 0; i < 2; i++) {
                try {
                    isConnected = BandConnection.getInstance(sharedPreferences, appSettings).send(BandCharacteristic.TOUCH_READ);
                    if ( isConnected ) {
                        break;
                    } else if ( i > 0 ) {
                        break;
                    }
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException ignored) {}
                } catch (MiBandException bandExc) {
                    // Any other band error falls through and retries at once, with no delay.
                    if (bandExc.getErrorType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception exc) {
                    // Only a failure on the last attempt restarts the device and reports the
                    // exception. A first failure just waits 400 ms and tries again.
                    if (i == 1) {
                        AlarmScheduler.restartDevice(AlarmSettingsStore.getDeviceModel(sharedPreferences));
                        Crashlytics.log(Log.WARN, TAG, ".setTouchRead() i: " + i);
                        Crashlytics.logException(exc);
                    } else {
                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException ignored) {}
                    }
                }
            }
        }
        return isConnected;
    }

    private static void scheduleCooldown(BandCharacteristic emptyAlert) {
        scheduleCooldownFor(emptyAlert, COOLDOWN_DEFAULT);
    }

    private static void scheduleCooldownFor(BandCharacteristic bandCharacteristic, int milliseconds) {
        // An empty alert always gets the 2000 ms cooldown, and the requested duration is ignored.
        // For any other alert, with now = 1000, the default gives busyUntil = 1000 + 4600 = 5600.
        if ( bandCharacteristic == BandCharacteristic.EMPTY_ALERT ) {
            scheduleCooldownShort();
        } else {
            // busyUntil is an absolute time in milliseconds. Each call overwrites the previous
            // value and does not extend it.
            BandConnection.busyUntil = System.currentTimeMillis() + milliseconds;
        }
    }

    private static void scheduleCooldownShort() {
        BandConnection.busyUntil = System.currentTimeMillis() + COOLDOWN_SHORT;
    }

    private static void scheduleCooldownLong() {
        BandConnection.busyUntil = System.currentTimeMillis() + COOLDOWN_LONG;
    }

    private static void scheduleCooldownBy(int milliseconds) {
        BandConnection.busyUntil = System.currentTimeMillis() + milliseconds;
    }

    private static PendingIntent getAlarmPendingIntent(Context context) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_ALARM_BLE_ON);
        ini.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this action and replaces its
        // extras. createAlarmIntent builds an intent with the same component and action, so that
        // intent matches this one.
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, ini, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static Intent createAlarmIntent(Context context) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_ALARM_BLE_ON);
        ini.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return ini;
    }

    private static PendingIntent getPulseOnPendingIntent(Context context) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_PULSE_ALARM_ON);
        // Request code 0 and flags 0 return the existing PendingIntent for this action, if there
        // is one. Each action string keeps these broadcasts distinct from one another.
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, ini, 0);
    }

    private static PendingIntent getPulseOfflinePendingIntent(Context context) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_PULSE_ALARM_OFFLINE);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, ini, 0);
    }

    private static PendingIntent getTimerStopperPendingIntent(Context context) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_TIMER_STOPPER_ALARM_ON);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, ini, 0);
    }

    private static PendingIntent getTimeIntervalPendingIntent(Context context) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_TIME_INTERVAL);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, ini, 0);
    }

    private static PendingIntent getTimeAlarmPendingIntent(Context context, TimeAlarmEntry timeAlarmEntry) {
        int requestCode = 0;

        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_TIME_ALARM);
        // The entry id in the data uri keeps each alarm's PendingIntent distinct
        ini.setDataAndNormalize(new Uri.Builder().scheme(context.getPackageName()).opaquePart(EXTRA_TIME_ALARM_ENTRY_ID).fragment(String.valueOf(timeAlarmEntry.getId())).build());

        // The request code 0 is also passed as the flags, so an existing matching PendingIntent is
        // reused as it is. The entry id in the data uri is what tells the alarms apart.
        return PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, ini, requestCode);
    }

    private static PendingIntent getReminderPendingIntent(Context context, Reminder reminder) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction("hu.selronia.mibandage.action.REMINDER");
        if ( reminder != null ) {
            ini.putExtra(EXTRA_REMINDER_ID, reminder.getId());
        }
        // Extras do not take part in PendingIntent matching, so every reminder shares this one
        // PendingIntent. FLAG_CANCEL_CURRENT drops the old one so the new reminder id is carried.
        // A null reminder gives an intent with no id extra.
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, ini, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent getLiftWristPendingIntent(Context context) {
        Intent ini = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        ini.setAction(ACTION_MI_BAND_LIFT_WRIST);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, ini, 0);
    }

    private static int getGoalRowNumberAndAlert(Context context, GoalSettings goalSettingsEntry, Calendar c, SharedPreferences sharedPreferences, AppSettings appSettings, DeviceModel deviceModel) {
        DayEntry dayEntry;
        int goalRowNumber = 0;
        MiBandageDatabase MiBandageDb = new MiBandageDatabase(context);

        // Calendar months count from zero, so 1 is added to get the month number stored for the
        // day.
        dayEntry = MiBandageDb.getDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        if (dayEntry == null) {
            // A day with no stored entry starts with zero totals and goal row 0. With goal row 0,
            // any row found below still counts as new.
            dayEntry = new DayEntry(c.getTimeInMillis(), c.get(Calendar.YEAR), c.get(Calendar.WEEK_OF_YEAR),
                    c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 0L, 0L, 0L, 0, 0);
        }

        StringBuilder message = new StringBuilder();
        // An unknown goal type leaves goalRowNumber at 0, so no alert is sent.
        switch (appSettings.getGoalType()) {
            case "STEP": {
                TrackingEntry trackingEntry = MiBandageDb.findTrackingEntry(dayEntry.getSteps(), goalSettingsEntry.steps);
                if ( trackingEntry != null ) {
                    goalRowNumber = MiBandageDb.getRowNumber(trackingEntry);
                    if ( deviceModel.supportsText() ) {
                        message.append(context.getString(R.string.tracking_type))
                                .append(": ").append(context.getString(R.string.step_removed_n_steps, goalSettingsEntry.steps))
                                .append(deviceModel.lineSeparator)
                                .append(context.getString(R.string.type))
                                .append(": ");
                        // A unit system other than IMPERIAL or METRIC adds no distance value, only
                        // the label.
                        switch (appSettings.getUnitSystem()) {
                            case "IMPERIAL":
                                message.append(context.getString(R.string.mile_removed_n_mile, DateUtils2.toMiles(goalSettingsEntry.distance)))
                                        .append(deviceModel.lineSeparator);
                                break;
                            case "METRIC":
                                message.append(context.getString(R.string.meter_removed_n_meter, goalSettingsEntry.distance))
                                        .append(deviceModel.lineSeparator);
                                break;
                        }

                        message.append(context.getString(R.string.calorie))
                                .append(": ")
                                .append(context.getString(R.string.kcal_removed_n_kcal, goalSettingsEntry.calories));
                    } else {
                        message.append(context.getString(R.string.tracking_type))
                                .append(": ").append(context.getString(R.string.step_removed_n_steps, goalSettingsEntry.steps));
                    }
                }
                break;
            }

            case "DISTANCE": {
                TrackingEntry trackingEntry = MiBandageDb.findTrackingEntry(dayEntry.getDistance(), goalSettingsEntry.distance);
                if ( trackingEntry != null ) {
                    goalRowNumber = MiBandageDb.getRowNumber(trackingEntry);
                    if ( deviceModel.supportsText() ) {
                        message.append(context.getString(R.string.tracking_type))
                                .append(": ").append(context.getString(R.string.step_removed_n_steps, goalSettingsEntry.steps))
                                .append(deviceModel.lineSeparator)
                                .append(context.getString(R.string.type))
                                .append(": ");
                        switch (appSettings.getUnitSystem()) {
                            case "IMPERIAL":
                                message.append(context.getString(R.string.mile_removed_n_mile, DateUtils2.toMiles(goalSettingsEntry.distance)))
                                        .append(deviceModel.lineSeparator);
                                break;
                            case "METRIC":
                                message.append(context.getString(R.string.meter_removed_n_meter, goalSettingsEntry.distance))
                                        .append(deviceModel.lineSeparator);
                                break;
                        }

                        message.append(context.getString(R.string.calorie))
                                .append(": ")
                                .append(context.getString(R.string.kcal_removed_n_kcal, goalSettingsEntry.calories));
                    } else {
                        message.append(context.getString(R.string.type))
                                .append(": ");
                        switch (appSettings.getUnitSystem()) {
                            case "IMPERIAL":
                                message.append(context.getString(R.string.mile_removed_n_mile, DateUtils2.toMiles(goalSettingsEntry.distance)))
                                        .append(deviceModel.lineSeparator);
                                break;
                            case "METRIC":
                                message.append(context.getString(R.string.meter_removed_n_meter, goalSettingsEntry.distance))
                                        .append(deviceModel.lineSeparator);
                                break;
                        }
                    }
                }
                break;
            }

            case "CALORIE": {
                TrackingEntry trackingEntry = MiBandageDb.findTrackingEntry(dayEntry.getCalories(), goalSettingsEntry.calories);
                if ( trackingEntry != null ) {
                    goalRowNumber = MiBandageDb.getRowNumber(trackingEntry);
                    if ( deviceModel.supportsText() ) {
                        message.append(context.getString(R.string.tracking_type))
                                .append(": ").append(context.getString(R.string.step_removed_n_steps, goalSettingsEntry.steps))
                                .append(deviceModel.lineSeparator)
                                .append(context.getString(R.string.type))
                                .append(": ");
                        switch (appSettings.getUnitSystem()) {
                            case "IMPERIAL":
                                message.append(context.getString(R.string.mile_removed_n_mile, DateUtils2.toMiles(goalSettingsEntry.distance)))
                                        .append(deviceModel.lineSeparator);
                                break;
                            case "METRIC":
                                message.append(context.getString(R.string.meter_removed_n_meter, goalSettingsEntry.distance))
                                        .append(deviceModel.lineSeparator);
                                break;
                        }

                        message.append(context.getString(R.string.calorie))
                                .append(": ")
                                .append(context.getString(R.string.kcal_removed_n_kcal, goalSettingsEntry.calories));
                    } else {
                        message.append(context.getString(R.string.calorie))
                                .append(": ")
                                .append(context.getString(R.string.kcal_removed_n_kcal, goalSettingsEntry.calories));
                    }
                }
                break;
            }
        }
        // The database is closed before the alert is sent, because nothing below reads from it.
        MiBandageDb.close();

        // Already alerted for this row today
        if ( dayEntry.getGoalRowNumber() == goalRowNumber ) {
            goalRowNumber = 0;
        }

        // A result of 0 means no tracking entry matched, or the row was already alerted.
        if ( goalRowNumber > 0 ) {
            try {
                if ( ! deviceModel.supportsText() ) {
                    // Bands without text show the row number in the alert's third byte
                    byte[] alertValue = Arrays.copyOf(BandCharacteristic.NUMBER_ALERT.getValue(), BandCharacteristic.NUMBER_ALERT.getValue().length);
                    // Only rows 1 to 9 are added to the third byte. A larger row number sends the
                    // unmodified NUMBER_ALERT value, so the band shows no digit for it.
                    if (goalRowNumber <= 9) {
                        alertValue[2] += goalRowNumber;
                    }
                    BandConnection.getInstance(sharedPreferences, appSettings).write(BandCharacteristic.NUMBER_ALERT, alertValue);
                    scheduleCooldownLong();
                } else {
                    // Text bands show the row number plus one. For example, row 2 is prefixed as
                    // "3. " followed by the goal string and the title separator.
                    message.insert(0, (goalRowNumber + 1) + ". " + context.getString(R.string.goal) + DeviceModel.TITLE_SEPARATOR);
                }

                // The text alert is started for both band kinds. Non-text bands have already
                // received the row number write above.
                sendAlertIntent(context, appSettings);

                Intent ini = new Intent(context, MiBandIntentService.class);
                ini.setAction(AlertAction.ALERT_MESSAGE_TEXT.toString());
                ini.putExtra(EXTRA_TEXT, message.toString());
                start(context, ini);

            } catch (Exception exc) {
                // A failed write or start restarts the band and is reported. The row number is
                // still returned in that case.
                AlarmScheduler.restartDevice(deviceModel);
                Crashlytics.log(Log.WARN, TAG, ".getGoalRowNumberAndAlert()");
                Crashlytics.logException(exc);
            }
        }
        return goalRowNumber;
    }

    private final static Object[][] hebrewTable;

    private final static Object[][] arabicTable;

    // Maps each character's NFD decomposition back to the character
    private static void buildAccentPatterns(String text) {
        String chr;

        // The map is cleared first so patterns from an earlier text do not remain.
        decompositionPatterns.clear();
        for (int i = 0; i < text.length(); i++) {
            chr = text.substring(i, i + 1);
            String norm = Normalizer.normalize(chr, Normalizer.Form.NFD);
            decompositionPatterns.put(Pattern.compile(norm), chr);
        }
    }

    private static final ArrayMap<Pattern, String> emoticonPatterns;
    private static ArrayMap<Pattern, String> decompositionPatterns;

    private static String searchPatternFormat;
    private static String fuzzyPatternFormat;

    private static void compileCharacterPatterns(String table) {
        // searchPatternFormat and fuzzyPatternFormat must be set before this is called. Each one
        // takes the table through a single %s.
        pattern = Pattern.compile(String.format(searchPatternFormat, table));
        ignorePattern = Pattern.compile(String.format(fuzzyPatternFormat, table));
    }

    private static Pattern pattern, ignorePattern;

    final static class AlarmNotifier extends BroadcastReceiver {
        Handler handler;
        java.lang.Runnable touchTimeoutTask;

        /**
         * The text is sent either on the first touch event or after 12 s, whichever comes first. A
         * null text falls back to fallbackText.
         */
        public AlarmNotifier(final String text, final String fallbackText) {
            final MiBandageApp app = MiBandageApp.getInstance();

            handler = new Handler(app.getMainLooper());
            // Sends the text, stops listening and turns touch notifications back on
            touchTimeoutTask = new java.lang.Runnable() {
                @Override
                public void run() {
                    Intent ini = new Intent(app, MiBandIntentService.class);
                    ini.setAction(AlertAction.ALERT_MESSAGE_TEXT.toString());
                    ini.putExtra(EXTRA_TEXT, (text != null) ? text : fallbackText);
                    start(app, ini);

                    // Unregistering here and clearing handler and touchTimeoutTask below makes the
                    // task run only once. Later touch events find null fields and do nothing.
                    app.unregisterReceiver(AlarmNotifier.this);

                    ini = new Intent(app, MiBandIntentService.class);
                    ini.setAction("hu.selronia.mibandage.action.TOUCH_ON");
                    start(app, ini);
                    // These are the instance fields, not the static handler of the service.
                    handler = null;
                    touchTimeoutTask = null;
                }
            };

            try {
                AppSettings appSettings = MiBandageApp.getAppSettings();
                // A failure to enable touch is only logged. The timeout and the receiver are still
                // set up, so the text is sent anyway.
                BandConnection.enableTouch(MiBandageApp.getPreferences(app), appSettings);
            } catch (Exception exc) {
                Crashlytics.log(Log.ERROR, TAG, ".TouchBroadcastReceiver()");
                Crashlytics.logException(exc);
            }

            // 12000 ms gives the wearer 12 s to touch the band before the text is sent without a
            // touch.
            handler.postDelayed(touchTimeoutTask, 12000);

            app.registerReceiver(this, new IntentFilter("hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT"));
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT":
                    // A touch sends the text at once instead of waiting for the timeout
                    if (handler != null && touchTimeoutTask != null) {
                        handler.removeCallbacks(touchTimeoutTask);
                        touchTimeoutTask.run();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
