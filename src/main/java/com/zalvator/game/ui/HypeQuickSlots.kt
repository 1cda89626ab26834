/*
 * update parses the inventory JSON, makes sure the overlay is attached to the activity, and
 * rebuilds the five cells. Each cell is built by matching a hotbar entry's bagSlot against the
 * slot of an entry in items. show and hide set the allowed flag, which is read by init, reveal,
 * use and onKey, so the bar stays inert until show is called. Every input path also needs
 * clearModal to pass. Public entry points re-post themselves to the main looper, so all view and
 * state access happens on the UI thread.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvator.game.SAMP
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * Five-slot quick-use hotbar. A small handle at the bottom of the screen reveals the strip, which
 * collapses again after a delay; keys 1-5 use a slot directly. A lockpick in the used slot opens
 * the lockpick minigame instead of sending the use action.
 */
object HypeQuickSlots {
    /**
     * Main-looper handler used both for thread hops and for the delayed collapse of the strip.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var activity: Activity? = null
    private var root: FrameLayout? = null
    private var row: LinearLayout? = null
    /**
     * state holds the last JSON that parsed. allowed starts false, so the bar stays hidden until
     * show().
     */
    private var state: JSONObject? = null; private var allowed = false
    /**
     * Hides only the slot strip. The handle and root stay up, so the strip can be revealed again.
     */
    private val collapse = Runnable { row?.visibility = View.GONE }

    @JvmStatic
    fun init(target: Activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post { init(target) }; return }
        // Calling init again for the same activity does nothing, and update relies on this when it
        // calls init on every payload.
        if (root != null && activity === target) return
        (root?.parent as? ViewGroup)?.removeView(root)
        // Sizes scale with screen height. At h=1080 the handle is 604x48 px, and the strip is 124
        // px tall and sits 48 px up, just above the handle.
        activity = target; val h = target.resources.displayMetrics.heightPixels
        val container = FrameLayout(target).also { root = it }
        container.addView(
            TextView(target).apply {
                text = "━"; contentDescription = HypeLot2AuxText.label(target, "Mostrar atalhos rápidos"); gravity = Gravity.CENTER
                setTextColor(0x88FFFFFF.toInt()); setOnClickListener { reveal() }
            },
            FrameLayout.LayoutParams((h * .56f).toInt(), (h * .045f).toInt(), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
        )
        row = LinearLayout(target).apply { gravity = Gravity.CENTER; visibility = View.GONE }
        container.addView(row, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (h * .115f).toInt(), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply { bottomMargin = (h * .045f).toInt() })
        // show() or hide() may have run before init, so the new container takes its visibility
        // from allowed.
        container.visibility = if (allowed) View.VISIBLE else View.GONE
        target.addContentView(container, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        render()
    }

    @JvmStatic
    fun update(target: Activity, json: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post { update(target, json) }; return }
        // If the JSON is malformed, the method returns before state is replaced, so the previous
        // hotbar stays on screen. render is called again because init returns early once it is
        // attached.
        state = try { JSONObject(json) } catch (_: Exception) { return }; init(target); render()
    }

    private fun render() {
        // Every render throws away the old cells and rebuilds all five from the current state.
        val a = activity ?: return; val row = row ?: return; row.removeAllViews()
        // At h=1080 each cell is 108 px, its icon is 72 px, its badge is 36 px and the side
        // margins are 6 px.
        val size = (a.resources.displayMetrics.heightPixels * .10f).toInt()
        repeat(5) { i ->
            val bagSlot = state?.optJSONArray("hotbar")?.optJSONObject(i)?.optInt("bagSlot", -1) ?: -1
            val items = state?.optJSONArray("items"); var item: JSONObject? = null
            // When several items share the slot, the last one in the array wins.
            for (j in 0 until (items?.length() ?: 0)) items!!.optJSONObject(j)?.let { if (bagSlot >= 0 && it.optInt("slot", -2) == bagSlot) item = it }
            val cell = FrameLayout(a).apply {
                background = GradientDrawable().apply { setColor(0x55202020); setStroke(1, 0x66FFFFFF) }
                contentDescription = HypeLot2AuxText.format(a, "quick.slot", i + 1, item?.optString("name") ?: HypeLot2AuxText.label(a, "vazio"))
                setOnClickListener { use(i) }
            }
            // No icon is added when no image resolves or the asset fails to load, so only the
            // number badge shows.
            HypeWeaponVisuals.image(a, item?.optInt("skinModel", 0) ?: 0, item?.optString("image").orEmpty())?.let { HypeInventory.loadAsset(a, it) }?.let { icon ->
                cell.addView(ImageView(a).apply { setImageBitmap(icon); scaleType = ImageView.ScaleType.FIT_CENTER }, FrameLayout.LayoutParams(size * 2 / 3, size * 2 / 3, Gravity.CENTER))
            }
            // Slot number badge in the top-right corner.
            cell.addView(TextView(a).apply {
                text = (i + 1).toString(); gravity = Gravity.CENTER; setTextColor(Color.WHITE)
                setBackgroundColor(0xFFC93D3D.toInt()); textSize = 11f
            }, FrameLayout.LayoutParams(size / 3, size / 3, Gravity.TOP or Gravity.RIGHT))
            row.addView(cell, LinearLayout.LayoutParams(size, size).apply { setMargins(size / 16, 0, size / 16, 0) })
        }
    }

