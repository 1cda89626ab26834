/*
 * Builds the tuning overlay's option panels: neon cards with a colour stepper, gradient paint
 * cards, a percentage slider, and list-style categories such as engine sound, horn and launch. A
 * pick updates shared state (chosen, neonType, neonColor), is passed to sendTuning or
 * BigMapBridge, and is recorded in cart under the category key before refresh() redraws. Panels
 * add their views to extraRow, so activity and extraRow must be set before a panel is built. An
 * engine preview is ended by stopEnginePreview, which also clears any enginePreviewStop still
 * pending on holdHandler.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.zalvator.launcher.util.HypeStoragePaths
import java.io.File
import org.json.JSONObject

object HypeTuningOverlay {

    /**
     * hasEngineBank looks up bank for engine indices 22 and above, and listCards uses group for
     * those cards' thumbnails.
     */
    private class EngineOption(
        val profile: Int,
        val bank: String,
        val group: String,
        val name: String,
    )

    /**
     * Keeps insertion order and holds one entry per category key ("neon" for neon), so a new pick
     * replaces the old one.
     */
    internal val cart = linkedMapOf<String, CartItem>()
    private var activity: Activity? = null
    private var extraRow: LinearLayout? = null
    /**
     * Selected index per category key; a missing key counts as -1, so no card is highlighted.
     */
    private val chosen = HashMap<String, Int>()
    /**
     * Starting slider percentage per category; a missing key starts at 0.
     */
    private val sliderValue = HashMap<String, Int>()
    private var vehicleVip = false
    /**
     * Index into the neon category's items; 0 is the "off" card.
     */
    private var neonType = 0
    private val SOUND_BANKS: Array<String>
    private val VINYL_TEXTURES: List<String>
    private val flagAssets: HashMap<Int, String>
    private val COLORS: List<Pair<String, Int>>
    private val GRADIENTS: List<Pair<String, Pair<Int, Int>>>
    private var neonColor: Int
    private var perf: JSONObject
    private val enginePreviewStop: Runnable

    internal val holdHandler = Handler(Looper.getMainLooper())

    /**
     * The −/+ buttons step progress by 1 within 0..100 by setting slider.progress. The label and
     * the changed callback therefore update through onProgressChanged, the same path a drag takes.
     * At 100, + stays at 100.
     */
    private fun percentageControl(cat: Cat, label: String, changed: (Int) -> Unit) {
        val act = activity ?: return
        val panel = extraRow ?: return
        val initial = sliderValue[cat.key] ?: 0
        val value = text("$label: $initial%", 16, true).apply {
            gravity = Gravity.CENTER
        }
        panel.addView(value, LinearLayout.LayoutParams(-1, u(30)))
        val controls = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL }
        val slider = SeekBar(act).apply {
            max = 100
            progress = initial
            contentDescription = label
            progressTintList = android.content.res.ColorStateList.valueOf(0xFFC93D3D.toInt())
            thumbTintList = android.content.res.ColorStateList.valueOf(-1)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // The fromUser flag is ignored, so button steps and drags both reach changed.
                override fun onProgressChanged(v: SeekBar, p: Int, u: Boolean) {
                    value.text = "$label: $p%"
                    changed(p)
                }
                override fun onStartTrackingTouch(v: SeekBar) = Unit
                override fun onStopTrackingTouch(v: SeekBar) = Unit
            })
        }
        val decrease = text("−", 24, true).apply {
            gravity = Gravity.CENTER
            setOnClickListener { slider.progress = (slider.progress - 1).coerceAtLeast(0) }
        }
        controls.addView(decrease, LinearLayout.LayoutParams(u(44), u(44)))
        controls.addView(slider, LinearLayout.LayoutParams(0, u(44), 1f))
        val increase = text("+", 24, true).apply {
            gravity = Gravity.CENTER
            setOnClickListener { slider.progress = (slider.progress + 1).coerceAtMost(100) }
        }
        controls.addView(increase, LinearLayout.LayoutParams(u(44), u(44)))
        panel.addView(controls, LinearLayout.LayoutParams(-1, u(44)))
        panel.addView(
            text("0% original  ·  100% totalmente escuro/opaco", 12, color = 0xFFC5C6C8.toInt())
                .apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, u(22))
        )
    }

    private fun neonCards(cat: Cat) {
        val custom = listOf("close", "circle", "star", "eye", "swap")
        cat.items.forEachIndexed { index, label ->
            val selected = neonType == index
            // Index 0 turns neon off, so it shows a close icon and costs 0.
            card(index, selected, label, if (index == 0) iconThumb("close") else catThumb(cat), if (index == 0) 0 else cat.price) {
                neonType = index
                sendTuning(20, index, Color.red(neonColor), Color.green(neonColor), Color.blue(neonColor))
                if (index > 0) cart["neon"] = CartItem(cat.title, label, cat.price, neonColor, cat.icon)
                else cart.remove("neon")
                refresh()
            }
        }
        // Gives -1 when neonColor is a custom colour not in COLORS.
        val currentIndex = COLORS.indexOfFirst { it.second == neonColor }
        colorStepper("Cor do neon", currentIndex, neonColor, { delta ->
            val base = COLORS.indexOfFirst { it.second == neonColor }.coerceAtLeast(0) + delta
            val i = (base + COLORS.size) % COLORS.size
            setNeonColor(cat, COLORS[i].second)
        }, {
            customColor("Cor do neon", neonColor) { setNeonColor(cat, it) }
        })
    }

    /**
     * The colour is always sent, even when neon is off, but the cart changes only while a neon
     * type above 0 is chosen.
     */
    private fun setNeonColor(cat: Cat, c: Int) {
        neonColor = c
        sendTuning(20, neonType, Color.red(c), Color.green(c), Color.blue(c))
        if (neonType > 0) cart["neon"] = CartItem(cat.title, cat.items[neonType], cat.price, c, cat.icon)
        refresh()
    }

    private fun gradientCards(cat: Cat) {
        // Without VIP, only a notice is shown and no gradient cards are built.
        if (!vehicleVip) {
            extraRow?.addView(text("Degradês exclusivos para VIP Collect ou Supreme", 16))
            return
        }
        val selected = chosen[cat.key] ?: -1
        GRADIENTS.forEachIndexed { i, (label, pair) ->
            val thumb = View(activity!!).apply {
                background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(pair.first, pair.second)).apply { cornerRadius = u(10).toFloat() }
            }
            card(i, selected == i, label, thumb, cat.price) {
                chosen[cat.key] = i
                // Sends the start colour's RGB, then the end colour's RGB.
                sendTuning(10, 1, Color.red(pair.first), Color.green(pair.first), Color.blue(pair.first), Color.red(pair.second), Color.green(pair.second), Color.blue(pair.second))
                cart[cat.key] = CartItem(cat.title, label, cat.price, pair.first, cat.icon)
                refresh()
            }
        }
        // The custom card's index comes right after the presets, so chosen can tell it apart from
        // them.
        val custom = GRADIENTS.size
        card(custom, selected == custom, "Personalizar", iconThumb("swap"), cat.price) {
            // Two pickers run in turn, starting from red and then blue. State, the sent colours
            // and the cart change only after both are picked, and the cart stores only the start
            // colour.
            customColor("Cor inicial", -65536) { start -> customColor("Cor final", -16776961) { end ->
                chosen[cat.key] = GRADIENTS.size
                sendTuning(10, 1, Color.red(start), Color.green(start), Color.blue(start), Color.red(end), Color.green(end), Color.blue(end))
                cart[cat.key] = CartItem(cat.title, "Personalizado", cat.price, start, cat.icon)
                refresh()
            } }
        }
    }

    /**
     * Indices 7 to 21 map to SOUND_BANKS[index - 7], so index 9 uses SOUND_BANKS[2]. From 22 the
     * bank comes from engineOption. Below 7, getOrNull gets a negative index and returns null, so
     * the result is false. The soundize folder must hold both tuning-engines.soundize and the
     * bank's .bank file.
     */
    private fun hasEngineBank(index: Int): Boolean {
        val act = activity ?: return false
        val bank = if (index >= 22) engineOption(index)?.bank
            else SOUND_BANKS.getOrNull(index - 7)
        if (bank == null) return false
        val root = File(HypeStoragePaths.rootWithSlash(act), "soundize")
        return File(root, "tuning-engines.soundize").isFile && File(root, "$bank.bank").isFile
    }

    private var enginePreviewActive = false
    private var initialEngineSound = 0

    /**
     * The pending stop callback is removed before the active check, so it is cleared even when no
     * preview runs. The native call with -1 ends playback, and a missing native library is
     * ignored.
     */
    private fun stopEnginePreview() {
        holdHandler.removeCallbacks(enginePreviewStop)
        if (!enginePreviewActive) return
        enginePreviewActive = false
        try { BigMapBridge.nativePreviewEngineSound(-1) } catch (_: UnsatisfiedLinkError) { }
        enginePreviewButton?.text = "Testar som no veículo"
    }

    private fun listCards(cat: Cat) {
        val selected = chosen[cat.key] ?: -1
        // Engine sounds follow engineOrder; other categories keep item order.
        val order = if (cat.key == "enginesound") engineOrder(cat) else cat.items.indices.toList()
        for (index in order) {
            val label = cat.items[index]
            val engineSound = cat.key == "enginesound"
            // Engine sounds without an installed bank, and car-only sounds on bikes, are hidden
            if (cat.key == "enginesound" && index >= 7 && !hasEngineBank(index) ||
                cat.key == "enginesound" && index >= 1 && index < 7 && perf.optBoolean("bike")
            ) continue
            val vinylId = cat.vinylIds.getOrNull(index)
            // A per-item price wins. Otherwise index 0 is free when it is a "none" entry (not a
            // part list and not a flag vinyl), and any other item costs cat.price.
            val price = cat.prices?.getOrNull(index)
                ?: if (index == 0 && !partList(cat) && vinylId == null) 0 else cat.price
            // Texture vinyls start at index 1 and must lie within VINYL_TEXTURES.
            val customVinyl = cat.key == "vinylcustom" && index >= 1 && index < VINYL_TEXTURES.size
            val thumb: View = if (vinylId != null) {
                vinylThumb(flagAssets[vinylId] ?: "", label)
            } else if (customVinyl) {
                vinylThumb(index)
            } else if (cat.key == "enginesound" && index >= 22) {
                groupThumb(engineOption(index)?.group ?: "")
            } else if (index == 0) {
                if (!partList(cat)) iconThumb("close") else catThumb(cat)
            } else {
                catThumb(cat)
            }
            // Non-VIP players see a VIP tag on VIP-only items, but the card can still be tapped.
            val title = if (!vehicleVip && vipOnly(cat, index)) "$label · VIP" else label
            card(index, selected == index, title, thumb, price, customVinyl || vinylId != null) {
                choose(cat, index, label, price)
                refresh()
            }
        }
        if (cat.key == "launch") {
            val row = extraRow
            if (row != null) {
                val note = text(
                    "Assistência ao acelerar para a frente: atua na saída e reduz até 45 km/h. Confirme a compra para manter o ajuste.",
                    14, color = 0xFFC5C6C8.toInt()
                )
                note.maxLines = 3
                note.gravity = Gravity.CENTER
                row.addView(note, LinearLayout.LayoutParams(-1, u(58)))
            }
        }
        if (cat.key == "enginesound") {
            // The sound is read once when the panel is built, so the button tests the selection as
            // of that build.
            val sound = chosen["enginesound"] ?: initialEngineSound
            val row = extraRow
            if (row != null) {
                val note = text(
                    "Escolha um som e teste dirigindo por 30 segundos. O teste fecha a tunagem e não cobra nem salva a alteração.",
                    14, color = 0xFFC5C6C8.toInt()
                )
                note.maxLines = 3
                note.gravity = Gravity.CENTER
                row.addView(note, LinearLayout.LayoutParams(-1, u(50)))
            }
            val button = text("Testar no carro e sair", 16, true)
            button.gravity = Gravity.CENTER
            button.background = bg(0xFFC93D3D.toInt(), 8, 0xFFC93D3D.toInt())
            button.setOnClickListener {
                // The checks run in order: VIP, then toggle-off of a running preview, then whether
                // the sound can be previewed, then bank files.
                if (!vehicleVip) {
                    vipNotice()
                    return@setOnClickListener
                }
                if (enginePreviewActive) {
                    stopEnginePreview()
                    return@setOnClickListener
                }
                // Index 2 and indices 7 to 21 pass. Any other index passes only if engineOption
                // returns an option, so 3 with no option shows the toast.
                if (sound != 2 && (sound < 7 || sound >= 22) && engineOption(sound) == null) {
                    HypePhone.appToast("Para ouvir os sons GTA, salve a escolha e dirija o veículo.")
                    return@setOnClickListener
                }
                // A sound from index 7 needs its bank files, or the tap does nothing.
                if (sound >= 7 && !hasEngineBank(sound)) return@setOnClickListener
                try {
                    BigMapBridge.nativeQuickTestEngineSound(sound)
                } catch (_: UnsatisfiedLinkError) {
                    return@setOnClickListener
                }
                // The overlay closes only after the native test call succeeds; on
                // UnsatisfiedLinkError it stays open.
                cancel()
            }
            // Kept so stopEnginePreview can reset this button's label.
            enginePreviewButton = button
            extraRow?.addView(button, LinearLayout.LayoutParams(-1, u(44)))
        }
        if (cat.key == "horn") {
            val row = extraRow
            if (row != null) {
                val replay = text("Tocar de novo / parar prévia", 15, true)
                replay.gravity = Gravity.CENTER
                replay.background = bg(0x50191C20, 8)
                replay.setOnClickListener {
                    val horn = chosen["horn"] ?: -1
                    // Any playing horn preview is stopped first. The chosen horn then replays only
                    // if its index is above 0, so with none chosen the tap just stops playback.
                    BigMapBridge.nativePreviewHorn(-1)
                    if (horn > 0) BigMapBridge.nativePreviewHorn(horn)
                }
                row.addView(replay, LinearLayout.LayoutParams(-1, u(44)))
            }
        }
    }

    /**
     * Points to the last engine test button built, or null before the first engine panel.
     */
    private var enginePreviewButton: TextView? = null
}
