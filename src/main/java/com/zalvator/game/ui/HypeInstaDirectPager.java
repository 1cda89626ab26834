/*
 * Loads more Instagram chats while the chat list is on screen. attach starts a poll on the list's
 * ScrollView that rebuilds the page when the chat count changes and asks for another page when
 * there are few chats or the list is near its end. Once an "instaPaging" push has been seen, pages
 * are asked for by offset through PhoneBridge and arrive in onPush. Otherwise HypePhone's own
 * chatsMore and askMoreChats are reached by reflection. Shared static flags keep only one paged
 * request in flight.
 */
package com.zalvator.game.ui;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Endless DMs: pulls further chat pages while the user scrolls the
 * Instagram chat list, either through the server's paging protocol or
 * through {@code HypePhone.askMoreChats}.
 */
public final class HypeInstaDirectPager {

    private HypeInstaDirectPager() {}

    /**
     * instaOffset is the offset of the next page and instaMore says whether the server has more.
     * instaAsking and instaAskedAt track the one request in flight.
     */
    private static int instaOffset = 0;
    private static boolean instaMore = true;
    private static boolean instaAsking = false;
    private static long instaAskedAt = 0L;
    // Set once the server announces paging support.
    private static boolean serverPaging = false;

    private static final int WANT = 15; // fewer shown chats than this → ask for more
    // One-shot scroll restore after a re-render.

    private static int keepY = -1;

    /** Handles pushed paging messages and chat pages. */
    public static void onPush(String id, JSONObject p) {
        try {
            if ("instaPaging".equals(id)) {
                // The server speaks paging: start again from the first page.
                serverPaging = true;
                instaOffset = 0;
                instaMore = true;
                instaAsking = false;
                return;
            }
            if (!"instaChats".equals(id) || p == null) return;
            // A missing "chats" array counts as zero chats and still updates the offset and more
            // flags below.
            JSONArray arr = p.optJSONArray("chats");
            int got = arr != null ? arr.length() : 0;
            if (got > 0) {
                // parseChats is not accessible from here, so call it reflectively.
                java.lang.reflect.Method m = HypePhone.class
                    .getDeclaredMethod("parseChats", JSONArray.class);
                m.setAccessible(true);
                // Called as static or on the INSTANCE, whichever the method turns out to be.
                if (java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                    m.invoke(null, arr);
                } else {
                    m.invoke(HypePhone.INSTANCE, arr);
                }
            }
            // The reply's offset, or the current one if absent, plus the page size; offset 25 with
            // 25 chats gives 50.
            instaOffset = p.optInt("offset", instaOffset) + got;
            // An empty page ends paging even if the server says more.
            instaMore = p.optInt("more") == 1 && got > 0;
            instaAsking = false;
        } catch (Throwable ignored) {
            // Any failure, including reflection, clears the in-flight flag so polling can ask
            // again.
            instaAsking = false;
        }
    }

    /**
     * Looked up once; both stay null if either lookup fails, and askMore then does nothing.
     */
    private static final java.lang.reflect.Field F_CHATS_MORE;
    private static final java.lang.reflect.Method M_ASK_CHATS;

    static {
        java.lang.reflect.Field fMore = null;
        java.lang.reflect.Method mAsk = null;
        try {
            fMore = HypePhone.class.getDeclaredField("chatsMore");
            fMore.setAccessible(true);
            mAsk = HypePhone.class.getDeclaredMethod("askMoreChats");
            mAsk.setAccessible(true);
        } catch (Throwable ignored) { /* not available → askMore does nothing */ }
        F_CHATS_MORE = fMore;
        M_ASK_CHATS = mAsk;
    }

    /**
     * Watches the scroll view while the user is on the chat list and pulls
     * the next page when there are few chats or they near the end.
     */
    public static void attach(final View v) {
        if (!(v instanceof android.widget.ScrollView)) return;
        final android.widget.ScrollView sv = (android.widget.ScrollView) v;

        // Restore a pending scroll position from the previous render.
        if (keepY >= 0) {
            // keepY is read once and cleared, so only the first attach after a rebuild scrolls.
            final int keepAt = keepY; keepY = -1;
            sv.post(new Runnable() { @Override public void run() { sv.scrollTo(0, keepAt); } });
        }

        // The count at attach time; any change later stops this poll and rebuilds the page.
        final int shown = count();
        sv.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    // Only loop while this exact scroll view is still live.
                    if (!sv.isAttachedToWindow() || !HypePhone.isShowing()) return;
                    if (!"insta".equals(HypePhoneApps.INSTANCE.getCurrentApp())) return;
                    int now = count();
                    if (now != shown) {
                        // Chat count changed: rebuild the page and keep the scroll position.
                        keepY = sv.getScrollY();
                        HypePhone.INSTANCE.reopenApp$app_siteRelease();
                        return;
                    }
                    View inner = sv.getChildAt(0);
                    float d = sv.getResources().getDisplayMetrics().density;
                    // Near the end means the bottom edge of the viewport is within 240 dp of the
                    // content's end.
                    boolean atEnd = inner != null
                        && sv.getScrollY() + sv.getHeight() >= inner.getHeight() - (int) (240 * d);
                    // Too few chats shown, or the user is near the end → ask for more.
                    if (now < WANT || atEnd) {
                        if (serverPaging) askInsta();
                        else askMore();
                    }
                    // First run after 300 ms, then every 400 ms until the view detaches, the phone
                    // hides, another app opens or the count changes. An exception also ends the
                    // loop.
                    sv.postDelayed(this, 400);
                } catch (Throwable ignored2) {}
            }
        }, 300);
    }

    // Counts chats that have at least one message.
    private static int count() {
        int n = 0;
        try {
            for (Object o : HypePhone.INSTANCE.dmList$app_siteRelease()) {
                // Chats with no messages are not counted, so they neither trigger a rebuild nor
                // count toward WANT.
                if (o instanceof HypePhone.Chat && !((HypePhone.Chat) o).getMsgs().isEmpty()) n++;
            }
        } catch (Throwable ignored) {}
        return n;
    }

    /** Requests the next page from a server that supports paging. */
    private static void askInsta() {
        long nowMs = android.os.SystemClock.uptimeMillis();
        if (instaAsking) {
            // A lost reply must not block paging forever.
            if (nowMs - instaAskedAt > 6000) {
                instaAsking = false;
            }
            return;
        }
        // Once no more pages are left, the poll keeps running but sends nothing.
        if (!instaMore) return;              // server reported no more chats
        instaAsking = true;
        instaAskedAt = nowMs;
        try {
            // Nothing was sent: allow the next poll to retry.
            if (!PhoneBridge.phoneAction(1, 25, instaOffset, "insta", ""))
                instaAsking = false;
        } catch (Throwable ignored) {
            instaAsking = false;
        }
    }

    /** Servers without paging: asks HypePhone for more chats while it reports more. */
    private static void askMore() {
        try {
            if (F_CHATS_MORE == null || M_ASK_CHATS == null) return;
            // The field and method are each used as static or on the INSTANCE, depending on their
            // modifiers.
            boolean more = java.lang.reflect.Modifier.isStatic(F_CHATS_MORE.getModifiers())
                ? F_CHATS_MORE.getBoolean(null) : F_CHATS_MORE.getBoolean(HypePhone.INSTANCE);
            if (!more) return;
            if (java.lang.reflect.Modifier.isStatic(M_ASK_CHATS.getModifiers())) {
                M_ASK_CHATS.invoke(null);
            } else {
                M_ASK_CHATS.invoke(HypePhone.INSTANCE);
            }
        } catch (Throwable ignored) {}
    }
}
