package hu.selronia.mibandage;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.DeviceNotification;
import unnamed.IntentServiceConnector;

/**
 * Android notification listener service.
 */
public final class AndroidNotificationListenerService extends NotificationListenerService {

    /** The notification cooldown time. */
    private static final long NOTIFICATION_COOLDOWN_MILLISECONDS = 4000L; // 4 seconds

    /** Last notification times (system millis by package name). */
    private final Map<String, Long> lastNotificationTimes = new ConcurrentHashMap<>(32);

    /** Last notification times (system millis by notification ID). */
    private final Map<Long, Long> lastNotifiedById = new ConcurrentHashMap<>(32);

    /** The currently bound service instance, or null. */
    private static volatile AndroidNotificationListenerService instance;

    /** Whether the notification listener service is connected. */
    private static volatile boolean listenerConnected;

    /** Connector to the MiBandIntentService. */
    private volatile IntentServiceConnector intentServiceConnector;

    /** Shared preferences. */
    private SharedPreferences preferences;

    /**
     * Notification counter and last time data class.
     */
    static final class NotificationCounterAndLastTime {
        private long lastNotificationTime;
        private int counter;

        /**
         * Public constructor for data class.
         *
         * @param lastNotificationTime The time of the last notification.
         */
        public NotificationCounterAndLastTime(final long lastNotificationTime) {
            // The counter starts at 0 for each new time.
            this.lastNotificationTime = lastNotificationTime;
            this.counter = 0;
        }

        @Override
        public String toString() {
            // The time is shown as a Date, not raw milliseconds.
            return "NotificationCounterAndLastTime{" +
                    "counter=" + counter + ", lastNotificationTime=" + new Date(lastNotificationTime) +
                    '}';
        }
    }

    /**
     * If there is an active notification.
     *
     * @return Whether there's a relevant active notification.
     */
    private boolean hasNotifiableActiveNotification() {
        // Active notifications are read only while the listener is connected. Any exception from
        // the read is swallowed, and the method returns false.
        if (listenerConnected) {
            try {
                final StatusBarNotification[] sbns = getActiveNotifications();
                if (sbns != null) {
                    for (StatusBarNotification sbn : sbns) {
                        if (isRelevantNotification(sbn, sbn.getPackageName())) {
                            return true;
                        }
                    }
                }
            } catch (Exception ignored) {
                // Any failure while reading active notifications counts as none.
            }
        }

        return false;
    }

