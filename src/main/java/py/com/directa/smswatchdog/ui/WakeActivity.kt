package py.com.directa.smswatchdog.ui

import android.app.Activity
import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager

import py.com.directa.smswatchdog.core.AppLog
import py.com.directa.smswatchdog.service.RbsoftController
import py.com.directa.smswatchdog.service.RestartAccessibilityService

/**
 * Tela minima usada pelo alarme das 04:00 para acender a tela e, no reinicio
 * diario, forcar o fechamento do RBSoft (via acessibilidade) ou reabri-lo.
 *
 * Com showWhenLocked, aparece sobre a tela bloqueada mesmo com o celular apagado.
 */
class WakeActivity : Activity() {

    companion object {
        const val EXTRA_DAILY_RESTART = "daily_restart"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity can start from an alarm in a fresh process, so logging is set up before the
        // first message.
        AppLog.init(this)

        showWhenLockedAndTurnScreenOn()

        val dailyRestart = intent?.getBooleanExtra(EXTRA_DAILY_RESTART, false) == true
        if (dailyRestart) {
            AppLog.i("04:00: reinício completo do RBSoft")
            // Force stop through Settings is attempted only when the accessibility service is on.
            // Otherwise the daily restart can only reopen RBSoft.
            if (RestartAccessibilityService.isEnabled(this)) {
                RbsoftController.forceStopViaSettings(this)
            } else {
                RbsoftController.reopen(this)
            }
        }

        // Fecha sozinho apos ~6s.
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 6_000)
    }

    @Suppress("DEPRECATION")
    private fun showWhenLockedAndTurnScreenOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            // Tenta tambem dispensar a tela de bloqueio (swipe) quando permitido.
            val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            // With a secure lock the keyguard is not removed here. The activity only shows over it
            // because of showWhenLocked.
            km.requestDismissKeyguard(this, null)
        } else {
            // Before API 27 the same behaviour needs window flags. KEEP_SCREEN_ON also keeps the
            // screen lit until finish().
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
    }

}
