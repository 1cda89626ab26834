/*
 * Orders JSON objects by their "p30" int, smallest first, with missing values counted as 0.
 */
package com.zalvator.game.ui

import org.json.JSONObject
import java.util.Comparator

internal class HypeF1ShopP30Ascending : Comparator<JSONObject> {
    override fun compare(first: JSONObject, second: JSONObject) = compareValues(first.optInt("p30"), second.optInt("p30"))
}
