/*
 * Builds and runs a full-screen pause and settings overlay on top of the game activity, and pushes
 * saved settings to the native game at startup. Opening the menu inflates a layout, stages the
 * current graphics values in a HypeGraphicsDraft, hides the HUD, builds a seven-tab bar and opens
 * the configuration tab. Each tab fills a sidebar plus a content list of rows: bars, toggles,
 * option cyclers and action buttons. Every row reads and writes through getSetting and setSetting,
 * which route by numeric id range to the native bridge, ExtraSettingsBridge, shader or
 * world-option stores and the "hype_game_cfg" preferences. Ids held by the draft are only staged
 * until the footer's Apply. All menu state lives in object fields that dismiss() clears, so each
 * opening starts fresh.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.zalvator.game.R
import com.rockstargames.oswrapper.GameThread
import com.rockstargames.oswrapper.GameView
import java.io.File
import java.util.WeakHashMap

/** Menu de configurações do jogo — plugado nas settings reais do game. */
object HypePauseMenu {

    /**
     * Ids below CLIENT are native game settings: they are sent to
     * BigMapBridge.nativeSetGameSetting and persisted as "ms_<id>", so ID_SHADOWS is stored as
     * "ms_5".
     */
    private const val ID_VISUAL = 0;  private const val ID_RESOLUTION = 1; private const val ID_DRAW_DISTANCE = 2
    private const val ID_TOUCH_DIR = 3
    private const val ID_SHADOWS = 5
    private const val ID_AIM_MODE = 6; private const val ID_CAR_REFLECTIONS = 7
    private const val ID_BRIGHTNESS = 16
    private const val ID_CAMERA_HEIGHT = 10; private const val ID_INVERT_VIEW = 15; private const val ID_BIKE_ANALOG = 18
    private const val ID_ANALOG_SENS = 23
    private const val ID_AUTO_CLIMB = 35
    /**
     * Offset for client settings: an id from 1000 up to 1999 addresses client index id - 1000,
     * stored as "client_<index>". For example, 1020 is client_20.
     */
    private const val CLIENT = 1000
    /**
     * Offset for voice settings: 2000 + i addresses voice_i. The range checks in getSavedSetting
     * and setSavedSetting test 3000 before VOICE and VOICE before CLIENT, so every id lands in
     * exactly one store.
     */
    private const val VOICE = 2000
    // Padrões e máximos das settings de voz (voice_0..voice_5).
    private val voiceDefaults = intArrayOf(1, 50, 1, 50, 1, 0)
    /**
     * Upper clamp for each voice index; it must have the same length as voiceDefaults, because
     * both are indexed by the same i.
     */
    private val voiceMax = intArrayOf(1, 100, 1, 100, 1, 1)
    /**
     * The indices of clientDefaults decide which client ids are valid: setSavedSetting ignores
     * indices outside it. Every index here must also exist in clientMax, because reads and writes
     * clamp with clientMax[i].
     */
    private val clientDefaults = HypeGraphicsProfiles.defaultClientValues()
    /**
     * Client indices whose current values are copied into the draft when the menu opens, so edits
     * to them are staged instead of written immediately.
     */
    private val graphicsClientIds = HypeGraphicsProfiles.clientIds()
    // Valor máximo de cada setting client_N.
    private val clientMax = intArrayOf(
        1, 1, 1, 2, 1, 200, 200, 100, 100, 3, 100, 4, 3, 0, 0, 100,
        100, 3, 3, 3, 100, 2, 1, 1, 1, 300, 1, 3000,
        1, 1, 3, 3000, 1, 1, 2, 1, 2, 1, 1, 1, 1,
        1, 1, 3, 2, 1, 1, 1, 3, 1, 1, 3, 100, 100,
        100, 100, 1, 1, 1, 1, 1, 100, 100, 100, 1
    )

    /** Escala do painel a partir da altura da tela. */
    private const val PANEL_GROWTH = 1.08f
    /**
     * Fraction of the screen width given to the panel. On every tab except the map, the content
     * column gets two thirds of it and the sidebar one third.
     */
    private const val PANEL_WIDTH = 0.702f
    /**
     * Layout unit proportional to screen height: heightPixels / 600 * 1.08. On a 1080 px tall
     * screen, u is 1.8 * 1.08 = 1.944, so a 25-unit tab is 48 px high.
     */
    private fun unit(a: Activity): Float = a.resources.displayMetrics.heightPixels / 600f * PANEL_GROWTH

    /**
     * Sizes the content scroll and the sidebar after the content has been rebuilt. selectTab and
     * buildSidebar both end here, so every rebuild passes through it. It does nothing unless the
     * menu is open, with act and rootView set.
     */
    private fun fitPanel() {
        val a = act ?: return
        val v = rootView ?: return
        val u = unit(a)
        // Text is rescaled before any measuring, so the heights computed below already reflect the
        // final font sizes.
        sizeText(u, a, v)   // aplica escala de fonte por sp → texto cresce sem cortar

        val container = v.findViewById<LinearLayout>(R.id.contentContainer)!!
        val contentScroll = v.findViewById<ScrollView>(R.id.pauseContentScroll)!!
        // The map tab has no sidebar and uses the full panel width; the other tabs use two thirds
        // of it, matching the sidebar width of panelW / 3 below.
        val contentW = if (activeTabIndex == 0) (a.resources.displayMetrics.widthPixels * PANEL_WIDTH).toInt()
            else (a.resources.displayMetrics.widthPixels * PANEL_WIDTH * 2 / 3).toInt()
        // Measuring with an unspecified height gives the natural height of the content list, which
        // the non-map branch uses to avoid empty space.
        container.measure(
            View.MeasureSpec.makeMeasureSpec(contentW, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val panelW = (a.resources.displayMetrics.widthPixels * PANEL_WIDTH).toInt()
        // This 11% margin is the same top margin that show and selectTab put on the panel, and the
        // bottom gap keeps 3% of the height free. Together with the header they bound the body
        // height.
        val margin = (a.resources.displayMetrics.heightPixels * 0.11f).toInt()
        val bottomGap = (a.resources.displayMetrics.heightPixels * 0.03f).toInt()
        val headerHeight = measuredHeight(v.findViewById<View>(R.id.pauseTitle), panelW) +
            measuredHeight(v.findViewById<View>(R.id.tabBar), panelW)
        // Body height left under the title and the tab bar. For example, on a 1080 px screen with
        // a 100 px header: 1080 - 118 - 32 - 100 = 830. The lower bound of 1 keeps later bounds
        // valid on tiny screens.
        val maxPanelH = (a.resources.displayMetrics.heightPixels - margin - bottomGap - headerHeight).coerceAtLeast(1)
        val hintH = measuredHeight(v.findViewById<View>(R.id.pauseScrollHint), contentW)
        val footerH = measuredHeight(graphicsFooter, contentW)
        // Altura máxima do conteúdo: mapa até 76%; com o rodapé de gráficos
        // visível, 53%; demais abas, 61% (vezes PANEL_GROWTH).
        val basePct = if (activeTabIndex == 0) 0.76f
            else if (graphicsFooter?.visibility == View.VISIBLE) 0.53f else 0.61f
        // Nunca passa do corpo disponível abaixo do cabeçalho.
        val limitH = ((a.resources.displayMetrics.heightPixels * basePct * PANEL_GROWTH).toInt())
            .coerceAtMost((maxPanelH - hintH - footerH).coerceAtLeast(1))
        // Worked case for a non-map tab without the footer: 1080 * 0.61 * 1.08 gives 711, then it
        // is capped by 830 minus the scroll hint and footer heights. The smaller of the two
        // becomes the content height limit.
        val targetH = limitH

        // On the map tab, the FrameLayout built by buildMapTab and its scroll view are both forced
        // to the full limit. This replaces the initial 76% height set when the map was added.
        if (activeTabIndex == 0 && container.childCount > 0) {
            val surface = container.getChildAt(0)
            surface.layoutParams = surface.layoutParams.apply { height = targetH }
            contentScroll.layoutParams = contentScroll.layoutParams.apply { height = targetH }
        } else { // resto = tamanho exato do conteúdo (sem espaço vazio); mapa cresce o máximo.
            // On other tabs, a short list gets exactly its measured height and a long list is
            // capped at the limit and scrolls.
            contentScroll.layoutParams = contentScroll.layoutParams.apply {
                height = container.measuredHeight.coerceAtMost(targetH) }
        }

        val sidebarScroll = v.findViewById<ScrollView>(R.id.pauseSidebarScroll)!!
        // The sidebar is GONE on the map tab, so its sizing is skipped there.
        if (sidebarScroll.visibility != View.GONE) {
            val sidebar = v.findViewById<LinearLayout>(R.id.sidebarContainer)
            // The same one-third width as the content split above, so the natural height is
            // measured at the width the sidebar really gets.
            val sidebarWidth = (panelW / 3).coerceAtLeast(1)
            val naturalHeight = measuredHeight(sidebar, sidebarWidth)
            // A barra lateral usa a altura natural, limitada ao corpo disponível;
            // o excesso rola.
            sidebarScroll.layoutParams = sidebarScroll.layoutParams.apply {
                // For example, eight 25-unit items fit easily, but on a short screen the height is
                // capped at maxPanelH and the rest scrolls.
                height = naturalHeight.coerceAtMost(maxPanelH)
            }
        }
        // Each rebuild starts scrolled to the top. refreshVideoDependencies restores its previous
        // offset by posting a scroll that runs after this reset.
        contentScroll.scrollTo(0, 0)
    }

    /** Escala todo TextView do menu pelo original*u, usando o tamanho SEM escala
     *  do sistema (evita dupla escala sp onde a fonte cortava). */
    private val originalTextSizes = WeakHashMap<TextView, Float>()
    /**
     * Walks the view tree and sets every TextView to base * u in pixels. The first visit caches
     * base as textSize / scaledDensity. Because later calls reuse the cached base, repeated calls
     * never compound. Example: a 10 sp label at scaledDensity 3 is cached as 10 and becomes 19.44
     * px at u = 1.944. The WeakHashMap lets views discarded by rebuilds be collected.
     */
    private fun sizeText(u: Float, a: Activity, v: View) {
        if (v is TextView) {
            val base = originalTextSizes.getOrPut(v) { v.textSize / a.resources.displayMetrics.scaledDensity }
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, base * u)
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) sizeText(u, a, v.getChildAt(i))
    }

    /**
     * Measures a single view at an exact width and returns its height plus its vertical margins. A
     * null or GONE view counts as 0. A negative layout height (WRAP_CONTENT or MATCH_PARENT) is
     * measured as unspecified; a fixed height is measured exactly.
     */
    private fun measuredHeight(view: View?, width: Int): Int {
        if (view == null || view.visibility == View.GONE) return 0
        val height = view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width.coerceAtLeast(1), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(
                height.coerceAtLeast(0),
                if (height < 0) View.MeasureSpec.UNSPECIFIED else View.MeasureSpec.EXACTLY
            )
        )
        val margins = view.layoutParams as? ViewGroup.MarginLayoutParams
        return view.measuredHeight + (margins?.topMargin ?: 0) + (margins?.bottomMargin ?: 0)
    }

