package py.com.directa.smswatchdog.core

import org.junit.Assert.assertEquals
import org.junit.Test
import py.com.directa.smswatchdog.core.RecoveryStep.FORCE_STOP
import py.com.directa.smswatchdog.core.RecoveryStep.NONE
import py.com.directa.smswatchdog.core.RecoveryStep.REOPEN
import py.com.directa.smswatchdog.core.RecoveryStep.RESUME

class RecoveryPlannerTest {

    private val day = "2026-12-16"
    private val hour = RecoveryPlanner.COOLDOWN_MS

    private fun decide(action: String, prev: LadderState, nowMs: Long, paused: Boolean? = false,
                       maxStep: Int = 3, safeMode: Boolean = false, dayKey: String = day) =
        RecoveryPlanner.decide(ServerVerdict(action, maxStep, safeMode), paused, prev, nowMs, dayKey)

    @Test fun ladderCapLimitsAndResets() {
        // Escada: REOPEN, depois FORCE_STOP
        val first = decide("escada_zumbi", LadderState(), 0)
        assertEquals(REOPEN, first.step)
        assertEquals(1, first.state.actionsToday)
        assertEquals(FORCE_STOP, decide("escada_zumbi", first.state, hour).step)
        // Modo seguro ou max_step < 3: FORCE_STOP vira REOPEN
        val capped = decide("escada_zumbi", first.state, hour, safeMode = true)
        assertEquals(REOPEN, capped.step)
        assertEquals("forcar_parada_barrado_modo_seguro", capped.reason)
        assertEquals(REOPEN, decide("escada_zumbi", first.state, hour, maxStep = 2).step)
        // Cooldown de 1 h
        assertEquals("cooldown", decide("reabrir", first.state, hour - 1).blockedBy)
        // Limite diário e novo dia
        val full = LadderState(lastActionAtMs = 0, dayKey = day, actionsToday = RecoveryPlanner.DAILY_MAX)
        assertEquals("limite_diario", decide("reabrir", full, hour).blockedBy)
        val nextDay = decide("reabrir", full, hour, dayKey = "2026-12-17")
        assertEquals(REOPEN, nextDay.step)
        assertEquals(1, nextDay.state.actionsToday)
        // Pausado: RESUME sem mudar o degrau
        val resume = decide("escada_zumbi", first.state, hour, paused = true)
        assertEquals(RESUME, resume.step)
        assertEquals(REOPEN, resume.state.lastStep)
        // "none" zera a escada; ação desconhecida não faz nada
        val none = decide("none", first.state, 0, paused = true)
        assertEquals(NONE, none.step)
        assertEquals(NONE, none.state.lastStep)
        assertEquals("acao_desconhecida", decide("outra", LadderState(), 0).reason)
    }
}
