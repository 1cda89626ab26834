/*
 * Turns a server JSON reply about a family backpack into an immutable Snapshot, then builds the
 * panel's views from that snapshot. parse rejects replies that are not marked supported or carry a
 * bad nonce. It derives owned, active and eligible from each other and checks the optional edit
 * and pose fields as one all-or-nothing group. helloNonce reads the other reply shape, where
 * supported is false and helloRequired is true. render reads a Snapshot together with the equipped
 * slot array and sends player actions back through mutate as codes 6 and 7, always with the
 * snapshot's nonce, so that nonce must stay exactly as parse returned it.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

internal object HypeFamilyBackpackPanel429 {
    /**
     * pose holds offsets ox..oz, rotations rx..rz and scales sx..sz in that order; the default is
     * no offset, no rotation and each scale at 1000.
     */
    data class Snapshot(
        val owned: Boolean,
        val expires: Long,
        val eligible: Boolean,
        val enabled: Boolean,
        val active: Boolean,
        val slot: Int,
        val model: Int,
        val nation: String,
        val reason: String,
        val nonce: Int,
        val editSupported: Boolean = false,
        val editPending: Boolean = false,
        val editVersion: Int = 0,
        val account: Int = 0,
        val loginEpoch: Int = 0,
        val revision: Int = 0,
        val pose: IntArray = intArrayOf(0, 0, 0, 0, 0, 0, 1000, 1000, 1000),
    )

    /**
     * Accepts only a JSON Number that is whole and within low..high inclusive. For 2.5, toLong
     * gives 2, and 2.0 differs from 2.5, so the result is null. A string such as "5" is not a
     * Number and also gives null, which optInt would have coerced instead.
     */
    private fun integer(o: JSONObject, key: String, low: Int, high: Int): Int? {
        val value = o.opt(key) as? Number ?: return null
        val number = value.toLong()
        if (
            number > high.toLong() ||
            number < low.toLong() ||
            value.toDouble() != number.toDouble()
        ) return null
        return number.toInt()
    }

    fun helloNonce(o: JSONObject?): Int {
        // Both flags must be literal booleans; a missing key or the string "false" returns 0,
        // which callers see as no nonce.
        if (o == null || o.opt("supported") != false || o.opt("helloRequired") != true) return 0
        val value = o.opt("nonce") as? Number ?: return 0
        val number = value.toLong()
        // 0x80000000 is 2^31, so only whole values from 1 to Int.MAX_VALUE pass and toInt cannot
        // overflow.
        if (number < 1L || number >= 0x80000000L || value.toDouble() != number.toDouble()) return 0
        return number.toInt()
    }

    fun parse(o: JSONObject?): Snapshot? {
        if (o == null || o.opt("supported") != true) return null
        val nonceValue = o.opt("nonce") as? Number ?: return null
        val nonceLong = nonceValue.toLong()
        if (nonceLong < 1L || nonceLong >= 0x80000000L || nonceValue.toDouble() != nonceLong.toDouble()) return null
        val nonce = nonceLong.toInt()
        // A missing slot defaults to -1 (none); a value outside -1..2 rejects the whole reply
        // rather than being clamped.
        val slot = o.optInt("slot", -1).takeIf { it >= -1 && it < 3 } ?: return null
        // Negative model and expires are clamped to 0 rather than rejected, which turns off owned
        // and active below.
        val model = o.optInt("model", 0).coerceAtLeast(0)
        val expires = o.optLong("expires", 0L).coerceAtLeast(0L)
        val owned = o.opt("owned") == true && expires > 0L
        // Each condition narrows the last: active true with slot -1, or with model 0, still yields
        // false.
        val active = owned && o.opt("active") == true && slot in 0..2 && model > 0
        var nation = o.optString("nation")
        // Only exactly two lowercase letters are kept, so "BR" or "bra" become empty.
        if (!Regex("[a-z]{2}").matches(nation)) nation = ""
        val editFields = arrayOf(
            "editSupported", "editPending", "editVersion", "account", "loginEpoch", "revision",
            "ox", "oy", "oz", "rx", "ry", "rz", "sx", "sy", "sz",
        )
        var editSupported = false
        var editPending = false
        var editVersion = 0
        var account = 0
        var loginEpoch = 0
        var revision = 0
        val pose = intArrayOf(0, 0, 0, 0, 0, 0, 1000, 1000, 1000)
        // Any one edit or pose key makes every one of them required and strictly typed, so a
        // single bad or missing field fails the whole parse; with none present the defaults stay.
        if (editFields.any { o.has(it) }) {
            if (o.opt("editSupported") !is Boolean) return null
            // The reply's flag counts only when the backpack is active, so render's edit button
            // also depends on active.
            editSupported = o.opt("editSupported") == true && active
            editVersion = integer(o, "editVersion", 0, Int.MAX_VALUE) ?: return null
            account = integer(o, "account", 1, Int.MAX_VALUE) ?: return null
            loginEpoch = integer(o, "loginEpoch", 1, Int.MAX_VALUE) ?: return null
            revision = integer(o, "revision", 1, Int.MAX_VALUE) ?: return null
            if (o.opt("editPending") !is Boolean) return null
            editPending = o.opt("editPending") == true
            // Offsets, rotations and scales, each with its own allowed range.
            val poseFields = arrayOf("ox", "oy", "oz", "rx", "ry", "rz", "sx", "sy", "sz")
            for ((index, field) in poseFields.withIndex()) {
                // Indices 0-2 are offsets (-500..500), 3-5 are rotations (-180000..180000), and
                // 6-8 are scales (500..1500); ry at index 4 therefore takes the rotation range.
                val channelLow = when {
                    index < 3 -> -500
                    index < 6 -> -180_000
                    else -> 500
                }
                val channelHigh = when {
                    index < 3 -> 500
                    index < 6 -> 180_000
                    else -> 1500
                }
                pose[index] = integer(o, field, channelLow, channelHigh) ?: return null
            }
        }
        // eligible needs owned, while enabled is read on its own and may be true without
        // ownership.
        val eligible = owned && o.opt("eligible") == true
        val enabled = o.opt("enabled") == true
        // reason is capped at 180 characters before it can reach the status text.
        val reason = o.optString("reason").take(180)
        return Snapshot(
            owned = owned,
            expires = expires,
            eligible = eligible,
            enabled = enabled,
            active = active,
            slot = slot,
            model = model,
            nation = nation,
            reason = reason,
            nonce = nonce,
            editSupported = editSupported,
            editPending = editPending,
            editVersion = editVersion,
            account = account,
            loginEpoch = loginEpoch,
            revision = revision,
            pose = pose,
        )
    }

    fun render(
        a: Activity,
        ui: HypeInventoryStyle,
        box: LinearLayout,
        snapshot: Snapshot,
        equipped: IntArray,
        waiting: Boolean,
        mutate: (Int, Int, Int) -> Unit,
    ) {
        val title = HypeLot2FamilyText.label(a, "Mochila da família")
        box.addView(
            ui.text(title, 22, false, true),
        )
        box.addView(
            ui.text(HypeLot2FamilyText.label(a, "VIP Org"), 16, true),
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.p(14) },
        )
        if (snapshot.owned) {
            // expires is in seconds, so it is multiplied by 1000 for Date; the time is shown in
            // the device's default time zone.
            val expiry = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))
                .format(Date(snapshot.expires * 1000))
            box.addView(
                ui.text(HypeLot2FamilyText.format(a, "family.expiry", expiry), 16, true),
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.p(12) },
            )
        }
        // Branches are checked in order, so an active backpack always shows its slot (stored
        // 0-based, shown 1-based) even if reason is set.
        val status = when {
            snapshot.active -> HypeLot2FamilyText.format(a, "family.equipped", snapshot.slot + 1)
            snapshot.owned && !snapshot.eligible -> HypeLot2FamilyText.label(
                a,
                "Sua mochila permanece nos acessórios. Participe de uma família válida com bandeira para vestir.",
            )
            else -> HypeLot2FamilyText.label(a, snapshot.reason).ifBlank {
                HypeLot2FamilyText.label(
                    a,
                    if (snapshot.eligible) {
                        "Use a mochila com a estampa da sua família."
                    } else {
                        "Disponível para membros com VIP Org ativo."
                    },
                )
            }
        }
        box.addView(
            ui.text(status, 17),
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.p(16) },
        )
        // While a request or edit is pending, the panel stops after the status, so no action
        // button can send a second request.
        if (waiting || snapshot.editPending) {
            val pendingLabel = HypeLot2FamilyText.label(a, "Aguardando confirmação…")
            box.addView(
                ui.text(pendingLabel, 16, true),
            )
            return
        }
        if (snapshot.editSupported && snapshot.active) {
            box.addView(
                button(a, ui, HypeLot2FamilyText.label(a, "Editar posição e tamanho"), true) {
                    HypeFamilyBackpackEditor432.open(a, snapshot)
                },
                LinearLayout.LayoutParams(-1, ui.p(57)).apply {
                    bottomMargin = ui.p(12)
                },
            )
        }
        // One button covers both removing an active backpack and disabling an enabled one; both
        // send code 7 with slot 0.
        if (snapshot.active || snapshot.enabled) {
            val label = HypeLot2FamilyText.label(
                a,
                if (snapshot.active) "Retirar mochila" else "Desativar mochila",
            )
            box.addView(
                button(a, ui, label, true) {
                    mutate(7, 0, snapshot.nonce)
                },
                LinearLayout.LayoutParams(-1, ui.p(57)).apply {
                    bottomMargin = ui.p(12)
                },
            )
        }
        // The slot picker appears only for an eligible backpack that is not worn.
        if (snapshot.eligible && !snapshot.active) {
            val choose = HypeLot2FamilyText.label(a, "Escolha um slot livre")
            box.addView(
                ui.text(choose, 17, true),
            )
            box.addView(
                LinearLayout(a).apply {
                    for (slot in 0..2) {
                        // A slot is free only when its entry is exactly 0; a missing index counts
                        // as -1 (occupied). For equipped [0, 5], slot 1 is free and slots 2 and 3
                        // are disabled.
                        val free = equipped.getOrElse(slot) { -1 } == 0
                        val slotText = HypeLot2FamilyText.format(
                            a,
                            "family.slot",
                            slot + 1,
                            HypeLot2FamilyText.label(a, if (free) "livre" else "ocupado"),
                        )
                        addView(
                            button(a, ui, slotText, free) {
                                // Code 6 carries the chosen 0-based slot.
                                mutate(6, slot, snapshot.nonce)
                            },
                            LinearLayout.LayoutParams(0, ui.p(62), 1f).apply {
                                rightMargin = if (slot < 2) ui.p(8) else 0
                            },
                        )
                    }
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.p(10) },
            )
            // The hint checks only the entries present, so an array shorter than three can show it
            // while missing slots are also disabled.
            if (equipped.all { it != 0 }) {
                val full = HypeLot2FamilyText.label(
                    a,
                    "Libere um dos três slots para equipar a mochila.",
                )
                box.addView(
                    ui.text(full, 16, true),
                )
            }
        }
    }

    /**
     * Disabled buttons are dimmed to 45% alpha. Both minimum heights are zeroed so the fixed
     * height from the caller's layout params decides the size.
     */
    private fun button(
        a: Activity,
        ui: HypeInventoryStyle,
        text: String,
        enabled: Boolean,
        action: () -> Unit,
    ) = Button(a).apply {
        this.text = text
        isAllCaps = false
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 13f
        background = ui.border()
        isEnabled = enabled
        alpha = if (enabled) 1f else .45f
        minHeight = 0
        minimumHeight = 0
        setOnClickListener { action() }
    }
}
