/*
 * Parses the server list from an API response into validated rows, then guards a single user
 * choice among them. An epoch ties each published list to the begin call that produced it: begin
 * clears the rows and issues an epoch, bind publishes rows only for that epoch, and choose hands
 * out one matching online row and closes the selection. After choose or close, begin returns 0 and
 * the instance is finished.
 */
package com.zalvator.launcher.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure, bounded ownership contract for the servers rendered in the lobby. */
public final class ServerSelection {
    /** One validated server entry. */
    public static final class Row {
        public final int index;
        public final String name, address;
        public final int players, max;
        public final boolean online;

        Row(int index, String name, String address, int players, int max, boolean online) {
            this.index = index;
            this.name = name;
            this.address = address;
            this.players = players;
            this.max = max;
            this.online = online;
        }

        public boolean full() {
            // A server that is offline or has no known maximum is never reported full.
            return online && max > 0 && players >= max;
        }
    }

    private List<Row> rows = Collections.emptyList();
    private long epoch;
    private boolean closed;

    /** Accepts only the conventional endpoint shape, never a credential, URL, path or query. */
    public static boolean address(String address) {
        if (address == null || address.isEmpty() || address.length() > 255) return false;
        for (int index = 0; index < address.length(); index++) {
            char value = address.charAt(index);
            // Whitespace, control characters, non-ASCII characters and backslash are all refused.
            if (value <= 0x20 || value >= 0x7f || value == '\\') return false;
        }
        try {
            URI uri = new URI("samp://" + address);
            // A name URI cannot treat as a server authority, such as one with an underscore, has a
            // null host and is rejected.
            return uri.getHost() != null && uri.getPort() > 0 && uri.getPort() <= 65535
                    && uri.getUserInfo() == null
                    && (uri.getPath() == null || uri.getPath().isEmpty())
                    && uri.getQuery() == null && uri.getFragment() == null;
        } catch (Exception invalid) {
            return false;
        }
    }

    /** Returns a bounded, endpoint-validated list of rows from an API response. */
    public static List<Row> parse(JSONArray source) {
        List<Row> result = new ArrayList<>();
        if (source == null) return result;
        // Only the first 64 entries are examined, and each keeps its array position as Row.index,
        // so skipped entries leave gaps.
        for (int index = 0; index < Math.min(64, source.length()); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            // The name is trimmed but the address is not, so an address with whitespace fails the
            // check.
            String name = item.optString("name", "").trim();
            String address = item.optString("ip", "");
            if (name.isEmpty() || name.length() > 80 || !address(address)) continue;
            boolean hidden = false;
            for (int character = 0; character < name.length(); character++)
                if (name.charAt(character) < 0x20 || name.charAt(character) == 0x7f) hidden = true;
            if (hidden) continue;
            // Counts are clamped to 0..100000, and online is true only for a JSON boolean true;
            // the string "true" reads as offline.
            result.add(new Row(index, name, address,
                    Math.max(0, Math.min(100_000, item.optInt("players", 0))),
                    Math.max(0, Math.min(100_000, item.optInt("max", 0))),
                    Boolean.TRUE.equals(item.opt("online"))));
        }
        return result;
    }

    /** Starts a new published selection; callers outside this class cannot choose an epoch. */
    public synchronized long begin() {
        if (closed) return 0;
        // The old rows are dropped at once, so a click on a previous list cannot match before bind
        // runs.
        rows = Collections.emptyList();
        return ++epoch;
    }

    /** Binds an address view only to the exact selection invocation that owns it. */
    public synchronized boolean bind(long selectionEpoch, List<Row> value) {
        // Epoch 0 is what begin returns when closed, so it never binds. The list is copied, so
        // later changes to value do not reach the selection.
        if (closed || selectionEpoch == 0 || selectionEpoch != epoch || value == null
                || value.size() > 64 || value.contains(null)) return false;
        rows = Collections.unmodifiableList(new ArrayList<>(value));
        return true;
    }

    /** Atomically verifies identity and consumes its owner; stale and concurrent clicks lose. */
    public synchronized Row choose(long selectionEpoch, int index, String address) {
        if (closed || selectionEpoch == 0 || selectionEpoch != epoch) return null;
        for (Row value : rows)
            if (value.index == index && value.address.equals(address) && value.online) {
                closed = true; // Invalidate before the caller persists or launches the choice.
                return value;
            }
        return null;
    }

    /** Invalidates in-flight chooser starts and callbacks after the chooser closes. */
    public synchronized void close() {
        // After this, begin returns 0 and bind and choose refuse everything.
        closed = true;
        rows = Collections.emptyList();
    }
}
