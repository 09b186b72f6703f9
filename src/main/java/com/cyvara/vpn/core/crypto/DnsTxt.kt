/*
 * Performs a DNS TXT lookup over UDP by hand-building one query packet and sending it to up to
 * four servers in turn. Each server gets its own socket and timeout, and the first reply that
 * yields at least one TXT string is returned. readTxt() walks the reply with skipName(), u16() and
 * decodeTxt() and rejects replies whose ID does not match, that are truncated or that carry an
 * error code.
 */
package com.cyvara.vpn.core.crypto

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ThreadLocalRandom
import kotlin.text.Charsets

/** Minimal DNS TXT lookup over UDP, sending one recursive query per server. */
object DnsTxt {
    fun lookup(name: String, servers: List<InetSocketAddress>, timeoutMs: Int = 4000): List<String> {
        val fqdn = normalize(name) ?: return emptyList()
        if (servers.isEmpty()) return emptyList()
        // One random ID in 1..65534 is shared by all servers, and each reply must echo it.
        val id = ThreadLocalRandom.current().nextInt(1, 65535)
        val query = query(id, fqdn)
        for (server in servers.take(4)) {
            try {
                DatagramSocket().use { socket ->
                    socket.soTimeout = timeoutMs
                    socket.send(DatagramPacket(query, query.size, server))
                    val buffer = ByteArray(2_048)
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    // Only the received bytes are parsed; an empty result or any exception falls
                    // through to the next server.
                    readTxt(id, buffer.copyOf(packet.length)).takeIf { it.isNotEmpty() }?.let { return it }
                }
            } catch (e: Exception) {
                // Try the next server.
            }
        }
        return emptyList()
    }

    fun normalize(name: String): String? {
        val value = name.trim().trimEnd('.')
        if (value.length !in 1..253 || !value.matches(Regex("")) ) return null
        // Leading, trailing or doubled dots and edge hyphens are rejected before the per-label
        // checks below.
        if (value.contains("..") || value.startsWith(".") || value.startsWith("-") || value.endsWith("-")) return null
        // Each label must be 1–63 characters and must not start or end with a hyphen.
        if (value.split('.').any { it.isEmpty() || it.length > 63 || it.startsWith("-") || it.endsWith("-") }) return null
        return value.lowercase()
    }

    /**
     * Builds a 12-byte header with the recursion-desired bit and a question count of 1, then the
     * name, then type 16 (TXT) and class 1 (IN). For example, "a.b" encodes to 5 name bytes,
     * giving a 21-byte packet.
     */
    fun query(id: Int, name: String): ByteArray {
        val qname = encodeName(name)
        val packet = ByteArray(12 + qname.size + 4)
        packet[0] = (id shr 8).toByte(); packet[1] = id.toByte()
        packet[2] = 1; packet[5] = 1
        qname.copyInto(packet, 12)
        val tail = 12 + qname.size
        packet[tail + 1] = 16; packet[tail + 3] = 1
        return packet
    }

    fun readTxt(expectedId: Int, packet: ByteArray): List<String> {
        if (packet.size < 12 || packet.u16(0) != expectedId) return emptyList()
        // 0x0200 is the truncation bit and the low four bits are the response code; either one
        // makes the reply count as empty.
        val flags = packet.u16(2); if (flags and 0x0200 != 0 || flags and 0xF != 0) return emptyList()
        val questions = packet.u16(4); val answers = packet.u16(6); var index = 12
        // Each question is skipped as its name plus four bytes of type and class.
        repeat(questions) { index = packet.skipName(index) + 4; if (index > packet.size) return emptyList() }
        return buildList {
            repeat(answers) {
                index = packet.skipName(index)
                if (index + 10 > packet.size) return@buildList
                // A record's fixed part is type, class, TTL and data length, 10 bytes in all; the
                // length sits 8 bytes in.
                val type = packet.u16(index); val length = packet.u16(index + 8); index += 10
                if (length < 0 || index + length > packet.size) return@buildList
                // Records of other types are skipped by their length, and records already
                // collected are kept if a later one runs past the end.
                if (type == 16) add(packet.decodeTxt(index, length))
                index += length
            }
        }
    }

    private fun encodeName(name: String): ByteArray {
        val out = ByteArrayOutputStream()
        for (label in name.split('.')) {
            val value = label.toByteArray(Charsets.US_ASCII)
            out.write(value.size); out.write(value)
        }
        out.write(0)
        return out.toByteArray()
    }

    /**
     * A compression pointer (top two bits set) ends the name after two bytes. Walking stops after
     * 64 labels, and an overrun returns the array size, which then fails the callers' bounds
     * checks.
     */
    private fun ByteArray.skipName(start: Int): Int {
        var index = start; repeat(64) {
            if (index >= size) return size
            val length = this[index].toInt() and 0xFF
            if (length == 0) return index + 1
            if (length and 0xC0 == 0xC0) return index + 2
            index += 1 + length
        }
        return size
    }

    /**
     * Joins the record's length-prefixed strings as UTF-8 with no separator and stops at a piece
     * that would run past the record.
     */
    private fun ByteArray.decodeTxt(start: Int, length: Int): String {
        val out = StringBuilder(); var index = start; val end = start + length
        while (index < end) {
            val part = this[index++].toInt() and 0xFF
            if (part == 0) break
            if (index + part > end) break
            out.append(String(copyOfRange(index, index + part), Charsets.UTF_8))
            index += part
        }
        return out.toString()
    }

    /**
     * Reads a big-endian unsigned 16-bit value.
     */
    private fun ByteArray.u16(index: Int): Int = ((this[index].toInt() and 0xFF) shl 8) or (this[index + 1].toInt() and 0xFF)
}
