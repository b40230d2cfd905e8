/*
 * Lets an implementer supply the ViewModelProvider.Factory that is used by default.
 */
package unnamed;

import androidx.lifecycle.ViewModelProvider;

public interface DefaultViewModelFactoryOwner
{
    ViewModelProvider.Factory getDefaultViewModelProviderFactory();
}
