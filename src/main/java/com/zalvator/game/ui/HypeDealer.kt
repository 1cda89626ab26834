/*
 * Shared UI helpers: a light ink color, a thin text shadow sized with HypeServices.px, and a price
 * reader for dealer JSON payloads.
 */
package com.zalvator.game.ui

import android.widget.TextView
import org.json.JSONObject

/** Cor de tinta clara usada no texto. */
val INK = 0xFFDDE1E4.toInt()

/** Sombra de tinta fina — lê em qualquer fundo, sem cercar o texto. */
fun TextView.legible(): TextView {
    setShadowLayer(HypeServices.px(0.004f), 0f, HypeServices.px(0.0015f), 0xE6000000.toInt())
    return this
}

/** Preço do payload: `purchasePrice`, senão `price`. */
fun JSONObject.dealerPrice(): Long = optLong("purchasePrice", optLong("price"))
