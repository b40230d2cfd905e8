/*
 * Declares a marker type whose EMPTY constant is a shared, member-less instance.
 */
package unnamed;

public interface EmptyMarker {
    EmptyMarker EMPTY = new EmptyMarker() {};
}
