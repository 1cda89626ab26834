/*
 * Holds the car-tuning overlay as one singleton: fixed catalogs of categories, wheels, colors,
 * gradients, vinyls and body parts, plus the player's current choices, starting choices and cart.
 * Many catalogs are parallel lists read by index, so entries must be added or removed in step. A
 * monitor Runnable on the main-thread handler polls native vehicle telemetry and tuning receipts
 * every 200 ms while the overlay is showing. It redraws stats when telemetry changes and advances
 * a small purchase state machine through `awaiting`, `deadline` and `receiptSerial` until the
 * server confirms, rejects or times out.
 */
/*
 * Builds an in-game tuning workshop laid over the current activity as a root FrameLayout that
 * fills the content area. show() reads the vehicle's state from native JSON (stage, response,
 * audio profile, mechanical and parts arrays) into working arrays and matching initial copies,
 * then builds the views, calls hideGameHud, sends field 254 and posts monitor to holdHandler.
 * Choices go back to native code through sendTuning, which pads every payload to eight ints.
 * tryConsumeBackPress lets the host send the Back key here. All state lives in this singleton, so
 * only one workshop exists at a time.
 */
/*
 * Builds and drives a full-screen vehicle customization overlay as a singleton object whose fields
 * hold both the view references and the selection state. build creates a transparent root with a
 * camera bar, a hidden stats panel, an extra row and a bottom dock made of a header and a
 * horizontally scrolling card strip. Navigation is a three-level menu tracked by menuLevel:
 * renderCats fills the strip for the current level and uses inRuaGroup to filter CATS by
 * selectedGroup, while the Back button steps the level down or cancels at the top. dismiss tears
 * the views down and clears the shared maps so the next build starts with an empty cart.
 */
/*
 * Builds and rebuilds a horizontally scrolling strip of customization cards over an Activity,
 * driven by shared singleton state. menuLevel chooses between the category list (levels 0 and 1)
 * and the cards of the category at index current (level 2), while selectedGroup feeds the
 * breadcrumb. A card click stores the choice in colorOf or sliderValue, pushes it through
 * sendTuning, records it in cart, then calls refresh. refresh clears the strip, extra row, stats
 * and total and redraws them from that state. Views are created against activity, so it and the
 * container fields must be set before any rendering call.
 */
/*
 * Builds the tuning overlay's option panels: neon cards with a colour stepper, gradient paint
 * cards, a percentage slider, and list-style categories such as engine sound, horn and launch. A
 * pick updates shared state (chosen, neonType, neonColor), is passed to sendTuning or
 * BigMapBridge, and is recorded in cart under the category key before refresh() redraws. Panels
 * add their views to extraRow, so activity and extraRow must be set before a panel is built. An
 * engine preview is ended by stopEnginePreview, which also clears any enginePreviewStop still
 * pending on holdHandler.
 */
/*
 * Builds the tuning menu's cards for each kind of category and turns each tap, slider move or text
 * edit into tuning messages sent through sendTuning or sendBody, plus a cart line. Each handler
 * follows the same order: check VIP access where needed, point the camera with focusCat, record
 * the choice in partSel, chosen, sliderValue or plateText, send it, and then add or remove the
 * category's cart entry. Cart entries are keyed by category key, so a later pick replaces the
 * earlier one. Card handlers call refresh afterwards so the lit card follows the new state.
 */
/*
 * Builds the phone's tuning workshop screen on top of a root FrameLayout, and all its state lives
 * in this one object. The screen offers colour steppers, a custom colour popup, and a cart that
 * lists the chosen parts. Buying runs in a fixed order: requestBudget shows the waiting overlay
 * and sends 252, budget later shows the cart with the server's total, and confirming shows a
 * signature paper before it sends 253 with that total, the quote and the payment choice. While
 * awaiting is non-zero, no new request can start, and popup and sheet each hold at most one
 * visible layer.
 */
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

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.zalvator.game.R
import com.zalvator.launcher.util.HypeStoragePaths
import java.io.File
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Oficina de tunagem do celular: seletores de cor, carrinho e confirmação da compra pelo servidor.
 */
