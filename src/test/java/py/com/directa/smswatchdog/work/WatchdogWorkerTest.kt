package py.com.directa.smswatchdog.work

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import py.com.directa.smswatchdog.core.Prefs
import py.com.directa.smswatchdog.core.RecoveryStep
import py.com.directa.smswatchdog.net.WatchdogClient
import py.com.directa.smswatchdog.service.PausedState
import py.com.directa.smswatchdog.service.RbsoftController
import py.com.directa.smswatchdog.service.RbsoftNotificationListener
import stubs.WatchdogServer

/** RBSoft instalado (ShadowPackageManager) com tela inicial. */
fun installRbsoft(app: Application) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply { packageName = RbsoftController.PACKAGE; longVersionCode = 77 })
    val main = ComponentName(RbsoftController.PACKAGE, "${RbsoftController.PACKAGE}.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

@RunWith(RobolectricTestRunner::class)
class WatchdogWorkerTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: WatchdogServer

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        PausedState.paused = null
        Prefs(app).deviceId = 42
        installRbsoft(app)
    }

    @After fun tearDown() {
        server.stop()
        RbsoftNotificationListener.instance?.onListenerDisconnected()
    }

    private fun startServer(action: String) {
        server = WatchdogServer(0, action, 3, false)
        WatchdogClient.baseUrl = "http://127.0.0.1:${server.port()}"
    }

    /** Roda o pedido que o Scheduler enfileira, pelo driver de teste, até [done]. */
    private fun runWorker(done: (WorkInfo) -> Boolean): WorkInfo {
        Scheduler.schedulePeriodic(app)
        val wm = WorkManager.getInstance(app)
        val id = wm.getWorkInfosByTag(WatchdogWorker::class.java.name).get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        val end = System.currentTimeMillis() + 10_000
        var info = wm.getWorkInfoById(id).get()!!
        while (!done(info) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            info = wm.getWorkInfoById(id).get()!!
        }
        return info
    }

    @Test fun reopenVerdictStartsRbsoftAndSavesLadder() {
        startServer("reabrir")
        runWorker { Prefs(app).ladderState().actionsToday == 1 }
        assertEquals(RbsoftController.PACKAGE, shadowOf(app).nextStartedActivity.component!!.packageName)
        val report = JSONObject(server.received.single())
        assertEquals(42, report.getInt("device_id"))
        assertEquals(77L, report.getLong("version_code"))
        assertEquals(RecoveryStep.REOPEN, Prefs(app).ladderState().lastStep)
    }

    @Test fun silentServerRetriesAndStartsNothing() {
        startServer("reabrir")
        server.stop()
        val info = runWorker { it.runAttemptCount == 1 }
        assertEquals(1, info.runAttemptCount)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(0, Prefs(app).ladderState().actionsToday)
    }

    @Test fun pausedRbsoftIsResumedThroughItsNotification() {
        val resume = PendingIntent.getBroadcast(app, 0, Intent("com.rbsoft.RESUME"), PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(app, "gw").setSmallIcon(android.R.drawable.ic_media_pause)
            .addAction(Notification.Action.Builder(null, "Retomar", resume).build()).build()
        val listener = Robolectric.setupService(RbsoftNotificationListener::class.java)
        shadowOf(listener).addActiveNotification(RbsoftController.PACKAGE, 1, notification)
        listener.onListenerConnected()
        assertEquals(true, PausedState.paused)

        startServer("escada_zumbi")
        runWorker { Prefs(app).ladderState().actionsToday == 1 }
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.rbsoft.RESUME" })
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
