/*
 * A singleton function object that returns null on every call.
 */
package com.cyvara.vpn.core.session

internal object NullSupplier : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
