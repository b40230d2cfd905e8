package unnamed;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;

import hu.selronia.mibandage.AndroidBroadcastReceiver;

/**
 * Keeps the account that signed in: the fragment holds it, its e-mail is stored as the cloud backup
 * account, the app's receiver is set again for it (automatic backup listens to connectivity once
 * an account is set), and the cloud controls are shown for it.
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
            Intent intent = new Intent(fragment.getContext(), AndroidBroadcastReceiver.class);
            intent.setAction("hu.selronia.mibandage.action.APP_SET_BROADCAST_RECEIVER");
            fragment.getContext().sendBroadcast(intent);
        }
        fragment.updateUi();
    }
}
