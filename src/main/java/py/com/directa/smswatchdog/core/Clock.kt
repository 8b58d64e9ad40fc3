package py.com.directa.smswatchdog.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Horários: ISO-8601 (UTC) para o servidor e a chave do dia em Assunção. */
object Clock {

    private fun fmt(pattern: String, tz: String) =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone(tz) }

    fun iso(ms: Long): String = fmt("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC").format(Date(ms))

    /** Dia em America/Asuncion (a zona do Scheduler), ex.: 2026-12-16. */
    fun dayKey(nowMs: Long = System.currentTimeMillis()): String =
        fmt("yyyy-MM-dd", "America/Asuncion").format(Date(nowMs))
}
