/*
 * Shows one job or tutorial guide card at a time on the main thread and keeps each account's help
 * choices in sync with the server. Server JSON enters through receive, while native tutorial steps
 * enter through tutorial; both build Tips that enqueue adds to a keyed queue. A debounced pump
 * runs showNext, which waits while the HUD is hidden or another screen is open. Choices are stored
 * locally per account: 0 means never answered, 1 means help was accepted, and 2 means declined.
 * Job declines are also tracked as bitmasks indexed by job id and sent through nativeChoice until
 * a server snapshot matches them.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/** Account-scoped job guidance; declined choices are synced with the server. */
object HypePlayerGuide {
    /**
     * With ask set, the card first asks whether help is wanted; reward cards skip every decline
     * check.
     */
    private data class Tip(
        val key: String,
        val title: String,
        val text: String,
        val ask: Boolean = false,
        val reward: Boolean = false,
    )

    /**
     * Uses the main looper, so pump, close and card changes all run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val queue = LinkedHashMap<String, Tip>()
    private val seen = mutableSetOf<String>()
    private var hud = false
    private var activity: Activity? = null
    /**
     * Zero means no account, and showNext refuses to show cards then.
     */
    private var account = 0
    private val jobIds = intArrayOf(2, 5, 6, 7, 8)
    /**
     * Bit (1 shl id) is set when the job is treated as declined, combining server state with local
     * choices the server has not yet confirmed.
     */
    private var serverDeclined = 0
    /**
     * Stays false until the first declined snapshot arrives; until then sendPending returns
     * without uploading.
     */
    private var cloudAvailable = false
    /**
     * Jobs whose local choice still has to reach the server; pendingDeclined holds the wanted
     * declined bit for each of them.
     */
    private var pendingMask = 0
    private var pendingDeclined = 0
    private var card: FrameLayout? = null
    private var active: Tip? = null
    private val pump = Runnable { showNext() }
    private val close = Runnable { dismiss(); showNext() }

    /**
     * Any open full-screen UI keeps the card off screen; showNext checks again every second while
     * this is true.
     */
    private fun blocked() = !hud ||
        HypeRestartNotice.isShowing ||
        HypeDiscord.isHintShowing() ||
        HypeServices.isShowing ||
        HypeCharacterCreator.isShowing() ||
        HypeRegister.isShowing ||
        HypeSpawnScreen.isShowing ||
        HypeDeathScreen.isShowing ||
        HypePauseMenu.isShowing ||
        HypePhone.isShowing() ||
        HypeInventory.isShowing()

    /**
     * Keys without a portrait of their own, such as tutorial and rewards, use the generic guide
     * image.
     */
    internal fun portraitAsset(key: String) = when (key) {
        "job_2" -> "hud/guides/chef-v166.webp"
        "job_5" -> "hud/guides/miner-v166.webp"
        "job_6" -> "hud/jobs/trash356.png"
        "job_7" -> "hud/guides/delivery-v166.webp"
        "job_8" -> "hud/guides/electrician-v166.webp"
        else -> "hud/discord/guide-game-v161.png"
    }

    /**
     * Returns 0 (never answered) when no activity is attached.
     */
    private fun choice(key: String): Int = activity?.getSharedPreferences("hype_guidance", 0)
        ?.getInt("\$$account:$key", 0) ?: 0

    private fun persistPending() {
        activity?.getSharedPreferences("hype_guidance", 0)?.edit()
            ?.putInt("cloud_pending_$account", pendingMask)
            ?.putInt("cloud_desired_$account", pendingDeclined)
            ?.apply()
    }

    private fun sendPending() {
        if (!cloudAvailable) return
        for (id in jobIds) {
            val bit = 1 shl id
            if (pendingMask and bit != 0) nativeChoice(id, pendingDeclined and bit == 0)
        }
    }

    /**
     * Only job keys with known ids touch the bitmasks. For example, declining job_5 sets bit 32 in
     * pendingMask and pendingDeclined, so serverDeclined shows the decline at once.
     */
    private fun save(key: String, value: Int) {
        key.removePrefix("job_").toIntOrNull()
            ?.takeIf { key.startsWith("job_") && it in jobIds }
            ?.let { id ->
                val bit = 1 shl id
                pendingMask = pendingMask or bit
                pendingDeclined = if (value == 2) pendingDeclined or bit else pendingDeclined and bit.inv()
                // Bits that are not pending keep the server's value, and pending bits take the
                // local wish.
                serverDeclined = (serverDeclined and (pendingMask.inv())) or (pendingDeclined and pendingMask)
                persistPending()
                sendPending()
            }
        activity?.getSharedPreferences("hype_guidance", 0)?.edit()
            ?.putInt("\$$account:$key", value)?.apply()
    }

