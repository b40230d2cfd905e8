/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth of the firebase-auth SDK, which no registry
 * serves. Only the members the app calls: getInstance(), getCurrentUser() and
 * signInAnonymously().
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Anonymous sign-in of the default Firebase app: an account is created at the identity service
 * with the app's API key, and its user id becomes the current user for this process.
 */
public class FirebaseAuth {

    private static final String SIGN_UP_URL =
            "https://identitytoolkit.googleapis.com/v1/accounts:signUp?key=";

    private static FirebaseAuth instance;

    private final String apiKey;
    private volatile FirebaseUser currentUser;

    FirebaseAuth(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Throws IllegalStateException while no default FirebaseApp exists, as the SDK does.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth(FirebaseApp.getInstance().getOptions().getApiKey());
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
     * Fails when the identity service cannot be reached or refuses the request.
     */
    public Task<AuthResult> signInAnonymously() {
        return Tasks.call(Executors.newSingleThreadExecutor(), new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws Exception {
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(SIGN_UP_URL + apiKey).openConnection();
                try {
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write("{\"returnSecureToken\":true}".getBytes(StandardCharsets.UTF_8));
                    out.close();
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Anonymous sign-in answered HTTP " + code);
                    }
                    InputStream in = connection.getInputStream();
                    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    JSONObject reply = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
                    in.close();
                    final FirebaseUser user = new FirebaseUser(reply.getString("localId"), true);
                    currentUser = user;
                    return new AuthResult() {
                        @Override
                        public FirebaseUser getUser() {
                            return user;
                        }
                    };
                } finally {
                    connection.disconnect();
                }
            }
        });
    }
}
