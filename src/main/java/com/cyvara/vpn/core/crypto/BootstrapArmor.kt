/*
 * Wraps a bootstrap document between BEGIN and END marker lines as MIME base64 with 64-character
 * lines, and recovers it from pasted mail text. decode normalizes CR and CRLF line ends and finds
 * the first BEGIN line, then the next END line after it. It strips quote prefixes and whitespace
 * from the lines between the markers and drops empty ones. Text starting with "{" is rejoined as
 * JSON; anything else is base64-decoded. The result must pass SignedDocument.checkJson before it
 * is returned.
 */
package com.cyvara.vpn.core.crypto

import java.util.Base64

/**
 * 邮件引导传递包装：取标记之间的各行，去掉引用符 `>` 与空白后拼接解码；
 * 内容本身是 JSON 时按行原样拼回。
 */
object BootstrapArmor {
    const val BEGIN = "-----BEGIN CYVARA SIGNED BOOTSTRAP-----"
    const val END = "-----END CYVARA SIGNED BOOTSTRAP-----"
    /**
     * The limit of 262144 is checked against both the joined armor text and the decoded bytes.
     */
    private const val MAX_INPUT = 256 * 1024

    fun encode(document: String): String {
        // MIME base64：每行 64 个字符，以 \n 分隔。
        val body = Base64.getMimeEncoder(64, byteArrayOf('\n'.code.toByte())).encodeToString(document.toByteArray())
        return "$BEGIN\n$body\n$END\n"
    }

    fun decode(text: String): String {
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        val begin = lines.indexOfFirst { marker(it) == BEGIN }
        if (begin < 0) throw IllegalArgumentException("缺少邮件引导标记")
        // Searching from begin + 1 pairs BEGIN with the first END after it, so an END earlier in
        // the text is ignored.
        val end = (begin + 1 until lines.size).firstOrNull { marker(lines[it]) == END }
            ?: throw IllegalArgumentException("缺少邮件引导标记")
        val cleaned = (begin + 1 until end).map { unquote(lines[it]) }.filter { it.isNotEmpty() }
        if (cleaned.isEmpty()) throw IllegalArgumentException("邮件引导是空的")
        val joined = cleaned.joinToString("")
        if (joined.length > MAX_INPUT) throw IllegalArgumentException("邮件引导过大")
        val json = if (joined.trimStart().startsWith("{")) {
            // These lines are already trimmed and unquoted, so rejoining them with \n loses only
            // their indentation and any blank lines.
            cleaned.joinToString("\n")
        } else {
            val bytes = try {
                Base64.getMimeDecoder().decode(joined)
            } catch (_: IllegalArgumentException) {
                throw IllegalArgumentException("邮件引导无法解码")
            }
            if (bytes.size > MAX_INPUT) throw IllegalArgumentException("邮件引导过大")
            String(bytes)
        }
        SignedDocument.checkJson(json)
        return json
    }

    // 剥离被邮件客户端盖上的引用符前缀（`>`、`> >` ...）以及周围空白。
    private fun marker(line: String): String {
        var t = line.trim()
        while (t.startsWith(">")) t = t.removePrefix(">").trim()
        return t
    }

    private fun unquote(line: String): String {
        var t = line.trim()
        while (t.startsWith(">")) t = t.removePrefix(">").trim()
        return t
    }
}
