/*
 * Shows a floating interact button beside the item in the hand slot, and a pop-up menu of hand
 * actions when it is tapped. update rebuilds the views only when the slot or item name changes,
 * then starts a Choreographer loop that reads a normalized anchor from native code each frame and
 * moves the button and menu next to it. Both are hidden when there is no anchor or the inventory
 * is open. hide stops the loop and detaches everything, and each menu entry forwards to
 * HypeInventory with the slot captured when the menu opened.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

object HypeHandItem {
    private var button: FrameLayout? = null
    private var menu: LinearLayout? = null
    /**
     * -1 means no item is held; hide resets it, so the next update with any valid slot counts as a
     * change.
     */
    private var slot = -1
    private var name = ""
    private var can = false
    private var drink = false

    private const val ACCENT = 0xFFC93D3D.toInt()

    fun update(act: Activity, handSlot: Int, itemName: String, image: String, category: String, id: String) {
        // A negative slot means the hand is empty, so the button and menu are removed.
        if (handSlot < 0) { hide(); return }
        val changed = handSlot != slot || itemName != name
        // With the same slot and name, the existing views are kept and only their visibility
        // follows the inventory state.
        if (button != null && !changed) { button?.visibility = if (HypeInventory.isShowing()) View.GONE else View.VISIBLE; return }
        hide()
        slot = handSlot
        name = itemName
        // can is checked before drink when the menu picks its first option label, so "gasolina"
        // gets "Usar galão" whatever its category.
        can = id == "gasolina"
        drink = category.equals("Bebida", true) || id == "water" || id == "soda"

        // Sizes scale against a 1790x825 reference, using the tighter axis: on a 895x825 screen
        // scale is 0.5, so p(100) gives 50 px, and p never returns less than 1.
        val scale = minOf(act.resources.displayMetrics.widthPixels / 1790f, act.resources.displayMetrics.heightPixels / 825f)
        fun p(v:Int) = (v * scale).toInt().coerceAtLeast(1)
        val b = FrameLayout(act).apply {
            background = GradientDrawable().apply {
                setColor(0xE6141414.toInt())
                cornerRadius = p(14).toFloat()
                setStroke(p(2), ACCENT)
            }
            contentDescription = HypeLot2AuxText.format(act, "hand.interact", itemName)
            isClickable = true
            // The local p is passed along so the menu uses the same scale as the button.
            setOnClickListener { toggleMenu(act, ::p) }
            addView(label(act, HypeLot2AuxText.label(act, "Interagir"), p(14), true), FrameLayout.LayoutParams(-1, -1))
        }
        button = b
        act.addContentView(b, FrameLayout.LayoutParams(p(100), p(34), Gravity.START or Gravity.TOP))
        // The button starts hidden; the frame callback shows it once an anchor exists and the
        // inventory is closed.
        b.visibility = View.GONE
        tracking = true
        Choreographer.getInstance().postFrameCallback(follow)
    }

    /**
     * Removing the callback and clearing tracking both stop the loop, even if a frame is already
     * being dispatched.
     */
    fun hide() {
        tracking = false
        Choreographer.getInstance().removeFrameCallback(follow)
        (menu?.parent as? ViewGroup)?.removeView(menu)
        menu = null
        (button?.parent as? ViewGroup)?.removeView(button)
        button = null
        slot = -1
    }

    /**
     * Any open menu is closed; the next frame may still change the button's visibility from the
     * anchor and inventory state.
     */
    fun onInventory(showing: Boolean) {
        (menu?.parent as? ViewGroup)?.removeView(menu)
        menu = null
        button?.visibility = if (showing) View.GONE else View.VISIBLE
    }

    /**
     * Read by the frame callback before it reposts itself, so setting it false ends the loop.
     */
    private var tracking = false
    // Each frame, places the button and its menu next to the anchor reported by native code.
    private val follow = object:Choreographer.FrameCallback{override fun doFrame(t:Long){if(!tracking)return;val b=button?:return;val c=b.parent as? View?:return;val anchor=nativeAnchor();val s=anchor!=null&&!HypeInventory.isShowing();b.visibility=if(s)View.VISIBLE else View.GONE;menu?.visibility=if(s)View.VISIBLE else View.GONE;if(anchor!=null){val x=anchor[0]*c.width;val y=anchor[1]*c.height;b.x=(x+b.height/3f).coerceIn(0f,(c.width-b.width).coerceAtLeast(0).toFloat());b.y=(y-b.height*1.4f).coerceIn(0f,(c.height-b.height).coerceAtLeast(0).toFloat());menu?.let{m->m.x=(b.x+b.width).coerceIn(0f,(c.width-m.width).coerceAtLeast(0).toFloat());m.y=(b.y-m.height/2f).coerceIn(0f,(c.height-m.height).coerceAtLeast(0).toFloat())}};Choreographer.getInstance().postFrameCallback(this)}}
    // Normalized anchor position, or null when there is none.
    private external fun nativeAnchor():FloatArray?

    private fun toggleMenu(act: Activity, p: (Int) -> Int) {
        // A second tap on the button closes the open menu instead of building another one.
        menu?.let { (it.parent as? ViewGroup)?.removeView(it); menu = null; return }
        // The slot is captured so every option targets the item the menu was opened for.
        val s = slot
        if (s < 0) return
        val layout = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(p(8), p(8), p(8), p(8))
            background = GradientDrawable().apply { setColor(0xF2121212.toInt()); cornerRadius = p(10).toFloat() }
        }
        layout.addView(label(act, name, p(15), true).apply { setTextColor(0xFFBDBDBD.toInt()) }, LinearLayout.LayoutParams(-1, p(30)))
        addMenuOption(layout, act, p, s, if (can) "Usar galão" else if (drink) "Beber" else "Comer") { HypeInventory.handAction(1, s, 1, 77) }
        addMenuOption(layout, act, p, s, "Enviar") { HypeInventory.sendFromHand(s) }
        addMenuOption(layout, act, p, s, "Dropar", true) { HypeInventory.handAction(7, s, 1, -1) }
        addMenuOption(layout, act, p, s, "Guardar") { HypeInventory.handAction(1, s, 1, 78) }
        menu = layout
        act.addContentView(layout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.TOP))
    }

    private fun addMenuOption(layout: LinearLayout, act: Activity, p: (Int) -> Int, s: Int, text: String, danger: Boolean = false, action: () -> Unit) {
        // A tap closes the menu first, then runs the action only if the hand still holds slot s,
        // so a stale menu does nothing.
        val l=label(act,HypeLot2AuxText.label(act,text),p(17)).apply{background=GradientDrawable().apply{setColor(0xFF1C1C1C.toInt());cornerRadius=p(7).toFloat();setStroke(p(1),if(danger)0xFF5A2424.toInt()else 0xFF262626.toInt())};isClickable=true;contentDescription="${HypeLot2AuxText.label(act,text)} $name";setOnClickListener{(menu?.parent as? ViewGroup)?.removeView(menu);menu=null;if(slot==s)action()}}
        layout.addView(l,LinearLayout.LayoutParams(p(190),p(46)).apply { topMargin=p(6) })
    }

    /**
     * Text size is given in raw pixels, already scaled by p, so it does not follow the user's
     * font-size setting.
     */
    private fun label(act: Activity, text: String, size: Int, bold: Boolean = false) = TextView(act).apply { this.text = text; setTextColor(Color.WHITE); gravity = Gravity.CENTER; includeFontPadding = false; setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat()); if (bold) typeface = Typeface.DEFAULT_BOLD }
}
