/*
 * Wraps the executor's default thread factory so each thread it makes is renamed to a fixed prefix
 * followed by a running number.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class BillingThreadFactory implements ThreadFactory {
    public final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    public final AtomicInteger threadCount = new AtomicInteger(1);

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = BillingThreadFactory.this.defaultFactory.newThread(runnable);
        // getAndIncrement hands out each number once even under concurrent calls, so the first
        // thread gets suffix 1 and the next 2.
        int count = BillingThreadFactory.this.threadCount.getAndIncrement();
        StringBuilder sb = new StringBuilder(30);
        sb.append("PlayBillingLibrary-");
        sb.append(count);
        thread.setName(sb.toString());
        return thread;
    }
}
