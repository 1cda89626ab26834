/*
 * Fetches the launcher check endpoint and compares the first update row's version with the
 * installed version code, reporting whether an update is needed and whether it is forced. The same
 * response carries a work bonus rate and per-job bonuses. These are validated, saved to shared
 * preferences with a timestamp, and read back later only while under six hours old. Rates are kept
 * in tenths, so 10 shows as 1X, and they are clamped to the range 10 to 50. Public checkAsync
 * hands off to HypeLauncherUpdateGate; the blocking check is exposed through checkForLauncherGate.
 */
package com.zalvator.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HypeAppUpdate {
  public static final String PREFS_NAME = "hype_config";
  public static final String KEY_WORK_BONUS_RATE = "hype_work_bonus_rate";
  public static final String KEY_WORK_BONUS_JOBS = "hype_work_bonus_jobs";
  public static final String KEY_WORK_BONUS_AT = "hype_work_bonus_at";
  private static final String URL_CHECK = "https://launcher.example/api/launcher/check";
  /**
   * Six hours in milliseconds. Saved bonus data older than this is treated as absent by both
   * readers.
   */
  private static final long WORK_BONUS_MAX_AGE_MS = 6L * 60L * 60L * 1000L;
  /**
   * The same cap applies when parsing the response and when reading the saved list back.
   */
  private static final int WORK_BONUS_MAX_JOBS = 12;

  private HypeAppUpdate() {}

  /**
   * A workBonusRate of -1 comes only from none(), which is used when the request or parsing fails.
   * The other results carry the rate parsed from the response.
   */
  public static final class Result {
    public final boolean needsUpdate;
    public final boolean mandatory;
    public final String downloadUrl;
    public final int version;
    public final int workBonusRate;

    Result(
        boolean needsUpdate,
        boolean mandatory,
        String downloadUrl,
        int version,
        int workBonusRate) {
      this.needsUpdate = needsUpdate;
      this.mandatory = mandatory;
      this.downloadUrl = downloadUrl;
      this.version = version;
      this.workBonusRate = workBonusRate;
    }

    static Result none() {
      return new Result(false, false, "", 0, -1);
    }

    static Result none(int workBonusRate) {
      return new Result(false, false, "", 0, workBonusRate);
    }
  }

  public interface Callback {
    void onResult(Result result);
  }

  public static void checkAsync(final Context context, final Callback callback) {
    // Uses the default of 8 seconds for both the connect and the read timeout.
    checkAsync(context, 8000, callback);
  }

  /**
   * Performs network I/O on the calling thread, so it has to run off the main thread.
   */
  private static Result check(Context context, int timeoutMs) {
    long code = appVersionCode(context);
    HttpURLConnection connection = null;
    try {
      URL endpoint = new URL(URL_CHECK);
      connection = (HttpURLConnection) endpoint.openConnection();
      connection.setConnectTimeout(timeoutMs);
      connection.setReadTimeout(timeoutMs);
      // Any status other than 200 returns rate -1 and saves no bonus data.
      if (connection.getResponseCode() != 200) {
        return Result.none();
      }
      StringBuilder raw = new StringBuilder();
      try (BufferedReader reader =
          new BufferedReader(
              new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Lines are joined without separators, which keeps the JSON valid because line breaks
          // are only whitespace in it.
          raw.append(line);
        }
      }
      JSONObject root = new JSONObject(raw.toString());
      int workBonusRate = parseWorkBonusRate(root);
      // The bonus is saved before the update rows are inspected, so it refreshes even when no
      // update is offered.
      saveWorkBonusRate(context, workBonusRate, parseWorkBonusJobs(root));
      JSONArray updates = root.optJSONArray("update");
      if (updates == null || updates.length() == 0) {
        return Result.none(workBonusRate);
      }
      JSONObject row = updates.optJSONObject(0);
      if (row == null) {
        return Result.none(workBonusRate);
      }
      // Reads apk_version first, then version_apk, then 0. A version of 0 never marks an update as
      // needed.
      int version = row.optInt("apk_version", row.optInt("version_apk", 0));
      int minVersion = row.optInt("min_version", 0);
      boolean mandatory = row.optInt("obrigatorio", 0) == 1;
      String downloadUrl = row.optString("download_url", "");
      // For example, installed 41, server 42 and min_version 42 gives needsUpdate true and forced,
      // because 41 < 42. With min_version 0 and obrigatorio 0 the update would be optional.
      boolean needsUpdate = version > 0 && code < version;
      boolean forceUpdate =
          needsUpdate
              && (mandatory || (minVersion > 0 && code < minVersion));
      return new Result(needsUpdate, forceUpdate, downloadUrl, version, workBonusRate);
    } catch (Throwable ignored) {
      return Result.none();
    } finally {
      if (connection != null) {
        try {
          connection.disconnect();
        } catch (Throwable ignored2) {
        }
      }
    }
  }

  /**
   * Reads rate first and, if it is outside 10 to 50, uses multiplier × 10 rounded instead. For
   * example, multiplier 1.5 gives 15 and 2.04 gives 20. A missing object, a missing multiplier or
   * an out-of-range result gives 10.
   */
  static int parseWorkBonusRate(JSONObject root) {
    JSONObject bonus = root == null ? null : root.optJSONObject("work_bonus");
    if (bonus == null) return 10;
    int rate = bonus.optInt("rate", -1);
    if (rate < 10 || rate > 50) {
      double multiplier = bonus.optDouble("multiplier", Double.NaN);
      if (Double.isNaN(multiplier)) return 10;
      rate = (int) Math.round(multiplier * 10.0);
    }
    return rate >= 10 && rate <= 50 ? rate : 10;
  }

  /**
   * Keeps at most 12 entries with a rate above 10 and up to 50, and skips those whose shortened
   * name is empty. A rate of exactly 10 is dropped. An exception keeps the entries gathered so
   * far.
   */
  static String parseWorkBonusJobs(JSONObject root) {
    JSONArray out = new JSONArray();
    try {
      JSONObject bonus = root == null ? null : root.optJSONObject("work_bonus");
      JSONArray jobs = bonus == null ? null : bonus.optJSONArray("jobs");
      if (jobs == null) return out.toString();
      for (int i = 0; i < jobs.length() && out.length() < WORK_BONUS_MAX_JOBS; i++) {
        JSONObject row = jobs.optJSONObject(i);
        if (row == null) continue;
        int rate = row.optInt("rate", -1);
        if (rate <= 10 || rate > 50) continue;
        String name = shortJobName(row.optString("name", ""));
        if (name.isEmpty()) continue;
        out.put(new JSONObject().put("name", name).put("rate", rate));
      }
    } catch (Throwable ignored) {
    }
    return out.toString();
  }

  /**
   * Keeps the text after the last " - " and then cuts it to 32 characters. For example, "Centro -
   * Taxista" becomes "Taxista".
   */
  static String shortJobName(String value) {
    if (value == null) return "";
    String name = value.trim();
    int cut = name.lastIndexOf(" - ");
    if (cut >= 0) name = name.substring(cut + 3).trim();
    if (name.length() > 32) name = name.substring(0, 32).trim();
    return name;
  }

  private static void saveWorkBonusRate(Context context, int rate, String jobsJson) {
    try {
      context
          .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
          .edit()
          .putInt(KEY_WORK_BONUS_RATE, rate)
          .putString(KEY_WORK_BONUS_JOBS, jobsJson == null ? "[]" : jobsJson)
          .putLong(KEY_WORK_BONUS_AT, System.currentTimeMillis())
          .apply();
    } catch (Throwable ignored) {
    }
  }

  public static final class WorkBonusJob {
    public final String name;
    public final int rate;

    WorkBonusJob(String name, int rate) {
      this.name = name;
      this.rate = rate;
    }
  }

  public static List<WorkBonusJob> savedWorkBonusJobs(Context context) {
    List<WorkBonusJob> out = new ArrayList<>();
    try {
      SharedPreferences prefs =
          context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      long savedAt = prefs.getLong(KEY_WORK_BONUS_AT, 0L);
      long age = System.currentTimeMillis() - savedAt;
      // A savedAt of 0 means nothing was ever saved. A negative age means the clock moved
      // backwards. Both cases, like data over six hours old, return an empty list.
      if (savedAt <= 0L || age < 0L || age > WORK_BONUS_MAX_AGE_MS) return out;
      JSONArray jobs = new JSONArray(prefs.getString(KEY_WORK_BONUS_JOBS, "[]"));
      for (int i = 0; i < jobs.length() && out.size() < WORK_BONUS_MAX_JOBS; i++) {
        JSONObject row = jobs.optJSONObject(i);
        if (row == null) continue;
        int rate = row.optInt("rate", -1);
        String name = row.optString("name", "");
        // Stored entries are checked again with the same rules used when parsing.
        if (rate > 10 && rate <= 50 && !name.isEmpty()) {
          out.add(new WorkBonusJob(name, rate));
        }
      }
    } catch (Throwable ignored) {
    }
    return out;
  }

  /**
   * An empty or null list gives one message using the global rate label. Otherwise each job is
   * listed with its own rate, and the rate argument is ignored.
   */
  public static String workBonusMessage(
      Context context, int rate, List<WorkBonusJob> jobs) {
    if (jobs == null || jobs.isEmpty()) {
      return HypeLanguage.text(context, "Bônus ", "Bono ", "Bonus ")
          + workBonusLabel(rate)
          + HypeLanguage.text(
              context, " em todos os empregos", " en todos los trabajos", " for all jobs");
    }
    StringBuilder text =
        new StringBuilder(
            HypeLanguage.text(
                context, "Bônus nos empregos: ", "Bonos de trabajo: ", "Job bonuses: "));
    for (int i = 0; i < jobs.size(); i++) {
      if (i > 0) text.append(", ");
      text.append(jobs.get(i).name)
          .append(' ')
          .append(workBonusLabel(jobs.get(i).rate));
    }
    return text.toString();
  }

  public static int savedWorkBonusRate(Context context) {
    try {
      SharedPreferences prefs =
          context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      long savedAt = prefs.getLong(KEY_WORK_BONUS_AT, 0L);
      long age = System.currentTimeMillis() - savedAt;
      // The same staleness rules as savedWorkBonusJobs apply, but the fallback here is 10 (1X),
      // not an empty result.
      if (savedAt <= 0L
          || age < 0L
          || age > WORK_BONUS_MAX_AGE_MS
          ) {
        return 10;
      }
      int rate = prefs.getInt(KEY_WORK_BONUS_RATE, 10);
      return rate >= 10 && rate <= 50 ? rate : 10;
    } catch (Throwable ignored) {
      return 10;
    }
  }

  public static String workBonusLabel(int rate) {
    // For example, 20 gives "2X" and 15 gives "1.5X". Locale.US keeps a dot as the decimal
    // separator.
    if (rate % 10 == 0) return (rate / 10) + "X";
    return String.format(Locale.US, "%.1fX", rate / 10.0);
  }

  public static long appVersionCode(Context context) {
    try {
      return context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0)
          .getLongVersionCode();
    } catch (Throwable ignored) {
      // Any failure returns 0, so any positive server version counts as newer.
      return 0L;
    }
  }

  public static void checkAsync(
      final Context context, final int timeoutMs, final Callback callback) {
    HypeLauncherUpdateGate.check(context, timeoutMs, callback);
  }

  public static Result checkForLauncherGate(Context context, int timeoutMs) {
    return check(context, timeoutMs);
  }
}
