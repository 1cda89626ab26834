/*
 * No-argument function object that calls the cart's cancel.
 */
package com.zalvator.game.ui

internal class CartCancelAction(
    private val receiver: HypeAppearanceCartProtocol,
) : () -> Unit {
    override fun invoke() {
        receiver.cancel()
    }
}
