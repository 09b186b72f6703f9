/*
 * Exception for a failed session release, optionally carrying the underlying cause.
 */
package com.cyvara.vpn.core.session

class SessionReleaseException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
