/*
 * Reads the active SIM subscriptions and returns one SimInfo per subscription, sorted by slot.
 * read checks the permission through hasPermission before touching any telephony API. For each
 * subscription it tries SubscriptionInfo.number first, then the per-subscription line1Number. Both
 * values go through normalizePy. Missing services, security errors and read failures become an
 * empty list or a null number instead of an exception.
 */
package py.com.directa.smswatchdog.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

/**
 * Le o numero do chip automaticamente, quando o Android permite.
 *
 * As fontes aqui sao [SubscriptionInfo.getNumber] e
 * [TelephonyManager.getLine1Number]. Ambas exigem READ_PHONE_STATE e podem
 * vir vazias.
 */
object SimNumberReader {

    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    fun read(ctx: Context): List<SimInfo> {
        if (!hasPermission(ctx)) return emptyList()
        val sm = ContextCompat.getSystemService(ctx, SubscriptionManager::class.java) ?: return emptyList()
        // A null list, for example when no SIM is active, and a SecurityException both end in an
        // empty list.
        val subs = try {
            sm.activeSubscriptionInfoList
        } catch (_: SecurityException) { null } ?: return emptyList()

        val tm = ContextCompat.getSystemService(ctx, TelephonyManager::class.java)

        return subs.map { sub ->
            val raw = try { sub.number } catch (_: Exception) { null }
            // The line1Number fallback runs only when the first number fails to normalize.
            // createForSubscriptionId needs API 24 (N).
            val resolved = normalizePy(raw)
                ?: if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try { tm.createForSubscriptionId(sub.subscriptionId).line1Number } catch (_: Exception) { null }
                } else null
            // Normalizing again leaves an already normalized value unchanged: "+595981123456"
            // gives the digits "595981123456" and the local part "981123456", which rebuilds the
            // same string.
            SimInfo(
                slot = sub.simSlotIndex,
                carrier = sub.carrierName?.toString().orEmpty(),
                autoNumber = normalizePy(resolved),
            )
        }.sortedBy { it.slot }
    }

    /** Aceita PY sem DDI, +595..., 0595..., 09XX... e devolve +595XXXXXXXXX, ou null. */
    fun normalizePy(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Example: "0981 123-456" keeps the digits "0981123456", and trimming the leading zeros
        // gives "981123456". "00595981123456" becomes "595981123456", and the next step removes
        // its 595 prefix.
        val digits = raw.filter { it.isDigit() }.trimStart('0')
        val local = when {
            digits.startsWith("595") -> digits.substring(3)
            else -> digits
        }
        // Only nine local digits starting with 9 are accepted, so an 8-digit number or any
        // leftover prefix returns null.
        if (local.length == 9 && local[0] == '9') return "+595$local"
        return null
    }
}
