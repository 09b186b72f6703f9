package com.cyvara.vpn.core.update

// the Play track never self-updates; the APK track does.
enum class UpdateTrack(val wire: String, val selfUpdate: Boolean) {
    ANDROID_PLAY("android-play", selfUpdate = false),
    ANDROID_APK("android-apk", selfUpdate = true);

    companion object {
        fun fromWire(wire: String): UpdateTrack? = entries.find { it.wire == wire }
    }
}
