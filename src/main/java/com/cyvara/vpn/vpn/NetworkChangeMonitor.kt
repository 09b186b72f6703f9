/*
 * Watches networks that have internet and are not VPNs, and reports connectivity up or down to the
 * session. The live networks are kept in a set: every onAvailable reports true, while onLost
 * reports false only once the set is empty. For example, with Wi-Fi and cellular both up, losing
 * Wi-Fi reports nothing and losing cellular then reports false. start registers the callback, and
 * stop unregisters it and empties the set.
 */
package com.cyvara.vpn.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.cyvara.vpn.core.session.SessionRepository
import java.util.concurrent.ConcurrentHashMap

/**
 * 网络连通性监听：onAvailable / onLost 经 [SessionRepository.notifyNetworkChanged] 通知会话层。
 */
class NetworkChangeMonitor(context: Context, private val session: SessionRepository) {

    private val app = context.applicationContext
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** The matching networks now up; onLost reports false only when none remains. */
    private val networks = ConcurrentHashMap.newKeySet<Network>()

    /**
     * onAvailable may fire once per network.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.i(TAG, "network available")
            // The network is added before the report, so a later onLost for another network sees
            // it.
            networks.add(network)
            session.notifyNetworkChanged(true)
        }

        override fun onLost(network: Network) {
            Log.i(TAG, "network lost")
            networks.remove(network)
            if (networks.isEmpty()) session.notifyNetworkChanged(false)
        }
    }

    fun start() {
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // A failed registration is only logged, and no changes are reported afterwards.
        runCatching { cm.registerNetworkCallback(req, callback) }
            .onFailure { Log.w(TAG, "registerNetworkCallback failed", it) }
    }

    fun stop() {
        runCatching { cm.unregisterNetworkCallback(callback) }
        // Emptied so that a later start does not count networks from the previous registration.
        networks.clear()
    }

    companion object {
        private const val TAG = "VpnNet"
    }
}
