package com.cyvara.vpn.core.api

import java.io.IOException

/** A token refresh was rate limited. */
internal class RefreshRateLimitedIOException : IOException("刷新过于频繁，请稍后再试")
