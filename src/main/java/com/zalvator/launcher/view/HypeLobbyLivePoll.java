/*
 * Keeps the lobby's live-stream list fresh by polling a home-content endpoint with Volley while
 * the lobby view is attached and visible, using the view's message queue as its timer. start()
 * schedules the first run; each run() reschedules itself every 30 seconds, sends at most one
 * request at a time, and hands parsed results to acceptLiveRefresh only when their fingerprint
 * changes. A generation counter, bumped by start() and stop(), lets late responses from an earlier
 * session be dropped.
 */
package com.zalvator.launcher.view;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zalvator.launcher.util.HypeLanguage;
import com.zalvator.launcher.util.LobbyLinks;
import com.zalvator.launcher.util.LobbyLiveSnapshot;

import java.util.List;

import org.json.JSONArray;

final class HypeLobbyLivePoll implements Runnable {
    private final HypeLobbyLayout view;
    private boolean running;
    /**
     * Bumped on every start and stop; each request captures it so stale callbacks are ignored.
     */
    private long generation;
    private boolean inFlight;
    private RequestQueue queue;
    private JSONArray rows;
    private String fingerprint;
    /**
     * Zero until the first successful response; while zero there are no rows to show.
     */
    private long lastSuccess;

    HypeLobbyLivePoll(HypeLobbyLayout view) {
        this.view = view;
    }

    void start() {
        if (running) {
            return;
        }
        running = true;
        generation++;
        view.removeCallbacks(this);
        // The first poll waits 15 s; later ones use the 30 s delay in run().
        view.postDelayed(this, 15_000L);
    }

    void stop() {
        running = false;
        inFlight = false;
        generation++;
        view.removeCallbacks(this);
        if (queue != null) {
            // Requests are tagged with this poller, so this drops every pending one.
            queue.cancelAll(this);
            queue.stop();
            queue = null;
        }
    }

    private boolean current(long value) {
        return running && generation == value && view.isAttachedToWindow()
                && view.getWindowVisibility() == android.view.View.VISIBLE;
    }

    private void display(long now) {
        // Rows are re-parsed with the current time, so the result can change between fetches even
        // when the data has not.
        List<LobbyLinks.Live> live = LobbyLiveSnapshot.parse(rows, now);
        String next = LobbyLiveSnapshot.fingerprint(live);
        if (!next.equals(fingerprint)) {
            fingerprint = next;
            view.acceptLiveRefresh(live);
        }
    }

    @Override
    public void run() {
        // Also stops itself when the view is detached or hidden, so no callback chain outlives the
        // screen.
        if (!running || !view.isAttachedToWindow()
                || view.getWindowVisibility() != android.view.View.VISIBLE) {
            stop();
            return;
        }
        long now = System.currentTimeMillis();
        if (lastSuccess > 0) {
            display(now);
        }
        // While a request is pending no new one is sent; the timer still reposts below.
        if (!inFlight) {
            if (queue == null) {
                queue = Volley.newRequestQueue(view.getContext().getApplicationContext());
            }
            long session = this.generation;
            inFlight = true;
            String lang = HypeLanguage.apiTag(view.getContext());
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                    "https://game-server.example/api/server/home-content?lang=" + lang,
                    null,
                    response -> {
                        if (!current(session)) {
                            return;
                        }
                        inFlight = false;
                        rows = response.optJSONArray("liveStreams");
                        lastSuccess = System.currentTimeMillis();
                        display(lastSuccess);
                    },
                    error -> {
                        if (!current(session)) {
                            return;
                        }
                        inFlight = false;
                        // On failure the last good rows are kept and shown again with the current
                        // time.
                        if (lastSuccess > 0) {
                            display(System.currentTimeMillis());
                        }
                    });
            request.setShouldCache(false);
            request.setTag(this);
            queue.add(request);
        }
        view.postDelayed(this, 30_000L);
    }
}
