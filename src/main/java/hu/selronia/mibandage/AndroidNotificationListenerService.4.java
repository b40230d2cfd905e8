package hu.selronia.mibandage;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;
import unnamed.AppSettings;

/**
 * Routes posted notifications to MiBandIntentService as alarms, call start and stop, or immediate
 * notifications. It also keeps the current call's answer and decline intents in
 * DeviceIntentService.
 */
public final class AndroidNotificationListenerService extends NotificationListenerService {

    private SharedPreferences preferences;
    private Pattern controlCharPattern;
    private Pattern filterPattern;

    /**
     * Holds a counter starting at 0 and a time in epoch milliseconds, as the Date in toString
     * shows.
     */
    static final class NotificationCounterAndLastTime {
        private long lastNotificationTime;
        private int counter;

        public NotificationCounterAndLastTime(long lastNotificationTime) {
            this.lastNotificationTime = lastNotificationTime;
            counter = 0;
        }

        @Override
        public final String toString() {
            return "NotificationCounterAndLastTime{counter=" + counter + ", lastNotificationTime=" + new Date(lastNotificationTime) + "}";
        }
    }

    /**
     * Two flags, both false at creation. The private constructor leaves creation to the enclosing
     * class.
     */
    static final class PackageHasGroupSummaryAndIndividual {
        private boolean groupSummary;
        private boolean individual;

        private PackageHasGroupSummaryAndIndividual() {}

        public final void setGroupSummary(boolean groupSummary) {
            this.groupSummary = groupSummary;
        }

        public final boolean hasIndividual() {
            return individual;
        }

        public final void setIndividual(boolean individual) {
            this.individual = individual;
        }

        @Override
        public final String toString() {
            return "PackageHasGroupSummaryAndIndividual{groupSummary=" + groupSummary + ", individual=" + individual + "}";
        }
    }

