/*
 * Stand-in for com.google.ads.consent.ConsentFormListener of Google's ads consent library, which
 * no registry serves.
 */
package com.google.ads.consent;

/**
 * Events of a ConsentForm: loaded, opened, closed with the user's choice, or failed.
 */
public abstract class ConsentFormListener {

    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
