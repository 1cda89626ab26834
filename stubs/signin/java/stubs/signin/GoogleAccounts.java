/*
 * Stand-in for the Google sign-in service (not rebuilt): the account chosen in the start's
 * `signin EMAIL` step becomes the signed-in account, handed to the app as the account picker
 * does (a result Intent with the "googleSignInAccount" extra) and later by silentSignIn, each
 * time with a fresh ID token that the game-services stand-in accepts (stubs.services.IdTokens).
 * The account id is a stable 21-digit number made from the address.
 */
package stubs.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import stubs.services.IdTokens;

public final class GoogleAccounts {
    /** The action of the picker Intent that the stand-in client hands out. */
    public static final String PICKER = "stubs.signin.GOOGLE_SIGN_IN";

    private static String email;

    private GoogleAccounts() {}

    /** Signs EMAIL in and returns the picker's answer for the pending sign-in. */
    public static synchronized Intent pick(String address) throws Exception {
        email = address.trim().toLowerCase(Locale.ROOT);
        return new Intent().putExtra("googleSignInAccount", current());
    }

    /** The signed-in account with a fresh ID token, or null after sign-out. */
    public static synchronized GoogleSignInAccount current() throws Exception {
        if (email == null) return null;
        String id = "1" + new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest(email.getBytes(StandardCharsets.UTF_8))).toString().substring(0, 20);
        String name = email.substring(0, Math.max(1, email.indexOf('@')));
        Constructor<GoogleSignInAccount> make = GoogleSignInAccount.class.getDeclaredConstructor(int.class,
                String.class, String.class, String.class, String.class, android.net.Uri.class, String.class,
                long.class, String.class, java.util.List.class, String.class, String.class);
        make.setAccessible(true);
        return make.newInstance(3, id, IdTokens.mint(id, email, name), email, name, null, null,
                System.currentTimeMillis() / 1000L + 3600L, id, new ArrayList<Scope>(), name, "");
    }

    public static synchronized void signOut() {
        email = null;
    }
}
