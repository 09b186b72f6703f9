package com.cyvara.vpn.core.session

/**
 * Teardown decisions for the real tunnel:
 *
 * - A **user disconnect** releases the tunnel and clears the wanted-connected intent.
 * - A **dual-exit failure** preserves the tunnel and keeps the wanted-connected intent.
 */
object VpnProtectionHold {
    /**
     * The two factories return opposite flag pairs. A preserved tunnel always keeps the intent,
     * and a released one always clears it.
     */
    data class Decision(val preserveTunnel: Boolean, val clearWantedIntent: Boolean)

    /** Cleanup after an explicit user disconnect: release everything and clear intent.
     */
    fun afterExplicitDisconnect(): Decision =
        Decision(preserveTunnel = false, clearWantedIntent = true)

    /**
     * Cleanup after a dual-exit failure: the tunnel is preserved and the wanted intent stays set.
     */
    fun afterDualExitFailure(): Decision = Decision(preserveTunnel = true, clearWantedIntent = false)
}
