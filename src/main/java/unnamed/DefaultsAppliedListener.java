package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Once RemoteConfigDefaultsListener's defaults are set, fetches the Remote Config values and makes
 * them active, so the next read sees the served value, or the default when none is served.
 */
public final class DefaultsAppliedListener implements OnSuccessListener<Void> {
    public final FirebaseRemoteConfig remoteConfig;

    public DefaultsAppliedListener(FirebaseRemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public void onSuccess(Void result) {
        remoteConfig.fetchAndActivate();
    }
}
