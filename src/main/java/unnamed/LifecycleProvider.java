package unnamed;

import androidx.lifecycle.Lifecycle;

/**
 * Something which has a lifecycle.
 */
public interface LifecycleProvider {

    /**
     * Returns the lifecycle of this object, as a Lifecycle.
     */
    public Lifecycle getLifecycle();
}