    // --- Paleta: branco sobre fundo escuro + acento ---
    private const val BLACK_BG     = 0xEE11151B.toInt()
    private const val PANEL_BG     = 0xDD14181F.toInt()   // área de conteúdo (levemente menos opaca)
    private const val ACTIVE_BG    = 0xFFF3F3F3.toInt()
    private const val ACTIVE_TEXT  = 0xFF15171B.toInt()
    private const val ACCENT       = 0xFFED536E.toInt()   // cor de destaque
    private const val ACCENT_ALPHA = 0x40ED536E           // trilho das barras
    private const val TEXT_WHITE   = 0xFFF0F0F0.toInt()
    private const val TEXT_DIM     = 0xFFAAAAAA.toInt()

    /**
     * Activity of the open menu; it is null after dismiss. Settings helpers fall back to
     * appActivity, so getSetting and setSetting still work when the menu is closed.
     */
    private var act: Activity? = null
    private var rootView: View? = null
    /**
     * Index of the shown tab, or -1 when none is shown. Index 0 (map) and 4 (configuration) change
     * layout, the footer and scroll-hint visibility.
     */
    private var activeTabIndex = -1
    private val tabViews = mutableListOf<TextView>()
    /**
     * Which sidebar entry's builder runs. selectTab resets it to 0, so each tab opens on its first
     * section.
     */
    private var activeSidebarIndex = 0
    private var mapView: HypeMapView? = null
    // Linha selecionada pelo usuário: fundo claro, texto preto.
    private var selectedRow: LinearLayout? = null
    /**
     * Label text of the highlighted row. contentContainer drops the row reference on every rebuild
     * but keeps this label, and bindRowAction reselects a new row with the same label, so the
     * highlight survives rebuilds.
     */
    private var selectedRowLabel: String? = null
    /**
     * Colors that paintRowText replaced with black, restored when the row loses selection. Weak
     * keys let rows dropped by rebuilds disappear.
     */
    private val rowTextColors = WeakHashMap<TextView, Int>()
    private val pauseFont: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    private val boldFont: Typeface = Typeface.create("sans-serif", Typeface.BOLD)
    /**
     * Staged values for graphics ids while the menu is open. It is created in show and set to null
     * in dismiss, so unapplied staged changes are lost when the menu closes. getSetting and
     * setSetting consult it before the saved stores.
     */
    private var graphicsDraft: HypeGraphicsDraft? = null
    /**
     * Footer views shared by createGraphicsFooter and updateGraphicsFooter; all of them are
     * cleared in dismiss.
     */
    private var graphicsFooter: LinearLayout? = null
    private var graphicsStatus: TextView? = null
    private var graphicsApply: TextView? = null
    private var graphicsDiscard: TextView? = null

    /**
     * Set once by init. Until then open, openConfiguration, close and toggle do nothing.
     */
    private var appActivity: Activity? = null

    @JvmStatic fun init(activity: Activity) { appActivity = activity }

    /**
     * All public entry points post to the UI thread. Because show dismisses an already open menu,
     * open also behaves as a toggle.
     */
    @JvmStatic fun open() { val a = appActivity ?: return; a.runOnUiThread { show(a) } }
    /**
     * When the menu was already open, show dismisses it and clears act, so the following
     * selectTab(4) returns early and the menu stays closed.
     */
    @JvmStatic fun openConfiguration() { val a = appActivity ?: return; a.runOnUiThread { show(a); selectTab(4) } }
    @JvmStatic fun close() { appActivity?.runOnUiThread { dismiss() } }
    /**
     * True exactly while the inflated root is attached. dismiss removes it from its parent and
     * clears rootView.
     */
    @JvmStatic val isShowing: Boolean get() = rootView?.parent != null
    @JvmStatic fun toggle() { if (isShowing) close() else open() }

    /** Grava os padrões pessoais e o perfil gráfico inicial e roda as migrações salvas. */
    private fun ensureResolutionDefault(ctx: Context) {
        // Seeds defaults and runs migrations. Every step is guarded by a boolean flag or a
        // contains check, so the three startup entry points can all call it and each write still
        // happens only once.
        val prefs = ctx.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
        // On a device whose graphics profile was already written, only a few client and voice
        // values are seeded; otherwise a set of native "ms_" values is seeded. In both cases, keys
        // the user already has are left untouched.
        if (!prefs.getBoolean("personal_defaults_255", false)) {
            val values = if (prefs.getBoolean("graphics_profile_175", false)) {
                arrayOf("client_4" to 0, "client_10" to 100, "voice_1" to 100, "voice_3" to 75, "voice_4" to 0)
            } else arrayOf(
                "ms_3" to 0, "ms_15" to 0, "ms_18" to 0, "ms_23" to 22, "ms_35" to 1,
                "ms_10" to 0, "ms_21" to 0, "ms_33" to 1, "ms_11" to 100, "ms_12" to 69, "ms_13" to 0, "ms_14" to 11)
            prefs.edit().apply {
                // Only absent keys are written, and the flag is committed synchronously in the
                // same edit, so a second call skips this block.
                arrayOf(*values).forEach { (key, value) -> if (!prefs.contains(key)) putInt(key, value) }
                putBoolean("personal_defaults_255", true).commit()
            }
        }
        // First-time graphics profile: profile 0 is written with ids mapped to key names, so 1020
        // becomes "client_20" and 5 becomes "ms_5". Unlike the block above, these puts overwrite
        // existing values. "ms_16" is only set when missing, and the FPS limit is zeroed in the
        // separate "hype_config" file.
        if (!prefs.getBoolean("graphics_profile_175", false)) {
            prefs.edit().apply {
                HypeGraphicsProfiles.settings(0).forEach { (key, value) ->
                    val name = if (key >= CLIENT) "client_${key - CLIENT}" else "ms_$key"
                    putInt(name, value) }
                if (!prefs.contains("ms_16")) putInt("ms_16", 54)
                putInt("max_fps", 0); putBoolean("graphics_profile_171", true)
                putBoolean("graphics_profile_175", true); commit()
            }
            ctx.getSharedPreferences("hype_config", Context.MODE_PRIVATE).edit().putInt("FPS_LIMIT", 0).apply()
        }
        // Migrações das versões anteriores do perfil gráfico.
        HypeGraphicsProfiles.migrateStreamingBalance(prefs)
        // Migrations run on every call and take the same preferences object. Only when
        // migrateBalanced255 returns true is the FPS limit in "hype_config" set to 90.
        HypeGraphicsProfiles.migrateBase194(prefs)
        HypeGraphicsProfiles.migrateReflections207(prefs)
        if (HypeGraphicsProfiles.migrateBalanced255(prefs)) {
            ctx.getSharedPreferences("hype_config", Context.MODE_PRIVATE).edit().putInt("FPS_LIMIT", 90).apply()
        }
        // Resolution is seeded last and only when absent, so earlier profile writes that set
        // "ms_1" take precedence.
        if (!prefs.contains("ms_1")) {
            prefs.edit().putInt("ms_1", HypeGraphicsProfiles.defaultResolution()).commit()
        }
    }

    /** Aplica a resolução salva e a escala de renderização. */
    @JvmStatic fun applyPreviewResolution(ctx: Context) {
        // Defaults are ensured first so "ms_1" normally exists. The value is clamped to 0..100
        // before it reaches the native setting with id 1.
        ensureResolutionDefault(ctx)
        val prefs = ctx.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
        val value = prefs.getInt("ms_1", HypeGraphicsProfiles.defaultResolution()).coerceIn(0, 100)
        BigMapBridge.nativeSetGameSetting(1, value)
        // Render scale comes from client_20, with 100 when it is unset.
        GameView.setRenderScale(ctx, prefs.getInt("client_20", 100))
    }

    /** Aplica as configurações de início do jogo. */
    @JvmStatic fun applyStartupModelSettings(ctx: Context) {
        // World options are applied right after the defaults are seeded.
        ensureResolutionDefault(ctx); HypeWorldOptions.applyStartup(ctx)
        val prefs = ctx.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
        // client_13 and client_14 are deleted and zeroed on every start. setSavedSetting also
        // always stores 0 for them and removes their keys, so these two indices never keep a
        // nonzero value.
        prefs.edit().remove("client_13").remove("client_14").commit()
        for (id in 13..14) ExtraSettingsBridge.setClient(id, 0)
        // True color is on when client_45 is nonzero.
        GameThread.setTrueColor(prefs.getInt("client_45", 0) != 0)
        HypeAdvancedShaders.applyBoot(ctx)
    }

    /** Aplica todas as preferências persistidas no boot. */
    @JvmStatic fun applyAllPreferences(activity: Activity) {
        // Game settings are replayed first. Each widget and HUD subsystem then loads in its own
        // try, so one failure does not stop the others.
        applySavedSettings(activity)
        try { HypeWidgetPos.load(activity); HypeWidgetPos.applyToNative() } catch (_: Throwable) {}
        try { HypeWidgetScale.load(activity); HypeWidgetScale.applyToNative() } catch (_: Throwable) {}
        try { HypeHudPositions.load(activity); HypeStatusHud.applyPositions() } catch (_: Throwable) {}
        try { HypeFrameRate.apply(activity) } catch (_: Throwable) {}
    }

    /**
     * Replays everything persisted: native "ms_" values, render scale, every client index, local
     * speaker volume, the radar flag and the voice settings. One outer try wraps the replay, so an
     * exception partway through silently skips the remaining steps.
     */
    @JvmStatic
    fun applySavedSettings(ctx: Context) {
        HypeAdvancedShaders.bootFinished(ctx); ensureResolutionDefault(ctx)
        HypeHidKeyboard.reload(ctx); HypeKeyBindings.applySaved(ctx); HypeCrosshair.applySaved(ctx)
        try {
            // Every Int key starting with "ms_" is replayed with the id parsed after the prefix;
            // for example, "ms_16" goes to native id 16. A non-numeric suffix throws inside the
            // inner try and only that key is skipped.
            val p = ctx.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
            // 1) settings do NATIVO via bridge
            p.all.forEach { (k, v) ->
                if (k.startsWith("ms_") && v is Int) try { BigMapBridge.nativeSetGameSetting(k.substring(3).toInt(), v) } catch (_: Throwable) {}
            }
            // Each client index is then sent clamped to 0..clientMax[i], using clientDefaults[i]
            // when no key is stored.
            GameView.setRenderScale(ctx, p.getInt("client_20", 100))
            // 2) settings CLIENT aplicadas via bridge.
            for (i in clientDefaults.indices) ExtraSettingsBridge.setClient(i, p.getInt("client_$i", clientDefaults[i]).coerceIn(0, clientMax[i]))
            // 2b) volume local da JBL e rotação do radar.
            HypePhoneYt.setLocalSpeakerVolume(p.getInt("client_15", 100))
            // Radar rotation defaults to true, matching the getter used by the Radar section
            // toggle.
            HypeRadarV.rotating = p.getBoolean("radar_rotating", true)
            // 3) settings VOICE.
            for (i in voiceDefaults.indices) ExtraSettingsBridge.setVoice(i, p.getInt("voice_$i", voiceDefaults[i]).coerceIn(0, voiceMax[i]))
            // Aim mode is sent as 1 on every call and the stored "ms_6" is overwritten to match,
            // whatever value it held before.
            BigMapBridge.nativeSetGameSetting(ID_AIM_MODE, 1); p.edit().putInt("ms_$ID_AIM_MODE", 1).apply()
        } catch (_: Throwable) {}
    }

