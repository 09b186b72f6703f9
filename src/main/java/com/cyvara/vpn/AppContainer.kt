package com.cyvara.vpn

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.cyvara.vpn.core.api.ClientIdentity
import com.cyvara.vpn.core.api.HttpEdgeAdmission
import com.cyvara.vpn.core.api.vpnApiFactory
import com.cyvara.vpn.core.crypto.DiscoveryConfig
import com.cyvara.vpn.core.crypto.DiscoveryResolver
import com.cyvara.vpn.core.crypto.HmacBuildSecretSeeder
import com.cyvara.vpn.core.crypto.HmacLocalProperty
import com.cyvara.vpn.core.session.ConnectionPhase
import com.cyvara.vpn.core.session.SessionRepository
import com.cyvara.vpn.core.store.KeyValueStore
import com.cyvara.vpn.core.update.UpdateCenter
import com.cyvara.vpn.core.update.OkHttpUpdateTransport
import com.cyvara.vpn.core.update.UpdateChannels
import com.cyvara.vpn.core.update.UpdateTrack
import com.cyvara.vpn.update.UpdateApplier
import com.cyvara.vpn.vpn.GoBackendSocketProtector
import com.cyvara.vpn.vpn.NativeTransportRuntime
import com.cyvara.vpn.vpn.NetworkLabel
import com.cyvara.vpn.vpn.WireGuardTunnelEngine
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The one place that builds the app's real classes and hands them on. The discovery config and
 * the default server addresses are settings: by default the config shipped in assets and the
 * addresses in the string resources; tests give their own.
 */
class AppContainer(
    private val app: Application,
    /** The signed-discovery provisioning; an empty config leaves the app in legacy HMAC mode. */
    private val discovery: DiscoveryConfig = DiscoveryConfig.parse(
        app.assets.open("discovery.json").bufferedReader().use { it.readText() },
    ),
    defaultBaseUrl: String = app.getString(R.string.default_base_url),
    defaultBillingUrl: String = app.getString(R.string.default_billing_url),
    /** The HTTPS port of the nodes' edge admission. */
    edgeAdmissionPort: Int = 443,
    /** The interval between a live session's heartbeats. */
    heartbeatIntervalMs: Long = 30_000L,
) {
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Set once the start-up update work is queued for this process. */
    var updateStartupQueued = false

    private val store: KeyValueStore = PreferencesStore(app.getSharedPreferences("cyvara", Context.MODE_PRIVATE))

    /** Null in legacy HMAC mode (nothing provisioned). */
    private val resolver = discovery.takeIf { it.enabled }?.let { DiscoveryResolver(it, store) }

    private val transportRuntime = NativeTransportRuntime(app, GoBackendSocketProtector())

    val updates = UpdateCenter(
        store = store,
        discovery = discovery,
        track = UpdateTrack.ANDROID_APK,
        currentVersion = BuildConfig.VERSION_NAME,
        abis = Build.SUPPORTED_ABIS.toList(),
        // The API origins named by the signed bootstrap, and the directories it is served from.
        apiBases = { resolver?.let { runCatching { it.origins() }.getOrNull() }.orEmpty() },
        fileBases = { UpdateChannels.fileBases(resolver?.bootstrapLocations().orEmpty()) },
        transport = OkHttpUpdateTransport(),
        allowCleartext = false,
        currentBuild = BuildConfig.VERSION_CODE.toLong(),
    )

    init {
        val lookup: (String) -> String? = System::getProperty
        HmacBuildSecretSeeder.seedFirstLaunch(
            store,
            bakedNodesSecret = HmacLocalProperty.resolve(lookup, HmacLocalProperty.nodesKeys),
            bakedPolicySecret = HmacLocalProperty.resolve(lookup, HmacLocalProperty.policyKeys),
        )
    }

    val session = SessionRepository(
        discovery = discovery,
        store = store,
        tunnel = WireGuardTunnelEngine(app),
        apiFactory = vpnApiFactory(
            store,
            ClientIdentity(version = BuildConfig.VERSION_NAME, channel = updates::channel, build = BuildConfig.VERSION_CODE.toLong()),
            GoBackendSocketProtector(),
            resolver,
        ),
        defaultBaseUrl = defaultBaseUrl,
        defaultBillingUrl = defaultBillingUrl,
        deviceIdProvider = ::getDeviceId,
        scope = appScope,
        heartbeatIntervalMs = heartbeatIntervalMs,
        edgeAdmission = HttpEdgeAdmission(port = edgeAdmissionPort),
        referralsEnabled = BuildConfig.SHOW_REFERRALS,
        networkLabel = { NetworkLabel.current(app) },
        transportRuntime = transportRuntime,
        updatesBlockConnect = updates::blocksConnect,
        onUpgradeRequired = updates::requireServerUpgrade,
    )

    init {
        transportRuntime.onForwarderGone = session::onTransportProcessGone
    }

    val updateAction = UpdateApplier(app, updates, connected = { session.snapshot.value.connection is ConnectionPhase.Connected })

    /** This install's device id, made once and kept. */
    fun getDeviceId(): String = synchronized(store) {
        store.get(KeyValueStore.KEY_DEVICE_ID)
            ?: UUID.randomUUID().toString().also { store.put(KeyValueStore.KEY_DEVICE_ID, it) }
    }

    /** Imports a signed bootstrap pasted from a mail; throws on bad input so the user sees why. */
    fun importBootstrapArmor(text: String) {
        val resolver = resolver ?: throw IllegalStateException("未配置签名服务目录")
        resolver.importArmor(text)
    }

    /** The persistent store: one SharedPreferences file. */
    private class PreferencesStore(private val prefs: SharedPreferences) : KeyValueStore {
        override fun get(key: String): String? = prefs.getString(key, null)

        override fun put(key: String, value: String?) {
            prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
        }

        override fun clear() {
            prefs.edit().clear().apply()
        }
    }
}
