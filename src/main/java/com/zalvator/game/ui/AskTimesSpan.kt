/*
 * Adapts a HypeOrgMdt's span method into a plain Int-to-String function.
 */
package com.zalvator.game.ui

class AskTimesSpan(private val owner: HypeOrgMdt) : (Int) -> String {
    override fun invoke(value: Int): String = owner.span(value)
}
