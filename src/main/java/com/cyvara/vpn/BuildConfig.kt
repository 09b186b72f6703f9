package com.cyvara.vpn

/** The build's flags and version, as the Android build would generate them. */
object BuildConfig {
    const val SHOW_REFERRALS = true
    const val VERSION_NAME = "0.1.5"
    const val VERSION_CODE = 10
}
