/*
 * Holds one comment draft for an owner and a post. begin turns the text into an Attempt and marks
 * the draft busy. fail frees the draft but keeps the request id for a retry, and acknowledge frees
 * it and clears the sent text. Every method is synchronized on the draft, so an edit, a begin and
 * a reply can't interleave.
 */
package com.zalvator.game.ui;

import java.util.UUID;

/** Owner-scoped Instagram comment draft with stable per-content request retry. */
final class HypeInstaCommentDraft427 {

    final int owner;
    final long post;
    private String text = "";
    private String request = "";
    private String submitted = "";
    /**
     * Raised by each begin, so a fail from an earlier attempt that shares the request id is
     * refused.
     */
    private long generation;
    private boolean busy;

    /** Immutable snapshot required to release only its own busy request. */
    static final class Attempt {
        final int owner;
        final long post;
        final long generation;
        final String request;
        final String body;
        Attempt(int owner, long post, long generation, String request, String body) {
            this.owner = owner;
            this.post = post;
            this.generation = generation;
            this.request = request;
            this.body = body;
        }
    }

    HypeInstaCommentDraft427(int owner, long post) {
        this.owner = owner;
        this.post = post;
    }

    synchronized String text() { return text; }

    synchronized boolean busy() { return busy; }

    synchronized boolean pending() { return !request.isEmpty(); }

    synchronized void edit(String value) {
        // Edits made while busy are dropped, keeping the text in line with the body in flight.
        if (!busy) text = value;
    }

    /** Retries the same request only when the normalized body is unchanged. */
    synchronized Attempt begin(String value) {
        if (busy) return null;
        String normalized = value.trim();
        // The trimmed body must be 1..300 characters, and a refused body leaves the state as it
        // was.
        if (normalized.isEmpty() || normalized.length() > 300) return null;
        text = value;
        // A new id is made when none is pending or the trimmed body differs; failing with "hi" and
        // retrying "hi " reuses the old id.
        if (request.isEmpty() || !submitted.equals(normalized)) {
            request = UUID.randomUUID().toString();
        }
        submitted = normalized;
        busy = true;
        return new Attempt(owner, post, ++generation, request, normalized);
    }

    synchronized boolean fail(Attempt attempt) {
        // request and submitted are kept so a retry with the same body gets the same id.
        if (!request.equals(attempt.request) || generation != attempt.generation) {
            return false;
        }
        // The retained request identity preserves the exact normalized body.
        busy = false;
        return true;
    }

    /** Clears only the body that was actually accepted by the server. */
    synchronized boolean acknowledge(Attempt attempt) {
        // Only the request id is checked and the generation is not, so the reply to any attempt
        // with this id completes the draft.
        if (!request.equals(attempt.request)) return false;
        busy = false;
        // The text is cleared only if it still matches what was sent; a draft edited after the
        // send keeps its new text.
        if (text.trim().equals(submitted)) text = "";
        request = "";
        submitted = "";
        return true;
    }
}
