/*
 * Reads the system's recent process exit records and reports whether a native crash newer than the
 * last one recorded has happened. Positive answers are limited to one per twelve hours, and both
 * timestamps are kept in the "hype_autorepair" preferences.
 */
package com.zalvator.launcher.util;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.List;

public final class HypeAutoRepair {
  private static final long MIN_INTERVAL_MS = 12L * 60L * 60L * 1000L;

  private HypeAutoRepair() {}

  public static boolean shouldRepair(Context context) {
    // Exit reason history is only available from Android 11 (R).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
    try {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      if (am == null) return false;
      List<ApplicationExitInfo> exits =
          am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 5);
      SharedPreferences prefs =
          context.getSharedPreferences("hype_autorepair", Context.MODE_PRIVATE);
      long lastSeen = prefs.getLong("crash_ts", 0);
      long newestCrash = 0;
      for (ApplicationExitInfo exit : exits) {
        if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
            && exit.getTimestamp() > lastSeen) {
          newestCrash = Math.max(newestCrash, exit.getTimestamp());
        }
      }
      if (newestCrash == 0) return false;
      // The crash is marked as seen even when the cooldown then returns false, so it cannot
      // trigger a repair later.
      prefs.edit().putLong("crash_ts", newestCrash).apply();
      long now = System.currentTimeMillis();
      // For example, if the last repair was 13 hours ago this returns true; at 11 hours it returns
      // false.
      if ((now - prefs.getLong("repair_ts", 0)) < MIN_INTERVAL_MS) return false;
      prefs.edit().putLong("repair_ts", now).apply();
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }
}
