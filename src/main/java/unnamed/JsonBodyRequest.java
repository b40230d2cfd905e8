/*
 * Sends a JSON string as the request body and passes each typed response to a success listener.
 * The constructor hands the method, URL and error listener to vp and keeps the body and the
 * success listener. b reads the listener while holding lock2, then calls its a method outside the
 * lock, and only if the listener is non-null. d returns the body as UTF-8 bytes, or null for a
 * null body, h delegates to d, and e reports "application/json; charset=utf-8".
 */
package unnamed;

import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * A canned request for sending JSON in the request body
 */
public abstract class JsonBodyRequest<T> extends vp<T> {
    public static final String CONTENT_TYPE = String.format("application/json; charset=%s",
            "utf-8");

    public final String body;

    public xp.b<T> listener2;

    public final Object lock2 = new Object();

    public JsonBodyRequest(int method,
                           String url,
                           String requestBody,
                           xp.b<T> listener,
                           xp.a errorListener) {
        super(method, url, errorListener);
        listener2 = listener;
        body = requestBody;
    }

    @Override
    public void b(T response) {
        xp.b<T> listener;
        synchronized (lock2) {
            listener = listener2;
        }
        if (listener != null) {
            listener.a(response);
        }
    }

    @Override
    public byte[] d() {
        try {
            return body == null ? null : body.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            Log.wtf("Volley", zp.a("Unsupported Encoding while trying to get the bytes of %s using %s",
                    body, "utf-8"));
            return null;
        }
    }

    @Override
    public String e() {
        return CONTENT_TYPE;
    }

    @Override
    @Deprecated
    public byte[] h() {
        return d();
    }
}
