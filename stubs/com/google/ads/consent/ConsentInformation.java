/*
 * Stand-in for com.google.ads.consent.ConsentInformation of Google's ads consent library, which
 * no registry serves. Only the members the app calls: getInstance(Context),
 * requestConsentInfoUpdate(String[], ConsentInfoUpdateListener) and setConsentStatus(ConsentStatus).
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * The consent status kept on the device. The library asks Google's ad server whether the user is
 * in the EEA; that server is not rebuilt, so every user counts as one and the update answers the
 * status stored here.
 */
public class ConsentInformation {

    private static ConsentInformation instance;
    private final SharedPreferences store;

    private ConsentInformation(Context context) {
        store = context.getApplicationContext()
                .getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation(context);
        }
        return instance;
    }

    /**
     * Answers the stored status on the main thread, as the library answers after its request.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus status = getConsentStatus();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(status);
            }
        });
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        store.edit().putString("consent_status", consentStatus.name()).apply();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(store.getString("consent_status", ConsentStatus.UNKNOWN.name()));
    }
}
