/*
 * Keeps one marked job destination and copies it as the map waypoint, both in HypeWorldMap and on
 * the native side. prepareContract later compares the radar position with that point to switch on
 * the automatic contract. jobId -1 means nothing is marked, so mark must run before clear or
 * prepareContract do anything.
 */
package com.zalvator.game.ui

import android.app.Activity

/**
 * Marca o destino de um emprego no mapa e, quando o jogador está perto dele,
 * prepara a aceitação automática do contrato.
 */
internal object HypeJobSite {
    private var x = 0f
    private var y = 0f
    internal var jobId = -1
        private set

    fun mark(activity: Activity, id: Int, jobName: String, wx: Float, wy: Float) {
        jobId = id; x = wx; y = wy
        // Define o waypoint no mapa e também no lado nativo do jogo.
        HypeWorldMap.wpX = wx; HypeWorldMap.wpY = wy; HypeWorldMap.hasWaypoint = true
        runCatching { BigMapBridge.nativeSetWaypoint(wx, wy, true) }
    }

    fun clear() {
        if (jobId < 0) return
        jobId = -1
        HypeWorldMap.hasWaypoint = false
        runCatching { BigMapBridge.nativeSetWaypoint(0f, 0f, false) }
    }

    /** Ativa o contrato automático se o jogador estiver a até 15 unidades do destino marcado. */
    fun prepareContract() {
        if (jobId < 0) return
        val r = runCatching { BigMapBridge.nativeGetRadarInfo() }.getOrNull() ?: return
        // Returns early if the radar array is too short or its fifth value is below 0.5.
        if (r.size < 5 || r[4] < .5f) return
        val dx = r[0] - x; val dy = r[1] - y
        // Squared distances avoid a square root: dx 9 and dy 12 give 225, which is not more than
        // 225, so exactly 15 units still triggers.
        if (dx * dx + dy * dy <= 15f * 15f) HypeJobs.autoContract = jobId
    }
}
