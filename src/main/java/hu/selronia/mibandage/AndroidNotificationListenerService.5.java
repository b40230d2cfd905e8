package hu.selronia.mibandage;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import unnamed.AppSettings;
import unnamed.DeviceNotification;

public final class AndroidNotificationListenerService extends NotificationListenerService {

    // This hashmap follows the active Notifications and their linked Tags
    private final Map<String, Set<String>> activeNotificationKeys = new ConcurrentHashMap<>(32);
    // This hashmap is used to set the notification counters for notification packages
    private final Map<String, NotificationCounter> notificationCounters = new ConcurrentHashMap<>(32);
    // Mi Band notification ids by notification key
    private final Map<String, Integer> bandNotificationIds = new ConcurrentHashMap<>(32);
    // Mi Band notification settings by notification key
    private final Map<String, DeviceNotification> bandNotifications = new ConcurrentHashMap<>(32);

    private SharedPreferences preferences;

    private Pattern filterPattern;
    private Pattern controlCharPattern;

    /**
     * Static and volatile so every thread and instance sees the current bound state.
     */
    private static volatile boolean listenerConnected = false;

    /**
     * Removal event
     *
     * @param sbn Status Bar Notification
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        if (sbn != null) {
            final String pkg = sbn.getPackageName();
            // The signature is recomputed from the notification's current content, so it only
            // matches the posted entry if title, text and flags are unchanged.
            final String notificationId = createSignature(sbn);
            // Empties the package's whole tag set, not only this notification's entry, so hasTags
            // reports false afterwards.
            clearTags(pkg, notificationId);
            releaseNotification(pkg, notificationId);

            // Mi Band Notification removal
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                Integer bandId = bandNotificationIds.get(sbn.getKey());
                if (bandId != null) {
                    DeviceNotification deviceNotification = bandNotifications.get(sbn.getKey());
                    if (deviceNotification != null && deviceNotification.isRemoveOnDismiss()) {
                        final Intent alertIntent = new Intent(MiBandageApp.getContext(), MiBandIntentService.class);
                        alertIntent.setAction("com.example.mibandage.action.MI_BAND_REMOVE_NOTIFICATION");
                        // byteValue keeps only the low 8 bits of the band id, so 300 is sent as
                        // 44.
                        alertIntent.putExtra("com.example.mibandage.extra.MI_BAND_REMOVE_NOTIFICATION_ID", bandId.byteValue());
                        MiBandIntentService.startCompat(MiBandageApp.getContext(), alertIntent);
                    }
                    // Both band maps are cleared whether or not the remove intent was sent, so a
                    // later notification with the same key starts without old state.
                    bandNotificationIds.remove(sbn.getKey());
                    bandNotifications.remove(sbn.getKey());
                }
            }

            // Settings may be null; then nothing is logged here.
            final AppSettings appSettings = MiBandageApp.getAppSettings();
            if (appSettings != null) {
                if (appSettings.isLogging()) {
                    Log.i("MiBandage", "onNotificationRemoved notificationid: " + notificationId);
                    Log.i("MiBandage", "onNotificationRemoved: " + sbn);
                    Log.i("MiBandage", "onNotificationRemoved packageName: " + sbn.getPackageName());
                    Log.i("MiBandage", "onNotificationRemoved getNotification: " + sbn.getNotification());
                    Log.i("MiBandage", "onNotificationRemoved tag: " + sbn.getTag() + " id: " + sbn.getId() + " ongoing: " + sbn.isOngoing() + " userId: " + sbn.getUserId());
                    Log.i("MiBandage", "onNotificationRemoved tickerText: " + sbn.getNotification().tickerText);
                    Log.i("MiBandage", "onNotificationRemoved isClearable: " + sbn.isClearable());
                    Log.i("MiBandage", "onNotificationRemoved flags: " + sbn.getNotification().flags);
                    Log.i("MiBandage", "onNotificationRemoved FLAG_GROUP_SUMMARY: " + (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY));

                    Log.i("MiBandage", "onNotificationRemoved getPostTime: " + sbn.getPostTime());
                    Log.i("MiBandage", "onNotificationRemoved number: " + sbn.getNotification().number);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                        Log.i("MiBandage", "onNotificationRemoved group: " + sbn.getNotification().getGroup());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.i("MiBandage", "onNotificationRemoved category: " + sbn.getNotification().category);
                        Log.i("MiBandage", "onNotificationRemoved getKey: " + sbn.getKey());
                        Log.i("MiBandage", "onNotificationRemoved getGroupKey: " + sbn.getGroupKey());
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Log.i("MiBandage", "onNotificationRemoved isGroup: " + sbn.isGroup());
                    }
                    if (sbn.getNotification().actions != null) {
                        Log.i("MiBandage", "onNotificationRemoved actions length: " + sbn.getNotification().actions.length);
                        for (Notification.Action action : sbn.getNotification().actions) {
                            Log.i("MiBandage", "onNotificationRemoved action: " + action.title);
                            Log.i("MiBandage", "onNotificationRemoved action: " + action);

                        }
                    } else {
                        Log.i("MiBandage", "onNotificationRemoved actions: null");
                    }
                }
            }
            // Mi Band Call Alert Stopper
            String category = null;
            // Notification.category exists only from LOLLIPOP; before that it stays null, so
            // category checks below never match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                category = sbn.getNotification().category;
            }

            String group = null;
            // getGroup exists only from KITKAT_WATCH; before that group stays null, which
            // satisfies the "group == null" checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                group = sbn.getNotification().getGroup();

            }
            Intent alertIntent;
            // A missing settings object counts as notifications enabled, so call alerts are still
            // stopped.
            if (appSettings == null || appSettings.isNotifyEnabled()) {
                // Workaround for switching off the Call Alert method
                if (pkg.equals("com.viber.voip")) {
                    if (sbn.getTag() == null && "call".equals(category) && sbn.getNotification().actions == null) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.startCompat(this, alertIntent);
                        DeviceIntentService.stopCallAlert();
                    }
                } else if (pkg.equals("com.linecorp.linelite") || pkg.equals("jp.naver.line.android")) {
                    if (group == null && sbn.isOngoing() && sbn.getNotification().actions != null && sbn.getNotification().actions.length >= 2) {
                        if (pkg.equals("jp.naver.line.android") || (pkg.equals("com.linecorp.linelite") && !"msg".equals(category))) {
                            // STOP Call Alert
                            alertIntent = new Intent(this, MiBandIntentService.class);
                            alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                            MiBandIntentService.startCompat(this, alertIntent);
                            DeviceIntentService.stopCallAlert();
                        }
                    }
                } else if (pkg.equals("com.whatsapp")) {
                    if ("call".equals(category) && group != null && "call_notification_group".equals(group) &&
                            sbn.isOngoing() && sbn.getNotification().tickerText != null
                            && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.startCompat(this, alertIntent);
                        DeviceIntentService.stopCallAlert();
                    }
                } else if (pkg.equals("com.facebook.orca")) {
                    if (sbn.getTag() == null && sbn.isOngoing() && sbn.getNotification().tickerText == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.startCompat(this, alertIntent);
                        DeviceIntentService.stopCallAlert();
                    }
                }  else if (pkg.equals("org.telegram.messenger")) {
                    if (sbn.isOngoing() && group == null && "call".equals(category) && sbn.getNotification().actions != null &&
                            sbn.getNotification().actions.length == 2 && !sbn.isClearable()) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.startCompat(this, alertIntent);
                        DeviceIntentService.stopCallAlert();
                    }
                } else if (pkg.equals("org.thunderdog.challegram")) {
                    if (sbn.isOngoing() && group == null && "call".equals(category) && sbn.getNotification().actions != null &&
                            sbn.getNotification().actions.length == 2 && !sbn.isClearable()) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.startCompat(this, alertIntent);
                        DeviceIntentService.stopCallAlert();
                    }
                } else if (pkg.equals("com.zing.zalo")) {
                    if (sbn.isOngoing() && group == null && "call".equals(category) && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.startCompat(this, alertIntent);
                        DeviceIntentService.stopCallAlert();
                    }
                } else if (pkg.equals("com.google.android.talk")) {
                    if ("call".equals(category) && sbn.getNotification().tickerText != null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.startCompat(this, alertIntent);
                        DeviceIntentService.stopCallAlert();
                    }
                } else if (pkg.equals("com.google.android.apps.tachyon")) {
                    if (sbn.isOngoing() && group == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.startCompat(this, alertIntent);
                        DeviceIntentService.stopCallAlert();
                    }
                } else if (pkg.equals("com.kakao.talk")) {
                    if (sbn.isOngoing() && sbn.getNotification().actions == null) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.startCompat(this, alertIntent);
                        DeviceIntentService.stopCallAlert();
                    }
                }
            }

            // For this package an ongoing notification matching this id, or one whose extras have
            // neither title nor text, ends continuous pulse tracking. A notification with null
            // extras matches only by id.
            if (pkg.equals("com.xiaomi.hm.health") && sbn.isOngoing() && (sbn.getId() == 98888 || (sbn.getNotification().extras != null
                    && sbn.getNotification().extras.get(Notification.EXTRA_TITLE) == null && sbn.getNotification().extras.get(Notification.EXTRA_TEXT) == null))) {
                if (PulseContinuousService.running) {
                    // The flag is cleared even when pulse is not active in settings, so a later
                    // removal does not try again.
                    PulseContinuousService.running = false;
                    // If Pulse active, stop it
                    if (appSettings != null && appSettings.isPulseActive()) {
                        MiBandIntentService.stopPulseContinuousService(this);
                    }
                }
            } else if (pkg.equals("com.android.incallui") && sbn.isOngoing()) {
                //Mi Band alarm stopper
                if (sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                    // STOP Call Alert
                    DeviceIntentService.stopCallAlert();
                }
            } else if ((pkg.equals("com.android.dialer") || pkg.equals("com.google.android.dialer")) && sbn.isOngoing()) {
                //Mi Band alarm stopper
                if ("call".equals(category) && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                    // STOP Call Alert
                    DeviceIntentService.stopCallAlert();
                }
            }

            // Cleaning the periodic notification alarm manager
            if (listenerConnected) {
                // A RuntimeException from the query is ignored, so removal handling finishes and
                // the reminder alarm stays as it was.
                try {
                    // the alarm is switched off when no notifiable notification is left
                    if (!hasNotifiableActiveNotification()) {
                        alertIntent = new Intent(this, AndroidNotificationListenerService.class);
                        alertIntent.setAction("com.example.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_OFF");
                        // The alarm-off request is sent back to this service as an intent action.
                        startServiceCompat(MiBandageApp.getContext(), alertIntent, false);
                    }
                } catch (RuntimeException re) {

                }
            }
        }
    }


    /**
     * The key is null below KITKAT_WATCH, where StatusBarNotification has no getKey.
     */
    static final class NotificationEntry implements Serializable {

