/*
 * Keeps the session intent as three string entries in a KeyValueStore. save and clear write all
 * three keys, with clear writing null to each. load rebuilds an intent only when a wanted flag and
 * a non-blank node id are both present.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.store.KeyValueStore

private const val KEY_INTENT_WANTED = "session_intent_wanted"
private const val KEY_INTENT_NODE_ID = "session_intent_node_id"
private const val KEY_INTENT_LAST_SESSION = "session_intent_last_session_id"

class SessionIntentStore(private val store: KeyValueStore) {
    fun save(intent: SessionIntent) {
        store.put(KEY_INTENT_WANTED, intent.wanted.toString())
        store.put(KEY_INTENT_NODE_ID, intent.nodeId)
        store.put(KEY_INTENT_LAST_SESSION, intent.lastSessionId)
    }

    fun load(): SessionIntent? {
        // Only the exact strings "true" or "false" parse; anything else yields null.
        val wanted = store.get(KEY_INTENT_WANTED)?.toBooleanStrictOrNull() ?: return null
        val nodeId = store.get(KEY_INTENT_NODE_ID)?.takeIf { it.isNotBlank() } ?: return null
        // An intent saved with wanted false loads as null, indistinguishable from no record.
        if (!wanted) return null
        return SessionIntent(
            nodeId = nodeId,
            wanted = true,
            lastSessionId = store.get(KEY_INTENT_LAST_SESSION)?.takeIf { it.isNotBlank() },
        )
    }

    fun clear() {
        store.put(KEY_INTENT_WANTED, null)
        store.put(KEY_INTENT_NODE_ID, null)
        store.put(KEY_INTENT_LAST_SESSION, null)
    }

    fun containsPrivateKeyMaterial(forbidden: Collection<String>): Boolean {
        val values = listOf(
            store.get(KEY_INTENT_WANTED),
            store.get(KEY_INTENT_NODE_ID),
            store.get(KEY_INTENT_LAST_SESSION),
        )
        // Blank forbidden entries are skipped because an empty secret would match every stored
        // value.
        return forbidden.any { secret -> secret.isNotBlank() && values.any { it?.contains(secret) == true } }
    }
}