    /**
     * Each call restarts the 10-second collapse timer, so repeated use keeps the strip open.
     */
    private fun reveal() { if (!allowed || !clearModal()) return; row?.visibility = View.VISIBLE; handler.removeCallbacks(collapse); handler.postDelayed(collapse, 10_000L) }
    private fun use(i: Int) {
        // The hotbar index i is sent, not the bagSlot. Using a slot also reveals the strip.
        if (!allowed || !clearModal()) return; reveal()
        val bagSlot = state?.optJSONArray("hotbar")?.optJSONObject(i)?.optInt("bagSlot", -1) ?: -1
        val items = state?.optJSONArray("items")
        for (j in 0 until (items?.length() ?: 0)) {
            val item = items!!.optJSONObject(j)
            // A lockpick is handled on the client side: the strip closes and the minigame is
            // requested, and no inventory action is sent.
            if (item != null && bagSlot >= 0 && item.optInt("slot", -2) == bagSlot && item.optString("id") == "lockpick") {
                row?.visibility = View.GONE; activity?.let { HypeLockpick.request(it) }; return
            }
        }
        InventoryBridge.nativeSendInventoryAction(15, i.toString(), 0, -1)
    }

    @JvmStatic
    fun onKey(event: KeyEvent): Boolean {
        // Returning false lets the key pass on to the rest of the app when the bar is hidden or
        // something modal is up.
        if (!allowed || !clearModal()) return false
        // KEYCODE_1 to KEYCODE_5 are consecutive, so subtracting KEYCODE_1 gives slot indices 0-4.
        // Alt or Ctrl combinations are left to other handlers.
        if (event.keyCode !in KeyEvent.KEYCODE_1..KeyEvent.KEYCODE_5 || event.isAltPressed || event.isCtrlPressed) return false
        // Both down and up are consumed, but the slot fires only on release, so each press acts
        // once.
        if (event.action == KeyEvent.ACTION_UP) use(event.keyCode - KeyEvent.KEYCODE_1)
        return true
    }

    private fun clearModal(): Boolean {
        // The check passes only for the game activity while its HUD is visible, no text editor has
        // focus and none of the listed overlays is showing.
        val a = activity as? SAMP ?: return false
        return a.isGameHudVisible && (a.currentFocus?.onCheckIsTextEditor() != true) &&
            !HypeLocalChat.isShowing() && !HypeRadialMenu.isOpen && !HypeSpawnScreen.isShowing &&
            !HypeClothingShop.isShowing && !HypeInventory.isShowing() && !HypePauseMenu.isShowing &&
            !HypeIdentity.isShowing && !HypeShop.isShowing() && !HypeServices.isShowing && !HypePhone.isShowing() &&
            !HypeDeathScreen.isShowing && !HypeCharacterCreator.isShowing && !HypeRegister.isShowing &&
            !HypeTextInput.isShowing && !HypeNpcDialog.isShowing() && !HypeLockpick.isShowing()
    }
    @JvmStatic
    fun show() { if (Looper.myLooper() != Looper.getMainLooper()) { handler.post { show() }; return }; allowed = true; root?.visibility = View.VISIBLE }
    /**
     * The pending collapse is also cancelled, so a later show() starts with the strip closed.
     */
    @JvmStatic
    fun hide() { if (Looper.myLooper() != Looper.getMainLooper()) { handler.post { hide() }; return }; allowed = false; root?.visibility = View.GONE; row?.visibility = View.GONE; handler.removeCallbacks(collapse) }
}
