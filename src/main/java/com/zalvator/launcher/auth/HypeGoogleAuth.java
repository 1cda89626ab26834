/*
 * Stores the signed-in Google account's profile and a linked flag in one private preferences file,
 * and renews an ID token through silent sign-in. persistGoogleAccount has to run after an
 * interactive login, because getFreshIdToken only returns a token whose account ID equals the
 * stored one. lastTokenNetworkFailure is static state that getFreshIdToken resets on entry and
 * sets on network-type failures, so read it right after a call returns an empty string.
 */
package com.zalvator.launcher.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Tasks;
import com.zalvator.game.R;
import com.zalvator.launcher.util.HypeSettingsSync;
import com.zalvator.launcher.util.logging.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Sessao Google / entitlements via silentSignIn. */
public final class HypeGoogleAuth {
	public static final String PREFS_FILE = "com.hype.online";
	public static final String PREF_GOOGLE_OK = "hype_google_ok_v1";
	public static final String KEY_DISPLAY_NAME = "hype_google_display_name";
	public static final String KEY_EMAIL = "hype_google_email";
	public static final String KEY_PHOTO_URL = "hype_google_photo_url";
	public static final String KEY_GOOGLE_ID = "hype_google_id";

	/** Ultima falha ao renovar idToken foi rede/timeout. */
	public static volatile boolean lastTokenNetworkFailure;

	private HypeGoogleAuth() {}

	/**
	 * Goes through the application context, so every caller reaches the same preferences file
	 * whatever Context it holds.
	 */
	private static SharedPreferences prefs(Context c) {
		return c.getApplicationContext()
				.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Null profile fields are stored as empty strings, so the read methods cannot tell a missing
	 * field from an empty one. An empty ID later makes ensureGoogleIdForLinkedAccount drop the
	 * link.
	 */
	public static void persistGoogleAccount(Context c, GoogleSignInAccount acc) {
		Uri photo = acc.getPhotoUrl();
		String name = acc.getDisplayName();
		String email = acc.getEmail();
		String gid = acc.getId();
		prefs(c).edit()
				.putBoolean(PREF_GOOGLE_OK, true)
				.putString(KEY_DISPLAY_NAME, name != null ? name : "")
				.putString(KEY_EMAIL, email != null ? email : "")
				.putString(KEY_PHOTO_URL, photo != null ? photo.toString() : "")
				.putString(KEY_GOOGLE_ID, gid != null ? gid : "")
				.apply();
	}

	public static void logout(Context c) {
		// Runs first, while the profile keys and the linked flag are still set.
		HypeSettingsSync.beforeLogout(c);
		prefs(c).edit()
				.putBoolean(PREF_GOOGLE_OK, false)
				.remove(KEY_DISPLAY_NAME)
				.remove(KEY_EMAIL)
				.remove(KEY_PHOTO_URL)
				.remove(KEY_GOOGLE_ID)
				.apply();
	}

	public static boolean isGoogleLinked(Context c) {
		return prefs(c).getBoolean(PREF_GOOGLE_OK, false);
	}

	public static String readDisplayName(Context c) {
		return prefs(c).getString(KEY_DISPLAY_NAME, "");
	}

	public static String readEmail(Context c) {
		return prefs(c).getString(KEY_EMAIL, "");
	}

	public static String readPhotoUrl(Context c) {
		return prefs(c).getString(KEY_PHOTO_URL, "");
	}

	/** ID da conta Google gravado no login. */
	public static String readGoogleId(Context c) {
		return prefs(c).getString(KEY_GOOGLE_ID, "");
	}

	/** Conta vinculada sem ID gravado: desfaz o vinculo para forcar novo login. */
	public static void ensureGoogleIdForLinkedAccount(Context c) {
		if (!isGoogleLinked(c)) return;
		SharedPreferences p = prefs(c);
		String gid = p.getString(KEY_GOOGLE_ID, "");
		if (gid == null || gid.isEmpty()) {
			p.edit().putBoolean(PREF_GOOGLE_OK, false).apply();
		}
	}

	/** silentSignIn com timeout sem perder sessao por falha curta. */
	public static String getFreshIdToken(Context c) {
		// Reset on every call so that a failure from an earlier call is not reported for this one.
		lastTokenNetworkFailure = false;
		try {
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
					GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestProfile()
					.requestId()
					.requestIdToken(c.getString(R.string.default_web_client_id))
					.build();
			// Tasks.await blocks the calling thread for up to 15 seconds and throws if called on
			// the main thread; that case, a timeout and a sign-in failure all land in the catch
			// below, and the method returns "".
			GoogleSignInAccount acc = Tasks.await(
					GoogleSignIn.getClient(c, gso).silentSignIn(),
					15L, TimeUnit.SECONDS);
			String tok = acc != null ? acc.getIdToken() : null;
			// A token for an account other than the persisted one is refused, and the method falls
			// through to return "".
			if (tok != null && !tok.isEmpty()
					&& acc.getId() != null && acc.getId().equals(readGoogleId(c))) {
				Log.i("HypeGoogleAuth", "idToken OK (" + tok.length() + " chars)");
				return tok;
			}
			Log.w("HypeGoogleAuth", "silentSignIn sem idToken (acc="
					+ (acc != null) + ")");
		} catch (Throwable t) {
			Log.w("HypeGoogleAuth", "getFreshIdToken falhou: " + t.getMessage());
			Throwable cur = t;
			// Checks at most four links of the cause chain, because Tasks.await wraps a failed
			// task in an ExecutionException. A TimeoutException, an IOException or a network
			// status code anywhere in those links marks the failure as network-related.
			for (int i = 0; i < 4 && cur != null; i++) {
				if (cur instanceof TimeoutException
						|| cur instanceof IOException) {
					lastTokenNetworkFailure = true;
				}
				if (cur instanceof ApiException) {
					int code = ((ApiException) cur).getStatusCode();
					android.util.Log.w("HypeReauth", "REAUTH602 silentSignIn status=" + code);
					// NETWORK_ERROR (7), TIMEOUT (15) = rede.
					if (code == 7 || code == 15) lastTokenNetworkFailure = true;
				}
				cur = cur.getCause();
			}
		}
		// Returns an empty string, never null, when there is no usable token.
		return "";
	}

}
