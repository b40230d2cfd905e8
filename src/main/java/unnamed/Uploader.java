package unnamed;

/**
 * Runs tasks and returns each task's result to the caller.
 */
public interface Uploader {

    /**
     * Run task
     * @param task task to run
     * @param <T> the result type of the task
     * @return the task result
     */
    <T> T runTask(Task2<T> task);

    /**
     * A task that produces a result
     * @param <T> type of the result
     */
    interface Task2<T> {
        T call();
    }
}
