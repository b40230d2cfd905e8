/*
 * Turns its argument, cast to Throwable, into a SynchronizationException about a timed-out
 * database open, with that Throwable as the cause; apply never returns normally.
 */
package unnamed;

import com.google.android.datatransport.runtime.synchronization.SynchronizationException;

/** Throws SynchronizationException. */
public final class SynchronizationExceptionMapper
    implements DatabaseHelper.Function {
  public static final SynchronizationExceptionMapper INSTANCE = new SynchronizationExceptionMapper();

  @Override
  public Object apply(Object o) {
    Throwable ex = (Throwable) o;
    Encoding encoding = DatabaseHelper.DEFAULT_ENCODING;
    throw new SynchronizationException("Timed out while trying to open db.", ex);
  }
}
