package unnamed;

import io.grpc.Context;
import io.opencensus.trace.Span;

import java.util.logging.Logger;

/**
 * Span context keys.
 */
public final class SpanContextKeys {

    /**
     * A {@link Context.Key} for the {@link Span} in the context.
     */
    public static final Context.Key<Span> SPAN_CONTEXT_KEY;

    static {
        // The key is created once in the static initializer, so every user shares the same key
        // instance.
        SPAN_CONTEXT_KEY = Context.key("opencensus-trace-span-key");
    }
}