    /**
     * Each post runs through one chain: alarms first, then a package-specific branch. The package
     * branches run only when Bluetooth is on or absent and the user id is not -1, except for
     * telecom missed calls. At most one branch acts per post.
     */
    @Override
    public final void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);

        AppSettings settings = MiBandageApp.getSettings();

        // Nothing is routed until the app settings exist; a null notification is dropped as well.
        if (sbn == null || settings == null) {
            return;
        }
        // getAdapter returns null on a device without Bluetooth. The routing below treats a null
        // adapter like an enabled one.
        BluetoothAdapter btAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        String packageName = sbn.getPackageName();

        // The signature is computed once and is the key for hasTag and addTag in every branch.
        final String notificationid = createSignature(sbn);

        // Debug logging writes notification titles, texts and extras to the system log.
        boolean debugMode = settings.isDebugLogEnabled();
        if (debugMode) {
            Log.i("MiBandage", "onNotificationPosted notificationid: " + notificationid);
            Log.i("MiBandage", "onNotificationPosted: " + sbn);
            Log.i("MiBandage", "onNotificationPosted packageName: " + sbn.getPackageName());
            Log.i("MiBandage", "onNotificationPosted getNotification: " + sbn.getNotification());
            Log.i("MiBandage", "onNotificationPosted tag: " + sbn.getTag() + " id: " + sbn.getId() + " ongoing: " + sbn.isOngoing() + " userId: " + sbn.getUserId());
            Log.i("MiBandage", "onNotificationPosted tickerText: " + sbn.getNotification().tickerText);
            Log.i("MiBandage", "onNotificationPosted isClearable: " + sbn.isClearable());
            Log.i("MiBandage", "onNotificationPosted flags: " + sbn.getNotification().flags);
            Log.i("MiBandage", "onNotificationPosted FLAG_GROUP_SUMMARY: " + (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY));
            Log.i("MiBandage", "onNotificationPosted getPostTime: " + sbn.getPostTime());
            Log.i("MiBandage", "onNotificationPosted number: " + sbn.getNotification().number);
            // getGroup needs API 20; getGroupKey, category and getKey need API 21; isGroup needs
            // API 24. The guards keep older devices from calling them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                Log.i("MiBandage", "onNotificationPosted group: " + sbn.getNotification().getGroup());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.i("MiBandage", "onNotificationPosted getGroupKey: " + sbn.getGroupKey());
                Log.i("MiBandage", "onNotificationPosted category: " + sbn.getNotification().category);
                Log.i("MiBandage", "onNotificationPosted getKey: " + sbn.getKey());
            }
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               Log.i("MiBandage", "onNotificationPosted isGroup: " + sbn.isGroup());
            }
            if (sbn.getNotification().actions != null) {
                Log.i("MiBandage", "onNotificationPosted actions length: " + sbn.getNotification().actions.length);
                for (Notification.Action action : sbn.getNotification().actions) {
                    Log.i("MiBandage", "onNotificationPosted action: " + action.title);
                    Log.i("MiBandage", "onNotificationPosted action: " + action);
                }
            } else Log.i("MiBandage", "onNotificationPosted actions: null");

            Log.i("MiBandage", "onNotificationPosted: title: " + sbn.getNotification().extras.get(Notification.EXTRA_TITLE));
            Log.i("MiBandage", "onNotificationPosted: text: " + sbn.getNotification().extras.get(Notification.EXTRA_TEXT));
            Log.i("MiBandage", "onNotificationPosted: bigText: " + sbn.getNotification().extras.get(Notification.EXTRA_BIG_TEXT));

            CharSequence[] textLines = (CharSequence[]) sbn.getNotification().extras.get(Notification.EXTRA_TEXT_LINES);
            if (textLines != null) {
                for (CharSequence s : textLines) {
                    StringBuilder b = new StringBuilder("onNotificationPosted: textLines: ").append(s.toString());
                }
            }
            Parcelable[] messages = (Parcelable[]) sbn.getNotification().extras.get(Notification.EXTRA_MESSAGES);
            if (messages != null) {
                for (Parcelable s : messages) {
                    StringBuilder b = new StringBuilder("onNotificationPosted: messages: ").append(s.toString());
                }
            }
            for (String key : sbn.getNotification().extras.keySet()) {
                StringBuilder b = new StringBuilder("    extra value: ").append(sbn.getNotification().extras.get(key));

                if (key.equals("android.people")) {
                    b = new StringBuilder("android.people: ").append(Arrays.toString((String[]) sbn.getNotification().extras.get(key)));
                }
                if (key.equals("android.rebuild.applicationInfo")) {
                    b = new StringBuilder("android.rebuild.applicationInfo: ").append(((ApplicationInfo) sbn.getNotification().extras.get(key)).packageName);
                }
            }
        }
        // category is read only from API 21 and group only from API 20. Below those levels both
        // stay null, so tests for "call" or "msg" never match and group == null tests always pass.
        String category = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            category = sbn.getNotification().category;
        }
        String group = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            group = sbn.getNotification().getGroup();
        }
        // immediate gates plain forwarding in most branches. The org.telegram.messenger,
        // org.thunderdog.challegram and com.zing.zalo fallbacks forward without it.
        boolean immediate = settings.isImmediateNotificationEnabled();
        boolean enableAlerts = settings.isAlarmAlertEnabled();
        // The alarm branches come before the Bluetooth and user id checks, so alarms reach
        // alertMiBand even with Bluetooth off. This package also needs non-null ticker text, and
        // only ongoing posts alert.
        if (enableAlerts && packageName.equals("com.sonyericsson.organizer") && sbn.getNotification().tickerText != null) {
            boolean shortVibration = settings.isAlarmShortVibration();
            if (enableAlerts && sbn.isOngoing()) {
                // alertMiBand gets null actions here; only the deskclock branch passes the
                // notification's actions.
                alertMiBand(packageName, shortVibration, settings.getAlarmVibration(), null);
            }
        } else if (enableAlerts && packageName.equals("com.sec.android.app.clockpackage")) {
            boolean shortVibration = settings.isAlarmShortVibration();
            if (enableAlerts && "alarm".equals(category)) {
                alertMiBand(packageName, shortVibration, settings.getAlarmVibration(), null);
            }
        } else if (enableAlerts && (packageName.equals("com.android.deskclock") || packageName.equals("com.google.android.deskclock"))) {
            boolean shortVibration = settings.isAlarmShortVibration();
            // With the inner parentheses the test reads: ongoing, id not negative, and either
            // exactly two actions or defaults equal to DEFAULT_LIGHTS. The defaults test is
            // equality, not a bit test, so DEFAULT_LIGHTS combined with any other default flag
            // does not match.
            if (sbn.isOngoing() && sbn.getId() >= 0 && (sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2 || sbn.getNotification().defaults == Notification.DEFAULT_LIGHTS)) {
                alertMiBand(packageName, shortVibration, settings.getAlarmVibration(), sbn.getNotification().actions);
            }
        } else if ((btAdapter == null || btAdapter.isEnabled())
                && (sbn.getUserId() != -1 || packageName.equals("com.android.server.telecom") && "missed_call".equals(sbn.getTag()))) {
            // -1 is the "all users" id; only the telecom missed call notification is accepted from it
            boolean callEnabled = settings.isCallAlertEnabled();
            // When the filter is on and isCallFilterPassed is false, a call branch returns before
            // any tag, alert or stored intent.
            boolean callFiltered = settings.isCallFilterEnabled();
            if (packageName.equals("com.viber.voip")) {
                // No hasTag check comes before this alert, so every post matching these fields
                // sends ALERT_CALL_TEXT again and rewrites pref_incoming_call.
                if (callEnabled && sbn.getTag() == null && "call".equals(category) && sbn.getNotification().actions == null) {
                    if (callFiltered && !settings.isCallFilterPassed()) {
                        return;
                    }
                    addTag(packageName, notificationid);
                    Intent intent = new Intent(this,
                            MiBandIntentService.class);
                    intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                    String extraTitle = "";
                    if (sbn.getNotification().extras != null) {
                        Object t = sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
                        if (t != null) {
                            String tString = t.toString();
                            extraTitle = tString;
                            // The TEXT extra is added only when a title exists, so the receiver
                            // can get ALERT_CALL_TEXT without it.
                            intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                    tString);
                        }
                    }
                    MiBandIntentService.start(this, intent);
                    // The stored value is package|title|title, with the same title twice. A title
                    // of "Caller" gives "com.viber.voip|Caller|Caller", and a missing title gives
                    // "com.viber.voip||".
                    preferences.edit().putString("pref_incoming_call", packageName + "|" + extraTitle + "|" + extraTitle).apply();
                    return;
                } else if (sbn.getTag() == null && category == null && sbn.getNotification().actions == null) { // call ended?
                    if (hasTag(packageName, notificationid))  {
                        return;
                    }
                    addTag(packageName, notificationid);
                    Intent intent = new Intent(this,
                            MiBandIntentService.class);
                    intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                    MiBandIntentService.start(this, intent);
                    return;
                } else if (immediate && !hasTag(packageName, notificationid) && (sbn.getTag() != null && ("message".equals(sbn.getTag()) || "missed_call".equals(sbn.getTag())) || "msg".equals(category))) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("jp.naver.line.android") || packageName.equals("com.linecorp.linelite")) {
                // An ongoing, ungrouped post with exactly one action is taken as the call no
                // longer ringing. The stop is sent, but the stored call intents are left as they
                // are.
                if (callEnabled && group == null && sbn.isOngoing() && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1) {
                    Intent intent = new Intent(this, MiBandIntentService.class);
                    intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                    MiBandIntentService.start(this, intent);
                    return;
                } else if (callEnabled && group == null && sbn.isOngoing() && sbn.getNotification().actions != null && sbn.getNotification().actions.length >= 2) {
                    // The filter check comes before the com.linecorp.linelite "msg" exclusion.
                    // Both return without storing call intents.
                    if (callFiltered && !settings.isCallFilterPassed()) {
                        return;
                    }
                    if (packageName.equals("com.linecorp.linelite") && "msg".equals(category)) {
                        return;
                    }
                    if (!hasTag(packageName, notificationid)) {
                        addTag(packageName, notificationid);
                        Intent intent = new Intent(this,
                                MiBandIntentService.class);
                        intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                        String extraTitle = "";
                        if (sbn.getNotification().extras != null) {
                            Object t = sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
                            if (t != null) {
                                String tString = t.toString();
                                extraTitle = tString;
                                intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                        tString);
                            }
                        }
                        MiBandIntentService.start(this, intent);
                        preferences.edit().putString("pref_incoming_call", packageName + "|" + extraTitle + "|" + extraTitle).apply();
                    }
                    // With three or more actions, decline comes from index 2, otherwise from index
                    // 1; answer is always index 0. For example, three actions give answer =
                    // actions[0] and decline = actions[2]. The length test above guarantees at
                    // least two actions, so index 1 exists.
                    if (sbn.getNotification().actions.length > 2) {
                        DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[2].actionIntent;
                    } else {
                        DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    }
                    // The intents are stored even when hasTag already reported the signature, so a
                    // repost refreshes them while the alert is sent only for an unreported
                    // signature.
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    return;
                } else if (immediate && !hasTag(packageName, notificationid) && sbn.getId() != 16880000) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("com.facebook.orca")) {
                // The one-action ongoing post ends the call: the stop is sent and the stored
                // answer and decline intents are cleared.
                if (category == null && sbn.getTag() == null && sbn.isOngoing() && sbn.getNotification().tickerText == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1) {
                    Intent intent = new Intent(this, MiBandIntentService.class);
                    intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                    MiBandIntentService.start(this, intent);
                    DeviceIntentService.clearCallIntents();
                    return;
                } else if (sbn.getTag() == null && sbn.isOngoing() && sbn.getNotification().tickerText == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                    if (callFiltered && !settings.isCallFilterPassed()) {
                        return;
                    }
                    if (!hasTag(packageName, notificationid)) {
                        addTag(packageName, notificationid);
                        Intent intent = new Intent(this,
                                MiBandIntentService.class);
                        intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                        String extraTitle = "";
                        if (sbn.getNotification().extras != null) {
                            Object t = sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
                            if (t != null) {
                                String tString = t.toString();
                                extraTitle = tString;
                                intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                        tString);
                            }
                        }
                        MiBandIntentService.start(this, intent);
                        preferences.edit().putString("pref_incoming_call", packageName + "|" + extraTitle + "|" + extraTitle).apply();
                    }
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    return;
                } else if (immediate && sbn.getNotification().priority >= 0 && !hasTag(packageName, notificationid)) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("com.whatsapp")) {
                if ("call".equals(category) && sbn.getTag() == null && group == null && sbn.isOngoing() && sbn.getNotification().tickerText == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1) {
                    // ongoing call notification is ignored
                } else if (callEnabled && "call".equals(category) && group != null && "call_notification_group".equals(group) && sbn.isOngoing() && sbn.getNotification().tickerText == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                    // The two-action call post without ticker text returns without alerting. Only
                    // the one with ticker text, handled next, alerts.
                    return;
                } else if (callEnabled && "call".equals(category) && group != null && "call_notification_group".equals(group) && sbn.isOngoing() && sbn.getNotification().tickerText != null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                    if (callFiltered && !settings.isCallFilterPassed()) {
                        return;
                    }
                    // hasTags looks at the package, not this signature. While any tag is held for
                    // the package, a second call post with a different signature sends no new
                    // alert, but the answer and decline intents below are still replaced.
                    if (!hasTags(packageName)) {
                        addTag(packageName, notificationid);
                        Intent intent = new Intent(this,
                                MiBandIntentService.class);
                        intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                        String extraTitle = "";
                        if (sbn.getNotification().extras != null) {
                            Object t = sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
                            if (t != null) {
                                String tString = t.toString();
                                extraTitle = tString;
                                intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                        tString);
                            }
                        }
                        MiBandIntentService.start(this, intent);
                        preferences.edit().putString("pref_incoming_call", packageName + "|" + extraTitle + "|" + extraTitle).apply();
                    }
                    // This package puts decline first: decline = actions[0] and answer =
                    // actions[1], the reverse of the other call branches.
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[0].actionIntent;
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[1].actionIntent;
                    return;
                } else if (immediate && sbn.getNotification().priority >= 0 && !hasTag(packageName, notificationid)) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("org.telegram.messenger")) {
                // An ongoing, ungrouped, uncategorised post with one action that cannot be cleared
                // is dropped without forwarding.
                if (sbn.isOngoing() && group == null && category == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1 && !sbn.isClearable()) {
                    return;
                } else if (callEnabled && sbn.isOngoing() && group == null && "call".equals(category) && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2 && !sbn.isClearable()) {
                    if (callFiltered && !settings.isCallFilterPassed()) {
                        return;
                    }
                    if (!hasTag(packageName, notificationid)) {
                        addTag(packageName, notificationid);
                        Intent intent = new Intent(this,
                                MiBandIntentService.class);
                        intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                        // Here the caller text comes from EXTRA_TEXT, not EXTRA_TITLE.
                        String extraText = "";
                        if (sbn.getNotification().extras != null) {
                            Object t = sbn.getNotification().extras.get(Notification.EXTRA_TEXT);
                            if (t != null) {
                                String tString = t.toString();
                                extraText = tString;
                                intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                        tString);
                            }
                        }
                        MiBandIntentService.start(this, intent);
                        preferences.edit().putString("pref_incoming_call", packageName + "|" + extraText + "|" + extraText).apply();
                    }
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    return;
                } else if (!hasTag(packageName, notificationid)) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("org.thunderdog.challegram")) {
                if (sbn.isOngoing() && group == null && category == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1 && !sbn.isClearable()) {
                    return;
                } else if (callEnabled && sbn.isOngoing() && group == null && "call".equals(category) && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2 && !sbn.isClearable()) {
                    if (callFiltered && !settings.isCallFilterPassed()) {
                        return;
                    }
                    if (!hasTag(packageName, notificationid)) {
                        addTag(packageName, notificationid);
                        Intent intent = new Intent(this,
                                MiBandIntentService.class);
                        intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                        String extraText = "";
                        if (sbn.getNotification().extras != null) {
                            Object t = sbn.getNotification().extras.get(Notification.EXTRA_TEXT);
                            if (t != null) {
                                String tString = t.toString();
                                extraText = tString;
                                intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                        tString);
                            }
                        }
                        MiBandIntentService.start(this, intent);
                        preferences.edit().putString("pref_incoming_call", packageName + "|" + extraText + "|" + extraText).apply();
                    }
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    return;
                } else if (!hasTag(packageName, notificationid)) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("com.zing.zalo")) {
                // Read by De Morgan, this skips two shapes. One is a notification with no ongoing
                // flag, group, category, ticker text or actions at all. The other is an ongoing
                // "call" notification with no group, ticker text or actions. Everything else goes
                // on to the inner checks.
                if ((sbn.isOngoing() || group != null || category != null || sbn.getNotification().tickerText != null || sbn.getNotification().actions != null)
                        && (!sbn.isOngoing() || group != null || !"call".equals(category) || sbn.getNotification().tickerText != null || sbn.getNotification().actions != null)) {
                    if (sbn.isOngoing() && "call".equals(category) && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1) {
                        // The stop is sent only when an answer intent is stored. Otherwise the
                        // post drops through and nothing happens.
                        if (DeviceIntentService.callAnswerIntent != null) {
                            Intent intent = new Intent(this, MiBandIntentService.class);
                            intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                            MiBandIntentService.start(this, intent);
                            DeviceIntentService.clearCallIntents();
                            return;
                        }
                    } else if (callEnabled && sbn.isOngoing() && group == null && "call".equals(category) && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                        if (callFiltered && !settings.isCallFilterPassed()) {
                            return;
                        }
                        if (!hasTags(packageName)) {
                            addTag(packageName, notificationid);
                            Intent intent = new Intent(this,
                                    MiBandIntentService.class);
                            intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                            String extraTitle = "";
                            if (sbn.getNotification().extras != null) {
                                Object t = sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
                                if (t != null) {
                                    String tString = t.toString();
                                    extraTitle = tString;
                                    intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                            tString);
                                }
                            }
                            MiBandIntentService.start(this, intent);
                            preferences.edit().putString("pref_incoming_call", packageName + "|" + extraTitle + "|" + extraTitle).apply();
                        }
                        DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                        DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                        return;
                    } else if (!hasTag(packageName, notificationid)) {
                        addTag(packageName, notificationid);
                        Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                        handleNotificationIntent(intent2, sbn);
                        return;
                    }
                }
            } else if (packageName.equals("com.google.android.talk")) {
                // An uncategorised, ungrouped post with one action that cannot be cleared is
                // dropped.
                if (category == null && group == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1 && !sbn.isClearable()) {
                    return;
                } else if (callEnabled && "call".equals(category) && sbn.getNotification().tickerText != null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                    if (callFiltered && !settings.isCallFilterPassed()) {
                        return;
                    }
                    if (!hasTag(packageName, notificationid)) {
                        addTag(packageName, notificationid);
                        Intent intent = new Intent(this,
                                MiBandIntentService.class);
                        intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                        String extraTitle = "";
                        if (sbn.getNotification().extras != null) {
                            Object t = sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
                            if (t != null) {
                                String tString = t.toString();
                                extraTitle = tString;
                                intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                        tString);
                            }
                        }
                        MiBandIntentService.start(this, intent);
                        preferences.edit().putString("pref_incoming_call", packageName + "|" + extraTitle + "|" + extraTitle).apply();
                    }
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    return;
                } else if (immediate && !hasTag(packageName, notificationid)) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("com.google.android.apps.tachyon")) {
                // One action, ongoing and not clearable is taken as the call having ended, so the
                // stop is sent and the call intents are cleared. The incoming call test that
                // follows does not check category.
                if (sbn.isOngoing() && !sbn.isClearable() && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1) {
                    Intent intent = new Intent(this, MiBandIntentService.class);
                    intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                    MiBandIntentService.start(this, intent);
                    DeviceIntentService.clearCallIntents();
                    return;
                } else if (callEnabled && sbn.isOngoing() && group == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                    if (callFiltered && !settings.isCallFilterPassed()) {
                        return;
                    }
                    if (!hasTag(packageName, notificationid)) {
                        addTag(packageName, notificationid);
                        Intent intent = new Intent(this,
                                MiBandIntentService.class);
                        intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                        String extraText = "";
                        if (sbn.getNotification().extras != null) {
                            Object t = sbn.getNotification().extras.get(Notification.EXTRA_TEXT);
                            if (t != null) {
                                String tString = t.toString();
                                extraText = tString;
                                intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                        tString);
                            }
                        }
                        MiBandIntentService.start(this, intent);
                        preferences.edit().putString("pref_incoming_call", packageName + "|" + extraText + "|" + extraText).apply();
                    }
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    return;
                } else if (immediate && !hasTag(packageName, notificationid)) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("com.kakao.talk")) {
                // call notifications (voice and video, English and Korean texts) are skipped
                if ((category != null || group != null || sbn.isOngoing() || sbn.getTag() != null || sbn.getNotification().tickerText != null || sbn.getNotification().actions != null)
                        && (sbn.getNotification().extras == null || !"Calling...".equals(sbn.getNotification().extras.get("android.text")) || sbn.getNotification().tickerText == null || !sbn.getNotification().tickerText.toString().endsWith("Calling..."))
                        && (sbn.getNotification().extras == null || !"보이스톡 해요".equals(sbn.getNotification().extras.get("android.text")) || sbn.getNotification().tickerText == null || !sbn.getNotification().tickerText.toString().endsWith("보이스톡 해요"))
                        && (sbn.getNotification().extras == null || !"Video Calling...".equals(sbn.getNotification().extras.get("android.text")) || sbn.getNotification().tickerText == null || !sbn.getNotification().tickerText.toString().endsWith("Video Calling..."))
                        && (sbn.getNotification().extras == null || !"페이스톡 해요".equals(sbn.getNotification().extras.get("android.text")) || sbn.getNotification().tickerText == null || !sbn.getNotification().tickerText.toString().endsWith("페이스톡 해요"))
                        && (!"msg".equals(category) || group == null || !"chat_message".equals(group) || sbn.getTag() != null || sbn.getNotification().tickerText != null || sbn.getNotification().actions != null)
                        && (!callEnabled || !sbn.isOngoing() || sbn.getNotification().actions != null)
                        && immediate && sbn.getNotification().priority >= 0 && !hasTag(packageName, notificationid)) {
                    // The clauses above skip several shapes. First, a notification with no
                    // category, group, ongoing flag, tag, ticker text or actions. Next, a post
                    // whose "android.text" equals one of the four calling texts and whose ticker
                    // text ends with that same text. Then a "msg" post in group "chat_message"
                    // with no tag, ticker text or actions. Last, when call alerts are on, an
                    // ongoing post with no actions. The rest is forwarded only when immediate is
                    // on, priority is at least 0 and hasTag reports no entry.
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("com.android.incallui") && sbn.isOngoing() && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                // Only the answer (index 0) and decline (index 1) intents are stored, and no alert
                // is sent. With native call tracking off the post is dropped.
                if (settings.isNativeCallTrackingEnabled()) {
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    return;
                }
            } else if ((packageName.equals("com.android.dialer") || packageName.equals("com.google.android.dialer")) && sbn.isOngoing() && "call".equals(category) && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                if (settings.isNativeCallTrackingEnabled()) {
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    return;
                }
            } else if (packageName.equals("com.xiaomi.hm.health") && sbn.isOngoing() && (sbn.getId() == 98888 || (sbn.getNotification().extras != null && sbn.getNotification().extras.get(Notification.EXTRA_TITLE) == null && sbn.getNotification().extras.get(Notification.EXTRA_TEXT) == null))) {
                // started is set before the service is launched, so later matching posts do not
                // start it a second time.
                if (!PulseContinuousService.started && (settings.isPulseContinuousEnabled() || settings.isPulseMonitorEnabled())) {
                    PulseContinuousService.started = true;
                    MiBandIntentService.startPulseContinuousService(this);
                    return;
                }
            } else if ((!packageName.equals("com.instagram.android") || sbn.getNotification().priority >= 0 || !sbn.isOngoing() || sbn.getTag() != null)
                    && immediate && sbn.getNotification().priority > -2 && !hasTag(packageName, notificationid)) {
                // This is the fallback for all other packages. priority above -2 excludes
                // PRIORITY_MIN, and an ongoing com.instagram.android post with negative priority
                // and no tag is skipped.
                addTag(packageName, notificationid);
                Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                handleNotificationIntent(intent2, sbn);
            }
        }
    }

}
