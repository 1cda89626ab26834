/*
 * Keeps the client-side view of one post channel: a bounded set of received posts ordered by id
 * and shown six per page, newest first; one draft per channel for channels 1 to 7; and at most one
 * request in flight. begin starts a request and refuses another until historyFinished,
 * identityFinished, fail or timeout clears it. confirmSent only marks an action-13 request as
 * sent. Callers must open a channel before merge, because merge drops batches for any channel
 * other than the open one. Drafts survive channel switches; posts, page and the loaded flag do
 * not.
 */
package com.zalvator.game.ui;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public final class HypeDeepWebState {

    public static final int MAX_POSTS = 200;
    public static final int PAGE_SIZE = 6;
    public static final int MAX_BYTES = 240;

    /**
     * Keyed by post id, so a repeated id replaces the earlier post and trimming drops the lowest
     * ids; pages show the reverse order.
     */
    private final TreeMap<Integer, Post> posts;
    private final HashMap<Integer, Draft> drafts;
    private int channel;
    /**
     * Zero means no request is in flight; otherwise it holds 12 or 13, the only actions begin
     * accepts.
     */
    private int pendingAction;
    private int pendingChannel;
    private long pendingAt;
    private int page;
    /**
     * Set on the first confirmSent of an action-13 request, so the draft is cleared only once per
     * request.
     */
    private boolean confirmed;
    private boolean loaded;

    public HypeDeepWebState() {
        posts = new TreeMap<>();
        drafts = new HashMap<>();
    }

    public void reset() {
        posts.clear();
        drafts.clear();
        channel = 0;
        pendingAction = 0;
        pendingChannel = 0;
        pendingAt = 0L;
        page = 0;
        confirmed = false;
        loaded = false;
    }

    /**
     * Only channels 0 to 7 are accepted; anything else throws. Switching to another channel
     * discards posts and paging so old history never mixes into the new channel, while reopening
     * the same channel keeps everything.
     */
    public void open(int requestedChannel) {
        if (requestedChannel < 0 || requestedChannel > 7) throw new IllegalArgumentException("channel");
        if (requestedChannel != channel) {
            posts.clear();
            page = 0;
            loaded = false;
        }
        channel = requestedChannel;
    }

    public boolean hasHistory() { return loaded; }
    public int channel() { return channel; }
    public int page() { return page; }
    public int size() { return posts.size(); }

    public void setPage(int requestedPage) {
        // Integer division gives the last page index: with 13 posts, (13 - 1) / 6 = 2, so pages 0
        // to 2 exist; with no posts, (-1) / 6 truncates to 0.
        int maximum = Math.max(0, (posts.size() - 1) / PAGE_SIZE);
        page = Math.max(0, Math.min(requestedPage, maximum));
    }

    public void saveDraft(int requestedChannel, Draft draft) {
        // Other channels and null drafts are ignored without error.
        if (requestedChannel >= 1 && requestedChannel <= 7 && draft != null) drafts.put(requestedChannel, draft);
    }

    public Draft draft(int requestedChannel) {
        Draft draft = drafts.get(requestedChannel);
        // A missing draft yields a new empty Draft that is not stored, so nothing persists until
        // saveDraft is called.
        return draft == null ? new Draft("", "", "") : draft;
    }

    public void clearDraft(int requestedChannel) { drafts.remove(requestedChannel); }

    public static String payload(int requestedChannel, Draft draft) {
        String title = draft.title.trim();
        String price = draft.price.trim();
        String body = draft.body.trim();
        // Channel 1 with a blank title sends the trimmed body as plain text; every other case
        // becomes a version-1 JSON object with trimmed, escaped fields.
        if (requestedChannel == 1 && title.isEmpty()) return body;
        return "{\"v\":1,\"title\":\"" + escape(title) + "\",\"price\":\"" + escape(price)
            + "\",\"body\":\"" + escape(body) + "\"}";
    }

    public static int bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * The field limits count untrimmed characters, but the final check counts UTF-8 bytes of the
     * built payload, so the wrapper and escapes count too: with title "A" and an empty price the
     * JSON wrapper takes 40 bytes, leaving 200 ASCII body characters.
     */
    public static boolean publishable(int requestedChannel, Draft draft) {
        return requestedChannel >= 1
            && requestedChannel <= 7
            && !draft.body.trim().isEmpty()
            && (requestedChannel == 1 || !draft.title.trim().isEmpty())
            && draft.title.length() <= 40
            && draft.price.length() <= 25
            && draft.body.length() <= MAX_BYTES
            && bytes(payload(requestedChannel, draft)) <= MAX_BYTES;
    }

    private static String escape(String value) {
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '\\': output.append("\\\\"); break;
                case '"': output.append("\\\""); break;
                case '\n': output.append("\\n"); break;
                case '\r': output.append("\\r"); break;
                case '\t': output.append("\\t"); break;
                default:
                    if (character < 0x20) output.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
                    else output.append(character);
            }
        }
        return output.toString();
    }

    /**
     * Returns false and changes nothing while another request is pending or when the action or
     * channel is invalid; on success it records the start time that timeout uses.
     */
    public boolean begin(int action, int actionChannel, long now) {
        if (pendingAction != 0) return false;
        if (actionChannel < 0 || actionChannel > 7) return false;
        boolean validAction = action == 12 || action == 13;
        // action 13 is not allowed on channel 0
        if (!validAction || (action == 13 && actionChannel == 0)) return false;
        pendingAction = action;
        pendingChannel = actionChannel;
        pendingAt = now;
        confirmed = false;
        return true;
    }

    public boolean busy() { return pendingAction != 0; }
    public int pendingAction() { return pendingAction; }
    public int pendingChannel() { return pendingChannel; }

    /**
     * The request stays pending; only historyFinished, fail or timeout end it.
     */
    public boolean confirmSent() {
        if (pendingAction != 13 || confirmed) return false;
        confirmed = true;
        clearDraft(pendingChannel);
        return true;
    }

    /**
     * Ends any pending action whose channel matches, whichever action it was.
     */
    public boolean historyFinished(int actionChannel) {
        if (pendingAction == 0 || pendingChannel != actionChannel) return false;
        pendingAction = 0;
        return true;
    }

    public boolean identityFinished() {
        // Because of the short-circuit, the request is cleared only when it is action 12 on
        // channel 0.
        return pendingAction == 12 && pendingChannel == 0 && historyFinished(0);
    }

    public boolean fail() {
        // Returns true only if something was pending, which separates a real cancellation from a
        // no-op.
        boolean changed = busy();
        pendingAction = 0;
        confirmed = false;
        return changed;
    }

    public boolean timeout(long now) {
        // If begin ran with now = 5000, timeout(16999) does nothing and timeout(17000) clears the
        // request.
        if (!busy() || now - pendingAt < 12_000L) return false;
        return fail();
    }

    /**
     * Skips, one by one, entries that are null, have a non-positive id or timestamp, have an empty
     * alias or one over 64 characters, or have text over MAX_BYTES UTF-8 bytes; the rest replace
     * posts with the same id. History counts as loaded even when every entry was skipped. The
     * lowest ids are then dropped down to MAX_POSTS and the page is clamped again.
     */
    public boolean merge(int requestedChannel, List<Post> received) {
        if (requestedChannel != channel || requestedChannel == 0) return false;
        for (int index = 0; index < received.size(); index++) {
            Post post = received.get(index);
            if (post == null || post.id <= 0 || post.alias == null || post.alias.isEmpty()
                || post.alias.length() > 64 || post.text == null || bytes(post.text) > MAX_BYTES
                || post.timestamp <= 0L) continue;
            posts.put(post.id, post);
        }
        loaded = true;
        while (posts.size() > MAX_POSTS) posts.pollFirstEntry();
        setPage(page);
        return true;
    }

    public Post post(int id) { return posts.get(id); }

    public List<Post> currentPage() {
        // The list is copied first, so the returned page is a snapshot that later merges leave
        // unchanged.
        ArrayList<Post> descending = new ArrayList<>(posts.descendingMap().values());
        int start = Math.min(descending.size(), page * PAGE_SIZE);
        int end = Math.min(descending.size(), start + PAGE_SIZE);
        return Collections.unmodifiableList(descending.subList(start, end));
    }

    /**
     * With 7 posts, page 0 reports true because 6 < 7, and page 1 reports false.
     */
    public boolean hasNextLoaded() { return (page + 1) * PAGE_SIZE < posts.size(); }

    public static final class Draft {
        public final String title;
        public final String price;
        public final String body;

        public Draft(String title, String price, String body) {
            // Nulls become empty strings so payload and publishable can trim without null checks.
            this.title = title == null ? "" : title;
            this.price = price == null ? "" : price;
            this.body = body == null ? "" : body;
        }
    }

    public static final class Post {
        public final int id;
        public final String alias;
        public final String text;
        public final long timestamp;
        public final boolean own;

        /**
         * Nothing is checked here; merge decides which posts are kept.
         */
        public Post(int id, String alias, String text, long timestamp, boolean own) {
            this.id = id;
            this.alias = alias;
            this.text = text;
            this.timestamp = timestamp;
            this.own = own;
        }
    }
}
