package unnamed;

/**
 * Something which has a lifecycle.
 */
public interface LifecycleProvider {

    /**
     * Returns the lifecycle of this object, as an nf.
     */
    public nf getLifecycle();
}
