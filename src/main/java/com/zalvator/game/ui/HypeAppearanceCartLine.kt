/*
 * One row of an appearance cart quote: the editor slot key, its label and its price.
 */
package com.zalvator.game.ui

data class HypeAppearanceCartLine(val key: Int, val label: String, val price: Long)
