/*
 * Stand-in for Google's sign-in screen in Google Play services (not rebuilt; the served
 * play-services-auth only hands out the Intent that would open it). A run or test that plays the
 * user picking a Google account calls signIn: it does what Play services does on a phone (the
 * account is on the device, and it is kept as the app's last signed-in account) and returns the
 * result Intent the screen hands back to the activity that started it. The served library reads
 * that Intent (GoogleSignIn.getSignedInAccountFromIntent) and the stored account
 * (GoogleSignIn.getLastSignedInAccount) as it does on a phone.
 */
package signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a Google account in for the app, as the sign-in screen of Play services would.
 */
public final class GoogleSignInStandIn {

    private GoogleSignInStandIn() {
    }

    /**
     * Answers the app's sign-in Intent (GoogleSignInClient.getSignInIntent) with the Google account
     * of email: the scopes the app asked for are granted, and the screen's result Intent (the data
     * of RESULT_OK) is returned.
     */
    public static Intent signIn(Context context, Intent signInIntent, String email, String displayName)
            throws JSONException {
        GoogleSignInOptions options = ((SignInConfiguration) signInIntent.getBundleExtra("config")
                .getParcelable("config")).zzm();
        Account account = new Account(email, "com.google");
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        JSONArray scopes = new JSONArray();
        for (Scope scope : options.getScopeArray()) {
            scopes.put(scope.getScopeUri());
        }
        // The library's own stored form of an account, read back by its own parser.
        JSONObject stored = new JSONObject()
                .put("id", Integer.toHexString(email.hashCode()))
                .put("email", email)
                .put("displayName", displayName)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", email)
                .put("grantedScopes", scopes);
        GoogleSignInAccount signedIn = GoogleSignInAccount.zaa(stored.toString());
        // Kept where the library stores it and in the copy getLastSignedInAccount answers from.
        zzp.zzd(context).zzc(options, signedIn);
        return new Intent()
                .putExtra("googleSignInAccount", signedIn)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }
}
