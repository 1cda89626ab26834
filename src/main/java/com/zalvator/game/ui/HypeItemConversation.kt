/*
 * Builds three full-screen item overlays on a host FrameLayout: a compact info bubble, a large
 * two-column info screen, and a weapon record card. Each attach function adds its root view to the
 * host and returns it, and its close controls remove that root and then call the caller's onClose.
 * receive is the entry point for weapon payloads: it parses the JSON, shows the record card, and
 * hides the HUD. It keeps the shown view in received, so a later receive or close removes it, sets
 * the radial flag back to false, and shows the HUD again unless the main inventory is still open.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalvator.game.SAMP
import org.json.JSONObject

/** Popups de informações de item e documento de arma. */
object HypeItemConversation {
    /**
     * Holds the weapon document shown by receive, or null when none is shown; close clears it, and
     * receive calls close first, so at most one such document stays tracked.
     */
    private var received: View? = null

    /**
     * Scales a size designed for a 1080-pixel-tall screen; on a 720-pixel screen s is about 0.667,
     * so 22 gives 14, and the floor of 1 keeps tiny values such as stroke widths from vanishing.
     */
    private fun bubblePx(f: Float, v: Int) = (v * f).toInt().coerceAtLeast(1)

    fun attachBubble(a: Activity, host: FrameLayout, title: String, details: String, onClose: () -> Unit): FrameLayout {
        // All bubble sizes are relative to screen height only, so the layout keeps its proportions
        // on screens of any width.
        val s = a.resources.displayMetrics.heightPixels / 1080f
        return FrameLayout(a).apply root@{
            isClickable = true
            contentDescription = HypeLot2InventoryText.label(a, "Balão de informações do item")
            // A tap anywhere on the full-screen root outside the panel dismisses the bubble.
            setOnClickListener { host.removeView(this); onClose() }
            val panel = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                // The panel is clickable so it consumes its own taps; without this, a tap inside
                // it would reach the root and close the bubble.
                isClickable = true
                setPadding(bubblePx(s, 22), bubblePx(s, 16), bubblePx(s, 22), bubblePx(s, 20))
                background = GradientDrawable().apply {
                    setColor(0xf02b2d30.toInt()); cornerRadius = bubblePx(s, 14).toFloat()
                    setStroke(bubblePx(s, 1), 0x77ffffff)
                }
                elevation = bubblePx(s, 10).toFloat()
            }
            val header = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
            header.addView(TextView(a).apply {
                text = title; setTextColor(0xffffffff.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * s); typeface = Typeface.DEFAULT_BOLD
            }, LinearLayout.LayoutParams(0, bubblePx(s, 48), 1f))
            header.addView(TextView(a).apply {
                text = "×"; gravity = Gravity.CENTER; setTextColor(0xffffffff.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * s)
                contentDescription = HypeLot2InventoryText.label(a, "Fechar informações do item")
                // Uses the root label because inside this apply block this refers to the close
                // TextView, not the overlay.
                setOnClickListener { host.removeView(this@root); onClose() }
            }, LinearLayout.LayoutParams(bubblePx(s, 48), bubblePx(s, 48)))
            panel.addView(header)
            val scroll = android.widget.ScrollView(a)
            val bodyText = TextView(a).apply {
                text = details; setTextColor(0xffdee0e3.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 19 * s); setLineSpacing(bubblePx(s, 7).toFloat(), 1f)
            }
            scroll.addView(bodyText)
            panel.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // The panel is 420 scaled pixels wide, centered vertically at the right edge, and
            // pushed 210 scaled pixels inward from it.
            addView(panel, FrameLayout.LayoutParams(bubblePx(s, 420), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL).apply {
                rightMargin = bubblePx(s, 210)
            })
            host.addView(this, FrameLayout.LayoutParams(-1, -1))
        }
    }

    internal fun attachWeaponDocument(a: Activity, host: FrameLayout, o: JSONObject, picture: Bitmap?, onClose: () -> Unit): FrameLayout {
        // A translucent dark full-screen layer that also catches taps, so views behind the record
        // card do not receive them.
        val layout = FrameLayout(a).apply { setBackgroundColor(0x99090c10.toInt()); isClickable = true }
        HypeIdentityCard.attachRecord(a, layout, HypeIdentityCard.Record(
            HypeLot2InventoryText.label(a, "Registro de arma"),
            o.optString("name"),
            (o.optString("serial").ifEmpty { HypeLot2InventoryText.label(a, "Cadastro pendente") }),
            HypeLot2InventoryText.label(a, if (o.optBoolean("legal")) "Legal" else "Ilegal"),
            if (o.optInt("registeredAccount") > 0) HypeLot2InventoryText.format(a, "weapon.owner", o.optInt("registeredAccount"))
            else HypeLot2InventoryText.label(a, "Sem titular registrado"),
            HypeLot2InventoryText.label(a, "Arma"),
            HypeLot2InventoryText.label(a, "CONSERVAÇÃO / MUNIÇÃO"),
            HypeLot2InventoryText.format(a, "weapon.condition_ammo", o.optInt("durability").coerceAtLeast(0) / 100, o.optInt("ammo")),
            HypeLot2InventoryText.label(a, "PORTE ATUAL"),
            HypeLot2InventoryText.label(a, if (o.optBoolean("equipped")) "Equipada" else "Guardada na mochila"),
            picture
        )) { host.removeView(layout); onClose() }
        host.addView(layout, FrameLayout.LayoutParams(-1, -1))
        return layout
    }

    fun attach(a: Activity, host: FrameLayout, title: String, subtitle: String, details: String, picture: Bitmap?, onClose: () -> Unit): FrameLayout {
        val w = a.resources.displayMetrics.widthPixels
        val h = a.resources.displayMetrics.heightPixels
        // Vertical positions and text sizes are fractions of screen height, while pxX turns
        // horizontal fractions into pixels using screen width.
        fun px(f: Float) = (h * f).toInt()
        fun pxX(f: Float) = (w * f).toInt()
        lateinit var root: FrameLayout
        fun place(view: View, x: Float, y: Float, width: Float, height: Float) {
            root.addView(view, FrameLayout.LayoutParams(pxX(width), px(height)).apply { leftMargin = pxX(x); topMargin = px(y) })
        }
        fun text(value: String, size: Float, bold: Boolean = false) = TextView(a).apply {
            text = value; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_PX, h * size)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }
        fun border(fill: Int) = GradientDrawable().apply { setColor(fill); setStroke(maxOf(1, px(0.0012f)), 0x99ffffff.toInt()); cornerRadius = px(0.002f).toFloat() }

        root = FrameLayout(a).apply {
            isClickable = true
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xcc090c10.toInt(), 0xe0090c10.toInt()))
        }
        place(text(title, 0.045f, true), 0.022f, 0.04f, 0.90f, 0.065f)
        place(text(subtitle, 0.027f, true), 0.022f, 0.12f, 0.90f, 0.09f)
        place(ImageView(a).apply {
            setImageBitmap(picture); scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = title
        }, 0.10f, 0.26f, 0.34f, 0.48f)
        // Draws a connector from the image's right edge at 0.44 width, straight across to 0.53,
        // then diagonally down to 0.58, where the details panel begins, with a dot at the start.
        root.addView(object : View(a) {
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            override fun onDraw(c: Canvas) {
                paint.color = 0x99ffffff.toInt(); paint.strokeWidth = maxOf(1, px(0.0012f)).toFloat()
                c.drawLine(w * 0.44f, h * 0.40f, w * 0.53f, h * 0.40f, paint)
                c.drawLine(w * 0.53f, h * 0.40f, w * 0.58f, h * 0.46f, paint)
                c.drawCircle(w * 0.44f, h * 0.40f, px(0.002f).toFloat(), paint)
            }
        }, FrameLayout.LayoutParams(-1, -1))
        place(ScrollView(a).apply {
            addView(text(details, 0.024f).apply {
                background = border(0x18000000); setPadding(px(0.022f), px(0.023f), px(0.022f), px(0.023f))
                setLineSpacing(px(0.006f).toFloat(), 1f)
            }, FrameLayout.LayoutParams(-1, -2))
        }, 0.58f, 0.26f, 0.38f, 0.49f)
        place(text(HypeLot2InventoryText.label(a, "Voltar"), 0.024f).apply {
            gravity = Gravity.CENTER; background = border(0x18c93d3d)
            // Removes root from whatever parent it has; if root is already detached, the safe cast
            // skips the removal and onClose still runs.
            isFocusable = true; setOnClickListener { (root.parent as? ViewGroup)?.removeView(root); onClose() }
            contentDescription = HypeLot2InventoryText.label(a, "Fechar informações do item")
        }, 0.68f, 0.79f, 0.18f, 0.085f)
        host.addView(root, FrameLayout.LayoutParams(-1, -1)); return root
    }

    /** Abre o documento de uma arma descrita pelo payload JSON. */
    @JvmStatic
    fun receive(a: Activity, payload: String) = a.runOnUiThread {
        // Payloads that are not valid JSON are dropped without showing anything.
        val o = try { JSONObject(payload) } catch (e: Exception) { return@runOnUiThread }
        // A weapon without a serial opens too: its record reads "Cadastro pendente".
        if (!o.optBoolean("weapon")) return@runOnUiThread
        // Removes any previously received document before a new one is attached.
        close()
        val host = a.window.decorView.findViewById<FrameLayout>(android.R.id.content) ?: return@runOnUiThread
        val pic = HypeWeaponVisuals.image(a, o.optInt("skinModel"), o.optString("image"))?.let {
            HypeInventory.loadAsset(a, it)
        }
        // The close callback goes through close(), so dismissing the card also clears received and
        // restores the HUD.
        received = attachWeaponDocument(a, host, o, pic) { close() }
        // HUD elements stay hidden while the document is open; close() shows them again.
        HypeHudButtons.hide(); HypeStatusHud.hide(); HypeTopHud.hide(); HypeRadarV.hide()
        BigMapBridge.nativeSetRadialOpen(true)
    }

    /**
     * Uses SAMP.instance as the context for looking up text.
     */
    internal fun weaponDetails(o: JSONObject): String = weaponDetails((SAMP.instance as Context?), o)
    internal fun weaponDetails(context: Context?, o: JSONObject): String = HypeLot2InventoryText.format(context,
        "weapon.details",
        o.optString("serial").ifEmpty { HypeLot2InventoryText.label(context, "Cadastro pendente") },
        HypeLot2InventoryText.label(context, if (o.optBoolean("legal")) "Legal" else "Ilegal"),
        if (o.optInt("registeredAccount") > 0) HypeLot2InventoryText.format(context, "weapon.owner",
            o.optInt("registeredAccount")) else HypeLot2InventoryText.label(context, "Sem titular registrado"),
        if (o.optInt("durability", -1) >= 0) "${o.optInt("durability") / 100}%" else HypeLot2InventoryText.label(context, "Não informada"),
        o.optInt("ammo"),
        HypeLot2InventoryText.label(context, if (o.optBoolean("equipped")) "Equipada" else "Guardada"))

    @JvmStatic
    fun close() {
        // Returns early when nothing is tracked, so repeated calls do not touch the HUD or the
        // radial flag again.
        val current = received ?: return
        received = null
        (current.parent as? ViewGroup)?.removeView(current)
        BigMapBridge.nativeSetRadialOpen(false)
        // Não restaura HUD nativa se o inventário principal ainda estiver aberto.
        if (!HypeInventory.isShowing()) {
            // Reached only when the main inventory is closed, so these elements are not shown on
            // top of it.
            HypeHudButtons.show(); HypeStatusHud.show(); HypeTopHud.show(); HypeRadarV.show()
        }
    }
}
