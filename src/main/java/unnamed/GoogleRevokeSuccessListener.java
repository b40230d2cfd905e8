/*
 * Runs when the task it is attached to succeeds: clears the fragment's signed-in account and its
 * stored backup account email and sync time, revokes access through the Google sign-in client when
 * one was given, then refreshes the fragment's UI.
 */
package unnamed;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnSuccessListener;

public final class GoogleRevokeSuccessListener implements OnSuccessListener {
    public final BackupCloudFragment fragment;
    public final GoogleSignInClient signInClient;

    public GoogleRevokeSuccessListener(BackupCloudFragment backupCloudFragment, GoogleSignInClient googleSignInClient) {
        this.fragment = backupCloudFragment;
        this.signInClient = googleSignInClient;
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        fragment.signedInAccount = null;
        fragment.getSettings().removeKeys("pref_backup_cloud_account_email", "pref_backup_cloud_sync_time");
        if (signInClient != null) {
            signInClient.revokeAccess();
        }
        fragment.updateUi();
    }
}
