/*
 * Deletes a downloaded update APK from the app's external files folder once the installed version
 * code has reached the version recorded for that download, and treats any failure as "leave it for
 * later".
 */
package com.zalvator.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.io.File;

/** Deletes the pending update APK once an equal or newer version is installed. */
public final class HypePendingApkCleanup {

    private HypePendingApkCleanup() {}

    public static void cleanup(@NonNull Context context) {
        try {
            // The stored identity is expected as "<versionCode>|<rest>", for example "42|abc",
            // which yields a pending version of 42.
            SharedPreferences preferences = context.getSharedPreferences("hype_apk_resume", Context.MODE_PRIVATE);
            String identity = preferences.getString("identity", "");
            int separator = identity.indexOf('|');
            // The default "" and any value without '|' give -1, and a leading '|' gives 0, so both
            // mean nothing is pending.
            if (separator <= 0) {
                return;
            }
            // A non-numeric prefix throws here and ends up in the catch below, leaving the file
            // untouched.
            long pendingVersionCode = Long.parseLong(identity.substring(0, separator));
            long installedVersionCode =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            // Deletion needs both codes positive and installed >= pending: installed 42 against
            // pending 42 deletes, installed 41 keeps the APK.
            if (pendingVersionCode <= 0 || installedVersionCode <= 0 || installedVersionCode < pendingVersionCode) {
                return;
            }
            // getExternalFilesDir may be null, in which case File resolves the name against the
            // working directory and isFile() will normally be false.
            File apk = new File(context.getExternalFilesDir(null), "hype_update.apk");
            if (apk.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                apk.delete();
            }
        } catch (Throwable ignored) {
            // Best-effort cleanup.
        }
    }
}
