/*
 * Tracks one VIP purchase on the client through a recipient lookup, a priced quote, a pending
 * commit and a final outcome. Each server reply is accepted only if it echoes what was asked for.
 * Callers go in order: lookup then acceptRecipient (or self), then startQuote then acceptQuote,
 * then startCommit, then acceptResult or acceptResolution. restore jumps straight to PENDING with
 * only a buyer and a request id. The companion turns JSON into Recipient and Result values and
 * returns null on any missing or out-of-range field. Phase gates every transition, and PENDING
 * blocks new lookups and quotes.
 */
package com.zalvator.game.ui

import org.json.JSONObject

class HypeVipPurchaseState {
    enum class Phase { IDLE, LOOKUP, QUOTING, QUOTED, PENDING, COMMITTED, NOT_COMMITTED }
    /**
     * passport defaults to account, so a recipient built without one, as self does, is keyed by
     * its account id.
     */
    data class Recipient(
        val buyer: String,
        val uuid: String,
        val account: Int,
        val name: String,
        val online: Boolean,
        val passport: Int = account
    )
    data class Result(
        val status: String,
        val request: String,
        val grant: String,
        val buyer: String,
        val recipient: Recipient,
        val kind: Int,
        val days: Int,
        val price: Long,
        val revision: Int,
        val expiry: Long,
        val serverTime: Long,
        val quoteUntil: Long,
        val operation: String
    )

    var phase = Phase.IDLE
        private set
    var buyer = ""
        private set
    /**
     * Holds the request id of the commit in flight. It is emptied when the outcome is final or
     * when an unsent commit is cancelled.
     */
    var pending = ""
        private set
    var recipient: Recipient? = null
        private set
    var quote: Result? = null
        private set
    var receipt: Result? = null
        private set
    /**
     * Starts as the number sent in lookup, which acceptRecipient compares with passport. It then
     * becomes the recipient's resolved account id.
     */
    private var account = 0
    /**
     * -1 lies outside the 0..5 range that startQuote accepts.
     */
    private var kind = -1
    private var days = 0
    var deadline = 0L
        private set
    /**
     * Empty means a plain purchase. A non-empty value requires a renew_grant quote for exactly
     * this grant.
     */
    private var expectedGrant = ""

    /**
     * Clears recipient and quote but keeps receipt. Returns false while PENDING, for a non-UUID
     * owner, or when target is below 1.
     */
    fun lookup(owner: String, target: Int): Boolean {
        if (phase == Phase.PENDING || !uuid(owner) || target < 1) return false
        buyer = owner
        account = target
        recipient = null
        quote = null
        phase = Phase.LOOKUP
        return true
    }

    /**
     * If the lookup used passport 500 and the reply maps it to account 42, account becomes 42 and
     * later quotes must use 42.
     */
    fun acceptRecipient(result: Recipient): Boolean {
        if (phase != Phase.LOOKUP || result.buyer != buyer || result.passport != account) return false
        recipient = result
        account = result.account
        phase = Phase.IDLE
        return true
    }

    fun startQuote(
        owner: String,
        selectedKind: Int,
        selectedDays: Int,
        selectedAccount: Int,
        grant: String = ""
    ): Boolean {
        if (phase == Phase.PENDING || !uuid(owner) || selectedKind !in 0..5
            || selectedDays !in HypeVipCatalog.days
            || selectedAccount < 1
            || (grant.isNotEmpty() && !uuid(grant))
        ) return false
        // The selection must match the recipient already accepted for this buyer.
        val selected = recipient ?: return false
        if (selected.account != selectedAccount || selected.buyer != owner) return false
        buyer = owner
        kind = selectedKind
        days = selectedDays
        account = selectedAccount
        expectedGrant = grant
        quote = null
        receipt = null
        phase = Phase.QUOTING
        return true
    }

    /**
     * Makes the buyer their own online recipient without changing phase or buyer. Unlike the JSON
     * path, only the name length is checked here.
     */
    fun self(owner: String, id: Int, name: String) {
        if (phase == Phase.PENDING || !uuid(owner) || id <= 0) return
        if (name.isNotEmpty() && name.length in 1..24) {
            recipient = Recipient(owner, owner, id, name, true)
        }
    }

    fun acceptQuote(result: Result, startedAt: Long): Boolean {
        val selected = recipient ?: return false
        // Quote validity is given in seconds by the server.
        val validitySeconds = result.quoteUntil - result.serverTime
        // The recipient is checked twice: account against the stored account, and uuid against the
        // accepted recipient.
        if (phase != Phase.QUOTING || result.status != "quote" || result.buyer != buyer
            || result.kind != kind || result.days != days || result.recipient.account != account
            || result.recipient.uuid != selected.uuid || validitySeconds !in 1..300
            || startedAt < 0
        ) return false
        // With serverTime 1000 and quoteUntil 1060 the window is 60 s, so deadline is startedAt +
        // 60000.
        val validityMillis = validitySeconds * 1000L
        // Rejects any startedAt so large that adding the window would overflow Long.
        if (startedAt > Long.MAX_VALUE - validityMillis
            || (expectedGrant.isNotEmpty()
                && (result.operation != "renew_grant" || result.grant != expectedGrant))
        ) return false
        quote = result
        deadline = startedAt + validityMillis
        phase = Phase.QUOTED
        return true
    }

