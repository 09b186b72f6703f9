/*
 * Runs a VpnService that brings up a TUN interface whose only route is the session's own address,
 * so no default route is ever added, and drains whatever arrives on it. onStartCommand dispatches
 * on the intent action: stop tears everything down; start or a null action reads the extras,
 * enters the foreground, builds the TUN and records lockdown and always-on state in
 * TunOnlyRuntime; the system's always-on start asks the session what to do. tunFd and reader are
 * the shared state, and tearDown clears both before every establish and on revoke or destroy. The
 * companion builds the start and stop intents.
 */
package com.cyvara.vpn.vpn

import android.app.Application
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import com.cyvara.vpn.VpnApp
import com.cyvara.vpn.core.session.VpnNotificationSpec
import com.cyvara.vpn.core.session.VpnServiceAction
import com.cyvara.vpn.core.session.VpnServiceEvent
import com.cyvara.vpn.core.tunnel.TunnelParams
import com.cyvara.vpn.core.tunnel.parseCidr
import com.cyvara.vpn.core.tunnel.tunOnlyRoutesForAddress

import java.io.FileInputStream
import java.net.InetAddress

import kotlinx.coroutines.launch

/**
 * VpnService 实现 — **仅 TUN**。
 *
 * 启动参数（通过 intent extras 传入）：
 *  - `address`：本地 TUN 地址 CIDR（如 `10.7.0.2/32`）
 *  - `mtu`：MTU
 *  - `session`：session label（显示用）
 *  - `dns`：DNS 服务器列表；`Builder.addDnsServer(String)` 不接受的条目会被跳过。
 *  - `excluded_cidrs`：需从路由中排除的 CIDR 列表
 *
 * 关键 Builder 设置：
 *  - `addAddress(local/prefix)`
 *  - `addRoute(local/prefix)`：**仅** session 地址，**不追加 `0.0.0.0/0`**
 *  - `addDnsServer(...)`：添加失败的条目被丢弃
 *  - `setBlocking(true)`
 */
class WgVpnService : VpnService() {

    /**
     * Owned by the service; closing it in tearDown is what makes a blocked read in pump fail and
     * exit.
     */
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Interrupt alone only stops the pump loop at its next check, not a read already blocked on
     * the fd.
     */
    private var reader: Thread? = null