        private final String packageName;
        private final String notificationId;
        private final String key;

        public NotificationEntry(String packageName, StatusBarNotification sbn) {
            this.packageName = packageName;
            this.notificationId = createSignature(sbn);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                this.key = sbn.getKey();
            } else {
                this.key = null;
            }
        }
    }

    /**
     * A new counter starts at 0; only increaseNotification raises it and moves the time.
     */
    static final class NotificationCounter {

        private int counter;
        private long lastNotificationTime;

        public NotificationCounter(long lastNotificationTime) {
            this.lastNotificationTime = lastNotificationTime;
            this.counter = 0;
        }

        @Override
        public String toString() {
            return "NotificationCounterAndLastTime{" + "counter=" + counter + ", lastNotificationTime=" + new Date(lastNotificationTime) + "}";
        }
    }

    static final class GroupSummaryState {

        private boolean groupSummary;
        private boolean individual;

        private GroupSummaryState() {
        }

        public void setGroupSummary(boolean groupSummary) {
            this.groupSummary = groupSummary;
        }

        public boolean getIndividual() {
            return individual;
        }

        public void setIndividual(boolean individual) {
            this.individual = individual;
        }

        @Override
        public String toString() {
            return "PackageHasGroupSummaryAndIndividual{" + "groupSummary=" + groupSummary + ", individual=" + individual  + "}";
        }

    }


    /**
     * Builds the identity string used as the key for counters and tags by concatenating package,
     * id, tag, category, flags, ticker text and the text extras. Null parts print as "null", so
     * package "p", id 5, no tag, no category, flags 0, no ticker, title "A", empty text and no
     * lines give "p5nullnull0nullAnull". A repost with the same content yields the same signature.
     */
    private static String createSignature(StatusBarNotification sbn) {
        String title = null;
        String text = null;
		String bigText = null;
        String textLines = null;

        final Bundle extras = sbn.getNotification().extras;
        // Before LOLLIPOP the category is null and adds "null" to the signature.
        final String category = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? sbn.getNotification().category : null;
        if (extras != null) {
            final Object titleObject = extras.get(Notification.EXTRA_TITLE);
            // With extras present, missing title, text and big text become "", but with no extras
            // at all they stay null and print as "null", so the two cases give different
            // signatures.
            title = titleObject != null ? titleObject.toString() : "";
            final Object textObject = extras.get(Notification.EXTRA_TEXT);
            text = textObject != null ? textObject.toString() : "";
            final Object bigTextObject = extras.get(Notification.EXTRA_BIG_TEXT);
            bigText = bigTextObject != null ? bigTextObject.toString() : "";
            final CharSequence[] textLinesObject = (CharSequence[]) extras.get(Notification.EXTRA_TEXT_LINES);
            // Lines stay null when absent; Arrays.toString renders present ones as "[a, b]".
            textLines = textLinesObject != null ? Arrays.toString(textLinesObject) : null;
        }
        return sbn.getPackageName() + sbn.getId() + sbn.getTag() + category + sbn.getNotification().flags +
                sbn.getNotification().tickerText + title + text + bigText + textLines;
    }

    /**
     * The set is created on first use for a package and kept afterwards, even after it is cleared.
     */
    private void addTag(String packageName, String tag) {
        Set<String> tags = activeNotificationKeys.get(packageName);
        if (tags == null) {
            tags = Collections.synchronizedSet(new HashSet<String>());
            activeNotificationKeys.put(packageName, tags);
        }
        tags.add(tag);
    }

    private void clearTags(String packageName, String tag) {
        Set<String> tags = activeNotificationKeys.get(packageName);
        if (tags != null) {
            tags.clear();
        }
    }

    /**
     * False when the package has never had a tag.
     */
    private boolean hasTag(String packageName, String tag) {
        Set<String> tags = activeNotificationKeys.get(packageName);
        if (tags != null) {
            return tags.contains(tag);
        }
        return false;
    }

    /**
     * False both for an unknown package and for one whose set was cleared.
     */
    private boolean hasTags(String packageName) {
        Set<String> tags = activeNotificationKeys.get(packageName);
        if (tags != null) {
            return tags.isEmpty() == false;
        }
        return false;
    }

    /**
     * @return true if we can notify based on the number of notification already
     *         received
     */
    final boolean shouldNotify(String notificationId, DeviceNotification deviceNotification) {
        boolean shouldNotify = true;
        if (notificationId != null) {
            NotificationCounter notificationCounter = notificationCounters.get(notificationId);

            if (notificationCounter == null) {
                notificationCounter = new NotificationCounter(System.currentTimeMillis());
            }
            int counter = notificationCounter.counter;
            if (deviceNotification.getMaxCount() == 0) {
                // Unlimited
            } else if (deviceNotification.getMaxCount() == 1) {
                if (counter != 0) {
                    shouldNotify = false;
                }
            } else if (counter != 0 && counter >= deviceNotification.getMaxCount()) {
                shouldNotify = false;
            }
        }
        return shouldNotify;
    }

    /**
     * Counts only when a limit is set (maxCount above 0). The one-day window slides: each hit
     * within a day of the previous one keeps the counter. Hits at 0h, 20h and 40h give 3. A hit at
     * 70h, 30h after the last, restarts at 1.
     */
    final void increaseNotification(String notificationId, DeviceNotification deviceNotification, long now) {
        if (deviceNotification.getMaxCount() > 0) {
            NotificationCounter notificationCounter = notificationCounters.get(notificationId);
            // If there is no item for the notification or timeslot is expired we create it
            if (notificationCounter == null || notificationCounter.lastNotificationTime < (now - DateUtils.DAY_IN_MILLIS)) {
                notificationCounter = new NotificationCounter(now);
                notificationCounters.put(notificationId, notificationCounter);
            } else {
                // Measured from the latest notification, not the first, so a steady stream less
                // than a day apart never resets.
                notificationCounter.lastNotificationTime = now;
            }
            notificationCounter.counter++;
        }
    }
}
