/*
 * Holds upload and download byte counts; ZERO gives both as zero.
 */
package com.cyvara.vpn.core.tunnel

data class TrafficSnapshot(
    val bytesUp: Long,
    val bytesDown: Long,
) {
    companion object {
        val ZERO = TrafficSnapshot(0, 0)
    }
}
