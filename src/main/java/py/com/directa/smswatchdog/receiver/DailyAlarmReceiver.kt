package py.com.directa.smswatchdog.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import py.com.directa.smswatchdog.core.AppLog
import py.com.directa.smswatchdog.ui.WakeActivity
import py.com.directa.smswatchdog.work.Scheduler

/** Alarme das 04:00: abre a WakeActivity para o reinício diário e agenda o próximo. */
class DailyAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        AppLog.init(ctx)
        ctx.startActivity(
            Intent(ctx, WakeActivity::class.java)
                .putExtra(WakeActivity.EXTRA_DAILY_RESTART, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        Scheduler.scheduleDaily(ctx)
    }
}
