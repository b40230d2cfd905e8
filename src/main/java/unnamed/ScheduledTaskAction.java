/*
 * Task that stores a status with its response in the dispatcher's routeDatabase and then schedules
 * that status on the dispatcher's connectionPool with argument 1.
 */
package unnamed;

public final class ScheduledTaskAction implements Task2<Object> {
    public final ExecutorCallDispatcher scheduler;
    public final Status jobInfo;
    public final NetworkResponse jobRequest;

    public ScheduledTaskAction(ExecutorCallDispatcher scheduler, Status jobInfo, NetworkResponse jobRequest) {
        this.scheduler = scheduler;
        this.jobInfo = jobInfo;
        this.jobRequest = jobRequest;
    }

    @Override
    public Object call() {
        ExecutorCallDispatcher dispatcher = this.scheduler;
        Status info = this.jobInfo;
        NetworkResponse request = this.jobRequest;
        dispatcher.routeDatabase.store(info, request);
        dispatcher.connectionPool.schedule(info, 1);
        // The result is always null; only the effects on the dispatcher matter.
        return null;
    }
}
