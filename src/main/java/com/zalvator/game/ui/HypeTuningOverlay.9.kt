/*
 * Holds the state of a vehicle tuning overlay in one singleton: colors, list choices, slider
 * values, plate text, neon type, body part picks, mechanical values and a cart keyed by category.
 * Each selection is kept next to its starting value (initialParts, initialStage, initialMechanics
 * and so on). undo uses those starting values to push the original back to the game through
 * sendTuning or sendBody, then drops the category from chosen, sliderValue and cart.
 * Hold-to-repeat touch handling and hiding or restoring the game HUD support the overlay while it
 * is shown.
 */
package com.zalvator.game.ui

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

object HypeTuningOverlay {
    /**
     * One cart line, stored in cart under its category key and removed from there by undo.
     */
    private data class CartItem(
        val title: String,
        val detail: String,
        val price: Int,
        val swatch: Int,
        val icon: String
    )
    private enum class Kind { COLOR, NEON, GRADIENT, LIST, SLIDER, PLATE, PART, INFO }

    private class Cat(
        val key: String, val title: String, val group: Int, val icon: String, val kind: Kind,
        val price: Int, val items: List<String> = emptyList(), val prices: List<Int>? = null,
        val min: Int = 0, val max: Int = 0, val def: Int = 0, val base: Int = 0,
        val slot: Int = -1, val partIds: List<Int> = emptyList(), val vinylIds: List<Int> = emptyList()
    )

    private class EngineOption(val profile: Int, val bank: String, val group: String, val name: String)

    // ===== Estado =====
    private val colorOf = HashMap<String, Int>()
    private val chosen = HashMap<String, Int>()
    private val sliderValue = HashMap<String, Int>()
    private var plateText = ""
    private var neonType = 0
    /**
     * All 34 slots start at -1, and undo copies a slot from initialParts back into partSel before
     * resending the body.
     */
    private val partSel = IntArray(34) { -1 }
    private val initialParts = IntArray(34) { -1 }
    private var initialStage = 0
    private var initialResponse = 0
    private var initialEngineSound = 0
    private val mechanicalKeys: List<String> = emptyList()
    private val weightModes: List<Int> = emptyList()
    private val gearModes: List<Int> = emptyList()
    /**
     * Both arrays are sized from mechanicalKeys, so position i holds the value for
     * mechanicalKeys[i].
     */
    private val mechanics = IntArray(mechanicalKeys.size)
    private val initialMechanics = IntArray(mechanicalKeys.size)
    private val holdHandler = Handler(Looper.getMainLooper())

    /** Destaca a opção de pagamento escolhida (0 = primeira, 1 = segunda). */
    private fun refreshPayment(firstOption: TextView, secondOption: TextView) {
        // Each option picks its colors by comparing paymentChoice with its own index, so a value
        // other than 0 or 1 highlights neither.
        firstOption.background = bg(
            if (paymentChoice == 0) -13092035 else -14408152, 7,
            if (paymentChoice == 0) -1 else -12763327
        )
        secondOption.background = bg(
            if (paymentChoice == 1) -13092035 else -14408152, 7,
            if (paymentChoice == 1) -1 else -12763327
        )
    }

