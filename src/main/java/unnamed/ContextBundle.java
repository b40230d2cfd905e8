/*
 * Value type holding a context, a name and two clocks. AutoValue generates the implementing
 * subclass, with equality and hashing over all four values.
 */
package unnamed;

import android.content.Context;

import com.google.android.datatransport.runtime.time.Clock;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class ContextBundle {
    public abstract Context getContext();
    public abstract String getName();
    public abstract Clock getPrimaryValue();
    public abstract Clock getSecondaryValue();
}
