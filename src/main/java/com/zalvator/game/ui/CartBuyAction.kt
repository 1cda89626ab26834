/*
 * Function object that forwards an index to the cart's buy.
 */
package com.zalvator.game.ui

internal class CartBuyAction(
    private val receiver: HypeAppearanceCartProtocol,
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        receiver.buy(p1)
    }
}
