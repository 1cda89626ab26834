/*
 * The launcher's character-selection session: one entry request is current at a time. A request
 * asks the launcher's signed connect call (HypeApiClient.connect) for an entry ticket for the
 * selected server with a fresh Google ID token; the ticket is handed once, either to the game's
 * launch (by the epoch the launcher puts on the game intent as "hypeSessionEpoch") or to the
 * request that asked for it (reconnect, startup refresh). The character picked in the game is
 * kept here for the services that name it (X-Character-UUID).
 */
package com.zalvator.launcher.api;

import android.app.Activity;
import android.content.Context;

import com.zalvator.game.DeviceSerial;
import com.zalvator.launcher.auth.HypeGoogleAuth;
import com.zalvator.launcher.util.HypeServerThemeHelper;

/** Sessão de entrada com seleção de personagens. */
public final class HypeMulticharsSession {

    private static final Object LOCK = new Object();
    private static long epochs;
    private static RequestHandle current;
    private static boolean connection;
    private static String characterUuid = "";
    private static String serverKey = "";
    private static String host = "";
    private static int port = 7777;

    private HypeMulticharsSession() {}

    /** One entry request; compared by identity. */
    public static final class RequestHandle {
        /** The launch epoch the launcher passes to the game as "hypeSessionEpoch". */
        public final long epoch;
        public final String key;
        private String ticket = "";
        private long ticketAt;
        private boolean launchTaken;

        private RequestHandle(long epoch, String key) {
            this.epoch = epoch;
            this.key = key;
        }
    }

    /** Outcome of {@link #request}. */
    public static final class Result {
        public final boolean cancelled;
        public final boolean available;
        public final boolean success;
        public final String error;

        Result(boolean cancelled, boolean available, boolean success, String error) {
            this.cancelled = cancelled;
            this.available = available;
            this.success = success;
            this.error = error;
        }
    }

    /** Progress text while a request runs. */
    public interface Progress {
        void onProgress(String message);
    }

    /** True while the game entered through a character-selection session. */
    public static boolean isMulticharsConnection() {
        synchronized (LOCK) {
            return connection;
        }
    }

    /** The character chosen in the picker, or "". */
    public static String characterUuid() {
        synchronized (LOCK) {
            return characterUuid;
        }
    }

    /** The server id of the session, or the server selected in the launcher. */
    public static String serverKey() {
        synchronized (LOCK) {
            return serverKey;
        }
    }

    /** A ticket that the launch has not taken yet is waiting (host and port come with it). */
    public static boolean pending() {
        synchronized (LOCK) {
            return current != null && !current.ticket.isEmpty() && !current.launchTaken;
        }
    }

    public static String host() {
        synchronized (LOCK) {
            return host;
        }
    }

    public static int port() {
        synchronized (LOCK) {
            return port;
        }
    }

    /** Starts a request for the server {@code key}; it supersedes every earlier one. */
    public static RequestHandle beginRequest(Activity activity, String key) {
        String server = key;
        if ((server == null || server.isEmpty()) && activity != null) {
            Object saved = activity.getSharedPreferences(HypeServerThemeHelper.PREFS_NAME,
                    Context.MODE_PRIVATE).getAll().get(HypeServerThemeHelper.KEY_SELECTED_SERVER_ID);
            server = saved == null ? "" : String.valueOf(saved);
        }
        synchronized (LOCK) {
            current = new RequestHandle(++epochs, server == null ? "" : server);
            serverKey = current.key;
            return current;
        }
    }

    public static boolean isCurrent(RequestHandle handle) {
        synchronized (LOCK) {
            return handle != null && handle == current;
        }
    }

    /** Drops the request if it is still current; null is allowed. */
    public static void cancel(RequestHandle handle) {
        synchronized (LOCK) {
            if (handle != null && handle == current) current = null;
        }
    }

    /** Asks the connect call for an entry ticket; blocking, so call it off the main thread. */
    public static Result request(Activity activity, String bearer, RequestHandle handle,
                                 Progress progress) {
        if (!isCurrent(handle)) return new Result(true, false, false, null);
        if (progress != null) progress.onProgress("Conectando ao servidor...");
        String googleId = HypeGoogleAuth.readGoogleId(activity);
        String serial = DeviceSerial.getHardwareId(activity);
        HypeApiClient.ConnectResult reply = HypeApiClient.connect(googleId, handle.key, serial, bearer);
        synchronized (LOCK) {
            if (handle != current) return new Result(true, false, false, null);
            // A reply (even a refusal) fills the token; no reply leaves it null.
            boolean available = reply.token != null;
            if (!reply.success || reply.token.isEmpty()) {
                String error = reply.error != null && !reply.error.isEmpty() ? reply.error
                        : "Não foi possível conectar. Tente novamente.";
                return new Result(false, available, false, error);
            }
            handle.ticket = reply.token;
            handle.ticketAt = System.currentTimeMillis();
            // settings.ini's [hype] token (HypeGuestLinkSession) is the latest connect token
            activity.getSharedPreferences("hype_account", Context.MODE_PRIVATE).edit()
                    .putString("jwt_token", reply.token).apply();
            if (!reply.serverIp.isEmpty()) host = reply.serverIp;
            port = reply.serverPort;
            connection = true;
            return new Result(false, true, true, null);
        }
    }

    /** Hands the request's ticket once; "" when there is none or the request is no longer current. */
    public static String takeTicketForRequest(RequestHandle handle) {
        synchronized (LOCK) {
            if (handle == null || handle != current) return "";
            String ticket = handle.ticket;
            handle.ticket = "";
            return ticket;
        }
    }

    /** Whether the launch of {@code epoch} has a ticket no older than {@code maxMinutes}. */
    public static boolean pendingForLaunch(long epoch, int maxMinutes) {
        synchronized (LOCK) {
            return current != null && epoch > 0 && current.epoch == epoch && !current.launchTaken
                    && !current.ticket.isEmpty()
                    && System.currentTimeMillis() - current.ticketAt <= maxMinutes * 60_000L;
        }
    }

    /** Hands the launch ticket of {@code epoch} once; "" otherwise. */
    public static String takeTicketForLaunch(long epoch) {
        synchronized (LOCK) {
            if (current == null || epoch <= 0 || current.epoch != epoch || current.launchTaken) return "";
            String ticket = current.ticket;
            current.ticket = "";
            current.launchTaken = true;
            return ticket;
        }
    }

    /** A newer request replaced the one of {@code epoch}. */
    public static boolean isSuperseded(long epoch) {
        synchronized (LOCK) {
            return epoch > 0 && epoch < epochs;
        }
    }

    /** Ends the session of {@code epoch} (the game went back to the lobby). */
    public static void abortLaunchEpoch(long epoch) {
        synchronized (LOCK) {
            if (current != null && current.epoch == epoch) {
                current = null;
                connection = false;
                characterUuid = "";
            }
        }
    }

    /** The launch ticket was spent, so a new start of the engine needs a fresh one. */
    public static boolean startupProofNeedsRefresh() {
        synchronized (LOCK) {
            return connection && (current == null || current.launchTaken);
        }
    }

    /** The character entered in the picker. */
    public static void select(String uuid) {
        synchronized (LOCK) {
            characterUuid = uuid == null ? "" : uuid;
        }
    }
}
