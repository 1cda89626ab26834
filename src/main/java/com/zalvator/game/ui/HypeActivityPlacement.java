/*
 * Picks a spot for a panel that avoids a display rectangle, returning a y offset and a distance
 * from the screen's right edge. The panel spans panelHeight along x, ending bottomEdge short of
 * the right edge, and marginX along y from sideY. Missing, non-finite, empty or non-overlapping
 * rectangles keep the default; otherwise it tries below, left of, right of and above the rectangle
 * in turn.
 */
package com.zalvator.game.ui;

final class HypeActivityPlacement {
    static int[] place(int screenWidth, int screenHeight,
                       int panelHeight, int marginX, int topY,
                       int bottomY, int safeInset, float[] display) {
        int sideY = Math.max(safeInset, topY);
        int bottomEdge = Math.max(safeInset, bottomY);
        if (display == null || display.length < 4) return new int[]{sideY, bottomEdge};
        for (int i = 0; i < 4; i++) if (!Float.isFinite(display[i])) {
            return new int[]{sideY, bottomEdge};
        }
        int left = (int) Math.floor(Math.min(display[0], display[2]));
        int right = (int) Math.ceil(Math.max(display[0], display[2]));
        int top = (int) Math.floor(Math.min(display[1], display[3]));
        int bottom = (int) Math.ceil(Math.max(display[1], display[3]));
        // e.g. width 1000, edge 20, panel 200 puts the panel at x 780..980.
        int panelTop = screenWidth - bottomEdge - panelHeight;
        if (right <= left || bottom <= top ||
                right <= panelTop - safeInset || left >= panelTop + panelHeight + safeInset ||
                bottom <= sideY - safeInset || top >= sideY + marginX + safeInset) {
            return new int[]{sideY, bottomEdge};
        }
        int belowTop = bottom + safeInset;
        if (belowTop + marginX <= screenHeight - safeInset) {
            return new int[]{belowTop, bottomEdge};
        }
        int rightX = left - safeInset - panelHeight;
        if (rightX >= safeInset) {
            return new int[]{sideY, screenWidth - left + safeInset};
        }
        int leftX = right + safeInset + panelHeight;
        if (leftX <= screenWidth - safeInset) {
            return new int[]{sideY, screenWidth - leftX};
        }
        int aboveTop = top - safeInset - marginX;
        if (aboveTop >= safeInset) return new int[]{aboveTop, bottomEdge};
        // Nenhuma posição livre: mantém a posição padrão.
        return new int[]{sideY, bottomEdge};
    }
}
