package com.cyvara.vpn.core.api

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * 脱敏：防止敏感字段落入日志。password / token / UUID / client_pubkey /
 * WireGuard PrivateKey 一律打码。
 */

internal fun redactForLog(message: String): String {
    var s = message
    // The non-greedy `.*?` stops at the first closing quote, so neighbouring fields stay intact.
    // The replacement also normalises spacing: `"password" : "x"` becomes `"password":"***"`.
    s = s.replace(
        Regex("\"password\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"password\":\"***\"",
    )
    s = s.replace(
        Regex("\"access_token\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"access_token\":\"***\"",
    )
    s = s.replace(
        Regex("\"refresh_token\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"refresh_token\":\"***\"",
    )
    s = s.replace(
        Regex("\"uuid\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"uuid\":\"***\"",
    )
    s = s.replace(
        Regex("\"auth\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"auth\":\"***\"",
    )
    s = s.replace(
        Regex("\"publicKey\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"publicKey\":\"***\"",
    )
    s = s.replace(
        Regex("\"shortId\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"shortId\":\"***\"",
    )
    s = s.replace(
        Regex("\"spkiSha256\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"spkiSha256\":\"***\"",
    )
    // This needs both a scheme and a credential and masks both: `Authorization: Bearer abc`
    // becomes `Authorization: ***`.
    s = s.replace(
        Regex("Authorization:\\s*\\S+\\s+\\S+", RegexOption.IGNORE_CASE),
        "Authorization: ***",
    )
    s = s.replace(
        Regex("\"client_pubkey\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"client_pubkey\":\"***\"",
    )
    s = s.replace(
        Regex("\"device_credential\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"device_credential\":\"***\"",
    )
    // This targets WireGuard config `key = value` lines, not JSON. `\S+` stops at whitespace, so
    // only the key value is masked.
    s = s.replace(
        Regex("PrivateKey\\s*=\\s*\\S+", RegexOption.IGNORE_CASE),
        "PrivateKey = ***",
    )
    return s
}
