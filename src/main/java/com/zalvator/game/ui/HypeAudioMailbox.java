/*
 * Subclasses supply runAudio() and idle(). offer() may be called from any thread, while runAudio()
 * always runs on the one HypeUiAudioSerial thread, so jobs never overlap. Slots, cursor, posted
 * and pending are read and written only under LOCK.
 */
package com.zalvator.game.ui;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * One pending operation per audio target, drained in turn on a single serial thread so repeated
 * requests coalesce instead of stacking up. offer() marks the mailbox pending and posts the drain
 * only when none is posted yet. drain() clears a slot's pending flag under LOCK, runs runAudio()
 * with no lock held, and frees the slot once it is neither pending nor busy (see idle()).
 */
abstract class HypeAudioMailbox {

    /** How many mailboxes may hold a slot at once. */
    private static final int MAX_SLOTS = 32;
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object LOCK = new Object();
    private static final HypeAudioMailbox[] SLOTS = new HypeAudioMailbox[MAX_SLOTS];
    private static final Handler WORK;

    static {
        HandlerThread thread = new HandlerThread("HypeUiAudioSerial");
        thread.start();
        WORK = new Handler(thread.getLooper());
    }

    private static int cursor;
    /**
     * True while a drain is queued or running; it keeps offer() from queuing more than one drain
     * at a time.
     */
    private static boolean posted;

    private boolean pending;

    /** Runs up to MAX_SLOTS pending jobs, scanning from {@code cursor} so every slot gets a turn,
     *  then reposts itself; stops once nothing is pending. */
    private static void drain() {
        // The budget caps one drain at 32 jobs, then it reposts itself so other messages on the
        // worker queue can run between batches.
        int budget = MAX_SLOTS;
        while (budget-- > 0) {
            HypeAudioMailbox next = null;
            synchronized (LOCK) {
                for (int scan = 0; scan < SLOTS.length; scan++) {
                    // Scanning from cursor, the slot after the last job run, gives each slot a
                    // turn. With jobs in slots 3 and 5 and cursor 4, slot 5 runs first, then the
                    // scan from 6 wraps around to slot 3.
                    int slot = (cursor + scan) % SLOTS.length;
                    if (SLOTS[slot] != null && SLOTS[slot].pending) {
                        next = SLOTS[slot];
                        // Cleared before runAudio(), so an offer() arriving during the run sets it
                        // again and the job runs once more.
                        next.pending = false;
                        cursor = (slot + 1) % SLOTS.length;
                        break;
                    }
                }
                if (next == null) {
                    posted = false; // nothing pending — the NEXT offer must re-arm
                    return;
                }
            }
            try {
                next.runAudio();
            } catch (RuntimeException ignored) {
                // a failing job must not stop the drain loop
            }
            synchronized (LOCK) {
                // Free the slot only once nothing is pending and the job reports idle.
                if (!next.pending && next.idle()) {
                    for (int slot = 0; slot < SLOTS.length; slot++) {
                        if (SLOTS[slot] == next) {
                            SLOTS[slot] = null;
                        }
                    }
                }
            }
        }
        WORK.post(HypeAudioMailbox::drain);
    }

    /** Registers this mailbox (or reuses its slot) and marks it pending; never posts per message.
     *  Returns {@code false} when every slot is taken. */
    final boolean offer() {
        synchronized (LOCK) {
            int myslot = -1;
            int free = -1;
            // One pass finds both this mailbox's current slot and the lowest free slot, so
            // offering again never takes a second slot.
            for (int i = 0; i < SLOTS.length; i++) {
                if (SLOTS[i] == this) {
                    myslot = i;
                } else if (SLOTS[i] == null && free < 0) {
                    free = i;
                }
            }
            if (myslot < 0) {
                if (free < 0) {
                    return false;
                }
                SLOTS[free] = this;
            }
            pending = true;
            if (!posted) {
                posted = true;
                WORK.post(HypeAudioMailbox::drain);
            }
            return true;
        }
    }

    /** True when this mailbox may leave the slot table. */
    abstract boolean idle();

    /** The audio job, run on the serial worker thread. */
    abstract void runAudio();
}
