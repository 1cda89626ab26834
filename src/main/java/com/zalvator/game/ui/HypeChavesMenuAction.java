/*
 * Wraps a player id, a root layout and a vehicle id as a Kotlin no-argument function, so invoking
 * it later passes all three to HypePlayerMenu.vehKeyAction and returns its result.
 */
package com.zalvator.game.ui;

import android.widget.FrameLayout;

import kotlin.jvm.functions.Function0;

public final class HypeChavesMenuAction implements Function0<Object> {
    public final int playerId;
    public final FrameLayout rootRef;
    public final int vehicleId;

    public HypeChavesMenuAction(int playerId, FrameLayout rootRef, int vehicleId) {
        this.playerId = playerId;
        this.rootRef = rootRef;
        this.vehicleId = vehicleId;
    }

    @Override public final Object invoke() {
        HypePlayerMenu.vehKeyAction(playerId, rootRef, vehicleId);
        return kotlin.Unit.INSTANCE;
    }
}
