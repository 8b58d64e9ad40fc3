package py.com.directa.smswatchdog.core

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Log local circular em arquivo (filesDir), limitado a [MAX_LINES] linhas. */
object AppLog {

    private var file: File? = null
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
    private const val MAX_LINES = 200

    /**
     * Only the first call sets the file; later calls, even with another context, keep it.
     */
    fun init(ctx: Context) {
        if (file == null) {
            file = File(ctx.filesDir, "watchdog.log")
        }
    }

    @Synchronized
    fun i(msg: String) {
        val line = "${fmt.format(Date())}  $msg"
        // Messages logged before init are dropped silently.
        val file = this.file ?: return
        try {
            // Every call rereads and rewrites the whole file, so with 200 lines stored the oldest
            // is dropped when a new one is added.
            val lines = if (file.exists()) file.readLines().toMutableList() else mutableListOf()
            lines.add(line)
            while (lines.size > MAX_LINES) lines.removeAt(0)
            file.writeText(lines.joinToString("\n"))
        } catch (_: Exception) {
            // log nunca pode quebrar o app
        }
    }

    /** Últimas [n] linhas, mais recentes primeiro. */
    @Synchronized
    fun tail(n: Int = 60): String {
        val file = this.file ?: return ""
        return try {
            val lines = if (file.exists()) file.readLines().takeLast(n) else emptyList()
            lines.reversed().joinToString("\n")
        } catch (_: Exception) {
            ""
        }
    }
}
