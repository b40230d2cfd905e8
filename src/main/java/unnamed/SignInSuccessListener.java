package unnamed;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Keeps the account that signed in: the fragment holds it, its e-mail is stored as the cloud backup
 * account, and the cloud controls are shown for it.
 */
public final class SignInSuccessListener implements OnSuccessListener<GoogleSignInAccount> {
    public final BackupCloudFragment fragment;

    public SignInSuccessListener(BackupCloudFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(GoogleSignInAccount account) {
        fragment.signedInAccount = account;
        if (fragment.getSettings() != null) {
            fragment.getSettings().setString("pref_backup_cloud_account_email", account.getEmail());
        }
        fragment.updateUi();
    }
}
