package com.cyvara.vpn.core.update

interface UpdateTransport {
    // raw GET returning the status + body (+ etag / retry-after headers)
    fun get(url: String, etag: String?): UpdateFetch
}
