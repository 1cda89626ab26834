/*
 * Mirrors a seek bar onto one camera axis. Every progress change refreshes the readout label, but
 * only user-driven or gesture-flagged changes on an enabled bar are stored in the shared state and
 * forwarded through controls.change.
 */
package com.zalvator.game.ui

import android.widget.SeekBar
import android.widget.TextView

/** Listener dos seekbars: tem que atualizar o TEXTO SEMPRE (não importa quem
 *  mexeu), mas só aplica o valor quando há gesto do usuário (sem gesto = sync de
 *  posição, nunca re-envio). */
class SelectionBarListener(
    private val value: TextView,
    private val controls: HypeMultichars.HypeSelectionControls,
    private val axis: Int,
    private val seekBar: SeekBar,
    private val state: HypeMultichars.HypeSelectionControls.State,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(source: SeekBar, progress: Int, fromUser: Boolean) {
        value.text = controls.readout(axis, progress)
        // Programmatic position syncs made while controls.gesture is false stop here, so they are
        // never sent back.
        if (!fromUser && !controls.gesture) return
        if (!seekBar.isEnabled) return
        when (axis) {
            0 -> state.rotation = progress
            1 -> state.zoom = progress
            else -> state.height = progress
        }
        controls.change(axis, progress)
    }
    override fun onStartTrackingTouch(source: SeekBar) = Unit
    override fun onStopTrackingTouch(source: SeekBar) = Unit
}
