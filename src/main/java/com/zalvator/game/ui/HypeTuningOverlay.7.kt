/*
 * Builds the tuning menu's cards for each kind of category and turns each tap, slider move or text
 * edit into tuning messages sent through sendTuning or sendBody, plus a cart line. Each handler
 * follows the same order: check VIP access where needed, point the camera with focusCat, record
 * the choice in partSel, chosen, sliderValue or plateText, send it, and then add or remove the
 * category's cart entry. Cart entries are keyed by category key, so a later pick replaces the
 * earlier one. Card handlers call refresh afterwards so the lit card follows the new state.
 */
package com.zalvator.game.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar

// This file shows part 8 of 10 of the object HypeTuningOverlay. The part handles the tuning
// menu's cards: focusing the camera on a category, part and variant choices, slider cards,
// and the number plate card. Declared in the other parts:
//   the state activity, strip, extraRow, totalLabel, vehicleVip, scale, bold, WHEEL_IDS,
//   partSel, cart, chosen, sliderValue, plateText, mechanics, mechanicalKeys, weightModes,
//   gearModes
//   private fun sendBody()
//   private fun u(v: Int): Int
//   fun bg(Int, Int, Int, Boolean): GradientDrawable, with defaults for the last two
//   fun text(String, Int, Boolean, Int): TextView, with defaults for the last two
//   private fun drawn(kind: String, color: Int, pad: Int): ImageView
//   fun fmtPrice(v: Int): String
//   private fun sendTuning(field: Int, vararg values: Int)
//   fun refresh()
//   fun card(Int, Boolean, String, View, Int, Boolean, () -> Unit), with a default for the Boolean after the price
//   private fun swatch(color: Int): View
//   private fun iconThumb(kind: String): ImageView
//   private fun catThumb(cat: Cat): View
//   private fun percentageControl(cat: Cat, label: String, changed: (Int) -> Unit)
//   private fun stopEnginePreview()
//   the classes CartItem and Cat
object HypeTuningOverlay {
    /**
     * Only PART is tested in this code: focusCat maps PART categories by slot and every other kind
     * by key.
     */
    private enum class Kind { COLOR, NEON, GRADIENT, LIST, SLIDER, PLATE, PART, INFO }

    /** Points the vehicle camera at the area the category edits. */
    private fun focusCat(cat: Cat) {
        // A PART category picks its focus from its chassis slot, for example slot 5 gives 7. Any
        // other kind picks it from its key. Slots or keys not listed fall back to 0.
        val focus = if (cat.kind == Kind.PART) {
            when (cat.slot) {
                0 -> 3
                1, 8 -> 2
                2 -> 4
                3 -> 5
                4, 6, 9 -> 6
                5, 7, 10, 11 -> 7
                else -> 0
            }
        } else {
            when (cat.key) {
                "brakes", "camber", "offset", "size", "suspheight", "tyres", "width",
                    "damping", "wheelcolor", "wheelmodel" -> 1
                "lightcolor", "headmask" -> 6
                "launch", "stage", "enginesound" -> 2
                "toner" -> 8
                "plate" -> 7
                else -> 0
            }
        }
        CharCreatorBridge.nativeVehCamFocus(focus)
    }

    /**
     * Part picker for one chassis slot: a card per part, the currently
     * selected part lit.
     */
    private fun partCards(cat: Cat) {
        // A part not found in partIds gives -1, which coerceAtLeast turns into 0, so the first
        // card is lit.
        val cur = partSel[cat.slot]
        val curIndex = cat.partIds.indexOf(cur).coerceAtLeast(0)
        cat.items.forEachIndexed { i, name ->
            val id = cat.partIds[i]
            // An id of 0 or less is the stock part. It gets a close icon and a price of 0.
            val thumb = if (id <= 0) iconThumb("close") else catThumb(cat)
            card(i, curIndex == i, name, thumb, if (id <= 0) 0 else cat.price) {
                // Order in the tap handler: focus the camera, store the id for the slot, send the
                // whole body, then update the cart. Picking the stock part removes the cart line,
                // so nothing is charged.
                focusCat(cat)
                partSel[cat.slot] = id
                sendBody()
                if (id > 0) cart[cat.key] = CartItem(cat.title, name, cat.price, 0, cat.icon)
                else cart.remove(cat.key)
                refresh()
            }
        }
        // Ids of 0 or below stand for the stock part and are not counted.
        extraRow?.let { row ->
            val compatible = cat.partIds.count { it > 0 }
            // The count shown excludes the stock entries, so a slot with ids [0, 12, 15] shows 2.
            val note = text("$compatible peças compatíveis com este veículo", 14, false, 0xFFC5C6C8.toInt())
            note.gravity = Gravity.CENTER
            row.addView(
                note,
                LinearLayout.LayoutParams(-1, u(34)),
            )
        }
    }

