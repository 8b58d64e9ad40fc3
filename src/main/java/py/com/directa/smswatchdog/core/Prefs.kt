package py.com.directa.smswatchdog.core

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences — deviceId do pareamento e estado do planner local
 * (cooldown + contador diário).
 */
class Prefs(ctx: Context) {

    private val sp = ctx.getSharedPreferences("watchdog", Context.MODE_PRIVATE)

    var deviceId: Int
        get() = sp.getInt("device_id", -1)
        set(v) = sp.edit().putInt("device_id", v).apply()

    /**
     * The getter defaults to -1 when no id is stored, so only a positive id counts as paired.
     */
    val isPaired: Boolean get() = deviceId > 0

    fun ladderState(): LadderState = LadderState(
        lastActionAtMs = sp.getLong("last_action_ms", 0L).let { if (it == 0L) null else it },
        dayKey = sp.getString("day_key", "") ?: "",
        actionsToday = sp.getInt("actions_today", 0),
        lastStep = runCatching {
            // A missing or unrecognised step name falls back to NONE instead of throwing.
            RecoveryStep.valueOf(sp.getString("last_step", "NONE")!!)
        }.getOrDefault(RecoveryStep.NONE),
    )

    fun saveLadder(s: LadderState) {
        sp.edit()
            .putLong("last_action_ms", s.lastActionAtMs ?: 0L)
            .putString("day_key", s.dayKey)
            .putInt("actions_today", s.actionsToday)
            .putString("last_step", s.lastStep.name)
            .apply()
    }

    fun lastActionAtIso(): String? =
        sp.getLong("last_action_ms", 0L).let { if (it == 0L) null else Clock.iso(it) }

    // Marca, por slot de SIM, se o envio já foi feito
    fun simSent(simSlot: Int): Boolean = sp.getBoolean("sim_sent_$simSlot", false)

    fun markSimSent(simSlot: Int) {
        // Nothing here ever resets this flag.
        sp.edit().putBoolean("sim_sent_$simSlot", true).apply()
    }
}
