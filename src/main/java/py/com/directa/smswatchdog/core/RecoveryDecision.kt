package py.com.directa.smswatchdog.core

/**
 * Resultado do planner — step decidido, novo estado, motivo do
 * bloqueio (cooldown / limite_diario) ou null, e a razão da decisão.
 */
data class RecoveryDecision(
    val step: RecoveryStep,
    val state: LadderState,
    val blockedBy: String? = null,
    val reason: String = "",
)
