/*
 * Builds a loading or failure panel on the root with a title chosen by mode, either a spinner or a
 * retry button, and a back button that runs close. If the root has no measured size yet, the call
 * re-posts itself until it does, and it stops once the root is detached.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ProgressBar

/** Loading or failure screen shown while the barber / tattoo catalog is not ready yet. */
object HypeRetailOpening {
    @JvmStatic
    fun show(
        activity: Activity,
        root: FrameLayout,
        mode: Int,
        failed: Boolean,
        retry: Runnable,
        close: Runnable,
    ) {
        // The panel needs the root's measured size; wait for layout while the root is still attached.
        if (root.width == 0 || root.height == 0) {
            // Each retry is queued through post, so the size is checked again on a later main-loop
            // message instead of spinning here.
            root.post { if (root.parent != null) show(activity, root, mode, failed, retry, close) }
            return
        }
        val p = RetailPanel(activity, root)
        p.put(p.text("HYPE ONLINE", 10f, 0xFFC9_3D3Du.toInt(), true), 30f, 20f, 470f, 21f)
        p.put(p.text(if (mode == 3) "BARBEARIA" else "EST\u00daDIO DE TATUAGEM", 28f, bold = true), 30f, 47f, 610f, 42f)
        p.put(p.text(if (failed) "N\u00e3o foi poss\u00edvel carregar o cat\u00e1logo." else "Carregando cat\u00e1logo…", 12f, p.dim), 30f, 120f, 550f, 35f)
        // Only the failed state offers retry; otherwise a spinner takes the same spot.
        if (failed) p.button(p.layer, "Tentar novamente", 30f, 180f, 260f, 40f, true) { retry.run() }
        else p.put(ProgressBar(activity), 30f, 180f, 40f, 40f)
        p.button(p.layer, "Voltar", 1310f, 90f, 260f, 40f) { close.run() }
    }
}
