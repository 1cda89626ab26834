/*
 * Keeps a purchase quote in step between local appearance editors and a remote service. changed()
 * debounces drain(), which compares a 35-slot editor snapshot with the server-acknowledged fields
 * in ack and sends only the slots the current mode allows. receive() replaces quote and ack and,
 * after remove(), writes ack back to the editors through apply().
 */
package com.zalvator.game.ui

import android.os.Handler
import android.os.Looper
import org.json.JSONObject

// Retail-preview cart: native editors preview locally, the server owns the quote. After a removal the
// server's accepted fields are applied back to the editors.
object HypeAppearanceCartProtocol {
    private val handler = Handler(Looper.getMainLooper())
    private val update = Runnable { drain() }
    private var ui: HypeAppearanceCartUi? = null
    private var quote: HypeAppearanceCartQuote? = null
    /**
     * 0 disables changed(); 3, 4 and 5 select which slots allowed() accepts.
     */
    private var mode = 0
    /**
     * The server's last field values; null before the first receive(), which makes dirty() false
     * and drain() a no-op.
     */
    private var ack: IntArray? = null
    /**
     * While true, changed() ignores calls, so apply()'s own writes schedule no send.
     */
    private var applying = false
    /**
     * Set by remove() so that the next receive() pushes the server's fields into the editors.
     */
    private var restore = false
    internal fun attach(view: HypeAppearanceCartUi, m: Int) { ui = view; mode = m; view.bind(quote) }
    fun begin() { handler.removeCallbacks(update); quote = null; ack = null; restore = false }
    fun reset() { handler.removeCallbacks(update); ui = null; quote = null; ack = null; restore = false; mode = 0 }
    /**
     * Each call restarts the 140 ms delay, so a burst of edits drains only once.
     */
    fun changed() { if (mode != 0 && !applying) { handler.removeCallbacks(update); handler.postDelayed(update, 140L); paint(true) } }
    /**
     * Mode 3 allows slots 0..16, 25 and 26; mode 4 allows 17..24; mode 5 allows 27..34; any other
     * mode allows none.
     */
    private fun allowed(k: Int) = if (mode == 3) k <= 16 || k == 25 || k == 26 else if (mode == 4) k in 17..24 else if (mode == 5) k >= 27 else false
    /**
     * Slots: 0 hair, 1 hair colour, 2..4 hair RGB, 5..7 appearance RGB, 8..26 overlays 0..18,
     * 27..34 clothing 0..7.
     */
    private fun snapshot() = IntArray(35) { if (it == 0) CharCreatorBridge.nativeCharHair() else if (it == 1) CharCreatorBridge.nativeCharHairColor() else if (it in 2..4) CharCreatorBridge.nativeCharHairRGBChannel(it - 2) else if (it in 5..7) CharCreatorBridge.nativeCharAppearanceRGB(it - 5) else if (it in 8..26) CharCreatorBridge.nativeOverlayGet(it - 8) else ClothingBridge.nativeClothWorn(it - 27) }
    private fun paint(dirty: Boolean = false) { ui?.bind(quote?.copy(busy = quote?.busy == true || HypeServices.waiting || dirty)) }
    private fun dirty(): Boolean { val acked = ack ?: return false; val now = snapshot(); return (0 until 35).any { allowed(it) && acked[it] != now[it] } }

    private fun drain() {
        // Skips unless the service is 230, nothing is pending and the quote isn't busy.
        if (HypeServices.service != 230 || HypeServices.waiting || quote?.busy == true) return
        val acked = ack ?: return; val now = snapshot(); val changes = StringBuilder(); var count = 0
        for (k in 0 until 35) {
            if (!allowed(k) || now[k] == acked[k]) continue
            val part = (if (changes.isEmpty()) "" else ";") + "$k=${now[k]}"
            // Caps a send at 96 characters or 12 pairs, and the remaining slots follow after
            // receive() reposts update. For example, in mode 4 with slots 17 and 18 now 3 and 0,
            // it sends "17=3;18=0".
            if (changes.length + part.length > 96 || count == 12) break
            changes.append(part); count++
        }
        if (changes.isEmpty()) { paint(); return }
        HypeServices.send(1, 0, changes.toString()); paint(true)
    }

