/*
 * Abstract dispatcher that receives span defaults and a factory of type C, along with a Callback
 * typed on C.
 */
package unnamed;

import io.opencensus.trace.SpanContext;

public abstract class Dispatcher {
  /** Callback passed to {@link #dispatch}. */
  public abstract static class Callback<C> {}

  public abstract <C> void dispatch(
      SpanContext spanDefaults,
      C factory,
      Callback<C> callback);
}
