package unnamed;

/**
 * Implemented by types that can supply a default ViewModelFactory2.
 */
public interface DefaultViewModelFactoryOwner
{
    ViewModelFactory2 getDefaultViewModelProviderFactory();
}
