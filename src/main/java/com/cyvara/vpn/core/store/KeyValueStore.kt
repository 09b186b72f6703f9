/*
 * Defines a string-to-string store with lookup, write and wipe operations, plus the shared key
 * names that callers read and write through it. The keys cover auth tokens with their lifetimes
 * and save times, the cached account reply, signed node and routing-policy data, the chosen node
 * and modes, session intent, and the device credential and identity.
 */
package com.cyvara.vpn.core.store

/**
 * Small string key-value storage for tokens, cached API state and user settings.
 */
interface KeyValueStore {
    /**
     * Implementations decide what a missing key yields; the in-memory one returns null.
     */
    operator fun get(key: String): String?
    fun put(key: String, value: String?)
    fun clear()

    companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_BASE_URL = "base_url"
        const val KEY_BILLING_URL = "billing_web_url"
        const val KEY_TOKEN_TYPE = "token_type"
        const val KEY_EXPIRES_IN = "expires_in"
        const val KEY_REFRESH_EXPIRES_IN = "refresh_expires_in"
        const val KEY_TOKEN_SAVED_AT = "token_saved_at_epoch"
        const val KEY_REFRESH_SAVED_AT = "refresh_saved_at_epoch"
        const val KEY_LAST_ME_JSON = "last_me_json"
        const val KEY_NODES_JSON = "nodes_json"
        const val KEY_NODES_FETCHED_AT = "nodes_fetched_at_epoch"
        // Node-list state is split across separate entries for the JSON, fetch time, issue time,
        // signature and HMAC secret; the routing-policy keys below follow the same layout.
        const val KEY_NODES_ISSUED_AT = "nodes_issued_at"
        const val KEY_NODES_SIGNATURE = "nodes_signature"
        const val KEY_NODES_HMAC_SECRET = "nodes_hmac_secret"
        const val KEY_POLICY_JSON = "routing_policy_json"
        const val KEY_POLICY_FETCHED_AT = "routing_policy_fetched_at_epoch"
        const val KEY_POLICY_ISSUED_AT = "routing_policy_issued_at"
        const val KEY_POLICY_SIGNATURE = "routing_policy_signature"
        const val KEY_POLICY_HMAC_SECRET = "policy_hmac_secret"

        /**
         * Canonical forms of the signed node and routing-policy payloads, kept next to
         * their signatures.
         */
        const val KEY_NODES_CANONICAL = "nodes_canonical_payload"
        const val KEY_POLICY_CANONICAL = "routing_policy_canonical"

        const val KEY_SELECTED_NODE_ID = "selected_node_id"
        const val KEY_PRODUCT_MODE = "product_mode"
        const val KEY_TRANSPORT_MODE = "transport_mode"
        // The three session-intent keys hold a wanted flag, a node id and the last session id, all
        // as strings.
        const val KEY_SESSION_INTENT_WANTED = "session_intent_wanted"
        const val KEY_SESSION_INTENT_NODE_ID = "session_intent_node_id"
        const val KEY_SESSION_INTENT_LAST_SESSION_ID = "session_intent_last_session_id"

        // Device credential.
        const val KEY_DEVICE_CREDENTIAL = "device_credential"

        const val KEY_HMAC_BUILD_SEEDED = "hmac_build_seeded"

        // Device identity.
        const val KEY_DEVICE_ID = "device_id"
    }
}
