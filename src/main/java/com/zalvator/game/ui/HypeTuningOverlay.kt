/*
 * Holds the car-tuning overlay as one singleton: fixed catalogs of categories, wheels, colors,
 * gradients, vinyls and body parts, plus the player's current choices, starting choices and cart.
 * Many catalogs are parallel lists read by index, so entries must be added or removed in step. A
 * monitor Runnable on the main-thread handler polls native vehicle telemetry and tuning receipts
 * every 200 ms while the overlay is showing. It redraws stats when telemetry changes and advances
 * a small purchase state machine through `awaiting`, `deadline` and `receiptSerial` until the
 * server confirms, rejects or times out.
 */
package com.zalvator.game.ui

import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject

object HypeTuningOverlay {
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
        Cat("nitro", "Nitro", 4, "star", Kind.LIST, 8000, listOf("Nitro 2x", "Nitro 5x", "Nitro 10x"), defaultIndex = 4),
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
    internal val cart = LinkedHashMap<String, CartItem>()
    private val chosen = HashMap<String, Int>()   // escolha atual por categoria
    private var vehicleVip = false
    /**
     * 0 is reported in the success toast as paid by bank; any other value as paid in hand.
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
    private val vinylCache: MutableMap<String, BitmapDrawable> = object : LinkedHashMap<String, BitmapDrawable>(32, 0.75f, true) {
        // Built with access order (third argument true), so reads refresh an entry; adding the
        // 33rd texture evicts the one used least recently.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BitmapDrawable>?) = size > 32
    }
    // Instância fixa para que removeCallbacks cancele o mesmo Runnable que foi agendado.
    private val enginePreviewStop = Runnable { stopEnginePreview() }
    /**
     * Bound to the main looper, so the monitor and anything else posted here run on the UI thread.
     */
    internal val holdHandler = Handler(Looper.getMainLooper())

    /**
     * Kind picks how a category is edited; no BASE_CATS entry uses PART or INFO.
     */
    private enum class Kind { COLOR, NEON, GRADIENT, LIST, SLIDER, PLATE, PART, INFO }
}
