/*
 * Lets only one feed job run at a time for the current account. start always queues the caller's
 * callback and hands out a Ticket only when none is active. finish accepts only the active ticket
 * for the same account, then runs every queued callback. When the account changes, reset drops the
 * active ticket and the queue, so a ticket issued earlier can no longer finish.
 */
package com.zalvator.game.ui

class HypeInstaFeedGate169 {
    private var active: Ticket? = null
    private val waiting = ArrayList<() -> Unit>()
    private var owner = -1
    private var sequence: Long = 0

    data class Ticket(
        val owner: Int,
        val sequence: Long
    )

    fun reset(account: Int) {
        /**
         * Calling again with the same account keeps the active ticket and the queued callbacks.
         * Only a different account clears them and bumps sequence.
         */
        if (this.owner == account) return
        this.owner = account
        this.sequence++
        this.active = null
        this.waiting.clear()
    }

    fun start(account: Int, done: () -> Unit): Ticket? {
        reset(account)
        this.waiting.add(done)
        // While a ticket is active, the callback is only queued and null is returned. It runs when
        // the holder of the active ticket calls finish.
        if (this.active != null) return null
        this.sequence++
        val ticket = Ticket(account, this.sequence)
        this.active = ticket
        return ticket
    }

    fun owns(ticket: Ticket, account: Int): Boolean = this.active == ticket && this.owner == account && ticket.owner == account

    fun finish(ticket: Ticket, account: Int, apply: () -> Unit): Boolean {
        if (!owns(ticket, account)) return false
        apply.invoke()
        this.active = null
        // The queue is copied and then cleared, so a callback that calls start again adds to the
        // fresh queue instead of the list being iterated.
        val duplicate = ArrayList(this.waiting).apply { this@HypeInstaFeedGate169.waiting.clear() }
        // A failing callback must not stop the remaining ones.
        for (listener in duplicate) kotlin.runCatching { listener.invoke() }
        return true
    }
}