    fun startCommit(now: Long): Boolean {
        val selected = quote ?: return false
        // The deadline itself is excluded. With deadline 65000, now 64999 commits but now 65000
        // does not.
        if (phase != Phase.QUOTED || now !in 0 until deadline) return false
        pending = selected.request
        phase = Phase.PENDING
        return true
    }

    /**
     * Returns to QUOTED with the quote and deadline kept, so startCommit can retry before expiry.
     */
    fun cancelUnsent() {
        if (phase == Phase.PENDING) {
            pending = ""
            phase = Phase.QUOTED
        }
    }

    fun restore(owner: String, request: String): Boolean {
        if (!uuid(owner) || !uuid(request)) return false
        buyer = owner
        pending = request
        // With no quote held, acceptResult skips its field comparison and checks only buyer,
        // request and status.
        quote = null
        receipt = null
        phase = Phase.PENDING
        return true
    }

    /**
     * An "unknown" status returns true but leaves PENDING and pending unchanged, so a later reply
     * can still settle the purchase.
     */
    fun acceptResult(result: Result): Boolean {
        if (phase != Phase.PENDING || result.buyer != buyer || result.request != pending
            || result.status !in listOf("committed", "unknown", "not_committed")
        ) return false
        val selected = quote
        // Every priced field must match the quote, which stops a result for different terms from
        // being shown as the receipt.
        if (selected != null && (
                result.grant != selected.grant || result.kind != selected.kind
                    || result.days != selected.days
                    || result.recipient.uuid != selected.recipient.uuid
                    || result.recipient.account != selected.recipient.account
                    || result.operation != selected.operation
                    || result.price != selected.price
                )
        ) return false
        when (result.status) {
            "committed" -> {
                receipt = result
                pending = ""
                phase = Phase.COMMITTED
            }
            "not_committed" -> {
                pending = ""
                phase = Phase.NOT_COMMITTED
            }
        }
        return true
    }

    /**
     * Settles a purchase by status alone with no Result. As in acceptResult, "unknown" keeps it
     * pending.
     */
    fun acceptResolution(status: String, owner: String, request: String): Boolean {
        if (phase != Phase.PENDING || owner != buyer || request != pending
            || status !in listOf("unknown", "not_committed")
        ) return false
        if (status == "not_committed") {
            pending = ""
            phase = Phase.NOT_COMMITTED
        }
        return true
    }

    companion object {
        /**
         * Matches the whole string as 8-4-4-4-12 hex digits in either case.
         */
        fun uuid(value: String): Boolean = Regex(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
        ).matches(value)
        /**
         * Only Int or Long values count. Strings, doubles and missing keys all yield null.
         */
        private fun number(obj: org.json.JSONObject, key: String): Long? =
            obj.opt(key).let { if (it is Int || it is Long) (it as Number).toLong() else null }

        fun recipient(obj: org.json.JSONObject): Recipient? {
            val owner = obj.optString("ownerBuyerUUID")
            val value = obj.optString("recipientUUID")
            val id = number(obj, "recipientAccountID") ?: return null
            val name = obj.optString("recipientName")
            val online = obj.opt("recipientOnline")
            // An absent passport falls back to the account id.
            val passport = number(obj, "recipientPassport") ?: id
            // Both ids must fit a non-negative Int, and the account id must be positive. The name
            // must be 1 to 24 letters, digits or underscores, and online must be a real boolean.
            if (!uuid(owner) || !uuid(value) || id !in 1..2_147_483_647L
                || passport !in 0..2_147_483_647L
                || name.length !in 1..24 || !name.matches(Regex("[A-Za-z0-9_]+"))
                || online !is Boolean
            ) return null
            return Recipient(owner, value, id.toInt(), name, online, passport.toInt())
        }

        fun parse(obj: org.json.JSONObject): Result? {
            val target = recipient(obj) ?: return null
            val status = obj.optString("status")
            val request = obj.optString("requestUUID")
            val grant = obj.optString("grantUUID")
            val operation = obj.optString("operation")
            val selectedKind = number(obj, "kind") ?: return null
            val selectedDays = number(obj, "days") ?: return null
            val price = number(obj, "priceDiamantes") ?: return null
            val revision = number(obj, "revision") ?: return null
            val expiry = number(obj, "expiresAt") ?: return null
            val serverTime = number(obj, "serverTime") ?: return null
            val quoteUntil = number(obj, "quoteUntil") ?: return null
            // Days are limited to 30, 60 or 90 here, separately from the catalog. quoteUntil may
            // be 0, which acceptQuote's 1..300 window later rejects.
            if (status !in listOf("quote", "committed", "unknown", "not_committed")
                || !uuid(request) || !uuid(grant) || operation !in listOf("purchase", "renew_grant")
                || selectedKind !in 0L..5L || selectedDays !in listOf(30L, 60L, 90L)
                || price !in 1..2_147_483_647L || revision !in 1..2_147_483_647L
                || expiry !in 1..2_147_483_647L || serverTime !in 1..2_147_483_647L
                || quoteUntil !in 0..2_147_483_647L
            ) return null
            // The buyer of the Result comes from the recipient's ownerBuyerUUID. Price, expiry,
            // serverTime and quoteUntil stay Long.
            return Result(
                status, request, grant, target.buyer, target, selectedKind.toInt(),
                selectedDays.toInt(), price, revision.toInt(), expiry, serverTime, quoteUntil,
                operation
            )
        }
    }
}
