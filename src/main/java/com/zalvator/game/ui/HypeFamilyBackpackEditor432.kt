/*
 * Runs a single on-screen editor that adjusts one family backpack pose and saves it through
 * FamilyBackpackBridge. open() asks native code for an edit token and builds a full-screen
 * overlay. render() redraws the controls from the current Session. Button presses go through
 * preview() and save(). poll() runs every 500 ms to renew the edit and to request a read after a
 * save. onCanonical() matches each incoming backpack envelope against the live session, or against
 * a recently closed save, to confirm or abandon the edit. Every callback checks `session ===
 * state` first, so callbacks from a replaced session do nothing. close() undoes everything open()
 * set up.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import java.lang.ref.WeakReference
import java.util.Locale

import org.json.JSONObject

object HypeFamilyBackpackEditor432 {
    /**
     * Per-edit state. base is the snapshot the edit started from and never changes. view is the
     * latest accepted snapshot; its nonce is sent on save and compared during renewal. token is
     * replaced on each renewal. pose is the working copy, overwritten in place by preview().
     */
    private data class Session(
        val owner: WeakReference<Activity>,
        val base: HypeFamilyBackpackPanel429.Snapshot,
        var token: Long,
        val pose: IntArray,
        val openedAt: Long,
        var saving: Boolean = false,
        var refreshAt: Long = 0L,
        var view: HypeFamilyBackpackPanel429.Snapshot = base,
        var renewedAt: Long = openedAt,
        var renewing: Boolean = false,
        var renewDeadline: Long = 0L,
        var readPending: Boolean = false,
    )

    /**
     * Only one editor exists at a time. Closures compare against this reference by identity, so a
     * stale lambda becomes a no-op once the session is cleared or replaced.
     */
    private var session: Session? = null
    private var root: FrameLayout? = null
    private var content: LinearLayout? = null
    private var lifecycle: Application.ActivityLifecycleCallbacks? = null
    /**
     * Holds the OnBackInvokedCallback as Any so only Back33 names that type. It is set only when
     * SDK_INT is 33 or higher.
     */
    private var back: Any? = null
    /**
     * Keeps a save or pending read in mind after its session closed. For up to 60 s, onCanonical
     * can still recognise envelopes for the same account, login epoch and slot from the same
     * activity.
     */
    private data class ClosedSave(
        val account: Int,
        val epoch: Int,
        val slot: Int,
        val until: Long,
        val owner: WeakReference<Activity>,
    )

    private var closedSave: ClosedSave? = null

    /**
     * Closes without remembering and drops any remembered save, so a fresh panel request starts
     * with no editor context.
     */
    fun onPanelRequested() {
        close(remember = false)
        closedSave = null
    }

    internal fun open(a: Activity, snapshot: HypeFamilyBackpackPanel429.Snapshot) {
        if (
            a.isFinishing ||
            a.isDestroyed ||
            !snapshot.editSupported ||
            snapshot.editPending ||
            !snapshot.active
        ) {
            return
        }
        // close() may record a ClosedSave for the previous session, but it is cleared right after
        // because a new edit supersedes it.
        close()
        closedSave = null
        // Exceptions from the bridge become 0. Any token that is zero or negative counts as
        // refused. Pose arrays are copied so native code never holds the snapshot's array.
        val token =
            runCatching {
                FamilyBackpackBridge.nativeBeginEdit(
                    snapshot.slot,
                    snapshot.nonce,
                    snapshot.account,
                    snapshot.loginEpoch,
                    snapshot.revision,
                    snapshot.editVersion,
                    snapshot.pose.copyOf(),
                )
            }.getOrDefault(0L)
        if (token <= 0L) {
            HypeNotify.toast(
                a,
                HypeLot2FamilyText.label(
                    a,
                    "A mochila ainda não está pronta para editar. Abra o painel novamente.",
                ),
            )
            return
        }
        HypeAccPanel.dismiss()
        val next =
            Session(
                WeakReference(a),
                snapshot,
                token,
                snapshot.pose.copyOf(),
                SystemClock.elapsedRealtime(),
            )
        // Assigned before any listener is created, so the `session === next` checks inside them
        // match from the first event.
        session = next
        val frame =
            FrameLayout(a).apply {
                isFocusableInTouchMode = true
                // Reacts only on ACTION_UP, so one back press closes once instead of also acting
                // on ACTION_DOWN.
                setOnKeyListener { _, keyCode, event ->
                    if (
                        session === next &&
                        keyCode == KeyEvent.KEYCODE_BACK &&
                        event.action == KeyEvent.ACTION_UP
                    ) {
                        close()
                        true
                    } else {
                        false
                    }
                }
            }
        root = frame
        val style = HypeInventoryStyle(a)
        val sheet =
            LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(
                    style.p(18),
                    style.p(12),
                    style.p(18),
                    style.p(12),
                )
                background = style.border()
                isClickable = true
            }
        content = sheet
        frame.addView(
            sheet,
            FrameLayout.LayoutParams(
                    style.p(445),
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL or Gravity.START,
                )
                .apply { leftMargin = style.p(24) },
        )
        // Size -1 by -1 is MATCH_PARENT both ways. The frame covers the activity while the sheet
        // sits at the start edge.
        a.addContentView(frame, FrameLayout.LayoutParams(-1, -1))
        frame.requestFocus()
        runCatching {
            HypeHudButtons.hide()
            HypeStatusHud.hide()
            HypeTopHud.hide()
            HypeRadarV.hide()
            BigMapBridge.nativeSetRadialOpen(true)
        }
        // Closes the editor when this activity pauses or is destroyed. Events from other
        // activities, or those arriving after the session changed, are ignored.
        val cb =
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityPaused(p: Activity) {
                    if (session === next && p === a) close()
                }

                override fun onActivityDestroyed(p: Activity) {
                    if (session === next && p === a) close()
                }

                override fun onActivityCreated(p: Activity, b: Bundle?) {}

                override fun onActivityResumed(p: Activity) {}

                override fun onActivityStarted(p: Activity) {}

                override fun onActivityStopped(p: Activity) {}

                override fun onActivitySaveInstanceState(p: Activity, o: Bundle) {}
            }
        lifecycle = cb
        a.application.registerActivityLifecycleCallbacks(cb)
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later, predictive back goes through the dispatcher rather than key
            // events. Registration failures leave back null.
            back = runCatching { Back33.register(a) { if (session === next) close() } }.getOrNull()
        }
        render(next)
        // Starts the 500 ms poll loop. It lives on the frame's handler and is rescheduled by
        // poll() itself.
        frame.postDelayed({ poll(next) }, 500L)
    }

    private object Back33 {
        /**
         * Registers at PRIORITY_DEFAULT and returns the callback so close() can unregister the
         * same instance.
         */
        fun register(activity: Activity, action: () -> Unit): Any {
            val cb = OnBackInvokedCallback { action() }
            activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb)
            return cb
        }

        fun unregister(activity: Activity, cb: Any) {
            activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(cb as OnBackInvokedCallback)
        }
    }

    private fun button(
        activity: Activity,
        style: HypeInventoryStyle,
        text: String,
        enabled: Boolean = true,
        action: () -> Unit,
    ): Button {
        // Captures the session at build time. A click on a button left over from an older render
        // is dropped once the session has changed.
        val owner = session
        return Button(activity).apply {
            this.text = text
            isAllCaps = false
            textSize = 13f
            setTextColor(0xFFFFFFFF.toInt())
            background = style.border()
            setPadding(0, 0, 0, 0)
            includeFontPadding = false
            gravity = Gravity.CENTER
            minWidth = 0
            minimumWidth = 0
            minHeight = 0
            minimumHeight = 0
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.4f
            setOnClickListener {
                if (owner != null && session === owner) {
                    HypeUiAudio.click(activity)
                    action()
                }
            }
        }
    }

    /**
     * Rebuilds the whole sheet from the session on every call. No view keeps its own state, so any
     * change to saving, renewing or pose needs a render() to show.
     */
    private fun render(state: Session) {
        if (session !== state) return
        val activity = state.owner.get() ?: return
        val sheet = content ?: return
        val St = HypeInventoryStyle(activity)
        sheet.removeAllViews()
        fun label(value: String): String = HypeLot2FamilyText.label(activity, value)
        sheet.addView(St.text(label("Editar mochila"), 21, centered = true))
        // saving takes precedence over renewing. Otherwise the label shows the 1-based slot, e.g.
        // slot 0 displays as 1.
        val status = when {
            state.saving -> label("Aguardando confirmação…")
            state.renewing -> label("Renovando edição…")
            else -> HypeLot2FamilyText.format(
                activity,
                "family.preview_slot",
                state.base.slot + 1,
            )
        }
        sheet.addView(St.text(status, 14, bold = true))

        // Pose layout: position (0-2), rotation (3-5), size (6-8), each as X, Y, Z.
        val names =
            arrayOf(
                label("Posição"),
                label("Rotação"),
                label("Tamanho"),
            )
        for (group in 0 until 3) {
            sheet.addView(
                St.text(names[group], 16, centered = true),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = St.p(8) },
            )
            for (axis in 0 until 3) {
                val index = group * 3 + axis
                val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
                val value =
                    when (group) {
                        // Position is shown as value/10 cm, e.g. 35 shows "3.5 cm". Rotation is
                        // value/1000 degrees, e.g. 90000 shows "90.0°". Size is value/10 percent,
                        // e.g. 1000 shows "100.0%".
                        0 -> String.format(Locale.getDefault(), "%.1f cm", state.pose[index] / 10.0)
                        1 -> String.format(Locale.getDefault(), "%.1f°", state.pose[index] / 1000.0)
                        else -> String.format(Locale.getDefault(), "%.1f%%", state.pose[index] / 10.0)
                    }
                row.addView(
                    St.text("${"XYZ"[axis]} · $value", 14),
                    LinearLayout.LayoutParams(0, St.p(33), 1f),
                )
                for (direction in intArrayOf(-1, 1)) {
                    row.addView(
                        button(
                            activity,
                            St,
                            if (direction < 0) "−" else "+",
                            !state.saving && !state.renewing,
                        ) {
                            // Checked again at click time, because the enabled flag reflects the
                            // state only as of the last render.
                            if (session !== state || state.saving || state.renewing) return@button
                            val next = state.pose.copyOf()
                            val step =
                                when (group) {
                                    0 -> 5
                                    1 -> 1000
                                    else -> 10
                                }
                            val lower =
                                when (group) {
                                    0 -> -500
                                    1 -> -180000
                                    else -> 500
                                }
                            val upper =
                                when (group) {
                                    0 -> 500
                                    1 -> 180000
                                    else -> 1500
                                }
                            // Builds a new array so state.pose stays unchanged until native
                            // preview accepts it. For example, size 1000 minus one step of 10
                            // gives 990 (99.0%). Position 498 plus 5 is clamped to 500.
                            next[index] = (next[index] + direction * step).coerceIn(lower, upper)
                            preview(state, next)
                        },
                        LinearLayout.LayoutParams(St.p(55), St.p(33))
                            .apply { leftMargin = St.p(6) },
                    )
                }
                sheet.addView(row, LinearLayout.LayoutParams(-1, St.p(35)))
            }
        }

        sheet.addView(
            button(
                activity,
                St,
                label("Restaurar padrão"),
                !state.saving && !state.renewing,
            ) {
                // The default pose is zero position and rotation with all three sizes at 1000,
                // which shows as 100%.
                preview(state, intArrayOf(0, 0, 0, 0, 0, 0, 1000, 1000, 1000))
            },
            LinearLayout.LayoutParams(-1, St.p(38)).apply {
                topMargin = St.p(10)
            },
        )
        val actions = LinearLayout(activity)
        actions.addView(
            button(
                activity,
                St,
                label("Salvar"),
                !state.saving &&
                    !state.renewing &&
                    !state.pose.contentEquals(state.base.pose),
            ) {
                save(state)
            },
            LinearLayout.LayoutParams(0, St.p(45), 1f),
        )
        actions.addView(
            button(
                activity,
                St,
                label(
                    if (state.saving) {
                        "Fechar"
                    } else {
                        "Cancelar"
                    },
                ),
            ) {
                if (session === state) {
                    close()
                }
            },
            LinearLayout.LayoutParams(0, St.p(45), 1f).apply {
                leftMargin = St.p(8)
            },
        )
        sheet.addView(
            actions,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = St.p(8) },
        )
    }

    /**
     * Rejects poses that fail the edit policy and any call during saving or renewing. A false or
     * throwing native preview ends the whole edit. The value is copied into state.pose only after
     * native accepted it, so the display always matches what native previewed.
     */
    private fun preview(state: Session, value: IntArray) {
        if (session !== state || state.saving || state.renewing ||
            !HypeFamilyBackpackEditPolicy432.validPose(value)
        ) return
        val ok = runCatching { FamilyBackpackBridge.nativePreview(state.token, value) }.getOrDefault(false)
        if (!ok) {
            close()
            return
        }
        value.copyInto(state.pose)
        render(state)
    }

    /**
     * Sends the nonce of view, not base, because renewal may have replaced the snapshot. If native
     * refuses or throws, the user gets a toast and the edit closes. On success, controls lock and
     * a read is scheduled 4 s later.
     */
    private fun save(state: Session) {
        if (session !== state || state.saving || state.renewing) return
        val saved =
            runCatching {
                FamilyBackpackBridge.nativeSave(
                    state.token,
                    state.view.nonce,
                    state.pose.copyOf(),
                )
            }.getOrDefault(false)
        if (!saved) {
            state.owner.get()?.let {
                HypeNotify.toast(
                    it,
                    HypeLot2FamilyText.label(
                        it,
                        "Não foi possível enviar o ajuste. Abra o painel e tente novamente.",
                    ),
                )
            }
            close()
            return
        }
        state.saving = true
        state.refreshAt = SystemClock.elapsedRealtime() + 4000L
        render(state)
    }

    /**
     * Heartbeat for one session. It stops as soon as the session is replaced, because of the
     * identity check, or once close() has nulled root.
     */
    private fun poll(state: Session) {
        if (session !== state) return
        val activity = state.owner.get()
        val now = SystemClock.elapsedRealtime()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            close()
            return
        }
        val editorState = runCatching { FamilyBackpackBridge.nativeEditorState(state.token) }.getOrDefault(0)
        // Native state 0 ends the edit, except while saving, when confirmation is left to
        // onCanonical.
        if (!state.saving && editorState == 0) {
            close()
            return
        }
        if (!state.saving) {
            if (state.renewing) {
                if (now >= state.renewDeadline) {
                    close()
                    return
                }
            } else if (now - state.renewedAt >= 25_000L) {
                state.renewing = true
                state.readPending = true
                state.renewDeadline = now + 8_000L
                render(state)
                // If the accessory action throws, the edit closes, because renewal then has no way
                // to finish.
                if (runCatching { AccessoryBridge.nativeAccAction(5, 0, 0) }.isFailure) {
                    close()
                    return
                }
            }
        }
        // Runs once per save. refreshAt is zeroed before the action, so later polls skip it, and a
        // failure here is ignored.
        if (state.saving && state.refreshAt > 0L && now >= state.refreshAt) {
            state.refreshAt = 0L
            state.readPending = true
            runCatching { AccessoryBridge.nativeAccAction(5, 0, 0) }
        }
        // Posted on root rather than the captured frame. After close() nulls root, no further poll
        // is queued.
        root?.postDelayed({ poll(state) }, 500L)
    }

    /**
     * Parses the envelope's familyBackpack object and checks it against the live session or a
     * remembered save. It returns true when the envelope is for another activity or another
     * account, epoch or slot, or when the edit continues. It returns false when there is nothing
     * to match or when the editor closes in response.
     */
    fun onCanonical(a: Activity, envelope: JSONObject): Boolean {
        val next = HypeFamilyBackpackPanel429.parse(envelope.optJSONObject("familyBackpack"))
        val state = session
        if (state == null) {
            // With no session, only a remembered save within its 60 s window can match. An expired
            // one is discarded on first sight.
            val save = closedSave ?: return false
            if (SystemClock.elapsedRealtime() > save.until) {
                closedSave = null
                return false
            }
            if (a !== save.owner.get()) return true
            return next != null &&
                next.account == save.account &&
                next.loginEpoch == save.epoch &&
                next.slot == save.slot
        }
        if (a !== state.owner.get()) return true
        // An envelope for a different account, epoch or slot leaves the session untouched.
        if (next != null &&
            (next.account != state.base.account ||
                next.loginEpoch != state.base.loginEpoch ||
                next.slot != state.base.slot)
        ) return true
        // A missing or inactive backpack ends the edit.
        if (next == null || !next.active) {
            close()
            return false
        }
        if (!state.saving) {
            // While editing, any change to revision, edit version or stored pose compared with
            // base means the backpack changed underneath the edit, so it closes.
            if (!sameCanonical(state.base, next)) {
                close()
                return false
            }
            // During renewal, a snapshot with the old nonce is not yet the fresh read. A new one
            // starts a new native edit, and the current working pose is previewed again so the
            // user's unsaved changes survive.
            if (state.renewing) {
                if (next.nonce == state.view.nonce) return true
                if (!next.editSupported || next.editPending) return true
                val token =
                    runCatching {
                        FamilyBackpackBridge.nativeBeginEdit(
                            next.slot,
                            next.nonce,
                            next.account,
                            next.loginEpoch,
                            next.revision,
                            next.editVersion,
                            next.pose.copyOf(),
                        )
                    }.getOrDefault(0L)
                if (token <= 0L) {
                    close()
                    return true
                }
                state.token = token
                val pose = state.pose.copyOf()
                val preview =
                    runCatching { FamilyBackpackBridge.nativePreview(token, pose) }.getOrDefault(false)
                if (!preview) {
                    close()
                    return true
                }
                state.view = next
                state.renewedAt = SystemClock.elapsedRealtime()
                state.renewing = false
                state.readPending = false
                state.renewDeadline = 0L
                render(state)
                return true
            }
            // Outside renewal, an unexpected nonce change invalidates the token, so the edit
            // closes.
            if (next.nonce != state.view.nonce) {
                close()
                return false
            }
            return true
        }
        // While saving, a snapshot still marked pending is neither success nor failure, so it is
        // ignored.
        if (next.editPending) return true
        // The edit policy decides, from versions and poses, whether the saved pose landed. If it
        // did, the editor closes without remembering the save, since nothing remains to match.
        if (
            HypeFamilyBackpackEditPolicy432.committed(
                state.base.editVersion,
                next.editVersion,
                next.editPending,
                state.pose,
                next.pose,
            )
        ) {
            close(remember = false)
            HypeNotify.toast(a, HypeLot2FamilyText.label(a, "Posição da mochila salva."))
            return false
        }
        // A new nonce without a committed save means the save was not applied, so the user is told
        // to check the panel.
        if (next.nonce != state.view.nonce) {
            close(remember = false)
            HypeNotify.toast(
                a,
                HypeLot2FamilyText.label(
                    a,
                    "O ajuste não foi confirmado. Confira a posição no painel.",
                ),
            )
            return false
        }
        return true
    }

    /**
     * Compares everything except nonce and flags, so a renewal that only changes the nonce still
     * counts as the same backpack state.
     */
    private fun sameCanonical(
        base: HypeFamilyBackpackPanel429.Snapshot,
        next: HypeFamilyBackpackPanel429.Snapshot,
    ): Boolean =
        next.account == base.account &&
            next.loginEpoch == base.loginEpoch &&
            next.slot == base.slot &&
            next.revision == base.revision &&
            next.editVersion == base.editVersion &&
            next.pose.contentEquals(base.pose)

    /**
     * Clears session first, so every callback and button sees the editor as gone before teardown
     * runs. Calling it with no session does nothing.
     */
    private fun close(remember: Boolean = true) {
        val state = session ?: return
        session = null
        // A save in flight, or a read requested by poll, is remembered for 60 s so its answer can
        // still be claimed by onCanonical.
        if (remember && (state.saving || state.readPending)) {
            closedSave =
                ClosedSave(
                    state.base.account,
                    state.base.loginEpoch,
                    state.base.slot,
                    SystemClock.elapsedRealtime() + 60_000L,
                    state.owner,
                )
        }
        // Cancels the native edit on every close, including after a successful save.
        runCatching { FamilyBackpackBridge.nativeCancel(state.token) }
        val activity = state.owner.get()
        // Unregistering needs the activity. If the weak reference is already cleared, the callback
        // reference is still dropped.
        lifecycle?.let { activity?.application?.unregisterActivityLifecycleCallbacks(it) }
        lifecycle = null
        if (Build.VERSION.SDK_INT >= 33) {
            back?.let { cb -> activity?.let { runCatching { Back33.unregister(it, cb) } } }
        }
        back = null
        // Detaches the overlay from whatever parent it was added to, then restores the HUD hidden
        // in open().
        root?.let { (it.parent as? ViewGroup)?.removeView(it) }
        root = null
        content = null
        runCatching {
            HypeHudButtons.show()
            HypeStatusHud.show()
            HypeTopHud.show()
            HypeRadarV.show()
            BigMapBridge.nativeSetRadialOpen(false)
        }
    }
}