    /**
     * mask is the server's declined bitmask, and receipt says this snapshot confirms a save.
     */
    private fun syncCloud(a: Activity, mask: Int, receipt: Boolean) {
        val first = !cloudAvailable; cloudAvailable = true
        // 4+32+64+128+256 = 484, the bits for jobs 2, 5, 6, 7 and 8.
        val validMask = jobIds.fold(0) { acc, id -> acc or (1 shl id) }
        val declaredMask = mask and validMask
        val prefs = a.getSharedPreferences("hype_guidance", 0)
        pendingMask = prefs.getInt("cloud_pending_$account", 0) and validMask
        pendingDeclined = prefs.getInt("cloud_desired_$account", 0) and validMask
        // Runs once per account and adds jobs already declined locally to the pending declines, so
        // they get uploaded.
        if (!prefs.getBoolean("cloud_choice_$account", false)) {
            for (id in jobIds) if (choice("job_$id") == 2) {
                pendingMask = pendingMask or (1 shl id); pendingDeclined = pendingDeclined or (1 shl id)
            }
            prefs.edit().putBoolean("cloud_choice_$account", true).apply()
        }
        // Only a save receipt or the first snapshot of this session may clear
        // pending uploads that the server already matches.
        if (receipt || first) pendingMask = pendingMask and (pendingDeclined xor declaredMask)
        val synchronized = (pendingDeclined and pendingMask) or (declaredMask and pendingMask.inv())
        serverDeclined = synchronized
        // Writes the merged result back: a declined job loses its queued or visible card, and a
        // local decline the server lacks goes back to 0 so the job asks again.
        for (id in jobIds) {
            val key = "job_$id"; val scoped = "\$$account:$key"
            if (synchronized and (1 shl id) != 0) {
                prefs.edit().putInt(scoped, 2).apply()
                queue.remove(key)
                if (active?.key == key) dismiss()
            } else if (choice(key) == 2) {
                prefs.edit().putInt(scoped, 0).apply()
            }
        }
        persistPending()
        sendPending()
    }

    /**
     * enabled is true when the job is not declined.
     */
    private external fun nativeChoice(job: Int, enabled: Boolean)
    private external fun nativeResetChoices()

    @JvmStatic
    fun receive(a: Activity, j: JSONObject) {
        // Messages without a positive account are ignored. Switching accounts clears all state,
        // including the hud flag, before the new account's pending masks load.
        val id = j.optInt("account"); if (id <= 0) return
        if (id != account) {
            if (account != 0) reset()
            val prefs = a.getSharedPreferences("hype_guidance", 0)
            pendingMask = prefs.getInt("cloud_pending_$id", 0)
            pendingDeclined = prefs.getInt("cloud_desired_$id", 0)
        }
        account = id; activity = a
        // The snapshot is synced before job, so a decline that arrives in the same message
        // suppresses that job's card.
        if (j.has("declined")) syncCloud(a, j.optInt("declined"), j.optBoolean("saved"))
        if (j.has("jobId")) job(a, j)
        if (j.optBoolean("rewards")) enqueue(Tip("rewards","Recompensas diárias","Confira os resgates disponíveis no calendário da sua conta.", reward = true))
        schedule()
    }

    @JvmStatic
    fun tutorial(a: Activity, title: String, steps: Array<String>, states: IntArray) {
        activity = a
        // The step whose state is 1 is the current one; with none, nothing is shown.
        val current = states.indexOfFirst { it == 1 }.takeIf { it >= 0 } ?: return
        val source = steps.getOrNull(current) ?: return
        val text = when {
            source.contains("BICICLETA", true) || source.contains("PATINETE", true) || source.contains("FAGGIO", true) ->
                "Vá ao aluguel de patinetes marcado no mapa e fale com o atendente para pegar um patinete."
            source.contains("DOCUMENT", true) ->
                "Siga a marcação até os documentos. Fale com o atendente e emita sua identidade."
            source.contains("CELULAR", true) ->
                "Vá à loja 24/7 marcada no mapa e compre um celular."
            source.contains("ENTREGADOR", true) ->
                "Siga até o Burger Shot. Entre na maleta de emprego e peça a contratação como entregador."
            else -> source
        }
        // Asks only if never answered; accepted help shows the text directly.
        if (choice("tutorial") != 2) enqueue(Tip("tutorial", title, text, ask = choice("tutorial") == 0))
    }

