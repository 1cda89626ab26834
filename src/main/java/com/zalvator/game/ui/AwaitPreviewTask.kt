/*
 * Polls on the frame's message queue until the chosen character's preview is confirmed, then fades
 * out the loading cover and enables the selection camera. Each run reads shared HypeMultichars
 * state such as desired, previewed, cards and the retry timers. It then releases the screen,
 * reissues the preview request, or after a timeout sends a direct entry request and waits for the
 * screen to be replaced. The task reposts itself every 32 ms while waiting and every 250 ms after
 * auto entry, and all waits are measured from previewGateStarted.
 */
package com.zalvator.game.ui

import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zalvator.game.ui.HypeMultichars.activity
import com.zalvator.game.ui.HypeMultichars.autoEnter
import com.zalvator.game.ui.HypeMultichars.cards
import com.zalvator.game.ui.HypeMultichars.desired
import com.zalvator.game.ui.HypeMultichars.isShowing
import com.zalvator.game.ui.HypeMultichars.pending
import com.zalvator.game.ui.HypeMultichars.previewAttempts
import com.zalvator.game.ui.HypeMultichars.previewAutoEntered
import com.zalvator.game.ui.HypeMultichars.previewGateStarted
import com.zalvator.game.ui.HypeMultichars.previewLastAttempt
import com.zalvator.game.ui.HypeMultichars.previewReady
import com.zalvator.game.ui.HypeMultichars.previewRetryIssued
import com.zalvator.game.ui.HypeMultichars.previewed
import com.zalvator.game.ui.HypeMultichars.requestPreview
import com.zalvator.game.ui.HypeMultichars.root
import com.zalvator.game.ui.HypeMultichars.sceneStarted
import com.zalvator.game.ui.HypeMultichars.selectionPreviewHandle
import com.zalvator.game.ui.HypeMultichars.send
import com.zalvator.game.ui.HypeMultichars.showSelectionFailure
import com.zalvator.game.ui.HypeMultichars.syncSelectionCamera
import com.zalvator.game.ui.HypeMultichars.text
import com.zalvator.game.ui.HypeMultichars.token
import com.zalvator.game.ui.HypeMultichars.tr
import com.zalvator.launcher.util.HypeCrashReport

/** Porteiro da tela de seleção: só libera a seleção quando o preview do personagem
 *  estiver pronto. Se demorar, tenta de novo; se desistir, pede a entrada direta. */
