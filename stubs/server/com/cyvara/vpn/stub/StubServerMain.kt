// Stand-in backend (stubs/server): the start command. Ports and the HMAC secret come from
// --http-port / --https-port / --secret or CYVARA_STUB_HTTP_PORT / CYVARA_STUB_HTTPS_PORT /
// CYVARA_STUB_HMAC_SECRET (defaults 8080, 8443 and a random secret). Runs until killed.
package com.cyvara.vpn.stub

import java.util.concurrent.CountDownLatch

fun main(args: Array<String>) {
    fun option(name: String, env: String): String? {
        val index = args.indexOf("--$name")
        return args.firstOrNull { it.startsWith("--$name=") }?.substringAfter('=')
            ?: args.getOrNull(index + 1)?.takeIf { index >= 0 }
            ?: System.getenv(env)?.takeIf { it.isNotBlank() }
    }
    val server = StubServer(
        httpPort = option("http-port", "CYVARA_STUB_HTTP_PORT")?.toInt() ?: 8080,
        httpsPort = option("https-port", "CYVARA_STUB_HTTPS_PORT")?.toInt() ?: 8443,
        hmacSecret = option("secret", "CYVARA_STUB_HMAC_SECRET") ?: randomToken(24),
    )
    val stopped = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop(); stopped.countDown() })
    println("CyvaRa stand-in server")
    println("  API base URL (http):  ${server.apiBase}")
    println("  API base URL (https): ${server.apiHttpsBase}")
    println("  HMAC secret:          ${server.hmacSecret}")
    println("  Bootstrap:            ${server.bootstrapUrl}  (mail form: ${server.httpsBase}/d/bootstrap.txt)")
    println("  Discovery config:     ${server.discoveryConfig()}")
    stopped.await()
}
