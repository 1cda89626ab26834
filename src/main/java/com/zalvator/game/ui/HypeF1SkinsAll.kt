/*
 * Joins page-8 accessory rows that arrive in offset chunks into one growing list. Each packet is
 * rewritten to hold the whole list so far and marked as handled. The next chunk is requested while
 * the offsets keep advancing.
 */
package com.zalvator.game.ui

import org.json.JSONArray
import org.json.JSONObject

/** Accumulates the paged accessory rows of page 8 into one list and requests the next page. */
object HypeF1SkinsAll {
    private var acc: JSONArray? = null
    private var expect = -1

    @JvmStatic fun merge(p: JSONObject?) {
        try {
            if (p == null || p.optInt("page") != 8 || p.has("skinsAll1209")) return
            if (!p.has("accessoryOffset")) return
            val rows = p.optJSONArray("rows") ?: return
            val off = p.optInt("accessoryOffset")
            val nxt = p.optInt("accessoryNext", -1)
            // The list restarts on offset 0 or on an out-of-sequence chunk, for example when
            // expect is 50 but the offset is 100.
            if (off <= 0 || acc == null || off != expect) acc = JSONArray()
            for (i in 0 until rows.length()) acc!!.put(rows.get(i))
            val out = JSONArray()
            for (i in 0 until acc!!.length()) out.put(acc!!.get(i))
            p.put("rows", out)
            p.put("accessoryOffset", 0)
            p.put("accessoryNext", -1)
            p.put("skinsAll1209", true)
            // Requests stop when the next offset does not advance or exceeds 2048.
            if (nxt > off && nxt <= 2048) {
                expect = nxt
                HypeServices.send(1, 1000 + nxt)
            } else expect = -1
        } catch (_: Throwable) {}
    }
}
