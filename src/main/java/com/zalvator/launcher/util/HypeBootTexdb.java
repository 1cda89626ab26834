/*
 * Restores texdb boot files bundled under the texdb_boot assets into app storage, one folder per
 * queue. Files that are missing or empty are copied, or every file in a queue when that queue's
 * repair marker exists. Each copy is written to a temporary file, synced and then atomically
 * renamed over the target. mobileReady checks for the mobile index plus at least one complete
 * dat/toc/tmb set.
 */
package com.zalvator.launcher.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.zalvator.launcher.util.logging.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class HypeBootTexdb {
  private static final String ASSET_ROOT = "texdb_boot";
  private static final String TAG = "HypeBootTexdb";

  private HypeBootTexdb() {}

  public static void ensure(Context context) {
    if (context == null) return;
    AssetManager assets = context.getAssets();
    // Counts copied files only so the result can be logged.
    int restored = 0;
    try {
      String[] queues = assets.list(ASSET_ROOT);
      if (queues == null) return;
      for (String queue : queues) {
        // A repair marker forces every file of this queue to be copied again.
        File marker = HypeStoragePaths.file(context, ".texdb-repair-" + queue);
        boolean repairing = marker.isFile();
        String[] files = assets.list(ASSET_ROOT + "/" + queue);
        if (files == null) continue;
        boolean allCopied = true;
        for (String file : files) {
          File target = HypeStoragePaths.file(context, "texdb/" + queue + "/" + file);
          // Outside repair mode, existing non-empty files are left untouched.
          if (!repairing && target.isFile() && target.length() > 0L) {
            continue;
          }
          // In the mobile queue an asset is copied only if its .dat file is already on disk. For
          // example, mobile.pvr.toc needs mobile.pvr.dat, and mobile.txt needs mobile.dat.
          if ("mobile".equals(queue) && !datPresent(context, queue, file)) {
            continue;
          }
          try {
            if (repairing && target.isFile()) {
              // Keep one backup of the file being replaced.
              File parent = target.getParentFile();
              File broken = new File(parent, "." + file + ".before-texdb386");
              // An existing backup is never overwritten, so it keeps the file from the first
              // repair.
              if (!broken.exists()) Files.copy(target.toPath(), broken.toPath());
            }
            copyAsset(assets, ASSET_ROOT + "/" + queue + "/" + file, target);
            restored++;
          } catch (Exception e) {
            allCopied = false;
            Log.e(TAG, "falha ao restaurar " + file + ": " + e.getMessage());
          }
        }
        // The marker is kept if any copy failed, so the next call repairs the whole queue again.
        if (repairing && allCopied && !marker.delete()) {
          Log.e(TAG, "marcador de reparo nao removido: " + queue);
        }
      }
      if (restored > 0) Log.i(TAG, "restaurados " + restored + " arquivos de boot do texdb");
    } catch (Exception e) {
      Log.e(TAG, "ensure falhou", e);
    }
  }

  public static boolean mobileReady(Context context) {
    if (context == null) return false;
    if (!nonempty(HypeStoragePaths.file(context, "texdb/mobile/mobile.txt"))) return false;
    // Any one of the three texture formats is enough, as long as its dat, toc and tmb files are
    // all non-empty.
    String[] forms = {"pvr", "dxt", "etc"};
    for (String form : forms) {
      String name = "texdb/mobile/mobile." + form;
      if (nonempty(HypeStoragePaths.file(context, name + ".dat"))
          && nonempty(HypeStoragePaths.file(context, name + ".toc"))
          && nonempty(HypeStoragePaths.file(context, name + ".tmb"))) {
        return true;
      }
    }
    return false;
  }

  private static boolean datPresent(Context context, String queue, String assetIndex) {
    int dot = assetIndex.lastIndexOf('.');
    // A name with no dot, or with only a leading dot, returns false, so that asset is skipped.
    if (dot <= 0) return false;
    File target =
        HypeStoragePaths.file(
            context, "texdb/" + queue + "/" + assetIndex.substring(0, dot) + ".dat");
    return nonempty(target);
  }

  private static boolean nonempty(File file) {
    return file.isFile() && file.length() > 0L;
  }

  private static void copyAsset(AssetManager assets, String asset, File target)
      throws Exception {
    File parent = target.getParentFile();
    if (parent != null && !parent.exists()) parent.mkdirs();
    File temporary = new File(parent, "." + target.getName() + ".repair-tmp");
    try (InputStream in = assets.open(asset);
        FileOutputStream out = new FileOutputStream(temporary)) {
      byte[] buffer = new byte[64 * 1024];
      int count;
      while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
      out.flush();
      // Syncing before the rename keeps the target from ever being replaced by a partly written
      // file.
      out.getFD().sync();
    }
    // The atomic move swaps the target in one step, so readers see either the old file or the new
    // one.
    Files.move(
        temporary.toPath(),
        target.toPath(),
        StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE);
  }
}
