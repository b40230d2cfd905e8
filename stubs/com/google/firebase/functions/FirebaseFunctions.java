/*
 * Stand-in for com.google.firebase.functions.FirebaseFunctions of the firebase-functions SDK,
 * which no registry serves. Only the members the app and its tests call: getInstance(),
 * getHttpsCallable(String) and useEmulator(String, int).
 */
package com.google.firebase.functions;

import com.google.firebase.FirebaseApp;

/**
 * Entry point to the project's HTTPS callable functions. A callable is reached at
 * https://REGION-PROJECT.cloudfunctions.net/NAME of the default Firebase app's project, or, after
 * useEmulator, at http://HOST:PORT/PROJECT/REGION/NAME.
 */
public class FirebaseFunctions {

    /**
     * Region the functions are served from.
     */
    public static final String REGION = "us-central1";

    private static FirebaseFunctions instance;

    public final String projectId;
    private String emulatorOrigin;

    FirebaseFunctions(String projectId) {
        this.projectId = projectId;
    }

    /**
     * Throws IllegalStateException while no default FirebaseApp exists, as the SDK does.
     */
    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions(FirebaseApp.getInstance().getOptions().getProjectId());
        }
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    /**
     * Sends the later calls to a functions emulator (or any server speaking the callable
     * protocol) at host:port.
     */
    public void useEmulator(String host, int port) {
        emulatorOrigin = "http://" + host + ":" + port;
    }

    String getUrl(String name) {
        if (emulatorOrigin != null) {
            return emulatorOrigin + "/" + projectId + "/" + REGION + "/" + name;
        }
        return "https://" + REGION + "-" + projectId + ".cloudfunctions.net/" + name;
    }
}
