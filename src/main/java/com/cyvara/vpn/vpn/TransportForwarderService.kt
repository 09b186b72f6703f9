/*
 * Runs the forwarder engine inside a bound service. A client binds, may pass an ISocketProtector
 * through setProtector, then calls start with a JSON config and gets back the engine's local
 * address. stop, or the service's destruction, stops the engine. The protector field is volatile,
 * so a protector set by one binder call is seen by protect calls made on other threads.
 */
package com.cyvara.vpn.vpn

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.cyvara.vpn.vpn.engine.ForwarderEngine
import java.net.DatagramSocket

/**
 * 传输进程（:transport）内的转发服务：[NativeTransportRuntime] 通过 [ITransportForwarder] 绑定，
 * start 把 JSON config 交给传输引擎并返回本地监听地址，stop 停止引擎。
 */
class TransportForwarderService : Service() {
    private val engine = ForwarderEngine()
    @Volatile private var protector: ISocketProtector? = null

    private val binder = object : ITransportForwarder.Stub() {
        override fun setProtector(protector: ISocketProtector?) {
            this@TransportForwarderService.protector = protector
        }

        override fun start(config: String?): String = engine.start(config.orEmpty(), ::protect)

        override fun stop() = engine.stop()
    }

    /** 经应用进程的 protector 保护引擎的 socket；传过去的是 fd 的副本，用后关闭。 */
    private fun protect(socket: DatagramSocket): Boolean = runCatching {
        // With no protector set, the null-aware call gives null, and null == true is false. An
        // exception from copying the fd or from the remote call also ends in false.
        ParcelFileDescriptor.fromDatagramSocket(socket).use { protector?.protectFd(it) == true }
    }.getOrDefault(false)

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        engine.stop()
        super.onDestroy()
    }
}
