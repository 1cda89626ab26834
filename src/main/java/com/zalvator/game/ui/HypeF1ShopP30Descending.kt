/*
 * Orders by "p30" largest first by swapping the arguments, with missing values counted as 0.
 */
package com.zalvator.game.ui

import org.json.JSONObject
import java.util.Comparator

internal class HypeF1ShopP30Descending : Comparator<JSONObject> {
    override fun compare(first: JSONObject, second: JSONObject) = compareValues(second.optInt("p30"), first.optInt("p30"))
}
