package com.cyvara.vpn.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.cyvara.vpn.core.update.ArtifactVerifier
import com.cyvara.vpn.core.update.InstallPlan
import com.cyvara.vpn.core.update.UpdateCenter
import com.cyvara.vpn.core.update.UpdateInstallGate
import com.cyvara.vpn.core.update.UpdateSnapshot
import com.cyvara.vpn.core.update.UpdateTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * The update action for the snapshot's track: a store track opens the store page; the self-update
 * track downloads the offered package, checks its bytes and signing certificate through
 * [UpdateInstallGate] and hands it to the system installer. While [connected], the hand-off is
 * only recorded in [updates] and happens in [installPending] once the tunnel is down.
 */
class UpdateApplier(
    private val context: Context,
    private val updates: UpdateCenter,
    private val client: OkHttpClient = OkHttpClient(),
    private val connected: () -> Boolean = { false },
) {
    private val file get() = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update.apk")

    suspend fun apply(snapshot: UpdateSnapshot): UpdateApplyResult = withContext(Dispatchers.IO) {
        val track = UpdateTrack.entries.first { it.selfUpdate == snapshot.selfUpdate }
        var bytesMatch = false
        var certsMatch = false
        if (track.selfUpdate) {
            if (!context.packageManager.canRequestPackageInstalls()) {
                start(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
                return@withContext UpdateApplyResult.NeedsInstallPermission
            }
            val artifact = snapshot.artifact ?: return@withContext UpdateApplyResult.Failed
            val bytes = client.newCall(Request.Builder().url(artifact.url).build()).execute().use {
                if (!it.isSuccessful) return@withContext UpdateApplyResult.Failed
                it.body?.bytes() ?: return@withContext UpdateApplyResult.Failed
            }
            file.writeBytes(bytes)
            bytesMatch = ArtifactVerifier.sha256(bytes) == artifact.sha256.lowercase()
            certsMatch = bytesMatch && sameSigner(file)
        }
        when (UpdateInstallGate.plan(track, bytesMatch, certsMatch)) {
            InstallPlan.OPEN_STORE -> {
                if (snapshot.storeUrl.isBlank()) return@withContext UpdateApplyResult.Failed
                start(Intent(Intent.ACTION_VIEW, Uri.parse(snapshot.storeUrl)))
                UpdateApplyResult.OpenedStore
            }
            InstallPlan.REJECT_BYTES, InstallPlan.REJECT_CERT -> {
                file.delete()
                UpdateApplyResult.Rejected
            }
            InstallPlan.INSTALL -> {
                val live = connected()
                updates.requestInstall(live)
                if (!live) install()
                UpdateApplyResult.HandedToInstaller
            }
        }
    }

    /** Hands over an install that [apply] deferred while connected; null when none is owed. */
    suspend fun installPending(): UpdateApplyResult? =
        if (!connected() && updates.consumePendingInstall()) {
            runCatching { apply(updates.state.value) }.getOrDefault(UpdateApplyResult.Failed)
        } else null

    private fun install() {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        start(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    private fun start(intent: Intent) = context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    // The package must carry exactly the running app's signing certificates.
    private fun sameSigner(apk: File): Boolean {
        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val theirs = signers(pm.getPackageArchiveInfo(apk.path, flags)) ?: return false
        return theirs == signers(pm.getPackageInfo(context.packageName, flags))
    }

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo?): Set<String>? =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info?.signingInfo?.apkContentsSigners else info?.signatures)
            ?.map { it.toCharsString() }?.toSet()?.takeIf { it.isNotEmpty() }
}
