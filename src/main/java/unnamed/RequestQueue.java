/*
 * Takes in requests and gives each one a back-reference, a place in the active set and an
 * increasing sequence number. It then routes each request to the cache queue, or straight to the
 * network queue when it must not be cached. Both are priority blocking queues that other threads
 * can take from. Responses go out through a handler on the main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue {

    public final AtomicInteger sequenceNumber = new AtomicInteger();
    /**
     * Guarded by synchronizing on the set itself, since HashSet is not thread-safe and add may run
     * on any thread.
     */
    public final Set<Request<?>> activeRequests = new HashSet<Request<?>>();
    public final PriorityBlockingQueue<Request<?>> cacheQueue =
            new PriorityBlockingQueue<Request<?>>();
    public final PriorityBlockingQueue<Request<?>> networkQueue =
            new PriorityBlockingQueue<Request<?>>();

    public final ReminderBackup cache;
    public final Network network;
    public final ResponseDelivery delivery;

    public final NetworkDispatcher[] networkDispatchers;
    public CacheDispatcher cacheDispatcher;

    public final List<RequestFinishedListener> finishedListeners =
            new ArrayList<RequestFinishedListener>();

    public interface RequestFinishedListener<T> {

        public void onRequestFinished(Request<T> request);
    }

    public RequestQueue(ReminderBackup cache, Network network) {
        // Delivery posts to the main thread's looper.
        ResponseDelivery delivery = new HandlerDelivery(new Handler(Looper.getMainLooper()));
        this.cache = cache;
        this.network = network;
        // Four dispatcher slots are allocated here but left empty.
        this.networkDispatchers = new NetworkDispatcher[4];
        this.delivery = delivery;
    }

    public <T> Request<T> add(Request<T> request) {
        request.requestQueue = this;
        synchronized (activeRequests) {
            activeRequests.add(request);
        }

        // incrementAndGet makes the first request 1 and never repeats a number across threads.
        request.sequence = sequenceNumber.incrementAndGet();
        request.addMarker("add-to-queue");

        // If the request is uncacheable, skip the cache queue and go straight to the network.
        if (!request.shouldCache) {
            networkQueue.add(request);
            return request;
        }

        // Insert request into stage-specific queue.
        cacheQueue.add(request);
        return request;
    }

}
