/*
 * Abstract base for a queued network request. It holds the method, URL, retry policy, cache entry
 * and a listener that groups requests sharing a cache key. Subclasses supply parsing and delivery,
 * and compareTo orders requests by an externally set sequence number. finish takes the request out
 * of its queue's active set, notifies the queue's finished listeners and, when marker logging is
 * on, records the tag on the main thread. handleCacheResponse either releases the requests waiting
 * on the same cache key with one unexpired cached response, or hands this request to the
 * listener's dispatchNext.
 */
package unnamed;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Base class for all network requests.
 */
public abstract class Request<T> implements Comparable {

    public final int method;
    public final String url;
    /**
     * Hash of the URL's host only, so URLs on one host share it. It is 0 when the URL is empty or
     * has no host.
     */
    public final int urlHash;

    public BackoffPolicy retryPolicy;

    public ReminderBackup.BackupRecord cacheEntry;

    public Callbacks.SuccessListener errorListener;

    public boolean shouldCache;

    public boolean canceled;

    public Listener listener;

    public RequestQueue requestQueue;

    /**
     * compareTo and toString read this. compareTo unboxes it, so it must be set on both requests
     * before they are compared.
     */
    public Integer sequence;

    /**
     * Null when marker logging is off. Every use is behind a check of ENABLED.
     */
    public final VolleyLog.MarkerLog marker = VolleyLog.MarkerLog.ENABLED ? new VolleyLog.MarkerLog() : null;

    /**
     * Guards reads of listener, which are copied under this lock and then used outside it.
     */
    public final Object lock = new Object();

    public abstract void deliverResponse(T response);

    public abstract Callbacks<T> parseNetworkResponse(HttpResponseSnapshot response);

    @Deprecated
    public byte[] getPostBody() {
        return null;
    }

    public enum Priority {

        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    /**
     * Request preparation
     */
    public Request(int method, String url, Callbacks.SuccessListener errorListener) {
        this.shouldCache = true;
        this.cacheEntry = null;
        this.canceled = false;
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
        this.retryPolicy = new BackoffPolicy();
        // A URL with host h gives h.hashCode(). An empty URL, an unparsable one or one with no
        // host keeps 0.
        int uriHash = 0;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String host = uri.getHost();
                if (host != null) {
                    uriHash = host.hashCode();
                }
            }
        }
        this.urlHash = uriHash;
    }

    /**
     * add request mark to the log
     *
     * @param tag to identify the request
     */
    public void addMarker(String tag) {
        if (VolleyLog.MarkerLog.ENABLED) {
            this.marker.add(tag, Thread.currentThread().getId());
        }
    }

    /**
     * The queue's two collections are each locked while they are used, so other threads see a
     * consistent set. This covers removal of the request and the listener calls.
     */
    public void finish(final String tag) {
        if (this.requestQueue != null) {
            synchronized (this.requestQueue.activeRequests) {
                this.requestQueue.activeRequests.remove(this);
            }
            synchronized (this.requestQueue.finishedListeners) {
                for (RequestQueue.RequestFinishedListener listener : this.requestQueue.finishedListeners) {
                    listener.onRequestFinished(this);
                }
            }
        }
        if (VolleyLog.MarkerLog.ENABLED) {
            final long threadId = Thread.currentThread().getId();
            // Off the main thread, the marker work is posted to the main looper and the method
            // returns at once. Marker writes and finish therefore always run on the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        marker.add(tag, threadId);
                        marker.finish(Request.this.toString());
                    }
                });
                return;
            }
            this.marker.add(tag, threadId);
            this.marker.finish(toString());
        }
    }

    @Override
    public int compareTo(Object other) {
        Request<T> rightRequest = (Request<T>) other;
        Objects.requireNonNull(rightRequest);
        // Lower sequence sorts first. For example, 3 compared with 5 gives -2.
        return sequence.intValue() - rightRequest.sequence.intValue();
    }

    public byte[] getBody() {
        return null;
    }

    public String getBodyContentType() {
        return LayoutUtils.concat("application/x-www-form-urlencoded; charset=", "UTF-8");
    }

    public String getCacheKey() {
        String url = this.url;
        int method = this.method;
        // Methods 0 and -1 use the bare URL as the key. Any other method is prefixed, so method 1
        // with URL u gives "1-u".
        if (method == 0 || method == -1) {
            return url;
        }
        return Integer.toString(method) + '-' + url;
    }

    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    public boolean isCanceled() {
        synchronized (this.lock) {
        }
        return false;
    }

    /**
     * Passes this request on to the listener, if any.
     */
    public void cancel() {
        Listener listener2;
        synchronized (this.lock) {
            listener2 = this.listener;
        }
        // The call goes to the copied reference, outside the lock.
        if (listener2 != null) {
            ((CacheDispatcher.CollapseListener) listener2).dispatchNext(this);
        }
    }

    /**
     * Notify end of cache processing
     * @param response of the cache
     */
    public void handleCacheResponse(Callbacks<?> response) {
        Listener listener2;
        synchronized (this.lock) {
            listener2 = this.listener;
        }
        if (listener2 != null) {
            CacheDispatcher.CollapseListener collapseListener = (CacheDispatcher.CollapseListener) listener2;
            ReminderBackup.BackupRecord cacheEntry = response.cacheEntry;
            boolean isHit = false;
            if (cacheEntry != null) {
                // An entry whose endTime is already past sets the flag and falls through to
                // dispatchNext. Only an unexpired entry releases the waiting requests.
                if (cacheEntry.endTime < System.currentTimeMillis()) {
                    isHit = true;
                }
                if (!isHit) {
                    String cacheKey = getCacheKey();
                    List<Request<?>> pending;
                    // The removal happens under the listener's monitor, so only one caller gets a
                    // given waiting list.
                    synchronized (collapseListener) {
                        pending = collapseListener.waiting.remove(cacheKey);
                    }
                    if (pending != null) {
                        if (VolleyLog.DEBUG) {
                            VolleyLog.debug("Releasing %d waiting requests for cacheKey=%s.", pending.size(), cacheKey);
                        }
                        // Every waiting request gets this same response through the queue's
                        // delivery. This request itself then returns without calling dispatchNext.
                        for (Request<?> waiting : pending) {
                            ((HandlerDelivery) collapseListener.queue.delivery).postResponse(waiting, response, null);
                        }
                        return;
                    }
                    return;
                }
            }
            collapseListener.dispatchNext(this);
        }
    }

    @Override
    public String toString() {
        // Shows the host hash in hex, so a urlHash of 255 gives "0xff". The priority shown is
        // always NORMAL.
        String trafficTag = LayoutUtils.newBuilder("0x").append(Integer.toHexString(this.urlHash)).toString();
        isCanceled();
        return "[ ] " + this.url + " " + trafficTag + " " + Priority.NORMAL + " " + this.sequence;
    }

    public interface Listener {
    }
}
