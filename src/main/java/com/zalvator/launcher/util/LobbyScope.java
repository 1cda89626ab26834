/*
 * Binds a lobby to one signed-in subject and keeps a version counter for each of the three fetch
 * channels. A result is accepted only if it is the latest fetch started on its channel for that
 * subject while the scope is open.
 */
package com.zalvator.launcher.util;

/** Thread-safe identity and per-channel lifecycle token for the three main lobby fetches. */
public final class LobbyScope {
    public static final int HOME = 0;
    public static final int SERVERS = 1;
    public static final int CHARACTER = 2;

    private final String subject;
    private final long[] versions = new long[3];
    private boolean closed;

    public LobbyScope(String subject) {
        this.subject = subject == null ? "" : subject;
    }

    public synchronized boolean current(String activeSubject) {
        // An empty subject is never current.
        return !closed && !subject.isEmpty() && subject.equals(activeSubject);
    }

    public synchronized long begin(int channel) {
        // 0 is never a valid version, so a closed scope or an out-of-range channel returns a token
        // that accepts always refuses.
        if (closed || channel < 0 || channel >= versions.length) return 0;
        return ++versions[channel];
    }

    public synchronized boolean accepts(int channel, long version, String activeSubject) {
        return current(activeSubject) && channel >= 0 && channel < versions.length
                && version > 0 && version == versions[channel];
    }

    public synchronized void close() {
        closed = true;
    }
}