class AwaitPreviewTask(
    private val frame: FrameLayout,
    private val cover: View,
) : Runnable {
    override fun run() {
        // Ends the loop without reposting once the frame was replaced or hidden or the screen
        // closed; resuming needs a newly posted task.
        if (root != frame || !isShowing() || frame.visibility != View.VISIBLE) return
        val now = SystemClock.elapsedRealtime()
        // Personagem registrado exige confirmação estrita do preview.
        val selected = cards.firstOrNull { it.uuid == desired }
        // A desired uuid not found among the cards counts as unregistered.
        val desiredRegistered = selected?.registered == true
        val renderReady = MulticharsBridge.previewReady()
        // The strict check needs a registered character, an acknowledged preview matching desired,
        // and a ready native preview handle.
        val exactReady = desiredRegistered &&
            previewed == desired && HypeSelectionPreview.ready(selectionPreviewHandle)
        val waited = now - previewGateStarted
        // Liberação tolerante: cena pronta e preview confirmado; registrados só após 20 s.
        val liberationReady = sceneStarted && renderReady && previewed == desired &&
            (!desiredRegistered || waited >= 20_000L)
        // After auto entry the task only waits for the screen to be replaced. If this frame is
        // still the root 70 s after the gate started (at least 34 s after the 36 s auto entry), it
        // resets the counters and timer and shows the failure.
        if (previewAutoEntered) {
            if (waited >= 70_000L && root == frame) {
                previewAutoEntered = false
                previewGateStarted = now
                previewRetryIssued = false
                previewAttempts = 0
                previewLastAttempt = now
                showSelectionFailure(frame, cover as FrameLayout, tr(
                    "Não foi possível preparar o personagem.",
                    "No se pudo preparar el personaje.",
                    "Could not prepare the character."
                ))
                return
            }
            frame.postDelayed(this, 250)
            return
        }
        // Personagem novo a caminho da criação: não libera a seleção por aqui.
        val creatingNewCharacter = autoEnter.isNotEmpty() && autoEnter == desired && !desiredRegistered
        if ((desiredRegistered && sceneStarted && exactReady && renderReady || liberationReady) && !creatingNewCharacter) {
            // Logs only when release came through the lenient path instead of the strict check.
            if (!exactReady) Log.w(
                "HypeSelectionGate",
                "NUNCATRAVA1203 lenient registered=$desiredRegistered waitMs=$waited"
            )
            syncSelectionCamera()
            // Linha de chegada: a partir daqui o personagem visível é o escolhido
            // e a câmera já pode operar. Esconde a capa de carregamento.
            previewReady = true
            // The end action checks root again so the cover is left alone if the frame stopped
            // being the root during the 300 ms fade.
            cover.animate().alpha(0f).setDuration(300)
                .withEndAction { if (root == frame) cover.visibility = View.GONE }
                .start()
            frame.findViewWithTag<HypeMultichars.HypeSelectionControls>("selection-camera")
                ?.ready(true)
            if (desired.isNotEmpty()) {
                // Intro aleatória da seleção.
                MulticharsBridge.playIntro(listOf("cruzar", "cortaessa", "bora", "limpar").random())
            }
            return
        }

        // Sem confirmação: reenvia o preview (até 5 tentativas, com intervalo mínimo).
        if (previewAttempts < 5 && now - previewLastAttempt >= 6_000 &&
            (!pending || now - previewLastAttempt >= 10_000)
        ) {
            // At most 5 retries, each at least 6 s after the previous one, or 10 s while a request
            // is still pending; e.g. with pending set, a retry due at 7 s waits until 10 s.
            previewAttempts++; previewLastAttempt = now
            // Clearing previewed and pending makes only an acknowledgement of this new request
            // count.
            previewRetryIssued = true; previewed = ""; previewReady = false; pending = false
            Log.w(
                "HypeSelectionGate",
                "NUNCATRAVA1203 retry=$previewAttempts sceneReady=$renderReady registered=$desiredRegistered"
            )
            MulticharsBridge.prepareScene()
            requestPreview()
            // Polls again quickly only while the frame is still the root; otherwise the loop ends
            // here.
            if (root == frame) frame.postDelayed(this, 32)
            return
        }
        // Após 36 s sem preview: registra a falha e pede a entrada direta.
        if (waited >= 36_000L && desired.isNotEmpty()) {
            Log.w(
                "HypeSelectionGate",
                "preview_timeout scene=$sceneStarted ack=${previewed == desired} " +
                    "pending=$pending sceneReady=$renderReady strict=$exactReady " +
                    "handle=${selectionPreviewHandle > 0L} retry=$previewRetryIssued"
            )
            // Any throwable from the native status call leaves serviceStatus null, so model and
            // elapsedMs report null.
            val serviceStatus = try { MulticharsBridge.nativeCharacterPreviewStatus() } catch (_: Throwable) { null }
            // Both uuids are cut to 8 characters in the report.
            val reason = "PREPFAIL1203 scene=$sceneStarted ack=${previewed == desired} " +
                "previewed=${previewed.take(8)} desired=${desired.take(8)} " +
                "pending=$pending sceneReady=$renderReady strict=$exactReady " +
                "handle=$selectionPreviewHandle retry=$previewRetryIssued " +
                "registered=$desiredRegistered model=${serviceStatus?.getOrNull(0)} " +
                "elapsedMs=${serviceStatus?.getOrNull(1)} waitMs=$waited token=$token auto=1"
            activity?.let { HypeCrashReport.sendSelectionFailure(it, reason) }
            // Set before sending so later runs take the waiting branch; it is undone below if the
            // send fails.
            previewAutoEntered = true
            pending = false
            (cover as? FrameLayout)?.apply {
                // Replaces the cover's contents with a message matching where entry leads: the
                // game for a registered character, creation otherwise. Without an activity the
                // cover stays empty.
                removeAllViews()
                activity?.let {
                    val message = if (desiredRegistered) tr(
                        "Entrando no jogo...", "Entrando al juego...", "Entering the game..."
                    ) else tr(
                        "Abrindo criação de personagem...",
                        "Abriendo la creación de personaje...",
                        "Opening character creation..."
                    )
                    addView(text(it, message, 12), FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    ))
                }
            }
            // A false result means the entry request was not dispatched, so the failure screen is
            // shown and the loop ends.
            if (!send(2, desired)) {
                previewAutoEntered = false
                showSelectionFailure(frame, cover as FrameLayout, tr(
                    "Não foi possível preparar o personagem.",
                    "No se pudo preparar el personaje.",
                    "Could not prepare the character."
                ))
                return
            }
            // After auto entry the loop slows to 250 ms; the else branch keeps polling every 32
            // ms.
            frame.postDelayed(this, 250)
        } else frame.postDelayed(this, 32)
    }
}
