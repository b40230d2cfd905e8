/*
 * Abstract hook for creating instances of a class, with a static check that rejects types that
 * cannot be instantiated.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

public abstract class UnsafeAllocator {

  public abstract <T> T newInstance(Class<T> c) throws IllegalAccessException, InvocationTargetException;

  public static void assertInstantiable(Class<?> c) {
    int modifiers = c.getModifiers();
    // Interfaces also carry the abstract modifier, so they are tested first and get the interface
    // message rather than the abstract-class one.
    if(Modifier.isInterface(modifiers)) {
      throw new UnsupportedOperationException(LayoutUtils.newBuilder("Interface can't be instantiated! Interface name: ")
          .append(c.getName()).toString());
    } else {
      if(Modifier.isAbstract(modifiers)) {
        throw new UnsupportedOperationException(LayoutUtils.newBuilder("Abstract class can't be instantiated! Class name: ")
            .append(c.getName()).toString());
      }
    }
  }
}
