package com.cyvara.vpn.core.api

/**
 * Tag marking the token refresh request, so the proactive refresh
 * interceptor lets it through.
 */
internal object RefreshCallMarker
