/*
 * Resets the retry state of the scheduler that owns the held task: the retry counter goes back to
 * zero and the scheduler's scheduled-task reference is cleared before the reset action is
 * dispatched.
 */
package unnamed;

public final class ResetTaskRunnable implements Runnable {
    public final RetryScheduler.ScheduledTask holder;

    public ResetTaskRunnable(RetryScheduler.ScheduledTask holder) {
        this.holder = holder;
    }

    public final void run() {
        RetryScheduler scheduler = this.holder.scheduler;
        scheduler.retryCount = 0;
        scheduler.scheduledTask = null;
        RetryScheduler.ScheduledTask endRef = null;
        endRef.execute(this.holder, Actions.RESET);
    }
}
