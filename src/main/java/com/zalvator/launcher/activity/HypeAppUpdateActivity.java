/*
 * Downloads an app update over HTTP, checks it, and hands it to the system package installer, with
 * progress shown on a full-screen landscape view. The URL, requested version code and mandatory
 * flag come from intent extras. A background thread resumes or restarts the download, writing into
 * one fixed file and posting progress and results to the main thread through a handler. The bytes
 * pass a SHA-256 check against an expected hash derived from the URL, then a package check
 * (package name, version codes, signers and a policy call) before install. Install is re-checked
 * each time it is attempted, including after the user returns from the unknown-sources settings
 * page.
 */
package com.zalvator.launcher.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.zalvator.game.R;
import com.zalvator.launcher.util.ApkDownloadValidation;
import com.zalvator.launcher.util.ApkUpdatePolicy;
import com.zalvator.launcher.util.LauncherProgress;
import com.zalvator.launcher.util.LauncherUi;
import com.zalvator.launcher.util.UpdateFlow;
import com.zalvator.launcher.view.HypeDownloadView;
import com.zalvator.launcher.view.PrivateLauncherMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class HypeAppUpdateActivity extends AppCompatActivity {

    /**
     * Callers pass the download link, the minimum version code (0 means no minimum) and whether
     * the screen may be dismissed; a missing mandatory extra counts as true.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_VERSION = "version";
    public static final String EXTRA_MANDATORY = "mandatory";

    private static final String APK_NAME = "hype_update.apk";
    private static final int BLACK_BG = 0xAA000000;
    private static final int TEXT_WHITE = 0xFFF0F0F0;
    private static final int TEXT_DIM = 0xFFAAAAAA;
    private static final int ACCENT = 0xFFC93D3D;
    private static final int ACCENT_ALPHA = 0x40C93D3D;

    /**
     * Every UI change from the download thread is posted through this main-looper handler, because
     * views may only be touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private HypeDownloadView preview;
    private TextView tvTitle;
    private TextView tvSub;
    private TextView tvPct;
    private TextView tvSize;
    private TextView tvSpeed;
    private TextView tvVersion;
    private FrameLayout barTrack;
    private View barFill;
    private LinearLayout actions;
    private TextView btnMain;
    private TextView btnQuit;

    private TextureView videoBg;
    private android.media.MediaPlayer videoPlayer;

    private String url = "";
    private int wantVersion = 0;
    private boolean mandatory = true;
    private File apkFile;
    /**
     * These flags are written on the main thread and read on the worker thread, so they are
     * volatile. The worker checks cancelled between buffer writes.
     */
    private volatile boolean cancelled = false;
    private volatile boolean downloading = false;
    /**
     * Size and mtime recorded by the last successful hash check, or -1 when none holds. isReady
     * only accepts a file that still matches both values.
     */
    private volatile long verifiedApkLength = -1;
    private volatile long verifiedApkMtime = -1;
    /**
     * Holds the last rejection code, or READY. The corrupt-file error appends it so the failing
     * step is visible on screen.
     */
    private volatile String validationReason = "NOT_CHECKED";
    private boolean waitingInstallPermission;
    private boolean privateFixture;
    private UpdateFlow updateFlow;

    /**
     * Records the code, logs it and overwrites a one-line diagnostic file, then always returns
     * false so checks can write "return rejectArchive(...)". A failure to write the diagnostic is
     * ignored.
     */
    private boolean rejectArchive(String reason) {
        validationReason = reason;
        android.util.Log.w("HypeApkValidation", reason + " requested=" + wantVersion);
        try {
            java.io.File diagnostic = new java.io.File(getExternalFilesDir(null),
                    "hype_update_validation.txt");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(diagnostic, false)) {
                out.write((reason + " requested=" + wantVersion + "\n")
                        .getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            }
        } catch (Exception diagnosticError) {
            // The outcome is already final; diagnostics must not alter it.
        }
        return false;
    }

    /**
     * Clears the witness first, so a failed or missing check never leaves an older file's approval
     * standing. A missing file returns false without recording a reason; only hash problems are
     * recorded.
     */
    private boolean verifyDownloadedHash() {
        verifiedApkLength = -1;
        verifiedApkMtime = -1;
        if (apkFile == null || !apkFile.isFile()) return false;
        String expected = ApkDownloadValidation.expectedSha(url);
        if (expected == null) return rejectArchive("EXPECTED_SHA_MISSING_OR_INVALID");
        try {
            long length = apkFile.length();
            long modified = apkFile.lastModified();
            String actual = ApkDownloadValidation.sha256(apkFile);
            // Reject the hash if the file changed while it was being read.
            if (length != apkFile.length() || modified != apkFile.lastModified()) {
                return rejectArchive("FILE_CHANGED_DURING_HASH");
            }
            if (!expected.equals(actual)) return rejectArchive("SHA256_MISMATCH");
            verifiedApkLength = length;
            verifiedApkMtime = modified;
            return true;
        } catch (Exception hashError) {
            return rejectArchive("HASH_READ_EXCEPTION_" + hashError.getClass().getSimpleName());
        }
    }

    /**
     * One unit is 1/600 of screen height. On a 1080-pixel-tall screen the unit is 1.8, so
     * scaleToScreen(15) gives 27 px; results below 1 are raised to 1.
     */
    private float unit() { return getResources().getDisplayMetrics().heightPixels / 600f; }
    private int scaleToScreen(float value) { return Math.max(1, Math.round(unit() * value)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.zalvator.launcher.util.HypeLanguage.apply(this);
        // This screen always runs in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra(EXTRA_URL);
            wantVersion = intent.getIntExtra(EXTRA_VERSION, 0);
            mandatory = intent.getBooleanExtra(EXTRA_MANDATORY, true);
        }
        if (url == null) url = "";

        LauncherUi.immersiveNoCutout(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fixture mode only draws a fixed sample state (42%) and returns before a file path is
        // set, so no download or install path can run.
        privateFixture = intent != null && intent.getBooleanExtra("hype_private_fixture", false);
        updateFlow = new UpdateFlow(privateFixture);
        setContentView(buildUi());
        if (privateFixture) {
            tvTitle.setText("Baixando app");
            tvSize.setText("42 MB / 100 MB");
            setPct(42);
            PrivateLauncherMenu.previewBack(this, preview);
            return;
        }

        // One fixed path in the app's external files dir; reusing it across launches is what lets
        // a partial download resume.
        apkFile = new File(getExternalFilesDir(null), APK_NAME);

        if (url.isEmpty()) {
            showError(getString(R.string.apk_update_link_missing));
        } else {
            start();
        }
    }

    private void onStoreButtonClick(View v) {
        openPlayStore();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-apply the immersive no-cutout presentation whenever focus returns.
        if (hasFocus) LauncherUi.immersiveNoCutout(this);
        // After the user leaves for the permission page and comes back, focus returns here.
        // Install proceeds only if permission is now granted and the file still passes every
        // isReady check.
        if (!privateFixture && hasFocus && waitingInstallPermission && !downloading && apkFile != null
                && canInstall() && isReady(apkFile)) {
            waitingInstallPermission = false;
            install();
        }
    }

    @Override
    public void onBackPressed() {
        if (privateFixture) { finish(); return; }
        if (mandatory) return; // a mandatory update cannot be dismissed
        super.onBackPressed();
    }

    private void start() {
        // Returns at once when updateFlow.begin() refuses. showError calls updateFlow.failed()
        // before the retry button leads back here.
        if (!updateFlow.begin()) return;
        if (privateFixture || isFinishing() || isDestroyed()) return;
        cancelled = false;
        actions.setVisibility(View.GONE);
        setState(getString(R.string.apk_update_downloading), getString(R.string.apk_update_keep_open));
        setPct(0);
        tvSpeed.setText("—");
        tvSize.setText("—");
        downloading = true;
        // Network and file I/O run on a named worker thread; work() reports back only through
        // handler posts.
        new Thread(this::work, "hype-apk-update").start();
    }

    private void work() {
        HttpURLConnection conn = null;
        try {
            // If a file left by an earlier run already hashes correctly and passes the package
            // checks, install is offered with no network access.
            if (verifyDownloadedHash() && isReady(apkFile)) {
                handler.post(() -> {
                    downloading = false;
                    if (cancelled) return;
                    if (!canInstall()) askInstallPermission(); else install();
                });
                return;
            }
            // Bind the persistent partial image to the exact paired identity.
            // A new version/link can otherwise be appended to an unrelated
            // earlier prefix at the same path.
            SharedPreferences resume = getSharedPreferences("hype_apk_resume", MODE_PRIVATE);
            // The identity is the version code plus the URL, for example version 57 with its link.
            // Any change to either wipes the partial file before resuming.
            String identity = wantVersion + "|" + url;
            if (!identity.equals(resume.getString("identity", ""))) {
                if (apkFile.exists() && !apkFile.delete()) {
                    throw new IllegalStateException(getString(R.string.apk_update_file_busy));
                }
                // commit() writes synchronously, so the new identity is stored before any bytes
                // for it reach the file.
                resume.edit().putString("identity", identity).commit();
            }
            // The resume offset is the current file length, or 0 when no file exists.
            long offset = apkFile.isFile() ? apkFile.length() : 0L;
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Read timeout, not a total-download timeout: slow but live links
            // keep working while a dead socket cannot wedge the activity.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // A Range request asks only for bytes after the saved prefix; a 40 MiB partial file
            // sends bytes=41943040-.
            if (offset > 0) conn.setRequestProperty("Range", "bytes=" + offset + "-");
            int responseCode = conn.getResponseCode();
            // 416 is the HTTP status for an unsatisfiable range. The second request sends no Range
            // header, so it cannot return 416 again for the same reason.
            if (responseCode == 416) {
                // The server rejected the saved range: discard the partial
                // file and restart once from the beginning.
                conn.disconnect();
                if (apkFile.exists() && !apkFile.delete()) {
                    throw new IllegalStateException(getString(R.string.apk_update_file_busy));
                }
                offset = 0L;
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                responseCode = conn.getResponseCode();
            }
            // Only a 206 reply is appended. A 200 reply to a Range request is the whole body, so
            // the old prefix is deleted and writing starts at zero.
            boolean append = responseCode == HttpURLConnection.HTTP_PARTIAL;
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new IllegalStateException("HTTP " + responseCode);
            }
            if (!append) {
                offset = 0L;
                if (apkFile.isFile() && !apkFile.delete()) {
                    throw new IllegalStateException(getString(R.string.apk_update_file_busy));
                }
            }
            // getContentLengthLong returns -1 when the length is unknown, which makes total 0
            // below and disables the percentage and completeness check.
            long remaining = conn.getContentLengthLong();
            if (append && !ApkDownloadValidation.validRange(conn.getHeaderField("Content-Range"), offset, remaining)) {
                // A 206 response must be exactly the bytes after our saved
                // prefix; otherwise appending would corrupt the image.
                rejectArchive("INVALID_CONTENT_RANGE");
                throw new IllegalStateException("INVALID_CONTENT_RANGE");
            }
            // The file is about to change, so any earlier witness is dropped before writing
            // begins.
            verifiedApkLength = -1;
            verifiedApkMtime = -1;
            // With a 40 MiB prefix and a 60 MiB 206 body, total is 100 MiB and the counter starts
            // at 40 MiB.
            long total = remaining > 0 ? remaining + offset : 0L;
            byte[] buffer = new byte[131072];
            long downloaded = offset, lastPublished = 0, sampleTime = System.nanoTime();
            long sampleStart = downloaded;
            double bytesPerSecond = 0;
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(apkFile, append)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // A cancelled run returns with the partial file kept and the identity
                    // unchanged, so a later run with the same version and URL resumes from it.
                    if (cancelled) return;
                    out.write(buffer, 0, n);
                    downloaded += n;
                    long now = System.nanoTime();
                    // Speed is averaged over windows longer than 0.7 s. For example, 3 MiB
                    // arriving in 1.5 s gives 2 MiB/s, shown as 2.0 MB/s.
                    if (now - sampleTime > 700_000_000L) {
                        bytesPerSecond = (downloaded - sampleStart) / ((now - sampleTime) / 1e9);
                        sampleTime = now; sampleStart = downloaded;
                    }
                    // Progress is posted only after more than 256 KiB beyond the last post, which
                    // is every third 128 KiB buffer at most, so the main queue is not flooded.
                    if (downloaded - lastPublished > 262144) {
                        lastPublished = downloaded;
                        publish(downloaded, total, bytesPerSecond);
                    }
                }
            }
            // One last post makes the display show the exact final count even when the last
            // stretch was under the threshold.
            publish(downloaded, total, bytesPerSecond);
            // A short body is caught here only when the length was known; otherwise the hash check
            // below decides.
            if (total > 0 && downloaded != total) {
                throw new IllegalStateException(getString(R.string.apk_update_incomplete));
            }
            // Hashing runs on the worker thread; only its boolean result is carried into the
            // main-thread post.
            final boolean downloadedHashVerified = verifyDownloadedHash();

            handler.post(() -> {
                downloading = false;
                // onDestroy sets cancelled, so a result arriving after the screen has closed
                // changes nothing.
                if (cancelled) return;
                setState(getString(R.string.apk_update_checking), getString(R.string.apk_update_almost));
                if (downloadedHashVerified && isReady(apkFile)) {
                    if (!canInstall()) askInstallPermission(); else install();
                } else {
                    showError(getString(R.string.apk_update_corrupt) + " (" + validationReason + ")");
                }
            });
        } catch (Throwable t) {
            // IllegalStateException messages here are user-facing texts or status codes such as
            // "HTTP 404"; any other failure is reported as offline.
            final String reason = (t instanceof IllegalStateException && t.getMessage() != null)
                    ? t.getMessage() : getString(R.string.apk_update_offline);
            handler.post(() -> {
                downloading = false;
                if (!cancelled) showError(getString(R.string.apk_update_failed, reason));
            });
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Runs on the worker thread. It formats the text there and posts only the view updates, for
     * example "42.0 MB / 100.0 MB".
     */
    private void publish(long done, long total, double bytesPerSecond) {
        final int pct = total > 0 ? LauncherProgress.percent(done, total) : 0;
        final String size = total > 0 ? (fmtMB(done) + " / " + fmtMB(total)) : fmtMB(done);
        // Anything at or below 1 byte/s, including the initial 0 before the first sample window,
        // shows a dash.
        final String speed = bytesPerSecond > 1 ? String.format(Locale.US, "%.1f MB/s", bytesPerSecond / 1024 / 1024) : "—";
        handler.post(() -> { setPct(pct); tvSize.setText(size); tvSpeed.setText(speed); });
    }

    /**
     * Turns signatures into a set of Base64 strings so signer lists from the two parsers can be
     * compared as sets. Null arrays and null entries yield an empty set or are skipped.
     */
    private static java.util.Set<String> signatureSet(Signature[] values) {
        java.util.Set<String> result = new java.util.HashSet<>();
        if (values == null) return result;
        for (Signature signature : values) {
            if (signature != null) {
                result.add(Base64.encodeToString(signature.toByteArray(), Base64.NO_WRAP));
            }
        }
        return result;
    }

    /**
     * Checks run from cheapest to most costly: fixture, existence, size, hash witness, then
     * package parsing. The first failure records its code and returns false.
     */
    private boolean isReady(File candidate) {
        // The private preview is never installable.
        if (privateFixture) return rejectArchive("FIXTURE_NOT_INSTALLABLE");
        if (candidate == null || !candidate.isFile()) return rejectArchive("FILE_MISSING");
        // Anything under 1 MiB cannot be a real update.
        if (candidate.length() < 1024 * 1024) return rejectArchive("FILE_TOO_SMALL");
        // A size+mtime witness ties the image that was hashed to the image
        // being parsed.
        if (verifiedApkLength != candidate.length() || verifiedApkMtime != candidate.lastModified()) {
            return rejectArchive("SHA_NOT_VERIFIED_FOR_CURRENT_FILE");
        }
        // signingFlag is the request whose results the code reads through signingInfo below; the
        // GET_SIGNATURES queries form the second, older view.
        final int signingFlag = 0x08000000;
        try {
            PackageManager pm = getPackageManager();
            // Parsing the archive reads package metadata from the downloaded file without
            // installing it; null means the file is not a parseable package.
            PackageInfo downloaded = pm.getPackageArchiveInfo(candidate.getAbsolutePath(), signingFlag);
            if (downloaded == null) return rejectArchive("ARCHIVE_PARSE_NULL");
            PackageInfo installed = pm.getPackageInfo(getPackageName(), signingFlag);
            // The legacy GET_SIGNATURES results are cross-checked against the
            // signing-certificate results; they must not disagree.
            PackageInfo downloadedLegacy = pm.getPackageArchiveInfo(candidate.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            PackageInfo installedLegacy = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (downloadedLegacy != null) {
                // Each older-query result may be null and is then not compared; when present, its
                // package name and version code must match the signingInfo query.
                if (!downloaded.packageName.equals(downloadedLegacy.packageName)
                        || downloaded.getLongVersionCode() != downloadedLegacy.getLongVersionCode()) {
                    return rejectArchive("ARCHIVE_PARSER_METADATA_DISAGREES");
                }
            }
            if (installedLegacy != null) {
                if (!installed.packageName.equals(installedLegacy.packageName)
                        || installed.getLongVersionCode() != installedLegacy.getLongVersionCode()) {
                    return rejectArchive("INSTALLED_PARSER_METADATA_DISAGREES");
                }
            }
            if (!getPackageName().equals(downloaded.packageName)) return rejectArchive("PACKAGE_MISMATCH");

            long currentCode = installed.getLongVersionCode();
            long newCode = downloaded.getLongVersionCode();
            android.util.Log.i("HypeApkValidation", "versions installed=" + currentCode +
                    " archive=" + newCode + " requested=" + wantVersion);
            // Compare version codes only: the downloaded artifact, the
            // installed APK and the requested code.
            if (currentCode <= 0) return rejectArchive("INSTALLED_VERSION_INVALID");

            // Never install an older artifact over the current build.
            if (newCode < currentCode) return rejectArchive("ARCHIVE_OLDER_THAN_INSTALLED");
            // Example: installed 50, archive 52 and requested 53 passes the installed check but is
            // rejected here. A requested code of 0 skips this check.
            if (wantVersion > 0 && newCode < wantVersion) return rejectArchive("ARCHIVE_OLDER_THAN_REQUESTED");

            // selectSigners merges the two signer views; a null result is treated as unavailable
            // or disagreeing, and the install is refused.
            java.util.Set<String> installedSigners = ApkDownloadValidation.selectSigners(
                    signatureSet(installed.signingInfo == null ? null
                            : installed.signingInfo.getApkContentsSigners()),
                    signatureSet(installedLegacy == null ? null : installedLegacy.signatures));
            java.util.Set<String> downloadedSigners = ApkDownloadValidation.selectSigners(
                    signatureSet(downloaded.signingInfo == null ? null
                            : downloaded.signingInfo.getApkContentsSigners()),
                    signatureSet(downloadedLegacy == null ? null
                            : downloadedLegacy.signatures));
            if (installedSigners == null || downloadedSigners == null) {
                return rejectArchive("SIGNERS_UNAVAILABLE_OR_PARSERS_DISAGREE");
            }
            if (installedSigners.isEmpty() || downloadedSigners.isEmpty()) {
                return rejectArchive("SIGNERS_EMPTY");
            }
            // Set equality requires exactly the same signers on both sides, not just overlap.
            if (!installedSigners.equals(downloadedSigners)) return rejectArchive("SIGNERS_MISMATCH");

            // The policy call receives every value checked above, so it has the final say after
            // all the local checks pass.
            if (!ApkUpdatePolicy.ready(candidate.length(), getPackageName(), downloaded.packageName,
                    currentCode, newCode, wantVersion, installedSigners, downloadedSigners)) {
                return rejectArchive("POLICY_REJECTED");
            }
            validationReason = "READY";
            return true;
        } catch (Exception packageProbeError) {
            return rejectArchive("PACKAGE_READ_EXCEPTION_" + packageProbeError.getClass().getSimpleName());
        }
    }

    /**
     * Any exception from the permission query counts as not allowed, which routes the flow to the
     * settings prompt.
     */
    private boolean canInstall() {
        try {
            return getPackageManager().canRequestPackageInstalls();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Sets the flag that onWindowFocusChanged uses to resume the install, and turns the main
     * button into a shortcut to the settings page.
     */
    private void askInstallPermission() {
        waitingInstallPermission = true;
        setState(getString(R.string.apk_update_install_authorize), getString(R.string.apk_update_install_permission));
        btnMain.setText(getString(R.string.apk_update_permissions_open));
        btnMain.setOnClickListener(v -> {
            try {
                // The per-app unknown-sources page is tried first; the general security page is
                // the fallback.
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (Throwable ignored) {
                try {
                    startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                } catch (Throwable ignoredToo) {
                    // This ROM may hide both pages. Keep the file queued; the
                    // next focus return will install immediately if allowed.
                }
            }
        });
        actions.setVisibility(View.VISIBLE);
    }

    /**
     * Runs isReady again because the file could have changed since it was last checked.
     */
    private void install() {
        if (privateFixture || isFinishing() || isDestroyed()) return;
        // Re-validate the file right before handing it to the system
        // package installer.
        if (!isReady(apkFile)) {
            showError("APK invalido ou assinatura incompativel.");
            return;
        }
        waitingInstallPermission = false;
        try {
            // The file is shared through the app's FileProvider authority, package name plus
            // ".provider", with read permission granted to the installer.
            Uri apk = FileProvider.getUriForFile(this, getPackageName() + ".provider", apkFile);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(apk, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
            // Starting the installer does not mean the install finished; the button lets the user
            // open it again if they cancel.
            setState(getString(R.string.apk_update_installing), getString(R.string.apk_update_install_confirm));
            btnMain.setText(getString(R.string.apk_update_install_again));
            btnMain.setOnClickListener(v -> install());
            actions.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
            showError(getString(R.string.apk_update_installer_failed));
        }
    }

    /**
     * Opens the store app first; if that fails, it falls back to the web listing for the same
     * package.
     */
    private void openPlayStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))
                    .setPackage("com.android.vending"));
        } catch (Throwable ignored) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()))); } catch (Throwable ignoredToo) { /* UI-only URL open. */ }
        }
    }

    /**
     * Reuses the preview view's own text fields. The two buttons are plain TextViews added to its
     * action row, and the main button starts the download by default.
     */
    private View buildUi() {
        preview = new HypeDownloadView(this);
        tvTitle = preview.title; tvSub = preview.notice; tvPct = preview.percent;
        tvSize = preview.size; tvSpeed = new TextView(this); tvVersion = new TextView(this);
        actions = preview.actions;
        btnMain = new TextView(this);
        btnMain.setText("Tentar novamente");
        btnMain.setTextColor(Color.WHITE);
        btnMain.setPadding(scaleToScreen(15), scaleToScreen(12), scaleToScreen(15), scaleToScreen(12));
        btnMain.setOnClickListener(v -> start());
        actions.addView(btnMain);

        btnQuit = new TextView(this);
        btnQuit.setText("Voltar");
        btnQuit.setTextColor(Color.WHITE);
        btnQuit.setPadding(scaleToScreen(15), scaleToScreen(12), scaleToScreen(15), scaleToScreen(12));
        // The back button only closes the screen in fixture mode or when the update is optional;
        // otherwise the tap does nothing.
        btnQuit.setOnClickListener(v -> { if (privateFixture || !mandatory) finish(); });
        actions.addView(btnQuit);

        tvTitle.setText(getString(R.string.apk_update_preparing));
        return preview;
    }

    private void setState(String title, String notice) {
        tvTitle.setText(title); tvSub.setText(notice);
    }

    private void setPct(int pct) { preview.progress(pct); }

    /**
     * Marks the flow failed and clears the downloading flag so start() and the focus handler can
     * proceed again, then offers retry.
     */
    private void showError(String message) {
        if (privateFixture || isFinishing() || isDestroyed()) return;
        updateFlow.failed(); downloading = false;
        setState(getString(R.string.apk_update_interrupted), message);
        btnMain.setText(getString(R.string.apk_update_retry));
        btnMain.setOnClickListener(v -> start());
        actions.setVisibility(View.VISIBLE);
    }

    /**
     * Uses binary units: 5,242,880 bytes shows as 5.0 MB, and 1536 MiB shows as 1.50 GB.
     */
    private static String fmtMB(long bytes) {
        double mb = bytes / 1024.0 / 1024.0;
        return mb >= 1024 ? String.format(Locale.US, "%.2f GB", mb / 1024.0)
                : String.format(Locale.US, "%.1f MB", mb);
    }

    /**
     * Sets cancelled so the worker stops at its next buffer and its posts are skipped, and drops
     * queued posts before the views go away.
     */
    @Override protected void onDestroy() {
        if (updateFlow != null) updateFlow.close();
        cancelled = true;
        handler.removeCallbacksAndMessages(null);
        if (videoPlayer != null) { try { videoPlayer.release(); } catch (Throwable ignored) {} videoPlayer = null; }
        super.onDestroy();
    }
}
