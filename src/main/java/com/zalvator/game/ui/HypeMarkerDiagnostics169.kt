/*
 * Declares a native call returning a marker snapshot as floats.
 */
package com.zalvator.game.ui

import kotlin.jvm.JvmStatic

/** Native diagnostic snapshot of a map marker. */
object HypeMarkerDiagnostics169 {
    @JvmStatic
    external fun snapshot(enabled: Boolean, target: Int): FloatArray?
}
