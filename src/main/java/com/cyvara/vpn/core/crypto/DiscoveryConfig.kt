/*
 * Turns a JSON provisioning document into a DiscoveryConfig and checks that it is complete. parse
 * reads deployment_id, public_keys and bootstrap_urls with getValue, so a missing key throws.
 * metadata_public_keys and bootstrap_dns are optional and default to empty. A config with every
 * field empty comes back without checks. Any other config must pass the bounds check and the
 * per-entry checks on its URLs and DNS names.
 */
package com.cyvara.vpn.core.crypto

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class DiscoveryConfig(
    val deployment: String,
    val keys: Map<String, String>,
    val urls: List<String>,
    val metadataKeys: Map<String, String> = emptyMap(),
    val dnsNames: List<String> = emptyList(),
) {
    /**
     * An empty, unprovisioned config has no keys, so it reports false here.
     */
    val enabled: Boolean get() = keys.isNotEmpty()

    companion object {
        fun parse(raw: String): DiscoveryConfig {
            val root = Json.parseToJsonElement(raw).jsonObject
            val dnsNames = root["bootstrap_dns"]?.jsonArray
                ?.map { it.jsonPrimitive.content } ?: emptyList()
            val config = DiscoveryConfig(
                deployment = root.getValue("deployment_id").jsonPrimitive.content,
                keys = root.getValue("public_keys").jsonObject
                    .mapValues { it.value.jsonPrimitive.content },
                urls = root.getValue("bootstrap_urls").jsonArray
                    .map { it.jsonPrimitive.content },
                metadataKeys = root["metadata_public_keys"]?.jsonObject
                    ?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(),
                dnsNames = dnsNames,
            )
            // A completely empty config means discovery is not provisioned.
            // Otherwise the deployment id, keys, metadata keys and 1..8 URLs
            // are required, with at most 8 DNS names, and every URL and DNS
            // name must pass validation.
            if (config.deployment.isEmpty() && config.keys.isEmpty() &&
                config.metadataKeys.isEmpty() && config.urls.isEmpty() &&
                config.dnsNames.isEmpty()
            ) {
                return config
            }
            // For example "prod-eu_1" passes but "prod.eu" fails (dot), as does a 65-character id;
            // a failure throws IllegalArgumentException with this message.
            require(config.deployment.matches(Regex("[A-Za-z0-9_-]{1,64}")) &&
                config.keys.isNotEmpty() &&
                config.metadataKeys.isNotEmpty() &&
                config.urls.size in 1..8 &&
                config.dnsNames.size <= 8
            ) { "Incomplete discovery provisioning" }
            // The results of these calls are discarded, so they matter here only for any exception
            // they raise.
            config.urls.forEach { SignedDocument.url(it, false) }
            config.dnsNames.forEach { BootstrapPointer.host(it) }
            return config
        }
    }
}
