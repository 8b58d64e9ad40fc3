package py.com.directa.smswatchdog.core

/**
 * Decide o próximo degrau de recuperação a partir do veredito do servidor:
 * cooldown 1h, 6 ações/dia; FORCE_STOP só com max_step >= 3 e fora do modo
 * seguro (caso contrário degrada para REOPEN).
 */
object RecoveryPlanner {

    const val COOLDOWN_MS = 60L * 60 * 1000
    const val DAILY_MAX = 6

    fun decide(
        verdict: ServerVerdict,
        rbsoftPaused: Boolean?,
        prev: LadderState,
        nowMs: Long,
        dayKey: String,
    ): RecoveryDecision {
        // Novo dia zera o contador diário
        val s = if (prev.dayKey != dayKey) prev.copy(dayKey = dayKey, actionsToday = 0) else prev

        // "none" resets the ladder, so the next "escada_zumbi" starts again at REOPEN, and it uses
        // neither cooldown nor a daily slot.
        if (verdict.action == "none") {
            return RecoveryDecision(RecoveryStep.NONE, s.copy(lastStep = RecoveryStep.NONE), reason = "sem_acao")
        }
        // Checked before the action is mapped, so any action other than "none" yields RESUME. It
        // still uses cooldown and a daily slot, but leaves lastStep unchanged.
        if (rbsoftPaused == true) {
            return applyLimits(RecoveryStep.RESUME, s, nowMs, advance = false)
        }

        val step = when (verdict.action) {
            "reabrir" -> RecoveryStep.REOPEN
            "escada_zumbi" -> when (s.lastStep) {
                RecoveryStep.NONE, RecoveryStep.RESUME -> RecoveryStep.REOPEN
                RecoveryStep.REOPEN -> RecoveryStep.FORCE_STOP
                RecoveryStep.FORCE_STOP -> RecoveryStep.FORCE_STOP
            }
            else -> RecoveryStep.NONE
        }
        if (step == RecoveryStep.NONE) {
            return RecoveryDecision(RecoveryStep.NONE, s, reason = "acao_desconhecida")
        }

        var effective = step
        var capped = false
        // The capped step is saved as REOPEN, so the next "escada_zumbi" tries FORCE_STOP again.
        if (step == RecoveryStep.FORCE_STOP &&
            (verdict.safeMode || verdict.maxStep < 3)
        ) {
            effective = RecoveryStep.REOPEN
            capped = true
        }

        return applyLimits(effective, s, nowMs, advance = true, cappedFromForceStop = capped)
    }

    /** Aplica cooldown e limite diário; se liberado, conta a ação e, com
     *  [advance], registra o degrau como último executado. */
    private fun applyLimits(
        step: RecoveryStep,
        base: LadderState,
        nowMs: Long,
        advance: Boolean,
        cappedFromForceStop: Boolean = false,
    ): RecoveryDecision {
        // For example, an action at 10:00 blocks until 11:00. A blocked decision returns the base
        // state, with any day reset already applied.
        if (base.lastActionAtMs != null && nowMs - base.lastActionAtMs < COOLDOWN_MS) {
            return RecoveryDecision(RecoveryStep.NONE, base, blockedBy = "cooldown")
        }
        if (base.actionsToday >= DAILY_MAX) {
            return RecoveryDecision(RecoveryStep.NONE, base, blockedBy = "limite_diario")
        }
        val newState = base.copy(
            lastActionAtMs = nowMs,
            actionsToday = base.actionsToday + 1,
            lastStep = if (advance) step else base.lastStep,
        )
        return RecoveryDecision(
            step = step,
            state = newState,
            reason = if (cappedFromForceStop) "forcar_parada_barrado_modo_seguro" else "acao",
        )
    }
}
