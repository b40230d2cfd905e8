package unnamed;

import com.google.android.gms.tasks.OnFailureListener;

import hu.selronia.mibandage.MiBandageApp;

/**
 * Holds no state, so the single INSTANCE can be shared; a failed sign-in is only logged.
 */
public final class SignInFailureListener implements OnFailureListener {
    public static final SignInFailureListener INSTANCE = new SignInFailureListener();

    @Override
    public final void onFailure(Exception e) {
        MiBandageApp.logError("BackupCloudFragment.signIn()", e);
    }
}
