/*
 * Runs one watchdog cycle. It exits early when the device is unpaired or RBSoft is missing.
 * Otherwise it reports status through WatchdogClient and passes the server verdict and the stored
 * ladder state to RecoveryPlanner.decide. The chosen step is carried out by RbsoftController or
 * the connected notification listener. The planner's returned state is saved on every path that
 * reaches a decision, so the next run continues from it. Only a missing server reply returns
 * retry.
 */
package py.com.directa.smswatchdog.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import py.com.directa.smswatchdog.core.AppLog
import py.com.directa.smswatchdog.core.Clock
import py.com.directa.smswatchdog.core.Prefs
import py.com.directa.smswatchdog.core.RecoveryPlanner
import py.com.directa.smswatchdog.core.RecoveryStep
import py.com.directa.smswatchdog.core.ServerVerdict
import py.com.directa.smswatchdog.net.WatchdogClient
import py.com.directa.smswatchdog.service.PausedState
import py.com.directa.smswatchdog.service.RbsoftController
import py.com.directa.smswatchdog.service.RbsoftNotificationListener
import py.com.directa.smswatchdog.service.RestartAccessibilityService

/**
 * Roda a cada ~15 min: reporta estado ao servidor, recebe a ação e (re)aplica
 * a escada de recuperação conforme a política do servidor.
 */
class WatchdogWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        AppLog.init(applicationContext)
        val prefs = Prefs(applicationContext)

        // These early exits return success without contacting the server or touching the saved
        // ladder state.
        if (!prefs.isPaired) {
            AppLog.i("Sem device vinculado ainda; pulando")
            return Result.success()
        }
        if (!RbsoftController.isInstalled(applicationContext)) {
            AppLog.i("RBSoft não instalado; nada a fazer")
            return Result.success()
        }

        val versionCode = RbsoftController.installedVersionCode(applicationContext)
        // The paused flag is read once, so the server report and the planner both see the same
        // value.
        val paused = PausedState.paused
        val status = WatchdogClient().status(
            deviceId = prefs.deviceId,
            versionCode = versionCode,
            companionVersion = "1.0.2",
            lastActionAt = prefs.lastActionAtIso(),
            paused = paused,
            accessibilityOn = RestartAccessibilityService.isEnabled(applicationContext),
            notificationListenerOn =
                RbsoftNotificationListener.isEnabled(applicationContext),
        )

        // Retry lets WorkManager schedule this run again. The ladder state is not saved here, so
        // it stays as it was.
        if (status == null) {
            AppLog.i("Servidor não respondeu; sem ação")
            return Result.retry()
        }

        // prev is the state saved by earlier runs. The planner returns both the step and the state
        // to store next.
        val decision = RecoveryPlanner.decide(
            verdict = ServerVerdict(status.action, status.maxStep, status.safeMode),
            rbsoftPaused = paused,
            prev = prefs.ladderState(),
            nowMs = System.currentTimeMillis(),
            dayKey = Clock.dayKey(),
        )

        // Even when no step runs, the returned state is saved, so anything the planner recorded
        // for this cycle is kept.
        if (decision.step == RecoveryStep.NONE) {
            when {
                // A planner block is logged first. A non-"none" server action without a step is
                // logged as still waiting, and a plain "none" logs nothing.
                decision.blockedBy != null ->
                    AppLog.i("[${status.verdict}] travado, mas ${decision.blockedBy} — sem ação")
                status.action != "none" ->
                    AppLog.i("[${status.verdict}] aguardando confirmação/escada — sem ação")
            }
            prefs.saveLadder(decision.state)
            return Result.success()
        }

        AppLog.i("[${status.verdict}] ação: ${decision.step}")
        val confirmed = when (decision.step) {
            RecoveryStep.REOPEN -> RbsoftController.reopen(applicationContext)
            RecoveryStep.FORCE_STOP ->
                RbsoftController.forceStopViaSettings(applicationContext)
            // Resuming works only while the listener instance is connected. Without it the step
            // counts as unconfirmed.
            RecoveryStep.RESUME -> {
                val listener = RbsoftNotificationListener.instance
                if (listener != null) {
                    listener.triggerResume()
                } else {
                    AppLog.i("DESPAUSAR: listener não conectado")
                    false
                }
            }
            // The NONE case only makes the when exhaustive, because that step already returned
            // above.
            RecoveryStep.NONE -> true  // inalcançável (curto-circuito acima)
        }

        // Grava a escada sempre.
        prefs.saveLadder(decision.state)
        // An unconfirmed step is only logged. The run still returns success, and the state saved
        // above stays in place for the next cycle.
        if (!confirmed) {
            AppLog.i("Ação ${decision.step} não confirmada nesta janela")
        }
        return Result.success()
    }
}
