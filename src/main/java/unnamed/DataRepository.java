/*
 * Process-wide holder of a lazily built ServiceGraph. init must run with a Context before
 * getInstance, which otherwise throws IllegalStateException; getInstance takes the repository from
 * the graph's jobCreator provider. Building a repository stores its collaborators and queues an
 * InitTask on the background executor.
 */
package unnamed;

import android.content.Context;

import java.util.Objects;

public class DataRepository implements RepositoryContract {
    public static volatile BaseComponent component;
    public final ClockSource networkClient;
    public final BatchUploader settingsStore;
    public final ClockSource secondaryStore;
    public final NetworkClient task;

    public static void init(Context context) {
        // Double-checked locking on the volatile field builds the graph once; later init calls,
        // even with another Context, are ignored.
        if (component == null) {
            synchronized (DataRepository.class) {
                if (component == null) {
                    component = new ServiceGraph(Objects.requireNonNull(context), null);
                }
            }
        }
    }

    public static DataRepository getInstance() {
        if (component != null) {
            return ((ServiceGraph) component).jobCreator.get();
        }
        throw new IllegalStateException("Not initialized!");
    }

    public DataRepository(ClockSource networkClient, ClockSource secondaryStore, NetworkClient task, BatchUploader settingsStore, Dependencies dependencies) {
        this.networkClient = networkClient;
        this.secondaryStore = secondaryStore;
        this.task = task;
        this.settingsStore = settingsStore;
        // The InitTask runs asynchronously, so the constructor returns before that setup finishes.
        dependencies.backgroundExecutor.execute(new InitTask(dependencies));
    }
}
