/*
 * Keeps a seatbelt HUD API in which every method does nothing; getView always returns null, so
 * callers must cope with having no view.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.view.View;

/** Implementação vazia; mantém apenas a API. */
public final class HypeSeatbeltHud {
    private HypeSeatbeltHud() {}
    public static void init(Activity activity) {}
    public static View getView() { return null; }
    public static void setHidden(boolean hidden) {}
    public static void setEditForceShow(boolean on) {}
    public static void applyPosition() {}
    public static void update(int state, boolean driver) {}
}
