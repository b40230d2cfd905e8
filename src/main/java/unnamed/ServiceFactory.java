/*
 * Builds a new ContextService on each get() call from fresh values pulled from three providers: a
 * context, a string and an integer, in that order.
 */
package unnamed;

import android.content.Context;

public final class ServiceFactory implements Provider {

	public final Provider<Context> contextProvider;
	public final Provider<String> nameProvider;
	public final Provider<Integer> intProvider;

	public ServiceFactory(Provider<Context> contextProvider, Provider<String> nameProvider, Provider<Integer> intProvider) {
		this.contextProvider = contextProvider;
		this.nameProvider = nameProvider;
		this.intProvider = intProvider;
	}

	@Override
	public Object get() {
		return new ContextService(contextProvider.get(), nameProvider.get(), intProvider.get());
	}
}
