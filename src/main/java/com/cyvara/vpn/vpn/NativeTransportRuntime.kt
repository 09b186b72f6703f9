/*
 * Runs the transport in a separately bound service and exposes it as a TransportRuntime. start
 * binds, or reuses a live binder under bindMutex, hands the service a socket-protector stub and
 * watches its binder for death. It then passes the config JSON to the remote start and accepts
 * only a loopback address in reply. stop calls the remote stop with death reporting suppressed, or
 * just drops the binding when the binder is gone. forwarder, connection and watchedBinder are
 * shared by coroutine code and binder callbacks; dropBinder and notifyGone both clear them and
 * unbind, but only notifyGone fires onForwarderGone.
 */
package com.cyvara.vpn.vpn

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.cyvara.vpn.core.transport.TransportRuntime
import com.cyvara.vpn.core.transport.safeForwarderMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * TransportRuntime 的实现：绑定传输进程内的 [ITransportForwarder]，
 * 以 JSON config 字符串调用其 start，返回本地监听地址；stop 调用 forwarder.stop()。
 */
class NativeTransportRuntime(
    private val app: Application,
    private val protector: GoBackendSocketProtector,
) : TransportRuntime {

    private var forwarder: ITransportForwarder? = null
    private var connection: ServiceConnection? = null
    private val bindMutex = Mutex()
    private var watchedBinder: IBinder? = null
    /**
     * Makes notifyGone fire at most once until connect or watchDeath resets it for a new binding.
     */
    private val goneNotified = AtomicBoolean(false)
    /**
     * One recipient instance is kept so that unlinkToDeath removes exactly what linkToDeath
     * registered.
     */
    private val deathRecipient = IBinder.DeathRecipient { notifyGone() }

    /** 交给传输进程：用本机 protector 保护其 socket，用完关闭传来的 fd。 */
    private val protectorStub = object : ISocketProtector.Stub() {
        override fun protectFd(fd: ParcelFileDescriptor): Boolean {
            // The passed descriptor is closed in finally, whether protect returns or throws.
            val rawFd = fd.fd
            return try {
                protector.protect(rawFd.toLong())
            } finally {
                runCatching { fd.close() }
            }
        }
    }

    /** 绑定并启动传输，全在 IO 上执行；返回的地址必须是 127.0.0.1:端口。 */
    override suspend fun start(config: JsonObject): String = withContext(Dispatchers.IO) {
        try {
            val f = binder()
            // Clears a suppression left by an earlier stop, so a death during or after this start
            // is reported again.
            suppressGone = false
            watchDeath(f.asBinder())
            val listenAddress = f.start(config.toString())
            listenAddress?.trim().orEmpty().also {
                if (!it.startsWith("127.0.0.1:")) throw IOException("transport rejected")
            }
        } catch (t: Throwable) {
            // Any failure, including a rejected address, releases the binding so the next start
            // binds afresh.
            dropBinder()
            // 异常消息经净化后再抛出
            throw IOException(safeForwarderMessage(t))
        }
    }

    /** stop 可能阻塞，挪到 IO 执行；期间抑制进程消失通知。 */
    override suspend fun stop() {
        // Set before switching threads, so a death caused by the remote stop does not invoke
        // onForwarderGone.
        suppressGone = true
        withContext(Dispatchers.IO) {
            val f = forwarder
            unlinkDeath(f?.asBinder())
            // With a live binder the binding is kept for reuse by a later start and dropped only
            // if the remote stop throws; with no binder or a dead one it is dropped directly.
            if (f != null && f.asBinder().isBinderAlive) {
                try {
                    f.stop()
                } catch (t: Throwable) {
                    dropBinder()
                }
                return@withContext
            }
            dropBinder()
        }
    }

    /** 拿到可用 binder；若无则绑定并等待连上。 */
    private suspend fun binder(): ITransportForwarder = bindMutex.withLock {
        // The mutex makes concurrent starts share one bind; a live cached forwarder is returned
        // without binding.
        forwarder?.let { if (it.asBinder().isBinderAlive) return@withLock it }
        connect()
    }

    private suspend fun connect(): ITransportForwarder =
        suspendCancellableCoroutine { cont ->
            suppressGone = false
            goneNotified.set(false) // 新一轮绑定到新进程
            val conn = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    val f = ITransportForwarder.Stub.asInterface(service)
                    try {
                        // The forwarder is published only after setProtector and watchDeath
                        // succeed; on failure only connection is stored.
                        f.setProtector(protectorStub)
                        watchDeath(service)
                    } catch (t: Throwable) {
                        // Kept so that the caller's dropBinder() unbinds it.
                        connection = this
                        if (cont.isActive) cont.resumeWithException(t)
                        return
                    }
                    connection = this
                    forwarder = f
                    // isActive guards against resuming twice, or resuming after the caller was
                    // cancelled.
                    if (cont.isActive) cont.resume(f)
                }

                // Only clears the handles; reporting a death is left to deathRecipient and
                // onBindingDied.
                override fun onServiceDisconnected(name: ComponentName) {
                    forwarder = null
                    connection = null
                }

                override fun onBindingDied(name: ComponentName) {
                    notifyGone()
                }
            }
            val ok = app.bindService(
                Intent(app, TransportForwarderService::class.java),
                conn,
                Context.BIND_AUTO_CREATE,
            )
            // When bindService returns false the attempt fails at once with an IOException.
            if (!ok) {
                if (cont.isActive) cont.resumeWithException(IOException("\u4f20\u8f93\u8fdb\u7a0b\u672a\u542f\u52a8"))
            } else {
                // If the waiting caller is cancelled, the pending binding is released and the
                // handles cleared.
                cont.invokeOnCancellation {
                    forwarder = null
                    connection = null
                    runCatching { app.unbindService(conn) }
                }
            }
        }

    private fun watchDeath(binder: IBinder) {
        // Only one binder is watched at a time; the previous one is unlinked first.
        unlinkDeath(watchedBinder)
        watchedBinder = binder
        goneNotified.set(false)
        // linkToDeath throws if the binder is already dead; that failure is ignored here.
        runCatching { binder.linkToDeath(deathRecipient, 0) }
    }

    private fun unlinkDeath(binder: IBinder?) {
        if (binder == null) return
        runCatching { binder.unlinkToDeath(deathRecipient, 0) }
        if (watchedBinder == binder) watchedBinder = null
    }

    /**
     * forwarder 进程消失时收到此回调：清理 binder 与绑定，再触发 [onForwarderGone]。
     * stop() 期间被抑制；幂等。
     */
    private fun notifyGone() {
        if (suppressGone) return
        // compareAndSet lets only the first of deathRecipient and onBindingDied proceed.
        if (!goneNotified.compareAndSet(false, true)) return
        val f = forwarder
        forwarder = null
        // Falls back to watchedBinder when death arrives before forwarder was published.
        unlinkDeath(f?.asBinder() ?: watchedBinder)
        val conn = connection
        connection = null
        conn?.let { runCatching { app.unbindService(it) } }
        onForwarderGone?.invoke()
    }

    /** 只丢弃 binder 句柄（进程可能仍在/已死），不下沉状态、不通知——给请求入口的异常捕获用。 */
    private fun dropBinder() {
        // Same cleanup as notifyGone, without the suppression check, the goneNotified latch or the
        // callback.
        val conn = connection
        val f = forwarder
        forwarder = null
        connection = null
        unlinkDeath(f?.asBinder() ?: watchedBinder)
        conn?.let { runCatching { app.unbindService(it) } }
    }

    /** 传输进程意外消失时的回调。 */
    @Volatile var onForwarderGone: (() -> Unit)? = null

    /** stop() 期间抑制进程消失通知。 */
    @Volatile private var suppressGone: Boolean = false
}
