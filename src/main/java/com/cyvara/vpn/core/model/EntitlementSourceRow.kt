/*
 * Holds one display row: a source label and its already formatted detail text.
 */
package com.cyvara.vpn.core.model

data class EntitlementSourceRow(
    val label: String,
    val detail: String,
)
