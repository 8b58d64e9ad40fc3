package py.com.directa.smswatchdog.service

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.content.pm.PackageInfoCompat

import py.com.directa.smswatchdog.core.AppLog

/** Controle do RBSoft: instalado?, versão, reabrir e forçar parada pelos Ajustes. */
object RbsoftController {

    const val PACKAGE = "com.rbsoft.smsgateway"

    /** Forçar parada pedida e ainda não feita pelo serviço de acessibilidade. */
    @Volatile var forceStopPending = false

    private fun info(ctx: Context) = try {
        ctx.packageManager.getPackageInfo(PACKAGE, 0)
    } catch (_: PackageManager.NameNotFoundException) { null }

    fun isInstalled(ctx: Context): Boolean = info(ctx) != null

    fun installedVersionCode(ctx: Context): Long? = info(ctx)?.let { PackageInfoCompat.getLongVersionCode(it) }

    fun reopen(ctx: Context): Boolean {
        val launch = ctx.packageManager.getLaunchIntentForPackage(PACKAGE)
        if (launch == null) {
            AppLog.i("REABRIR: RBSoft sem tela inicial")
            return false
        }
        ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        AppLog.i("REABRIR: RBSoft aberto")
        return true
    }

    fun forceStopViaSettings(ctx: Context): Boolean {
        forceStopPending = true
        return try {
            ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$PACKAGE"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            AppLog.i("FORÇAR PARADA: abrindo os Ajustes do RBSoft")
            true
        } catch (e: ActivityNotFoundException) {
            forceStopPending = false
            AppLog.i("FORÇAR PARADA: Ajustes não abriram: ${e.message}")
            false
        }
    }
}