    /**
     * Check if notification is relevant.
     *
     * @param sbn the notification status bar notification
     * @param packageName the package name of the notification
     * @return if notification is relevant
     */
    private boolean isRelevantNotification(final StatusBarNotification sbn, final String packageName) {
        final String androidPackage = "com.android.server.telecom";

        // The category field needs API 21 and getGroup needs API 20. On older devices they are
        // null, so dialer matching relies on the tag alone and store notifications are filtered
        // only by being ongoing.
        final String category = Build.VERSION.SDK_INT >= 21 ? sbn.getNotification().category : null;
        final String group = Build.VERSION.SDK_INT >= 20 ? sbn.getNotification().getGroup() : null;

        // Telecom package: only missed calls
        return (packageName.equals(androidPackage) && "missed_call".equals(sbn.getTag())) ||
                // Dialer apps: only missed calls that are not group summaries
                ((packageName.equals("com.android.dialer") || packageName.equals("com.google.android.dialer")) &&
                        ((sbn.getTag() != null && sbn.getTag().contains("MissedCall")) || (group != null && group.contains("MissedCall"))) &&
                        (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0
                ) ||
                // Other notifications of a specific user, except the excluded packages and ongoing ones
                (sbn.getUserId() != -1 &&
                        !packageName.equals(androidPackage) && !packageName.equals("com.android.dialer") && !packageName.equals("com.google.android.dialer") &&
                        !packageName.equals("com.android.providers.downloads") && !packageName.equals("com.android.deskclock") &&
                        !packageName.equals("android") &&
                        (!packageName.equals("com.android.vending") ||
                                // Ignore store progress notifications
                                (packageName.equals("com.android.vending") && !sbn.isOngoing() && !Notification.CATEGORY_PROGRESS.equals(category))) &&
                        !packageName.equals("com.google.android.googlequicksearchbox") &&
                        (!packageName.equals("com.xiaomi.hm.health") ||
                                (packageName.equals("com.xiaomi.hm.health") && !sbn.isOngoing())) &&
                        !packageName.equals("com.android.systemui") && !packageName.equals("com.android.providers.contacts") &&
                        !packageName.equals("com.miui.home") && !packageName.equals("com.miui.securitycenter") &&
                        !packageName.equals("com.xiaomi.joyose") &&
                        !sbn.isOngoing()
                        // Own notification with ID 9999 is not relevant
                        && (!packageName.equals(this.getPackageName()) ||
                        (packageName.equals(this.getPackageName()) && sbn.getId() != 9999)
                )
                );
    }

    /**
     * If the package cooldown has elapsed; records the current time for the package.
     *
     * @param packageName The package name to check for if cooldown has elapsed.
     * @return Returns if cooldown has elapsed.
     */
    private boolean isPackageCooldownElapsed(final String packageName) {
        // Reads the previous time, then always overwrites it with now, even when the cooldown has
        // not elapsed, so a steady stream of notifications from one package keeps resetting the
        // window. A missing entry counts as time 0, so the first notification per package always
        // passes. ConcurrentHashMap rejects null keys, so a null package name throws here.
        final Long lastNotificationByPackage = this.lastNotificationTimes.get(packageName);
        final long lastNotification = lastNotificationByPackage != null ? lastNotificationByPackage : 0L;
        final long now = System.currentTimeMillis();
        this.lastNotificationTimes.put(packageName, now);
        // Exactly 4000 ms counts as elapsed: last 10000 and now 13999 gives 14000 > 13999,
        // suppressed; now 14000 passes.
        return (lastNotification + NOTIFICATION_COOLDOWN_MILLISECONDS) <= now;
    }

    /**
     * If the notification ID cooldown has elapsed; records the current time for the ID.
     *
     * @param deviceNotification deviceNotification;
     * @return Returns if cooldown has elapsed.
     */
    private boolean isIdCooldownElapsed(final DeviceNotification deviceNotification) {
        // Same rule as the package cooldown, keyed by the notification ID. The time is recorded on
        // every call, and an unseen ID passes.
        final Long lastNotificationById = this.lastNotifiedById.get(deviceNotification.getId());
        final long lastNotification = lastNotificationById != null ? lastNotificationById : 0L;
        final long now = System.currentTimeMillis();
        this.lastNotifiedById.put(deviceNotification.getId(), now);
        return (lastNotification + NOTIFICATION_COOLDOWN_MILLISECONDS) <= now;
    }

    /**
     * Get if the user is currently active (screen on and device unlocked).
     *
     * @param lastInteractive A known interactive status; if null, it is determined from the device.
     * @return True if the user is currently interacting with the device.
     */
    @SuppressWarnings("deprecation")
    private Boolean isUserActive(final Boolean lastInteractive) {
        // A non-null argument is returned unchanged, so callers that already know the state skip
        // the system queries.
        Boolean isUserInteracting = lastInteractive;

        if (isUserInteracting == null) {
            final PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

            isUserInteracting = (Build.VERSION.SDK_INT >= 20 && pm.isInteractive()) || (Build.VERSION.SDK_INT < 20 && pm.isScreenOn());

            // The keyguard is consulted only when the screen is interactive; a screen that is off
            // is inactive whatever the lock state.
            if (isUserInteracting) {
                final KeyguardManager keyguardManager =
                        (KeyguardManager) this.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                final boolean keyboardLocked = keyguardManager.isKeyguardLocked();
                // isDeviceLocked exists only from API 22; below that only the keyguard state
                // counts.
                final boolean deviceLocked = Build.VERSION.SDK_INT >= 22 && keyguardManager.isDeviceLocked();
                isUserInteracting = !(keyboardLocked || deviceLocked);
            }
        }

        return isUserInteracting;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        listenerConnected = true;
        // Preferences are loaded lazily and once. Rebind and listener-connected repeat the same
        // guard, so whichever callback arrives first loads them.
        if (this.preferences == null) {
            this.preferences = MiBandageApp.getPreferences(this);
        }
        instance = this;
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        listenerConnected = false;
        instance = null;
        // Returning true makes the system call onRebind on the next bind instead of onBind.
        return true;
    }

    @Override
    public void onRebind(final Intent intent) {
        instance = this;
        listenerConnected = true;
        if (this.preferences == null) {
            this.preferences = MiBandageApp.getPreferences(this);
        }
        if (this.intentServiceConnector == null) {
            // The connector is created here and in onListenerConnected, but not in onBind.
            this.intentServiceConnector = new IntentServiceConnector(instance, MiBandIntentService.class.getName());
        }
        super.onRebind(intent);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        instance = this;
        listenerConnected = true;

        if (this.preferences == null) {
            this.preferences = MiBandageApp.getPreferences(this);
        }
        if (this.intentServiceConnector == null) {
            this.intentServiceConnector = new IntentServiceConnector(instance, MiBandIntentService.class.getName());
        }
    }

    @Override
    public void onListenerDisconnected() {
        // The static instance and flag are cleared before the rebind request, so the disconnected
        // listener is no longer exposed or treated as connected.
        instance = null;
        listenerConnected = false;
        super.onListenerDisconnected();
        rebindNotificationListener(this.getApplicationContext());
    }
}
