/*
 * Stand-in for com.google.firebase.auth.AuthResult of the firebase-auth SDK, which no registry
 * serves. The app uses it only as the result type of FirebaseAuth.signInAnonymously().
 */
package com.google.firebase.auth;

/**
 * Result of a successful sign-in.
 */
public interface AuthResult {

    FirebaseUser getUser();
}
