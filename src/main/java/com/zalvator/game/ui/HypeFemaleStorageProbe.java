/*
 * Runs a one-shot self-test of the prepared composition cache inside the app's own external
 * appearance-test directory, started by a flag file. install checks the root and starts a daemon
 * thread that polls for the flag, parses a sequence number from it, deletes it and calls execute.
 * execute composes three cases through HypeFemalePreparedCache, checks that copies are
 * independent, that a repeated identity is rejected and that released entries are removed, and
 * audits open descriptors before and after. The JSON report goes to a temp file created
 * exclusively, which is then renamed to the result file.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import com.zalvator.game.ui.female.HypeFemaleCombinedHead;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HypeFemaleStorageProbe {
  /**
   * Set by the first install call that passes the flag and package checks, so at most one polling
   * thread runs; it is cleared again only when root validation fails.
   */
  private static final AtomicBoolean STARTED = new AtomicBoolean();

  private HypeFemaleStorageProbe() {}

  /**
   * Turns every failed check into an IOException with the given message, so all checks abort a run
   * through the same exception path.
   */
  private static void need(boolean condition, String message) throws IOException {
    if (!condition) throw new IOException(message);
  }

  /**
   * Reads the whole file into memory and fails as soon as the running total would exceed limit; a
   * 100-byte flag with limit 64 fails on the first 100-byte read, before any bytes are kept.
   */
  private static byte[] read(File file, int limit) throws IOException {
    try (InputStream input = new FileInputStream(file);
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int count; (count = input.read(buffer)) != -1; ) {
        need(output.size() + count <= limit, "Probe input too large");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  /**
   * Returns the SHA-256 digest as lowercase hex, two characters per byte, so 32 bytes give 64
   * characters; the mask maps negative bytes to 0 to 255 before formatting.
   */
  private static String sha(byte[] value) throws Exception {
    StringBuilder result = new StringBuilder();
    for (byte item : MessageDigest.getInstance("SHA-256").digest(value))
      result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return result.toString();
  }

  /**
   * O_EXCL makes creation fail if any file already exists at the path instead of overwriting it,
   * and 0600 limits access to the owner; sync pushes the bytes to storage before close.
   */
  private static void exclusiveDebugExport(File file, byte[] value) throws Exception {
    FileDescriptor descriptor =
        Os.open(
            file.getPath(),
            OsConstants.O_WRONLY | OsConstants.O_CREAT | OsConstants.O_EXCL,
            0600);
    try (FileOutputStream output = new FileOutputStream(descriptor)) {
      output.write(value);
      output.getFD().sync();
    } finally {
      // Closes the raw descriptor only if the stream's close has not already invalidated it.
      if (descriptor.valid()) Os.close(descriptor);
    }
  }

  /**
   * Snapshots this process's open descriptors: the total, a sorted count per path below an
   * appearance-test directory, and counts of sockets and anonymous inodes.
   */
  private static JSONObject fdAudit() throws Exception {
    JSONObject audit = new JSONObject();
    JSONObject appearanceFiles = new JSONObject();
    String[] descriptors = new File("/proc/self/fd").list();
    need(descriptors != null, "Owned process FD inventory failed");
    audit.put("total", descriptors.length);
    TreeMap<String, Integer> owned = new TreeMap<>();
    int sockets = 0;
    int anonymous = 0;
    for (String descriptor : descriptors) {
      try {
        // A descriptor can close between listing and readlink; the ErrnoException then leaves it
        // out of the breakdown, though it still counts in total.
        String target = Os.readlink("/proc/self/fd/" + descriptor);
        int index = target.indexOf("/appearance-test/");
        if (index >= 0) {
          String relative = target.substring(index + "/appearance-test/".length());
          // Counts repeats per relative path; two descriptors open on .../appearance-test/a.png
          // give a.png the value 2.
          owned.put(relative, owned.containsKey(relative) ? owned.get(relative) + 1 : 1);
        } else if (target.startsWith("socket:")) sockets++;
        else if (target.startsWith("anon_inode:")) anonymous++;
      } catch (ErrnoException ignored) {
        // Skip descriptors that cannot be resolved.
      }
    }
    for (Map.Entry<String, Integer> entry : owned.entrySet())
      appearanceFiles.put(entry.getKey(), entry.getValue());
    audit.put("appearanceFiles", appearanceFiles);
    audit.put("sockets", sockets);
    audit.put("anonymous", anonymous);
    return audit;
  }

  /**
   * Runs one probe pass for the sequence and returns the report; any failed check throws, and
   * install turns that into a REJECTED report.
   */
  private static JSONObject execute(Context context, File root, long sequence) throws Exception {
    JSONObject response = new JSONObject();
    response.put("sequence", sequence);
    response.put("pid", android.os.Process.myPid());
    response.put("uid", android.os.Process.myUid());
    response.put("fdBefore", fdAudit());
    HypeFemalePreparedCache.Scope cache = HypeFemalePreparedCache.open(context);
    File cacheRoot = new File(context.getCacheDir(), "hype-female-prepared");
    // Entry count of the cache directory just after open, compared at the end to show every entry
    // made here was removed.
    int recoveryResidue = cacheRoot.list().length;
    JSONArray outputs = new JSONArray();
    File input = new File(root, "female-storage-input");
    File head = new File(input, "head.part");
    File body = new File(input, "base.png");
    File overlays = new File(input, "overlays");
    File atlas = new File(input, "atlas.png");
    File mask = new File(input, "mask.png");
    int rejected = 0;
    // Each case reads its own spec JSON from the input directory and composes under an identity
    // unique to this sequence and case.
    for (String spec : new String[] {"none", "eyes0", "all-eyes27"}) {
      HypeFemaleCombinedHead.Operation composition =
          HypeFemaleCombinedHead.capture(
              overlays,
              head,
              body,
              new File(input, spec + ".json"),
              atlas,
              mask);
      String identity = "head-" + sequence + "-" + spec + ".png";
      try (HypeFemalePreparedCache.Prepared prepared =
          cache.composeAt(composition, sequence, identity)) {
        need(prepared.generation() == sequence, "Prepared generation changed");
        // Flipping a bit in the first copy and taking a second proves each call returns an
        // independent array whose bytes still match the recorded sha256.
        byte[] snapshot = prepared.copyForTypedNativeCapture();
        snapshot[0] ^= 1;
        byte[] again = prepared.copyForTypedNativeCapture();
        need(!Arrays.equals(snapshot, again) && prepared.sha256().equals(sha(again)),
            "Prepared bytes were aliased");
        try {
          // Composing the same identity again must fail with the expected message; if it were
          // accepted, the IOException thrown next is caught by this same catch and fails the
          // message check.
          cache.composeAt(composition, sequence, identity);
          throw new IOException("Collision was accepted");
        } catch (IOException expected) {
          need(expected.getMessage().contains("New prepared candidate required"),
              "Wrong collision rejection");
          need(prepared.sha256().equals(sha(prepared.copyForTypedNativeCapture())),
              "Collision changed owned output");
        }
        rejected++;
        File debug = new File(root, "female-storage-" + sequence + "-" + spec + ".png");
        // Exports the unmodified second copy; exclusive creation makes a reused sequence fail here
        // rather than overwrite an earlier export.
        exclusiveDebugExport(debug, again);
        JSONObject item = new JSONObject();
        item.put("case", spec);
        item.put("file", debug.getName());
        item.put("sha256", sha(again));
        outputs.put(item);
      }
      // Once the try block has closed prepared, its file in the cache directory must be gone.
      File generationFile = new File(cacheRoot, identity);
      need(!generationFile.exists(), "Prepared cache release did not remove owned file");
      // Only the first case tries writing a candidate outside the cache; it either succeeds and
      // the file is deleted, or fails with the atomic link message, and the result is reported.
      if (spec.equals("none")) {
        File external = new File(root, "female-storage-link-" + sequence + ".png");
        need(!external.exists(), "New external link probe required");
        boolean supported;
        try {
          composition.composeCandidate(external);
          supported = true;
        } catch (IOException expected) {
          need(
              expected.getMessage().contains("atomic link commit failed"),
              "Wrong external link failure");
          supported = false;
        }
        if (supported) {
          need(external.delete(), "Owned external link cleanup failed");
        }
        need(!external.exists(), "External link probe left a file");
        response.put("externalHardLinkSupported", supported);
      }
    }
    response.put("outputs", outputs);
    response.put("collisionRejections", rejected);
    response.put("cloneIsolation", true);
    // True only when the cache directory holds as many entries as it did just after open.
    response.put("internalCacheEntriesRestored", cacheRoot.list().length == recoveryResidue);
    // Permission bits of the cache directory as a decimal number, so mode 0700 is reported as 448.
    response.put("rootMode", Os.lstat(cacheRoot.getPath()).st_mode & 0777);
    response.put("fdAfter", fdAudit());
    response.put("status", "PASS_INTERNAL_APP_UID_TYPED_COMPOSITOR_CACHE");
    response.put("nativeAppearanceModified", false);
    return response;
  }

  /**
   * Starts the probe only for one specific package, when the flag file already exists under
   * appearanceRoot, no probe has started, and the canonical root equals appearance-test under the
   * app's external files directory; otherwise it returns with no effect.
   */
  public static void install(Activity activity, String appearanceRoot) {
    if (activity == null || appearanceRoot == null) return;
    if (!"com.hype.compactplay".equals(activity.getPackageName())) return;
    File requested = new File(appearanceRoot);
    if (!new File(requested, "female-storage-probe.flag").isFile()) return;
    if (!STARTED.compareAndSet(false, true)) return;
    Context context = activity.getApplicationContext();
    File root;
    try {
      root = requested.getCanonicalFile();
      // Comparing canonical files rejects a root whose symlinks or .. segments resolve somewhere
      // else.
      need(
          root.equals(new File(context.getExternalFilesDir(null), "appearance-test").getCanonicalFile()),
          "Owned private appearance root required");
    } catch (Exception error) {
      // Clears the started flag so a later call with a valid root can still start the probe.
      STARTED.set(false);
      return;
    }
    Thread thread = new Thread(() -> {
      try {
        // Polls every 500 ms; continue also runs the sleep, so a missing flag just waits for the
        // next check.
        for (; ; Thread.sleep(500)) {
          File flag = new File(root, "female-storage-probe.flag");
          if (!flag.isFile()) continue;
          // The flag path must already be canonical and lstat must report a regular file, so a
          // symlinked flag is rejected.
          need(flag.equals(flag.getCanonicalFile()) && OsConstants.S_ISREG(Os.lstat(flag.getPath()).st_mode),
              "Regular probe flag required");
          // The flag must hold a positive sequence and the word run, separated by whitespace; 12
          // run gives sequence 12.
          String[] tokens = new String(read(flag, 64), StandardCharsets.UTF_8)
              .trim()
              .split("\\s+");
          need(tokens.length == 2 && tokens[1].equals("run"), "Exact probe command required");
          long sequence = Long.parseLong(tokens[0]);
          need(sequence > 0, "Fresh probe sequence required");
          // Deleting the flag before the run keeps the same command from running twice.
          need(flag.delete(), "Probe flag consumption failed");
          JSONObject response;
          try {
            response = execute(context, root, sequence);
          } catch (Exception error) {
            // A failed run still produces a report with the sequence and the exception text.
            response = new JSONObject();
            response.put("sequence", sequence);
            response.put("pid", android.os.Process.myPid());
            response.put("status", "REJECTED");
            response.put("error", error.toString());
          }
          File temp = new File(root, "female-storage-probe-" + sequence + ".ack.tmp");
          // Writing an exclusive temp file and then renaming it means the result file never holds
          // a partial report.
          exclusiveDebugExport(temp, response.toString().getBytes(StandardCharsets.UTF_8));
          need(
              temp.renameTo(new File(root, "female-storage-probe-result.json")),
              "Owned probe ACK replacement failed");
          // The thread ends after one command, and because STARTED stays set, a later install call
          // will not start another.
          return;
        }
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
      } catch (Exception error) {
        // Only the exception's class name is logged.
        Log.e("PrivateFemaleStorage", "Probe failed before ACK: " + error.getClass().getSimpleName());
      }
    }, "PrivateFemaleStorageProbe");
    // As a daemon, the polling thread does not hold up VM shutdown.
    thread.setDaemon(true);
    thread.start();
  }
}