    /**
     * Returns START_STICKY except after an explicit stop or a failed establish.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                tearDown()
                stopSelf()
                return START_NOT_STICKY
            }
            // A sticky restart delivers a null intent, which lands here and rebuilds the TUN from
            // the defaults below.
            ACTION_START, null -> { /* proceed */ }
            // The system's always-on start: the session requests recovery, the service shows the
            // foreground notice the session's service policy asks for.
            SERVICE_INTERFACE -> {
                (application as? VpnApp)?.container?.let { container ->
                    container.session.serviceActionsFor(VpnServiceEvent.AlwaysOn)
                        .filterIsInstance<VpnServiceAction.StartForeground>()
                        .forEach { startAsForeground(it.notification) }
                    // Runs asynchronously on appScope with failures swallowed; the foreground
                    // notice above is started synchronously first.
                    container.appScope.launch { runCatching { container.session.notifyAlwaysOn() } }
                }
                return START_STICKY
            }
            else -> return START_STICKY
        }

        // These fallbacks only apply when an extra is absent, such as after a sticky restart with
        // a null intent.
        val address = intent?.getStringExtra(EXTRA_ADDRESS) ?: "10.7.0.2/32"
        // Clamped later to 1280..1500, so 9000 becomes 1500 and 1000 becomes 1280.
        val mtu = intent?.getIntExtra(EXTRA_MTU, TunnelParams.DEFAULT_MTU) ?: TunnelParams.DEFAULT_MTU
        val sessionLabel = intent?.getStringExtra(EXTRA_SESSION) ?: "CyvaRa"
        val dns = intent?.getStringArrayListExtra(EXTRA_DNS) ?: emptyList<String>()
        val excludedCidrs = intent?.getStringArrayListExtra(EXTRA_EXCLUDED) ?: emptyList<String>()

        try {
            // 先进入前台，再建立 TUN。
            startAsForeground()
            establishTun(address, mtu, sessionLabel, dns, excludedCidrs)
            // Reached only if establishTun returned normally; any throw goes to markFailed
            // instead.
            TunOnlyRuntime.markStarted()
            // 读取系统锁网/常驻状态快照。
            TunOnlyRuntime.setLockdown(VpnLockdown.isLockdownEnabled(this))
            TunOnlyRuntime.setAlwaysOn(VpnLockdown.isAlwaysOn(this))
            Log.i(TAG, "lockdown=${TunOnlyRuntime.lockdown} alwaysOn=${TunOnlyRuntime.alwaysOn}")
        } catch (t: Throwable) {
            Log.e(TAG, "TUN establish failed", t)
            TunOnlyRuntime.markFailed(t)
            stopSelf()
            // Not sticky, so the system does not restart the service into the same failure.
            return START_NOT_STICKY
        }

        return START_STICKY
    }

    private fun establishTun(
        addressCidr: String,
        mtu: Int,
        sessionLabel: String,
        dns: List<String>,
        excludedCidrs: List<String>,
    ) {
        // A repeated start replaces the previous fd and reader thread instead of leaving them
        // open.
        tearDown()

        // single() throws unless exactly one route comes back; the exception surfaces in
        // onStartCommand's catch.
        val parsed = tunOnlyRoutesForAddress(addressCidr).single()

        val builder = Builder()
            .setSession(sessionLabel.take(tunSessionNameLimit(sessionLabel)))
            .setMtu(mtu.coerceIn(1280, 1500))
            .addAddress(parsed.address, parsed.prefixLength)
            .addRoute(parsed.address, parsed.prefixLength)
            .setBlocking(true)

        // `Builder.addDnsServer(String)` 不接受的条目（如域名）静默跳过，TUN 本身继续建立。
        dns.forEach { entry ->
            runCatching { builder.addDnsServer(entry) }
        }

        applyExcludedRoutes(builder, excludedCidrs)

        // error() throws IllegalStateException, which onStartCommand turns into markFailed and
        // stopSelf.
        val pfd = builder.establish()
            ?: error("VpnService.Builder.establish() 返回 null（用户可能撤销了 VPN 权限）")
        // Stored before the thread starts so tearDown can always reach and close it.
        tunFd = pfd

        // 读线程：读取 TUN 收到的 IP 报文，仅丢弃 + 计数字节。
        val thread = Thread({ pump(pfd) }, "cyvara-tun-reader")
        thread.start()
        reader = thread

        Log.i(
            TAG,
            "TUN up address=$addressCidr mtu=$mtu dns=$dns excluded=$excludedCidrs " +
                "(no default route)"
        )
    }

    /**
     * Only on API 33 and up; each CIDR is tried on its own, so one bad entry is logged and the
     * rest still apply.
     */
    private fun applyExcludedRoutes(builder: Builder, excludedCidrs: List<String>) {
        if (excludedCidrs.isEmpty()) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.i(TAG, "API ${Build.VERSION.SDK_INT} < 33，忽略 excludeRoute ${excludedCidrs}")
            return
        }
        excludedCidrs.forEach { cidr ->
            runCatching {
                // A failure in parseCidr, getByName or the IpPrefix constructor all end in the
                // onFailure log.
                val (address, prefix) = parseCidr(cidr)
                builder.excludeRoute(IpPrefix(InetAddress.getByName(address), prefix))
            }.onFailure { t ->
                Log.w(TAG, "excludeRoute failed for $cidr", t)
            }
        }
    }

    private fun pump(pfd: ParcelFileDescriptor) {
        val input = FileInputStream(pfd.fileDescriptor)
        // Each TUN read returns one packet; a result of zero or less ends the loop.
        val buf = ByteArray(32767)
        try {
            while (!Thread.currentThread().isInterrupted) {
                val n = input.read(buf)
                if (n <= 0) break
                // Packets read here were sent by the device into the TUN, so they count as
                // upstream bytes even though they are dropped.
                TunOnlyRuntime.bytesUp.addAndGet(n.toLong())
            }
        } catch (_: Throwable) {
            // 读取异常（如 fd 已关闭）时静默退出
        }
    }

    private fun tearDown() {
        reader?.interrupt()
        reader = null
        // Wrapped so closing an already closed descriptor cannot throw out of tearDown.
        runCatching { tunFd?.close() }
        tunFd = null
    }

    /**
     * The default spec serves normal starts; the always-on path passes the session's own spec. API
     * 34 and up require a foreground service type.
     */
    private fun startAsForeground(spec: VpnNotificationSpec = VpnNotificationSpec.whileUp("仅 TUN（配置不完整）")) {
        val notification = VpnNotification.build(this, spec)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Cleans up like onDestroy but also tells the session, asynchronously, that the VPN was
     * revoked.
     */
    override fun onRevoke() {
        val lockdown = VpnLockdown.isLockdownEnabled(this)
        Log.w(TAG, "VPN revoked by system lockdown=$lockdown")
        tearDown()
        TunOnlyRuntime.reset()
        // 通知会话层 VPN 已被撤销。
        (application as? VpnApp)?.container?.let { container ->
            container.appScope.launch {
                runCatching { container.session.notifyVpnRevoked() }
            }
        }
        super.onRevoke()
    }

    override fun onDestroy() {
        tearDown()
        TunOnlyRuntime.reset()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "WgVpnService"
        /**
         * Both foreground paths use this id, so they post the same notification.
         */
        private const val NOTIFICATION_ID = 7101

        const val ACTION_START = "com.cyvara.vpn.action.START_TUN"
        const val ACTION_STOP = "com.cyvara.vpn.action.STOP_TUN"

        const val EXTRA_ADDRESS = "address"
        const val EXTRA_MTU = "mtu"
        const val EXTRA_SESSION = "session"
        const val EXTRA_DNS = "dns"
        /** CIDR 列表，将以 excludeRoute 形式从路由表中排除。 */
        const val EXTRA_EXCLUDED = "excluded_cidrs"

        fun start(
            app: Application,
            address: String,
            mtu: Int,
            sessionId: String,
            dns: List<String> = emptyList(),
            excludedCidrs: List<String> = emptyList(),
        ) {
            // sessionId 未使用，session 名固定。
            val intent = Intent(app, WgVpnService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_ADDRESS, address)
                putExtra(EXTRA_MTU, mtu)
                putExtra(EXTRA_SESSION, "cyvara".take(15))
                putStringArrayListExtra(EXTRA_DNS, ArrayList(dns))
                putStringArrayListExtra(EXTRA_EXCLUDED, ArrayList(excludedCidrs))
            }
            app.startService(intent)
        }

        /**
         * Sends ACTION_STOP so the service tears down and stops itself, then calls stopService as
         * well; each call's failure is ignored separately.
         */
        fun stop(app: Application) {
            val intent = Intent(app, WgVpnService::class.java).apply { action = ACTION_STOP }
            runCatching { app.startService(intent) }
            runCatching { app.stopService(Intent(app, WgVpnService::class.java)) }
        }

        /**
         * Returns min(length, 60), so take keeps at most 60 characters: a 75-character label
         * becomes 60, a 6-character one stays whole.
         */
        private fun tunSessionNameLimit(sessionLabel: String): Int {
            val max = 60
            return sessionLabel.length.coerceAtMost(max)
        }
    }
}
