package unnamed;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import hu.selronia.mibandage.MiBandageApp;

/**
 * Crash report context for the band commands: records which band model a failing command was sent
 * to, before the failure itself is logged.
 */
public final class AlarmScheduler {

    private AlarmScheduler() {
    }

    /**
     * Sets the model as the "device_name" key of the next crash reports, the key MiBandageApp sets
     * when Crashlytics starts.
     */
    public static void logDeviceModel(DeviceModel deviceModel) {
        FirebaseCrashlytics crashlytics = MiBandageApp.getFirebaseCrashlytics2();
        if (crashlytics != null && deviceModel != null) {
            crashlytics.setCustomKey("device_name", deviceModel.name());
        }
    }
}