    // -----------------------------------------------------------------
    private fun show(activity: Activity) {
        // PC controls are stopped before anything else. If the menu is already attached, this call
        // closes it instead of opening.
        HypePcControls.stop()
        if (isShowing) { dismiss(); return }
        act = activity
        // The draft is seeded from saved values, not from any previous draft: the native graphics
        // ids, the profile's client ids, client 9, key -1 for the frame rate, and world options
        // 4000 and 4001. Only ids present here are staged by setSetting; all others are written
        // immediately.
        graphicsDraft = HypeGraphicsDraft(buildMap {
            intArrayOf(ID_VISUAL, ID_RESOLUTION, ID_DRAW_DISTANCE, ID_SHADOWS, ID_CAR_REFLECTIONS, ID_BRIGHTNESS)
                .forEach { put(it, getSavedSetting(it)) }
            graphicsClientIds.forEach { put(CLIENT + it, getSavedSetting(CLIENT + it)) }
            put(CLIENT + 9, getSavedSetting(CLIENT + 9))
            put(-1, HypeFrameRate.get(activity))
            put(4000, HypeWorldOptions.saved(activity, 4000))
            put(4001, HypeWorldOptions.saved(activity, 4001)) })
        val inflater = LayoutInflater.from(activity)
        // Inflated without a parent and then added over the activity content at full size, so it
        // covers the game view.
        val v = inflater.inflate(R.layout.hype_pause_menu, null); rootView = v
        activity.addContentView(v, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        if (v is FrameLayout) HypeRadialBackdrop.keepBehind(activity, v, 0x44000000)

        // A clickable root consumes touches that no child handles, so taps on the transparent area
        // do not reach the game below.
        v.isClickable = true; v.isFocusable = true
        v.setBackgroundColor(Color.TRANSPARENT)

        // Painel centralizado no topo, com 70,2% da largura da tela.
        val pv = v.findViewById<View>(R.id.pausePanel)!!
        // The panel gets 70.2% of the width and an 11% top margin. selectTab sets the same values
        // again and fitPanel assumes them.
        pv.layoutParams = FrameLayout.LayoutParams((activity.resources.displayMetrics.widthPixels * PANEL_WIDTH).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = (activity.resources.displayMetrics.heightPixels * 0.11f).toInt()
        }

        // Indicador de rolagem: toque na metade de cima sobe, na de baixo desce meia tela.
        v.findViewById<View>(R.id.pauseScrollHint)!!.setOnTouchListener { hint, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // On release, a tap in the upper half of the hint scrolls up by half the scroll
                // height and a tap in the lower half scrolls down. For example, a 600 px scroll
                // tapped near the hint's top moves by -300. The listener returns true for every
                // event and calls performClick for accessibility.
                rootView?.findViewById<ScrollView>(R.id.pauseContentScroll)?.let { scroll ->
                    scroll.smoothScrollBy(0, scroll.height / 2 * if (event.y < hint.height / 2) -1 else 1)
                }
                hint.performClick()
            }
            true
        }

        v.findViewById<TextView>(R.id.pauseTitle)?.typeface = boldFont

        // Avisa o nativo que o menu está aberto.
        try {
            // The native side is told the menu is open; dismiss sends false.
            BigMapBridge.nativeSetRadialOpen(true)
        } catch (_: Throwable) {}
        // Esconde o HUD do jogo enquanto o menu está aberto; dismiss() mostra de novo.
        try {
            // These HUD parts are hidden here and shown again in dismiss. One try covers the whole
            // group, so a failure hides only the parts before it.
            HypeHudButtons.hide()
            HypeStatusHud.hide()
            HypeTopHud.hide()
            HypeRadarV.hide()
            com.zalvator.game.ui.HypeSeatbeltHud.setHidden(true)
            com.zalvator.game.ui.HypeLockButton.setForceHidden(true)
        } catch (_: Throwable) {}

        // The footer must exist before the first selectTab, because updateGraphicsFooter and
        // fitPanel read graphicsFooter. It is appended to pauseContentPanel below the content.
        createGraphicsFooter(activity)
        buildTabBar(activity); selectTab(4)
    }

    private fun dismiss() {
        // Restores the native flag and the HUD, detaches the root, then clears every field. After
        // this isShowing is false, and the next show rebuilds everything from saved values.
        val v = rootView ?: return
        try {
            BigMapBridge.nativeSetRadialOpen(false)
            HypeHudButtons.show()
            HypeStatusHud.show()
            HypeTopHud.show()
            HypeRadarV.show()
            com.zalvator.game.ui.HypeSeatbeltHud.setHidden(false)
            com.zalvator.game.ui.HypeLockButton.setForceHidden(false)
        } catch (_: Throwable) {}
        (v.parent as? ViewGroup)?.removeView(v)
        graphicsDraft = null
        graphicsFooter = null; graphicsStatus = null; graphicsApply = null; graphicsDiscard = null; rootView = null; act = null; activeTabIndex = -1
        tabViews.clear(); mapView = null
        selectedRow = null; selectedRowLabel = null; rowTextColors.clear()
    }

    private fun font(): Typeface = pauseFont

    /**
     * Builds seven equal-weight tabs whose positions match the indices handled in selectTab, with
     * a 3-unit gap after each tab except the last.
     */
    private fun buildTabBar(a: Activity) {
        val v = rootView ?: return
        val tabBar = v.findViewById<LinearLayout>(R.id.tabBar) ?: return
        tabBar.removeAllViews(); tabViews.clear()
        val u = unit(a)
        val tabs = arrayOf("MAPA", "CONTROLES", "JOGO", "ÁUDIO", "CONFIGURAÇÕES", "MIRA", "SAIR")
        tabs.forEachIndexed { i, t ->
            val tv = TextView(a).apply {
                text = HypeLot2PauseText.label(a, t); setTextColor(TEXT_WHITE)
                textSize = 10f; typeface = boldFont; letterSpacing = 0.04f
                gravity = Gravity.CENTER; isSingleLine = true; setPadding(0,0,0,0)
                setBackgroundColor(BLACK_BG)
                val barH = (25 * u).toInt()
                layoutParams = LinearLayout.LayoutParams(0, barH, 1f).apply {
                    if (i < tabs.lastIndex) marginEnd = (3 * u).toInt()
                }
                setOnClickListener { selectTab(i) }
            }
            tabViews.add(tv); tabBar.addView(tv)
        }
    }

    /** Sai da aba do mapa quando o mapa fica bloqueado. */
    fun custodyChanged() {
        // Public hook: if the map becomes blocked while its tab is shown, the menu switches to the
        // configuration tab.
        if (activeTabIndex == 0 && HypeCustody320.isMapBlocked()) selectTab(4)
    }

    private fun selectTab(index: Int) {
        // Selecting the map while it is blocked is refused with no state change.
        if (index == 0 && HypeCustody320.isMapBlocked()) return
        val a = act ?: return
        // Changing tab resets the sidebar to its first entry and drops any row highlight.
        activeTabIndex = index; activeSidebarIndex = 0
        selectedRowLabel = null; selectedRow = null; rowTextColors.clear()
        rootView?.findViewById<View>(R.id.pausePanel)?.let { pv ->
            pv.layoutParams = FrameLayout.LayoutParams((a.resources.displayMetrics.widthPixels * PANEL_WIDTH).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = (a.resources.displayMetrics.heightPixels * 0.11f).toInt()
            }
        }
        // A aba do mapa não usa a barra lateral.
        rootView?.findViewById<View>(R.id.pauseSidebarScroll)?.visibility =
            if (activeTabIndex == 0) View.GONE else View.VISIBLE

        // Here u is the display density, not unit(), so the accent strip is 3 dp. For example, at
        // density 3 it is 9 px.
        val u = a.resources.displayMetrics.density
        val activeBgHeight = (3 * u).toInt()
        tabViews.forEachIndexed { i, tv ->
            if (i == activeTabIndex) {
                // Aba ativa: fundo claro com filete de destaque no topo.
                val bgR = GradientDrawable().apply { setColor(ACTIVE_BG) }
                val bdR = GradientDrawable().apply { setColor(ACCENT) }
                // Layer 0 is the light background, inset from the top by the strip height. Layer 1
                // is the accent, limited to that height, so the accent shows only as a strip along
                // the top edge.
                val ld = LayerDrawable(arrayOf<Drawable>(bgR, bdR))
                ld.setLayerInset(0, 0, activeBgHeight, 0, 0)
                ld.setLayerInset(1, 0, 0, 0, 0)
                ld.setLayerHeight(1, activeBgHeight)
                tv.background = ld
                tv.setTextColor(ACTIVE_TEXT)
            } else {
                tv.setBackgroundColor(BLACK_BG)
                tv.setTextColor(TEXT_WHITE)
            }
        }

        // Fundo do conteúdo transparente no mapa, escuro nas demais abas.
        rootView?.findViewById<View>(R.id.pauseContentPanel)?.setBackgroundColor(
            if (activeTabIndex==0) Color.TRANSPARENT else PANEL_BG)
        // Indicador de rolagem só fora do mapa.
        rootView?.findViewById<View>(R.id.pauseScrollHint)?.visibility =
            if (activeTabIndex != 0) View.VISIBLE else View.GONE
        // Footer visibility depends on activeTabIndex, so it is updated before the tab content is
        // built and measured.
        updateGraphicsFooter()

        // Tabs 5 and 6 dismiss the menu, and tab 5 also opens the crosshair editor. fitPanel then
        // returns at once because act and rootView are null.
        when (index) {
            0 -> buildMapTab(a)
            1 -> buildControlsTab(a)
            2 -> buildGameTab(a)
            3 -> buildAudioTab(a)
            4 -> buildConfigTab(a)
            5 -> { dismiss(); HypeCrosshair.show(a) }
            6 -> dismiss()
        }
        fitPanel()
    }

    // ═══════════════════ MAPA ═══════════════════
    // Mapa interativo com uma dica de uso no canto inferior.
    private fun buildMapTab(a: Activity) {
        // The sidebar is emptied and content is cleared by contentContainer. The map is added at
        // 76% of the screen height, and fitPanel later overrides that with the computed limit.
        clearSidebar()
        val c = contentContainer() ?: return
        val u = a.resources.displayMetrics.density
        val mapH = (a.resources.displayMetrics.heightPixels * 0.76f).toInt()
        val container = FrameLayout(a)
        val mv = HypeMapView(a); mapView = mv
        container.addView(mv, FrameLayout.LayoutParams(-1,-1))
        val hint = TextView(a).apply {
            text = HypeLot2PauseText.label(
                act,
                "Arraste para mover • toque para marcar destino"
            )
            setTextColor(0x9EFFFFFF.toInt()); textSize=9f; typeface=font()
        }
        container.addView(hint, FrameLayout.LayoutParams(-2,-2, Gravity.BOTTOM or Gravity.START).apply{setMargins((8*u).toInt(),0,0,(6*u).toInt())})
        c.addView(container, LinearLayout.LayoutParams(-1, mapH))
        // Centering runs after the view is added to the hierarchy.
        mv.centerOnPlayer()
    }

    // ═══════════════════ CONTROLES ═══════════════════
    private fun buildControlsTab(a: Activity) {
        // Labels and builder lambdas are paired by position. buildSidebar runs only the builder at
        // activeSidebarIndex.
        buildSidebar(a, listOf("Toque","Teclado e mouse","Mira","Indicadores do HUD"), listOf({ buildTouchControls(a) }, { buildPcControls(a) }, { buildCrosshair(a) }, { buildHudVisibility(a) }))
    }
    // ═══════════════════ MIRA ═══════════════════
    private fun buildCrosshair(a: Activity) {
        val c = contentContainer() ?: return
        // The menu closes before the crosshair editor opens.
        addActionButton(a, c, "Personalizar mira") {
            close(); HypeCrosshair.show(a)
        }
    }

