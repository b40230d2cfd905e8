package unnamed;

import java.util.logging.Logger;

/**
 * Span context keys.
 */
public final class SpanContextKeys {

    /**
     * A {@link ContextKeys.ContextKey} for the {@link AbstractSpan} in the context.
     */
    public static final ContextKeys.ContextKey<AbstractSpan> SPAN_CONTEXT_KEY;

    static {
        Logger contextLogger = ContextKeys.logger;
        // The key is created once in the static initializer, so every user shares the same key
        // instance.
        SPAN_CONTEXT_KEY = new ContextKeys.ContextKey<>("opencensus-trace-span-key");
    }
}
