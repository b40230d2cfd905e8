/*
 * Declares an AutoValue value type that pairs Android client info with a client type, either
 * UNKNOWN or ANDROID_FIREBASE.
 */
package unnamed;

import com.google.android.datatransport.cct.internal.AndroidClientInfo;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class AutoValueClientInfo {

  public abstract AndroidClientInfo getClientInfo();

  public abstract AutoValueClientInfo.ClientType getClientType();

  public enum ClientType {
    UNKNOWN,
    ANDROID_FIREBASE;
  }

}
