package py.com.directa.smswatchdog.work

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import py.com.directa.smswatchdog.core.AppLog
import py.com.directa.smswatchdog.receiver.DailyAlarmReceiver

/**
 * Agendamento:
 *  - Watchdog periódico a cada 15 min (limite mínimo do WorkManager).
 *  - Reinício do RBSoft às 04:00 de Assunção via AlarmManager (exato).
 */
object Scheduler {

    private const val WORK_NAME = "sms-watchdog-poll"
    private const val DAILY_REQUEST_CODE = 4001
    const val DAILY_HOUR = 4

    // TimeZone garante sempre 04:00 local seja qual for o offset do aparelho.
    private val TZ_PY: TimeZone = TimeZone.getTimeZone("America/Asuncion")

    fun scheduleAll(ctx: Context) {
        schedulePeriodic(ctx)
        scheduleDaily(ctx)
    }

    fun schedulePeriodic(ctx: Context) {
        // With the CONNECTED constraint a run waits until there is network, so on a phone without
        // network no check-in happens.
        val request = PeriodicWorkRequest.Builder(WatchdogWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // UPDATE keeps an already enqueued job and its timing, so calling this on every start does
        // not restart the 15-minute cycle.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
        AppLog.i("Watchdog periódico agendado (15 min)")
    }

    /** Agenda o próximo disparo de 04:00 (horário de Assunção). */
    fun scheduleDaily(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The fixed request code and FLAG_UPDATE_CURRENT give the same PendingIntent each time, so
        // scheduling again replaces the pending alarm instead of adding one.
        val pi = PendingIntent.getBroadcast(
            ctx,
            DAILY_REQUEST_CODE,
            Intent(ctx, DailyAlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val triggerAt = nextDailyTriggerMs()
        try {
            // This alarm fires once. Each call sets only the next 04:00.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            AppLog.i("Reinício diário agendado para as %02d:00".format(DAILY_HOUR))
        } catch (se: SecurityException) {
            // Sem permissão de alarme exato: degrada para inexato (pode atrasar alguns min).
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            AppLog.i("Alarme exato negado; usando inexato: ${se.message}")
        }
    }

    /** Próximo 04:00 em America/Asuncion, em epoch millis. */
    fun nextDailyTriggerMs(nowMs: Long = System.currentTimeMillis()): Long {
        val cal = Calendar.getInstance(TZ_PY)
        cal.timeInMillis = nowMs
        cal.set(Calendar.HOUR_OF_DAY, DAILY_HOUR)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // The check uses <=, so a call at exactly 04:00:00.000 schedules the next day. At 05:30
        // Asunción time it returns tomorrow's 04:00; at 03:59 it returns today's 04:00.
        if (cal.timeInMillis <= nowMs) {
            // Adding a calendar day keeps the 04:00 wall-clock time across a UTC offset change.
            cal.add(Calendar.DATE, 1) // já passou de 04:00 hoje → amanhã
        }
        return cal.timeInMillis
    }
}
