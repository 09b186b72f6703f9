/*
 * Outcomes a node-list verification can report; only VERIFIED means ok.
 */
package com.cyvara.vpn.core.crypto

enum class NodeListVerifyStatus {
    VERIFIED,
    MISSING_SECRET,
    MISSING_SIGNATURE,
    INVALID_SIGNATURE,
    MALFORMED,
}
