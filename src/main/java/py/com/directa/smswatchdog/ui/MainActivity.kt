package py.com.directa.smswatchdog.ui

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import py.com.directa.smswatchdog.R
import py.com.directa.smswatchdog.core.AppLog
import py.com.directa.smswatchdog.core.Prefs
import py.com.directa.smswatchdog.service.RbsoftNotificationListener
import py.com.directa.smswatchdog.service.RestartAccessibilityService
import py.com.directa.smswatchdog.work.Scheduler

/** Tela inicial: agenda o watchdog, vincula o aparelho e mostra serviços, chips e log. */
class MainActivity : Activity() {

    private lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.init(this)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)
        Scheduler.scheduleAll(this)
        if (!SimNumberReader.hasPermission(this)) {
            requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), 1)
        }
        val field = findViewById<EditText>(R.id.device_id)!!
        findViewById<Button>(R.id.pair)!!.setOnClickListener {
            val id = field.text.toString().trim().toIntOrNull()
            if (id == null || id <= 0) {
                field.error = getString(R.string.invalid_id)
            } else {
                prefs.deviceId = id
                AppLog.i("Aparelho vinculado ao device $id")
                refresh()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        refresh()

    private fun refresh() {
        fun onOff(on: Boolean) = getString(if (on) R.string.on else R.string.off)
        findViewById<TextView>(R.id.status)!!.text = listOf(
            if (prefs.isPaired) getString(R.string.paired, prefs.deviceId) else getString(R.string.not_paired),
            getString(R.string.accessibility, onOff(RestartAccessibilityService.isEnabled(this))),
            getString(R.string.listener, onOff(RbsoftNotificationListener.isEnabled(this))),
        ).joinToString("\n")
        findViewById<TextView>(R.id.sims)!!.text = SimNumberReader.read(this).joinToString("\n") {
            getString(R.string.sim, it.slot + 1, it.carrier, it.autoNumber ?: getString(R.string.no_number))
        }.ifEmpty { getString(R.string.no_sims) }
        findViewById<TextView>(R.id.log)!!.text = AppLog.tail()
    }
}
