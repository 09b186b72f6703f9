/*
 * Signals an unusable account and puts the given status in its message.
 */
package com.cyvara.vpn.core.session

class AccountBlockedException(status: String) : Exception("账号不可用（$status）")
