/*
 * Success callback that, once the earlier task finishes, registers a single key and value as
 * Remote Config defaults. It then attaches DefaultsAppliedListener to handle completion of that
 * second asynchronous step.
 */
package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;

public final class RemoteConfigDefaultsListener implements OnSuccessListener {
    public final String key;
    public final String value;
    public final FirebaseRemoteConfig remoteConfig;

    public RemoteConfigDefaultsListener(String str, String str2, FirebaseRemoteConfig firebaseRemoteConfig) {
        this.key = str;
        this.value = str2;
        this.remoteConfig = firebaseRemoteConfig;
    }

    @Override
    public final void onSuccess(Object obj) {
        String key = this.key;
        String value = this.value;
        FirebaseRemoteConfig remoteConfig = this.remoteConfig;
        // The task result carries no data, so the cast value is never read.
        Void result = (Void) obj;
        HashMap<String, Object> defaults = new HashMap<>();
        defaults.put(key, value);
        // The map holds only this one entry, passed as the defaults.
        remoteConfig.setDefaultsAsync(defaults).addOnSuccessListener(new DefaultsAppliedListener(remoteConfig));
    }
}
