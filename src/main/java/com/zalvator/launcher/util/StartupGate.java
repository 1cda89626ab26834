/*
 * Issues launch tokens and lets exactly one claim succeed per token: begin issues a new generation
 * and reopens the gate, claim consumes it, and cancel shuts it until the next begin.
 */
package com.zalvator.launcher.util;

/** Coalesces only same-token, concurrent first launches from a stable play surface. */
public final class StartupGate {
    private long generation;
    private boolean active;
    private boolean claimed;

    public synchronized long begin() {
        // Skips 0 on wraparound, so a token is never the 0 that claim rejects.
        if (++generation == 0) generation++;
        active = true;
        claimed = false;
        return generation;
    }

    /** Exactly one live caller holding the current token may enter the start flow. */
    public synchronized boolean claim(long token) {
        if (!active || claimed || token == 0 || token != generation) return false;
        claimed = true;
        return true;
    }

    public synchronized void cancel() {
        active = false;
    }
}
