package py.com.directa.smswatchdog.core

/** Degraus da escada de recuperação, em ordem crescente. */
enum class RecoveryStep { NONE, RESUME, REOPEN, FORCE_STOP }