    private fun buildPcControls(a: Activity) {
        val c = contentContainer() ?: return
        addCustomToggle(a, c, "Teclado físico (PC)", { HypeHidKeyboard.isEnabled(a) }, { HypeHidKeyboard.setEnabled(a, it) }, "Ativado", "Desativado")
        addCustomToggle(a, c, "Capturar mouse automaticamente", { HypePcControls.autoEnabled(a) }, { HypePcControls.setAutoEnabled(a, it) }, "Ativado", "Desativado")
        addActionButton(a, c, "Teclas e mouse") { close(); HypeKeyBindings.show(a) }
    }
    private fun buildHudVisibility(a: Activity) {
        val c = contentContainer() ?: return
        // Labels are matched to HypeHudVisibility.KEYS by index, so both must keep the same order
        // and length. init runs first, so the getters read loaded state.
        HypeHudVisibility.init(a); val labels = listOf("Vida","Colete","Fome","Sede","Oxigênio","Localização","Diamantes","Dinheiro","Velocímetro","Velocidade","Barra do velocímetro","Marcha","Combustível","Motor","Cadeado","Cinto no velocímetro")
        HypeHudVisibility.KEYS.forEachIndexed { i, key -> addCustomToggle(a,c,labels[i],{HypeHudVisibility.enabled(key)},{HypeHudVisibility.set(key,it)},"Mostrar","Ocultar") }
    }
    private fun buildTouchControls(a: Activity) {
        val c = contentContainer() ?: return
        // dismiss is called directly because this runs on the UI thread already; close would post
        // it.
        addActionButton(a, c, "Editar controles") { dismiss(); try { HypeHudEditor.show(a) } catch (_: Throwable) {} }
        addOption(a,c,"Modo de direção",ID_TOUCH_DIR,arrayOf("Analógico","Botões","Deslizar"))
        addToggle(a,c,"Inverter Visualização",ID_INVERT_VIEW)
        addToggle(a,c,"Direção analógica da bicicleta",ID_BIKE_ANALOG)
        addBar(a,c,"Sensibilidade do controle analógico",ID_ANALOG_SENS)
        addToggle(a,c,"Subida automática",ID_AUTO_CLIMB)
        // Ids 1058 and 1004 are client indices 58 and 4. If 58 is not in graphicsClientIds,
        // toggling it writes immediately.
        addToggle(a,c,"Segurar arma erguida dentro do carro",1058)
        addOption(a,c,"Modo de mira",1004,arrayOf("Alternar ao tocar","Pressionada"))
        addCustomToggle(a,c,"Teclado",{HypeKeyboardPreference.usesAndroid(a)},{HypeKeyboardPreference.setAndroid(a,it)},"Android / Google","Hype")
        // The keyboard preference is set to Android and the system picker is shown. This section
        // is then rebuilt so the toggle above shows the new state, and fitPanel is called because
        // the rebuild bypasses buildSidebar.
        addActionButton(a,c,"Escolher teclado do Android") {
            HypeKeyboardPreference.setAndroid(a,true)
            (a.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
            buildTouchControls(a); fitPanel()
        }
        // Each default is written through setSetting, so ids held in the draft are staged and
        // others are saved at once. The whole tab is then rebuilt to show the values.
        addRestoreDefaults(a,c) {setSetting(ID_TOUCH_DIR,0);setSetting(ID_INVERT_VIEW,0);setSetting(ID_BIKE_ANALOG,0);setSetting(ID_ANALOG_SENS,22);setSetting(ID_AUTO_CLIMB,1);setSetting(ID_AIM_MODE,1);setSetting(1004,1);buildControlsTab(a)}
    }

    // ═══════════════════ JOGO ═══════════════════
    private fun buildGameTab(a: Activity) {
        buildSidebar(a, listOf(
            "Visual", "Câmera", "Radar"
        ), listOf(
            {
                // If the content container is missing, the lambda returns and the section stays
                // empty.
                val c = contentContainer() ?: return@listOf
                addCustomToggle(a, c, "Notificações de organizações",
                    { a.getSharedPreferences("hype_game_cfg", 0)
                        .getBoolean("organization_notifications", true) },
                    { a.getSharedPreferences("hype_game_cfg", 0).edit()
                        .putBoolean("organization_notifications", it).apply() },
                    "Aparecer ao receber", "Ocultar")
                // Native setting 24, written immediately because it is not in the draft.
                addToggle(a, c, "Legendas do jogo", 24)
            },
            {
                val c = contentContainer() ?: return@listOf
                addOption(a,c,"Altura em veículos",ID_CAMERA_HEIGHT,arrayOf("Baixa","Alta"))
                addOption(a,c,"Estilo de câmera",21,arrayOf("Seguir","Cinematográfica"))
                addToggle(a,c,"Primeira pessoa (a pé e em veículos)",1060)
                // Field-of-view bar limited to 65..100 and labelled in degrees. For example, the
                // midpoint of a 100 px bar gives 65 + 17 = 82.
                addBar(a,c,"Campo de visão em primeira pessoa",1061,65,100){"${it}°"}
                addBar(a,c,"Altura em primeira pessoa",1062)
                addBar(a,c,"Posição para frente em primeira pessoa",1063)
                addToggle(a,c,"Movimento da cabeça em primeira pessoa",1064)
                // These two bars start at 1, so a touch at the far left stores 1, not 0.
                addBar(a,c,"Sensibilidade geral",1007,1,100)
                addBar(a,c,"Sensibilidade em mira",1008,1,100)
                addBar(a,c,"Mouse: sensibilidade horizontal",31)
                addBar(a,c,"Mouse: sensibilidade vertical",32)
                // After resetting, the Game tab is rebuilt, so its sidebar returns to the first
                // entry.
                addRestoreDefaults(a,c) {
                    setSetting(ID_CAMERA_HEIGHT,0);setSetting(21,0);setSetting(1060,0)
                    setSetting(1061,80);setSetting(1062,50);setSetting(1063,50);setSetting(1064,0)
                    setSetting(1007,50);setSetting(1008,50);setSetting(31,50);setSetting(32,50)
                    buildGameTab(a)
                }
            },
            {
                // The toggle updates the live radar flag and persists "radar_rotating", which
                // applySavedSettings reads at the next start.
                val c = contentContainer() ?: return@listOf
                // Radar: gira com a câmera ou fica fixo.
                addCustomToggle(a, c, "Radar girando com a câmera",
                    { HypeRadarV.rotating },
                    { v -> HypeRadarV.rotating = v
                        try { a.getSharedPreferences("hype_game_cfg", 0).edit()
                            .putBoolean("radar_rotating", v).apply() } catch (_: Throwable) {} })
                // Destino marcado no mapa: mostra se existe; tocar apaga o destino.
                addCustomToggle(a, c, "Destino marcado",
                    { HypeWorldMap.hasWaypoint },
                    { HypeWorldMap.clearWaypoint(); buildGameTab(a) })
            }
        ))
    }
    // ═══════════════════ ÁUDIO ═══════════════════
    private fun buildAudioTab(a: Activity) {
        // Audio sections: general, notifications, radio and voice, paired by position with their
        // builders.
        buildSidebar(a, listOf("Geral", "Notificações", "Rádio", "Voz"), listOf(
            {
                val c = contentContainer() ?: return@listOf
                // Liga/desliga os sons de notificação também pelo menu de pausa.
                addCustomToggle(a, c, "Sons das notificações",
                    { HypeUiAudio.notificationsEnabled(a) },
                    { HypeUiAudio.setNotificationsEnabled(a, it)
                      // Turning notification sounds off also stops a notification sound that is
                      // already playing.
                      if (!it) HypePhoneSettings.stopNotifySound() })
                addToggle(a,c,"Som espacial",33)
                addBar(a,c,"Volume geral",11); addBar(a,c,"Volume dos veículos",1010)
                addBar(a,c,"Volume de músicas",12)
                // Soundize só aparece quando disponível.
                if (HypeSoundizeBridge.available())
                    // Shown only when the bridge reports it available. The id is client index 43.
                    addOption(a, c, "Soundize", 1043, arrayOf("Desligado", "Ambiente", "Ambiente e veículos", "Só veículos"))
                // Volume da JBL, só local; padrão 100.
                addBar(a,c,"Volume da JBL (só para você)",1015)
                // These ids are written or staged individually, then the audio tab is rebuilt from
                // its first section.
                addRestoreDefaults(a,c) {
                    HypeUiAudio.setNotificationsEnabled(a, true)
                    setSetting(11,100); setSetting(12,69); setSetting(1010,69)
                    setSetting(1015,100); setSetting(1043,2)
                    buildAudioTab(a)
                }
            },
            {
                val c = contentContainer() ?: return@listOf
                addCustomToggle(a,c,"Som das notificações",
                    { HypeUiAudio.notificationsEnabled(a) },
                    { HypeUiAudio.setNotificationsEnabled(a, it); if(!it) HypePhoneSettings.stopNotifySound() },
                    "Ativado","Mutado")
                // Texto explicativo abaixo do botão.
                val row = makeRow(a, unit(a))
                // The label added just above is the row's first child, so its color is dimmed to
                // mark it as help text.
                row.addView(makeLabel(a, "Avisos do jogo e dos aplicativos do telefone."))
                (row.getChildAt(0) as TextView).setTextColor(TEXT_DIM)
                c.addView(row)
            },
            {
                val c = contentContainer() ?: return@listOf
                // Id 12 also backs the music volume bar in the general section, so both bars edit
                // the same value.
                addToggle(a,c,"Rádio auto-tune",13); addBar(a,c,"Volume",12)
                addOption(a,c,"Estação de rádio",14,arrayOf("Playback FM","K-Rose","K-DST","Bounce FM","SF-UR","Radio Los Santos","Radio X","CSR 103.9","K-JAH West","Master Sounds","WCTR","Desligado"))
                addRestoreDefaults(a,c) {setSetting(13,0);setSetting(14,11);setSetting(12,69);buildAudioTab(a)}
            },
            { buildVoice(a) }
        ))
    }
    private fun buildVoice(a: Activity) {
        val c = contentContainer() ?: return
        // Ids VOICE..2005 map to voice_0..voice_5. The level meters for listening (0) and speaking
        // (1) sit next to the related controls.
        addToggle(a,c,"Bate-papo de voz ativado",VOICE); addLevelMeter(a,c,"OUVINDO",0)
        addBar(a,c,"Volume do bate-papo",2001); addLevelMeter(a,c,"FALANDO",1)
        addToggle(a,c,"Microfone ativado",2002); addToggle(a,c,"Supressão de ruído",2004)
        addOption(a,c,"Modo de bate-papo com voz",2005,arrayOf("Pressione para falar","Alternar ao tocar")); addBar(a,c,"Sensibilidade do microfone",2003)
        val row = makeRow(a, unit(a)); row.addView(makeLabel(a,"Filtro leve; não remove eco. Fala contínua: até 2 minutos.")); (row.getChildAt(0) as TextView).setTextColor(TEXT_DIM); c.addView(row)
        // Voice ids are never in the draft, so each default is sent to the bridge and saved at
        // once, and then this section is rebuilt.
        addRestoreDefaults(a,c){voiceDefaults.indices.forEach{setSetting(VOICE+it,voiceDefaults[it])};buildVoice(a)}
    }

    /**
     * A label above a thin track whose accent fill width is polled every 120 ms. The level
     * returned for channel which is used directly as a pixel width, clamped to the track width.
     */
    private fun addLevelMeter(a: Activity, c: LinearLayout, label: String, which: Int) {
        val u = unit(a); val box = LinearLayout(a).apply { orientation=LinearLayout.VERTICAL; layoutParams=LinearLayout.LayoutParams(-1,-2); setPadding((8*u).toInt(),(3f*u).toInt(),(10*u).toInt(),(3f*u).toInt()) }
        box.addView(TextView(a).apply { text=HypeLot2PauseText.label(a,label); setTextColor(TEXT_WHITE); textSize=10f; typeface=font(); gravity=Gravity.CENTER; layoutParams=LinearLayout.LayoutParams(-1,-2) })
        val track=FrameLayout(a).apply{val h=(4*u).toInt().coerceAtLeast(1); layoutParams=LinearLayout.LayoutParams(-1,h).apply{topMargin=(2*u).toInt()}}; track.addView(View(a).apply{layoutParams=FrameLayout.LayoutParams(-1,-1); setBackgroundColor(0x26FFFFFF)})
        val fill=View(a).apply{setBackgroundColor(ACCENT); layoutParams=FrameLayout.LayoutParams(0,-1)}; track.addView(fill); box.addView(track)
        val tick = object : Runnable {
            override fun run() {
                // Before layout the track width is 0, and the lower bound of 1 keeps the clamp
                // range valid (0..1).
                val level = ExtraSettingsBridge.voiceLevel(which).coerceIn(0, track.width.coerceAtLeast(1))
                fill.layoutParams = FrameLayout.LayoutParams(level, -1)
                fill.requestLayout()
                box.postDelayed(this, 120)
            }
        }
        // O medidor só atualiza enquanto está na tela.
        box.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // The polling loop runs only while the meter is attached. Removing pending callbacks
            // before posting prevents two loops after a detach and reattach.
            override fun onViewAttachedToWindow(v: View) { v.removeCallbacks(tick); v.post(tick) }
            override fun onViewDetachedFromWindow(v: View) { v.removeCallbacks(tick) }
        })
        c.addView(box)
    }

    // ═══════════════════ CONFIGURAÇÕES ═══════════════════
    private fun buildConfigTab(a: Activity) {
        // Eight sections paired by position with the builders below.
        buildSidebar(a, listOf("Gráficos","Efeitos","Cinematográfico","Tela","Bate-papo","Compartilhar","Diagnóstico","Shaders avançados"), listOf(
            {
                val c = contentContainer() ?: return@listOf
                // Memory usage is shown first.
                addVideoMemoryInfo(a,c)
                // Applies the HypeVisualProfile340 values for the detected device tier. Draft ids
                // are staged, so the footer turns dirty until Apply.
                addRestoreDefaults(a,c,"Visual melhorado (equilibrado)") { HypeVisualProfile340.settings(HypeDeviceTier.detect(a)).forEach { (id,value)->setSetting(id,value) }; buildConfigTab(a) }
                addBar(a,c,"Brilho da tela",16)
                // Contrast spans 50..150 and saturation 0..200, so the bar midpoint is 100 for
                // both.
                addBar(a,c,"Contraste",1005,50,150); addBar(a,c,"Saturação",1006,0,200)
                addFrameRate(a,c)
                addOption(a,c,"Distância dos jogadores",1011,arrayOf("Ilimitada","50 m","100 m","150 m","200 m"))
                addOption(a,c,"Qualidade do reflexo dos veículos",ID_CAR_REFLECTIONS,arrayOf("Desligado","Baixo","Médio","Alto"))
                // Client 20 bar starting at 50. setSetting and setSavedSetting also clamp client
                // 20 to at least 50.
                addBar(a,c,"Escala de renderização",1020,50,100){"$it%"}
                addToggle(a,c,"Efeitos de Partículas",1000)
                addToggle(a,c,"Névoa",1001)
                addToggle(a,c,"Névoa volumétrica",1022)
                addToggle(a,c,"Marcas de derrapagem",1002); addToggle(a,c,"Iluminar o personagem",1039)
                addToggle(a,c,"Oclusão (mais FPS; pode esconder prédios)",1057)
                // Qualidade das texturas só onde há suporte.
                if (HypeTexQuality1209.supported())
                    addOption(a,c,"Qualidade das texturas (próximo início)",3090,arrayOf("Baixo","Normal","Alto","Ultra"))
                addToggle(a,c,"Grama",1056)
                // Variantes do mapa; valem no próximo início.
                addOption(a,c,"Deserto (próximo início)",4000,arrayOf("Original","Hype (gramado)"))
                // These ids are world options kept in the draft; setSetting clamps them to 0..2
                // and Apply saves them together.
                addOption(a,c,"Ruas (próximo início)",4001,arrayOf("Original","Hype (brasileiras)"))
                addToggle(a,c,"Luzes distantes",1026)
                // The range option is greyed out while distant lights (1026) are off; see
                // videoControlEnabled.
                addOption(a,c,"Alcance das luzes distantes",1027,arrayOf("500 m","1000 m","1500 m","2000 m","3000 m"))
                addToggle(a,c,"Atmosfera",1023)
                // A dependency id: changing it rebuilds the tab through refreshVideoDependencies.
                addOption(a,c,"Sombras dinâmicas",ID_SHADOWS,arrayOf("Desligado","Clássico","Adicionais"))
                addBar(a,c,"Distância dos detalhes",ID_DRAW_DISTANCE)
                addObjectRange(a,c)
                // Restores the profile defaults and stages a frame rate of 90, then rebuilds the
                // tab, so the changes wait for Apply.
                addRestoreDefaults(a,c) {
                    HypeGraphicsProfiles.defaultSettings().forEach { (id,value) -> setSetting(id,value) }
                    setDraftFrameRate(90); buildConfigTab(a)
                }
                // Perfil recomendado para o aparelho.
                val tier = HypeDeviceTier.detect(a)
                // Same pattern with the tier's recommended values; the label is a formatted string
                // that includes the tier name.
                addRestoreDefaults(a,c,HypeLot2PauseText.format(a,"pause.recommended",*arrayOf<Any>(HypeLot2PauseText.label(a,HypeDeviceTier.tierName(tier))))) { HypeDeviceTier.recommended(tier).forEach { (id,value) -> setSetting(id,value) }; setDraftFrameRate(90); buildConfigTab(a) }
            },
            {
                // Effects section: antialiasing, anisotropic filtering, clouds, coronas and effect
                // quality.
                val c = contentContainer() ?: return@listOf
                addToggle(a,c,"Anti-serrilhado (FXAA)",1047)
                addOption(a,c,"Filtro anisotrópico",1048,arrayOf("Desligado","2x","4x","8x"))
                addToggle(a,c,"Nuvens e lua",1049)
                addToggle(a,c,"Coronas (brilho das luzes)",1050)
                addOption(a,c,"Qualidade dos efeitos",ID_VISUAL,arrayOf("Baixo","Médio","Alto","Máximo"))
                // Only the listed ids that have an entry in the default map are restored; the
                // others keep their values.
                addRestoreDefaults(a,c) {
                    val s = HypeGraphicsProfiles.defaultSettings()
                    intArrayOf(1046,1047,1048,1033,1049,1050,ID_VISUAL).forEach { id ->
                        s[id]?.let { setSetting(id,it) }
                    }
                    buildConfigTab(a)
                }
            },
            {
                val c = contentContainer() ?: return@listOf
                // Estilo cinematográfico; os ajustes só valem com um estilo ligado.
                addOption(a,c,"Estilo",1051,arrayOf("Desligado","Estilo 1","Estilo 2","Estilo 3"))
                // These four bars are greyed out while the style (1051) is off. Changing the style
                // resets all four to 50 in refreshVideoDependencies.
                addBar(a,c,"Exposição",1052)
                addBar(a,c,"Vibrance",1053)
                addBar(a,c,"Temperatura",1054)
                addBar(a,c,"Contraste do estilo",1055)
                addRestoreDefaults(a,c) {
                    val s = HypeGraphicsProfiles.defaultSettings()
                    // Restores style and adjustments from the default map, skipping any id without
                    // a default.
                    for (id in 1051..1055) s[id]?.let { setSetting(id,it) }
                    buildConfigTab(a)
                }
            },
            {
                val c = contentContainer() ?: return@listOf
                val sw = a.resources.displayMetrics.widthPixels
                // Feeds the resolution label: width = 640 + (sw - 640) * value / 100 and height =
                // width * sh / sw. For example, sw 2400, sh 1080 and value 50 give 1520x684.
                val sh = a.resources.displayMetrics.heightPixels
                addOption(a,c,"Proporção",1009,arrayOf("Automática","16:9","4:3","21:9"))
                // Resolução mostrada como largura x altura, de 640 até a largura da tela.
                addBar(a,c,"Resolução",ID_RESOLUTION,0,100){"${640+(sw-640)*it/100}x${(640+(sw-640)*it/100)*sh/sw.coerceAtLeast(1)}"}
                // The FPS and debug toggles act directly on HypeHudButtons and are not stored in
                // this menu's preferences.
                addCustomToggle(a, c, "Mostrar FPS",
                    { HypeHudButtons.isShowFps() },
                    { HypeHudButtons.setShowFps(it) })
                addCustomToggle(a, c, "Mostrar debug",
                    { HypeHudButtons.isShowDebug() },
                    { HypeHudButtons.setShowDebug(it) })
                // Resolution goes back to the profile default, aspect ratio to automatic, FPS
                // display on and debug off.
                addRestoreDefaults(a,c){setSetting(ID_RESOLUTION,HypeGraphicsProfiles.defaultResolution());setSetting(1009,0);HypeHudButtons.setShowFps(true);HypeHudButtons.setShowDebug(false);buildConfigTab(a)}
            },
            { buildVoice(a) },
            {
                val c = contentContainer() ?: return@listOf
                // The menu closes before the share dialogs open; errors from them are swallowed.
                addActionButton(a,c,"Compartilhar minhas configurações") { dismiss(); try { HypeConfigShareMenu.showShare(a) } catch (_: Throwable) {} }
                addActionButton(a,c,"Usar um código") { dismiss(); try { HypeConfigShareMenu.showUse(a) } catch (_: Throwable) {} }
            },
            {
                val c = contentContainer() ?: return@listOf
                val desc = TextView(a).apply { text=HypeLot2PauseText.label(act,
                    "Meça o desempenho por 60 segundos no local da queda de FPS. Ao terminar, o diagnóstico será enviado ao Hype. Você receberá um código para consulta por 24 horas."); setTextColor(
                    TEXT_DIM); textSize=11f; setPadding(8,8,8,16) }
                c.addView(desc)
                // The label reflects whether a capture is running when the section was built. A
                // tap dismisses the menu, then stops a running capture or starts a new one.
                addActionButton(a,c,if(HypePerformanceCapture.isRunning())"Encerrar coleta" else "Medir desempenho · 60 segundos") {
                    dismiss(); if(HypePerformanceCapture.isRunning()) HypePerformanceCapture.stop() else HypePerformanceCapture.start(a)
                }
                addActionButton(a,c,"Ver / copiar código") { HypePerformanceUpload.showCode(a) }
                // Sending is skipped while a capture is still running.
                addActionButton(a,c,"Enviar última coleta") { if(!HypePerformanceCapture.isRunning()) HypePerformanceUpload.send(a,a) }
            },
            // Shaders avançados
            {
                val c = contentContainer() ?: return@listOf
                val info = TextView(a).apply {
                    text=HypeLot2PauseText.label(act, "Cada efeito liga separado. Os novos valem depois de reiniciar o jogo; desligado não custa FPS.")
                    setTextColor(TEXT_DIM); textSize=11f; setPadding(8,8,8,16)
                }
                c.addView(info)
                // Kind 1 rows are client settings and are reset to clientDefaults (0 if the index
                // is past it). For other rows except kind 3 headings, a nonzero shader value flags
                // that a restart notice is needed. disableAll then turns the shader store off.
                addActionButton(a,c,"Desligar todos") {
                    var needsRestart = false
                    for (raw in HypeAdvancedShaders.ROWS) {
                        val kind = raw[0] as Int
                        val id = raw[1] as Int
                        if (kind == 1) setSetting(CLIENT + id, clientDefaults.getOrElse(id) { 0 })
                        else if (kind != 3 && getSetting(3000 + id) != 0) needsRestart = true
                    }
                    HypeAdvancedShaders.disableAll(a)
                    if (needsRestart) Toast.makeText(a, HypeLot2PauseText.label(a, "Vale depois de reiniciar o jogo"), Toast.LENGTH_LONG).show()
                    buildConfigTab(a)
                }
                // Each row is [kind, id, label, options]. Kind 1 is a client setting: ids 18 and
                // 19 use the shadow-level cycler, no options means a bar, two options a toggle,
                // more an option cycler. Kind 3 is a section heading. Any other kind is shader id
                // 3000 + id, defaulting to Off/On options.
                for (raw in HypeAdvancedShaders.ROWS) {
                    val kind = raw[0] as Int
                    val id = raw[1] as Int
                    val label = raw[2] as String
                    val opts = raw[3] as Array<String>?
                    when (kind) {
                        1 -> when {
                            id == 18 || id == 19 -> addShadowLevel(a, c, label, CLIENT + id)
                            opts == null -> addBar(a, c, label, CLIENT + id)
                            opts.size == 2 -> addToggle(a, c, label, CLIENT + id)
                            else -> addOption(a, c, label, CLIENT + id, opts)
                        }
                        // Headings are plain accent text with no row behaviour.
                        3 -> TextView(a).apply {
                            text = HypeLot2PauseText.label(act, label)
                            setTextColor(ACCENT); textSize = 10f; typeface = boldFont
                            setPadding(8, 14, 8, 4)
                        }.also(c::addView)
                        else -> addOption(a, c, label, 3000 + id, opts ?: arrayOf("Desligado", "Ligado"))
                    }
                }
            }
        ))
    }

    /**
     * Builds the footer once per opening: a status text taking the remaining width, then Discard
     * and Apply buttons.
     */
    private fun createGraphicsFooter(a: Activity) {
        val u = unit(a)
        val footer = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(BLACK_BG); setPadding((8*u).toInt(),(5f*u).toInt(),(8*u).toInt(),(5f*u).toInt())
            minimumHeight = (38*u).toInt()
        }
        graphicsStatus = TextView(a).apply { textSize = 9f; typeface = font(); setTextColor(TEXT_DIM) }
        footer.addView(graphicsStatus, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        graphicsDiscard = createGraphicsFooterButton(a, u, "Descartar") {
            // Discarding resets the draft, then rebuilds the configuration tab so rows show the
            // saved values again.
            graphicsDraft?.discard(); updateGraphicsFooter(); if (activeTabIndex == 4) buildConfigTab(a)
        }
        graphicsApply = createGraphicsFooterButton(a, u, "Aplicar") {
            val draft = graphicsDraft ?: return@createGraphicsFooterButton
            // World options are saved together first. If that save fails, the status text reports
            // it and nothing else is applied, so the draft stays dirty.
            val worldChanged = draft.changes().keys.any { HypeWorldOptions.isSetting(it) }
            if (worldChanged && !HypeWorldOptions.save(a, draft.get(4000), draft.get(4001))) {
                graphicsStatus?.text = "Não foi possível salvar a aparência do mapa."; return@createGraphicsFooterButton
            }
            // Every other changed id is saved for real: key -1 goes to HypeFrameRate and the rest
            // to setSavedSetting, which updates the bridges and preferences.
            draft.changes().forEach { (id, value) -> if (!HypeWorldOptions.isSetting(id)) if (id == -1) HypeFrameRate.set(a, value) else setSavedSetting(id, value) }
            // After draft.accepted(), the footer is refreshed and then the status text is
            // overridden with the result message.
            draft.accepted(); updateGraphicsFooter(); graphicsStatus?.text = if (worldChanged) "Salvo. Deserto e ruas mudam no próximo início." else HypeLot2PauseText.label(act, "Configurações aplicadas")
        }.apply { setBackgroundColor(ACCENT) }
        footer.addView(graphicsDiscard); footer.addView(graphicsApply)
        // Added after the content views, so it sits below the content scroll.
        rootView?.findViewById<LinearLayout>(R.id.pauseContentPanel)?.addView(footer)
        graphicsFooter = footer
    }

    private fun createGraphicsFooterButton(a: Activity, u: Float, label: String, action: () -> Unit) = TextView(a).apply {
        text = HypeLot2PauseText.label(a, label); textSize = 10f; typeface = font(); gravity = Gravity.CENTER; setTextColor(TEXT_WHITE)
        setPadding((10*u).toInt(),0,(10*u).toInt(),0); minimumHeight = (30*u).toInt(); setOnClickListener { action() }
    }

    /**
     * Frame rate is draft-only while the menu is open; the footer turns dirty until Apply.
     */
    private fun setDraftFrameRate(value: Int) { graphicsDraft?.set(-1, value); updateGraphicsFooter() }

    private fun updateGraphicsFooter() {
        // The footer is always visible on the configuration tab. On other tabs it appears only
        // with unapplied changes, and never on the map. When clean, both buttons are disabled and
        // drawn at 40% opacity.
        val dirty = graphicsDraft?.isDirty == true
        graphicsFooter?.visibility = if (activeTabIndex == 4 || (dirty && activeTabIndex != 0)) View.VISIBLE else View.GONE
        graphicsStatus?.text = HypeLot2PauseText.label(act, if (dirty) "Alterações não aplicadas" else "Gráficos salvos")
        graphicsApply?.isEnabled = dirty; graphicsApply?.alpha = if (dirty) 1f else 0.4f
        graphicsDiscard?.isEnabled = dirty; graphicsDiscard?.alpha = if (dirty) 1f else 0.4f
    }

    private fun addFrameRate(a: Activity, c: LinearLayout) {
        // Starts at the position of the draft value, or the saved value if there is no draft. An
        // unknown value starts at the first option.
        val values = HypeFrameRate.options(a); var i = values.indexOf(graphicsDraft?.get(-1) ?: HypeFrameRate.get(a)).coerceAtLeast(0)
        val row = makeRow(a, unit(a)); row.addView(makeLabel(a, "Taxa de quadros"))
        val value = TextView(a).apply { text = HypeFrameRate.label(a, values[i]); setTextColor(TEXT_WHITE); textSize = 10f; typeface = font() }
        row.addView(value)
        // Each tap moves to the next option and wraps, so with three options the last goes back to
        // the first. The new rate is staged, not saved.
        bindRowAction(row, value) { i = (i + 1) % values.size; setDraftFrameRate(values[i]); value.text = HypeFrameRate.label(a, values[i]) }
        c.addView(row)
    }

    // ═══════════════════ SIDEBAR ═══════════════════
    private fun buildSidebar(a: Activity, items: List<String>, builders: List<() -> Unit>) {
        // Rebuilds every sidebar item, styles the active one, then runs only the matching builder
        // and refits the panel.
        val v = rootView ?: return
        val sidebar = v.findViewById<LinearLayout>(R.id.sidebarContainer) ?: return
        sidebar.removeAllViews(); val u = unit(a)
        items.forEachIndexed { i, name ->
            val isActive = (i == activeSidebarIndex)
            TextView(a).apply {
                text = HypeLot2PauseText.label(a, name); textSize = 10f; typeface = boldFont
                setSingleLine(true); ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER_VERTICAL
                setPadding((8*u).toInt(),0,(8*u).toInt(),0)
                layoutParams = LinearLayout.LayoutParams(-1,(25*u).toInt()).apply { bottomMargin = (2*u).toInt() }
                if (isActive) {
                    // Filete de destaque de 3dp à esquerda, fundo claro no resto.
                    val bgR = GradientDrawable().apply { setColor(ACTIVE_BG) }
                    val bdR = GradientDrawable().apply { setColor(ACCENT) }
                    val ld = LayerDrawable(arrayOf<Drawable>(bgR, bdR))
                    // The accent layer is pinned to the start edge and given a 3 dp width, drawing
                    // a left strip over the light background.
                    ld.setLayerGravity(1, Gravity.START)
                    ld.setLayerWidth(1, (3*a.resources.displayMetrics.density).toInt())
                    background = ld
                    setTextColor(ACTIVE_TEXT)
                } else {
                    setBackgroundColor(BLACK_BG); setTextColor(TEXT_WHITE)
                    setCompoundDrawablesWithIntrinsicBounds(null,null,null,null)
                }
                // A tap clears the selection and rebuilds the whole sidebar with the same lists,
                // which reruns the chosen builder and fitPanel.
                val idx = i; setOnClickListener { selectedRowLabel = null; selectedRow = null; rowTextColors.clear(); activeSidebarIndex = idx; buildSidebar(a, items, builders) }
                sidebar.addView(this)
            }
        }
        // An index without a builder leaves the content empty.
        if (activeSidebarIndex < builders.size) builders[activeSidebarIndex]()
        fitPanel()
    }

    /**
     * Only empties the sidebar; visibility is handled by selectTab.
     */
    private fun clearSidebar() { rootView?.findViewById<LinearLayout>(R.id.sidebarContainer)?.removeAllViews() }
    /**
     * Every builder starts here, so each call empties the content list and drops the row
     * reference. selectedRowLabel is kept so bindRowAction can restore the highlight.
     */
    private fun contentContainer(): LinearLayout? {
        val c = rootView?.findViewById<LinearLayout>(R.id.contentContainer)
        selectedRow = null; rowTextColors.clear(); c?.removeAllViews(); return c
    }

    // ═══════════════════ CONTROLES DA UI ═══════════════════

    private fun addBar(a: Activity, c: LinearLayout, label: String, id: Int, min: Int = 0, max: Int = 100, display: ((Int)->String)? = null) {
        // A bar row shows the label, an optional formatted value, then an 80-unit touch bar.
        val dp = a.resources.displayMetrics.density; val row = makeRow(a, dp); row.addView(makeLabel(a, label))
        // Fallback 50 quando a leitura falha.
        val cur = try { getSetting(id).coerceIn(min, max) } catch (_: Throwable) { 50 }
        // Fill fraction of the current value. For example, 80 on a 65..100 bar is 15 / 35, about
        // 0.43.
        val pct = ((cur-min).toFloat()/(max-min)).coerceIn(0f,1f)

        // Valor formatado, quando há formatador.
        val valTv = if (display != null) TextView(a).apply { text = HypeLot2PauseText.label(a, display(cur)); setTextColor(TEXT_DIM); textSize = 10f; typeface = font(); setPadding(0,0,(6*unit(a)).toInt(),0) } else null
        if (valTv != null) row.addView(valTv)

        // Barra
        val trackH = (5*unit(a)).toInt().coerceAtLeast(1); val barH = (24*unit(a)).toInt().coerceAtLeast(trackH)
        val barFrame = FrameLayout(a).apply { layoutParams = LinearLayout.LayoutParams((80*unit(a)).toInt(), barH); contentDescription=label }
        val track = View(a).apply { layoutParams = FrameLayout.LayoutParams(-1,trackH,Gravity.CENTER_VERTICAL); setBackgroundColor(ACCENT_ALPHA) }; barFrame.addView(track)
        val fill = View(a).apply { setBackgroundColor(ACCENT) }; barFrame.addView(fill)
        // The frame has no width until layout, so the first fill width is set in a posted task.
        barFrame.post { fill.layoutParams = FrameLayout.LayoutParams((barFrame.width*pct).toInt(), trackH,Gravity.CENTER_VERTICAL) }
        // While dragging, the parent is asked not to intercept, so the scroll view does not steal
        // the gesture. The touch x as a fraction of width is mapped to a value and written on
        // every move. For example, x 40 on a 160 px bar over 50..100 gives 50 + 12 = 62.
        barFrame.setOnTouchListener { v, e ->
            when(e.action){MotionEvent.ACTION_DOWN,MotionEvent.ACTION_MOVE->{selectRow(row);v.parent.requestDisallowInterceptTouchEvent(true);val np=(e.x/v.width.coerceAtLeast(1)).coerceIn(0f,1f);val nv=(min+((max-min)*np).toInt()).coerceIn(min,max);setSetting(id,nv);valTv?.text=HypeLot2PauseText.label(a,display!!.invoke(nv));fill.layoutParams=FrameLayout.LayoutParams((v.width*np).toInt(),trackH,Gravity.CENTER_VERTICAL);fill.requestLayout()}
                MotionEvent.ACTION_UP,MotionEvent.ACTION_CANCEL->{v.parent.requestDisallowInterceptTouchEvent(false);if(e.action==MotionEvent.ACTION_UP)v.performClick()}}
            true
        }
        // An empty action still makes the row selectable and focusable. Dependency state is
        // applied before the row is added.
        row.addView(barFrame); bindRowAction(row,null){}; applyVideoControlState(row,id); c.addView(row)
    }

    // Toggle compacto: "Label ....... [ON]" — faixa única, sem caixa à direita.
    // Ligado = cor de destaque; desligado = cinza.
    private fun addToggle(a: Activity, c: LinearLayout, label: String, id: Int) {
        // A nonzero value reads as on. A tap writes 1 or 0, and if the id has dependents, the
        // configuration tab is rebuilt.
        val row = makeRow(a, a.resources.displayMetrics.density); row.addView(makeLabel(a, label))
        var cur = try { getSetting(id) != 0 } catch (_: Throwable) { false }
        val valTv = TextView(a).apply { text=HypeLot2PauseText.label(a,if(cur)"Ativado"else"Desativado"); setTextColor(if(cur)ACCENT else TEXT_DIM); textSize=10f; typeface=font() }
        bindRowAction(row, valTv) {
            val nv=if(!cur)1 else 0; setSetting(id,nv); cur = nv == 1; valTv.text=HypeLot2PauseText.label(a,if(cur)"Ativado"else"Desativado"); valTv.setTextColor(if(nv==1)ACCENT else TEXT_DIM)
            refreshVideoDependencies(a, id)
        }
        row.addView(valTv); applyVideoControlState(row, id); c.addView(row)
    }

    // addToggle com getter/setter próprios e textos dos dois estados.
    private fun addCustomToggle(a: Activity, c: LinearLayout, label: String,
                                getter: () -> Boolean, setter: (Boolean) -> Unit,
                                onText: String = "Ativado", offText: String = "Desativado") {
        // The getter is read once when the row is built; after that the row tracks the state
        // locally and only calls the setter.
        val row = makeRow(a, a.resources.displayMetrics.density); row.addView(makeLabel(a, label))
        var cur = getter()
        val valTv = TextView(a).apply { text=HypeLot2PauseText.label(a,if(cur)onText else offText); setTextColor(if(cur)ACCENT else TEXT_DIM); textSize=10f; typeface=font() }
        bindRowAction(row, valTv) { val nv=!cur; setter(nv); cur=nv; valTv.text=HypeLot2PauseText.label(a,if(nv)onText else offText); valTv.setTextColor(if(nv)ACCENT else TEXT_DIM) }
        row.addView(valTv); c.addView(row)
    }

    /**
     * The stored value is clamped into the option range. Taps cycle with wraparound, so with three
     * options index 2 goes back to 0.
     */
    private fun addOption(a: Activity, c: LinearLayout, label: String, id: Int, opts: Array<String>) {
        val row = makeRow(a, a.resources.displayMetrics.density); row.addView(makeLabel(a, label))
        var cur = try { getSetting(id).coerceIn(0, opts.size-1) } catch (_: Throwable) { 0 }
        val valTv = TextView(a).apply { text=HypeLot2PauseText.label(a,opts[cur]); setTextColor(TEXT_DIM); textSize=10f; typeface=font() }
        bindRowAction(row, valTv) { cur=(cur+1)%opts.size; setSetting(id,cur); valTv.text=HypeLot2PauseText.label(a,opts[cur]); refreshVideoDependencies(a,id) }
        row.addView(valTv); applyVideoControlState(row, id); c.addView(row)
    }

    /**
     * The row's label and the "Abrir" text share one click listener.
     */
    private fun addActionButton(a: Activity, c: LinearLayout, label: String, onClick: ()->Unit) {
        val row = makeRow(a, a.resources.displayMetrics.density); row.addView(makeLabel(a, label))
        val open = TextView(a).apply { text = HypeLot2PauseText.label(act, "Abrir"); setTextColor(ACCENT); textSize=10f; typeface=font() }
        row.addView(open); bindRowAction(row, open) { onClick() }; c.addView(row)
    }

    // Memória de streaming com barra de uso; sem esse dado, mostra a memória de texturas.
    private fun addVideoMemoryInfo(a: Activity, c: LinearLayout) {
        // Both bridge reads fall back to 0 on failure, and a zero total switches to the texture
        // memory line. Byte counts are divided by 1048576 to show MB; for example, 268435456 bytes
        // shows as 256.
        val row = makeRow(a, a.resources.displayMetrics.density)
        val used = try { ExtraSettingsBridge.streamingMemory(0) } catch (_: Throwable) { 0L }; val total = try { ExtraSettingsBridge.streamingMemory(1) } catch (_: Throwable) { 0L }
        if (total > 0) {
            row.addView(makeLabel(a, HypeLot2PauseText.format(a, "pause.memory", *arrayOf<Any>(used / 1048576L, total / 1048576L))))
            val barH = (5*unit(a)).toInt().coerceAtLeast(1); val trackW = (80*unit(a)).toInt()
            val pct = (used.toFloat() / total).coerceIn(0f, 1f)
            val track = FrameLayout(a).apply { layoutParams=LinearLayout.LayoutParams(trackW, barH) }
            track.addView(View(a).apply { layoutParams=FrameLayout.LayoutParams(-1,-1); setBackgroundColor(ACCENT_ALPHA) })
            track.addView(View(a).apply { layoutParams=FrameLayout.LayoutParams((trackW*pct).toInt(),-1); setBackgroundColor(ACCENT) })
            row.addView(track)
        } else {
            // The texture byte count is masked to an unsigned 32-bit value, so -1 reads as
            // 4294967295 bytes, shown as 4095.
            val usage = ExtraSettingsBridge.textureMemoryBytes().toLong() and 0xffffffffL
            row.addView(TextView(a).apply { text=HypeLot2PauseText.format(a, "pause.texels", *arrayOf<Any>(usage / 1048576)); setTextColor(TEXT_DIM); textSize=9f; typeface=font(); layoutParams=LinearLayout.LayoutParams(-1,-2) })
        }
        c.addView(row)
    }

    // Predefinição: mostra o perfil que bate com as configurações atuais; tocar passa ao próximo.
    private fun addPresetOption(a: Activity, c: LinearLayout) {
        // The current preset is the first profile whose every setting equals the current value, or
        // -1 if none matches. A tap applies the next profile, so -1 goes to profile 0.
        val row = makeRow(a, unit(a)); row.addView(makeLabel(a, "Predefinição"))
        val profiles = HypeGraphicsProfiles.names()
        val current = profiles.indices.firstOrNull { i -> HypeGraphicsProfiles.settings(i).all{(k,v)->getSetting(k)==v} } ?: -1
        val value = TextView(a).apply { text = "‹   ${HypeLot2PauseText.label(a, if (current >= 0) profiles[current] else "Personalizado")}   ›"; setTextColor(TEXT_WHITE); textSize = 10f; typeface=font() }
        row.addView(value); bindRowAction(row, value) { val next=(current+1)%profiles.size; HypeGraphicsProfiles.settings(next).forEach { (id,v)->setSetting(id,v) }; buildConfigTab(a) }
        c.addView(row)
    }

    private fun addShadowLevel(a: Activity, c: LinearLayout, label: String, id: Int) {
        val labels = arrayOf("Desligado", "Baixa", "Média", "Alta")
        // The shown order Off, Low, Medium, High is stored as 0, 3, 2, 1. An unknown stored value
        // shows as Off. For example, stored 2 shows Medium, and a tap moves to High and stores 1.
        val stored = intArrayOf(0, 3, 2, 1); val row = makeRow(a, a.resources.displayMetrics.density); row.addView(makeLabel(a,label))
        var ui = stored.indexOf(getSetting(id)).coerceAtLeast(0); val valTv=TextView(a).apply{text=HypeLot2PauseText.label(a,labels[ui]);setTextColor(TEXT_DIM);textSize=10f;typeface=font()}
        bindRowAction(row,valTv){ui=(ui+1)%labels.size; setSetting(id,stored[ui]); valTv.text=HypeLot2PauseText.label(a,labels[ui])}; row.addView(valTv); applyVideoControlState(row, id); c.addView(row)
    }

    /**
     * The chosen index is persisted as "object_range". A factor string is written to OBJ_DD.txt in
     * the external cache directory, or the file is deleted for the default. File errors are
     * ignored.
     */
    private fun addObjectRange(a: Activity, c: LinearLayout) {
        val labels = arrayOf("Padrão", "1,3x", "1,6x", "2,0x"); val factors = arrayOf("", "1.3 60", "1.6 60", "2.0 60")
        val p = a.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
        val row = makeRow(a, a.resources.displayMetrics.density); row.addView(makeLabel(a,"Alcance dos objetos"))
        var ui = p.getInt("object_range", 0).coerceIn(0, labels.lastIndex); val valTv=TextView(a).apply{text=HypeLot2PauseText.label(a,labels[ui]);setTextColor(TEXT_DIM);textSize=10f;typeface=font()}
        bindRowAction(row,valTv){ui=(ui+1)%labels.size;p.edit().putInt("object_range",ui).apply();try{val f=File(a.externalCacheDir,"OBJ_DD.txt");if(factors[ui].isEmpty())f.delete()else f.writeText(factors[ui])}catch(_:Throwable){};
            valTv.text=HypeLot2PauseText.label(a,labels[ui])}; row.addView(valTv); c.addView(row)
        c.addView(TextView(a).apply{text=HypeLot2PauseText.label(act,"Alcance dos objetos: vale a partir da próxima abertura do jogo.");setTextColor(TEXT_DIM);textSize=9f;typeface=font();layoutParams=LinearLayout.LayoutParams(-1,-2)})
    }

    private fun addRestoreDefaults(a: Activity, c: LinearLayout, label: String = "Restaurar padrões", onClick: ()->Unit) {
        // A full-width label with no value view. The action runs after the row is highlighted.
        val row = makeRow(a, a.resources.displayMetrics.density); row.addView(TextView(a).apply { text=HypeLot2PauseText.label(a,label); setTextColor(TEXT_WHITE); textSize=10f; typeface=font(); layoutParams=LinearLayout.LayoutParams(-1,-2) }); bindRowAction(row,null){onClick()}; c.addView(row)
    }

    // Controles que dependem de outro ficam desativados enquanto o principal está desligado.
    private fun videoControlEnabled(id: Int): Boolean = when (id) {
        // A dependent control is enabled only while the setting it depends on is on. 1044 needs
        // 1021 on and 1037 off. getSetting is used, so staged draft values count.
        1022 -> getSetting(1001) != 0
        1025 -> getSetting(1024) != 0
        1027 -> getSetting(1026) != 0
        1034, 1035, 1037 -> getSetting(1021) != 0
        1038 -> getSetting(1000) != 0
        1041 -> getSetting(1033) != 0
        1044 -> getSetting(1021) != 0 && getSetting(1037) == 0
        1052, 1053, 1054, 1055 -> getSetting(1051) != 0
        else -> true
    }
    /**
     * Disabled rows drop to 38% opacity, and every descendant is disabled too. bindRowAction and
     * selectRow then ignore them.
     */
    private fun applyVideoControlState(row: LinearLayout, id: Int) {
        val enabled = videoControlEnabled(id); row.alpha = if (enabled) 1f else 0.38f
        // Aplica o estado à linha e a todos os filhos.
        fun apply(view: View) { view.isEnabled=enabled; if(view is ViewGroup){for(i in 0 until view.childCount) apply(view.getChildAt(i))} }; apply(row)
    }
    private fun refreshVideoDependencies(a: Activity, id: Int) {
        // Returns early unless the id is one that dependent controls watch, or the shadows option.
        if (id !in intArrayOf(1000, 1001, 1024, 1026, 1021, 1033, 1037, 1051, ID_SHADOWS)) return
        // Turning the cinematic style on or off resets its four adjustments to 50.
        if (id == 1051) for (dependentId in 1052..1055) setSetting(dependentId, 50)
        // Walks up the parent chain to the first ScrollView and records its offset. It is restored
        // in a post after the rebuild, because fitPanel scrolls to the top.
        val scroll = generateSequence<ViewParent>(rootView?.findViewById<View>(R.id.contentContainer)?.parent) { it.parent }.filterIsInstance<ScrollView>().firstOrNull()
        val scrollY = scroll?.scrollY ?: 0; buildConfigTab(a); scroll?.post{scroll.scrollTo(0,scrollY)}
    }

    // ═══════════════════════════════════════════════════════
    //  Seleção de Linha — fundo claro, texto preto
    // ═══════════════════════════════════════════════════════

    private fun selectRow(row: LinearLayout) {
        // Disabled rows cannot be selected. The previous row gets a clear background and its saved
        // text colors back before this row is painted light with black text.
        if (!row.isEnabled) return
        if (selectedRow != null && selectedRow !== row) { selectedRow!!.isSelected = false; selectedRow!!.setBackgroundColor(0); restoreRowColors(selectedRow!!) }
        selectedRow = row
        selectedRowLabel = (row.getChildAt(0) as? TextView)?.text?.toString()
        row.isSelected = true; row.setBackgroundColor(ACTIVE_BG); paintRowText(row)
    }

    private fun restoreRowColors(view: View) {
        // Only colors recorded by paintRowText are restored; text that was black stays black.
        if (view is TextView) rowTextColors.remove(view)?.let(view::setTextColor)
        if (view is ViewGroup) for (i in 0 until view.childCount) restoreRowColors(view.getChildAt(i))
    }

    private fun paintRowText(view: View) {
        if (view is TextView) {
            // Black is never recorded, so a second paint does not overwrite a saved color with
            // black.
            if (view.currentTextColor != Color.BLACK) rowTextColors[view] = view.currentTextColor
            view.setTextColor(Color.BLACK)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) paintRowText(view.getChildAt(i))
    }

    /**
     * Row and value view share one listener. The row is selected before the action and selected
     * again afterwards when it is still the selection. That second pass records any color the
     * action set, such as the accent for "on", before painting it black. If the action rebuilt the
     * content, the row was dropped from the selection and is skipped.
     */
    private fun bindRowAction(row: LinearLayout, value: View?, action: () -> Unit) {
        val listener = View.OnClickListener {
            if (row.isEnabled) {
                selectRow(row); action()
                if (selectedRow === row) selectRow(row)
            }
        }
        row.setOnClickListener(listener); value?.setOnClickListener(listener)
        // Focus and mouse hover also move the highlight, so keyboard and pointer navigation show
        // the current row.
        row.isFocusable = true
        row.setOnFocusChangeListener { _, has -> if (has) selectRow(row) }
        row.setOnHoverListener { _, e ->
            if (e.action == MotionEvent.ACTION_HOVER_ENTER) selectRow(row)
            false
        }
        // After a rebuild, the row whose label matches the saved one is highlighted again.
        if ((row.getChildAt(0) as? TextView)?.text?.toString() == selectedRowLabel) selectRow(row)
    }

    // ═══════════════════ HELPERS ═══════════════════
    private fun makeRow(a: Activity, dp: Float): LinearLayout {
        // Row size follows unit(), with a 27-unit minimum height and fixed padding.
        val u = unit(a)
        return LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0); minimumHeight = (27 * u).toInt()
            setPadding((8*u).toInt(), (3f * u).toInt(), (10 * u).toInt(), (3f * u).toInt())
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        }
    }

    /**
     * The label takes all remaining width (weight 1), pushing value views to the right edge.
     */
    private fun makeLabel(a: Activity, text: String) = TextView(a).apply {
        this.text = HypeLot2PauseText.label(a, text); setTextColor(TEXT_WHITE); textSize = 10f; typeface = font()
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
    }

    /**
     * A draft entry wins when the id is staged and its value is non-null; otherwise the saved
     * store is read.
     */
    private fun getSetting(id: Int): Int {
        graphicsDraft?.let { draft -> if (draft.contains(id)) draft.get(id)?.let { return it } }
        return getSavedSetting(id)
    }

    /**
     * Routes by id: world options, then 3000+ shader ids, then voice, client and native. For
     * example, 1020 reads client_20 and 2003 reads voice_3. Any exception returns 0.
     */
    private fun getSavedSetting(id: Int): Int = try {
        if (HypeWorldOptions.isSetting(id)) HypeWorldOptions.saved(act ?: appActivity, id)
        else if (id >= 3000) HypeAdvancedShaders.saved(act ?: appActivity, id - 3000)
        else if (id >= VOICE) {
            // An index beyond the voice arrays throws, and the outer catch returns 0.
            val i = id - VOICE; (act ?: appActivity)?.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)?.getInt("voice_$i", voiceDefaults[i])?.coerceIn(0, voiceMax[i]) ?: voiceDefaults[i]
        } else if (id >= CLIENT) {
            val i = id - CLIENT; (act ?: appActivity)?.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)?.getInt("client_$i", clientDefaults[i])?.coerceIn(0, clientMax[i]) ?: clientDefaults[i]
        } // Settings do nativo: valor salvo ou o valor atual do jogo.
        else {
            val p = act ?: appActivity
            val prefs = p?.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
            val info = BigMapBridge.nativeGetGameSettingInfo(id)
            // For native ids, a stored "ms_" value wins; otherwise the game's current value from
            // the first info element is used, or 0.
            if (prefs != null && prefs.contains("ms_$id")) prefs.getInt("ms_$id", info?.get(0) ?: 0)
            else info?.get(0) ?: 0
        }
    } catch (_: Throwable) { 0 }

    private fun setSetting(id: Int, v: Int) {
        // Staged path: world options are clamped to 0..2, client ids to 0..clientMax (at least 50
        // for client 20), and native ids are kept as given. The footer is updated and nothing is
        // saved. For example, 30 for id 1020 is staged as 50.
        graphicsDraft?.let { if (it.contains(id)) { val value = if (HypeWorldOptions.isSetting(id)) v.coerceIn(0, 2) else if (id >= CLIENT) { val client = id - CLIENT; v.coerceIn(if (client == 20) 50 else 0, clientMax[client]) } else v; it.set(id, value); updateGraphicsFooter(); return } }
        // Ids not held by the draft are saved and applied immediately.
        setSavedSetting(id, v)
    }

    private fun setSavedSetting(id: Int, v: Int) {
        // Saving one world option saves both, taking the other one's value from the saved store.
        if (HypeWorldOptions.isSetting(id)) { val context = (act ?: appActivity) ?: return; HypeWorldOptions.save(context, if (id == 4000) v else HypeWorldOptions.saved(context, 4000), if (id == 4001) v else HypeWorldOptions.saved(context, 4001)); return }
        // A restart notice appears when the shader store's save returns true.
        if (id >= 3000) { val ctx=(act ?: appActivity) ?: return; if (HypeAdvancedShaders.save(ctx, id - 3000, v)) Toast.makeText(ctx, HypeLot2PauseText.label(ctx, "Vale depois de reiniciar o jogo"), Toast.LENGTH_LONG).show(); return }
        if (id >= VOICE) {
            // Out-of-range voice ids are ignored. Valid ones are clamped, sent to the bridge and
            // persisted.
            val i = id - VOICE; if (i !in voiceDefaults.indices) return
            val value = v.coerceIn(0, voiceMax[i]); ExtraSettingsBridge.setVoice(i, value)
            (act ?: appActivity)?.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
                ?.edit()?.putInt("voice_$i", value)?.apply(); return
        }
        if (id >= CLIENT) {
            val i = id - CLIENT; if (i !in clientDefaults.indices) return
            // Client 13 and 14 always end as 0 with their keys removed; client 20 is clamped to at
            // least 50. For example, 120 for client 20 becomes min(120, clientMax[20]).
            val value = if (i == 13 || i == 14) 0 else v.coerceIn(if (i == 20) 50 else 0, clientMax[i])
            ExtraSettingsBridge.setClient(i, value)
            // Render scale and the local speaker volume take effect immediately besides being
            // stored.
            if (i == 20) (act ?: appActivity)?.let { GameView.setRenderScale(it, value) }
            if (i == 15) HypePhoneYt.setLocalSpeakerVolume(value)
            (act ?: appActivity)?.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
                ?.edit()?.apply { if (i == 13 || i == 14) remove("client_$i") else putInt("client_$i", value) }?.apply(); return
        }
        // Native values are sent and stored without clamping, and each step ignores its own
        // failure.
        try { BigMapBridge.nativeSetGameSetting(id, v) } catch (_: Throwable) {}
        try { (act ?: appActivity)?.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)?.edit()?.putInt("ms_$id", v)?.apply() } catch (_: Throwable) {}
    }
}
