/*
 * The auction's vehicle-for-sale screen (service 210, view "auctionBuy"): seller, dealer value,
 * engine stage, reference speed, expiry, pending fines and COMPRAR (send 3 with the listing id),
 * drawn by HypeAuction's buy branch for the message HypeServices holds.
 */
package com.zalvator.game.ui

import org.json.JSONObject

/** Painel de compra do leilão de veículos. */
object HypeAuctionBuyPanel {
    fun render(json: JSONObject) {
        // Only the message HypeServices currently holds is drawn, and only when it is valid.
        if (HypeServices.data !== json || json.optString("view") != "auctionBuy" || !HypeAuction.valid(json)) return
        HypeAuction.render(buyPanel = true)
    }
}
