/*
 * Plain Exception subclass that carries only a message string.
 */
package com.cyvara.vpn.core.policy

class PolicySignatureException(message: String) : Exception(message)
