/*
 * The clothing shop the engine opens (SAMP.deliverClothingShop) and the retail store (creator kind
 * 5). The store goes through the appearance V2 editor's shop mode first; the native screen here
 * lists the ClothingBridge categories as tabs and their variants as a grid, wears a tapped item
 * (nativeClothWear), and closes with nativeClothClose. The service 230 cart (whose clothing slots
 * are these categories) sits beside it in both.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalvator.game.R

/**
 * Holds at most one open screen: open sets root, grid and tabs together and dismiss clears them
 * together, so a non-null root means the screen is up.
 */
object HypeClothingShop {
    private var root: FrameLayout? = null
    private var grid: GridLayout? = null
    private var tabs: LinearLayout? = null
    /**
     * Index of the selected tab among the ClothingBridge categories; open resets it to 0 and fill
     * shows nothing when it is at or past the category count.
     */
    private var category = 0

    @JvmStatic
    fun isShowing(): Boolean = root != null

    /** The property form some Kotlin callers read. */
    @get:JvmName("isShowingNow")
    val isShowing: Boolean get() = isShowing()

    @JvmStatic
    fun show(a: Activity) = open(a, false)

    /**
     * The native screen is built only when HypeAppearanceV2.open returns false for SHOP; when it
     * returns true this returns without building anything.
     */
    @JvmStatic
    fun showRetail(a: Activity) {
        if (HypeAppearanceV2.open(a, HypeAppearanceV2.SHOP)) return
        open(a, true)
    }

    @JvmStatic
    fun dismiss() {
        // Returns before touching the cart when no screen is shown, so open can call this
        // unconditionally.
        val view = root ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        root = null; grid = null; tabs = null
        // The cart protocol is reset only after the views are detached and the fields cleared.
        HypeAppearanceCartProtocol.reset()
    }

    /** Redraws the worn marks after the cart applied the server's fields back. */
    @JvmStatic
    fun refreshRetail() {
        // fill also returns on a null grid; this check just skips the call when the screen is
        // closed.
        if (root != null) fill()
    }

