package com.cyvara.vpn.core.api

import java.io.IOException

/**
 * The refresh token was rejected; the user has to log in again.
 */
class SessionInvalidIOException(
    val errorCode: String = "invalid_refresh_token",
) : IOException("登录已失效，请重新登录")
