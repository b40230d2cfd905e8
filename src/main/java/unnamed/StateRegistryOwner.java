package unnamed;

import androidx.savedstate.SavedStateRegistry;

/**
 * Interface which has to be implemented by any implementation which exposes its {@link SavedStateRegistry}.
 */
public interface StateRegistryOwner extends LifecycleProvider {

	/**
	 * Returns the {@link SavedStateRegistry} owned by the class which implements this interface.
	 */
	SavedStateRegistry getSavedStateRegistry();
}
