/*
 * Keeps band session state in one shared object reached through MiBandageApp.instance.deviceState,
 * and every static accessor dereferences that path, so none may run before it is set. The fields
 * are volatile, so a value written on one thread, such as a connection change, is seen by a later
 * read on another thread.
 */
package unnamed;

import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import hu.selronia.mibandage.MiBandageApp;

public class MiBandSessionState {
    public volatile DeviceModel bondedDevice;
    public volatile boolean connected;
    public volatile long lastSyncTime;
    public volatile long lastNotifyTime;

    public static long getLastNotifyTime() {
        return MiBandageApp.instance.deviceState.lastNotifyTime;
    }

    public static long getLastSyncTime() {
        return MiBandageApp.instance.deviceState.lastSyncTime;
    }

    /**
     * Returns the cached model and reads the preference "pref_mi_band_bonded_device_name" only
     * while the field is null; if the conversion still yields null, every later call reads the
     * preference again.
     */
    public static DeviceModel getBondedDevice(SharedPreferences settings) {
        if (MiBandageApp.instance.deviceState.bondedDevice == null) {
            MiBandageApp.instance.deviceState.bondedDevice = DeviceModel.fromName(settings.getString("pref_mi_band_bonded_device_name", null));
        }
        return MiBandageApp.instance.deviceState.bondedDevice;
    }

    public static boolean isConnected() {
        return MiBandageApp.instance.deviceState.connected;
    }

    public static void setLastNotifyTime(long lastNotifyTime) {
        MiBandageApp.instance.deviceState.lastNotifyTime = (lastNotifyTime);
    }

    public static void setLastSyncTime(long lastSyncTime) {
        MiBandageApp.instance.deviceState.lastSyncTime = (lastSyncTime);
    }

    public static void setConnected(boolean connected) {
        MiBandageApp.instance.deviceState.connected = (connected);
    }

    /**
     * The field is replaced even when the name maps to null. Each device_name tag is written only
     * for a non-null model, and only by a client that is present.
     */
    public static void setBondedDevice(String name) {
        DeviceModel device = DeviceModel.fromName(name);
        MiBandageApp.instance.deviceState.bondedDevice = device;
        FirebaseAnalytics firebaseAnalytics = MiBandageApp.getFirebaseAnalytics();
        if (firebaseAnalytics != null && device != null) {
            firebaseAnalytics.setUserProperty("device_name", device.name());
        }
        FirebaseCrashlytics crashlytics = MiBandageApp.getFirebaseCrashlytics2();
        if (crashlytics != null && device != null) {
            crashlytics.setCustomKey("device_name", device.name());
        }
    }
}
