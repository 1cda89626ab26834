/*
 * Swaps a rebuilt DM thread into the open scroll view when a chat is pushed, so the screen is not
 * rebuilt and the reader's place is kept. handle finds the live ScrollView, captures an Anchor,
 * builds the thread off-screen with dmThread and moves the new list into the old view. Nothing on
 * screen changes until every check has passed. Anchor then restores the position after the next
 * layout, either at the bottom or on the row with matching text.
 */
package com.zalvator.game.ui;

import android.view.View;

/** Replaces only the live DM list when a pushed chat arrives. */
public final class HypeInstaDmRefresh {

    private HypeInstaDmRefresh() {}

    /**
     * Returns true only when the list was swapped; every false return leaves the screen untouched.
     */
    public static boolean handle() {
        HypePhone p = HypePhone.INSTANCE;
        // The DM page cache is cleared even when nothing on screen is refreshed.
        p.invalidatePageCache$app_siteRelease("app:instagram:dm:");
        if (!HypePhone.isShowing() || !"insta_dm".equals(HypePhoneApps.INSTANCE.getCurrentApp())) return false;
        android.widget.FrameLayout host = p.screenView(); // the open page's host (the screen also holds the edge, sheet and gesture views)
        if (host == null || host.getChildCount() == 0) return false;
        // Find the scroll view in the current screen.
        android.widget.ScrollView sv = findScroll(host.getChildAt(host.getChildCount() - 1));
        if (sv == null || sv.getChildCount() != 1) return false;
        android.app.Activity act = activity(host.getContext());
        if (act == null) return false;
        // Give up if the selected chat changed while rebuilding.
        int selected = HypePhoneInsta.INSTANCE.getDmChat$app_siteRelease();
        // Captured before the rebuild, while the old list still has its layout.
        Anchor a = Anchor.capture(sv);
        android.widget.FrameLayout fresh = new android.widget.FrameLayout(act);
        HypePhoneInsta.INSTANCE.dmThread(act, fresh);
        // The selected chat is read before and after dmThread, and a change means the rebuilt list
        // belongs to another chat.
        if (selected != HypePhoneInsta.INSTANCE.getDmChat$app_siteRelease()) return false;
        android.widget.ScrollView newSv = findScroll(fresh);
        if (newSv == null || newSv.getChildCount() != 1) return false;
        View newList = newSv.getChildAt(0);
        p.fitText$app_siteRelease(newList);
        // The list is detached from its off-screen parent first, since a view with a parent can't
        // be added elsewhere.
        newSv.removeView(newList);
        sv.removeAllViews();
        sv.addView(newList);
        // The scroll is set once the new list has been laid out, because its row positions are
        // unknown until then.
        a.restore(sv);
        return true;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; the n == c check stops a wrapper
     * that returns itself.
     */
    private static android.app.Activity activity(android.content.Context c) {
        while (c instanceof android.content.ContextWrapper) {
            if (c instanceof android.app.Activity) return (android.app.Activity) c;
            android.content.Context n = ((android.content.ContextWrapper) c).getBaseContext();
            if (n == c) break;
            c = n;
        }
        return c instanceof android.app.Activity ? (android.app.Activity) c : null;
    }

    static android.widget.ScrollView findScroll(View v) {
        if (v instanceof android.widget.ScrollView) return (android.widget.ScrollView) v;
        if (!(v instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup g = (android.view.ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            android.widget.ScrollView f = findScroll(g.getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    static String text(View v) {
        if (v instanceof android.widget.TextView) {
            return ((android.widget.TextView) v).getText().toString();
        }
        if (v instanceof android.view.ViewGroup) {
            StringBuilder b = new StringBuilder();
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                b.append('\u001f').append(text(g.getChildAt(i)));
            return b.toString();
        }
        return v.getClass().getName();
    }

    /** Enough stable content to restore the reader rather than the row index. */
    static final class Anchor {
        final boolean bottom;
        final int y;
        final int index;
        final int offset;
        final String key;

        Anchor(boolean bottom, int y, int index, int offset, String key) {
            this.bottom = bottom;
            this.y = y;
            this.index = index;
            this.offset = offset;
            this.key = key;
        }

        static Anchor capture(android.widget.ScrollView sv) {
            View c = sv.getChildAt(0);
            int y = sv.getScrollY();
            int slack = Math.round(24 * sv.getResources().getDisplayMetrics().density);
            // Counts as at the bottom when the content left below the scroll is within the padded
            // viewport plus 24 dp. With a 2000 px list, scroll 1300 and a 700 px viewport without
            // padding, 700 ≤ 700 + slack, so it is at the bottom.
            boolean bottom = c.getHeight() - y <= sv.getHeight() - sv.getPaddingTop()
                - sv.getPaddingBottom() + slack;
            int index = -1, offset = 0; String key = null;
            if (c instanceof android.view.ViewGroup) {
                android.view.ViewGroup g = (android.view.ViewGroup) c;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View ch = g.getChildAt(i);
                    // Takes the first row whose bottom is below the top of the viewport. A row
                    // with top 180 and scroll 200 gives offset -20.
                    if (ch.getBottom() > y) { index = i; offset = ch.getTop() - y;
                        key = text(ch); break; }
                }
            }
            return new Anchor(bottom, y, index, offset, key);
        }

        void restore(final android.widget.ScrollView sv) {
            final Anchor a = this;
            sv.getChildAt(0).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View listView, int l, int t, int r,
                        int b, int ol, int ot, int or, int ob) {
                    // A one-shot listener that does nothing if the list has been replaced again
                    // since.
                    listView.removeOnLayoutChangeListener(this);
                    if (sv.getChildCount() == 0 || sv.getChildAt(0) != listView) return;
                    a.restoreNow(sv);
                }
            });
        }

        private void restoreNow(android.widget.ScrollView sv) {
            View c = sv.getChildAt(0);
            if (bottom) {
                // The bottom case scrolls to the end of the new content, so the newest message
                // stays in view.
                int max = Math.max(0, c.getHeight() - sv.getHeight()
                    + sv.getPaddingTop() + sv.getPaddingBottom());
                sv.scrollTo(sv.getScrollX(), max);
                return;
            }
            int target = y;
            if (key != null && c instanceof android.view.ViewGroup) {
                android.view.ViewGroup g = (android.view.ViewGroup) c;
                int match = -1, best = Integer.MAX_VALUE;
                for (int i = 0; i < g.getChildCount(); i++) {
                    // Picks the row with the same text closest to the old index, the earlier one
                    // on a tie; top 380 and offset -20 give a target of 400.
                    if (key.equals(text(g.getChildAt(i))) && Math.abs(i - index) < best) {
                        best = Math.abs(i - index); match = i;
                    }
                }
                if (match >= 0) target = g.getChildAt(match).getTop() - offset;
            }
            // Without a match the old scroll y is used, and the target is never below 0.
            sv.scrollTo(sv.getScrollX(), Math.max(0, target));
        }
    }
}
