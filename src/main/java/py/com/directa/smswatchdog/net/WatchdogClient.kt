package py.com.directa.smswatchdog.net

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import py.com.directa.smswatchdog.core.AppLog

/** Cliente do servidor do watchdog: envia o estado do RBSoft e recebe o veredito. */
class WatchdogClient {

    companion object {
        /** Endereço do servidor. */
        @Volatile var baseUrl = "http://127.0.0.1:8080"
    }

    data class Status(val verdict: String, val action: String, val maxStep: Int, val safeMode: Boolean)

    /** POST do relatório em JSON; null quando o servidor não responde ou responde erro. */
    fun status(
        deviceId: Int,
        versionCode: Long?,
        companionVersion: String,
        lastActionAt: String?,
        paused: Boolean?,
        accessibilityOn: Boolean,
        notificationListenerOn: Boolean,
    ): Status? = try {
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("version_code", versionCode ?: JSONObject.NULL)
            .put("companion_version", companionVersion)
            .put("last_action_at", lastActionAt ?: JSONObject.NULL)
            .put("paused", paused ?: JSONObject.NULL)
            .put("accessibility_on", accessibilityOn)
            .put("notification_listener_on", notificationListenerOn)
        val conn = URL("$baseUrl/status").openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        if (conn.responseCode !in 200..299) {
            AppLog.i("Servidor respondeu HTTP ${conn.responseCode}")
            null
        } else {
            val js = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            Status(
                verdict = js.optString("verdict"),
                action = js.optString("action", "none"),
                maxStep = js.optInt("max_step", 0),
                safeMode = js.optBoolean("safe_mode", false),
            )
        }
    } catch (e: Exception) {
        AppLog.i("Falha ao falar com o servidor: ${e.message}")
        null
    }
}
