package unnamed;

import com.google.auto.value.AutoValue;

/**
 * AutoValue generates the concrete value class, with equals and hashCode, from these getters.
 */
@AutoValue
public abstract class AutoValueClientInfo {

  public abstract ClientInfo getClientInfo();

  public abstract AutoValueClientInfo.ClientType getClientType();

  public enum ClientType {
    UNKNOWN,
    ANDROID_FIREBASE;
  }

}
