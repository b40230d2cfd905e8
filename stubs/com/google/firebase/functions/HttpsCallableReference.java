/*
 * Stand-in for com.google.firebase.functions.HttpsCallableReference of the firebase-functions
 * SDK, which no registry serves. Only the member the app calls: call(Object).
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One callable function. A call posts {"data": DATA} as JSON and completes with the "result" of
 * the reply; a network failure, an HTTP error or an "error" reply fails the task.
 */
public class HttpsCallableReference {

    private static final Executor executor = Executors.newCachedThreadPool();

    private final FirebaseFunctions functions;
    private final String name;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    public Task<HttpsCallableResult> call(final Object data) {
        return Tasks.call(executor, new Callable<HttpsCallableResult>() {
            @Override
            public HttpsCallableResult call() throws Exception {
                JSONObject body = new JSONObject();
                body.put("data", data == null ? JSONObject.NULL : JSONObject.wrap(data));
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(functions.getUrl(name)).openConnection();
                try {
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(60000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // Only the content type is set here, whereas the SDK also sends the signed-in
                    // user's ID token as an Authorization header; this stub never sends it.
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        // An HTTP error, like an "error" reply below, fails the task with an
                        // IOException in this stub, whereas the SDK fails it with a
                        // FirebaseFunctionsException that carries an error code.
                        throw new IOException("Callable " + name + " answered HTTP " + code);
                    }
                    JSONObject reply = new JSONObject(read(connection.getInputStream()));
                    if (reply.has("error")) {
                        throw new IOException("Callable " + name + " failed: " + reply.get("error"));
                    }
                    return new HttpsCallableResult(decode(reply.opt("result")));
                } finally {
                    connection.disconnect();
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * JSON objects become maps and arrays become lists, as the SDK hands them to the caller.
     */
    private static Object decode(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, decode(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(decode(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
