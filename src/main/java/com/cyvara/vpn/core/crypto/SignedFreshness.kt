/*
 * Reports whether a response is fresh, turning any missing field, bad ISO-8601 instant or failed
 * check into false instead of an exception.
 */
package com.cyvara.vpn.core.crypto

import java.time.Instant

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object SignedFreshness {
    fun valid(root: JsonElement, now: Instant = Instant.now()): Boolean = runCatching {
        val obj = root.jsonObject
        val issued = Instant.parse(obj.getValue("issued_at").jsonPrimitive.content)
        // issued_at may be at most 120 s ahead of now and one hour behind it.
        require(!issued.isAfter(now.plusSeconds(120)) && !issued.isBefore(now.minusSeconds(3600)))
        // When a nodes array is present, each node's expires_at must be after now, and the
        // top-level expires_at is ignored.
        if (obj["nodes"] != null) {
            obj.getValue("nodes").jsonArray.forEach {
                require(Instant.parse(it.jsonObject.getValue("expires_at").jsonPrimitive.content).isAfter(now))
            }
        } else {
            require(Instant.parse(obj.getValue("expires_at").jsonPrimitive.content).isAfter(now))
        }
    }.isSuccess
}
