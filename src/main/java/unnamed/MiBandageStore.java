package unnamed;

/**
 * Declares nothing of its own; implementers need only SelectionListener's methods.
 */
public interface MiBandageStore extends SelectionListener {
}
