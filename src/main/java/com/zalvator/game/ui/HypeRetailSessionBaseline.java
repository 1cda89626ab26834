/*
 * Keeps one immutable baseline map per retail kind for the length of a session, and wraps
 * callbacks so they run only within the session they were created in. A session is an identity
 * token: begin swaps in a fresh object and clears the records, end drops both, and all state goes
 * through the class monitor.
 */
package com.zalvator.game.ui;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Baselines de varejo guardados por sessão. */
public final class HypeRetailSessionBaseline {
    /**
     * Compared by identity only, so each begin makes every earlier token stale.
     */
    private static Object token;
    private static final Map<String, Map<String, String>> records = new HashMap<>();
    private HypeRetailSessionBaseline() {}

    public static synchronized void begin() { token = new Object(); records.clear(); }
    public static synchronized void end() { token = null; records.clear(); }
    public static synchronized Object token() { return token; }
    public static synchronized boolean isCurrent(Object current) { return current != null && current == token; }

    /** Empacota uma ação para só rodar se a sessão em que foi criada continua atual. */
    public static Runnable guard(Runnable action) {
        if (action == null) throw new IllegalArgumentException("Missing callback");
        // The token is captured now. With no session it is null and the callback never runs; a
        // later begin also turns it into a no-op.
        return new SessionCallback(token(), action);
    }

    public static synchronized Map<String, String> retain(String kind, Map<String, String> baseline) {
        if (!"barber".equals(kind) && !"tattoo".equals(kind) && !"shop".equals(kind))
            throw new IllegalArgumentException("Invalid retail kind");
        if (baseline == null || baseline.size() > 256) throw new IllegalArgumentException("Invalid retail baseline");
        // The first baseline retained for a kind wins, and later calls in the session get the
        // stored map whatever they pass. Outside a session, each call gets a fresh unstored copy.
        Map<String, String> current = token == null ? null : records.get(kind);
        if (current != null) return current;
        LinkedHashMap<String, String> copy = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : baseline.entrySet()) {
            String key = entry.getKey(), value = entry.getValue();
            // Any bad entry aborts the call before anything is stored.
            if (key == null || value == null || key.length() > 256 || value.length() > 2048)
                throw new IllegalArgumentException("Invalid retail value");
            copy.put(key, value);
        }
        Map<String, String> immutable = Collections.unmodifiableMap(copy);
        // Fora de uma sessão não existe estado compartilhado.
        if (token != null) records.put(kind, immutable);
        return immutable;
    }

    private static final class SessionCallback implements Runnable {
        private final Object captured;
        private final Runnable action;
        SessionCallback(Object captured, Runnable action) { this.captured = captured; this.action = action; }
        public void run() { if (isCurrent(captured)) action.run(); }
    }
}
