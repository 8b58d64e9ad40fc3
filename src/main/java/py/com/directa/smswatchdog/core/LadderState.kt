package py.com.directa.smswatchdog.core

/** Estado do planner (cooldown + contador diário + último degrau). */
data class LadderState(
    val lastActionAtMs: Long? = null,
    val dayKey: String = "",
    val actionsToday: Int = 0,
    val lastStep: RecoveryStep = RecoveryStep.NONE,
)
