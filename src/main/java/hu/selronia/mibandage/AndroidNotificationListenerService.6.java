package hu.selronia.mibandage;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import unnamed.AlarmScheduler;
import unnamed.AlarmSettingsStore;
import unnamed.AppSettings;
import unnamed.BandConnection;
import unnamed.DeviceModel;
import unnamed.DeviceNotification;
import unnamed.NotificationPackage;
import unnamed.TextReplacement;

public final class AndroidNotificationListenerService extends NotificationListenerService {

    private static volatile AndroidNotificationListenerService instance;

    private SharedPreferences preferences;

    private Pattern controlCharPattern;

    private final Map<String, NotificationCounter> notificationCounters = new ConcurrentHashMap<>(32);
    private final Map<String, Integer> bandIds = new ConcurrentHashMap<>(32);

    final byte getMiBandId(final String key) {
        // ConcurrentHashMap rejects null keys, so a null key gets id 0 without touching the map or
        // the stored counter.
        if (key == null) {
            return 0;
        }
        Integer id = bandIds.get(key);
        if (id == null) {
            // Ids cycle from 0 to 20; the last one given out is kept in the preferences
            final int lastId = preferences.getInt("notification_mi_band_id", -1);
            // With nothing stored, the default -1 gives id 0. After that, 19 gives 20 and 20 wraps
            // to 0, so ids stay within 0..20 and fit the byte returned below. A 22nd distinct key
            // reuses an id.
            id = lastId < 20 ? lastId + 1 : 0;
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("notification_mi_band_id", id);
            editor.commit();
            // The key-to-id map lives only in memory, while the counter survives in the
            // preferences. After a restart, keys seen before get fresh ids that continue the
            // cycle.
            bandIds.put(key, id);
        }
        return id.byteValue();
    }

    private void removeCounter(String packageName, String packageKey) {
        // ConcurrentHashMap.remove throws on a null key, so a null key is skipped here.
        if (packageKey == null) {
            return;
        }
        notificationCounters.remove(packageKey);
    }

    public static boolean matchesFilter(final DeviceNotification deviceNotification, String title) {
        if (!deviceNotification.isFilterEnabled() || (!deviceNotification.isFilterTitle() && !deviceNotification.isFilterContent())) {
            return true; //No filters set - pass through filter
        }
        // The text is "title@%TEXT_SEPARATOR%@content". Only the enabled parts are matched, joined
        // by a space, so "Alarm" and "at 7" become "Alarm at 7".
        final String[] titleAndContent = title.split("@%TEXT_SEPARATOR%@");
        title = "";
        if (deviceNotification.isFilterTitle() && titleAndContent.length > 0) {
            title = titleAndContent[0];
        }
        if (deviceNotification.isFilterContent() && titleAndContent.length > 1) {
            if (!title.isEmpty()) {
                title += " ";
            }
            title += titleAndContent[1];
        }

        boolean checkPassed = true;

        // When there is an include list, the text must match at least one of its lines. A line
        // that fails to compile ends the loop, and the result reached so far is kept.
        if (!deviceNotification.getFilterInclude().isEmpty()) {
            checkPassed = false;
            final String[] patternArray = deviceNotification.getFilterInclude().split("\n");
            try {
                for (final String pattern : patternArray) {
                    Pattern p;
                    if (deviceNotification.isFilterRegex()) {
                        p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                    } else {
                        p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
                    }
                    // The first match ends the loop with true; otherwise the result of the last
                    // tried line stands.
                    if (checkPassed = p.matcher(title).find()) {
                        break;
                    }
                }
            } catch (final Exception e) {
                Crashlytics.log(Log.ERROR, "NLS", ".isFilterChecked() - title find: " + e.getMessage());
                Crashlytics.logException(e);
            }
        }
        // Any exclude match fails the check even when an include line matched, so the exclude list
        // can only turn a pass into a fail.
        if (!deviceNotification.getFilterExclude().isEmpty()) {
            boolean ok = true;
            final String[] patternArray = deviceNotification.getFilterExclude().split("\n");
            try {
                for (final String pattern : patternArray) {
                    Pattern p;
                    if (deviceNotification.isFilterRegex()) {
                        p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                    } else {
                        p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
                    }
                    if (p.matcher(title).find()) {
                        ok = false;
                        break;
                    }
                }
            } catch (final Exception e) {
                Crashlytics.log(Log.ERROR, "NLS", ".isFilterChecked() - title find: " + e.getMessage());
                Crashlytics.logException(e);
            }
            checkPassed &= ok;
        }

        return checkPassed;
    }

