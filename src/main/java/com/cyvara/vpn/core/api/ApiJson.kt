/*
 * One shared Json setup for the Retrofit converter and error parsing, tolerant of malformed input.
 */
package com.cyvara.vpn.core.api

import kotlinx.serialization.json.Json

/** 全局唯一 Json 实例：容忍缺失字段、未知字段。 */

internal object ApiJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues = true
        encodeDefaults = true
    }
}
