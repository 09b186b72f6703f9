package com.cyvara.vpn.core.transport

/** What to do on a transport stall. */
enum class StallAction { TOLERATE, RESTART, FALLBACK }