    /** Choices reserved for VIP vehicles. */
    private fun vipOnly(cat: Cat, idx: Int): Boolean = when (cat.key) {
        "nitro" -> idx == 2
        "enginesound" -> idx > 0
        "launch" -> idx == 3
        "stage" -> idx == 4
        "damping" -> idx == 3
        "weight" -> idx == 3 || idx == 6
        "gearing" -> idx == 2 || idx == 4
        "vinylcustom" -> idx > 0
        "brakes" -> idx == 3
        "tyres" -> idx == 3
        else -> cat.vinylIds.getOrNull(idx) != null // any custom vinyl choice
    }

    private fun vipNotice() = HypePhone.appToast("Exclusivo para VIP Collect ou Supreme.")

    /**
     * Applies choice [idx] of [cat] and queues it in the cart under one key
     * per category, so a new choice replaces the previous one.
     */
    private fun choose(cat: Cat, idx: Int, name: String, price: Int) {
        // A non-VIP vehicle gets a toast and nothing is applied. chosen and the cart stay as they
        // were.
        if (!vehicleVip && vipOnly(cat, idx)) {
            vipNotice()
            return
        }
        // A new engine sound stops any running preview before the new choice is sent.
        if (cat.key == "enginesound") stopEnginePreview()
        focusCat(cat)
        // Picking a flag vinyl clears the earlier flag_ choices.
        val flagId = cat.vinylIds.getOrNull(idx)
        // Flag vinyls are told apart by a non-null vinylIds entry at idx. Removing the earlier
        // flag_ keys leaves at most one flag marked as chosen.
        if (flagId != null) {
            chosen.keys.filter { it.startsWith("flag_") }.forEach { chosen.remove(it) }
        }
        chosen[cat.key] = idx
        // Mechanical tuning values are sent together as one block.
        val mi = mechanicalKeys.indexOf(cat.key)
        if (mi >= 0) {
            // mechanics holds one value per mechanical key, in mechanicalKeys order. Slots 1 and 4
            // store the mode that weightModes or gearModes gives for idx. Every other slot stores
            // idx itself. The whole array is then sent in one message.
            mechanics[mi] = when (mi) {
                1 -> weightModes[idx]
                4 -> gearModes[idx]
                else -> idx
            }
            sendTuning(28, *mechanics)
        }
        // Each category listed here sends its own field. Bodykit and nitro send a flag of 1 on a
        // field offset by cat.base and idx, so each option has its own field.
        when (cat.key) {
            "enginesound" -> sendTuning(29, idx)
            "launch" -> sendTuning(27, idx)
            "hydraulics" -> sendTuning(19, if (idx > 0) 1 else 0)
            "horn" -> {
                sendTuning(21, idx)
                BigMapBridge.nativePreviewHorn(idx)
            }
            "stage", "toner" -> sendTuning(if (cat.key == "stage") 26 else 11, idx)
            "bodykit", "nitro" -> sendTuning(cat.base + 12 + idx, 1)
            "wheelmodel" -> sendTuning(4, WHEEL_IDS.getOrElse(idx) { 0 })
            "vinylcustom" -> {
                // idx 0 clears the custom vinyl; any other idx is sent with style 2.
                if (idx == 0) sendTuning(10, 0) else sendTuning(10, 2, idx)
            }
            else -> Unit
        }
        // A flag vinyl is sent with style 2 and replaces a queued "vinyl" cart line.
        flagId?.let {
            sendTuning(10, 2, it)
            cart.remove("vinyl")
        }
        // idx 0 is the default for most categories and clears the cart line. Flag vinyls and the
        // part lists bodykit and nitro are always charged, even at idx 0.
        if (flagId != null || idx > 0 || partList(cat)) {
            // Flag picks share the vinylcustom cart key, so a flag and a custom vinyl replace each
            // other in the cart.
            cart[if (flagId != null) "vinylcustom" else cat.key] =
                CartItem(cat.title, name, price, 0, cat.icon)
        } else {
            cart.remove(cat.key)
        }
    }

