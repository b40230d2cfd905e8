/*
 * Object graph that builds the event store, uploader and scheduling providers once at construction
 * and keeps each one in a field. Each factory receives providers built before it, so the
 * assignment order follows the dependencies: first context, clock and store, then the uploader,
 * then the scheduler, service and runner, and last the job creator. Four providers are wrapped in
 * CachedProvider: executor, sqliteStore, eventStore and jobCreator. The rest are stored bare.
 */
package unnamed;

import android.content.Context;

import java.util.Objects;
import java.util.concurrent.Executor;

public final class ServiceGraph extends BaseComponent {
    public Provider<Executor> executor;
    public Provider<Context> applicationContext;
    public Provider clock;
    public Provider sqliteStore;
    public Provider schemaManager;
    public Provider<EventStore> eventStore;
    public Provider<UploaderConfig> uploaderFactory;
    public Provider<Uploader> uploader;
    public Provider<ExecutorCallDispatcher> workScheduler;
    public Provider<EventStoreService> eventStoreProvider;
    public Provider<TaskRunner> taskRunner;
    public Provider<JobCreator> jobCreator;

    public ServiceGraph(Context instance, Builder builder) {
        Provider executorModule = ExecutorModule.instance;
        Object sentinel = CachedProvider.sentinel;
        // The executor module is wrapped only if it is not already a CachedProvider, so wrappers
        // never stack; the same check recurs for the store, the event store and the job creator.
        this.executor = !(executorModule instanceof CachedProvider) ? new CachedProvider(executorModule) : executorModule;
        // A null context throws NullPointerException with this message, and by then the executor
        // field is already set.
        Objects.requireNonNull(instance, "instance cannot be null");
        ContextFactory contextFactory = new ContextFactory(instance);
        this.applicationContext = contextFactory;
        TimeModule timeModule = TimeModule.instance;
        UptimeModule uptimeModule = UptimeModule.instance;
        // The clock factory combines the context with the time and uptime modules, and the store
        // factory below reuses it.
        ClockContextFactory clockFactory = (ClockContextFactory) (this.clock = new ClockContextFactory(contextFactory, timeModule, uptimeModule));
        Provider sqliteStoreFactory = new SqliteStoreFactory(contextFactory, clockFactory);
        this.sqliteStore = !(sqliteStoreFactory instanceof CachedProvider) ? new CachedProvider(sqliteStoreFactory) : sqliteStoreFactory;
        Provider<Context> context = this.applicationContext;
        SchemaNameModule schemaNameModule = SchemaNameModule.instance;
        SchemaVersionModule schemaVersionModule = SchemaVersionModule.instance;
        SchemaManagerFactory schemaManagerFactory = (SchemaManagerFactory) (this.schemaManager = new SchemaManagerFactory(context, schemaNameModule, schemaVersionModule));
        StoreConfigModule storeConfigModule = StoreConfigModule.instance;
        EventStoreFactory eventStoreFactory = new EventStoreFactory(timeModule, uptimeModule, storeConfigModule, schemaManagerFactory);
        Provider cachedEventStore;
        if ((Object) eventStoreFactory instanceof CachedProvider) {
            cachedEventStore = eventStoreFactory;
        } else {
            cachedEventStore = new CachedProvider(eventStoreFactory);
        }
        // This one cached event store provider is shared by the uploader, scheduler, service and
        // runner factories, so all of them read through the same wrapper.
        this.eventStore = cachedEventStore;
        UploaderConfigFactory uploaderConfigFactory = (UploaderConfigFactory) (this.uploaderFactory = new UploaderConfigFactory(timeModule));
        Provider<Context> uploaderContext = this.applicationContext;
        UploaderProvider uploaderProvider = new UploaderProvider(uploaderContext, cachedEventStore, uploaderConfigFactory, uptimeModule);
        this.uploader = uploaderProvider;
        Provider<Executor> executorProvider = this.executor;
        Provider sqliteStoreProvider = this.sqliteStore;
        // The event store provider fills two parameters of this factory, and it does the same for
        // the service and runner factories below.
        WorkSchedulerFactory workSchedulerFactory = (WorkSchedulerFactory) (this.workScheduler = new WorkSchedulerFactory(executorProvider, sqliteStoreProvider, uploaderProvider, cachedEventStore, cachedEventStore));
        EventStoreServiceFactory eventStoreServiceFactory = (EventStoreServiceFactory) (this.eventStoreProvider = new EventStoreServiceFactory(uploaderContext, sqliteStoreProvider, cachedEventStore, uploaderProvider, executorProvider, cachedEventStore, timeModule));
        TaskRunnerFactory taskRunnerFactory = (TaskRunnerFactory) (this.taskRunner = new TaskRunnerFactory(executorProvider, cachedEventStore, uploaderProvider, cachedEventStore));
        // This factory takes the three factories built just above, so it has to stay last.
        Provider jobCreatorFactory = new JobCreatorFactory(timeModule, uptimeModule, workSchedulerFactory, eventStoreServiceFactory, taskRunnerFactory);
        this.jobCreator = !(jobCreatorFactory instanceof CachedProvider) ? new CachedProvider(jobCreatorFactory) : jobCreatorFactory;
    }
}