    public static String applyTextReplacements(String title, final DeviceNotification deviceNotification, final List<TextReplacement> textReplacements) {
        if (!deviceNotification.isReplaceEnabled() || (!deviceNotification.isReplaceTitle() && !deviceNotification.isReplaceContent())) {
            return title; //No replacements set - return the text unchanged
        }
        final String[] titleAndContent = title.split("@%TEXT_SEPARATOR%@");
        // A text made only of separators splits into an empty array and comes back unchanged.
        if (titleAndContent.length == 0) {
            return title;
        }
        title = titleAndContent[0];
        if (titleAndContent.length > 0 && deviceNotification.isReplaceTitle()) {
            String text = title;
            try {
                // Replacements apply in list order, each to the previous result. If one fails to
                // compile, the replacements already applied are kept and the rest are skipped.
                for (final TextReplacement textReplacement : textReplacements) {
                    final String pattern = textReplacement.getPattern();
                    final String replacement = textReplacement.getReplacement();
                    if (deviceNotification.isReplaceRegex()) {
                        text = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(text).replaceAll(replacement.replaceAll("\\n", "\n"));
                    } else {
                        text = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(text).replaceAll(replacement);
                    }
                }
            } catch (final Exception e) {
                Crashlytics.log(Log.ERROR, "NLS", ".getCorrectedText() - title find: " + e.getMessage());
                Crashlytics.logException(e);
            }
            title = text;
        }
        // Only the first two parts survive. Without a content part, the result has no separator.
        if (titleAndContent.length > 1) {
            String content = titleAndContent[1];
            if (deviceNotification.isReplaceContent()) {
                String text = content;
                try {
                    for (final TextReplacement textReplacement : textReplacements) {
                        final String pattern = textReplacement.getPattern();
                        final String replacement = textReplacement.getReplacement();
                        if (deviceNotification.isReplaceRegex()) {
                            text = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(text).replaceAll(replacement.replaceAll("\\n", "\n"));
                        } else {
                            text = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(text).replaceAll(replacement);
                        }
                    }
                } catch (final Exception e) {
                    Crashlytics.log(Log.ERROR, "NLS", ".getCorrectedText() - content find: " + e.getMessage());
                    Crashlytics.logException(e);
                }
                content = text;
            }
            // Content is rejoined even when its replacements are off, so the title/content layout
            // is kept.
            title += "@%TEXT_SEPARATOR%@" + content;
        }
        return title;
    }

