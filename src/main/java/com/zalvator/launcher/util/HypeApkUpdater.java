/*
 * Downloads an update APK through the system DownloadManager into the app's external files folder.
 * When the matching completion broadcast arrives, it hands the file to the package installer
 * through a FileProvider content URI. A static flag blocks a second download while one is pending.
 * The one-shot receiver clears that flag and unregisters itself before it checks the final status.
 * If setting up the download throws, the URL is handed to whatever app can view it instead.
 */
package com.zalvator.launcher.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public final class HypeApkUpdater {
  private static final String APK_NAME = "hype_update.apk";
  /**
   * Process-wide flag. It is set only after enqueue succeeds and cleared by the completion
   * receiver or by the setup failure path. While it is true, further calls only show a toast.
   */
  private static boolean downloading;

  private HypeApkUpdater() {}

  public static void downloadAndInstall(final Activity activity, final String url) {
    // A null or empty URL returns silently, with no toast and no change to the flag.
    if (url == null || url.isEmpty()) return;
    if (downloading) {
      Toast.makeText(activity, "Baixando atualização...", Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      final File target = new File(activity.getExternalFilesDir(null), APK_NAME);
      // Removes an APK left by an earlier run, so the installer later opens only the file from
      // this download.
      if (target.exists()) target.delete();
      final DownloadManager manager =
          (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
      request.setTitle("Atualização Hype Online");
      request.setDescription("Baixando a nova versão...");
      request.setDestinationUri(Uri.fromFile(target));
      request.setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
      request.setMimeType("application/vnd.android.package-archive");
      final long downloadId = manager.enqueue(request);
      downloading = true;
      Toast.makeText(activity, "Baixando atualização...", Toast.LENGTH_SHORT).show();
      // The receiver keeps the application context, not the activity, so it can still unregister
      // and launch the installer after the activity is gone.
      final Context appContext = activity.getApplicationContext();
      BroadcastReceiver receiver =
          new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
              // Every download-complete broadcast reaches this receiver. Events for other download
              // IDs are ignored, and an intent without the extra yields -1.
              if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
              downloading = false;
              try {
                // Unregistering here makes the receiver one-shot. Failures are swallowed so they
                // cannot block the status check and install.
                appContext.unregisterReceiver(this);
              } catch (Throwable ignored) {}
              if (!isSuccess(manager, downloadId)) {
                Toast.makeText(appContext, "Falha ao baixar a atualização.", Toast.LENGTH_LONG)
                    .show();
                return;
              }
              install(appContext, target);
            }
          };
      IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
      // On API 33 and above the export flag is passed explicitly; older releases use the
      // two-argument registration.
      if (Build.VERSION.SDK_INT >= 33) {
        appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
      } else {
        appContext.registerReceiver(receiver, filter);
      }
    } catch (Throwable ignored) {
      // Resets the flag so a later call can retry, then lets another app, such as a browser, open
      // the URL directly.
      downloading = false;
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (Throwable ignored2) {
      }
    }
  }

  /**
   * Tries the market URI limited to the store app first; if nothing handles it, falls back to the
   * https listing page.
   */
  private static void openPlayStorePage(final Activity activity) {
    String packageName = activity.getPackageName();
    try {
      activity.startActivity(
          new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
              .setPackage("com.android.vending"));
    } catch (Throwable ignored) {
      try {
        activity.startActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
      } catch (Throwable ignored2) {
      }
    }
  }

  private static boolean isSuccess(DownloadManager manager, long downloadId) {
    try {
      DownloadManager.Query query =
          new DownloadManager.Query().setFilterById(downloadId);
      try (Cursor cursor = manager.query(query)) {
        // If no row exists for the ID, for example because the download was removed, the download
        // counts as failed.
        if (cursor == null || !cursor.moveToFirst()) return false;
        int status =
            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        return status == DownloadManager.STATUS_SUCCESSFUL;
      }
    } catch (Throwable ignored) {
      return false;
    }
  }

  private static void install(Context context, File apk) {
    try {
      // The authority is the package name plus ".provider"; it has to match a FileProvider
      // declared for the app.
      Uri uri =
          FileProvider.getUriForFile(
              context, context.getPackageName() + ".provider", apk);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
      // NEW_TASK is required because this is the application context, not an activity. The read
      // grant lets the installer open the content URI.
      intent.addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      context.startActivity(intent);
    } catch (Throwable ignored) {
      // Any failure, such as a file outside the provider's configured paths, ends with a toast
      // asking the user to open the file by hand.
      Toast.makeText(context, "Baixado. Abra o arquivo para instalar.", Toast.LENGTH_LONG)
          .show();
    }
  }

  public static void cleanupOldApk(Context context) {
    HypePendingApkCleanup.cleanup(context);
  }
}
