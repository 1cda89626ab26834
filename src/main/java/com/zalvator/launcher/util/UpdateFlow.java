/*
 * State guard for one update attempt: begin reserves it, failed releases it for a retry, complete
 * ends it for good, and close cancels it. A preview instance never starts, so it never reports a
 * failure or a completion.
 */
package com.zalvator.launcher.util;

/** Guards one cancellable update flow and rejects invalid success transitions. */
public final class UpdateFlow {
    private final boolean preview;
    private boolean running;
    private boolean completed;
    private boolean closed;

    public UpdateFlow(boolean preview) {
        this.preview = preview;
    }

    /** Starts and reserves the flow; preview mode never confirms a real installation. */
    public synchronized boolean begin() {
        if (preview || closed || running || completed) return false;
        running = true;
        return true;
    }

    public synchronized boolean current() {
        // Failure and completion reports are accepted only between a successful begin and the next
        // failed, complete or close.
        return running && !preview && !closed && !completed;
    }

    /** Records a failure and opens the guard for an explicit retry with a fresh request. */
    public synchronized boolean failed() {
        if (!current()) return false;
        running = false;
        return true;
    }

    /** Accepts only completion of the currently reserved flow and makes it terminal. */
    public synchronized boolean complete() {
        if (!current()) return false;
        running = false;
        completed = true;
        return true;
    }

    public synchronized void close() {
        closed = true;
        // After close, begin always refuses, so a closed flow cannot restart.
        running = false;
    }
}
