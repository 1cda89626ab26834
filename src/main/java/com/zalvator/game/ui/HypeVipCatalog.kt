/*
 * Validates a VIP catalog JSON against a fixed contract and sums prices for chosen products. parse
 * rejects the whole document on any mismatch: contract version, UUID format, currency, product
 * order and image paths tied to keys and arts by index, and one price for each allowed period.
 * total then uses keys and days to add the selected products' prices for one period.
 */
package com.zalvator.game.ui

import org.json.JSONObject

object HypeVipCatalog {
    val keys = listOf("xp","money","houses_and_server_cars","vehicles","accessories","organization_farm")
    /**
     * arts[i] pairs with keys[i] to build the expected imageKey, so both lists must keep the same
     * length and order.
     */
    val arts = listOf("xp","money","discount","vehicles","accessories","org")
    val days = listOf(30,60,90)
    data class Product(val key: String, val prices: Map<Int, Long>)
    fun parse(data: JSONObject): List<Product>? {
        if (data.optInt("contractVersion") != 220) return null
        val id = data.optString("accountUUID")
        if (!Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matches(id)) return null
        val vip = data.optJSONObject("vip220") ?: return null
        if (vip.optString("currency") != "diamantes") return null
        val rows = vip.optJSONArray("products") ?: return null
        if (rows.length() != keys.size) return null
        // A return null inside map exits parse itself, so one bad row discards the whole catalog.
        return keys.indices.map { i ->
            val row = rows.optJSONObject(i) ?: return null
            if (row.optString("key") != keys[i] || row.optString("imageKey") != "hype_f1/vip220/miami-${arts[i]}-v1.webp" ||
                !row.optBoolean("commercialTermsConfirmed") || row.optInt("revision") < 1) return null
            val periods = row.optJSONArray("periods") ?: return null
            if (periods.length() != days.size) return null
            val prices = mutableMapOf<Int, Long>()
            for (j in 0 until periods.length()) {
                val p = periods.optJSONObject(j) ?: return null
                val d = p.opt("days") as? Int ?: return null; val price = p.opt("priceDiamantes")
                // With exactly three periods and duplicates refused, each of 30, 60 and 90 must
                // appear once.
                if (d !in days || d in prices || (price !is Int && price !is Long)) return null
                val value = (price as Number).toLong(); if (value !in 1..Int.MAX_VALUE.toLong()) return null
                prices[d] = value
            }
            Product(keys[i], prices)
        }
    }
    fun total(products: List<Product>, selected: Set<String>, period: Int): Long? {
        // Selected keys with no product add nothing, so an empty selection totals 0.
        if (period !in days || !selected.all(keys::contains)) return null
        // Missing or non-positive prices, or a sum above Int.MAX_VALUE, yield null.
        return products.filter { it.key in selected }.fold(0L) { sum, p ->
            val price = p.prices[period] ?: return null; if (price < 1 || sum > Int.MAX_VALUE - price) return null else sum + price
        }
    }
}
