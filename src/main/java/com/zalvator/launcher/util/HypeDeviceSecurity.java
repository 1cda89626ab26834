/*
 * Checks the device for signs of root or debugging and builds localized explanations for the
 * result. reason() runs its checks in a fixed order: root indicators, then an attached debugger,
 * then the debuggable flag on the application. The first hit wins and is stored, with a detail
 * string, in two volatile static fields. message() uses that stored detail only when it is asked
 * about the same Reason the last check returned, so it gives the full text only after reason() has
 * run. Emulator detection from ABIs and build strings replaces the message with an
 * emulator-authorization text. emulatorRootFound() repeats the file and PATH checks without
 * producing text.
 */
package com.zalvator.launcher.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;

import java.io.File;
import java.util.Locale;

public final class HypeDeviceSecurity {

    /**
     * NONE means no check matched. ROOT covers test-keys builds, known su and Magisk paths, and su
     * on PATH. DEBUGGING covers an attached debugger or a debuggable APK.
     */
    public enum Reason { NONE, ROOT, DEBUGGING }

    /**
     * Any one of these paths merely existing counts as root. Entries under /data/adb/ are reported
     * as Magisk and the rest as root files. File.exists() also returns false when a path cannot be
     * accessed.
     */
    private static final String[] ROOT_FILES = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/vendor/bin/su",
            "/data/adb/magisk",
            "/data/adb/modules",
            "/system/app/Superuser.apk",
            "/system/priv-app/Superuser.apk"
    };

    /**
     * Written by remember() and read by message(), possibly from different threads. volatile makes
     * each write visible, but the pair is not updated atomically.
     */
    private static volatile Reason lastReason = Reason.NONE;
    private static volatile String lastDetail = "";

    private HypeDeviceSecurity() {}

    /**
     * Any x86 or i686 ABI is enough to return true, whatever the build strings say. Otherwise the
     * Build fields are joined and searched for known emulator substrings. For example, HARDWARE
     * "ranchu" returns true, and so does "nox" appearing inside any field.
     */
    public static boolean isKnownEmulator() {
        for (String abi : Build.SUPPORTED_ABIS) {
            String lower = abi.toLowerCase(Locale.ROOT);
            if (lower.startsWith("x86") || lower.startsWith("i686")) {
                return true;
            }
        }
        String sig = (Build.FINGERPRINT + ' ' + Build.HARDWARE + ' ' + Build.PRODUCT
                + ' ' + Build.MANUFACTURER + ' ' + Build.MODEL).toLowerCase(Locale.ROOT);
        return sig.contains("bluestacks")
                || sig.contains("ldplayer")
                || sig.contains("nox")
                || sig.contains("genymotion")
                || sig.contains("goldfish")
                || sig.contains("ranchu")
                || sig.contains("vbox")
                || sig.contains("sdk_gphone")
                || sig.contains("generic_x86");
    }

    /**
     * Root takes precedence over debugging, and an attached debugger is reported before the
     * debuggable flag. Every call overwrites the stored state, so a clean result resets it to NONE
     * with an empty detail.
     */
    public static Reason reason(Context context) {
        String rootReason = rootIndicator(context);
        if (rootReason != null) {
            return remember(Reason.ROOT, rootReason);
        }
        if (Debug.isDebuggerConnected()) {
            return remember(Reason.DEBUGGING, HypeLanguage.text(context,
                    "Há um depurador conectado ao app. Encerre a sessão de depuração, feche o app e abra de novo.",
                    "Hay un depurador conectado a la aplicación. Finaliza la depuración, cierra la aplicación y ábrela de nuevo.",
                    "A debugger is attached to the app. End the debugging session, close the app and open it again."));
        }
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return remember(Reason.DEBUGGING, HypeLanguage.text(context,
                    "Este APK é uma versão de teste. Instale o APK oficial do site.",
                    "Este APK es una versión de prueba. Instala el APK oficial del sitio web.",
                    "This APK is a test version. Install the official APK from the website."));
        }
        return remember(Reason.NONE, "");
    }

    private static Reason remember(Reason reason, String detail) {
        // The detail is written before the reason. message() reads lastReason first, so seeing the
        // new reason guarantees the matching or a newer detail is visible.
        lastDetail = detail;
        lastReason = reason;
        return reason;
    }

    /**
     * Returns a localized description of the first indicator found, or null when none is found.
     * This lets reason() tell a root hit from a clean device.
     */
    private static String rootIndicator(Context context) {
        String tags = Build.TAGS;
        // Build.TAGS can be null, so it is checked first. A "test-keys" tag alone counts as root.
        if (tags != null && tags.contains("test-keys")) {
            return HypeLanguage.text(context,
                    "sistema assinado com chaves de teste (ROM modificada)",
                    "sistema firmado con claves de prueba (ROM modificada)",
                    "system signed with test keys (modified ROM)");
        }
        for (String path : ROOT_FILES) {
            if (new File(path).exists()) {
                // For example, "/data/adb/magisk" gives "Magisk found at /data/adb/magisk", and
                // "/system/xbin/su" gives "root file found at /system/xbin/su" in English.
                return (path.startsWith("/data/adb/")
                        ? HypeLanguage.text(context,
                                "Magisk encontrado em ",
                                "Magisk encontrado en ",
                                "Magisk found at ")
                        : HypeLanguage.text(context,
                                "arquivo de root encontrado em ",
                                "archivo de root encontrado en ",
                                "root file found at ")) + path;
            }
        }
        String pathEnv = System.getenv("PATH");
        if (pathEnv != null) {
            for (String dir : pathEnv.split(":")) {
                // Empty PATH entries, from "::" or a leading or trailing ":", are skipped instead
                // of being passed to File as a parent.
                if (dir.isEmpty()) continue;
                File su = new File(dir, "su");
                if (su.exists()) {
                    return HypeLanguage.text(context,
                            "comando su encontrado em ",
                            "comando su encontrado en ",
                            "su command found at ") + dir;
                }
            }
        }
        return null;
    }

    /**
     * The emulator check runs before anything else for every non-NONE reason. On such devices, the
     * root or debugging detail is never shown.
     */
    public static String message(Context context, Reason reason) {
        if (reason != Reason.NONE && isKnownEmulator()) {
            return HypeLanguage.text(context,
                    "Este emulador precisa de autorização individual na área administrativa do site.",
                    "Este emulador necesita una autorización individual en el área administrativa del sitio web.",
                    "This emulator needs individual authorization in the website’s administration area.");
        }
        // Detail is kept only when the caller's reason matches the last result stored by reason().
        // If they differ, the generic wording below is used. For example, after a ROOT hit on
        // "/sbin/su", asking about ROOT gives "...modified system (root file found at /sbin/su).
        // Disable root...".
        String detail = reason == lastReason ? lastDetail : "";
        if (reason == Reason.ROOT) {
            return HypeLanguage.text(context,
                    "Este aparelho apresenta root ou sistema modificado",
                    "Este dispositivo tiene root o un sistema modificado",
                    "This device has root access or a modified system") + (detail.isEmpty() ? "" : (" (" + detail + ")"))
                    + HypeLanguage.text(context,
                    ". Desative o root para baixar a DATA e jogar.",
                    ". Desactiva el root para descargar los datos y jugar.",
                    ". Disable root to download game data and play.");
        }
        if (reason == Reason.DEBUGGING) {
            if (detail.isEmpty()) {
                return HypeLanguage.text(context,
                        "Encerre a sessão de depuração e use o APK oficial para baixar a DATA e jogar.",
                        "Finaliza la depuración y usa el APK oficial para descargar los datos y jugar.",
                        "End the debugging session and use the official APK to download game data and play.");
            }
            // The detail goes on its own line after a header, because the "\n" ends the localized
            // prefix.
            return HypeLanguage.text(context,
                    "Para baixar a DATA e jogar, resolva o item abaixo.\n",
                    "Para descargar los datos y jugar, resuelve el siguiente problema.\n",
                    "To download game data and play, resolve the following issue.\n") + detail;
        }
        // NONE yields an empty string, so callers can treat an empty result as "nothing to show".
        return "";
    }

    /**
     * Repeats the ROOT_FILES and PATH su lookups from rootIndicator but skips the test-keys check.
     * It returns only a boolean and leaves lastReason and lastDetail unchanged.
     */
    public static boolean emulatorRootFound() {
        for (String path : ROOT_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        String pathEnv = System.getenv("PATH");
        if (pathEnv != null) {
            for (String dir : pathEnv.split(":")) {
                if (dir.isEmpty()) continue;
                File su = new File(dir, "su");
                if (su.exists()) {
                    return true;
                }
            }
        }
        return false;
    }
}
