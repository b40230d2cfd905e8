/*
 * AutoValue type pairing an account response with a timestamp and a status.
 */
package unnamed;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class SyncRecord {

	public abstract NetworkResponse account();

	public abstract long timestamp();

	public abstract Status status();
}
