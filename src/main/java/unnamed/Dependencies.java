/*
 * Groups a background Executor, a ConfigStore, and the Clock and TaskRunner held as scheduler and
 * clock into one holder whose final fields are set once in the constructor.
 */
package unnamed;

import java.util.concurrent.Executor;

public class Dependencies {

    public final Executor backgroundExecutor;
    public final ConfigStore store;
    public final Clock scheduler;
    public final TaskRunner clock;

    public Dependencies(Executor backgroundExecutor, ConfigStore store, Clock scheduler, TaskRunner clock) {
        this.backgroundExecutor = backgroundExecutor;
        this.store = store;
        this.scheduler = scheduler;
        this.clock = clock;
    }
}
