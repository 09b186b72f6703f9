/*
 * Returns current trimmed, or calls random (a UUID by default) when current is null or blank.
 */
package com.cyvara.vpn.core.update

import java.util.UUID

object UpdateInstallId {
    fun getOrCreate(current: String?, random: () -> String = { UUID.randomUUID().toString() }): String =
        current?.trim().orEmpty().ifEmpty { random() }
}
