/*
 * Validates and draws a server-driven panel for territory or family administration, using the
 * activity, root view, data and token held by HypeServices. valid checks the payload's shape, and
 * render clears the root and builds a card with a header, title, scrollable body and footer. The
 * body is a rename form on page 9011, a confirmation message when confirm is 1, or else a list of
 * tab-separated rows. Every clickable view captures the token and page current at render time and
 * does nothing once either has changed or while s.waiting is set, so views left from an earlier
 * render stay inert. User choices leave through s.send with action codes 1 (select or confirm), 2
 * (back) and 3 (rename).
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject
import kotlin.math.min

object HypeTerritoryAdmin {
    /**
     * Requires a "rows" array even when only a confirmation message will be shown, plus view
     * "territoryAdmin", a positive page, a 1 to 120 character title, confirm of 0 or 1, at most 50
     * rows of at most 799 characters each, and a message of at most 1200 characters.
     */
    fun valid(j: JSONObject): Boolean {
        val rows = j.optJSONArray("rows") ?: return false
        return j.optString("view") == "territoryAdmin" &&
            j.optInt("page") > 0 && j.optString("title").length in 1..120 &&
            j.optInt("confirm") in 0..1 && rows.length() <= 50 &&
            (0 until rows.length()).all { rows.optString(it).length <= 799 } &&
            j.optString("message").length <= 1_200
    }

    fun render() {
        val s = HypeServices
        // If activity, root or data is missing, render returns before touching the root, so the
        // previous content stays on screen.
        val a = s.activity ?: return
        val root = s.root ?: return
        val d = s.data ?: return
        val page = d.optInt("page")
        // Pages 9000..9011 belong to the family services panel
        val family = page in 9_000..9_011
        // The token is read once here, and every listener compares it with the live s.token later,
        // so a newer render disables this one's controls.
        val token = s.token
        HypeRadialBackdrop.keepBehind(a, root, 0x66000000)
        HypeRadialBackdrop.clearContent(root)
        val panel = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { setColor(0xF41C2022.toInt()); cornerRadius = s.px(.008f).toFloat(); setStroke(s.px(.0015f), 0x66FFFFFF) }
            setPadding(s.px(.026f), s.px(.022f), s.px(.026f), s.px(.020f))
        }
        // The width is the smaller of s.px(1.13f) and 94% of the screen width, so on a 1000 px
        // wide screen it can be at most 940 px, while the height is always s.px(.84f).
        root.addView(
            panel,
            FrameLayout.LayoutParams(min(s.px(1.13f), (a.resources.displayMetrics.widthPixels * .94f).toInt()), s.px(.84f), Gravity.CENTER)
        )
        val header = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(View(a).apply { setBackgroundColor(0xFFC93D3D.toInt()) }, LinearLayout.LayoutParams(s.px(.004f), s.px(.035f)).apply { rightMargin = s.px(.014f) })
        header.addView(
            label(s, if (family) "SERVIÇOS DE FAMÍLIA" else "TERRITÓRIOS", .025f, 0xFFF2F3F4.toInt(), true),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        header.addView(
            button(s, token, page, a, "Fechar", "territory:close", false) { s.dismiss() },
            LinearLayout.LayoutParams(s.px(.12f), s.px(.046f))
        )
        panel.addView(header, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = s.px(.016f) })
        panel.addView(label(s, d.optString("title"), .022f, 0xFFF2F3F4.toInt(), true), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = s.px(.006f) })
        panel.addView(
            label(
                s,
                if (family) "Crie NPCs e vagas na sua posição no jogo" else "Gestão de famílias e locais do território",
                .014f,
                0xFFADB3B8.toInt(),
                false
            ),
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = s.px(.015f) }
        )
        val scroll = ScrollView(a)
        val rows = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(rows)
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        // The rename form returns early, so on this page no status label or footer is built and
        // s.status keeps whatever it held before.
        if (page == 9_011) {
            val name = HypeManagedEditText(a).apply {
                hint = "Nome do NPC"; setTextColor(0xFFF2F3F4.toInt()); setHintTextColor(0xFFADB3B8.toInt())
                isSingleLine = true; filters = arrayOf(InputFilter.LengthFilter(63))
                setPadding(s.px(.018f), s.px(.014f), s.px(.018f), s.px(.014f))
                background = s.bg(0xFF151719.toInt(), .006f)
            }
            rows.addView(name, LinearLayout.LayoutParams(-1, s.px(.070f)))
            // optInt gives 0 when "pointId" is absent, and a name made only of spaces is sent as
            // an empty string after trim.
            rows.addView(button(s, token, page, a, "Salvar nome", "npc:rename", true) { s.send(3, d.optInt("pointId"), name.text.toString().trim()) }, LinearLayout.LayoutParams(-1, s.px(.060f)).apply { topMargin = s.px(.016f) })
            rows.addView(button(s, token, page, a, "Voltar", "npc:back", false) { s.send(2, 0, page.toString()) }, LinearLayout.LayoutParams(-1, s.px(.060f)).apply { topMargin = s.px(.012f) })
            return
        }
        val confirm = d.optInt("confirm") == 1
        if (confirm) {
            val message = d.optString("message")
            rows.addView(label(s, message, .020f).apply {
                background = s.bg(0xFF151719.toInt(), .006f); setPadding(s.px(.022f), s.px(.022f), s.px(.022f), s.px(.022f))
                setLineSpacing(s.px(.006f).toFloat(), 1f)
            }, LinearLayout.LayoutParams(-1, -2))
        } else {
            // A missing array ends render here, before the status label and the Back button are
            // added, although valid rejects such data.
            val all = d.optJSONArray("rows") ?: return
            for (index in 0 until all.length()) {
                // With three or more tab-separated fields, field 1 is the title and field 2 the
                // grey subtitle, so "7\tNorte\tLivre" shows "Norte" and "Livre". With fewer fields
                // only field 0 shows, so "a\tb" shows just "a".
                val parts = all.optString(index).split('\t')
                val row = LinearLayout(a).apply {
                    gravity = Gravity.CENTER_VERTICAL; background = s.bg(0xFF262A2D.toInt(), .005f)
                    setPadding(s.px(.018f), s.px(.014f), s.px(.018f), s.px(.014f))
                    contentDescription = "territory:row:$index"; isClickable = true; isFocusable = true
                    setOnClickListener {
                        if (s.token == token && s.data?.optInt("page") == page && !s.waiting) {
                            // Action 1 carries the row's position in the array, not any id taken
                            // from its text.
                            HypeUiAudio.click(a); s.send(1, index, page.toString())
                        }
                    }
                }
                row.addView(label(s, if (parts.size >= 3) parts[1] else parts[0], .019f, 0xFFF2F3F4.toInt(), true), LinearLayout.LayoutParams(0, -2, 1f))
                if (parts.size >= 3) row.addView(label(s, parts[2], .015f, 0xFFADB3B8.toInt(), false), LinearLayout.LayoutParams(s.px(.26f), -2))
                row.addView(label(s, "›", .025f, 0xFFADB3B8.toInt(), false), LinearLayout.LayoutParams(s.px(.025f), s.px(.025f)))
                rows.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = s.px(.008f) })
            }
        }
        // Stored on HypeServices so that code outside this panel can write status text into the
        // current panel.
        s.status = label(s, "", .014f, 0xFFADB3B8.toInt(), false)
        panel.addView(s.status, LinearLayout.LayoutParams(-1, s.px(.035f)))
        val actions = LinearLayout(a).apply { gravity = Gravity.END }
        actions.addView(button(s, token, page, a, if (confirm) "Cancelar" else "Voltar", "territory:back", false) { s.send(2, 0, page.toString()) }, LinearLayout.LayoutParams(s.px(.16f), s.px(.052f)))
        if (confirm) {
            // Confirm sends action 1 with index 0, the same message a tap on the first row sends
            // in list mode, and the page number tells the two apart.
            actions.addView(button(s, token, page, a, "Confirmar", "territory:confirm", true) { s.send(1, 0, page.toString()) }, LinearLayout.LayoutParams(s.px(.19f), s.px(.052f)).apply { leftMargin = s.px(.014f) })
        }
        panel.addView(actions, LinearLayout.LayoutParams(-1, -2))
    }

    private fun label(s: HypeServices, text: String, size: Float, color: Int = 0xFFF2F3F4.toInt(), bold: Boolean = false) = s.label(text, size, color, bold)

    private fun button(
        s: HypeServices,
        token: Int,
        page: Int,
        a: Activity,
        text: String,
        desc: String,
        primary: Boolean,
        click: () -> Unit
    ) = label(s, text, .018f, 0xFFF2F3F4.toInt(), true).apply {
        gravity = Gravity.CENTER
        background = s.bg(if (primary) 0xFFC93D3D.toInt() else 0xFF303436.toInt(), .004f)
        contentDescription = desc; isClickable = true; isFocusable = true
        setPadding(s.px(.014f), s.px(.012f), s.px(.014f), s.px(.012f))
        // The click runs only while the captured token and page still match and no request is
        // pending; the sound plays first, then the action.
        setOnClickListener {
            if (s.token == token && s.data?.optInt("page") == page && !s.waiting) {
                HypeUiAudio.click(a); click()
            }
        }
    }
}
