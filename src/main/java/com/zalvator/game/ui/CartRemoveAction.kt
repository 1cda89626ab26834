/*
 * Function object that forwards an index to the cart's remove.
 */
package com.zalvator.game.ui

internal class CartRemoveAction(
    private val receiver: HypeAppearanceCartProtocol,
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        receiver.remove(p1)
    }
}
