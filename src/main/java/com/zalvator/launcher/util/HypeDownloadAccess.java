/*
 * Decides whether game data may be downloaded by running a chain of checks and returning the first
 * failing one as a Result: device security, the stored Google id, a fresh ID token, a server
 * request carrying that token, validation of its JSON reply, then HypeDeviceAccess.ensure.
 * blockedMessage is shared state that check clears on entry and fills only when ensure rejects the
 * device, so it is meaningful right after a BLOCKED_DEVICE result.
 */
package com.zalvator.launcher.util;

import android.content.Context;

import com.zalvator.launcher.auth.HypeGoogleAuth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class HypeDownloadAccess
{
	public enum Result
	{
		ALLOWED,
		DENIED,
		DISCORD_REQUIRED,
		FAILED,
		SERVER_UNAVAILABLE,
		DEVICE_SESSION_FAILED,
		REAUTH_REQUIRED,
		BLOCKED_DEVICE
	}

	/**
	 * Volatile so a caller on another thread reads the value written by the last check.
	 */
	private static volatile String blockedMessage = "";

	private HypeDownloadAccess()
	{
	}

	public static String blockedMessage()
	{
		return blockedMessage;
	}

	public static Result check(Context context)
	{
		blockedMessage = "";

		HypeDeviceSecurity.Reason reason = HypeDeviceSecurity.reason(context);

		// A reported security reason blocks here unless isKnownEmulator is true, in which case the
		// check goes on.
		if (reason != HypeDeviceSecurity.Reason.NONE && !HypeDeviceSecurity.isKnownEmulator())
		{
			return Result.BLOCKED_DEVICE;
		}

		String googleId = HypeGoogleAuth.readGoogleId(context);

		if (googleId == null || googleId.isEmpty())
		{
			return Result.FAILED;
		}

		String idToken = HypeGoogleAuth.getFreshIdToken(context);

		if (idToken == null || idToken.isEmpty())
		{
			// An empty token means either the network failed (FAILED) or the sign-in must be
			// redone (REAUTH_REQUIRED).
			return HypeGoogleAuth.lastTokenNetworkFailure
					? Result.FAILED
					: Result.REAUTH_REQUIRED;
		}

		HttpURLConnection conn = null;

		try
		{
			conn = (HttpURLConnection) new URL("https://game-portal.example/api/launcher/download-access").openConnection();

			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			conn.setRequestProperty("X-Google-Id-Token", idToken);

			int code = conn.getResponseCode();

			if (code == 401)
			{
				return Result.REAUTH_REQUIRED;
			}

			if (code >= 500)
			{
				return Result.SERVER_UNAVAILABLE;
			}

			if (code != 200)
			{
				return Result.FAILED;
			}

			StringBuilder sb = new StringBuilder();

			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), "UTF-8")
			))
			{
				String line;

				while ((line = reader.readLine()) != null)
				{
					sb.append(line);

					// Caps the body at 4096 characters; readLine drops line breaks, so they do not
					// count toward the cap.
					if (sb.length() > 4096)
					{
						return Result.FAILED;
					}
				}
			}

			JSONObject json = new JSONObject(sb.toString());

			// A conta local precisa continuar a mesma que a resposta confirmou
			if (!googleId.equals(json.optString("googleId")) ||
					!googleId.equals(HypeGoogleAuth.readGoogleId(context)))
			{
				return Result.FAILED;
			}

			Object allowedValue = json.opt("allowed");
			Object restrictedValue = json.opt("restricted");

			// Both flags must be real JSON booleans; a missing key or a string such as "true"
			// gives FAILED.
			if (!(allowedValue instanceof Boolean) || !(restrictedValue instanceof Boolean))
			{
				return Result.FAILED;
			}

			if (!((Boolean) allowedValue))
			{
				// Example: allowed false, restricted true, approved true and discordLinked present
				// as false gives DISCORD_REQUIRED; the same reply without discordLinked gives
				// DENIED, and restricted false gives FAILED.
				if (((Boolean) restrictedValue) &&
						json.optBoolean("approved", false) &&
						json.has("discordLinked") &&
						!json.optBoolean("discordLinked", false))
				{
					return Result.DISCORD_REQUIRED;
				}

				return ((Boolean) restrictedValue) ? Result.DENIED : Result.FAILED;
			}

			try
			{
				HypeDeviceAccess.ensure(context);
				return Result.ALLOWED;
			}
			catch (HypeDeviceAccess.BlockedDevice e)
			{
				blockedMessage = e.getMessage() != null ? e.getMessage() : "";
				return Result.BLOCKED_DEVICE;
			}
			catch (HypeDeviceAccess.ReauthRequired e)
			{
				return Result.REAUTH_REQUIRED;
			}
			catch (IOException e)
			{
				return Result.DEVICE_SESSION_FAILED;
			}
		}
		catch (Exception ignored)
		{
			return Result.FAILED;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
