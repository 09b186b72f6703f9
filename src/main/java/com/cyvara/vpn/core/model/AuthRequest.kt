/*
 * Serializable email and password pair; the encoded keys are the property names unchanged.
 */
package com.cyvara.vpn.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(
    val email: String,
    val password: String,
)