    public static String buildMiBandText(final Context context, final DeviceModel deviceModel, final String[] texts, final DeviceNotification deviceNotification, final NotificationPackage notificationPackageData) {
        final int logoLength = 20;
        // The result always has three fields (title, text, logo), each followed by
        // DeviceModel.TEXT_SEPARATOR. An empty field keeps its place.
        final String[] formattedText = {"", "", ""};
        String arbitraryText = "";
        final PackageManager packageManager = context.getPackageManager();
        if (texts.length == 0 || (!deviceNotification.isShowTitle() && !deviceNotification.isShowContent())) { //send arbitrary message if there is no text or neither title nor content is enabled
            arbitraryText = context.getString(R.string.arbitrary_message);
            formattedText[1] = arbitraryText;
        } else if (texts.length == 1) {
            // A single text goes whole into the middle field, without truncation.
            formattedText[1] = texts[0];
        } else if (texts.length == 2) {
            if (!texts[0].isEmpty()) {
                formattedText[0] = texts[0].substring(0, Math.min(texts[0].length(), deviceModel.getMaxTitleLength()));
            }
            // Content gets the logo's 20 characters on top of its own limit, so a limit of 100
            // cuts at 120.
            formattedText[1] = texts[1].substring(0, Math.min(texts[1].length(), deviceModel.getMaxContentLength() + logoLength));
        }
        if (deviceModel.isLogoEnabled()) { //custom logo enabled
            String customLogo = "";
            if (deviceNotification.isLogoAppName()) { //APP_LOGO
                if (notificationPackageData != null) {
                    try {
                        customLogo = packageManager.getApplicationLabel(packageManager.getApplicationInfo(notificationPackageData.getPackage(), PackageManager.GET_META_DATA)).toString();
                    } catch (final Exception ignored) {
                    }
                }
                // If there is no package data or the label lookup fails, the listener's own title
                // is used.
                if (customLogo.isEmpty()) {
                    customLogo = context.getString(R.string.notification_listener_title);
                }
                customLogo = customLogo.substring(0, Math.min(customLogo.length(), deviceModel.getMaxLogoLength()));
            } else if (deviceNotification.isLogoCustomName()) { //CUSTOM
                customLogo = deviceNotification.getName();
                if (customLogo.isEmpty()) {
                    customLogo = context.getString(R.string.popup_activity_app_name);
                }
                customLogo = customLogo.substring(0, Math.min(customLogo.length(), deviceModel.getMaxLogoLength()));
            } else if (deviceNotification.isShowTitle() && (texts.length == 2) && (!texts[0].isEmpty())) { //TITLE_AS_LOGO
                customLogo = texts[0].substring(0, Math.min(texts[0].length(), deviceModel.getMaxLogoLength()));
                formattedText[0] = "";
            }
            formattedText[2] = customLogo;
        }
        return formattedText[0] + DeviceModel.TEXT_SEPARATOR + formattedText[1] + DeviceModel.TEXT_SEPARATOR + formattedText[2] + DeviceModel.TEXT_SEPARATOR;
    }

    private void acquireWakeLock() {
        // Wakes the screen for up to 15 seconds
        PowerManager.WakeLock wl = null;
        try {
            final int wakeFlags;
            wakeFlags = PowerManager.SCREEN_DIM_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP;
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(wakeFlags, "AndroidNotificationListenerService");
            // The 15000 ms timeout releases the lock by itself. The catch releases it only if
            // acquiring failed after the lock was created.
            wl.acquire(15000);
        } catch (final Exception ignored) {
            if (wl != null) {
                wl.release();
            }
        }
    }

    private void alertMiBand(final String packageName, final boolean touch_enabled, final boolean remove_alarms, final Notification.Action[] actions) {
        // Ring the Mi Band; if touch is enabled, wait for a touch on the band to dismiss the notification

        if (remove_alarms) {
            AlarmScheduler.update(preferences, MiBandageApp.getAppSettings(), true);
        }

        final Intent intent = new Intent(this, MiBandIntentService.class)
                .setAction(MiBandIntentService.AlertAction.ALERT_BELL.toString());
        MiBandIntentService.start(getApplicationContext(), intent);

        if (touch_enabled) {
            // With two or more actions, the second action's intent is used for dismissal; with
            // one, that action's intent. With none, only the clock packages handled in
            // TouchReceiver can be dismissed.
            if (actions != null && actions.length > 1) {
                // The receiver registers itself in its constructor, so no reference needs to be
                // kept.
                new TouchReceiver(packageName, actions[1].actionIntent);
            } else if (actions != null && actions.length == 1) {
                new TouchReceiver(packageName, actions[0].actionIntent);
            } else {
                new TouchReceiver(packageName);
            }
        }
    }

