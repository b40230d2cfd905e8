/*
 * Groups a task, an executor and an atomic running flag, with no logic of its own.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskHolder {
    public AtomicBoolean running;
    public Executor executor;
    public Runnable task;
}
