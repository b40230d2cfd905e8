/*
 * Runnable that looks up the backend named by a JobInfo and lets it decorate the JobRequest. It
 * then passes a PersistEventTask to the scheduler's uploader and reports the result through the
 * callback: null on success, or the exception on failure.
 */
package unnamed;

public final class EventScheduleTask implements Runnable {

    public final JobScheduler2    scheduler;
    public final JobInfo          event;
    public final ScheduleCallback callback;
    public final JobRequest       options;

    public EventScheduleTask(
            JobScheduler2    scheduler,
            JobInfo          event,
            ScheduleCallback callback,
            JobRequest       options)
    {
        this.scheduler = scheduler;
        this.event     = event;
        this.callback  = callback;
        this.options   = options;
    }

    @Override
    public void run() {
        try {
            Backend backend = scheduler.backendRegistry.get(event.getBackendName());
            // An unknown backend name is not thrown. It is logged and passed to the callback as an
            // IllegalArgumentException, and nothing is persisted.
            if (backend == null) {
                String message = String.format("Transport backend '%s' is not registered", event.getBackendName());
                JobScheduler2.LOGGER.warning(message);
                callback.onSchedule(new IllegalArgumentException(message));
            } else {
                JobRequest decorated = backend.decorate(options);
                // onSchedule(null) runs only after runTask returns. An exception from decorate or
                // runTask skips it and goes to the catch.
                scheduler.uploader.runTask(new PersistEventTask(scheduler, event, decorated));
                callback.onSchedule(null);
            }
        } catch (Exception e) {
            // An exception thrown by the callback inside the try also ends up here, so the
            // callback is then called a second time.
            JobScheduler2.LOGGER.warning(StringUtil.newBuilder("Error scheduling event ").append(e.getMessage()).toString());
            callback.onSchedule(e);
        }
    }
}
