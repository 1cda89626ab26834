/*
 * Declares two JNI native functions, a boolean configure switch and an integer-array status read.
 */
package com.zalvator.game.ui

object HypeTextureDebtFloor169 {
    @JvmStatic external fun configure(enabled: Boolean): Boolean
    @JvmStatic external fun status(): IntArray
}
