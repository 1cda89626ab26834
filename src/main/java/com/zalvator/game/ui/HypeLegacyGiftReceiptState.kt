/*
 * Validates gift receipts in a JSON envelope and filters out repeats. parse returns a Receipt only
 * when the owner UUID matches both the receipt and the envelope and every field passes shape and
 * range checks; otherwise it returns null. first then reports whether a receipt's request id is
 * new.
 */
package com.zalvator.game.ui

import java.util.LinkedHashSet
import org.json.JSONObject

class HypeLegacyGiftReceiptState {
    data class Receipt(val status:String, val request:String, val recipient:Int, val name:String, val gift:Int)

    private val seen = LinkedHashSet<String>()

    fun first(receipt: Receipt): Boolean {
        /**
         * no_pending receipts have no request id and always count as new.
         */
        if (receipt.status == "no_pending") return true
        val fresh = seen.add(receipt.request)
        /**
         * Only the 64 most recent request ids are kept; the oldest is evicted, so an id last seen
         * 65 distinct requests ago counts as fresh again.
         */
        if (seen.size > 64) seen.remove(seen.first())
        return fresh
    }

    companion object {
        private val uuid = Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")

        /**
         * Accepts only JSON integers; other types and missing keys give null, which makes parse
         * reject the receipt.
         */
        private fun JSONObject.integer(key: String): Long? = when (val value = opt(key)) {
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }

        fun parse(envelope: JSONObject, owner: String, expectedRecipient: Int = 0): Receipt? {
            val r = envelope.optJSONObject("giftReceipt") ?: return null
            if (!uuid.matches(owner) || r.optString("ownerBuyerUUID") != owner || envelope.optString("accountUUID") != owner) return null
            val status = r.optString("status")
            val request = r.opt("requestUUID") as? String ?: return null
            val gift = r.integer("giftID") ?: return null
            val price = r.integer("priceDiamantes") ?: return null
            val recipient = r.integer("recipientAccountID") ?: return null
            // A no_pending receipt must have every field empty or zero.
            if (status == "no_pending") return if (request.isEmpty() && gift == 0L && price == 0L && recipient == 0L) Receipt(status, "", 0, "", 0) else null
            if (!uuid.matches(request) || !uuid.matches(r.optString("recipientUUID"))) return null
            if (recipient !in 1L..2147483647L || (expectedRecipient > 0 && recipient != expectedRecipient.toLong())) return null
            val name = r.opt("recipientName") as? String ?: return null
            if (name.length !in 1..24) return null
            if (status == "committed" && (gift !in 1L..2147483647L || price !in 1L..2147483647L)) return null
            if (status == "not_committed" && (gift != 0L || price != 0L)) return null
            if (status !in listOf("committed", "not_committed")) return null
            return Receipt(status, request, recipient.toInt(), name, gift.toInt())
        }
    }
}
