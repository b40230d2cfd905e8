/*
 * Creates instances by calling a reflected method with a null receiver, passing the class and the
 * stored int, after assertInstantiable has checked the class.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectiveInvoker extends UnsafeAllocator {

    public final Method method;
    public final int value;

    public ReflectiveInvoker(Method method, int value) {
        this.method = method;
        this.value = value;
    }

    @Override
    public <T> T newInstance(Class<T> c) throws IllegalAccessException, InvocationTargetException {
		assertInstantiable(c);

		// A null receiver requires a static method; any exception it throws arrives wrapped in
		// InvocationTargetException.
		return (T) method.invoke(null, c, value);
    }
}
