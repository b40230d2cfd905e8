/*
 * Abstract marker base with one shared empty instance, EMPTY, and an empty nested Tag interface.
 */
package unnamed;

public abstract class Placeholder {
    public static final Placeholder EMPTY = new Placeholder() {
    };

    public interface Tag {
    }
}
