/*
 * Stand-in for com.google.ads.consent.ConsentStatus of Google's ads consent library
 * (com.google.android.ads.consent:consent-library), which no registry serves.
 */
package com.google.ads.consent;

/**
 * The user's consent to ads, in the library's declaration order.
 */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
