package com.cyvara.vpn.core.transport

import kotlinx.serialization.json.JsonObject

/**
 * 混淆传输运行时抽象。
 */
interface TransportRuntime {

    /**
     * 用给定 transport config 启动运行时。
     *
     * @throws IllegalStateException 运行时缺失（存根实现）。
     */
    suspend fun start(config: JsonObject): String

    /** Tear down the obfuscation transport tunnel. */
    suspend fun stop()

    /** 重启 transport：默认 = stop() 后 start()。 */
    suspend fun restart(config: JsonObject): String {
        // Stop runs before start, so the old tunnel is torn down first. If start throws, the
        // transport is left stopped.
        stop()
        return start(config)
    }

    /** 存根：运行时缺失时显式报错，绝不假装已连接。 */
    object Unavailable : TransportRuntime {
        override suspend fun start(config: JsonObject): String =
            error("混淆传输运行时未随安装包提供")
        override suspend fun stop() = Unit
    }
}
