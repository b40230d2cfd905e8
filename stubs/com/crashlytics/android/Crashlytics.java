/*
 * Stand-in for com.crashlytics.android.Crashlytics of the Fabric Crashlytics SDK, which no
 * registry serves. Only the members the app calls: log(int, String, String) and
 * logException(Throwable). Both forward to the served FirebaseCrashlytics.
 */
package com.crashlytics.android;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Static crash-report log. Messages also go to Logcat; reports are dropped while no FirebaseApp
 * exists in the process.
 */
public final class Crashlytics {

    private Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
        try {
            FirebaseCrashlytics.getInstance().log(tag + ": " + msg);
        } catch (RuntimeException e) {
            Log.w("Crashlytics", "not reported: " + e);
        }
    }

    public static void logException(Throwable throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (RuntimeException e) {
            Log.w("Crashlytics", "not reported: " + e);
        }
    }
}
