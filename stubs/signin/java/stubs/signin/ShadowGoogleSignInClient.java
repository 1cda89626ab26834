/*
 * Stand-in for the Google sign-in client on the Robolectric host (not rebuilt): no Play services
 * connection; the picker Intent waits for the start's `signin` step, sign-out forgets the
 * account, and silentSignIn answers with the signed-in account (GoogleAccounts) or
 * SIGN_IN_REQUIRED.
 */
package stubs.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.auth.api.signin.GoogleSignInClient")
public class ShadowGoogleSignInClient {
    @Implementation
    protected void __constructor__(Activity activity, GoogleSignInOptions options) {
    }

    @Implementation
    protected void __constructor__(Context context, GoogleSignInOptions options) {
    }

    @Implementation
    protected Intent getSignInIntent() {
        return new Intent(GoogleAccounts.PICKER);
    }

    @Implementation
    protected Task<Void> signOut() {
        GoogleAccounts.signOut();
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> revokeAccess() {
        return signOut();
    }

    @Implementation
    protected Task<GoogleSignInAccount> silentSignIn() {
        try {
            GoogleSignInAccount account = GoogleAccounts.current();
            if (account != null) return Tasks.forResult(account);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forException(new ApiException(new Status(4))); // SIGN_IN_REQUIRED
    }
}