    private void showToast() {
        // The toast is posted to the main looper. API levels below 22 get a different message.
        new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final int arbitrary_message = Build.VERSION.SDK_INT < 22 ? R.string.arbitrary_messageoff : R.string.arbitrary_messageon;
                Toast.makeText(getApplicationContext(), getString(arbitrary_message), Toast.LENGTH_LONG).show();
            }
        });
    }

    static final class TouchReceiver extends BroadcastReceiver {

        /* Waits for a touch on the Mi Band and then dismisses the notification that caused the alert */

        private byte tapCount = 0;
        private long lastTapTime = Long.MAX_VALUE;
        String packageName;
        PendingIntent pendingIntent;

        Handler handler;
        Runnable timeoutTask;

        /* Constructors */

        TouchReceiver(final String packageName) {
            this(packageName, null);
        }

        TouchReceiver(final String packageName, final PendingIntent pendingIntent) {

            this.packageName = packageName;
            this.pendingIntent = pendingIntent;

            final MiBandageApp mba = MiBandageApp.getInstance();
            // The timeout and its later removal both go through this main-looper handler.
            this.handler = new Handler(mba.getMainLooper());
            this.timeoutTask = new UnregisterTask(mba, this);

            // A failed connect is ignored; the timeout is still posted and the receiver still
            // registered.
            try {
                final AppSettings appSettings = MiBandageApp.getAppSettings();
                BandConnection.connect(MiBandageApp.getPreferences(mba), appSettings);
            } catch (final Exception e) {
            }

            // Kill this broadcast listener in 20 seconds if the touch event doesn't happen
            this.handler.postDelayed(timeoutTask, 20000L);

            // Set up our broadcast listener
            final IntentFilter filter = new IntentFilter("hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT");
            mba.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Filter in only the touch broadcast event
            switch (intent.getAction()) {
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT":
                    break;
                default:
                    return;
            }

            boolean filterTap = false;
            final DeviceModel am = AlarmSettingsStore.load(MiBandageApp.getPreferences(context));

            this.tapCount++;
            if (am.isTapFilterEnabled()) {
                // With the tap filter on, the first tap only starts the clock and never dismisses.
                // For example, with a first tap at 0 ms, a second at 800 ms is ignored and a third
                // at 1500 ms dismisses.
                if (tapCount == 1) {
                    lastTapTime = System.currentTimeMillis();
                } else if (tapCount > 1) {
                    if ((System.currentTimeMillis() - lastTapTime) > 1200L) { // count a later tap only if more than 1200 ms have passed since the first one
                        filterTap = true;
                    }
                }
            } else {
                // Without the tap filter, every tap dismisses, the first one included.
                filterTap = true;
            }

            // UnregisterTask nulls these fields, so a broadcast that arrives after the timeout or
            // after a handled touch is ignored.
            if (!filterTap || (handler == null) || (timeoutTask == null) || (packageName == null)) {
                return;
            }

            try {

                // The dismissal has to happen before timeoutTask runs below, because that task
                // nulls packageName and pendingIntent.
                switch (packageName) {
                    case "com.sec.android.app.clockpackage":
                        // Stop the alarm and alarm notification
                        final Intent dismissIntent0 = new Intent("android.intent.action.DISMISS_ALARM");
                        dismissIntent0.setPackage(packageName);
                        context.sendBroadcast(dismissIntent0);

                        final Intent dismissIntent = new Intent("com.samsung.sec.android.clockpackage.alarm.ALARM_NOTIFICATION_DISMISS");
                        dismissIntent.setPackage(packageName);
                        context.sendBroadcast(dismissIntent);

                        final Intent dismissIntent2 = new Intent("com.samsung.sec.android.clockpackage.DIRECT_ALARM_STOP");
                        dismissIntent2.setPackage(packageName);
                        context.sendBroadcast(dismissIntent2);
                        break;
                    case "com.sonyericsson.organizer":
                        final Intent stopSonyIntent = new Intent("android.intent.action.DISMISS_ALARM");
                        stopSonyIntent.setPackage(packageName);
                        context.sendBroadcast(stopSonyIntent);
                        break;
                    default:
                        if (pendingIntent != null) {
                            pendingIntent.send(-1); // Dismiss
                        }
                        break;
                }

                // Manually kill this timeout event now
                handler.removeCallbacks(timeoutTask);
                // The pending callback was removed first, so unregistering happens here once and
                // not again when the 20-second delay expires.
                timeoutTask.run();

                // Text shown on the band after the touch
                final String customBandageText = !am.isDoneMessageEnabled() ? context.getString(R.string.fw_activity_info_app_name) :
                        context.getString(R.string.done_message) + DeviceModel.TEXT_SEPARATOR +
                                context.getString(R.string.fw_activity_info_app_name);

                // Send the text after a short delay
                new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Intent textIntent = new Intent(context, MiBandIntentService.class)
                                .setAction(MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT.toString());
                        textIntent.putExtra("hu.selronia.mibandage.extra.TEXT", customBandageText);
                        MiBandIntentService.start(context, textIntent);
                    }
                }, 500L);

                final Intent touchIntent = new Intent(context, MiBandIntentService.class)
                        .setAction("hu.selronia.mibandage.action.TOUCH_ON");
                MiBandIntentService.start(context, touchIntent);

            } catch (final Exception e) {
                // Any exception, such as a cancelled PendingIntent, skips the manual unregister.
                // The receiver then stays registered until the 20-second timeout.
                return;
            }
        }

        /**
         * Unregisters the receiver, on timeout or after a touch
         */
        static final class UnregisterTask implements Runnable {

            private Context context;
            private TouchReceiver receiver;

            public UnregisterTask(final Context context, final TouchReceiver receiver) {
                this.context = context;
                this.receiver = receiver;
            }

            @Override
            public void run() {
                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                }
                // Ask the service to turn touch detection back on
                Intent resetTouchIntent = new Intent(context, MiBandIntentService.class)
                        .setAction("hu.selronia.mibandage.action.TOUCH_ON");
                MiBandIntentService.start(context, resetTouchIntent);

                // Dereference variables and return
                context = null;
                // Clearing these fields makes the null check in onReceive reject any later
                // broadcast.
                receiver.handler = null;
                receiver.timeoutTask = null;
                receiver.pendingIntent = null;
                receiver.packageName = null;
                receiver = null;
            }
        }

    }

    final static class NotificationEntry implements Serializable {
        private final String packageName;
        private final String notificationId;
        private final String key;

        public NotificationEntry(final String packageName, final StatusBarNotification notification) {
            this.packageName = packageName;
            this.notificationId = createSignature(notification);
            // getKey exists only from API 20, so older systems leave the key null.
            if (Build.VERSION.SDK_INT >= 20) {
                this.key = notification.getKey();
            } else {
                this.key = null;
            }
        }
    }

    static final class GroupSummaryState {
        private boolean groupSummary;
        private boolean individual;

        private GroupSummaryState() {
        }

        public void setGroupSummary(final boolean groupSummary) {
            this.groupSummary = groupSummary;
        }

        public boolean getIndividual() {
            return individual;
        }

        public void setIndividual(final boolean individual) {
            this.individual = individual;
        }

        @Override
        public String toString() {
            return "PackageHasGroupSummaryAndIndividual{" +
                    "groupSummary=" + groupSummary +
                    ", individual=" + individual +
                    '}';
        }
    }

    final static class NotificationCounter {
        private long lastNotificationTime;
        private int counter;

        public NotificationCounter(final long lastNotificationTime) {
            this.lastNotificationTime = lastNotificationTime;
            this.counter = 0;
        }

        @Override
        public String toString() {
            return "NotificationCounterAndLastTime{" +
                    "counter=" + counter +
                    ", lastNotificationTime=" + new Date(lastNotificationTime) +
                    '}';
        }
    }
}
