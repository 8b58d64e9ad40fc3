package py.com.directa.smswatchdog.service

/** Se o RBSoft está pausado, lido da sua notificação; null enquanto desconhecido. */
object PausedState {
    @Volatile var paused: Boolean? = null
}
