package py.com.directa.smswatchdog.service

import android.app.PendingIntent
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationManagerCompat

import py.com.directa.smswatchdog.core.AppLog

/** Lê a notificação do RBSoft: mantém [PausedState] e dispara a ação de retomar. */
class RbsoftNotificationListener : NotificationListenerService() {

    companion object {
        @Volatile var instance: RbsoftNotificationListener? = null
            private set
        private val RESUME_TEXTS = listOf("resume", "retomar", "reanudar", "continuar")

        fun isEnabled(ctx: Context): Boolean =
            NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)
    }

    private var resumeAction: PendingIntent? = null

    override fun onListenerConnected() {
        instance = this
        refresh()
    }

    override fun onListenerDisconnected() {
        instance = null
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) = refresh()

    override fun onNotificationRemoved(sbn: StatusBarNotification?) = refresh()

    private fun refresh() {
        val mine = try { activeNotifications } catch (_: Exception) { null }
            ?.filter { it.packageName == RbsoftController.PACKAGE }.orEmpty()
        resumeAction = mine.firstNotNullOfOrNull { sbn ->
            sbn.notification.actions?.firstOrNull { a ->
                val title = a.title?.toString()?.lowercase().orEmpty()
                RESUME_TEXTS.any { title.contains(it) }
            }?.actionIntent
        }
        PausedState.paused = if (mine.isEmpty()) null else resumeAction != null
    }

    /** Dispara a ação de retomar da notificação; false quando não há. */
    fun triggerResume(): Boolean {
        val action = resumeAction ?: return false
        return try {
            action.send()
            AppLog.i("DESPAUSAR: ação de retomar disparada")
            true
        } catch (e: PendingIntent.CanceledException) {
            AppLog.i("DESPAUSAR: ação cancelada")
            false
        }
    }
}
