package unnamed;

import com.google.android.datatransport.cct.internal.LogEvent;
import com.google.android.datatransport.cct.internal.NetworkConnectionInfo;
import com.google.auto.value.AutoValue;
import com.google.firebase.encoders.annotations.Encodable;

import java.util.List;

/**
 * Value type holding a batch of log events together with its client and timing data.
 */
@AutoValue
public abstract class LogEventPayload {

  public abstract long eventTimeMs();

  public abstract long eventUptimeMs();

  /**
   * The list is encoded under the singular field name logEvent, while the accessor name is plural.
   */
  @Encodable.Field(name = "logEvent")
  public abstract List<LogEvent> logEvents();

  public abstract String sourceExtension();

  public abstract Integer eventCode();

  public abstract AutoValueClientInfo clientInfo();

  public abstract NetworkConnectionInfo networkConnectionInfo();

}