    @JvmStatic
    fun job(a: Activity, j: JSONObject) {
        activity = a
        // Without jobId, stage 6 means job 2 and anything else means job 7.
        val id = j.optInt("jobId", if (j.optInt("stage") == 6) 2 else 7)
        if (id !in jobIds) return
        val key = "job_$id"; if (choice(key) == 2 || serverDeclined and (1 shl id) != 0) return
        val text = when {
            // Full built-in instructions appear for an intro, for stage 6 with station -1, or for
            // job 6 before any answer; otherwise the server hint is used.
            j.optInt("intro") == 1 || (j.optInt("stage") == 6 && j.optInt("station") == -1) || (id == 6 && choice(key) == 0) ->
                when (id) {
                    2 -> "Ligue a estação → ligue a geladeira → atenda o cliente no balcão. Prepare as quantidades do pedido: para 2 hambúrgueres, 2 bifes, 2 alfaces e 2 tomates. Monte na bancada e entregue a bandeja no balcão."
                    5 -> "Compre uma ferramenta se precisar. Abra a mochila, selecione a ferramenta e toque em Usar. Depois siga até a rocha marcada, quebre as rochas, recolha o lote e pese. As próximas marcações acompanham cada etapa."
                    8 -> "Confira as ferramentas atrás da van. Siga o chamado, sinalize, apoie a escada e faça o reparo. Recolha a escada e os cones antes de fechar a ordem. A rota informa quando voltar à base."
                    6 -> "Vista o uniforme e escolha LS, SF ou LV no painel. Retire o caminhão: a rota começa sozinha. Vá ao lixo marcado, estacione, desça e pegue o saco. Leve-o à traseira do caminhão e guarde. Complete 10 coletas e volte ao pátio para descarregar e receber. Para fazer dupla, interaja com um colega em serviço no pátio e escolha Dupla antes da primeira coleta; ele precisa aceitar. Os dois devem permanecer próximos. No fim, vocês podem continuar outra rota."
                    else -> j.optString("hint")
                }
            else -> j.optString("hint")
        }
        if (text.isBlank()) return
        val title = when (id) {
            2 -> "Seu turno na cozinha"
            5 -> "Seu turno na mineração"
            8 -> "Seu turno como eletricista"
            6 -> "Seu turno de lixeiro"
            else -> "Seu turno de entregas"
        }
        enqueue(Tip(key, title, text, ask = choice(key) == 0))
    }

    private fun enqueue(tip: Tip) {
        // A key and text pair that was already finished is never queued again; new text for the
        // same key is allowed.
        val marker = "${tip.key}:${tip.text}"
        if (marker in seen) return
        // Holds at most 8 tips and drops the oldest. Reusing a key replaces its tip but keeps its
        // place in the queue.
        if (queue.size >= 8) queue.remove(queue.keys.first())
        queue[tip.key] = tip
        schedule()
    }

    /**
     * Debounces bursts of enqueue calls into one showNext 300 ms later.
     */
    private fun schedule() { handler.removeCallbacks(pump); handler.postDelayed(pump, 300) }

    @JvmStatic
    fun setHudVisible(value: Boolean) { hud = value; if (!value) suspendCard() else schedule() }

    @JvmStatic fun menuOpened() { suspendCard() }
    @JvmStatic fun menuClosed() { schedule() }

    // Hide the card without marking it seen and return it to the queue.
    private fun suspendCard() { active?.let { queue[it.key] = it }; dismiss() }

    /**
     * Also clears native choices, so nothing stays from the previous account.
     */
    @JvmStatic
    fun reset() { dismiss(); handler.removeCallbacks(pump); queue.clear(); seen.clear(); account = 0; serverDeclined = 0; cloudAvailable = false; pendingMask = 0; pendingDeclined = 0; nativeResetChoices(); activity = null; hud = false }

    // Drops the visible card without marking it seen.
    @JvmStatic
    fun hideForNotice() { dismiss(); schedule() }

    /**
     * The 22-second timer is a separate lambda, so it checks card identity before acting.
     */
    private fun dismiss() {
        handler.removeCallbacks(close)
        card?.let { it.animate().cancel(); (it.parent as? ViewGroup)?.removeView(it) }
        card = null; active = null
    }

    private fun showNext() {
        val a = activity ?: return
        // Only one card can be visible at a time.
        if (account <= 0 || a.isFinishing || queue.isEmpty() || card != null) return
        if (blocked()) { handler.postDelayed(pump, 1_000); return }
        val raw = queue.remove(queue.keys.first()) ?: return
        // A tip that was already accepted skips the question and shows its text.
        val tip = if (!raw.reward && choice(raw.key) == 1) raw.copy(ask = false) else raw
        // A tip declined while it waited is dropped, and the next one is scheduled.
        if (choice(tip.key) == 2 && !tip.reward) { schedule(); return }
        active = tip
        val root = HypeGuideCard(a, tip.title, if (tip.ask) "Quer ajuda para começar esta atividade?" else tip.text, portraitAsset(tip.key))
        if (tip.ask) {
            // Accepting puts the same tip back without the question, so the instructions follow as
            // the next card.
            root.action("Quero ajuda", true) { save(tip.key, 1); dismiss(); queue[tip.key] = tip.copy(ask = false); schedule() }
            root.action("Dispensar ajuda", false) { save(tip.key, 2); queue.remove(tip.key); finish(tip) }
        } else {
            // Request code 180 is passed to HypeServices unchanged.
            if (tip.reward) root.action("Ver recompensas", true) { finish(tip); HypeServices.request(a, 180) }
            root.action(if (tip.reward) "Agora não" else "Entendi", !tip.reward) { finish(tip) }
            if (!tip.reward) root.action("Desativar ajuda", false) { save(tip.key, 2); queue.remove(tip.key); finish(tip) }
        }
        root.attach(); card = root; root.enter()
        // Informative cards close on their own after 22 seconds and count as seen.
        if (!tip.ask) handler.postDelayed({ if (card === root) { seen.add("${tip.key}:${tip.text}"); close.run() } }, 22_000)
    }

    /**
     * Records the key and text pair so enqueue will not show this exact card again.
     */
    private fun finish(tip: Tip) { seen.add("${tip.key}:${tip.text}"); dismiss(); schedule() }
}