    /** Desfaz a alteração de uma categoria e devolve o valor original ao jogo. */
    private fun undo(key: String) {
        if (key == "vinylcustom") {
            // filter builds a separate key list first, so removing entries from chosen while
            // looping does not throw ConcurrentModificationException.
            chosen.keys.filter { it.startsWith("flag_") }.forEach { chosen.remove(it) }
        }
        // Only a mechanical key gives idx >= 0; that single entry is restored and the whole array
        // is sent again with code 28.
        val idx = mechanicalKeys.indexOf(key)
        if (idx >= 0) {
            mechanics[idx] = initialMechanics[idx]
            sendTuning(28, *mechanics)
        }
        when (key) {
            "maincolor", "secondcolor", "wheelcolor", "lightcolor" -> {
                colorOf.remove(key)
                sendTuning(251, colorField(key))
            }
            "toner" -> {
                colorOf.remove(key)
                sendTuning(251, 24)
            }
            "neon" -> {
                neonType = 0
                sendTuning(251, 20)
            }
            "plate" -> plateText = ""
            "wheelmodel" -> sendTuning(251, 4)
            "camber" -> sendTuning(251, 5)
            "offset" -> sendTuning(251, 6)
            "width" -> sendTuning(251, 7)
            "size" -> sendTuning(251, 8)
            "suspheight" -> sendTuning(251, 9)
            "vinyl", "vinylcustom" -> sendTuning(251, 10)
            "nitro" -> for (i in 16 until 19) sendTuning(251, i)
            "hydraulics" -> sendTuning(251, 19)
            "horn" -> sendTuning(251, 21)
            "headmask" -> sendTuning(251, 25)
            "stage" -> sendTuning(26, initialStage)
            "launch" -> sendTuning(27, initialResponse)
            "enginesound" -> sendTuning(29, initialEngineSound)
            else -> if (key.startsWith("part")) {
                // For example, "part12" restores slot 12, and a suffix that is not a number is
                // skipped by toIntOrNull.
                key.removePrefix("part").toIntOrNull()?.let { partSel[it] = initialParts[it] }
                sendBody()
            }
        }
        // These removals run after the when for every key, so the category leaves chosen,
        // sliderValue and cart whatever branch ran.
        chosen.remove(key)
        sliderValue.remove(key)
        cart.remove(key)
        // stage, launch and enginesound get their starting value put back into chosen, so they
        // still hold a value after undo.
        if (key == "stage") chosen[key] = initialStage
        if (key == "launch") chosen[key] = initialResponse
        if (key == "enginesound") chosen[key] = initialEngineSound
        if (idx >= 0) {
            // peso e câmbio guardam o índice do modo, os demais o valor
            chosen[key] = when (idx) {
                // Using indexOf, if weightModes were [a, b, c] and mechanics[1] == b, chosen gets
                // 1; a value missing from the list gives -1.
                1 -> weightModes.indexOf(mechanics[idx])
                4 -> gearModes.indexOf(mechanics[idx])
                else -> mechanics[idx]
            }
        }
    }

    /** Long-press acelera: tap = 1 passo, segurar = repete rápido (dura até soltar). */
    private fun View.holdRepeat(stepFn: () -> Unit) {
        val runner = object : Runnable {
            // The runner posts itself again every 45 ms until removeCallbacks stops it.
            override fun run() { stepFn(); holdHandler.postDelayed(this, 45) }
        }
        setOnTouchListener { v, e ->
            when (e.actionMasked) {
                // A tap applies one step at once, and repetition starts only if the finger stays
                // down for 260 ms.
                MotionEvent.ACTION_DOWN -> { stepFn(); holdHandler.postDelayed(runner, 260); v.isPressed = true; true }
                // Only this view's runner is removed from the shared handler; performClick still
                // reports the click on release.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { holdHandler.removeCallbacks(runner); v.isPressed = false; v.performClick(); true }
                else -> false
            }
        }
    }

    /** Esconde os HUDs do jogo, um por um. */
    private fun hideGameHud() {
        // Each group has its own try, so a failure in one group does not stop the next, but a
        // throw skips the rest of its own group.
        try { HypeBigMap.close() } catch (_: Throwable) { }
        try {
            HypeStatusHud.hide()
            HypeHudButtons.hide()
            HypeLockButton.setForceHidden(true)
        } catch (_: Throwable) { }
        try {
            HypeTopHud.hide()
            HypeLogo.hide()
            HypePrimeirosPassos.hide()
            HypeSeatbeltHud.setHidden(true)
            HypeRadarV.hide()
        } catch (_: Throwable) { }
    }

    /**
     * Mirrors hideGameHud group by group, except that the big map is not reopened.
     */
    private fun restoreGameHud() {
        try {
            HypeStatusHud.show()
            HypeHudButtons.show()
            HypeLockButton.setForceHidden(false)
        } catch (_: Throwable) { }
        try {
            HypeTopHud.show()
            HypeLogo.show()
            HypePrimeirosPassos.show()
            HypeSeatbeltHud.setHidden(false)
            HypeRadarV.show()
        } catch (_: Throwable) { }
    }

    /**
     * LinkedHashMap keeps categories in the order they were first added.
     */
    private val cart = LinkedHashMap<String, CartItem>()
    private var paymentChoice = 0
}
