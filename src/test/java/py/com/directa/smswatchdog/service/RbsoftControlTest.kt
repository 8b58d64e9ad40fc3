package py.com.directa.smswatchdog.service

import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import py.com.directa.smswatchdog.ui.WakeActivity
import py.com.directa.smswatchdog.work.Scheduler
import py.com.directa.smswatchdog.work.installRbsoft

@RunWith(RobolectricTestRunner::class)
class RbsoftControlTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        installRbsoft(app)
        RbsoftController.forceStopPending = false
    }

    private fun nextStarted() = shadowOf(app).nextStartedActivity

    private fun dailyRestart(accessibilityOn: Boolean): Intent {
        val me = ComponentName(app, RestartAccessibilityService::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, if (accessibilityOn) me else "")
        // Tela bloqueada: o shadow do KeyguardManager não aceita callback nulo com ela livre.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        Robolectric.buildActivity(WakeActivity::class.java, Intent(app, WakeActivity::class.java)
            .putExtra(WakeActivity.EXTRA_DAILY_RESTART, true)).setup()
        return nextStarted()
    }

    @Test fun alarmStartsDailyRestartAndSetsNextFourAm() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        Scheduler.scheduleDaily(app)
        alarms.nextScheduledAlarm!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val wake = nextStarted()
        assertEquals(WakeActivity::class.java.name, wake.component!!.className)
        assertTrue(wake.getBooleanExtra(WakeActivity.EXTRA_DAILY_RESTART, false))
        val next = alarms.nextScheduledAlarm!!.triggerAtTime
        val cal = Calendar.getInstance(TimeZone.getTimeZone("America/Asuncion")).apply { timeInMillis = next }
        assertEquals(4, cal.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, cal.get(Calendar.MINUTE))
        assertTrue(next - System.currentTimeMillis() in 1..24 * 3600_000L)
    }

    @Test fun dailyRestartForceStopsWithAccessibilityElseReopens() {
        val settings = dailyRestart(accessibilityOn = true)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${RbsoftController.PACKAGE}", settings.dataString)
        assertTrue(RbsoftController.forceStopPending)
        RbsoftController.forceStopPending = false
        assertEquals(RbsoftController.PACKAGE, dailyRestart(accessibilityOn = false).component!!.packageName)
    }

    private val clicks = mutableListOf<String>()

    private fun node(text: String, id: String? = null, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo().apply {
            this.text = text
            viewIdResourceName = id
            isEnabled = true
            isClickable = children.isEmpty()
            children.forEach { shadowOf(this).addChild(it) }
            // O serviço recebe cópias dos nós; o listener acompanha a cópia.
            shadowOf(this).setOnPerformActionListener { action, _ -> clicks += "$action:$text"; true }
        }

    @Test fun accessibilityClicksForceStopThenConfirmThenReopens() {
        val service = Robolectric.setupService(RestartAccessibilityService::class.java)
        val event = AccessibilityEvent.obtain()
        shadowOf(service).setRootInActiveWindow(node("", null, node("Desinstalar"), node("Forçar parada")))
        service.onAccessibilityEvent(event)
        assertEquals(emptyList<String>(), clicks)

        RbsoftController.forceStopViaSettings(app)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
        service.onAccessibilityEvent(event)
        assertEquals(listOf("${AccessibilityNodeInfo.ACTION_CLICK}:Forçar parada"), clicks)
        shadowOf(service).setRootInActiveWindow(node("", null, node("Cancelar", "android:id/button2"), node("OK", "android:id/button1")))
        service.onAccessibilityEvent(event)
        assertEquals("${AccessibilityNodeInfo.ACTION_CLICK}:OK", clicks.last())
        assertEquals(RbsoftController.PACKAGE, nextStarted().component!!.packageName)
        assertFalse(RbsoftController.forceStopPending)
    }
}
