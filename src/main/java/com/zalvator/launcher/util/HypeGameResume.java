/*
 * Brings an already running game activity back in front of a calling activity, or closes the game
 * when the device fails the security check without emulator approval.
 */
package com.zalvator.launcher.util;

import android.app.Activity;
import android.content.Intent;

import com.zalvator.game.SAMP;
import com.zalvator.launcher.util.logging.Log;

public final class HypeGameResume
{
	private HypeGameResume()
	{
	}

	/**
	 * Traz ao frente a activity do jogo que ainda está viva. Retorna true quando a activity chamadora
	 * já estava terminando ou foi encerrada em favor do jogo.
	 */
	public static boolean resumeIfAlive(Activity activity)
	{
		// Returns true without doing anything when the caller is already closing.
		if (activity.isFinishing() || activity.isDestroyed())
		{
			return true;
		}

		if (HypeDeviceSecurity.reason(activity) != HypeDeviceSecurity.Reason.NONE &&
				!HypeDeviceAccess.emulatorApproved(activity))
		{
			SAMP samp = SAMP.getInstance();

			// Ends a live game instance on a device that fails the check, and returns false so the
			// caller stays open.
			if (samp != null && !samp.isFinishing() && !samp.isDestroyed())
				samp.finish();

			return false;
		}

		SAMP samp = SAMP.getInstance();

		if (samp == null || samp.isFinishing() || samp.isDestroyed())
		{
			return false;
		}

		// Returning false here avoids restarting and finishing the game from inside itself.
		if (samp == activity)
		{
			return false;
		}

		try
		{
			activity.startActivity(
					new Intent(activity, SAMP.class)
							.addFlags(
									Intent.FLAG_ACTIVITY_CLEAR_TOP |
											Intent.FLAG_ACTIVITY_SINGLE_TOP)
			);
			Log.i("HypeGameResume", "Existing game activity requested");
		}
		catch (RuntimeException e)
		{
			Log.w("HypeGameResume", "Existing game activity could not be brought forward");
		}

		// The caller finishes even if starting the game failed, so true always means the caller
		// was closed.
		activity.finish();
		return true;
	}
}