    /**
     * These part-list categories are always added to the cart by choose, whatever the index.
     */
    private fun partList(cat: Cat): Boolean = cat.key == "bodykit" || cat.key == "nitro"

    /**
     * Slider category: a card for each of eight evenly spaced levels and the
     * default, then a title row, LOW/HIGH labels and a seek bar. The headmask
     * category gets two cards and a percentage control instead. Only a
     * non-default value goes into the cart.
     */
    private fun sliderCards(cat: Cat) {
        // Headmask uses a default of 0 rather than cat.def. Card 0 is lit at 0 and card 1 at any
        // positive value.
        if (cat.key == "headmask") {
            card(
                0,
                (sliderValue[cat.key] ?: 0) == 0,
                "Original",
                iconThumb("eye"),
                0,
            ) {
                setSlider(cat, 0)
                refresh()
            }
            card(
                1,
                (sliderValue[cat.key] ?: 0) > 0,
                "Máscara preta",
                swatch(0xFF000000.toInt()),
                cat.price,
            ) {
                // 60 is passed through setSlider, so it is clamped to cat.max.
                setSlider(cat, 60)
                refresh()
            }
            percentageControl(cat, "Intensidade da máscara preta") { value ->
                setSlider(cat, value)
                // Only the total label is recomputed here, as the sum of all cart prices. The
                // percentage control does not call refresh.
                totalLabel?.text = fmtPrice(cart.values.sumOf { item -> item.price })
            }
            return
        }
        val context: Context = activity ?: return
        // With no stored value, the category's default is shown as current.
        val cur = sliderValue[cat.key] ?: cat.def
        // Eight evenly spaced values from min to max, plus the default value.
        val steps = (0 until 8).map { i -> cat.min + (cat.max - cat.min) * i / 7 }
            .toMutableSet().apply { add(cat.def) }.sorted()
        // Worked example with min -5, max 5 and def 0: (10*i)/7 uses integer division, so the
        // steps are -5, -4, -3, -1, 0, 2, 3, 5. The default is already among them, so there are
        // eight cards. A default that is not among them makes nine. If min equals max, the set
        // collapses to one value plus the default.
        steps.forEachIndexed { i, v ->
            val label = if (v == cat.def) "Padrão" else "Nível ${i + 1}"
            // The plus sign is shown only for ranges that go below zero, so signed offsets read as
            // +2 or -3.
            val thumb = text(if (v > 0 && cat.min < 0) "+$v" else "$v", 28, true)
            thumb.gravity = Gravity.CENTER
            // The level number comes from the card's position in the sorted list, so the default
            // card also uses up a number.
            card(
                i,
                v == cur,
                label,
                thumb,
                if (v == cat.def) 0 else cat.price,
            ) {
                setSlider(cat, v)
                refresh()
            }
        }
        // The title row, LOW/HIGH labels and seek bar are added only when extraRow exists. The
        // cards above are added either way.
        extraRow?.let { row ->
            val titleRow = LinearLayout(context).apply {
                gravity = Gravity.CENTER
                addView(
                    drawn("edit", Color.WHITE, 4),
                    LinearLayout.LayoutParams(u(22), u(22)),
                )
                addView(
                    text(cat.title.uppercase(), 14, true).apply {
                        letterSpacing = 0.05f
                        setPadding(u(8), 0, 0, 0)
                    },
                    LinearLayout.LayoutParams(-2, u(26)),
                )
            }
            row.addView(titleRow, LinearLayout.LayoutParams(-1, u(30)))
            row.addView(
                LinearLayout(context).apply {
                    addView(
                        text("LOW", 12, false, 0xFF8D939B.toInt()),
                        LinearLayout.LayoutParams(0, u(20), 1f),
                    )
                    addView(
                        text("HIGH", 12, false, 0xFF8D939B.toInt()).apply {
                            gravity = Gravity.END or Gravity.CENTER_VERTICAL
                        },
                        LinearLayout.LayoutParams(-2, u(20)),
                    )
                },
                LinearLayout.LayoutParams(-1, u(20)).apply {
                    leftMargin = u(10)
                    rightMargin = u(10)
                },
            )
            row.addView(
                SeekBar(context).apply {
                    // The seek bar runs from 0 to max-min, so progress p stands for the value
                    // min+p. For example, min -5 and p 3 give -2.
                    max = cat.max - cat.min
                    progress = cur - cat.min
                    contentDescription = cat.title
                    progressTintList = ColorStateList.valueOf(0xFFFFFFFF.toInt())
                    thumbTintList = ColorStateList.valueOf(0xFFFFFFFF.toInt())
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(
                            b: SeekBar?,
                            p: Int,
                            fromUser: Boolean,
                        ) {
                            // Only user drags are applied, so setting the progress above does not
                            // send anything. Dragging calls setSlider but not refresh.
                            if (fromUser) setSlider(cat, cat.min + p)
                        }
                        override fun onStartTrackingTouch(b: SeekBar?) = Unit
                        override fun onStopTrackingTouch(b: SeekBar?) = Unit
                    })
                },
                LinearLayout.LayoutParams(-1, u(40)),
            )
        }
    }

    fun setSlider(cat: Cat, value: Int) {
        // Every value is clamped to the category's range before it is stored, sent or priced.
        val v = value.coerceIn(cat.min, cat.max)
        sliderValue[cat.key] = v
        when (cat.key) {
            "headmask" -> {
                // Camber and offset send the value times 100 twice, while width sends it once. A
                // camber of 3 sends 300, 300.
                sendTuning(25, v)
            }
            "camber" -> sendTuning(5, v * 100, v * 100)
            "offset" -> sendTuning(6, v * 100, v * 100)
            "width" -> sendTuning(7, v * 100)
            "size", "suspheight" -> sendTuning(if (cat.key == "size") 8 else 9, v)
            else -> Unit
        }
        // The cart line shows the value as its name and is dropped when the value equals the
        // default.
        if (v != cat.def) cart[cat.key] = CartItem(cat.title, "$v", cat.price, 0, cat.icon)
        else cart.remove(cat.key)
    }

    /** Number-plate text field, up to 8 upper-case characters. */
    private fun plateCard(cat: Cat) {
        val context: Context = activity ?: return
        val field = HypeEditText(context).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFFC5C6C8.toInt())
            hint = "ABC1234"
            gravity = Gravity.CENTER
            typeface = bold
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * scale)
            background = bg(0x40191C20, 10)
            setPadding(u(16), u(10), u(16), u(10))
            maxLines = 1
            // The saved text is set before the watcher is attached, so filling the field does not
            // touch the cart.
            setText(plateText)
            // The length limit counts characters before trimming. Upper-casing happens as the text
            // is entered.
            filters = arrayOf(
                InputFilter.LengthFilter(8),
                InputFilter.AllCaps(),
            )
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, af: Int) = Unit
                override fun afterTextChanged(s: Editable?) = Unit
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {
                    // Surrounding spaces are trimmed. Text that is empty or only spaces removes
                    // the plate from the cart.
                    val t = s?.toString()?.trim() ?: ""
                    plateText = t
                    if (t.isNotEmpty()) cart[cat.key] = CartItem(cat.title, t, cat.price, 0, cat.icon)
                    else cart.remove(cat.key)
                }
            })
        }
        // The field goes in the card strip instead of a card. Without a strip it is not shown, but
        // the label below is still added.
        strip?.addView(field, LinearLayout.LayoutParams(u(360), u(104)))
        extraRow?.addView(
            text("Até 8 caracteres · ${fmtPrice(cat.price)}", 14, false, 0xFFC5C6C8.toInt()).apply {
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(-1, u(34)),
        )
    }

}
