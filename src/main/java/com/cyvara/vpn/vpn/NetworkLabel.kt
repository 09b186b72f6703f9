/*
 * Builds a short label for the active network from its transport type. Wi-Fi yields "wifi:" plus
 * the SSID, or plain "wifi" when no SSID can be read. Cellular yields "cell:" plus the operator
 * name, or plain "cell". A missing manager, no active network or any other transport yields
 * "unknown".
 */
package com.cyvara.vpn.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager

/**
 * 当前网络简标：Wi-Fi 名称或运营商名，用于日志/状态标签。
 */
object NetworkLabel {

    fun current(context: Context): String {
        val app = context.applicationContext
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return "unknown"
        val net = cm.activeNetwork ?: return "unknown"
        val caps = cm.getNetworkCapabilities(net) ?: return "unknown"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                wifiSsid(app)?.let { "wifi:$it" } ?: "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                // A blank or missing operator name leaves carrier null, so the label is just
                // "cell".
                val carrier = app.getSystemService(TelephonyManager::class.java)
                    ?.networkOperatorName?.trim()?.takeIf { it.isNotEmpty() }
                if (carrier != null) "cell:$carrier" else "cell"
            }
            else -> "unknown"
        }
    }

    /**
     * 读取 Wi-Fi SSID；Android 10+ 直接返回 null。取到非空且非占位的 SSID 才用，否则返回 null。
     */
    private fun wifiSsid(app: Context): String? {
        // On Q and above no SSID is read, so a Wi-Fi label is always plain "wifi".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return null
        @Suppress("DEPRECATION")
        val raw = app.getSystemService(WifiManager::class.java)?.connectionInfo?.ssid
            ?.trim()?.trim('"')?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
        return raw
    }
}