// Oficina de tuning dentro do jogo, aberta por cima da tela.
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
    /**
     * Kind picks how a category is edited; no BASE_CATS entry uses PART or INFO.
     * Only PART is tested in this code: focusCat maps PART categories by slot and every other kind
     * by key.
     */
    private enum class Kind { COLOR, NEON, GRADIENT, LIST, SLIDER, PLATE, PART, INFO }

    private class Cat(
        val key: String, val title: String, val group: Int, val icon: String, val kind: Kind,
        val price: Int, val items: List<String> = emptyList(), val prices: List<Int>? = null,
        val min: Int = 0, val max: Int = 0, val def: Int = 0, val base: Int = 0,
        val slot: Int = -1, val partIds: List<Int> = emptyList(), val vinylIds: List<Int> = emptyList()
    )

    /**
     * hasEngineBank looks up bank for engine indices 22 and above, and listCards uses group for
     * those cards' thumbnails.
     */
    private class EngineOption(
        val profile: Int,
        val bank: String,
        val group: String,
        val name: String,
    )

    // Campos enviados por sendTuning: { field, r, g, b[, a] }.
    private const val F_COLOR1 = 0
    private const val F_COLOR2 = 1
    private const val F_COLOR3 = 2
    private const val F_GLASS = 24  // r/g/b=cor da película, a=opacidade

    private const val CARD_W = 205
    private const val CARD_H = 148
    private const val RED = 0xFFC93D3D.toInt()
    private const val BLUE = 0xFFC93D3D.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val FAINT = 0xFF8D939B.toInt()
    private const val DIM = 0xFFC5C6C8.toInt()

    // Bancos de som de motor extras.
    private val SOUND_BANKS = arrayOf("ks_nissan_gtr", "audi_rs4_2006", "sa_gt500", "hellcat",
        "wdts_nissan_180sx", "mercedes_300sel", "a3dr_viper_rt10", "gmp_c63_amg_normal_2012",
        "ford_transit", "gmp_gc8_typer", "gokart125s", "UMM_Alter", "truck",
        "chevy_impala1959", "ms_bmw_m3_e46")

    // Cache do menu de som do motor e o carimbo de quando foi montado.
    private var engineMenuStamp = Long.MIN_VALUE
    /**
     * The 15 sound bank names line up by order with the last 15 labels of the "enginesound"
     * category: the first 7 labels there ("Padrão do veículo" through "Pesado · Flatbed") have no
     * bank, so label 7 matches SOUND_BANKS[0] and label 21 matches SOUND_BANKS[14].
     */
    private var engineMenu: List<EngineOption> = emptyList()

    /**
     * Parallel to RUA_GLYPHS: both have 7 entries, and a group's glyph sits at the same index.
     */
    private val RUA_GROUPS = listOf("Exterior", "Performance", "Rodas", "Iluminação", "Interior", "Vidros", "Adesivos")
    // Glifos da fonte de ícones, um por grupo de RUA_GROUPS.
    private val RUA_GLYPHS = intArrayOf(
        62948, 61573, 61842, 61675,
        62648, 62160, 62025,
    )

    // Escala da tipografia do layout (1.0 = padrão).
    /**
     * Design-to-screen factor set in show(); dp() and text sizes depend on it, so views must be
     * built after it is set.
     */
    private var scale = 1f

    /**
     * Text faces start as the platform defaults and are used until other faces are assigned.
     */
    private var regular: Typeface = Typeface.DEFAULT
    private var bold: Typeface = Typeface.DEFAULT_BOLD
    // Fonte de ícones das categorias e grupos.
    private var tuningIcons: Typeface = Typeface.DEFAULT_BOLD

    internal var rotationProgress = 180
    /**
     * Parallel to GROUP_TAG: the group at index i belongs to tag GROUP_TAG[i], so "RODAS" (index
     * 2) is tagged "MECANICA".
     */
    private val GROUPS = listOf("PINTURA", "LUZES", "RODAS", "SUSPENSÃO", "DESEMPENHO", "CARROCERIA", "EXTRAS")
    private val GROUP_TAG = listOf("VISUAL", "VISUAL", "MECANICA", "MECANICA", "MECANICA", "VISUAL", "EXTRAS")

    /**
     * Parallel to VINYL_TEXTURES (15 entries each); index 0, "Nenhum", is the only entry with an
     * empty texture name.
     */
    private val VINYLS = listOf(
        "Nenhum", "Fibra Carbono", "Camuflagem", "Hexágono", "Listras", "Chamas", "Xadrez",
        "Bolinhas", "Camo Digital", "Estrelas", "Tribal", "Raios", "Ondas", "Favo", "Diagonal",
    )

    // Nome da textura de cada vinil de VINYLS. "" = sem textura.
    private val VINYL_TEXTURES = listOf(
        "",
        "carbono", "camuflagem", "hexagono", "listras", "chamas", "xadrez", "bolinhas",
        "camo_digital", "estrelas", "tribal", "raios", "ondas", "favo", "diagonal",
    )

    /**
     * Each pair is label and price, and the list runs parallel to WHEEL_IDS (55 entries each), so
     * a new wheel needs a model ID at the same position. "wheelmodel" takes its labels and prices
     * from here by index.
     */
    private val WHEELS = listOf(
        "Padrão" to 0,
        "VIP 1" to 5000, "VIP 2" to 5000, "VIP 3" to 5000, "VIP 4" to 5000, "VIP 5" to 5000,
        "VIP 6" to 5000, "VIP 7" to 5000, "VIP 8" to 5000, "VIP 9" to 5000, "VIP 10" to 5000,
        "Scooby" to 8000, "Bergm" to 8000, "Darkblade" to 8000, "SMSR" to 8000, "Splinces" to 8000,
        "Tenzor" to 8000, "VSKF" to 8000, "Watanabe" to 8000, "Wolfrace" to 8000,
        "Roda 1" to 6000, "Roda 2" to 6000, "Roda 3" to 6000, "Roda 4" to 6000, "Roda 5" to 6000,
        "Roda 6" to 6000, "Roda 7" to 6000, "Roda 8" to 6000, "Roda 9" to 6000, "Roda 10" to 6000,
        "Roda 11" to 6000, "Roda 12" to 6000, "Roda 13" to 6000, "Roda 14" to 6000, "Roda 15" to 6000,
        "Roda 16" to 6000, "Roda 17" to 6000,
        "AF140" to 12000, "AF141" to 12000, "Lex Fire" to 12000, "Lex Myst" to 12000,
        "TF Brake" to 15000, "TF Donut" to 15000, "TF Lollipop" to 15000, "TF Pizza" to 15000,
        "TF Wave" to 15000, "TF Zombie" to 15000, "Turbofan" to 15000,
        "Donk" to 12000, "Meshes" to 12000, "Uzi" to 12000, "Weed" to 12000,
        "HLW 1" to 10000, "HLW 2" to 10000, "Mansory V10" to 25000,
    )

    // Model ID de cada roda, na mesma ordem de WHEELS.
    private val WHEEL_IDS = listOf(
        0,
        // VIP 1..10
        14642, 16776, 16777, 16778, 16779, 16780,
        16781, 16782, 18102, 18107,
        // Scooby, Bergm, Darkblade, SMSR, Splinces, Tenzor, VSKF, Watanabe, Wolfrace
        18108, 18110, 18111, 18162, 18163, 18168, 18169, 18170, 18171,
        // Roda 1..17
        18172, 18173, 18174, 18175, 18176, 18177, 18178, 18179,
        18180, 18181, 18182, 18183, 18184, 18185, 18186, 18187, 18188,
        // AF140, AF141, Lex Fire, Lex Myst
        18189, 18190, 18191, 18192,
        // TF Brake, TF Donut, TF Lollipop, TF Pizza, TF Wave, TF Zombie, Turbofan
        18193, 18194, 18195, 18196, 18197, 18198, 18199,
        // Donk, Meshes, Uzi, Weed
        18860, 18861, 19199, 19275,
        // HLW 1, HLW 2, Mansory V10
        19276, 19596, 19901,
    )

    /**
     * Label and price per engine stage; "stage" splits the pairs into its option list and price
     * list, so index 3 is "Stage 3" at 180000.
     */
    private val STAGES = listOf("Original" to 0, "Stage 1" to 70000, "Stage 2" to 120000, "Stage 3" to 180000, "Stage 4" to 250000)

    // Catálogo base das categorias de tuning.
    private val BASE_CATS = listOf(
        Cat("stage", "Motor", 4, "gear", Kind.LIST, 0, STAGES.map { it.first }, STAGES.map { it.second }),
        Cat(
            "enginesound", "Som do motor", 4, "speaker", Kind.LIST, 0,
            listOf(
                "Padrão do veículo",
                "Motor original (GTA)",
                "Soundize · Toyota 4A-GE",
                "Compacto · Bravura",
                "Esportivo · Infernus",
                "Muscle · Buffalo",
                "Pesado · Flatbed",
                "Nissan GT-R · V6",
                "Audi RS4 · V8",
                "Shelby GT500 · V8 clássico",
                "Charger Hellcat · V8 supercharged",
                "Nissan 180SX · I4 turbo",
                "Mercedes 300 SEL · I6",
                "Dodge Viper RT/10 · V10",
                "Mercedes C63 AMG · V8",
                "Ford Transit · van",
                "Subaru GC8 · boxer turbo",
                "Kart · 125 cc",
                "UMM Alter · utilitário",
                "Caminhão · diesel",
                "Chevrolet Impala · V8 clássico",
                "BMW M3 E46 · I6",
            ),
            listOf(0, 0, 25000, 15000, 15000, 15000, 15000, 25000, 25000, 25000, 25000, 25000, 25000, 25000, 25000, 25000, 25000, 25000, 25000, 25000, 25000, 25000),
        ),
        Cat("launch", "Launch Control", 4, "car", Kind.LIST, 25000, listOf("Desativado", "Modo 1 · +8% na saída", "Modo 2 · +16% na saída", "Modo 3 · +24% na saída")),
        Cat("brakes", "Freios", 4, "gear", Kind.LIST, 0, listOf("Original", "Esportivo", "Competição", "Máximo"), listOf(0, 18000, 36000, 54000)),
        Cat("weight", "Peso do veículo", 4, "car", Kind.LIST, 0, listOf("Original", "Alívio 7%", "Alívio 14%", "Alívio 21%", "Lastro +7%", "Lastro +14%", "Lastro +21%"), listOf(0, 15000, 30000, 45000, 15000, 30000, 45000)),
        Cat("tyres", "Pneus · aderência", 4, "circle", Kind.LIST, 0, listOf("Original", "Esportivo", "Competição", "Máximo"), listOf(0, 16000, 32000, 48000)),
        Cat("damping", "Molas e amortecedores", 3, "arrow_up", Kind.LIST, 0, listOf("Original", "Firme", "Esportivo", "Competição"), listOf(0, 18000, 36000, 54000)),
        Cat("gearing", "Transmissão", 4, "gear", Kind.LIST, 0, listOf("Original", "Curta", "Muito curta", "Longa", "Muito longa"), listOf(0, 25000, 50000, 25000, 50000)),
        Cat("nitro", "Nitro", 4, "star", Kind.LIST, 8000, listOf("Nitro 2x", "Nitro 5x", "Nitro 10x"), base = 4),
        Cat("suspheight", "Altura visual", 3, "arrow_down", Kind.SLIDER, 18000, min = -30, max = 30, def = 0),
        Cat("hydraulics", "Hidráulica", 3, "arrow_up", Kind.LIST, 30000, listOf("Desativada", "Instalada")),
        Cat("wheelmodel", "Modelo de roda", 2, "circle", Kind.LIST, 0, WHEELS.map { it.first }, WHEELS.map { it.second }),
        Cat("wheelcolor", "Cor das rodas", 2, "image", Kind.COLOR, 5000),
        Cat("size", "Tamanho da roda", 2, "circle", Kind.SLIDER, 10000, def = 100, min = 60, max = 150),
        Cat("width", "Largura do pneu", 2, "swap", Kind.SLIDER, 12000, def = 0, min = -20, max = 40),
        Cat("offset", "Offset (afastamento)", 2, "swap", Kind.SLIDER, 15000, def = 0, min = -30, max = 30),
        Cat("camber", "Camber (inclinação)", 2, "circle", Kind.SLIDER, 15000, def = 0, min = -15, max = 15),
        Cat("maincolor", "Cor do veículo", 0, "image", Kind.COLOR, 5000),
        Cat("secondcolor", "Cor secundária", 0, "image", Kind.COLOR, 5000),
        Cat("vinyl", "Vinil degradê", 0, "swap", Kind.GRADIENT, 10000),
        Cat("vinylcustom", "Vinil textura", 0, "grid", Kind.LIST, 30000, VINYLS),
        Cat("neon", "Neon", 1, "star", Kind.NEON, 20000, listOf("Desligado", "Fixo", "Arco-íris", "Piscante", "Pulso")),
        Cat("lightcolor", "Cor do farol", 1, "eye", Kind.COLOR, 8000),
        Cat("toner", "Vidros", 1, "moon", Kind.COLOR, 10000),
        Cat("headmask", "Máscara dos faróis", 1, "eye", Kind.SLIDER, 8000, min = 0, max = 100),
        Cat("horn", "Buzina", 6, "speaker", Kind.LIST, 6000, listOf(
            "Original", "Curta", "Caminhão 1", "Caminhão 2", "Buzina de ar", "Barco 1", "Barco 2",
            "Barco 3", "Carro", "Diesel", "Airhorn", "Automóvel", "Carro 2", "Dupla", "Caminhão 3", "Clássica")),
        Cat("plate", "Placa", 6, "edit", Kind.PLATE, 3000),
    )

    // Peças por slot: nome, ícone e preço.
    private val SLOTS = listOf(
        Triple("Spoiler", "car", 8000),
        Triple("Capô", "car", 7000),
        Triple("Teto", "car", 5000),
        Triple("Saias laterais", "swap", 6000),
        Triple("Faróis extras", "eye", 4000),
        Triple("Escapamento", "car", 5000),
        Triple("Para-choque dianteiro", "car", 7000),
        Triple("Para-choque traseiro", "car", 7000),
        Triple("Entradas de ar", "swap", 4000),
        Triple("Quebra-mato dianteiro", "car", 5000),
        Triple("Quebra-mato traseiro", "car", 5000),
        Triple("Estéreo · Spotify", "speaker", 6000),
    )

    /**
     * Starts as BASE_CATS and, being a var, can be pointed at another list while the read-only
     * BASE_CATS stays untouched.
     */
    private var CATS: List<Cat> = BASE_CATS
    /**
     * One entry per SLOTS row (12), so the array size must follow the length of SLOTS.
     */
    private val partSel = IntArray(12)      // escolha atual da peça por slot de SLOTS
    /**
     * Same length as partSel, so current and starting part choices can be compared slot by slot.
     */
    private val initialParts = IntArray(12)  // estado inicial das peças por slot

    private val flagAssets = HashMap<Int, String>()
    /**
     * Chosen colour per category key, read back to mark the selected card and to pair the toner
     * colour with its opacity.
     */
    private val colorOf = HashMap<String, Int>()       // chave da categoria -> ARGB
    private var neonColor = 0xFFC62828.toInt()
    private val sliderValue = HashMap<String, Int>()
    internal var plateText = ""

    /**
     * One entry per key of mechanicalKeys, in the same order, so mechanics[2] belongs to "tyres".
     */
    private val mechanics = IntArray(5)
    private val initialMechanics = IntArray(5)
    /**
     * These keys match categories in BASE_CATS, and their order fixes the index used in mechanics
     * and initialMechanics.
     */
    private val mechanicalKeys = listOf("brakes", "weight", "tyres", "damping", "gearing")
    // Valor de cada opção: peso (alívio negativo, lastro positivo) e câmbio (curta negativa, longa positiva).
    private val weightModes = listOf(0, -1, -2, -3, 1, 2, 3)
    /**
     * Parallel to the "gearing" options and the same idea as weightModes, e.g. option 4, "Muito
     * longa", maps to 2; in weightModes, option 5, "Lastro +14%", maps to 2 and option 1, "Alívio
     * 7%", maps to -1.
     */
    private val gearModes = listOf(0, -1, -2, 1, 2)
    /**
     * Keeps insertion order, so iteration lists items in the order they were first added; putting
     * an existing key again replaces the value but keeps its place.
     */
    private val cart = LinkedHashMap<String, CartItem>()
    /**
     * Keys include stage, launch, enginesound and each entry of mechanicalKeys, each mapped to the
     * selected option.
     */
    private val chosen = HashMap<String, Int>()   // escolha atual por categoria
    private var vehicleVip = false
    /**
     * 0 is reported in the success toast as paid by bank; any other value as paid in hand.
     */
    /**
     * 0 means pay from the bank and 1 means pay in cash. The field lives on the object, so the
     * last choice is already selected the next time the cart opens.
     */
    private var paymentChoice = 0
    /**
     * 0 means nothing is pending; 1 waits for a receipt with status 1 (a quote) and 2 for status 2
     * (saved); while non-zero, status 3 or passing `deadline` ends the wait.
     */
    private var awaiting = 0
    /**
     * Compared with SystemClock.uptimeMillis(), so it must be set on that same clock.
     */
    private var deadline = 0L
    /**
     * Highest receipt serial already handled; a receipt counts only if its serial is strictly
     * greater, so the same receipt seen on later polls does nothing.
     */
    private var receiptSerial = 0L
    private var perf = JSONObject()
    /**
     * Starts empty, so the first telemetry string, even "{}", differs and triggers one
     * renderStats().
     */
    private var lastPerf = ""
    /**
     * Runs on holdHandler and reposts itself every 200 ms; the loop ends when the overlay is
     * hidden, after a confirmed save or after a timeout, since those paths return before the
     * repost.
     */
    private val monitor = object : Runnable {
        override fun run() {
            if (!isShowing) return
            // Telemetria do veículo; os stats só são redesenhados quando ela muda.
            val json = runCatching { BigMapBridge.nativeVehiclePerformance(0) }.getOrDefault("{}")
            if (json != lastPerf) {
                lastPerf = json
                // Bad JSON becomes an empty object rather than an exception, so renderStats()
                // always gets a non-null perf.
                perf = runCatching { JSONObject(json) }.getOrElse { JSONObject() }
                renderStats()
            }
            // A failing native call or unparsable text gives null and skips all receipt handling
            // for this tick; a missing "serial" reads as 0 and never passes the check.
            val receipt = runCatching { JSONObject(BigMapBridge.nativeTuningReceipt()) }.getOrNull()
            if (receipt != null && receipt.optLong("serial") > receiptSerial) {
                receiptSerial = receipt.optLong("serial")
                // Status 4 informa se o veículo é VIP (price == 1).
                if (receipt.optInt("status") == 4) {
                    vehicleVip = receipt.optInt("price") == 1
                    // The VIP update runs whatever `awaiting` holds, and since status 4 matches
                    // none of the branches below, it never ends a pending wait.
                    refresh()
                }
                // Each pending state accepts only its own success status, e.g. awaiting 1 ignores
                // a status 2 receipt and keeps waiting until status 1, status 3 or the deadline.
                if (awaiting == 1 && receipt.optInt("status") == 1) {
                    awaiting = 0
                    closeSheet()
                    budget(receipt.optInt("price"), receipt.optInt("quote"))
                } else if (awaiting == 2 && receipt.optInt("status") == 2) {
                    awaiting = 0
                    // Success with awaiting 2 closes the overlay and returns without reposting, so
                    // polling stops here.
                    HypePhone.appToast("Tuning salvo. Pago ${fmtPrice(receipt.optInt("price"))} ${if (paymentChoice == 0) "pelo banco" else "em mãos"}.")
                    dismiss()
                    return
                } else if (awaiting != 0 && receipt.optInt("status") == 3) {
                    // A rejection clears the wait and closes the sheet but, unlike success or
                    // timeout, keeps the overlay and the polling loop alive.
                    awaiting = 0
                    closeSheet()
                    HypePhone.appToast("Compra não concluída. Confira a mensagem do servidor.")
                }
            }
            // Checked after receipt handling, so a receipt that arrives on the last tick before
            // the deadline still wins over the timeout.
            if (awaiting != 0 && SystemClock.uptimeMillis() > deadline) {
                awaiting = 0
                closeSheet()
                HypePhone.appToast("Sem confirmação do servidor. Confira seu saldo antes de tentar novamente.")
                cancel()
                return
            }
            // Reached only while the overlay stays open and no branch above returned.
            holdHandler.postDelayed(this, 200L)
        }
    }
    // Paleta de cores: nome e ARGB.
    private val COLORS = listOf(
        "Branco" to -657931,
        "Preto" to -15658735,
        "Grafite" to -12828860,
        "Prata" to -4670270,
        "Vermelho" to -3790808,
        "Vinho" to -9626844,
        "Laranja" to -37632,
        "Amarelo" to -10752,
        "Verde" to -13730510,
        "Verde limão" to -6501376,
        "Ciano" to -16729900,
        "Azul" to -15374912,
        "Azul marinho" to -15918260,
        "Roxo" to -9823334,
        "Rosa" to -1294214,
        "Marrom" to -10665929,
        "Bege" to -2636637,
        "Dourado" to -3562969,
        "Bronze" to -7579093,
        "Turquesa" to -15024996,
    )
    // Gradientes de vinil de duas cores: ARGB inicial e final.
    private val GRADIENTS = listOf(
        "Fogo" to (-49920 to -10752),
        "Oceano" to (-16729900 to -15064194),
        "Neon" to (-2080517 to -16718337),
        "Pôr do sol" to (-37120 to -7860657),
        "Floresta" to (-8978685 to -14983648),
        "Aço" to (-1249295 to -14273992),
        "Sangue" to (-59580 to -15073280),
        "Galáxia" to (-8630785 to -15924703),
    )

    // Cache LRU das texturas de vinil, com no máximo 32 entradas.
    private val vinylCache: MutableMap<String, BitmapDrawable?> = object : LinkedHashMap<String, BitmapDrawable?>(32, 0.75f, true) {
        // Built with access order (third argument true), so reads refresh an entry; adding the
        // 33rd texture evicts the one used least recently.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BitmapDrawable?>?) = size > 32
    }
    // Instância fixa para que removeCallbacks cancele o mesmo Runnable que foi agendado.
    private val enginePreviewStop = Runnable { stopEnginePreview() }
    /**
     * Bound to the main looper, so the monitor and anything else posted here run on the UI thread.
     */
    internal val holdHandler = Handler(Looper.getMainLooper())

    /**
     * Checked on entry by most methods, which do nothing while it is null.
     */
    private var activity: Activity? = null
    /**
     * Non-null only between build and dismiss, and dismiss returns early without it, so the camera
     * restore, HUD restore and view removal run only while an overlay is attached.
     */
    private var root: FrameLayout? = null
    /**
     * Holds the single full-screen layer, either the waiting overlay or the cart, so a new one can
     * close the old one first.
     */
    private var sheet: View? = null
    private var popup: PopupWindow? = null
    /**
     * Index into RUA_GROUPS set by a level-0 card; renderCats passes it to inRuaGroup at the
     * deeper levels.
     */
    private var selectedGroup = 0
    /**
     * Holds an index into the full CATS list, not a position within the filtered strip.
     */
    private var current = 0
    /**
     * Levels 0 and 1 list categories, and any level of 2 or more shows the current category's
     * cards; the back button is visible above 0.
     */
    private var menuLevel = 0 // 0 grupos, 1 coleções, 2 produtos
    private var initialStage = 0
    /**
     * The initial* values hold what show() read, while the working copies start out equal to them.
     */
    private var initialResponse = 0
    private var initialEngineSound = 0
    private var edited = false
    private var totalLabel: TextView? = null
    private var strip: LinearLayout? = null
    private var catList: LinearLayout? = null
    private var statsBox: LinearLayout? = null
    private var extraRow: LinearLayout? = null
    private var stripScroll: HorizontalScrollView? = null
    private var crumbLabel: TextView? = null
    private var backButton: View? = null
    /**
     * Index into the neon category's items; 0 is the "off" card.
     */
    private var neonType = 0

    private fun engineOptions(): List<EngineOption> {
        val context = activity ?: return engineMenu
        val directory = File(HypeStoragePaths.rootWithSlash(context), "soundize")
        val source = File(directory, "tuning-menu.txt")
        val stamp = if (source.isFile) {
            source.lastModified() * 31 + source.length()
        } else {
            -1L
        }
        if (stamp == engineMenuStamp) return engineMenu
        engineMenuStamp = stamp
        engineMenu = if (stamp < 0) {
            emptyList()
        } else {
            runCatching {
                source.readLines().mapNotNull { line ->
                    val parts = line.trim().split(*charArrayOf('|'))
                    val profile = parts.getOrNull(0)?.trim()?.toIntOrNull()
                    if (line.isBlank() || line.startsWith("#") || parts.size < 5 ||
                        profile == null || profile !in 22..255 || parts[2].isBlank()
                    ) {
                        null
                    } else {
                        EngineOption(profile, parts[2].trim(), parts[3].trim(), parts[4].trim())
                    }
                }.distinctBy { it.profile }
            }.getOrDefault(emptyList())
        }
        return engineMenu
    }

    private fun engineOption(profile: Int): EngineOption? =
        if (profile < 22) null else engineOptions().firstOrNull { it.profile == profile }

    private fun engineCat(base: Cat): Cat {
        val defs = engineOptions()
        if (defs.isEmpty()) return base
        val internal = base.items.size
        val highest = maxOf(internal, defs.maxOf { it.profile } + 1)
        val items = (0 until highest).map { value ->
            base.items.getOrNull(value) ?: engineOption(value)?.name.orEmpty()
        }
        val prices = (0 until highest).map { value -> base.prices?.getOrNull(value) ?: 25_000 }
        return Cat(base.key, base.title, base.group, base.icon, base.kind, base.price, items, prices)
    }

    private fun engineOrder(cat: Cat): List<Int> =
        (0 until minOf(22, cat.items.size)).toList() +
            engineOptions().map { it.profile }.filter { it < cat.items.size && cat.items[it].isNotEmpty() }

    private fun groupThumb(group: String): View = text(group, 11, true, Color.WHITE).apply {
        gravity = Gravity.CENTER
        maxLines = 2
    }

    /**
     * Gera as categorias de bandeiras a partir do catálogo de vinis. Lista os
     * modelos com IDs 45-302, agrupados pela letra inicial do nome e sem
     * mostrar o ID cru.
     */
    private fun flagCats(): List<Cat> {
        flagAssets.clear()
        val byLetter = sortedMapOf<String, MutableList<Pair<Int, String>>>()
        val lines = runCatching {
            activity!!.assets.open("hud/vinyls/flags.tsv").bufferedReader().use { it.readLines() }
        }.getOrDefault(emptyList())
        for (line in lines) {
            val fields = line.split(*charArrayOf('\t'), limit = 3)
            if (fields.size != 3) continue
            val id = fields[0].toIntOrNull() ?: continue
            if (id !in 45 until 303) continue
            flagAssets[id] = fields[2]
            val initial = Regex("\\p{M}+").replace(Normalizer.normalize(fields[1], Normalizer.Form.NFD), "")
                .uppercase(Locale.ROOT)
                .firstOrNull()?.toString() ?: "#"
            byLetter.getOrPut(initial) { ArrayList() }.add(id to fields[1])
        }
        return byLetter.map { (letter, flags) ->
            val sorted = flags.sortedBy { it.second }
            Cat("flag_$letter", "Bandeiras $letter", 0, "grid", Kind.LIST, 30000,
                sorted.map { it.second }, vinylIds = sorted.map { it.first })
        }
    }

    private fun buildCats(): List<Cat> {
        val vehicle = runCatching { JSONObject(BigMapBridge.nativeVehicleParts()) }.getOrNull()
        val mine = mutableListOf<Cat>().apply {
            vehicle
                ?.takeIf { it.optBoolean("inVehicle") }
                ?.let { parts ->
                    val bySlot = HashMap<Int, ArrayList<Pair<Int, String>>>()
                    val list = parts.optJSONArray("parts") ?: JSONArray()
                    val defaults = parts.optJSONArray("defaults")
                    for (i in 0 until list.length()) {
                        val o = list.optJSONObject(i) ?: continue
                        val s = o.optInt("slot", -1)
                        if (s in SLOTS.indices) {
                            bySlot.getOrPut(s) { ArrayList() }
                                .add(o.optInt("id") to o.optString("name"))
                        }
                    }
                    for (s in SLOTS.indices) {
                        val ids = bySlot[s]?.sortedBy { it.first } ?: emptyList()
                        val defaultId = defaults?.optInt(s) ?: 0
                        if (ids.isEmpty() && defaultId == 0) {
                            if (s == 6 && parts.optInt("model") == 14905) {
                                add(Cat("part6_info", SLOTS[s].first, 5, SLOTS[s].second,
                                    Kind.INFO, 0))
                            }
                            continue
                        }
                        val vehicleName = parts.optString("name")
                        val labels = mutableListOf<String>().apply {
                            add(if (defaultId > 0) "Padrão de fábrica" else "")
                            if (defaultId > 0) add("Remover peça")
                            ids.forEachIndexed { index, value ->
                                add(partLabel(value.second, value.first, index, vehicleName))
                            }
                        }
                        val values = listOf(0) + (if (defaultId > 0) listOf(-1) else emptyList()) +
                            ids.map { it.first }
                        val title = if (parts.optInt("model") == 15113 && s == 7)
                            "Escapamento" else SLOTS[s].first
                        add(Cat("part$s", title, 5, SLOTS[s].second, Kind.PART,
                            SLOTS[s].third, labels, slot = s, partIds = values))
                    }
                    if (isEmpty()) add(Cat("body_info", "Carroceria", 5, "", Kind.INFO, 0))
                }
                ?: add(Cat("body_info", "Carroceria", 5, "", Kind.INFO, 0))
        }
        val cats = ArrayList<Cat>()
        for (cat in BASE_CATS) {
            if (cat.key == "enginesound" && !perf.optBoolean("audioSupported")) continue
            if (cat.key == "enginesound") {
                cats.add(engineCat(cat))
                continue
            }
            if (cat.key in setOf("stage", "launch", "brakes", "weight", "tyres",
                    "damping", "gearing") &&
                !perf.optBoolean("supported") ||
                cat.group == 2 && vehicle != null && !vehicle.optBoolean("wheels", true)
            ) {
                continue
            }
            // As peças do veículo entram antes da primeira categoria do grupo 6.
            if (cat.group == 6 && cats.none { it.group == 5 }) cats.addAll(mine)
            cats.add(cat)
            if (cat.key == "vinylcustom") cats.addAll(flagCats())
        }
        return cats
    }

    /**
     * The overlay counts as open only while root has a parent, so detaching root is what marks it
     * closed.
     */
    val isShowing: Boolean get() = root?.parent != null

    /**
     * Converts 1920x1080 design units to pixels, rounding to nearest: with scale 0.5, 15 becomes
     * (7.5 + 0.5).toInt() = 8.
     */
    private fun dp(value: Int) = (value * scale + 0.5f).toInt()
    // Same 1920x1080 design units as dp(); the layout code sizes its views with u().
    private fun u(v: Int) = dp(v)
    private fun bg(
        color: Int = 0x3025272A,
        radius: Int = 14,
        stroke: Int = 0x66FFFFFF,
        selected: Boolean = false
    ) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = 0f
        // When scale is below 0.5, dp(1) rounds to 0, so coerceAtLeast(1) keeps the border at
        // least one pixel wide.
        setStroke(dp(if (selected) 3 else 1).coerceAtLeast(1), if (selected) 0xFFC93D3D.toInt() else stroke)
    }

    private fun text(value: String, size: Int = 18, strong: Boolean = false, color: Int = 0xFFFFFFFF.toInt()) =
        TextView(requireNotNull(activity)).apply {
            this.text = value
            setTextColor(color)
            // Sets the size in raw pixels from design units times scale, so text scales with the
            // layout and not with the user's font size.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale)
            typeface = if (strong) bold else regular
            includeFontPadding = false
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

    private fun icon(id: Int, description: String = "", pad: Int = 10) =
        ImageView(requireNotNull(activity)).apply {
            setImageResource(id)
            contentDescription = description
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
        }

    private fun drawn(kind: String, color: Int = 0xFFFFFFFF.toInt(), pad: Int = 10) =
        ImageView(requireNotNull(activity)).apply {
            setImageDrawable(HypePhoneIcons.IconDrawable(kind, color, 0.9f))
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
        }

    private fun glyph(code: Int, size: Int = 34) = TextView(requireNotNull(activity)).apply {
        // Character.toChars gives a surrogate pair for code points above 0xFFFF.
        this.text = String(Character.toChars(code))
        typeface = tuningIcons
        setTextColor(0xFFFFFFFF.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(size).toFloat())
        includeFontPadding = false
        gravity = Gravity.CENTER
    }

    /**
     * RUA_GLYPHS needs an entry for every group index, or this throws.
     */
    private fun groupArt(index: Int) = glyph(RUA_GLYPHS[index], 34)
    private fun categoryArt() = glyph(0xf013, 34)
    private fun itemArt() = FrameLayout(requireNotNull(activity)).apply {
        addView(glyph(0xf1b9, 32), FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER))
        // The small glyph sits at the bottom-right over the larger centered one.
        addView(glyph(0xf013, 14), FrameLayout.LayoutParams(dp(20), dp(20), Gravity.END or Gravity.BOTTOM))
    }

    // Miniatura da textura do vinil, reduzida (inSampleSize 4); falhas ficam em cache como null.
    private fun vinylThumb(index: Int): ImageView = vinylThumb(VINYL_TEXTURES[index], VINYLS[index])

    private fun vinylThumb(name: String, label: String): ImageView {
        // getOrPut treats a null entry as absent, so a texture that failed to load is tried again
        // on the next call, while a successful decode is reused.
        val drawable = vinylCache.getOrPut(name) {
            runCatching {
                requireNotNull(activity).assets.open("hud/vinyls/$name.png").use {
                    // inSampleSize 4 decodes at a quarter of each side, so a 1024x1024 texture
                    // becomes 256x256.
                    val o = BitmapFactory.Options().apply { inSampleSize = 4 }
                    BitmapDrawable(requireNotNull(activity).resources, BitmapFactory.decodeStream(it, null, o))
                }
            }.getOrNull()
        }
        return ImageView(requireNotNull(activity)).apply {
            setImageDrawable(drawable)
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = label
        }
    }

    private fun arrow(description: String, next: Boolean, action: () -> Unit) = icon(
        R.drawable.hype_creator_arrow_left,
        description,
        12
    ).apply {
        // Both arrows use the left-arrow drawable, and the next arrow is that image turned 180
        // degrees.
        if (next) rotation = 180f
        setOnClickListener { action() }
    }

    /**
     * Groups digits with the default locale's separator and then turns commas into dots, so
     * 1234567 gives "R$ 1.234.567" in a comma locale.
     */
    internal fun fmtPrice(v: Int): String =
        "R$ " + String.format("%,d", v).replace(',', '.')

    private fun partLabel(name: String, id: Int, index: Int, vehicleName: String): String {
        // For ids of 14000 and above, "spoiler_b" gives "Kit B". With vehicle "sultan",
        // "spoiler_c_sultan" skips the trailing-letter rule but matches the prefix rule, giving
        // "Kit C". Names that match neither rule fall back to "Modelo index+1".
        return if (id >= 14000) {
            val clean = "_" + vehicleName
            (if (name.endsWith(clean)) null
            else Regex("_([a-z])$").find(name)?.groupValues?.get(1)?.let { "Kit ${it.uppercase(Locale.ROOT)}" })
                ?: Regex("^[a-z]+(?:_[lr])?_([a-z])_").find(name)?.groupValues?.get(1)?.let { "Kit ${it.uppercase(Locale.ROOT)}" }
                ?: "Modelo ${index + 1}"
        } else {
            "Modelo ${index + 1}"
        }
    }

    private fun sendBody() {
        // Slots 0-7 go out on field 22 and slots 8-11 on field 23, so partSel needs at least 12
        // entries.
        sendTuning(22, partSel[0], partSel[1], partSel[2], partSel[3], partSel[4], partSel[5], partSel[6], partSel[7])
        sendTuning(23, partSel[8], partSel[9], partSel[10], partSel[11])
    }

    private fun sendTuning(field: Int, vararg values: Int) {
        // Only fields below 30 set edited, so field 254 from show() leaves it false.
        if (field < 30) edited = true
        // O pacote do nativo tem sempre 8 ints.
        try {
            // copyOf(8) fills with zeros or cuts to eight values, so sendTuning(254) sends eight
            // zeros. If the native method is not linked, the call has no effect.
            BigMapBridge.nativeTuningAction(field, values.copyOf(8))
        } catch (e: UnsatisfiedLinkError) {
        }
    }

    @JvmStatic
    fun tryConsumeBackPress(): Boolean {
        if (!isShowing) return false
        // Compra/aplicacao em andamento: Voltar e ignorado.
        if (awaiting != 0) return true
        // Layers close innermost first: sheet, then popup, then menu level, and only then the
        // whole overlay.
        if (sheet != null) {
            closeSheet()
            return true
        }
        popup?.takeIf { it.isShowing }?.let {
            it.dismiss()
            return true
        }
        // Voltar com menu aberto retrocede um nivel; so no nivel principal fecha a oficina.
        if (menuLevel > 0) {
            menuLevel--
            refresh()
            return true
        }
        // Every path returns true while the overlay is showing, so the host never handles Back
        // itself during that time.
        cancel()
        return true
    }

    private fun closeSheet() {
        (sheet?.parent as? ViewGroup)?.removeView(sheet)
        sheet = null
    }

    @JvmStatic
    fun show(act: Activity) {
        // A second call while open returns early, so root is never added twice.
        if (isShowing || act.isFinishing || act.isDestroyed) return
        activity = act
        edited = false
        awaiting = 0
        vehicleVip = false
        // Guarda o serial do recibo atual.
        receiptSerial = runCatching {
            // A missing or unparsable receipt leaves the serial at 0.
            JSONObject(BigMapBridge.nativeTuningReceipt()).optLong("serial")
        }.getOrDefault(0L)

        lastPerf = runCatching {
            BigMapBridge.nativeVehiclePerformance(0)
        }.getOrDefault("{}")
        // Any native or parse failure gives an empty object, so every optInt below reads 0.
        perf = runCatching { JSONObject(lastPerf) }.getOrDefault(JSONObject())
        initialStage = perf.optInt("stage")
        initialResponse = perf.optInt("response")
        // For example, 300 becomes 255 and -1 becomes 0.
        initialEngineSound = perf.optInt("audioProfile").coerceIn(0, 255)
        chosen["stage"] = initialStage
        chosen["launch"] = initialResponse
        chosen["enginesound"] = initialEngineSound
        for (index in mechanics.indices) {
            mechanics[index] = perf.optJSONArray("mechanical")?.optInt(index) ?: 0
            initialMechanics[index] = mechanics[index]
            // Slots 1 and 4 store the index of the raw value in weightModes or gearModes. An
            // unknown value gives indexOf -1, which is clamped to 0 and selects the first option.
            chosen[mechanicalKeys[index]] = when (index) {
                1 -> weightModes.indexOf(mechanics[index])
                4 -> gearModes.indexOf(mechanics[index])
                else -> mechanics[index]
            }.coerceAtLeast(0)
        }
        val metrics = act.resources.displayMetrics
        // Takes the smaller ratio so the layout fits both axes: 2400x1080 gives min(1.25, 1.0) =
        // 1.0.
        scale = minOf(metrics.widthPixels / 1920f, metrics.heightPixels / 1080f)
        regular = HypeOrgStyle.face(act)
        bold = HypeOrgStyle.face(act, true)
        tuningIcons = runCatching {
            Typeface.createFromAsset(act.assets, "fonts/fa-solid-900.ttf")
        }.getOrDefault(Typeface.DEFAULT_BOLD)
        current = 0
        rotationProgress = 180
        menuLevel = 0
        selectedGroup = 0
        partSel.indices.forEach {
            partSel[it] = perf.optJSONArray("parts")?.optInt(it) ?: 0
            initialParts[it] = partSel[it]
        }
        // CATS is rebuilt on every show, after the values above have been read.
        CATS = buildCats()

        build(act)
        // build() must create root first, and -1 (MATCH_PARENT) on both axes covers the whole
        // content area.
        act.addContentView(root, FrameLayout.LayoutParams(-1, -1))
        hideGameHud()
        runCatching { BigMapBridge.nativeSetRadialOpen(true) }
        // Câmera de veículo.
        runCatching { CharCreatorBridge.nativeVehCamSetup() }
        // Campo 254: pedido ao nativo sem valores.
        sendTuning(254)
        refresh()
        // monitor is posted last, once the views exist and refresh() has run with the reset menu
        // state.
        holdHandler.post(monitor)
    }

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
            button.holdRepeat { action() }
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

    internal fun refresh() {
        // Read before the level check, so the breadcrumb at level 2 becomes, for example,
        // "Customização  ›  group  ›  title".
        val cat = CATS[current]
        strip?.removeAllViews()
        extraRow?.removeAllViews()
        crumbLabel?.text = when (menuLevel) {
            0 -> "Customização"
            1 -> "Customização  ›  ${RUA_GROUPS[selectedGroup]}"
            else -> "Customização  ›  ${RUA_GROUPS[selectedGroup]}  ›  ${cat.title}"
        }
        backButton?.visibility = if (menuLevel > 0) View.VISIBLE else View.GONE
        if (menuLevel < 2) {
            renderCats()
        } else when (cat.kind) {
            Kind.COLOR -> colorCards(cat)
            Kind.NEON -> neonCards(cat)
            Kind.GRADIENT -> gradientCards(cat)
            Kind.LIST -> listCards(cat)
            Kind.SLIDER -> sliderCards(cat)
            Kind.PLATE -> plateCard(cat)
            Kind.PART -> partCards(cat)
            // Shows one of two fixed messages, chosen only by whether the key is "part6_info".
            Kind.INFO -> extraRow?.addView(
                text(if (cat.key == "part6_info") "O para-choque de fábrica existe, mas este modelo não tem kits dianteiros compatíveis."
                    else "Entre no veículo como motorista para ver as peças compatíveis com ele.", 15, false, 0xFFC5C6C8.toInt()).apply {
                    maxLines = 2
                    gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(-1, u(46)))
        }
        renderStats()
        totalLabel?.text = fmtPrice(cart.values.sumOf { it.price })
        // Hides the extra row when nothing was added to it, for example after colorCards for any
        // key other than "toner".
        extraRow?.let { it.visibility = if (it.childCount == 0) View.GONE else View.VISIBLE }
    }

    internal fun renderStats() {
        val box = statsBox ?: return
        box.removeAllViews()
        // Each triple gives a label, a value text and a fill fraction, which are drawn as a text
        // row above a bar track.
        statValues().forEach { (name, value, fill) ->
            val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(text(name, 13, false, 0xFF8D939B.toInt()).apply { letterSpacing = .05f }, LinearLayout.LayoutParams(0, u(24), 1f))
            row.addView(text(value, 13, false, 0xFFC5C6C8.toInt()), LinearLayout.LayoutParams(-2, u(24)))
            box.addView(row, LinearLayout.LayoutParams(-1, u(24)))
            val track = FrameLayout(activity!!).apply { background = bg(0x40ffffff, 3, 0) }
            val bar = View(activity!!).apply { background = bg(0xffffffff.toInt(), 3, 0) }
            track.addView(bar, FrameLayout.LayoutParams(0, -1))
            box.addView(track, LinearLayout.LayoutParams(-1, u(5)).apply { topMargin = u(3); bottomMargin = u(18) })
            // Clamped so even an empty stat shows a sliver: fill 0 on a 300 px track gives a 12 px
            // bar, and 1.7 gives the full 300 px.
            val visible = fill.coerceIn(.04f, 1f)
            // The track has no width until it is laid out, so the bar width is set in a posted
            // callback.
            track.post { bar.layoutParams = FrameLayout.LayoutParams((track.width * visible).toInt(), -1); bar.requestLayout() }
        }
        box.addView(text("Valores da configuração. A velocidade alcançada depende do percurso e da tração.", 12, false, 0xFF8D939B.toInt()).apply {
            maxLines = 3
        }, LinearLayout.LayoutParams(-1, u(48)))
    }

    /**
     * With the default price of -1, no ON/OFF badge or price tag is drawn; a price of 0 shows
     * "Grátis" in white, and any other price is formatted in green.
     */
    private fun card(index: Int, selected: Boolean, label: String, thumb: View, price: Int = -1, preview: Boolean = false, click: () -> Unit) {
        val host = activity ?: return
        val view = FrameLayout(host).apply {
            contentDescription = label; isSelected = selected
            background = bg(if (selected) 0xFF242526.toInt() else 0xFF161617.toInt(), 7,
                if (selected) 0xFFFFFFFF.toInt() else 0xFF292B2D.toInt())
            setOnClickListener { click() }
        }
        // Preview cards stretch the thumb across a wide well at the top; otherwise the thumb sits
        // at a fixed size in a centred well.
        if (preview) {
            val well = FrameLayout(host).apply { background = bg(0xFF08090A.toInt(), 7, 0xFF303234.toInt()) }
            well.addView(thumb, FrameLayout.LayoutParams(-1, -1))
            view.addView(well, FrameLayout.LayoutParams(u(191), u(105), Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                .apply { topMargin = u(8) })
        } else {
            val well = FrameLayout(host).apply { background = bg(0xFF08090A.toInt(), 60) }
            well.addView(thumb, FrameLayout.LayoutParams(u(45), u(45), Gravity.CENTER))
            view.addView(well, FrameLayout.LayoutParams(u(72), u(72), Gravity.CENTER)
                .apply { bottomMargin = u(10) })
        }
        view.addView(text(label, 13, true, 0xFF161617.toInt()).apply {
            gravity = Gravity.CENTER_VERTICAL; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setPadding(u(8), 0, u(8), 0); background = bg(0xffffffff.toInt(), 5)
        }, FrameLayout.LayoutParams(-2, u(27), Gravity.BOTTOM or Gravity.START).apply { bottomMargin = u(5) })
        if (price >= 0) {
            view.addView(text(if (selected) "ON" else "OFF", 10, true, if (selected) 0xFF7DE69E.toInt() else 0xFFC5C6C8.toInt()).apply {
                gravity = Gravity.CENTER; background = bg(0xFF0B0C0D.toInt(), 8)
            }, FrameLayout.LayoutParams(u(39), u(22), Gravity.TOP or Gravity.START)
                .apply { leftMargin = u(6); topMargin = u(6) })
            view.addView(text(if (price == 0) "Grátis" else fmtPrice(price), 10, true,
                if (price == 0) 0xffffffff.toInt() else 0xFF7DE69E.toInt()).apply {
                gravity = Gravity.CENTER; setPadding(u(6), 0, u(6), 0)
                background = bg(0xFF0B0C0D.toInt(), 8)
            }, FrameLayout.LayoutParams(-2, u(22), Gravity.TOP or Gravity.END).apply { rightMargin = u(6); topMargin = u(6) })
        }
        strip?.addView(view, LinearLayout.LayoutParams(u(CARD_W), u(CARD_H)).apply { rightMargin = u(8) })
        // Posted so view.left is known after layout; the target stays at 0 or above, so a card
        // with left 10 px and an offset of 25 px scrolls to 0.
        if (selected) stripScroll?.post { stripScroll?.smoothScrollTo((view.left - u(25)).coerceAtLeast(0), 0) }
    }

    private fun swatch(color: Int) = View(activity!!).apply {
        background = GradientDrawable().apply { setColor(color); cornerRadius = u(10).toFloat(); setStroke(u(1).coerceAtLeast(1), 0x55FFFFFF) }
    }
    private fun iconThumb(kind: String) = ImageView(activity!!).apply {
        setImageDrawable(com.zalvator.game.ui.HypePhoneIcons.IconDrawable(kind, 0xDDFFFFFF.toInt(), 0.62f))
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    private fun catThumb(cat: Cat) = itemArt()

    private fun colorCards(cat: Cat) {
        val chosen = colorOf[cat.key]
        COLORS.forEachIndexed { i, (name, c) ->
            card(i, chosen == c, name, swatch(c), cat.price) { applyColor(cat, c, name); refresh() }
        }
        // A stored colour that matches no preset makes "Personalizar" the selected card showing
        // that colour; otherwise it shows an icon and the picker starts from grey.
        val manual = chosen != null && COLORS.none { it.second == chosen }
        card(COLORS.size, manual, "Personalizar", if (manual) swatch(chosen!!) else iconThumb("image"), cat.price) {
            customColor(cat.title, chosen ?: 0xFF808080.toInt()) { c -> applyColor(cat, c, "Personalizada"); refresh() }
        }
        // The toner category also gets a percentage control, and each change goes through
        // applyGlass.
        if (cat.key == "toner") percentageControl(cat, "Intensidade da película") { applyGlass(cat, it) }
    }
    /**
     * Maps the three colour keys to their sendTuning field ids; any other key falls to 3.
     */
    private fun colorField(key: String) = when (key) { "maincolor" -> F_COLOR1; "secondcolor" -> F_COLOR2; "wheelcolor" -> F_COLOR3; else -> 3 }
    private fun applyColor(cat: Cat, c: Int, name: String) {
        colorOf[cat.key] = c
        // Toner colours are not sent directly: they are resent through applyGlass with the stored
        // opacity, so colour and opacity go together on F_GLASS and the cart entry is labelled
        // with a percentage.
        if (cat.key == "toner") return applyGlass(cat, sliderValue[cat.key] ?: 50)
        sendTuning(colorField(cat.key), Color.red(c), Color.green(c), Color.blue(c))
        cart[cat.key] = CartItem(cat.title, name, cat.price, c, cat.icon)
    }
    private fun applyGlass(cat: Cat, value: Int) {
        sliderValue[cat.key] = value
        val c = colorOf[cat.key] ?: Color.BLACK
        sendTuning(F_GLASS, Color.red(c), Color.green(c), Color.blue(c), value)
        // An opacity of 0 drops the toner from the cart; 35 stores an entry labelled "35%" at
        // cat.price.
        if (value > 0) cart[cat.key] = CartItem(cat.title, "$value%", cat.price, c, cat.icon) else cart.remove(cat.key)
        // The total is updated here directly, without a full refresh.
        totalLabel?.text = fmtPrice(cart.values.sumOf { it.price })
    }

    /**
     * The −/+ buttons step progress by 1 within 0..100 by setting slider.progress. The label and
     * the changed callback therefore update through onProgressChanged, the same path a drag takes.
     * At 100, + stays at 100.
     */
    private fun percentageControl(cat: Cat, label: String, changed: (Int) -> Unit) {
        val act = activity ?: return
        val panel = extraRow ?: return
        val initial = sliderValue[cat.key] ?: 0
        val value = text("$label: $initial%", 16, true).apply {
            gravity = Gravity.CENTER
        }
        panel.addView(value, LinearLayout.LayoutParams(-1, u(30)))
        val controls = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL }
        val slider = SeekBar(act).apply {
            max = 100
            progress = initial
            contentDescription = label
            progressTintList = android.content.res.ColorStateList.valueOf(0xFFC93D3D.toInt())
            thumbTintList = android.content.res.ColorStateList.valueOf(-1)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // The fromUser flag is ignored, so button steps and drags both reach changed.
                override fun onProgressChanged(v: SeekBar, p: Int, u: Boolean) {
                    value.text = "$label: $p%"
                    changed(p)
                }
                override fun onStartTrackingTouch(v: SeekBar) = Unit
                override fun onStopTrackingTouch(v: SeekBar) = Unit
            })
        }
        val decrease = text("−", 24, true).apply {
            gravity = Gravity.CENTER
            setOnClickListener { slider.progress = (slider.progress - 1).coerceAtLeast(0) }
        }
        controls.addView(decrease, LinearLayout.LayoutParams(u(44), u(44)))
        controls.addView(slider, LinearLayout.LayoutParams(0, u(44), 1f))
        val increase = text("+", 24, true).apply {
            gravity = Gravity.CENTER
            setOnClickListener { slider.progress = (slider.progress + 1).coerceAtMost(100) }
        }
        controls.addView(increase, LinearLayout.LayoutParams(u(44), u(44)))
        panel.addView(controls, LinearLayout.LayoutParams(-1, u(44)))
        panel.addView(
            text("0% original  ·  100% totalmente escuro/opaco", 12, color = 0xFFC5C6C8.toInt())
                .apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, u(22))
        )
    }

    private fun neonCards(cat: Cat) {
        val custom = listOf("close", "circle", "star", "eye", "swap")
        cat.items.forEachIndexed { index, label ->
            val selected = neonType == index
            // Index 0 turns neon off, so it shows a close icon and costs 0.
            card(index, selected, label, if (index == 0) iconThumb("close") else catThumb(cat), if (index == 0) 0 else cat.price) {
                neonType = index
                sendTuning(20, index, Color.red(neonColor), Color.green(neonColor), Color.blue(neonColor))
                if (index > 0) cart["neon"] = CartItem(cat.title, label, cat.price, neonColor, cat.icon)
                else cart.remove("neon")
                refresh()
            }
        }
        // Gives -1 when neonColor is a custom colour not in COLORS.
        val currentIndex = COLORS.indexOfFirst { it.second == neonColor }
        colorStepper("Cor do neon", currentIndex, neonColor, { delta ->
            val base = COLORS.indexOfFirst { it.second == neonColor }.coerceAtLeast(0) + delta
            val i = (base + COLORS.size) % COLORS.size
            setNeonColor(cat, COLORS[i].second)
        }, {
            customColor("Cor do neon", neonColor) { setNeonColor(cat, it) }
        })
    }

    /**
     * The colour is always sent, even when neon is off, but the cart changes only while a neon
     * type above 0 is chosen.
     */
    private fun setNeonColor(cat: Cat, c: Int) {
        neonColor = c
        sendTuning(20, neonType, Color.red(c), Color.green(c), Color.blue(c))
        if (neonType > 0) cart["neon"] = CartItem(cat.title, cat.items[neonType], cat.price, c, cat.icon)
        refresh()
    }

    private fun gradientCards(cat: Cat) {
        // Without VIP, only a notice is shown and no gradient cards are built.
        if (!vehicleVip) {
            extraRow?.addView(text("Degradês exclusivos para VIP Collect ou Supreme", 16))
            return
        }
        val selected = chosen[cat.key] ?: -1
        GRADIENTS.forEachIndexed { i, (label, pair) ->
            val thumb = View(activity!!).apply {
                background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(pair.first, pair.second)).apply { cornerRadius = u(10).toFloat() }
            }
            card(i, selected == i, label, thumb, cat.price) {
                chosen[cat.key] = i
                // Sends the start colour's RGB, then the end colour's RGB.
                sendTuning(10, 1, Color.red(pair.first), Color.green(pair.first), Color.blue(pair.first), Color.red(pair.second), Color.green(pair.second), Color.blue(pair.second))
                cart[cat.key] = CartItem(cat.title, label, cat.price, pair.first, cat.icon)
                refresh()
            }
        }
        // The custom card's index comes right after the presets, so chosen can tell it apart from
        // them.
        val custom = GRADIENTS.size
        card(custom, selected == custom, "Personalizar", iconThumb("swap"), cat.price) {
            // Two pickers run in turn, starting from red and then blue. State, the sent colours
            // and the cart change only after both are picked, and the cart stores only the start
            // colour.
            customColor("Cor inicial", -65536) { start -> customColor("Cor final", -16776961) { end ->
                chosen[cat.key] = GRADIENTS.size
                sendTuning(10, 1, Color.red(start), Color.green(start), Color.blue(start), Color.red(end), Color.green(end), Color.blue(end))
                cart[cat.key] = CartItem(cat.title, "Personalizado", cat.price, start, cat.icon)
                refresh()
            } }
        }
    }

    /**
     * Indices 7 to 21 map to SOUND_BANKS[index - 7], so index 9 uses SOUND_BANKS[2]. From 22 the
     * bank comes from engineOption. Below 7, getOrNull gets a negative index and returns null, so
     * the result is false. The soundize folder must hold both tuning-engines.soundize and the
     * bank's .bank file.
     */
    private fun hasEngineBank(index: Int): Boolean {
        val act = activity ?: return false
        val bank = if (index >= 22) engineOption(index)?.bank
            else SOUND_BANKS.getOrNull(index - 7)
        if (bank == null) return false
        val root = File(HypeStoragePaths.rootWithSlash(act), "soundize")
        return File(root, "tuning-engines.soundize").isFile && File(root, "$bank.bank").isFile
    }

    private var enginePreviewActive = false

    /**
     * The pending stop callback is removed before the active check, so it is cleared even when no
     * preview runs. The native call with -1 ends playback, and a missing native library is
     * ignored.
     */
    private fun stopEnginePreview() {
        holdHandler.removeCallbacks(enginePreviewStop)
        if (!enginePreviewActive) return
        enginePreviewActive = false
        try { BigMapBridge.nativePreviewEngineSound(-1) } catch (_: UnsatisfiedLinkError) { }
        enginePreviewButton?.text = "Testar som no veículo"
    }

    private fun listCards(cat: Cat) {
        val selected = chosen[cat.key] ?: -1
        // Engine sounds follow engineOrder; other categories keep item order.
        val order = if (cat.key == "enginesound") engineOrder(cat) else cat.items.indices.toList()
        for (index in order) {
            val label = cat.items[index]
            val engineSound = cat.key == "enginesound"
            // Engine sounds without an installed bank, and car-only sounds on bikes, are hidden
            if (cat.key == "enginesound" && index >= 7 && !hasEngineBank(index) ||
                cat.key == "enginesound" && index >= 1 && index < 7 && perf.optBoolean("bike")
            ) continue
            val vinylId = cat.vinylIds.getOrNull(index)
            // A per-item price wins. Otherwise index 0 is free when it is a "none" entry (not a
            // part list and not a flag vinyl), and any other item costs cat.price.
            val price = cat.prices?.getOrNull(index)
                ?: if (index == 0 && !partList(cat) && vinylId == null) 0 else cat.price
            // Texture vinyls start at index 1 and must lie within VINYL_TEXTURES.
            val customVinyl = cat.key == "vinylcustom" && index >= 1 && index < VINYL_TEXTURES.size
            val thumb: View = if (vinylId != null) {
                vinylThumb(flagAssets[vinylId] ?: "", label)
            } else if (customVinyl) {
                vinylThumb(index)
            } else if (cat.key == "enginesound" && index >= 22) {
                groupThumb(engineOption(index)?.group ?: "")
            } else if (index == 0) {
                if (!partList(cat)) iconThumb("close") else catThumb(cat)
            } else {
                catThumb(cat)
            }
            // Non-VIP players see a VIP tag on VIP-only items, but the card can still be tapped.
            val title = if (!vehicleVip && vipOnly(cat, index)) "$label · VIP" else label
            card(index, selected == index, title, thumb, price, customVinyl || vinylId != null) {
                choose(cat, index, label, price)
                refresh()
            }
        }
        if (cat.key == "launch") {
            val row = extraRow
            if (row != null) {
                val note = text(
                    "Assistência ao acelerar para a frente: atua na saída e reduz até 45 km/h. Confirme a compra para manter o ajuste.",
                    14, color = 0xFFC5C6C8.toInt()
                )
                note.maxLines = 3
                note.gravity = Gravity.CENTER
                row.addView(note, LinearLayout.LayoutParams(-1, u(58)))
            }
        }
        if (cat.key == "enginesound") {
            // The sound is read once when the panel is built, so the button tests the selection as
            // of that build.
            val sound = chosen["enginesound"] ?: initialEngineSound
            val row = extraRow
            if (row != null) {
                val note = text(
                    "Escolha um som e teste dirigindo por 30 segundos. O teste fecha a tunagem e não cobra nem salva a alteração.",
                    14, color = 0xFFC5C6C8.toInt()
                )
                note.maxLines = 3
                note.gravity = Gravity.CENTER
                row.addView(note, LinearLayout.LayoutParams(-1, u(50)))
            }
            val button = text("Testar no carro e sair", 16, true)
            button.gravity = Gravity.CENTER
            button.background = bg(0xFFC93D3D.toInt(), 8, 0xFFC93D3D.toInt())
            button.setOnClickListener {
                // The checks run in order: VIP, then toggle-off of a running preview, then whether
                // the sound can be previewed, then bank files.
                if (!vehicleVip) {
                    vipNotice()
                    return@setOnClickListener
                }
                if (enginePreviewActive) {
                    stopEnginePreview()
                    return@setOnClickListener
                }
                // Index 2 and indices 7 to 21 pass. Any other index passes only if engineOption
                // returns an option, so 3 with no option shows the toast.
                if (sound != 2 && (sound < 7 || sound >= 22) && engineOption(sound) == null) {
                    HypePhone.appToast("Para ouvir os sons GTA, salve a escolha e dirija o veículo.")
                    return@setOnClickListener
                }
                // A sound from index 7 needs its bank files, or the tap does nothing.
                if (sound >= 7 && !hasEngineBank(sound)) return@setOnClickListener
                try {
                    BigMapBridge.nativeQuickTestEngineSound(sound)
                } catch (_: UnsatisfiedLinkError) {
                    return@setOnClickListener
                }
                // The overlay closes only after the native test call succeeds; on
                // UnsatisfiedLinkError it stays open.
                cancel()
            }
            // Kept so stopEnginePreview can reset this button's label.
            enginePreviewButton = button
            extraRow?.addView(button, LinearLayout.LayoutParams(-1, u(44)))
        }
        if (cat.key == "horn") {
            val row = extraRow
            if (row != null) {
                val replay = text("Tocar de novo / parar prévia", 15, true)
                replay.gravity = Gravity.CENTER
                replay.background = bg(0x50191C20, 8)
                replay.setOnClickListener {
                    val horn = chosen["horn"] ?: -1
                    // Any playing horn preview is stopped first. The chosen horn then replays only
                    // if its index is above 0, so with none chosen the tap just stops playback.
                    BigMapBridge.nativePreviewHorn(-1)
                    if (horn > 0) BigMapBridge.nativePreviewHorn(horn)
                }
                row.addView(replay, LinearLayout.LayoutParams(-1, u(44)))
            }
        }
    }

    /**
     * Points to the last engine test button built, or null before the first engine panel.
     */
    private var enginePreviewButton: TextView? = null

    /** Points the vehicle camera at the area the category edits. */
    private fun focusCat(cat: Cat) {
        // A PART category picks its focus from its chassis slot, for example slot 5 gives 7. Any
        // other kind picks it from its key. Slots or keys not listed fall back to 0.
        val focus = if (cat.kind == Kind.PART) {
            when (cat.slot) {
                0 -> 3
                1, 8 -> 2
                2 -> 4
                3 -> 5
                4, 6, 9 -> 6
                5, 7, 10, 11 -> 7
                else -> 0
            }
        } else {
            when (cat.key) {
                "brakes", "camber", "offset", "size", "suspheight", "tyres", "width",
                    "damping", "wheelcolor", "wheelmodel" -> 1
                "lightcolor", "headmask" -> 6
                "launch", "stage", "enginesound" -> 2
                "toner" -> 8
                "plate" -> 7
                else -> 0
            }
        }
        CharCreatorBridge.nativeVehCamFocus(focus)
    }

    /**
     * Part picker for one chassis slot: a card per part, the currently
     * selected part lit.
     */
    private fun partCards(cat: Cat) {
        // A part not found in partIds gives -1, which coerceAtLeast turns into 0, so the first
        // card is lit.
        val cur = partSel[cat.slot]
        val curIndex = cat.partIds.indexOf(cur).coerceAtLeast(0)
        cat.items.forEachIndexed { i, name ->
            val id = cat.partIds[i]
            // An id of 0 or less is the stock part. It gets a close icon and a price of 0.
            val thumb = if (id <= 0) iconThumb("close") else catThumb(cat)
            card(i, curIndex == i, name, thumb, if (id <= 0) 0 else cat.price) {
                // Order in the tap handler: focus the camera, store the id for the slot, send the
                // whole body, then update the cart. Picking the stock part removes the cart line,
                // so nothing is charged.
                focusCat(cat)
                partSel[cat.slot] = id
                sendBody()
                if (id > 0) cart[cat.key] = CartItem(cat.title, name, cat.price, 0, cat.icon)
                else cart.remove(cat.key)
                refresh()
            }
        }
        // Ids of 0 or below stand for the stock part and are not counted.
        extraRow?.let { row ->
            val compatible = cat.partIds.count { it > 0 }
            // The count shown excludes the stock entries, so a slot with ids [0, 12, 15] shows 2.
            val note = text("$compatible peças compatíveis com este veículo", 14, false, 0xFFC5C6C8.toInt())
            note.gravity = Gravity.CENTER
            row.addView(
                note,
                LinearLayout.LayoutParams(-1, u(34)),
            )
        }
    }

    /** Choices reserved for VIP vehicles. */
    private fun vipOnly(cat: Cat, idx: Int): Boolean = when (cat.key) {
        "nitro" -> idx == 2
        "enginesound" -> idx > 0
        "launch" -> idx == 3
        "stage" -> idx == 4
        "damping" -> idx == 3
        "weight" -> idx == 3 || idx == 6
        "gearing" -> idx == 2 || idx == 4
        "vinylcustom" -> idx > 0
        "brakes" -> idx == 3
        "tyres" -> idx == 3
        else -> cat.vinylIds.getOrNull(idx) != null // any custom vinyl choice
    }

    private fun vipNotice() = HypePhone.appToast("Exclusivo para VIP Collect ou Supreme.")

    /**
     * Applies choice [idx] of [cat] and queues it in the cart under one key
     * per category, so a new choice replaces the previous one.
     */
    private fun choose(cat: Cat, idx: Int, name: String, price: Int) {
        // A non-VIP vehicle gets a toast and nothing is applied. chosen and the cart stay as they
        // were.
        if (!vehicleVip && vipOnly(cat, idx)) {
            vipNotice()
            return
        }
        // A new engine sound stops any running preview before the new choice is sent.
        if (cat.key == "enginesound") stopEnginePreview()
        focusCat(cat)
        // Picking a flag vinyl clears the earlier flag_ choices.
        val flagId = cat.vinylIds.getOrNull(idx)
        // Flag vinyls are told apart by a non-null vinylIds entry at idx. Removing the earlier
        // flag_ keys leaves at most one flag marked as chosen.
        if (flagId != null) {
            chosen.keys.filter { it.startsWith("flag_") }.forEach { chosen.remove(it) }
        }
        chosen[cat.key] = idx
        // Mechanical tuning values are sent together as one block.
        val mi = mechanicalKeys.indexOf(cat.key)
        if (mi >= 0) {
            // mechanics holds one value per mechanical key, in mechanicalKeys order. Slots 1 and 4
            // store the mode that weightModes or gearModes gives for idx. Every other slot stores
            // idx itself. The whole array is then sent in one message.
            mechanics[mi] = when (mi) {
                1 -> weightModes[idx]
                4 -> gearModes[idx]
                else -> idx
            }
            sendTuning(28, *mechanics)
        }
        // Each category listed here sends its own field. Bodykit and nitro send a flag of 1 on a
        // field offset by cat.base and idx, so each option has its own field.
        when (cat.key) {
            "enginesound" -> sendTuning(29, idx)
            "launch" -> sendTuning(27, idx)
            "hydraulics" -> sendTuning(19, if (idx > 0) 1 else 0)
            "horn" -> {
                sendTuning(21, idx)
                BigMapBridge.nativePreviewHorn(idx)
            }
            "stage", "toner" -> sendTuning(if (cat.key == "stage") 26 else 11, idx)
            "bodykit", "nitro" -> sendTuning(cat.base + 12 + idx, 1)
            "wheelmodel" -> sendTuning(4, WHEEL_IDS.getOrElse(idx) { 0 })
            "vinylcustom" -> {
                // idx 0 clears the custom vinyl; any other idx is sent with style 2.
                if (idx == 0) sendTuning(10, 0) else sendTuning(10, 2, idx)
            }
            else -> Unit
        }
        // A flag vinyl is sent with style 2 and replaces a queued "vinyl" cart line.
        flagId?.let {
            sendTuning(10, 2, it)
            cart.remove("vinyl")
        }
        // idx 0 is the default for most categories and clears the cart line. Flag vinyls and the
        // part lists bodykit and nitro are always charged, even at idx 0.
        if (flagId != null || idx > 0 || partList(cat)) {
            // Flag picks share the vinylcustom cart key, so a flag and a custom vinyl replace each
            // other in the cart.
            cart[if (flagId != null) "vinylcustom" else cat.key] =
                CartItem(cat.title, name, price, 0, cat.icon)
        } else {
            cart.remove(cat.key)
        }
    }

    /**
     * These part-list categories are always added to the cart by choose, whatever the index.
     */
    private fun partList(cat: Cat): Boolean = cat.key == "bodykit" || cat.key == "nitro"

    /**
     * Slider category: a card for each of eight evenly spaced levels and the
     * default, then a title row, LOW/HIGH labels and a seek bar. The headmask
     * category gets two cards and a percentage control instead. Only a
     * non-default value goes into the cart.
     */
    private fun sliderCards(cat: Cat) {
        // Headmask uses a default of 0 rather than cat.def. Card 0 is lit at 0 and card 1 at any
        // positive value.
        if (cat.key == "headmask") {
            card(
                0,
                (sliderValue[cat.key] ?: 0) == 0,
                "Original",
                iconThumb("eye"),
                0,
            ) {
                setSlider(cat, 0)
                refresh()
            }
            card(
                1,
                (sliderValue[cat.key] ?: 0) > 0,
                "Máscara preta",
                swatch(0xFF000000.toInt()),
                cat.price,
            ) {
                // 60 is passed through setSlider, so it is clamped to cat.max.
                setSlider(cat, 60)
                refresh()
            }
            percentageControl(cat, "Intensidade da máscara preta") { value ->
                setSlider(cat, value)
                // Only the total label is recomputed here, as the sum of all cart prices. The
                // percentage control does not call refresh.
                totalLabel?.text = fmtPrice(cart.values.sumOf { item -> item.price })
            }
            return
        }
        val context: Context = activity ?: return
        // With no stored value, the category's default is shown as current.
        val cur = sliderValue[cat.key] ?: cat.def
        // Eight evenly spaced values from min to max, plus the default value.
        val steps = (0 until 8).map { i -> cat.min + (cat.max - cat.min) * i / 7 }
            .toMutableSet().apply { add(cat.def) }.sorted()
        // Worked example with min -5, max 5 and def 0: (10*i)/7 uses integer division, so the
        // steps are -5, -4, -3, -1, 0, 2, 3, 5. The default is already among them, so there are
        // eight cards. A default that is not among them makes nine. If min equals max, the set
        // collapses to one value plus the default.
        steps.forEachIndexed { i, v ->
            val label = if (v == cat.def) "Padrão" else "Nível ${i + 1}"
            // The plus sign is shown only for ranges that go below zero, so signed offsets read as
            // +2 or -3.
            val thumb = text(if (v > 0 && cat.min < 0) "+$v" else "$v", 28, true)
            thumb.gravity = Gravity.CENTER
            // The level number comes from the card's position in the sorted list, so the default
            // card also uses up a number.
            card(
                i,
                v == cur,
                label,
                thumb,
                if (v == cat.def) 0 else cat.price,
            ) {
                setSlider(cat, v)
                refresh()
            }
        }
        // The title row, LOW/HIGH labels and seek bar are added only when extraRow exists. The
        // cards above are added either way.
        extraRow?.let { row ->
            val titleRow = LinearLayout(context).apply {
                gravity = Gravity.CENTER
                addView(
                    drawn("edit", Color.WHITE, 4),
                    LinearLayout.LayoutParams(u(22), u(22)),
                )
                addView(
                    text(cat.title.uppercase(), 14, true).apply {
                        letterSpacing = 0.05f
                        setPadding(u(8), 0, 0, 0)
                    },
                    LinearLayout.LayoutParams(-2, u(26)),
                )
            }
            row.addView(titleRow, LinearLayout.LayoutParams(-1, u(30)))
            row.addView(
                LinearLayout(context).apply {
                    addView(
                        text("LOW", 12, false, 0xFF8D939B.toInt()),
                        LinearLayout.LayoutParams(0, u(20), 1f),
                    )
                    addView(
                        text("HIGH", 12, false, 0xFF8D939B.toInt()).apply {
                            gravity = Gravity.END or Gravity.CENTER_VERTICAL
                        },
                        LinearLayout.LayoutParams(-2, u(20)),
                    )
                },
                LinearLayout.LayoutParams(-1, u(20)).apply {
                    leftMargin = u(10)
                    rightMargin = u(10)
                },
            )
            row.addView(
                SeekBar(context).apply {
                    // The seek bar runs from 0 to max-min, so progress p stands for the value
                    // min+p. For example, min -5 and p 3 give -2.
                    max = cat.max - cat.min
                    progress = cur - cat.min
                    contentDescription = cat.title
                    progressTintList = ColorStateList.valueOf(0xFFFFFFFF.toInt())
                    thumbTintList = ColorStateList.valueOf(0xFFFFFFFF.toInt())
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(
                            b: SeekBar?,
                            p: Int,
                            fromUser: Boolean,
                        ) {
                            // Only user drags are applied, so setting the progress above does not
                            // send anything. Dragging calls setSlider but not refresh.
                            if (fromUser) setSlider(cat, cat.min + p)
                        }
                        override fun onStartTrackingTouch(b: SeekBar?) = Unit
                        override fun onStopTrackingTouch(b: SeekBar?) = Unit
                    })
                },
                LinearLayout.LayoutParams(-1, u(40)),
            )
        }
    }

    private fun setSlider(cat: Cat, value: Int) {
        // Every value is clamped to the category's range before it is stored, sent or priced.
        val v = value.coerceIn(cat.min, cat.max)
        sliderValue[cat.key] = v
        when (cat.key) {
            "headmask" -> {
                // Camber and offset send the value times 100 twice, while width sends it once. A
                // camber of 3 sends 300, 300.
                sendTuning(25, v)
            }
            "camber" -> sendTuning(5, v * 100, v * 100)
            "offset" -> sendTuning(6, v * 100, v * 100)
            "width" -> sendTuning(7, v * 100)
            "size", "suspheight" -> sendTuning(if (cat.key == "size") 8 else 9, v)
            else -> Unit
        }
        // The cart line shows the value as its name and is dropped when the value equals the
        // default.
        if (v != cat.def) cart[cat.key] = CartItem(cat.title, "$v", cat.price, 0, cat.icon)
        else cart.remove(cat.key)
    }

    /** Number-plate text field, up to 8 upper-case characters. */
    private fun plateCard(cat: Cat) {
        val context: Context = activity ?: return
        val field = HypeEditText(context).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFFC5C6C8.toInt())
            hint = "ABC1234"
            gravity = Gravity.CENTER
            typeface = bold
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * scale)
            background = bg(0x40191C20, 10)
            setPadding(u(16), u(10), u(16), u(10))
            maxLines = 1
            // The saved text is set before the watcher is attached, so filling the field does not
            // touch the cart.
            setText(plateText)
            // The length limit counts characters before trimming. Upper-casing happens as the text
            // is entered.
            filters = arrayOf(
                InputFilter.LengthFilter(8),
                InputFilter.AllCaps(),
            )
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, af: Int) = Unit
                override fun afterTextChanged(s: Editable?) = Unit
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {
                    // Surrounding spaces are trimmed. Text that is empty or only spaces removes
                    // the plate from the cart.
                    val t = s?.toString()?.trim() ?: ""
                    plateText = t
                    if (t.isNotEmpty()) cart[cat.key] = CartItem(cat.title, t, cat.price, 0, cat.icon)
                    else cart.remove(cat.key)
                }
            })
        }
        // The field goes in the card strip instead of a card. Without a strip it is not shown, but
        // the label below is still added.
        strip?.addView(field, LinearLayout.LayoutParams(u(360), u(104)))
        extraRow?.addView(
            text("Até 8 caracteres · ${fmtPrice(cat.price)}", 14, false, 0xFFC5C6C8.toInt()).apply {
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(-1, u(34)),
        )
    }

    /**
     * Adds two rows to extraRow and does nothing if it is null. A non-negative idx shows the name
     * from COLORS and a one-based number (idx 0 shows "1"). A negative idx shows the custom labels
     * instead. Tapping either label calls custom, and the arrows call step with -1 or +1.
     */
    private fun colorStepper(title: String, idx: Int, color: Int, step: (Int) -> Unit, custom: () -> Unit) {
        val extra = extraRow ?: return
        extra.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text(title, 16), LinearLayout.LayoutParams(0, u(34), 1f))
            addView(text(if (idx >= 0) COLORS[idx].first else "Personalizada", 14, true).apply {
                gravity = Gravity.CENTER
                setPadding(u(9), 0, u(9), 0)
                setTextColor(Color.BLACK)
                background = bg(Color.WHITE, 6, 0)
                setOnClickListener { custom() }
            }, LinearLayout.LayoutParams(u(160), u(28)))
        })
        extra.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = bg(0x50191C20, 8)
            addView(arrow("Cor anterior", false) { step(-1) }, LinearLayout.LayoutParams(u(48), u(44)))
            addView(text(if (idx >= 0) (idx + 1).toString() else "Pers.", 16, true).apply {
                gravity = Gravity.CENTER; setOnClickListener { custom() }
            }, LinearLayout.LayoutParams(0, u(44), 1f))
            // The swatch shows the current colour passed in, which may be a custom colour that
            // matches no COLORS entry.
            addView(View(activity!!).apply { background = bg(color, 30, Color.WHITE) }, LinearLayout.LayoutParams(u(22), u(22)))
            addView(arrow("Próxima cor", true) { step(1) }, LinearLayout.LayoutParams(u(48), u(44)))
        })
    }

    /**
     * Shows a popup for picking any RGB colour and hands the result to done only when APLICAR is
     * tapped. Closing it any other way leaves the colour unchanged.
     */
    private fun customColor(title: String, start: Int, done: (Int) -> Unit) {
        val ctx = activity ?: return
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(u(14), u(12), u(14), u(12))
            background = bg(0xFA15181C.toInt())
        }
        box.addView(text(title, 18, true), LinearLayout.LayoutParams(-1, u(36)))
        val prev = View(ctx).apply { background = bg(start, 8, Color.WHITE) }
        box.addView(prev, LinearLayout.LayoutParams(-1, u(26)).apply { bottomMargin = u(8) })
        // Starts at start, so tapping APLICAR without touching the picker returns the original
        // colour.
        var chosen = start
        val поле = HypeColorPickerView(ctx).apply {
            onColorPicked = { r, g, b ->
                chosen = Color.rgb(r, g, b)
                (prev.background as GradientDrawable).setColor(chosen)
            }
        }
        box.addView(поле, LinearLayout.LayoutParams(-1, u(150)))
        val bar = SeekBar(ctx).apply {
            max = 100; progress = 100
            progressTintList = ColorStateList.valueOf(0xFFC93D3D.toInt())
            thumbTintList = ColorStateList.valueOf(Color.WHITE)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Changes only the picker view's opacity, and chosen is not affected. For
                    // example, progress 40 makes the picker 40% opaque.
                    поле.alpha = progress / 100f
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        }
        box.addView(bar, LinearLayout.LayoutParams(-1, u(40)))
        val aplicar = TextView(ctx).apply {
            text = "APLICAR"; typeface = bold; setTextSize(TypedValue.COMPLEX_UNIT_PX, 17 * scale); setTextColor(Color.WHITE); gravity = Gravity.CENTER
            background = bg(0xFFC93D3D.toInt(), 10, 0xFFC93D3D.toInt())
            // The popup is closed before done runs, so done can open another popup without it
            // being dismissed here.
            setOnClickListener { popup?.dismiss(); done(chosen) }
        }
        box.addView(aplicar, LinearLayout.LayoutParams(-1, u(52)).apply { topMargin = u(8) })

        // Posted to the view's queue so the starting colour is applied after the picker has been
        // attached.
        поле.post { поле.setColor(Color.red(start), Color.green(start), Color.blue(start)) }
        // Closes any earlier popup, because only the newest one is kept in popup.
        popup?.dismiss()
        val p = PopupWindow(box, u(388), ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
            setBackgroundDrawable(bg(0xFA15181C.toInt())); setOutsideTouchable(true)
        }
        p.showAtLocation(root, Gravity.CENTER, 0, 0)
        popup = p
    }

    /**
     * Marks a request as pending and covers the screen with a clickable, focusable layer that
     * takes every touch. Kind 1 shows the budget text and any other kind shows the purchase text.
     */
    private fun waitForServer(kind: Int) {
        closeSheet()
        // These fields are set before the activity check, so they change even when no overlay can
        // be built.
        awaiting = kind
        deadline = SystemClock.uptimeMillis() + 15_000L
        val ctx = activity ?: return
        sheet = FrameLayout(ctx).apply {
            isClickable = true
            isFocusable = true
            setBackgroundColor(0xAA000000.toInt())
            addView(text(if (kind == 1) "Consultando orçamento…" else "Confirmando compra…", 22, true).apply { gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(-1, u(80), Gravity.CENTER))
        }
        root?.addView(sheet, FrameLayout.LayoutParams(-1, -1))
    }

    private fun requestBudget() {
        // A request already pending is checked first, so a busy screen gives no toast. After that,
        // nothing is sent until something has been edited.
        if (awaiting != 0) return
        if (!edited) { HypePhone.appToast("Escolha uma alteração antes de comprar."); return }
        waitForServer(1)
        // Pede o orçamento ao servidor.
        sendTuning(252)
    }

    /**
     * Shows the cart panel with the total that the server sent in serverPrice, not a sum of the
     * cart. quote is passed on untouched to the purchase request.
     */
    private fun budget(serverPrice: Int, quote: Int) {
        val ctx = activity ?: return
        popup?.dismiss(); closeSheet()
        sheet = FrameLayout(ctx).apply {
            isClickable = true
            isFocusable = true
            setBackgroundColor(0x77000000)
            // Tapping the dimmed area closes the cart. The panel inside is clickable so that taps
            // on it do not reach this listener.
            setOnClickListener { closeSheet() }
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(u(22), u(20), u(22), u(20))
                background = bg(0xFF171819.toInt(), 10, 0xFF353637.toInt())
                isClickable = true
                addView(LinearLayout(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(text("Carrinho", 26, true, Color.WHITE), LinearLayout.LayoutParams(0, u(42), 1f))
                    addView(text("Fechar", 16, true, Color.WHITE).apply {
                        gravity = Gravity.CENTER
                        contentDescription = "Fechar carrinho"
                        setOnClickListener { closeSheet() }
                    }, LinearLayout.LayoutParams(u(44), u(42)))
                }, LinearLayout.LayoutParams(-1, u(48)))
                addView(text("Revise as peças antes de salvar no veículo.", 14, color = 0xFFC5C6C8.toInt()), LinearLayout.LayoutParams(-1, u(32)))
                addView(View(ctx).apply { setBackgroundColor(0xFF353637.toInt()) }, LinearLayout.LayoutParams(-1, u(1)))
                val itemsBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                for ((slotKey, c) in cart) {
                    itemsBox.addView(LinearLayout(ctx).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, u(8), 0, u(8))
                        addView(LinearLayout(ctx).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(text(c.title, 16, true, Color.WHITE), LinearLayout.LayoutParams(-1, u(25)))
                            addView(text(c.detail, 13, color = 0xFFC5C6C8.toInt()), LinearLayout.LayoutParams(-1, u(23)))
                        }, LinearLayout.LayoutParams(0, -2, 1f))
                        // A price of zero or less is shown as "Grátis".
                        addView(text(if (c.price > 0) fmtPrice(c.price) else "Grátis", 14, true, 0xFF7DE69E.toInt()), LinearLayout.LayoutParams(-2, u(30)))
                        addView(text("Remover", 12, true, 0xFFC5C6C8.toInt()).apply {
                            gravity = Gravity.CENTER_VERTICAL or Gravity.END
                            setPadding(u(12), 0, 0, 0)
                            contentDescription = "Remover ${c.title}"
                            setOnClickListener {
                                // Removing an item reverts that slot and then asks for a new
                                // budget. That request stops with the toast if nothing counts as
                                // edited any more.
                                undo(slotKey); closeSheet(); refresh(); requestBudget()
                            }
                        }, LinearLayout.LayoutParams(-2, u(30)))
                    }, LinearLayout.LayoutParams(-1, -2))
                    itemsBox.addView(View(ctx).apply { setBackgroundColor(0xFF2E3032.toInt()) }, LinearLayout.LayoutParams(-1, u(1)))
                }
                addView(ScrollView(ctx).apply {
                    isVerticalScrollBarEnabled = false
                    addView(itemsBox)
                }, LinearLayout.LayoutParams(-1, 0, 1f))
                addView(LinearLayout(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(text("Total", 17, true, Color.WHITE), LinearLayout.LayoutParams(0, u(45), 1f))
                    addView(text(fmtPrice(serverPrice), 20, true, Color.WHITE), LinearLayout.LayoutParams(-2, u(45)))
                }, LinearLayout.LayoutParams(-1, u(54)))

                addView(text("Pagar com", 13, true, 0xFFC5C6C8.toInt()), LinearLayout.LayoutParams(-1, u(30)))
                val order = LinearLayout(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
                val bank = text("Banco", 15, true, Color.WHITE).apply { gravity = Gravity.CENTER }
                val cash = text("Dinheiro em mãos", 15, true, Color.WHITE).apply { gravity = Gravity.CENTER }
                bank.setOnClickListener {
                    paymentChoice = 0; refreshPayment(bank, cash)
                }
                cash.setOnClickListener {
                    paymentChoice = 1; refreshPayment(bank, cash)
                }
                order.addView(bank, LinearLayout.LayoutParams(0, u(52), 1f).apply { marginEnd = u(8) })
                order.addView(cash, LinearLayout.LayoutParams(0, u(52), 1f))
                // Styles the buttons once at build time so they show the stored choice before any
                // tap.
                refreshPayment(bank, cash)
                addView(order, LinearLayout.LayoutParams(-1, u(56)))
                val warning = text("", 13, color = 0xFFFF8D8D.toInt()).apply { gravity = Gravity.CENTER }
                addView(warning, LinearLayout.LayoutParams(-1, u(32)))
                addView(text("Confirmar e salvar", 17, true, Color.WHITE).apply {
                    gravity = Gravity.CENTER; background = bg(0xFFC93D3D.toInt(), 7, 0xFFC93D3D.toInt())
                    setOnClickListener {
                        // The warning shows inside the panel instead of opening a second request
                        // while one is pending.
                        if (awaiting != 0) { warning.text = "Aguarde a confirmação da oficina."; return@setOnClickListener }
                        val r = root ?: return@setOnClickListener
                        // A forma de pagamento fica fixada no momento do clique.
                        val choice = paymentChoice
                        // Both the total and the payment wording are fixed before the paper is
                        // shown, so the signed text matches what is sent.
                        val total = fmtPrice(serverPrice); val via = if (choice == 0) "pelo banco" else "em dinheiro"
                        HypeSignPaper.show(r, "Ordem de Serviço", "Oficina Hype",
                            "Pelo presente instrumento, a Oficina Hype e o(a) Sr(a). {name} acordam a execução da tunagem selecionada no veículo, pelo valor total de $total, pago $via.\nO CLIENTE declara ter conferido as peças e os ajustes escolhidos. Serviços pagos não são reembolsáveis.",
                            "Cliente", "Serviço", "Tunagem") {
                            // The checks run again after signing, because a request may have
                            // started or the root may have been cleared while the paper was open.
                            if (awaiting == 0 && root != null) {
                                waitForServer(2); sendTuning(253, serverPrice, quote, choice)
                            }
                        }
                    }
                }, LinearLayout.LayoutParams(-1, u(58)))
                addView(text("Voltar às peças", 14, color = 0xFFC5C6C8.toInt()).apply {
                    gravity = Gravity.CENTER; setOnClickListener { closeSheet() }
                }, LinearLayout.LayoutParams(-1, u(44)).apply { topMargin = u(5) })
            }, FrameLayout.LayoutParams(u(545), u(725), Gravity.CENTER_VERTICAL or Gravity.END).apply { rightMargin = u(24) })
        }
        root?.addView(sheet, FrameLayout.LayoutParams(-1, -1))
    }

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
}
