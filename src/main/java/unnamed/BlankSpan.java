/*
 * A span whose mutators record nothing: each one only rejects null arguments through
 * Checks.checkNotNull and then returns, so one shared INSTANCE can stand in wherever a span object
 * is needed but nothing should be kept.
 */
package unnamed;

import java.util.Map;

public final class BlankSpan extends AbstractSpan {

    public static final BlankSpan INSTANCE = new BlankSpan();

    public BlankSpan() {
        // Passes SpanDefaults.DEFAULT_OPTIONS and a null second argument to the parent; this class
        // adds no fields of its own.
        super(SpanDefaults.DEFAULT_OPTIONS, null);
    }

    @Override
    public void addMessageEvent(MessageEvent messageEvent) {
        Checks.checkNotNull(messageEvent, "messageEvent");
    }

    /**
     * Unlike the other mutators, this one makes no null check, so a null link is accepted without
     * error.
     */
    @Deprecated
    @Override
    public void addLink(SpanLink link) {
    }

    @Override
    public void setOptions(SamplingConfig options) {
        Checks.checkNotNull(options, "options");
    }

    @Override
    public void putAttribute(String key, NamedDescriptor value) {
        Checks.checkNotNull(key, "key");
        Checks.checkNotNull(value, "value");
    }

    @Override
    public void addAttributes(Map<String, NamedDescriptor> attributes) {
        Checks.checkNotNull(attributes, "attributes");
    }

    public void addEvent(String description, Map<String, NamedDescriptor> attributes) {
        Checks.checkNotNull(description, "description");
        Checks.checkNotNull(attributes, "attributes");
    }

    @Override
    public String toString() {
        return "BlankSpan";
    }
}
