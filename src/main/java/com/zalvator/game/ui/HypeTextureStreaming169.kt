/*
 * Declares two JNI native functions that set an integer mode and return a string report.
 */
package com.zalvator.game.ui

object HypeTextureStreaming169 {
    @JvmStatic external fun configure(mode: Int): Boolean
    @JvmStatic external fun report(): String
}
