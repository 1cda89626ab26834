/*
 * Computes where an action progress box sits beside an anchor point and how much of the action is
 * done, using only arithmetic on the arguments and no shared state. place returns either an
 * invisible all-zero Placement or a rectangle kept inside the view minus safe insets and a margin,
 * while fraction and remaining combine a total, a done count and partial progress.
 */
package com.zalvator.game.ui;

/** Pure placement maths for anchoring action progress. */
public final class ActionProgressAnchorGeometry {
    private ActionProgressAnchorGeometry() {
    }

    public static final class Placement {
        public final boolean visible;
        public final float x, y, width, height;
        Placement(boolean visible, float x, float y, float w, float h) {
            this.visible = visible; this.x = x; this.y = y; width = w; height = h;
        }
    }

    /** Prefer below the anchor (horizontally centred), then above, always clamped inside safe bounds. */
    public static Placement place(int viewW, int viewH, float centerX, float centerY,
                           boolean active, int safeLeft, int safeTop, int safeRight, int safeBottom) {
        // Both scale with view height: viewH 1080 gives gap and margin 19.44, while viewH 300
        // gives gap 5.4 and margin 8.
        float gap = viewH * 0.018f;
        float margin = Math.max(8f, gap);
        float left = Math.max(0, safeLeft) + margin;
        float top = Math.max(0, safeTop) + margin;
        float right = viewW - Math.max(0, safeRight) - margin;
        float bottom = viewH - Math.max(0, safeBottom) - margin;
        if (viewW <= 0 || viewH <= 0 || !active || !Float.isFinite(centerX) ||
                !Float.isFinite(centerY) || centerX < 0f || centerY < 0f ||
                centerX > viewW || centerY > viewH || right <= left || bottom <= top) {
            return new Placement(false, 0f, 0f, 0f, 0f);
        }
        float width = Math.min(viewH * 0.34f, right - left);
        float height = Math.min(viewH * 0.068f, bottom - top);
        // Height is at most 0.068 of viewH, so views under about 353 px tall never show the box.
        if (width < 80f || height < 24f) return new Placement(false, 0f, 0f, 0f, 0f);

        float x = centerX - width / 2f;
        x = Math.max(left, Math.min(right - width, x));
        float y = centerY + gap;
        // Flips above the anchor only when below would pass the bottom; the clamp after that keeps
        // it inside in either case.
        if (y + height > bottom) y = centerY - gap - height;
        y = Math.max(top, Math.min(bottom - height, y));
        return new Placement(true, x, y, width, height);
    }

    /**
     * Negative done and progress count as 0 and the result is clamped to 0..1; total 10, done 3,
     * progress 2 gives 0.5, and remaining gives 5.
     */
    public static float fraction(int total, int done, long progress) {
        if (total <= 0) return 0f;
        double value = Math.max(0d, done) + Math.max(0d, progress);
        return (float) Math.max(0d, Math.min(1d, value / total));
    }

    public static long remaining(int total, int done, long progress) {
        return Math.max(0L, (long) total - Math.max(0, done) - Math.max(0L, progress));
    }
}
