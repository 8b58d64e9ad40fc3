package py.com.directa.smswatchdog.ui

import android.Manifest
import android.app.AlarmManager
import android.telephony.SubscriptionManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import py.com.directa.smswatchdog.R
import py.com.directa.smswatchdog.core.Prefs
import py.com.directa.smswatchdog.work.WatchdogWorker

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test fun startSchedulesPairsAndShowsSim() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Tigo")
                .setNumber("0981 123 456").buildSubscriptionInfo()
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(WatchdogWorker::class.java.name).get().size)
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())

        val field = activity.findViewById<EditText>(R.id.device_id)!!
        val pair = activity.findViewById<Button>(R.id.pair)!!
        pair.performClick()
        assertNotNull(field.error)
        assertFalse(Prefs(app).isPaired)

        field.setText("17")
        pair.performClick()
        assertEquals(17, Prefs(app).deviceId)
        assertTrue(activity.findViewById<TextView>(R.id.status)!!.text.contains("17"))
        assertTrue(activity.findViewById<TextView>(R.id.sims)!!.text.contains("SIM 1 · Tigo · +595981123456"))
    }
}
