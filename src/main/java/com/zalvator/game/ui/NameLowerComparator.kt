package com.zalvator.game.ui

import java.util.Comparator

/**
 * Orders JSON objects alphabetically by their "name" field, lowercasing both names so case is
 * ignored.
 */
internal class NameLowerComparator : Comparator<org.json.JSONObject> { override fun compare(a: org.json.JSONObject, b: org.json.JSONObject) =
    compareValues(a.optString("name").lowercase(), b.optString("name").lowercase()) }
