/*
 * Recognizes a one-line bvb1 pointer and keeps its URL. parse trims the text, strips one pair of
 * surrounding quotes and requires a "bvb1 " or "bvb1:" prefix. It rejects inline JSON or armored
 * payloads and accepts the rest only if SignedDocument.url(payload, false) does not throw. Each
 * failure in parse yields null, while host signals a bad name by throwing.
 */
package com.cyvara.vpn.core.crypto

/**
 * `bvb1` 指针：只携带一个 URL。
 */
data class BootstrapPointer(val url: String) {
    /** 始终为 false。 */
    fun triggersBootstrap(): Boolean = false

    companion object {
        /** 校验 DNS 名称；不合法时抛出 IllegalArgumentException。 */
        fun host(raw: String) {
            val allowed = "[A-Za-z0-9._-]+"
            // The name must be 1 to 253 characters of ASCII letters, digits, dot, underscore or
            // hyphen: "a.b-c" passes, "a b" fails.
            if (raw.length !in 1..253 || !Regex(allowed).matches(raw)) throw IllegalArgumentException("Invalid DNS name")
            if (raw.contains("..") || raw.startsWith(".") || raw.startsWith("-") || raw.endsWith(".") || raw.endsWith("-")) {
                throw IllegalArgumentException("Invalid DNS name")
            }
            // Each label must be 1 to 63 characters with no hyphen at either end, so "ab.-c" fails
            // here.
            raw.split('.').forEach { label ->
                if (label.length !in 1..63 || label.startsWith("-") || label.endsWith("-")) {
                    throw IllegalArgumentException("Invalid DNS name")
                }
            }
        }

        fun parse(text: String): BootstrapPointer? {
            var trimmed = text.trim()
            // 整体被引号包起来的指针：只脱一层首尾引号。
            if (trimmed.length >= 2 && trimmed.first() == '"' && trimmed.last() == '"') {
                trimmed = trimmed.substring(1, trimmed.length - 1).trim()
            }
            val payload = when {
                trimmed.startsWith("bvb1 ") -> trimmed.removePrefix("bvb1 ").trim()
                trimmed.startsWith("bvb1:") -> trimmed.removePrefix("bvb1:").trim()
                else -> return null
            }
            // 内联的 JSON 对象或 PEM 包装都不是指针。
            if (payload.startsWith("{") || payload.contains("BEGIN CYVARA")) return null
            // runCatching turns any exception from the URL check into null.
            return runCatching {
                SignedDocument.url(payload, false)
                BootstrapPointer(payload)
            }.getOrNull()
        }
    }
}
