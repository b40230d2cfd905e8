package unnamed;

/**
 * Interface which has to be implemented by any implementation which exposes its {@link StateRegistry}.
 */
public interface StateRegistryOwner extends LifecycleProvider {

	/**
	 * Returns the {@link StateRegistry} owned by the class which implements this interface.
	 */
	StateRegistry getSavedStateRegistry();
}
