package py.com.directa.smswatchdog.service

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import py.com.directa.smswatchdog.core.AppLog

/**
 * Com uma forçar parada pendente, na tela de informações do RBSoft nos Ajustes clica em
 * "Forçar parada", depois no botão de confirmação do diálogo, e reabre o RBSoft.
 */
class RestartAccessibilityService : AccessibilityService() {

    companion object {
        private val FORCE_STOP_TEXTS = listOf("forçar parada", "forçar interrupção", "forzar detención", "forzar cierre", "force stop")
        private const val CONFIRM_ID = "android:id/button1"

        fun isEnabled(ctx: Context): Boolean {
            val me = ComponentName(ctx, RestartAccessibilityService::class.java)
            val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            return enabled?.split(':')?.any { ComponentName.unflattenFromString(it) == me } == true
        }
    }

    private var forceStopClicked = false

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (!RbsoftController.forceStopPending) return
        val root = rootInActiveWindow ?: event?.source ?: return
        if (!forceStopClicked) {
            val button = find(root) { it.text?.toString()?.lowercase() in FORCE_STOP_TEXTS } ?: return
            if (!button.isEnabled) {
                // Botão desativado: o RBSoft já está parado.
                AppLog.i("FORÇAR PARADA: RBSoft já parado")
                finish()
            } else if (click(button)) {
                forceStopClicked = true
                AppLog.i("FORÇAR PARADA: botão clicado")
            }
        } else {
            val confirm = find(root) { it.viewIdResourceName == CONFIRM_ID } ?: return
            if (click(confirm)) {
                AppLog.i("FORÇAR PARADA: confirmada")
                finish()
            }
        }
    }

    private fun finish() {
        forceStopClicked = false
        RbsoftController.forceStopPending = false
        RbsoftController.reopen(this)
    }

    private fun find(n: AccessibilityNodeInfo, match: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
        if (match(n)) return n
        for (i in 0 until n.childCount) {
            find(n.getChild(i) ?: continue, match)?.let { return it }
        }
        return null
    }

    /** Clica no nó ou no primeiro ancestral clicável. */
    private fun click(n: AccessibilityNodeInfo): Boolean {
        var c: AccessibilityNodeInfo? = n
        while (c != null && !c.isClickable) c = c.parent
        return (c ?: n).performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    override fun onInterrupt() {}
}
