/*
 * Returns true only when health is positive, in a vehicle, no keyboard, foreground, UI allowed and
 * ageMs within 0..1500.
 */
package com.zalvator.game.ui

object HypeVehicleRadialPolicy {
    fun eligible(health: Int, inVehicle: Boolean, keyboard: Boolean, foreground: Boolean, uiAllowed: Boolean, ageMs: Long): Boolean =
        health > 0 && inVehicle && !keyboard && foreground && uiAllowed && ageMs in 0L..1500L
}