    private fun open(a: Activity, retail: Boolean) {
        // Closing any earlier screen first means a second open replaces it, with a fresh cart,
        // instead of stacking another.
        dismiss()
        val d = a.resources.displayMetrics.density
        // Rounds dp to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, which truncates
        // to 28.
        fun px(v: Int) = (v * d + .5f).toInt()
        // The frame fills the whole content area, and being clickable it takes touches that would
        // otherwise reach the views beneath.
        val frame = FrameLayout(a).apply { isClickable = true }
        val panel = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xE6101010.toInt())
            setPadding(px(10), px(10), px(10), px(10))
        }
        panel.addView(text(a, if (retail) "Loja de roupas" else "Roupas", 18f, true))
        val row = LinearLayout(a)
        tabs = row
        // A negative count is treated as zero, which leaves the tab row empty.
        val count = ClothingBridge.nativeClothCatCount().coerceAtLeast(0)
        for (c in 0 until count) {
            row.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                contentDescription = ClothingBridge.nativeClothCatName(c)
                addView(ImageView(a).apply { setImageResource(icon(ClothingBridge.nativeClothCatIcon(c), c)) },
                    LinearLayout.LayoutParams(px(28), px(28)))
                addView(text(a, ClothingBridge.nativeClothCatName(c) ?: "Categoria ${c + 1}", 11f, false))
                // Tapping a tab selects it and redraws; fill then dims every other tab to half
                // alpha.
                setOnClickListener { category = c; fill() }
            }, LinearLayout.LayoutParams(px(72), -2))
        }
        panel.addView(HorizontalScrollView(a).apply { addView(row) })
        val items = GridLayout(a).apply { columnCount = 3 }
        grid = items
        // Zero height with weight 1 lets the grid's scroll view take all the height left between
        // the tab row and the close button.
        panel.addView(ScrollView(a).apply { addView(items) }, LinearLayout.LayoutParams(-1, 0, 1f))
        panel.addView(text(a, "Fechar", 14f, true).apply {
            setBackgroundColor(0xFFC93D3D.toInt())
            // The engine is told to close before the views and the cart are torn down.
            setOnClickListener { ClothingBridge.nativeClothClose(); dismiss() }
        }, LinearLayout.LayoutParams(-1, px(40)))
        frame.addView(panel, FrameLayout.LayoutParams(px(260), -1, Gravity.START))
        a.findViewById<ViewGroup>(android.R.id.content)!!.addView(frame, ViewGroup.LayoutParams(-1, -1))
        root = frame
        category = 0
        // The cart view's remove, buy and cancel actions all go through
        // HypeAppearanceCartProtocol.
        val ui = HypeAppearanceCartUi(a, { px(it) }, Typeface.DEFAULT, Typeface.DEFAULT_BOLD,
            CartRemoveAction(HypeAppearanceCartProtocol), CartBuyAction(HypeAppearanceCartProtocol),
            CartCancelAction(HypeAppearanceCartProtocol))
        frame.addView(ui, FrameLayout.LayoutParams(px(240), -2, Gravity.END or Gravity.TOP))
        // The cart session is begun, then given this cart view; dismiss's reset ends it.
        HypeAppearanceCartProtocol.begin()
        HypeAppearanceCartProtocol.attach(ui, 5)
        // Runs after root, grid and category are set, so the first tab's variants appear at once.
        fill()
    }

    /**
     * Matched by substring in this order, so "lowr_x" gets the pants icon and a name containing
     * both "jacket" and "pants" gets the jacket icon; null or unmatched names get the t-shirt.
     */
    private fun icon(name: String?, c: Int): Int = when {
        name == null -> R.drawable.hype_skinshop189_tshirticon
        "jacket" in name -> R.drawable.hype_skinshop189_jacketicon
        "pants" in name || "lowr" in name -> R.drawable.hype_skinshop189_pantsicon
        "shoe" in name || "feet" in name -> R.drawable.hype_skinshop189_shoesicon
        else -> R.drawable.hype_skinshop189_tshirticon
    }

    /** The variants of the open category; the worn one is marked. */
    private fun fill() {
        val items = grid ?: return
        // The grid was built with the activity as its context, so this cast holds.
        val a = items.context as Activity
        items.removeAllViews()
        tabs?.let { for (i in 0 until it.childCount) it.getChildAt(i).alpha = if (i == category) 1f else 0.5f }
        // Guards against a category count that has shrunk since the tab was chosen; the grid is
        // left empty.
        if (category >= ClothingBridge.nativeClothCatCount()) return
        val worn = ClothingBridge.nativeClothWorn(category)
        val gender = CharCreatorBridge.nativeCharGender()
        val group = ClothingBridge.nativeClothCatGroup(category)
        for (v in 0 until ClothingBridge.nativeClothCatVariants(category).coerceAtLeast(0)) {
            val drawable = ClothingBridge.nativeClothVariantAt(category, v)
            // Falls back to a 1-based label: variant 0 becomes "Item 1".
            val name = HypeClothingExtensions.itemName(gender, group, drawable) ?: "Item ${v + 1}"
            // The variant equal to the worn drawable is drawn bold on the red background.
            items.addView(text(a, name, 12f, drawable == worn).apply {
                contentDescription = name
                setBackgroundColor(if (drawable == worn) 0xFFC93D3D.toInt() else 0xFF272727.toInt())
                setPadding(12, 24, 12, 24)
                // After wearing, the cart is told of the change and the grid is redrawn so the
                // worn mark moves to the tapped item.
                setOnClickListener {
                    ClothingBridge.nativeClothWear(category, drawable)
                    HypeAppearanceCartProtocol.changed()
                    fill()
                }
            })
        }
    }

    private fun text(a: Activity, value: String, size: Float, bold: Boolean) = TextView(a).apply {
        text = value
        textSize = size
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }
}
