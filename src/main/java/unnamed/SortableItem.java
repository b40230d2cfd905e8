/*
 * Abstract base for items comparable with other SortableItems; subclasses supply compareTo.
 */
package unnamed;

public abstract class SortableItem implements Comparable<SortableItem> {
}
