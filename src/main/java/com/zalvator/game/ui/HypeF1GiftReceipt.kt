/*
 * Tracks one pending gift purchase and turns its receipt into a message for the user. begin
 * records the buyer's account UUID and the target account. valid and accept parse a receipt
 * envelope, and they pass that target only while the current account is still the buyer. accept
 * then clears the pending state, plays a purchase sound on commit, shows the outcome and may
 * navigate.
 */
package com.zalvator.game.ui

import org.json.JSONObject

object HypeF1GiftReceipt {
    private val uuid =
        Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
    private var buyer = ""
    private var target = 0
    private val state = HypeLegacyGiftReceiptState()

    fun recover() {
        buyer = ""
        target = 0
        HypeServices.send(76)
    }

    fun begin(recipient: Int): Boolean {
        val data = HypeServices.data ?: return false
        val current = data.optString("accountUUID")
        if (!uuid.matches(current)) return false
        buyer = current
        // A recipient of 0 means the buyer's own account. The call succeeds only when the
        // resulting target is positive.
        target = if (recipient != 0) recipient else data.optInt("account")
        return target > 0
    }

    fun valid(envelope: JSONObject): Boolean {
        val data = HypeServices.data ?: return false
        val current = data.optString("accountUUID") ?: return false
        return HypeLegacyGiftReceiptState.parse(
            envelope,
            current,
            if (buyer == current) target else 0,
        ) != null
    }

    fun accept(envelope: JSONObject) {
        val data = HypeServices.data ?: return
        val current = data.optString("accountUUID") ?: return
        val scopedTarget = if (buyer == current) target else 0
        val receipt = HypeLegacyGiftReceiptState.parse(envelope, current, scopedTarget)
            ?: return
        // Cleared before state.first is consulted, so any parsed receipt ends the pending purchase
        // even when it is not acted on.
        buyer = ""
        target = 0
        if (!state.first(receipt)) return

        val committed = receipt.status == "committed"
        if (committed) {
            HypeServices.activity?.let { HypeUiAudio.purchase(it, "gift:$current:${receipt.request}") }
        }
        val self = receipt.recipient == HypeServices.data?.optInt("account")
        val message = when {
            receipt.status == "no_pending" -> "Não há compras pendentes para esta conta."
            !committed -> "Compra não concluída. Nenhum presente foi gerado."
            else -> "Presente enviado! ${receipt.name} · #${receipt.recipient} já recebeu (recibo #${receipt.gift})."
        }
        HypeServices.status?.text = message
        HypeServices.activity?.let { HypeNotify.toast(it, message) }
        // Jumps to the F1 screen only when a committed gift went to the player's own account.
        if (committed && self) HypeServices.navigateF1(1, 2)
    }
}
