/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth of the firebase-auth SDK, which no registry
 * serves. Only the members the app calls: getInstance(), getCurrentUser() and
 * signInAnonymously().
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Anonymous sign-in, a plain stand-in for the sign-in service (not rebuilt): each sign-in makes a
 * new anonymous user with a random id, the current user for this process.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private volatile FirebaseUser currentUser;

    /**
     * Throws IllegalStateException while no default FirebaseApp exists, as the SDK does.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            FirebaseApp.getInstance();
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * Null until a sign-in has succeeded.
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Completes at once with a new anonymous user.
     */
    public Task<AuthResult> signInAnonymously() {
        final FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString(), true);
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }
}
