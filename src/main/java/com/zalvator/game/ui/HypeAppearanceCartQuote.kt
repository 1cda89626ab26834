/*
 * Holds one server quote, which the protocol copies to flag busy or attach failure messages.
 */
package com.zalvator.game.ui

data class HypeAppearanceCartQuote(val seq: Int, val mode: Int, val location: Int, val revision: Int, val cash: Long, val rows: List<HypeAppearanceCartLine>, val total: Long, val busy: Boolean = false, val committed: Boolean = false, val message: String = "")
