/*
 * Builds a new HistoryStore on every get call from the injected context, config store and logger
 * providers, resolving each provider at call time rather than at construction.
 */
package unnamed;

import android.content.Context;

public final class HistoryStoreFactory implements Provider {
    public final Provider<Context> contextProvider;
    public final Provider<ConfigStore> configProvider;
    public final Provider<LoggerStore> loggerProvider;
    public final Provider<ClockSource> clockProvider;

    public HistoryStoreFactory(Provider<Context> contextProvider, Provider<ConfigStore> configProvider, Provider<LoggerStore> loggerProvider, Provider<ClockSource> clockProvider) {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
        this.loggerProvider = loggerProvider;
        this.clockProvider = clockProvider;
    }

    /**
     * Providers are resolved in a fixed order: context, config, logger, then clock. Every call
     * yields a separate store instance.
     */
    @Override
    public Object get() {
        Context context = contextProvider.get();
        ConfigStore config = configProvider.get();
        LoggerStore logger = loggerProvider.get();
        // The clock is resolved but not passed to the store.
        clockProvider.get();
        return new HistoryStore(context, config, logger);
    }
}
