/*
 * Uploads the latest performance report on a background thread and keeps the server's receipt so
 * showCode can show the support code later. send claims a process-wide busy flag, reads the report
 * into memory within MAX, hashes it with SHA-256, and skips the upload when the same content
 * already has an unexpired receipt. Otherwise it gets a fresh Google ID token, POSTs the bytes,
 * and reads a size-limited JSON receipt. It checks the receipt against the local digest and
 * commits code, digest and expiry to one private preferences file. Every outcome is reported
 * through a toast, and the busy flag is always released.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalvator.launcher.auth.HypeGoogleAuth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.json.JSONObject;

public final class HypePerformanceUpload {
    // Upper bound for the uploaded report, in bytes.
    private static final int MAX = 8 * 1024 * 1024;
    private static final String ENDPOINT =
            "https://diagnostics.example/api/launcher/diagnostics";
    /**
     * Allows at most one upload at a time in this process; send sets it and the worker's finally
     * block clears it.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();

    private HypePerformanceUpload() {}

    /**
     * send and showCode share this one preferences file, which holds the keys code, sha256 and
     * expiresAt.
     */
    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("hype_performance_upload", Context.MODE_PRIVATE);
    }

    public static boolean isBusy() { return busy.get(); }

    /**
     * Toasts are posted to the UI thread; a null activity means the upload still runs silently,
     * and an activity that is finishing or destroyed by the time the runnable runs gets no toast.
     */
    private static void tell(Activity activity, String message) {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    HypeNotify.toast(activity, message);
                }
            });
        }
    }

    public static void send(Context context, Activity activity) {
        // The atomic compare-and-set both checks and claims the flag, so two quick taps cannot
        // start two workers; the loser only gets a toast and leaves busy untouched.
        if (!busy.compareAndSet(false, true)) {
            tell(activity, "Envio em andamento.");
            return;
        }
        // The worker uses the application context for the report and preferences; the activity is
        // only used for toasts.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                File source = HypePerformanceCapture.report(app);
                // A missing, empty or oversize file fails before any read or network work starts.
                if (!source.isFile() || source.length() == 0 || source.length() > MAX) {
                    throw new IOException("MissingReport");
                }
                ByteArrayOutputStream report = new ByteArrayOutputStream();
                try (InputStream input = new FileInputStream(source)) {
                    byte[] buffer = new byte[8 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // The file can change after the length check, so the running total is
                        // checked again. For example, with 8,385,000 bytes already buffered, an
                        // 8,192-byte read would exceed 8,388,608 and throw.
                        if (report.size() + count > MAX) throw new IOException("TooLarge");
                        report.write(buffer, 0, count);
                    }
                }
                byte[] body = report.toByteArray();
                StringBuilder digest = new StringBuilder();
                // Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64
                // characters; this string is the duplicate key and must also match the receipt.
                for (byte value : MessageDigest.getInstance("SHA-256").digest(body)) {
                    digest.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                String digestHex = digest.toString();
                // The same content with a stored, unexpired receipt is not sent again; with no
                // stored receipt, expiresAt defaults to 0 and this test fails. The early return
                // still passes through finally.
                if (digestHex.equals(state(app).getString("sha256", ""))
                        && state(app).getLong("expiresAt", 0) > System.currentTimeMillis()) {
                    tell(activity, "Diagnóstico já enviado. Consulte o código em Diagnóstico.");
                    return;
                }

                // The token is requested only after the duplicate check, so a repeat send needs no
                // sign-in; a null or empty token goes to the failure path.
                String token = HypeGoogleAuth.getFreshIdToken(app);
                if (token == null || token.isEmpty()) {
                    throw new IOException("SignInRequired");
                }
                connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                // Redirects are not followed, so a 3xx response fails the 201 check and the token
                // header is sent only to ENDPOINT.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                connection.setRequestProperty("X-Google-Id-Token", token);
                // The exact body length is declared up front, so the body streams with a fixed
                // Content-Length instead of being chunked.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }

                // Only 201 counts as accepted; any other status, including 200, is treated as a
                // failure.
                if (connection.getResponseCode() != 201) {
                    throw new IOException("UploadRejected");
                }
                // Bound the response size before parsing it.
                ByteArrayOutputStream receipt = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    int count;
                    byte[] buffer = new byte[1024];
                    while ((count = input.read(buffer)) != -1) {
                        // The receipt may be at most 8 * 1024 = 8,192 bytes; anything longer fails
                        // before JSON parsing.
                        if (receipt.size() + count > 8 * 1024) {
                            throw new IOException("InvalidReceipt");
                        }
                        receipt.write(buffer, 0, count);
                    }
                }
                // getString and getLong throw JSONException on missing or mistyped fields, which
                // lands in the generic failure path.
                JSONObject payload = new JSONObject(receipt.toString("UTF-8"));
                String code = payload.getString("code");
                long expiresAt = payload.getLong("expiresAt");
                // The code must be exactly 32 uppercase hex characters, the echoed sha256 must
                // equal the local digest so the receipt belongs to this body, and the expiry must
                // be in the future.
                if (!code.matches("[A-F0-9]{32}")
                        || !digestHex.equals(payload.getString("sha256"))
                        || expiresAt <= System.currentTimeMillis()) {
                    throw new IOException("InvalidReceipt");
                }

                // commit is synchronous and reports whether the write worked, so a failed write
                // shows the failure toast rather than the success toast.
                if (!state(app).edit()
                        .putString("code", code)
                        .putString("sha256", digestHex)
                        .putLong("expiresAt", expiresAt)
                        .commit()) {
                    throw new IOException("ReceiptNotSaved");
                }
                tell(activity, "Diagnóstico enviado! O código está em Configurações > Diagnóstico e vale por 24 horas.");
            } catch (Exception exception) {
                tell(activity, "Coleta salva. Não foi possível enviar. Use 'Enviar última coleta' em Diagnóstico.");
            } finally {
                // Runs on every path, including the duplicate early return, so the connection is
                // closed and a later send can start.
                if (connection != null) connection.disconnect();
                busy.set(false);
            }
        }, "hype-performance-upload").start();
    }

    /**
     * Returns null after a toast when no usable code exists; otherwise it returns the handle of
     * the shown modal.
     */
    public static HypeNuiModal.Handle showCode(Activity activity) {
        String code = state(activity).getString("code", "");
        long expiresAt = state(activity).getLong("expiresAt", 0);
        // A stored code past its expiry is treated the same as no code.
        if (code.isEmpty() || expiresAt <= System.currentTimeMillis()) {
            tell(activity, "Nenhum código válido. Envie a última coleta ou faça um novo diagnóstico.");
            return null;
        }
        // The regex inserts a hyphen after every group of four characters except the last, so a
        // 32-character code becomes eight groups, 39 characters long, for example
        // "0123-4567-...-CDEF".
        String formatted = code.replaceAll("(.{4})(?!$)", "$1-");
        // Uses the default locale's short date and short time.
        String validUntil = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT).format(new Date(expiresAt));
        return new HypeNuiModal.Builder(activity)
                .setTitle("Código do diagnóstico")
                .setMessage(formatted + "\n\nDisponível até " + validUntil
                        + ".\nEnvie este código para o suporte. Quem tiver o código pode consultar o relatório.")
                .setPositiveButton("Copiar código", () -> {
                    // The hyphenated form shown in the dialog is what gets copied.
                    ClipboardManager clipboard =
                            (ClipboardManager) activity.getSystemService(
                                    Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(
                                "Diagnóstico Hype", formatted));
                    }
                    tell(activity, "Código copiado.");
                    // The button callback is a Kotlin function type returning Unit, so the Java
                    // lambda must return Unit.INSTANCE.
                    return Unit.INSTANCE;
                })
                .setNegativeButton("Fechar", null)
                .show();
    }
}
