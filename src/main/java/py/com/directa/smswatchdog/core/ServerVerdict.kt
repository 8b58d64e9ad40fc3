package py.com.directa.smswatchdog.core

/** Veredito do servidor usado pelo planner. */
data class ServerVerdict(
    val action: String,
    val maxStep: Int,
    val safeMode: Boolean,
)
