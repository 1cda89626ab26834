/*
 * Bakes remote players' appearance profiles on disk and hands them to the appearance editor one at
 * a time. Callers queue jobs with bake; the queue and the running job are only touched inside
 * main-looper posts, while all disk work runs on one low-priority IO thread. For each job, prepare
 * builds a profile directory from seed files, the descriptor and, for male profiles, a pinned
 * neutral base pack. startEditor then retries until the editor accepts it, and finish writes a
 * marker, prunes old profiles and pumps the next job. prepareBase and ensureInitialState extract
 * that base pack from assets, checked against SHA-256 pins, ahead of time.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HypeRemoteAppearance {
  private static final String TAG = "HypeRemoteAppearance";
  private static final String TAG483 = "HypeRemote483";

  private static final String BASE_VERSION = "remote-base-v6";
  private static final String BASE_DIR = "base-m";
  private static final String BAKE_VERSION = "authored-v1-remote-bake-v7-white-mask-black-v2-leg-skin-legacy471-e24db2a417b7b5e0";
  /**
   * Number of profile directories, not counting BASE_DIR, that prune keeps after a successful
   * bake.
   */
  private static final int MAX_PROFILE_DIRS = 2;
  /**
   * Total bytes that one prepare may copy across all seed files, seed trees and base files (96
   * MiB), enforced through the shared budget array in copyFile.
   */
  private static final long MAX_SEED_BYTES = 96L * 1024L * 1024L;

  // Wipes stale remote profiles once per process, before the engine starts.
  static synchronized void resetDiskBeforeEngine(File store) throws IOException {
    // The flag is set only after the whole sweep succeeds, so a thrown IOException leaves it false
    // and the next call sweeps again.
    if (initialDiskCleaned) return;
    // The cache root is a sibling of the store directory, named appearance-remote, under the
    // store's parent.
    File root = new File(store.getParentFile(), "appearance-remote");
    // Comparing canonical with absolute paths rejects a root reached through a symlink or dot
    // segments before anything is deleted.
    if (!root.getCanonicalFile().equals(root.getAbsoluteFile())) {
      throw new IOException("Remote cache root rejected");
    }
    File[] entries = root.listFiles();
    if (entries != null) {
      for (File entry : entries) {
        // Only 16-char lowercase hex names (profile hashes) and appearance-test are removed; any
        // other entry under the root is left alone.
        if (entry.getName().matches("[0-9a-f]{16}")
            || entry.getName().equals("appearance-test")) {
          deleteConfined(root, entry);
        }
      }
    }
    initialDiskCleaned = true;
  }

  private static void deleteConfined(File root, File target) throws IOException {
    // Each entry is checked before it is deleted: it must be non-symlinked and lie strictly below
    // root. Children are deleted first, depth-first, so a directory is empty by the time its own
    // delete runs.
    if (!target.getCanonicalFile().equals(target.getAbsoluteFile())
        || !target.getPath().startsWith(root.getPath() + File.separator)) {
      throw new IOException("Remote cache child rejected");
    }
    if (target.isDirectory()) {
      File[] children = target.listFiles();
      if (children == null) throw new IOException("Remote cache list failed");
      for (File child : children) deleteConfined(root, child);
    }
    // A target already gone, for example removed by a concurrent delete, counts as success rather
    // than a failure.
    if (!target.exists()) return;
    if (!target.delete()) throw new IOException("Remote cache removal failed");
  }

  private static final String[] BASE_PARTS = {
      "male.rig", "head.part", "uppr.part", "lowr.part", "feet.part", "jbib.part", "hair.part"
  };
  private static final String[] BASE_PNGS = {
      "av_m_head.png", "av_m_uppr.png", "av_m_lowr.png",
      "av_m_feet.png", "av_m_jbib.png", "av_m_hair.png"
  };
  private static final String[] SEED_DIRS = {"body-components", "extra-slots"};
  private static final String[] SEED_FILES = {
      "native-capabilities.json", "body-atlas-enabled.flag"
  };
  /**
   * The player's own slot files; prepare skips these names when copying the local parts, so a male
   * profile gets them from the neutral base instead.
   */
  private static final Set<String> PLAYER_PARTS = new HashSet<>(Arrays.asList(
      "male.rig", "head.part", "uppr.part", "lowr.part",
      "feet.part", "jbib.part", "hair.part"));

  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * A single worker thread serializes every disk task in this class (prepare, markers, pruning,
   * base extraction, retirement), so they never overlap.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor(work -> {
    Thread thread = new Thread(work, "hype-remote-bake");
    thread.setPriority(Thread.MIN_PRIORITY);
    return thread;
  });
  private static final ArrayDeque<Job> QUEUE = new ArrayDeque<>();
  private static Job running;
  private static volatile boolean baseRequested;
  private static boolean initialDiskCleaned;
  private static WeakReference<Activity> activityRef = new WeakReference<>(null);

  public static void retireDiskProfile(String directory, String nameHash) {
    // Invalid arguments are ignored silently; the hash must be exactly 16 lowercase hex digits.
    if (directory == null || nameHash == null || !nameHash.matches("[0-9a-f]{16}")) return;
    IO.execute(() -> {
      try {
        File path = new File(directory);
        File parent = path.getParentFile();
        // Deletion only proceeds when the path is <appearance-remote>/<nameHash> with no symlinked
        // or dot segments; any mismatch returns without logging.
        if (parent == null || !parent.getName().equals("appearance-remote")
            || !path.getName().equals(nameHash)
            || !path.getCanonicalFile().equals(path.getAbsoluteFile())) return;
        deleteConfined(parent, path);
        Log.i(TAG, "PROFILE_DISK_RETIRED hash=" + nameHash);
      } catch (IOException e) {
        Log.w(TAG, "Remote profile retirement", e);
      }
    });
  }

  private HypeRemoteAppearance() {}

  public static boolean bake(Activity activity, String hash, byte[] descriptor, String store, String local) {
    // Accepted descriptors are 16 to 8192 bytes long; anything else, or a malformed hash, returns
    // false before anything is queued.
    if (activity == null || hash == null || !hash.matches("[0-9a-f]{16}") || descriptor == null
        || descriptor.length < 16 || descriptor.length > 8192 || store == null || local == null) {
      return false;
    }
    // The descriptor is cloned, so the caller may reuse its array after the call; queuedAt is
    // stamped here on the calling thread.
    Job job = new Job(hash, descriptor.clone(), new File(store), new File(local));
    // Deduplication runs on the main looper: a job whose hash is already queued or running is
    // dropped. true is still returned, because the call only reports that the request was posted.
    MAIN.post(() -> {
      activityRef = new WeakReference<>(activity);
      for (Job queued : QUEUE) if (queued.hash.equals(job.hash)) return;
      if (running == null || !running.hash.equals(job.hash)) {
        QUEUE.add(job);
        // pump only starts work when nothing is running; otherwise the job waits for finish to
        // pump it.
        if (running == null) pump();
      }
    });
    return true;
  }

  public static boolean prepareBase(Activity activity, String store, String local) {
    // Already requested (or null store) returns activity != null without doing more work;
    // baseRequested is volatile because the IO thread resets it.
    if (activity == null || store == null || baseRequested) return activity != null;
    baseRequested = true;
    AssetManager assets = activity.getApplicationContext().getAssets();
    File storage = new File(store, BASE_DIR);
    IO.execute(() -> {
      File localDir = new File(local);
      // The local initial state is filled in before extraction; its boolean result is not checked
      // here.
      ensureInitialState(assets, localDir);
      try {
        extractBase(assets, storage, localDir);
        Log.i(TAG, "BASE_PACK_OK");
      } catch (Exception | OutOfMemoryError e) {
        Log.w(TAG, "base pack", e);
        // Clearing the flag on failure lets a later prepareBase call retry the extraction.
        baseRequested = false;
      }
    });
    return true;
  }

  private static void extractBase(AssetManager assets, File target, File local) throws Exception {
    String current = readText(new File(target, "base-ok.txt"));
    // base-ok.txt acts as a completion marker and is written last, so an interrupted extraction is
    // redone in full on the next call.
    if (("base-ok " + BASE_VERSION).equals(current)) return;
    Map<String, String> pins = new HashMap<>();
    for (String line : new String(readAsset(assets, "hype_remote_base/male/pack.txt"),
        StandardCharsets.UTF_8).split("\n")) {
      String[] row = line.trim().split(" ");
      if (row.length == 2 && row[0].matches("[0-9a-f]{64}")) pins.put(row[1], row[0]);
    }
    // The target is wiped first, so mkdirs returning false here really means creation failed, not
    // that the directory was already there.
    deleteTree(target);
    File parts = new File(target, "appearance-test/mobile-parts");
    File avatar = new File(target, "appearance-test/avatar");
    if (!parts.mkdirs() || !avatar.mkdirs()) throw new IOException("mkdir base");
    for (String name : BASE_PARTS) {
      writeAtomic(new File(parts, name), pinned(assets, name, pins));
    }
    for (String name : BASE_PNGS) {
      writeAtomic(new File(avatar, name), pinnedImage(assets, name, pins, local));
    }
    writeAtomic(new File(target, "base-ok.txt"),
        ("base-ok " + BASE_VERSION + "\n").getBytes(StandardCharsets.UTF_8));
  }

  public static synchronized boolean ensureInitialState(AssetManager assets, File local) {
    if (assets == null || local == null) return false;
    HypeLegTattoos.initialize(assets);
    try {
      File parts = new File(local, "mobile-parts");
      File avatar = new File(local, "avatar");
      boolean missing = false;
      // Only missing files trigger work; files already present are kept as they are and are not
      // re-hashed.
      for (String name : BASE_PARTS) missing |= !new File(parts, name).isFile();
      for (String name : BASE_PNGS) missing |= !new File(avatar, name).isFile();
      if (!missing) return true;
      Map<String, String> pins = new HashMap<>();
      for (String line : new String(readAsset(assets, "hype_remote_base/male/pack.txt"),
          StandardCharsets.UTF_8).split("\\n")) {
        String[] row = line.trim().split(" ");
        if (row.length == 2 && row[0].matches("[0-9a-f]{64}")) pins.put(row[1], row[0]);
      }
      // The isDirectory re-check after mkdirs tolerates another process creating the directory in
      // between.
      if (!parts.isDirectory() && !parts.mkdirs() && !parts.isDirectory()) {
        throw new IOException("mkdir " + parts);
      }
      if (!avatar.isDirectory() && !avatar.mkdirs() && !avatar.isDirectory()) {
        throw new IOException("mkdir " + avatar);
      }
      for (String name : BASE_PARTS) {
        File target = new File(parts, name);
        // Files are written one at a time, so a failure part-way leaves the earlier ones in place
        // for the next call to skip.
        if (!target.exists()) writeAtomic(target, pinned(assets, name, pins));
      }
      for (String name : BASE_PNGS) {
        File target = new File(avatar, name);
        if (!target.exists()) writeAtomic(target, pinnedImage(assets, name, pins, local));
      }
      Log.i(TAG, "INITIAL_STATE_OK");
      return true;
    } catch (Exception | OutOfMemoryError e) {
      Log.w(TAG, "initial state", e);
      return false;
    }
  }

  static byte[] naturalHair(File base, int row) throws IOException {
    // Rows outside 0..63 fall back to palette row 0.
    int selected = row < 0 || row > 63 ? 0 : row;
    Bitmap hair = HypeTexdbAssets.sourceBitmap(new File(base, "base-male/av_m_hair.png"), false);
    Bitmap palette = HypeTexdbAssets.sourceBitmap(
        new File(base, "face-runtime/hair-palette.png"), false);
    if (hair == null || palette == null) throw new IOException("Natural hair inputs missing");
    try {
      int width = hair.getWidth(), height = hair.getHeight();
      int[] pixels = new int[width * height], table = new int[64];
      hair.getPixels(pixels, 0, width, 0, 0, width, height);
      // Reads one 64-pixel row of the palette as the colour ramp.
      palette.getPixels(table, 0, 64, 0, selected, 64, 1);
      for (int i = 0; i < pixels.length; i++) {
        int pixel = pixels[i];
        int value = Math.max((pixel >>> 16) & 255,
            Math.max((pixel >>> 8) & 255, pixel & 255));
        // The brightest channel selects a fractional ramp position. For example, value 128 gives
        // 128*63/255 ≈ 31.62, so lower = 31, upper = 32 and alpha ≈ 0.62. Value 255 gives index
        // 63, where upper is clamped to 63.
        float index = Math.max(0f, Math.min(63f, value * (63f / 255f)));
        int lower = (int) index;
        int upper = Math.min(lower + 1, 63);
        float alpha = index - lower;
        int mapped = 0;
        // Each RGB channel is interpolated linearly between the two ramp entries, and the source
        // alpha byte is kept unchanged.
        for (int shift : new int[]{16, 8, 0}) {
          int color = Math.round(((table[lower] >>> shift) & 255) * (1f - alpha)
              + ((table[upper] >>> shift) & 255) * alpha);
          mapped |= color << shift;
        }
        pixels[i] = (pixel & 0xff000000) | mapped;
      }
      return HypeFemaleFaceCore.encodePng(pixels, width, height, java.util.zip.Deflater.BEST_COMPRESSION);
    } finally {
      hair.recycle();
      palette.recycle();
    }
  }

  private static byte[] pinnedImage(AssetManager assets, String name,
      Map<String, String> pins, File local) throws Exception {
    // When HypeTexdbAssets reports a source under local, images come from local/base-male and are
    // checked against the pin; otherwise the pinned copy bundled in assets is used.
    if (HypeTexdbAssets.at(local) != null) {
      File source = new File(local, "base-male/" + name);
      byte[] png = HypeTexdbAssets.sourcePNG(source, pins.get(name));
      if (png == null) throw new IOException("Texdb neutral base image missing");
      // Hair is recoloured with palette row 0, using the same ramp mapping as naturalHair, so the
      // returned bytes are the re-encoded PNG and not the pinned source file.
      if ("av_m_hair.png".equals(name)) {
        Bitmap hair = HypeTexdbAssets.sourceBitmap(source, false);
        Bitmap palette = HypeTexdbAssets.sourceBitmap(
            new File(local, "face-runtime/hair-palette.png"), false);
        if (hair == null || palette == null) throw new IOException("Neutral hair palette missing");
        try {
          int width = hair.getWidth(), height = hair.getHeight();
          int[] pixels = new int[width * height], table = new int[64];
          hair.getPixels(pixels, 0, width, 0, 0, width, height);
          palette.getPixels(table, 0, 64, 0, 0, 64, 1);
          for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int value = Math.max((pixel >>> 16) & 255,
                Math.max((pixel >>> 8) & 255, pixel & 255));
            float index = Math.max(0f, Math.min(63f, value * (63f / 255f)));
            int lower = (int) index, upper = Math.min(lower + 1, 63);
            float alpha = index - lower;
            int mapped = 0;
            for (int shift : new int[]{16, 8, 0}) {
              int color = Math.round(((table[lower] >>> shift) & 255) * (1f - alpha)
                  + ((table[upper] >>> shift) & 255) * alpha);
              mapped |= color << shift;
            }
            pixels[i] = (pixel & 0xff000000) | mapped;
          }
          return HypeFemaleFaceCore.encodePng(pixels, width, height, java.util.zip.Deflater.BEST_COMPRESSION);
        } finally { hair.recycle(); palette.recycle(); }
      }
      return png;
    }
    return pinned(assets, name, pins);
  }

  private static byte[] pinned(AssetManager assets, String name, Map<String, String> pins) throws Exception {
    byte[] data = readAsset(assets, "hype_remote_base/male/" + name);
    String expected = pins.get(name);
    // A name with no pin, or with a digest that differs, is rejected, so only files listed in
    // pack.txt with matching hashes are ever written.
    if (expected == null || !expected.equals(sha256(data))) throw new IOException("pacote neutro sem pino: " + name);
    return data;
  }

  private static byte[] readAsset(AssetManager assets, String name) throws IOException {
    try (InputStream stream = assets.open(name)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[65536];
      int read;
      while ((read = stream.read(buffer)) > 0) {
        out.write(buffer, 0, read);
        // The size limit is checked after each chunk, so a read can go up to one 64 KiB buffer
        // past 8 MiB before it throws.
        if (out.size() > 8 * 1024 * 1024) throw new IOException("asset grande");
      }
      return out.toByteArray();
    }
  }

  private static String sha256(byte[] data) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
    StringBuilder hex = new StringBuilder(64);
    // Produces 64 lowercase hex characters, the same form the pack.txt pin parser accepts.
    for (byte value : hash) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return hex.toString();
  }

  private static void pump() {
    // Runs on the main looper; running is claimed before the IO task starts, which keeps a second
    // job from starting until finish clears it.
    if (running != null || QUEUE.isEmpty()) return;
    Job job = QUEUE.poll();
    running = job;
    IO.execute(() -> {
      long startedWorkerAt = SystemClock.uptimeMillis();
      String fail = null;
      try {
        prepare(job);
      } catch (Exception | OutOfMemoryError e) {
        fail = "prepare " + e.getClass().getSimpleName();
        Log.w(TAG, "prepare", e);
      }
      job.preparedAt = SystemClock.uptimeMillis();
      Log.i(TAG483, "BAKE_PREPARED " + job.hash + " female=" + (job.female ? 1 : 0)
          + " queue=" + (startedWorkerAt - job.queuedAt)
          + "ms prepare=" + (job.preparedAt - startedWorkerAt) + "ms"
          + (fail == null ? "" : " " + fail));
      String result = fail;
      // The decision hops back to the main looper because startEditor and finish read and write
      // running.
      MAIN.post(() -> {
        if (result != null) finish(job, false, result);
        else startEditor(job);
      });
    });
  }

  private static void startEditor(Job job) {
    Activity activity = activityRef.get();
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      finish(job, false, "activity");
      return;
    }
    // bakeRemote returning false means the editor did not take the job; the two callbacks report
    // success or failure later.
    if (HypeAppearanceEditor.bakeRemote(activity, job.profile, job.local, job.female,
        () -> finish(job, true, null), () -> finish(job, false, "editor"))) {
      job.editorAt = SystemClock.uptimeMillis();
      Log.i(TAG483, "BAKE_EDITOR " + job.hash + " tries=" + job.tries
          + " busy=" + (job.editorAt - job.preparedAt) + "ms");
      // A 120 s timeout is armed once the editor accepts; if the job has already finished, finish
      // ignores the late call because running no longer points at it.
      MAIN.postDelayed(() -> finish(job, false, "timeout"), 120000L);
      return;
    }
    // Retries every 300 ms for up to 600 attempts, about 180 s, before giving up as editor_busy.
    if (++job.tries < 600) MAIN.postDelayed(() -> startEditor(job), 300L);
    else finish(job, false, "editor_busy");
  }

  private static void finish(Job job, boolean ok, String reason) {
    // Only the running job can finish, so duplicate callbacks and timeouts for an older job are
    // no-ops.
    if (running != job) return;
    long editorDoneAt = SystemClock.uptimeMillis();
    IO.execute(() -> {
      try {
        // The marker reads, for example, "ok <hash> m white-mask-black-v2-leg-skin" or "fail
        // <hash> timeout"; a null reason is written as "?".
        writeMarker(job, ok ? "ok " + job.hash + (job.female ? " f" : " m")
            + " white-mask-black-v2-leg-skin"
            : "fail " + job.hash + " " + (reason == null ? "?" : reason));
        // Pruning happens only after a successful bake, and the current profile's directory is
        // passed as newest so it survives.
        if (ok) prune(job.storage.getParentFile(), job.storage);
      } catch (Exception e) { Log.w(TAG, "marker", e); }
      long doneAt = SystemClock.uptimeMillis();
      Log.i(TAG483, "BAKE_DONE " + job.hash + " ok=" + (ok ? 1 : 0)
          + (reason == null ? "" : " reason=" + reason)
          + " editor=" + (job.editorAt == 0 ? -1 : editorDoneAt - job.editorAt) + "ms"
          + " marker=" + (doneAt - editorDoneAt) + "ms"
          + " total=" + (doneAt - job.queuedAt) + "ms");
      MAIN.post(() -> {
        // running is cleared only after the marker task, so the next job's prepare cannot delete
        // this job's storage while the marker is being written.
        if (running == job) running = null;
        pump();
      });
    });
    Log.i(TAG, (ok ? "BAKE_OK " : "BAKE_FAIL ") + job.hash + (reason == null ? "" : " " + reason));
  }

  private static void prepare(Job job) throws IOException {
    File root = job.storage.getParentFile();
    if (root == null) throw new IOException("storage");
    if (!root.isDirectory() && !root.mkdirs()) throw new IOException("mkdir " + root);
    // A bake version change wipes every cached profile except the base pack.
    File version = new File(root, "bake-version.txt");
    boolean schemaOk = BAKE_VERSION.equals(readText(version));
    // Every directory except BASE_DIR is deleted, and the version file is rewritten, so old-format
    // profiles are never reused.
    if (!schemaOk) {
      File[] old = root.listFiles();
      if (old != null) {
        for (File entry : old) {
          if (entry.isDirectory() && !BASE_DIR.equals(entry.getName())) deleteTree(entry);
        }
      }
      writeAtomic(version, (BAKE_VERSION + "\n").getBytes(StandardCharsets.UTF_8));
    }
    // The job's storage is always rebuilt from scratch, even when the same hash was baked before.
    deleteTree(job.storage);
    if (!job.profile.mkdirs()) throw new IOException("mkdir " + job.profile);
    // A single-element array lets copyFile subtract from one budget shared by all copies in this
    // prepare.
    long[] budget = {MAX_SEED_BYTES};
    for (String name : SEED_FILES) {
      File source = new File(job.local, name);
      if (source.isFile()) copyFile(source, new File(job.profile, name), budget);
    }

    // The descriptor decides the body type, and it also writes state into the profile.
    job.female = HypeAppearanceDescriptor.applyState(job.descriptor, job.profile, null, job.local);
    if (!job.female) {
      File base = new File(job.storage.getParentFile(), BASE_DIR + "/appearance-test");
      // If the base pack is missing or stale, it is re-extracted here; this needs a live activity
      // for its AssetManager and fails the job otherwise.
      if (!("base-ok " + BASE_VERSION).equals(readText(new File(base.getParentFile(), "base-ok.txt")))) {
        Activity activity = activityRef.get();
        if (activity == null) throw new IOException("base_pack_activity_missing");
        try {
          extractBase(activity.getApplicationContext().getAssets(), base.getParentFile(), job.local);
        } catch (Exception e) { throw new IOException("base_pack_refresh", e); }
      }
      for (String name : SEED_DIRS) {
        File source = new File(job.local, name);
        if (source.isDirectory()) copyTree(source, new File(job.profile, name), budget);
      }
      File localParts = new File(job.local, "mobile-parts");
      File profileParts = new File(job.profile, "mobile-parts");
      if (!profileParts.isDirectory() && !profileParts.mkdirs()) throw new IOException("mkdir parts");
      File[] parts = localParts.listFiles();
      // Non-player parts from local are copied first; the base parts copied next take the player
      // slots, and base wins for any shared file name.
      if (parts != null) for (File part : parts) {
        if (part.isFile() && !PLAYER_PARTS.contains(part.getName())) {
          copyFile(part, new File(profileParts, part.getName()), budget);
        }
      }
      copyTree(new File(base, "mobile-parts"), profileParts, budget);
      copyTree(new File(base, "avatar"), new File(job.profile, "avatar"), budget);
      new File(job.profile, "face-runtime/wardrobe/catalog-male-cache").mkdirs();
    } else {
      new File(job.profile, "female-local-input").mkdirs();
      new File(job.profile, "female-local-head-selection").mkdirs();
      new File(job.profile, "face-runtime/wardrobe/catalog-female-cache").mkdirs();
    }
  }

  private static void prune(File root, File newest) {
    // Only directories count; bake-version.txt and other files in root are ignored.
    File[] dirs = root == null ? null : root.listFiles(File::isDirectory);
    if (dirs == null) return;
    dirs = Arrays.stream(dirs).filter(d -> !BASE_DIR.equals(d.getName()))
                 .toArray(File[]::new);
    if (dirs.length <= MAX_PROFILE_DIRS) return;
    // Oldest first by mtime; with four profile directories, the two oldest are deleted unless one
    // of them is newest.
    Arrays.sort(dirs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
    for (int i = 0; i < dirs.length - MAX_PROFILE_DIRS; i++) {
      if (!dirs[i].equals(newest)) deleteTree(dirs[i]);
    }
  }

  private static void writeMarker(Job job, String state) throws IOException {
    if (!job.storage.isDirectory() && !job.storage.mkdirs()) throw new IOException("mkdir");
    writeAtomic(new File(job.storage, "remote-bake.txt"), (state + "\n").getBytes(StandardCharsets.UTF_8));
    // The directory mtime orders profiles for pruning.
    job.storage.setLastModified(System.currentTimeMillis());
  }

  private static void copyTree(File source, File target, long[] budget) throws IOException {
    File[] children = source.listFiles();
    // A missing or unreadable source is skipped silently, without creating the target directory.
    if (children == null) return;
    if (!target.isDirectory() && !target.mkdirs()) throw new IOException("mkdir " + target);
    for (File child : children) {
      if (child.isDirectory()) copyTree(child, new File(target, child.getName()), budget);
      else if (child.isFile()) copyFile(child, new File(target, child.getName()), budget);
    }
  }

  private static void copyFile(File source, File target, long[] budget) throws IOException {
    long length = source.length();
    // The whole file's length is charged before copying. For example, a 10 MiB file leaves about
    // 86 MiB of the 96 MiB budget; a file larger than what remains fails the whole prepare.
    if (length > budget[0]) throw new IOException("seed_too_large");
    budget[0] -= length;
    HypeAppearanceDiskBudget.beforeWrite(target, length);
    byte[] buffer = new byte[65536];
    try (FileInputStream in = new FileInputStream(source);
         FileOutputStream out = new FileOutputStream(target)) {
      int read;
      while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
    }
  }

  private static void writeAtomic(File target, byte[] data) throws IOException {
    HypeAppearanceDiskBudget.beforeWrite(target, data.length);
    File temporary = new File(target.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(temporary)) {
      out.write(data);
      // The data is synced before the rename, so readers see either the old file or the complete
      // new one.
      out.getFD().sync();
    }
    // If the rename fails, the target is deleted and the rename tried once more; only a second
    // failure is reported.
    if (!temporary.renameTo(target)) {
      target.delete();
      if (!temporary.renameTo(target)) throw new IOException("rename " + target);
    }
  }

  private static String readText(File file) {
    byte[] data = HypeAppearanceDescriptor.read(file);
    // Returns null for a missing or unreadable file; trimming drops the trailing newline that
    // writers add, so comparisons such as "base-ok " + BASE_VERSION match.
    return data == null ? null : new String(data, StandardCharsets.UTF_8).trim();
  }

  /**
   * Best effort, unlike deleteConfined: it follows no path checks and only logs failures without
   * throwing.
   */
  private static void deleteTree(File target) {
    if (target == null || !target.exists()) return;
    File[] children = target.isDirectory() ? target.listFiles() : null;
    if (children != null) for (File child : children) deleteTree(child);
    if (!target.delete()) Log.w(TAG, "nao apagou " + target);
  }

  private static final class Job {
    final String hash; final byte[] descriptor; final File storage, profile, local;
    /**
     * queuedAt is fixed when the job is built; tries counts editor attempts; female is set by
     * prepare on the IO thread and read on the main looper after the post.
     */
    final long queuedAt = SystemClock.uptimeMillis(); int tries; boolean female;
    long preparedAt; long editorAt;
    Job(String h, byte[] d, File s, File l) {
      // The profile is always <storage>/appearance-test, which is also the name
      // resetDiskBeforeEngine sweeps.
      hash = h; descriptor = d; storage = s; profile = new File(s, "appearance-test"); local = l;
    }
  }
}
