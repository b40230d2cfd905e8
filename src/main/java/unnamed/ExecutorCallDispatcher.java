/*
 * Hands off each enqueued event without running it on the caller's thread. It wraps the dispatcher
 * itself, the event, the subscriber and the response type in an EventScheduleTask and passes that
 * task to the executor, which chooses the thread. The five constructor arguments are stored
 * unchanged and stay reachable through the dispatcher reference given to each task.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Implementation of {@link CallDispatcher} that runs each call on a given
 * {@link Executor}.
 */
public class ExecutorCallDispatcher implements CallDispatcher {
    /**
     * The logger is named after DataRepository, not after this class.
     */
    public static final Logger LOGGER = Logger.getLogger(DataRepository.class.getName());
    public final Executor executor;
    public final ValueLookup client;
    public final Clock connectionPool;
    public final EventStore2 routeDatabase;
    public final Uploader networkState;

    public ExecutorCallDispatcher(Executor executor, ValueLookup client, Clock connectionPool,
                                  EventStore2 routeDatabase, Uploader networkState) {
        this.executor = executor;
        this.client = client;
        this.connectionPool = connectionPool;
        this.routeDatabase = routeDatabase;
        this.networkState = networkState;
    }

    @Override
    public void enqueue(Status event, NetworkResponse eventType, ScheduleCallback subscriber) {
        // The task takes the subscriber before eventType, which is the reverse of this method's
        // parameter order.
        executor.execute(new EventScheduleTask(this, event, subscriber, eventType));
    }

}
