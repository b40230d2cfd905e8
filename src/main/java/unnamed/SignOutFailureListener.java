/*
 * Shared stateless listener that logs a failed sign-out task's exception under the tag
 * "BackupCloudFragment.signOut()".
 */
package unnamed;

import com.google.android.gms.tasks.OnFailureListener;

import hu.selronia.mibandage.MiBandageApp;

public final class SignOutFailureListener implements OnFailureListener{
    public static final SignOutFailureListener INSTANCE = new SignOutFailureListener();
    @Override
    public final void onFailure(Exception e) {
        MiBandageApp.logError("BackupCloudFragment.signOut()", e);
    }
}
