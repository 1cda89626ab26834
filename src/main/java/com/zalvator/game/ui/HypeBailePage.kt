/*
 * Builds and redraws a scrolling screen that lists stages and shows each stage's playback status,
 * DJ assignment, volume and management controls. The constructor builds a fixed header with back
 * and refresh buttons. Each update call rebuilds only the content column below that header. The
 * page holds no game state: every user action goes to the close, refresh, send or select
 * callbacks, and the caller is expected to call update again with new data. Across rebuilds it
 * keeps only the typed passport drafts and the last inputs, which it uses to skip redraws that
 * would change nothing.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

internal class HypeBailePage(
    private val activity: Activity,
    root: FrameLayout,
    private val close: () -> Unit,
    private val refresh: () -> Unit,
    private val send: (Int, Int, String) -> Unit,
    private val select: (Int) -> Unit,
) {
    private val surface = 0xFF121212.toInt()
    private val card = 0xFF222222.toInt()
    val green = 0xFF1ED760.toInt()
    private val text = 0xFFFAFAFA.toInt()
    val muted = 0xFFB3B3B3.toInt()
    /**
     * Passport text typed for each site id. A rebuild recreates the input field, and this map lets
     * the field get back what the user had typed.
     */
    private val drafts = mutableMapOf<Int, String>()
    /**
     * Inputs of the last rendered update. A null value means nothing has been rendered yet, so the
     * first call always builds.
     */
    private var visibleSites: List<HypeBaile.Site>? = null
    private var lastReady = false
    private var lastSelected = 0
    private var lastPending = 0
    /**
     * The viewport fills the screen, so the dark surface colour covers it even when the content is
     * short.
     */
    private val scroll = ScrollView(activity).apply {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        setBackgroundColor(surface)
    }
    private val body = column()
    private val header = column().apply {
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFF254E38.toInt(), 0xFF14271E.toInt(), surface),
        )
        setPadding(dp(16), dp(10), dp(16), dp(18))
    }
    private val content = column().apply {
        setPadding(dp(16), dp(14), dp(16), dp(22))
    }

    /**
     * The header is built once here and update never touches it, so the buttons and titles stay
     * through every content rebuild.
     */
    init {
        header.addView(row().also { actions ->
            actions.addView(action("‹", 0xFF1D3829.toInt(), text, 27f, close).apply {
                contentDescription = "Voltar"
            }, LinearLayout.LayoutParams(dp(46), dp(46)))
            // A zero-width spacer with weight 1 takes up the free space and pushes the refresh
            // button to the right edge.
            actions.addView(
                View(activity),
                LinearLayout.LayoutParams(0, 1, 1f),
            )
            actions.addView(
                action("Atualizar", 0xFF1D3829.toInt(), text, 12f, refresh),
                LinearLayout.LayoutParams(WRAP_CONTENT, dp(46)),
            )
        })
        header.addView(label("Gerenciar DJ", 28f, text, bold = true), margins(12))
        header.addView(label("Paredões do baile", 13f, muted), margins(4))
        body.addView(header)
        body.addView(content)
        scroll.addView(body, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        root.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * Rebuilds every stage card from scratch when any input differs from the last call. Identical
     * inputs, with the site lists compared by list equality, return without touching the views, so
     * the existing fields and sliders stay as they are.
     */
    fun update(ready: Boolean, sites: List<HypeBaile.Site>, selected: Int, pending: Int) {
        if (
            visibleSites == sites &&
            lastReady == ready &&
            lastSelected == selected &&
            lastPending == pending
        ) {
            return
        }
        lastReady = ready
        lastSelected = selected
        lastPending = pending
        visibleSites = sites
        // The scroll offset is read before the views are removed. It is restored in a posted
        // runnable, so the restore runs after the rebuilt content has gone through layout rather
        // than against the old child sizes.
        val position = scroll.scrollY
        content.removeAllViews()
        // An empty list shows a single placeholder tile. While not ready, it holds a spinner and
        // loading text. Once ready, it explains why there are no stages.
        if (sites.isEmpty()) {
            content.addView(tile().apply {
                if (!ready) {
                    addView(
                        ProgressBar(activity).apply {
                            indeterminateTintList = tint(green)
                        },
                        LinearLayout.LayoutParams(dp(26), dp(26)),
                    )
                }
                addView(
                    label(
                        if (ready) "Nenhum palco disponível" else "Carregando palcos…",
                        17f,
                        text,
                        bold = true,
                    ),
                    margins(if (ready) 0 else 10),
                )
                if (ready) {
                    addView(
                        label(
                            "Os palcos aparecem quando você administra a favela ou é nomeado DJ.",
                            13f,
                            muted,
                        ),
                        margins(5),
                    )
                }
            })
        }
        // A 12dp gap is added only above the second and later cards.
        sites.forEachIndexed { index, site ->
            content.addView(stage(site, selected, pending), margins(if (index > 0) 12 else 0))
        }
        scroll.post { scroll.scrollTo(0, position) }
    }

    /**
     * Builds one stage card. Which controls appear depends on the site's dj and manager flags, and
     * busy hides all of them.
     */
    private fun stage(site: HypeBaile.Site, selected: Int, pending: Int): View = tile().apply {
        addView(row().also { top ->
            top.addView(levels(site.playing), LinearLayout.LayoutParams(dp(46), dp(46)))
            top.addView(column().also { names ->
                names.setPadding(dp(11), 0, 0, 0)
                names.addView(label(site.name, 18f, text, bold = true))
                names.addView(
                    label(
                        when {
                            // The order sets precedence: pending beats playing, and playing beats
                            // selected. So a selected site that is playing reads Tocando agora.
                            // The colour is green whenever the site is playing or selected, even
                            // while the text says Conectando.
                            pending == site.id -> "Conectando…"
                            site.playing -> "●  Tocando agora"
                            selected == site.id -> "●  Conectado"
                            else -> "Som parado"
                        },
                        12f,
                        if (site.playing || selected == site.id) green else muted,
                    ),
                    margins(3),
                )
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        })
        addView(
            label(
                when {
                    // A negative passport means no DJ is named. The dj flag on its own still
                    // produces the short Você é o DJ line.
                    site.dj && site.passport >= 0 -> "Você é o DJ · Passaporte ${site.passport}"
                    site.dj -> "Você é o DJ"
                    site.passport >= 0 -> "DJ · Passaporte ${site.passport}"
                    else -> "Nenhum DJ nomeado"
                },
                13f,
                muted,
            ),
            margins(12),
        )
        // While a change is being confirmed, the card stops after the status lines, so no button
        // can send another request for this site.
        if (site.busy) {
            addView(label("Confirmando alteração…", 13f, green), margins(10))
            return@apply
        }
        // If this site is already selected, the button opens the Spotify home page; otherwise it
        // asks the caller to select the site. It is disabled and dimmed whenever any site has a
        // pending connection (pending != 0), not only this one.
        if (site.dj) {
            addView(
                action(
                    if (selected == site.id) "Abrir Spotify" else "Conectar paredão",
                    green,
                    surface,
                ) { if (selected == site.id) HypePhoneSpotify.page("home") else select(site.id) }
                    .apply { isEnabled = pending == 0; if (!isEnabled) alpha = 0.55f },
                margins(14, dp(46)),
            )
        }
        // Managers and DJs both get the volume slider and the end button. The naming section below
        // is for managers only.
        if (site.manager || site.dj) {
            volume(this, site)
            addView(action("Encerrar baile", 0xFF343434.toInt(), text) { send(3, site.id, "") }, margins(7, dp(44)))
        }
        if (site.manager) management(this, site)
    }

    /**
     * Adds a label row with a live percentage, then a 0 to 100 SeekBar that starts at the site's
     * current volume.
     */
    private fun volume(panel: LinearLayout, site: HypeBaile.Site) {
        row().also { row ->
            row.addView(label("Volume do paredão", 13f, text, bold = true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            val percent = label("${site.volume}%", 13f, muted)
            row.addView(percent)
            panel.addView(row, margins(16))
            panel.addView(SeekBar(activity).apply {
                contentDescription = "Volume do paredão de ${site.name}"
                max = 100
                progress = site.volume
                progressTintList = tint(green)
                progressBackgroundTintList = tint(0xFF484848.toInt())
                thumbTintList = tint(text)
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    // Set between touch start and stop, so a drag sends once on release instead of
                    // once per step. Changes made by the user with no drag in progress are sent
                    // right away.
                    private var dragging = false
                    override fun onProgressChanged(
                        seekBar: SeekBar, value: Int, fromUser: Boolean,
                    ) {
                        // The percentage text follows every change, including drag steps that are
                        // not sent.
                        percent.text = "$value%"
                        if (fromUser && !dragging) send(4, site.id, value.toString())
                    }
                    override fun onStartTrackingTouch(seekBar: SeekBar) { dragging = true }
                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        dragging = false
                        send(4, site.id, seekBar.progress.toString())
                    }
                })
            }, margins(0, dp(38)))
        }
    }

    /**
     * Adds the DJ naming section: a divider, a numeric passport field filled from drafts, a name
     * button, and a remove button when a DJ is set.
     */
    private fun management(panel: LinearLayout, site: HypeBaile.Site) {
        panel.addView(View(activity).apply { setBackgroundColor(0xFF393939.toInt()) }, margins(15, dp(1)))
        panel.addView(label("Nomeação de DJ", 14f, text, bold = true), margins(12))
        val input = HypeManagedEditText(activity).apply {
            hint = "Passaporte do DJ"
            inputType = InputType.TYPE_CLASS_NUMBER
            isSingleLine = true
            // Six digits matches the 0..999999 range checked on submit.
            filters = arrayOf(InputFilter.LengthFilter(6))
            textSize = 14f
            setTextColor(this@HypeBailePage.text)
            setHintTextColor(muted)
            background = shape(0xFF303030.toInt(), 10)
            setPadding(dp(12), 0, dp(12), 0)
            // The draft is restored before the watcher is attached, so restoring it does not write
            // back into drafts.
            setText(drafts[site.id].orEmpty())
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    sequence: CharSequence?, start: Int, count: Int, after: Int,
                ) = Unit
                override fun onTextChanged(
                    sequence: CharSequence?, start: Int, before: Int, count: Int,
                ) = Unit
                override fun afterTextChanged(editable: Editable?) {
                    drafts[site.id] = editable?.toString().orEmpty()
                }
            })
        }
        panel.addView(input, margins(8, dp(46)))
        panel.addView(action("Nomear DJ", green, surface) {
            // Empty or non-numeric text gives null, which shows the field error and sends nothing.
            // Leading zeros are dropped: 00123 parses to 123 and is sent as "123".
            val passport = input.text.toString().toIntOrNull()
            if (passport == null || passport !in 0..999999) {
                input.error = "Informe um passaporte válido"
            } else {
                (activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE,
                ) as? InputMethodManager)?.hideSoftInputFromWindow(input.windowToken, 0)
                // The keyboard closes only on valid input. On an error it stays open so the user
                // can correct the number.
                send(1, site.id, passport.toString())
            }
        }, margins(8, dp(44)))
        // The remove button appears only when a DJ passport is set (not negative).
        if (site.passport >= 0) {
            panel.addView(
                action("Remover DJ", 0xFF392729.toInt(), 0xFFFFB7BD.toInt()) {
                send(2, site.id, "")
                },
                margins(8, dp(44)),
            )
        }
    }

    /**
     * The bars view gets a rounded background, dark green when playing and grey otherwise.
     */
    private fun levels(playing: Boolean): LevelsView = LevelsView(playing, this, activity).apply {
        background = shape(if (playing) 0xFF153826.toInt() else 0xFF303030.toInt(), 10)
    }

    private fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private fun row() = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private fun tile() = column().apply {
        background = shape(card, 16)
        setPadding(dp(13), dp(13), dp(13), dp(13))
    }
    private fun label(value: String, size: Float, color: Int, bold: Boolean = false) = TextView(activity).apply {
        this.text = value
        textSize = size
        setTextColor(color)
        if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
    }
    /**
     * Builds a pill-shaped button. Minimum sizes are set to zero, so the caller's layout params
     * alone decide its size. The ripple draws translucent white over the rounded coloured shape.
     */
    private fun action(
        value: String,
        bg: Int,
        fg: Int,
        size: Float = 14f,
        click: () -> Unit,
    ) = Button(activity).apply {
        text = value
        isAllCaps = false
        textSize = size
        setTextColor(fg)
        setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        gravity = Gravity.CENTER
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        setPadding(dp(12), 0, dp(12), 0)
        background = RippleDrawable(
            tint(0x25FFFFFF),
            shape(bg, 32),
            null,
        )
        setOnClickListener { click() }
    }
    private fun shape(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }
    private fun tint(color: Int) = ColorStateList.valueOf(color)
    /**
     * Returns full-width params. The top margin is given in dp, but height must already be in
     * pixels, as in margins(14, dp(46)).
     */
    private fun margins(top: Int = 0, height: Int = WRAP_CONTENT) =
        LinearLayout.LayoutParams(MATCH_PARENT, height).apply { topMargin = dp(top) }
    /**
     * Rounds to the nearest pixel. At density 2.75, dp(16) gives 44 + 0.5, which truncates to 44,
     * and dp(46) gives 126.5 + 0.5 = 127.
     */
    fun dp(value: Int) = (value * activity.resources.displayMetrics.density + 0.5f).toInt()
}
