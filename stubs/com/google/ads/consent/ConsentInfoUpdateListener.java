/*
 * Stand-in for com.google.ads.consent.ConsentInfoUpdateListener of Google's ads consent library,
 * which no registry serves.
 */
package com.google.ads.consent;

/**
 * Answer to ConsentInformation.requestConsentInfoUpdate.
 */
public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
