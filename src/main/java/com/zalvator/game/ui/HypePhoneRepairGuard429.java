/*
 * Tracks at most one active repair phase, so callers can suppress behaviour for one host object
 * while it lasts. begin accepts only a vehicle-repair tag or two exact legacy text and duration
 * pairs. It records the host weakly, the account and a deadline, and returns a phase id. blocks
 * answers for the same host until the deadline, and clears the phase lazily once it has passed.
 * The epoch counter increases on every begin and clear, so clearPhase with an old id does nothing;
 * all methods share one lock.
 */
package com.zalvator.game.ui;

import java.lang.ref.WeakReference;

/** Repair suppression bound to one host object and one repair phase. */
public final class HypePhoneRepairGuard429 {
    /**
     * Held weakly so the guard does not keep the host alive; matching in blocks and clear uses
     * reference identity.
     */
    private WeakReference<Object> host = new WeakReference<>(null);
    private int account;
    private long until;
    private long epoch;

    /** Registers a repair phase, returning 0 for an unrelated progress bar. */
    public synchronized long begin(Object source, int accountNumber, String tag,
            String text, int durationMs, long now) {
        // Durations outside 100..600,000 ms, a negative clock or a null source are rejected with
        // phase 0.
        if (source == null || durationMs < 100 || durationMs > 600_000 || now < 0) return 0L;
        boolean repairTag = "vehicle-repair".equals(tag);
        // && binds tighter than ||, so only an empty or null tag with exactly 45,000 ms plus the
        // first text, or 10,000 ms plus the second, counts as legacy.
        boolean legacyText = (tag == null || tag.isEmpty())
                && (durationMs == 45_000 && "Reparando o veiculo".equals(text)
                || durationMs == 10_000 && "Reparando veiculo".equals(text));
        if (!repairTag && !legacyText) return 0L;
        host = new WeakReference<>(source);
        account = accountNumber;
        // A 5,000 ms grace is added to the duration. For example, now 1,000 with 45,000 ms gives a
        // deadline of 51,000.
        until = now + durationMs + 5_000L;
        // The first phase id is 1, keeping 0 free as the rejection value.
        return ++epoch;
    }

    /** Returns true while the matching repair phase is active for the host. */
    public synchronized boolean blocks(Object source, int accountNumber, long now) {
        // until of 0 means no phase is registered.
        if (until == 0L || host.get() != source) return false;
        // Expiry clears the state on the first check at or after the deadline.
        if (now >= until) {
            clear(source);
            return false;
        }
        // Adopt the account once it becomes known.
        if (account == 0 && accountNumber > 0) account = accountNumber;
        return true;
    }

    public synchronized void clear(Object source) {
        // A call from a different host leaves the state and epoch untouched.
        if (host.get() != source) return;
        host.clear();
        account = 0;
        until = 0L;
        ++epoch;
    }

    /** Clears only the exact registered repair phase. */
    public synchronized void clearPhase(Object source, long phase) {
        // Any later begin or clear has changed the epoch, so a stale phase id cannot end a newer
        // phase.
        if (phase == epoch) clear(source);
    }
}
