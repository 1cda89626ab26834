/*
 * Builds the home page into a host container as a scrollable vertical column: two promotional
 * banners, a red-accented "ACESSO RÁPIDO" header, then a grid of shortcut tiles. Every banner
 * button and tile reports only a page number to the navigate callback. By default that callback is
 * go, which routes the recharge page separately from all other pages. Styling, sizing and widget
 * creation are delegated to HypeF1Frame, so this object only decides content and arrangement.
 */
package com.zalvator.game.ui

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * Home page content: the shared generic widgets come from HypeF1Frame and this
 * file owns only HOME-specific content, actions and layout.
 */
object HypeF1HomeLegacy {
    private const val RED = 0xFFC93D3D.toInt()
    var active = true

    /**
     * HypeServices.activity must already be set, because the `!!` throws if it is null. Each call
     * adds one new ScrollView to host and does not remove earlier children, so calling it twice on
     * the same host stacks two pages.
     */
    fun render(host: FrameLayout, navigate: (Int) -> Unit = { go(it) }) {
        data class Shortcut(val name: String, val subtitle: String, val image: String, val page: Int)

        val frame = HypeF1Frame
        val activity = HypeServices.activity!!
        // isFillViewport stretches the content to at least the screen height when the page is
        // shorter than the viewport.
        val scroll = ScrollView(activity).apply { isFillViewport = true; isVerticalScrollBarEnabled = false }
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; scroll.addView(this) }
        // -1 is MATCH_PARENT, so the scroll view fills the host in both directions; elsewhere -2
        // is WRAP_CONTENT.
        host.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        banner(content, navigate, "LOJA • VEÍCULOS", "SUA PRÓXIMA CONQUISTA",
            "Explore os veículos disponíveis na loja por diamantes.", "VER VEÍCULOS", "hud/vehicles/613.webp", 14)
        banner(content, navigate, "HYPE • VIPS", "CONHEÇA OS VIPS",
            "Consulte os planos e a disponibilidade na loja.", "VER PLANOS", "hype_f1/vip220/membership225.png", 13)
        content.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(View(activity).apply { background = frame.background(RED, 2) }, LinearLayout.LayoutParams(frame.px(4), frame.px(30)).apply { rightMargin = frame.px(12) })
            addView(frame.text("ACESSO RÁPIDO", 22f, -1, true), LinearLayout.LayoutParams(0, frame.px(48), 1f))
        })
        // chunked(3) splits the six shortcuts into two rows of three. Each tile has weight 1 and
        // width 0, so the tiles share the row equally after their 10 px right margins. A seventh
        // entry would form a third row holding one tile that spans the full width.
        listOf(
            Shortcut("Moedas", "Recarregar saldo", "hype_f1/diamond.png", 23),
            Shortcut("Veículos", "Abrir catálogo", "hud/vehicles/560.webp", 14),
            Shortcut("Residências", "Consultar a loja", "glyph:home", 15),
            Shortcut("Meu Personagem", "Ver minha conta", "glyph:account", 0),
            Shortcut("Recompensas", "Abrir calendário", "glyph:events", 3),
            Shortcut("Mapa", "Explorar a cidade", "glyph:map", 7)
        ).chunked(3).forEach { row ->
            content.addView(LinearLayout(activity).apply {
                row.forEach { s -> addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL; background = frame.background(0xFF171717.toInt(), 10, 0xFF292929.toInt())
                    setPadding(frame.px(14), frame.px(10), frame.px(12), frame.px(10)); contentDescription = "Atalho: ${s.name}"; isFocusable = true; setOnClickListener { navigate(s.page) }
                    // An image of "glyph:home" is drawn as frame.icon("home") in gray. Any other
                    // value is loaded as an asset path.
                    addView(if (s.image.startsWith("glyph:")) frame.icon(s.image.removePrefix("glyph:"), 0xFFAAAAAA.toInt()) else frame.assetImage(s.image), LinearLayout.LayoutParams(frame.px(42), frame.px(42)).apply { rightMargin = frame.px(16) })
                    addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL
                        addView(frame.text(s.name, 17f, -1, true))
                        addView(frame.text(s.subtitle, 12.5f, 0xFF888888.toInt()).apply { setPadding(0, frame.px(6), 0, 0) })
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(frame.text("›", 22f, 0xFF888888.toInt()))
                }, LinearLayout.LayoutParams(0, frame.px(90), 1f).apply { rightMargin = frame.px(10) }) }
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = frame.px(10) })
        }
    }

    /**
     * Children are layered in the order they are added, so the text column is drawn over the
     * gradient, which is drawn over the image.
     */
    private fun banner(host: LinearLayout, navigate: (Int) -> Unit, tag: String, title: String, text: String, action: String, image: String, page: Int) {
        val frame = HypeF1Frame
        val activity = HypeServices.activity!!
        host.addView(FrameLayout(activity).apply {
            // clipToOutline clips the image and the gradient to the view's outline, which by
            // default comes from the rounded background.
            background = frame.background(0xFF141414.toInt(), 16, 0xFF292929.toInt()); clipToOutline = true
            contentDescription = "Início: $title"
            addView(frame.assetImage(image).apply { scaleType = ImageView.ScaleType.FIT_CENTER; alpha = 0.85f }, FrameLayout.LayoutParams(frame.px(460), -1, Gravity.END))
            // The gradient runs from opaque at the left edge to fully transparent at the right.
            // This hides the end-aligned image behind the text area and leaves it visible on the
            // right.
            addView(View(activity).apply { background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xFF141414.toInt(), 0xF5141414.toInt(), 0x00141414)) }, FrameLayout.LayoutParams(-1, -1))
            addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL; setPadding(frame.px(28), frame.px(16), frame.px(20), frame.px(16))
                addView(frame.text(tag, 11f, RED, true).apply { letterSpacing = .16f }, LinearLayout.LayoutParams(-1, frame.px(23)))
                addView(frame.text(title, 26f, -1, true), LinearLayout.LayoutParams(-1, frame.px(39)))
                addView(frame.text(text, 14f, 0xFF888888.toInt()).apply { maxLines = 2 }, LinearLayout.LayoutParams(-1, frame.px(40)))
                addView(frame.button(action) { navigate(page) }.apply { setTextColor(-1); background = frame.background(RED, 9); contentDescription = "Atalho: $action" }, LinearLayout.LayoutParams(frame.px(222), frame.px(42)).apply { topMargin = frame.px(9) })
            }, FrameLayout.LayoutParams(frame.px(710), -1))
        }, LinearLayout.LayoutParams(-1, frame.px(192)).apply { bottomMargin = frame.px(14) })
    }

    private fun go(pageId: Int) {
        // The "Moedas" tile (page 23) opens HypeF1Recharge directly. "Mapa" (page 7) instead
        // becomes navigateF1(1, 7).
        if (pageId == 23) HypeF1Recharge.open() else HypeServices.navigateF1(1, pageId)
    }
}
