/*
 * Stand-in for com.google.firebase.auth.FirebaseUser of the firebase-auth SDK, which no registry
 * serves. The app only compares FirebaseAuth.getCurrentUser() with null.
 */
package com.google.firebase.auth;

/**
 * A signed-in user of the project.
 */
public class FirebaseUser {

    private final String uid;
    private final boolean anonymous;

    FirebaseUser(String uid, boolean anonymous) {
        this.uid = uid;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return anonymous;
    }
}
