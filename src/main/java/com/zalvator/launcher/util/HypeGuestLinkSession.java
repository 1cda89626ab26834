/*
 * Writes the player's launch settings into SAMP/settings.ini right before the game starts:
 * nickname, server host and port, Google id and the stored account token. Values come from shared
 * preferences and other launcher classes, are cut to capped lengths, and are written with ini4j
 * after HypePortableIni has read and applied the existing file.
 */
package com.zalvator.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvator.launcher.activity.HypeCreateAccountActivity;
import com.zalvator.launcher.api.HypeMulticharsSession;
import com.zalvator.launcher.auth.HypeGoogleAuth;
import com.zalvator.launcher.util.logging.Log;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

/**
 * Amarra {@link HypeCreateAccountActivity} & servidor SA-MP: grava nick / servidor / porta / google_uid / token no settings.ini.
 */
public final class HypeGuestLinkSession
{
	private HypeGuestLinkSession()
	{
	}

	private static final String TAG = "HypeLaunch";
	private static final String DEFAULT_CLIENT_NAME = "Jogador_Padrao";

	private static final String DEFAULT_HOST = "203.0.113.10";
	private static final int DEFAULT_PORT = 7777;
	private static final String PREVIOUS_OFFICIAL_HOST = "203.0.113.20";

	public static void applyBeforeGameLaunch(Context context)
	{
		Context app = context.getApplicationContext();

		HypeGoogleAuth.ensureGoogleIdForLinkedAccount(app);
		String googleId = HypeGoogleAuth.readGoogleId(app);
		// Line breaks become spaces so the id stays on one ini line; the result is capped at 120
		// characters.
		String uid = (googleId == null ? "" : googleId).replace("\r", " ").replace("\n", " ").trim();

		if (uid.length() > 120)
		{
			uid = uid.substring(0, 120);
		}

		String nick = HypeCreateAccountActivity.getSavedNickname(app);
		if (nick == null || nick.isEmpty())
		{
			nick = DEFAULT_CLIENT_NAME;
		}

		// Names longer than 24 characters are cut, e.g. a 30-character nick keeps its first 24.
		if (nick.length() > 24)
		{
			nick = nick.substring(0, 24);
		}

		// Migra o host oficial anterior salvo para o atual
		SharedPreferences serverPrefs = app.getSharedPreferences("ServerPrefs", Context.MODE_PRIVATE);
		String rawServer = serverPrefs.getString("selected_server_ip", "");
		// Matches both the bare host and the host:7777 form, rewriting either to the current
		// default and saving it.
		if (PREVIOUS_OFFICIAL_HOST.equals(rawServer) || (PREVIOUS_OFFICIAL_HOST + ":" + DEFAULT_PORT).equals(rawServer)) {
			rawServer = DEFAULT_HOST + ":" + DEFAULT_PORT;
			serverPrefs.edit().putString("selected_server_ip", rawServer).apply();
		}
		String serverHost = DEFAULT_HOST;
		int serverPort = DEFAULT_PORT;
		if (rawServer != null && !rawServer.isEmpty()) {
			if (rawServer.contains(":")) {
				// Splits at the first colon only; a non-numeric port such as "host:abc" keeps the
				// default 7777.
				String[] p = rawServer.split(":", 2);
				serverHost = p[0];
				try {
					serverPort = Integer.parseInt(p[1]);
				} catch (NumberFormatException ignored) {}
			} else {
				serverHost = rawServer;
			}
		}

		// Uma sessão de multichars pendente define host e porta
		if (HypeMulticharsSession.pending()) {
			serverHost = HypeMulticharsSession.host();
			serverPort = HypeMulticharsSession.port();
		}

		Log.i(TAG, "Connecting to: " + serverHost + ":" + serverPort + " nick=" + nick);

		File dir = HypeStoragePaths.file(app, "SAMP/settings.ini");

		try
		{
			// Creates the file and its folder first so Wini can load it; a failed create is only
			// logged.
			if (!dir.exists())
			{
				File p = dir.getParentFile();
				if (p != null && !p.exists()) p.mkdirs();
				if (!dir.createNewFile()) Log.e(TAG, "settings.ini nao pode ser criado");
			}
			SharedPreferences prefs = app.getSharedPreferences("hype_account", Context.MODE_PRIVATE);
			String hypeToken = prefs.getString("jwt_token", "");
			if (hypeToken == null) hypeToken = "";

			Wini ini = new Wini(dir);

			HypePortableIni.captureLegacyConfig(app, ini);
			HypePortableIni.applyToGui(app, ini);

			ini.put("client", "name", nick);
			ini.put("client", "host", serverHost);
			ini.put("client", "port", serverPort);

			ini.put("hype", "google_uid", uid);
			ini.put("hype", "token", hypeToken);

			ini.store();
		}
		catch (IOException e)
		{
			// Errors are only printed; the method returns normally and callers are not told.
			e.printStackTrace();
		}
	}
}