    fun valid(j: JSONObject): Boolean {
        if (j.optString("view") != "appearance" || j.optInt("mode") !in 3..5 || j.optInt("revision", -1) < 0) return false
        if (j.optLong("cash", -1L) !in 0L..2_000_000_000L || j.optLong("total", -1L) !in 0L..1_000_000L) return false
        val fields = j.optJSONArray("fields") ?: return false
        if (fields.length() != 35) return false
        // Each value must fit an Int; slots 2..7 must be in -1..0xFFFFFF and all others in 0..255.
        for (k in 0 until 35) { val n = fields.opt(k) as? Number ?: return false; val value = n.toLong(); if (value != value.toInt().toLong() || value !in (if (k in 2..7) -1L..0xFFFFFFL else 0L..255L)) return false }
        val rows = j.optJSONArray("rows") ?: return false
        if (rows.length() > 35) return false
        val keys = HashSet<Int>(); var total = 0L
        // Row keys must be unique in 0..34, prices in 0..1,000,000 and labels 1..64 characters,
        // and the prices must sum to total.
        for (i in 0 until rows.length()) { val o = rows.optJSONObject(i) ?: return false; val k = o.optInt("key", -1); val price = o.optLong("price", -1L); val label = o.optString("label"); if (k !in 0..34 || !keys.add(k) || price !in 0..1_000_000L || label.length !in 1..64) return false; total += price }
        return total == j.optLong("total")
    }

    fun receive(j: JSONObject) {
        val rows = j.getJSONArray("rows"); val fields = j.getJSONArray("fields")
        val snapshot = IntArray(35) { fields.getInt(it) }
        mode = j.getInt("mode")
        quote = HypeAppearanceCartQuote(j.getInt("seq"), mode, j.optInt("location"), j.getInt("revision"), j.getLong("cash"), List(rows.length()) { i -> rows.getJSONObject(i).let { HypeAppearanceCartLine(it.getInt("key"), it.getString("label"), it.getLong("price")) } }, j.getLong("total"), j.optBoolean("busy"), j.optBoolean("committed"), j.optString("message"))
        ack = snapshot
        if (restore) { restore = false; apply(snapshot) }
        // Reposts a drain for edits made while waiting, unless the quote is busy or committed.
        paint(dirty()); if (quote?.busy == true || quote?.committed == true) return
        handler.post(update)
    }

    private fun apply(f: IntArray) {
        applying = true
        try {
            CharCreatorBridge.nativeCharSetHair(f[0]); CharCreatorBridge.nativeCharSetHairColor(f[1])
            for (c in 0..2) CharCreatorBridge.nativeCharSetHairRGBChannel(c, f[2 + c])
            for (c in 0..2) CharCreatorBridge.nativeCharSetAppearanceRGB(c, f[5 + c])
            for (o in 0..18) CharCreatorBridge.nativeOverlaySet(o, f[8 + o])
            // Clears all eight clothing slots first, then wears only the non-zero items.
            if (mode == 5) { for (k in 0..7) ClothingBridge.nativeClothWear(k, 0); for (k in 0..7) f[27 + k].takeIf { it != 0 }?.let { ClothingBridge.nativeClothWear(k, it) } }
            HypeCharacterCreator.refreshRetail(); HypeClothingShop.refreshRetail()
        } finally {
            applying = false
        }
    }

    /**
     * Refused while there are unsent edits, since the reply's apply() would overwrite them.
     */
    fun remove(key: Int) { if (HypeServices.waiting || dirty() || quote?.busy == true) return; restore = true; HypeServices.send(4, key); paint(true) }
    /**
     * Unsent edits or a busy state make it drain instead of buying.
     */
    fun buy(revision: Int) { handler.removeCallbacks(update); if (dirty() || HypeServices.waiting || quote?.busy == true) drain() else { HypeServices.send(3, revision); paint(true) } }
    /**
     * Editors close only when nothing was committed.
     */
    fun cancel() { if (quote?.busy == true) return; handler.removeCallbacks(update); if (quote?.committed != true) CharCreatorBridge.nativeCharClose(); HypeServices.dismiss() }
    /**
     * Without a quote, shows the message on an empty placeholder with location -1.
     */
    fun failed(message: String) { restore = false; quote = quote?.copy(busy = false, message = message) ?: HypeAppearanceCartQuote(0, mode, -1, 0, 0L, emptyList(), 0L, message = message); paint() }
}
