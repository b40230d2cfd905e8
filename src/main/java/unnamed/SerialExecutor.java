/*
 * Each submitted task is wrapped and queued. Only the task in active is handed to the wrapped
 * executor. Its wrapper schedules the next task when it ends. Both methods lock the same monitor
 * around tasks and active.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

// Runs submitted tasks one at a time, in submission order, on the wrapped executor.
public class SerialExecutor implements Executor {

    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    public final Executor threadPool;
    public Runnable active;

    public SerialExecutor(Executor threadPool) {
        this.threadPool = threadPool;
    }

    public synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) threadPool.execute(active);
    }

    @Override
    public synchronized void execute(final Runnable task) {
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Running this in finally lets the queue continue even if the task throws.
                    scheduleNext();
                }
            }
        });
        // Only starts the chain when idle; otherwise the running wrapper picks this task up when
        // it finishes.
        if (active == null) scheduleNext();
    }
}
