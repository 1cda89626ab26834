/*
 * Builds and drives a full-screen vehicle customization overlay as a singleton object whose fields
 * hold both the view references and the selection state. build creates a transparent root with a
 * camera bar, a hidden stats panel, an extra row and a bottom dock made of a header and a
 * horizontally scrolling card strip. Navigation is a three-level menu tracked by menuLevel:
 * renderCats fills the strip for the current level and uses inRuaGroup to filter CATS by
 * selectedGroup, while the Back button steps the level down or cancels at the top. dismiss tears
 * the views down and clears the shared maps so the next build starts with an empty cart.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView

object HypeTuningOverlay {
    /**
     * Non-null only between build and dismiss, and dismiss returns early without it, so the camera
     * restore, HUD restore and view removal run only while an overlay is attached.
     */
    private var root: FrameLayout? = null
    /**
     * Index into RUA_GROUPS set by a level-0 card; renderCats passes it to inRuaGroup at the
     * deeper levels.
     */
    private var selectedGroup = 0
    private val colorOf = HashMap<String, Int>()
    /**
     * Insertion-ordered map, so iterating it keeps the order in which items were added; dismiss
     * empties it.
     */
    private val cart = LinkedHashMap<String, CartItem>()
    private var totalLabel: TextView? = null
    /**
     * Holds an index into the full CATS list, not a position within the filtered strip.
     */
    private var current = 0
    private var popup: PopupWindow? = null
    private var strip: LinearLayout? = null
    private var catList: LinearLayout? = null
    private var statsBox: LinearLayout? = null
    private var extraRow: LinearLayout? = null
    private var stripScroll: HorizontalScrollView? = null
    private var crumbLabel: TextView? = null
    private var backButton: View? = null
    private var menuLevel = 0 // 0 grupos, 1 coleções, 2 produtos
    private val chosen = HashMap<String, Int>()
    private val sliderValue = HashMap<String, Int>()
    private var neonType = 0
    private var plateText = ""
    private var awaiting = 0
    /**
     * dismiss never resets this field, so a later build sets the orbit slider back to the last
     * position.
     */
    private var rotationProgress = 0

    /**
     * The tuning code goes out before dismiss clears the cart and selection maps.
     */
    private fun cancel() { sendTuning(255); dismiss() }

    /** Closes the overlay, restores camera and HUD, and resets all selection state. */
    @JvmStatic
    fun dismiss() {
        // The pending monitor callback is removed first so that it cannot run against the state
        // cleared below.
        holdHandler.removeCallbacks(monitor); awaiting = 0
        stopEnginePreview(); BigMapBridge.nativePreviewHorn(-1); HypeTextInput.close(); closeSheet()
        popup?.dismiss(); popup = null
        // Everything above runs even when no overlay exists; only the steps below need the root.
        val r = root ?: return
        // Restore gameplay camera before leaving customizer.
        try {
            CharCreatorBridge.nativeVehCamRestore()
        } catch (_: Throwable) {}
        // Restore the gameplay HUD even when the camera restore above threw.
        restoreGameHud()
        (r.parent as? ViewGroup)?.removeView(r); root = null
        // Other methods reach these views through ?. calls, so once they are nulled those calls do
        // nothing until the next build.
        strip = null; catList = null; statsBox = null; crumbLabel = null; backButton = null
        vinylCache.clear(); cart.clear(); chosen.clear(); colorOf.clear(); sliderValue.clear()
        neonType = 0; plateText = ""; partSel.fill(0)
        // Runs last and swallows any failure, so dismiss always completes its cleanup.
        try { BigMapBridge.nativeSetRadialOpen(false) } catch (_: Throwable) {}
    }

    /** Creates the overlay views: camera controls, stats panel, extra row and the bottom dock. */
    private fun build(act: Activity) {
        val context: Context = act
        val layout = FrameLayout(context)
        // A clickable root consumes touches that miss the child panels instead of letting them
        // reach views underneath; requestFocus at the end of build relies on
        // focusable-in-touch-mode.
        layout.isClickable = true
        layout.isFocusableInTouchMode = true
        root = layout
        // A zero colour is fully transparent, so the game scene stays visible behind the panels.
        layout.setBackgroundColor(0)

        // Camera controls: zoom / height buttons repeat while held, plus an orbit slider.
        val camBar = LinearLayout(context)
        camBar.gravity = Gravity.CENTER_VERTICAL
        camBar.setPadding(u(10), u(5), u(10), u(5))
        camBar.background = bg(-702997988, 8)
        // Each triple supplies the icon kind, the accessibility label and the native camera action
        // that the button invokes.
        for ((kind, label, action) in listOf<Triple<String, String, () -> Unit>>(
            Triple("plus", "Aproximar", { CharCreatorBridge.nativeVehCamZoom(1) }),
            Triple("minus", "Afastar", { CharCreatorBridge.nativeVehCamZoom(-1) }),
            Triple("arrow_up", "Subir câmera", { CharCreatorBridge.nativeVehCamHeight(1) }),
            Triple("arrow_down", "Descer câmera", { CharCreatorBridge.nativeVehCamHeight(-1) })
        )) {
            val button = drawn(kind, -1, 12)
            button.contentDescription = label
            holdRepeat(button) { action() }
            camBar.addView(button, LinearLayout.LayoutParams(u(44), u(44)).apply { marginEnd = u(4) })
        }
        // The range runs from 0 to 360; the listener only records the value in rotationProgress.
        val orbit = SeekBar(context).apply {
            max = 360
            progress = rotationProgress
            contentDescription = "Girar a câmera ao redor do carro"
            progressTintList = ColorStateList.valueOf(-1)
            thumbTintList = ColorStateList.valueOf(-1)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    rotationProgress = progress
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
        camBar.addView(orbit, LinearLayout.LayoutParams(u(150), u(44)))
        // -2 is WRAP_CONTENT, so the bar takes only the width of its four buttons and the slider.
        layout.addView(camBar, FrameLayout.LayoutParams(-2, u(54), Gravity.TOP or Gravity.END).apply {
            topMargin = u(20); rightMargin = u(24)
        })

        val stats = LinearLayout(context)
        stats.orientation = LinearLayout.VERTICAL
        stats.setPadding(u(20), u(18), u(20), u(12))
        stats.background = bg(-250013156, 10)
        // Starts hidden; the Ficha técnica button is the only thing that toggles it.
        stats.visibility = View.GONE
        statsBox = stats
        // The camera bar ends at 20 + 54 = 74 units from the top, so a top margin of 88 leaves a
        // 14-unit gap below it.
        layout.addView(stats, FrameLayout.LayoutParams(u(490), -2, Gravity.TOP or Gravity.END).apply {
            topMargin = u(88); rightMargin = u(24)
        })

        val extra = LinearLayout(context)
        extra.orientation = LinearLayout.VERTICAL
        extra.gravity = Gravity.CENTER_HORIZONTAL
        extra.setPadding(u(12), u(8), u(12), u(8))
        extra.background = bg(-585557476, 8)
        extraRow = extra
        layout.addView(extra, FrameLayout.LayoutParams(u(540), -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            // The dock is 215 units tall, so a bottom margin of 232 places this row 17 units above
            // the dock.
            bottomMargin = u(232)
        })

        // Bottom dock: header row with navigation / cart / actions, then the card strip.
        val dock = LinearLayout(context)
        dock.orientation = LinearLayout.VERTICAL
        dock.background = bg(-266856166, 0)
        // -1 is MATCH_PARENT, so the dock spans the full width along the bottom.
        layout.addView(dock, FrameLayout.LayoutParams(-1, u(215), Gravity.BOTTOM))

        val header = LinearLayout(context)
        header.gravity = Gravity.CENTER_VERTICAL
        header.setPadding(u(9), 0, u(9), 0)
        header.background = bg(-15263719, 0)
        dock.addView(header, LinearLayout.LayoutParams(-1, u(56)))

        val back = text("Voltar", 15, true, -3815736)
        back.gravity = Gravity.CENTER
        back.background = bg(-14474202, 6)
        back.setOnClickListener {
            // Each press goes up one level, for example from products (2) to collections (1) to
            // groups (0); only a press at level 0 cancels the whole overlay.
            if (menuLevel > 0) {
                menuLevel--
                refresh()
            } else {
                cancel()
            }
        }
        backButton = back
        header.addView(back, LinearLayout.LayoutParams(u(116), u(38)).apply { marginEnd = u(12) })

        val crumb = text("Customização", 17, true, -1)
        crumb.gravity = Gravity.CENTER_VERTICAL
        crumb.maxLines = 1
        crumbLabel = crumb
        header.addView(crumb, LinearLayout.LayoutParams(0, u(42), 1f))

        val specs = text("Ficha técnica", 13, false, -3815736)
        specs.gravity = Gravity.CENTER
        specs.background = bg(-14539738, 6)
        specs.setOnClickListener {
            // This toggles between VISIBLE and GONE; if statsBox is null, the safe call makes the
            // toggle do nothing.
            statsBox?.visibility = if (statsBox?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        header.addView(specs, LinearLayout.LayoutParams(u(130), u(38)).apply { marginEnd = u(9) })

        val cartLabel = text("Carrinho", 14, false, -3815736)
        cartLabel.gravity = Gravity.CENTER
        header.addView(cartLabel, LinearLayout.LayoutParams(u(95), u(38)))

        val total = text("R$ 0", 16, true, -1)
        total.gravity = Gravity.CENTER_VERTICAL
        totalLabel = total
        header.addView(total, LinearLayout.LayoutParams(u(105), u(38)))

        val cancelButton = text("Cancelar", 14, false, -3815736)
        cancelButton.gravity = Gravity.CENTER
        cancelButton.background = bg(-14539738, 6)
        cancelButton.setOnClickListener { cancel() }
        header.addView(cancelButton, LinearLayout.LayoutParams(u(118), u(38)).apply { marginEnd = u(8) })

        val save = text("Salvar", 14, true, -1)
        save.gravity = Gravity.CENTER
        save.background = bg(-3588803, 6, -3588803)
        // Save does not close the overlay itself; it hands off to requestBudget.
        save.setOnClickListener { requestBudget() }
        header.addView(save, LinearLayout.LayoutParams(u(120), u(38)))

        val scroll = HorizontalScrollView(context)
        scroll.isHorizontalScrollBarEnabled = false
        // With fill disabled, the strip keeps its natural width and scrolls once the cards are
        // wider than the screen.
        scroll.isFillViewport = false
        stripScroll = scroll
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.setPadding(u(6), u(8), u(6), u(8))
        row.gravity = Gravity.CENTER_VERTICAL
        strip = row
        // The strip's width wraps its cards, and its height fills the 159-unit scroll area.
        stripScroll!!.addView(strip, ViewGroup.LayoutParams(-2, -1))
        dock.addView(stripScroll, LinearLayout.LayoutParams(-1, u(159)))
        layout.requestFocus()
    }

    /** Whether a category belongs to the group card with the given index. */
    private fun inRuaGroup(cat: Cat, group: Int): Boolean = when (group) {
        // Group 0 matches by group number or by key, so the two colour categories appear there
        // whatever their own group is.
        0 -> cat.group == 5 || cat.key == "maincolor" || cat.key == "secondcolor"
        1 -> cat.group == 3 || cat.group == 4
        2 -> cat.group == 2
        // Toner is excluded here and matched by key in group 5. For example, a category with group
        // 1 and key "toner" gives false for group 3 and true for group 5.
        3 -> cat.group == 1 && cat.key != "toner"
        4 -> cat.group == 6
        5 -> cat.key == "toner"
        else -> cat.key == "vinyl" || cat.key == "vinylcustom" || cat.key.startsWith("flag_")
    }

    /** Fills the strip with group cards (level 0) or the selected group's category cards. */
    private fun renderCats() {
        strip?.removeAllViews()
        if (menuLevel == 0) {
            // Group cards use the group index as their card id; tapping one opens level 1 and
            // scrolls the strip back to its start.
            for (g in RUA_GROUPS.indices) card(g, false, RUA_GROUPS[g], groupArt(g)) {
                selectedGroup = g; menuLevel = 1; stripScroll?.scrollTo(0, 0); refresh()
            }
        } else {
            // withIndex keeps the original CATS index, so current and the card id refer to the
            // full list even though cards are filtered.
            for ((index, cat) in CATS.withIndex()) {
                if (inRuaGroup(cat, selectedGroup)) {
                    card(index, false, cat.title, categoryArt()) {
                        current = index; menuLevel = 2; focusCat(cat); stripScroll?.scrollTo(0, 0); refresh()
                    }
                }
            }
        }
    }

    /** Stats panel rows: label, shown value and bar fraction. */
    private fun statValues(): List<Triple<String, String, Float>> {
        // The presence of speed is treated as the sign that vehicle data has arrived; until then a
        // single placeholder row with an empty bar is shown.
        if (!perf.has("speed")) return listOf(Triple("FICHA TÉCNICA", "Aguardando veículo", 0f))
        val speed = perf.optDouble("speed").toFloat()
        val accel = perf.optDouble("accel").toFloat()
        val mass = perf.optDouble("mass").toFloat()
        val brake = perf.optDouble("brake").toFloat()
        val traction = perf.optDouble("traction").toFloat()
        val inertia = perf.optDouble("inertia").toFloat()
        // Each bar fraction divides by a fixed scale and is not clamped, so a speed of 280 gives
        // 0.8 while 420 gives 1.2. The launch row shows response × 8, so a response of 2 reads
        // "+16%" with a bar fraction of 2/3.
        return listOf(
            Triple("LIMITE CONFIGURADO", "${speed.toInt()} KM/H", speed / 350f),
            Triple("ACELERAÇÃO", String.format("%.2f · COEF.", accel), accel / 30f),
            Triple("MASSA", "${mass.toInt()} KG", mass / 4000f),
            Triple("FRENAGEM", String.format("%.2f · COEF.", brake), brake / 20f),
            Triple("ADERÊNCIA", String.format("%.2f · COEF.", traction), traction / 2f),
            Triple("INÉRCIA DO MOTOR", String.format("%.2f", inertia), inertia / 40f),
            Triple("LAUNCH · ASSISTÊNCIA NA SAÍDA", "+" + perf.optInt("response") * 8 + "%", perf.optInt("response") / 3f)
        )
    }
}
