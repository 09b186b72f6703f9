package com.cyvara.vpn.core.update

/**
 * Derives the base URLs that update files are fetched from.
 */
object UpdateChannels {

    /** Strips the last path segment from [url] to get its containing directory. */
    fun directoryOf(url: String): String {
        val trimmed = url.trim().trimEnd('/')
        val scheme = trimmed.indexOf("://")
        val lastSlash = trimmed.lastIndexOf('/')
        if (lastSlash <= scheme + 2) return trimmed
        return trimmed.substring(0, lastSlash)
    }

    /** Distinct http(s) base URLs derived from [urls]. */
    fun fileBases(urls: List<String>): List<String> {
        return urls.map { directoryOf(it) }
            .filter { it.startsWith("https://") || it.startsWith("http://") }
            .distinct()
    }
}
