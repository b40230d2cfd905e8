package unnamed;

import java.io.Closeable;

/**
 * Scope that makes a span current in the context until it is closed,
 * optionally ending the span on close.
 */
public final class ContextScope implements Closeable {

    public final AbstractSpan span;
    public final boolean finishOnClose;
    public final ContextKeys attachedContext;

    public ContextScope(AbstractSpan span, boolean finishOnClose, AccessMarker marker) {
        this.span = span;
        this.finishOnClose = finishOnClose;
        ContextKeys current = ContextKeys.current();
        ContextKeys.Key key = SpanContextKeys.SPAN_CONTEXT_KEY;
        Checks.checkNotNull(current, "context");

        // Build a child context that holds the span under its key.
        KeyValueTrie.Node root = current.entries.root;
        // An empty context gets a single-leaf trie. Otherwise put returns a new root, so the
        // current context's entries are not changed.
        KeyValueTrie entries = root == null
                ? new KeyValueTrie<>(new KeyValueTrie.Leaf(key, span))
                : new KeyValueTrie<>(root.put(key, span, key.hashCode(), 0));
        ContextKeys newContext = new ContextKeys(current, entries);

        ContextKeys previous = ContextKeys.StorageHolder.storage.attach(newContext);
        // Null from attach is mapped to ROOT so close always has a context to restore.
        attachedContext = previous != null ? previous : ContextKeys.ROOT;
    }

    @Override
    public void close() {
        ContextKeys.current().detach(attachedContext);
        if (finishOnClose) {
            // The span ends only after the previous context has been restored.
            span.end(SamplingConfig.DEFAULT);
        }
    }
}
