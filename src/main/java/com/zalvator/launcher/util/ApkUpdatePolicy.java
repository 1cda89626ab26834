/*
 * Whether a checked update archive may be handed to the installer: a real package (1 MiB or
 * more) of this app, not older than the installed build nor than the version asked for, signed
 * by exactly the installed build's signers.
 */
package com.zalvator.launcher.util;

import java.util.Set;

public final class ApkUpdatePolicy {
    private static final long MIN_LENGTH = 1024 * 1024;

    private ApkUpdatePolicy() {}

    public static boolean ready(long length, String installedPkg, String archivePkg, long currentCode,
                                long newCode, int wantVersion, Set<String> installedSigners,
                                Set<String> downloadedSigners) {
        if (length < MIN_LENGTH || installedPkg == null || !installedPkg.equals(archivePkg)) return false;
        if (currentCode <= 0 || newCode < currentCode) return false;
        if (wantVersion > 0 && newCode < wantVersion) return false;
        return installedSigners != null && downloadedSigners != null && !installedSigners.isEmpty()
                && installedSigners.equals(downloadedSigners);
    }
}
