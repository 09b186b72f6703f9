/*
 * Connects the UI to SessionRepository. It republishes the session snapshot and exposes busy,
 * message, refreshing, probing and latency flows for screens to observe. Most actions run through
 * the private launch helper. That helper drops a call while another is running, holds busy during
 * the work, turns failures into a message unless an upgrade is required, and clears busy
 * afterwards. refreshOnOpen, switchNode and probeNodes launch directly and handle their own
 * errors. The UI reads message and calls consumeMessage to clear it.
 */
package com.cyvara.vpn.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.mode.ProductMode
import com.cyvara.vpn.core.model.JavaTcpConnectProbe
import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.model.NodeLatencyCache
import com.cyvara.vpn.core.model.NodeLatencyProber
import com.cyvara.vpn.core.model.TcpConnectProbe
import com.cyvara.vpn.core.session.SessionRepository
import com.cyvara.vpn.core.session.SessionSnapshot
import com.cyvara.vpn.core.transport.TransportMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The default importArmor does nothing, so importBootstrapArmor then only posts its confirmation
 * message.
 */
class VpnViewModel(
    private val session: SessionRepository,
    private val latencyProbe: TcpConnectProbe = JavaTcpConnectProbe(),
    private val importArmor: (String) -> Unit = {},
) : ViewModel() {

    // Eager sharing seeded with the current value means snapshot.value is valid before any
    // collector subscribes. The sharing lasts until viewModelScope is cancelled.
    val snapshot: StateFlow<SessionSnapshot> = session.snapshot
        .stateIn(viewModelScope, SharingStarted.Eagerly, session.snapshot.value)

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    // Holds a single pending text: a newer write replaces one not yet consumed, and null means
    // nothing to show.
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun consumeMessage() {
        _message.value = null
    }

    // The steps run in order inside one block, so if login throws, entitlements are not refreshed
    // and the error becomes the message.
    fun login(email: String, password: String) = launch {
        session.login(email, password)
        session.refreshEntitlements()
    }

    fun register(email: String, password: String) = launch {
        session.register(email, password)
        session.refreshEntitlements()
    }

    fun logout() = launch { session.logout() }

    fun refreshHome() = launch {
        session.refreshAll()
        session.refreshEntitlements()
    }

    fun notify(message: String) {
        _message.value = message
    }

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /** Pull-to-refresh; the refreshing flag is cleared however the refresh ends. */
    fun pullToRefresh() {
        // The inner launch is the member helper, which returns without running anything while
        // busy. Skipping here prevents refreshing from being set true and never cleared; any
        // refresh error still reaches message through the helper.
        if (_busy.value) return
        _refreshing.value = true
        launch {
            try {
                session.refreshAll()
                session.refreshEntitlements()
            } finally {
                _refreshing.value = false
            }
        }
    }

    /** Best-effort refresh on open; only a failed catalog refresh is reported. */
    fun refreshOnOpen() {
        if (!session.isSignedIn()) return
        viewModelScope.launch {
            // Each runCatching swallows its own failure, so the later steps still run.
            runCatching { session.refreshMe() }
            runCatching { session.refreshEntitlements() }
            runCatching { session.refreshReferral() }
            try {
                session.refreshCatalogOnStart()
            } catch (t: Throwable) {
                // kotlinx's CancellationException aliases this class, so coroutine cancellation is
                // rethrown rather than reported.
                if (t is CancellationException) throw t
                if (t is ApiException && t.isUpgradeRequired()) {
                    return@launch
                }
                // A failure is reported only when there is no node list or it is not verified. A
                // verified list already loaded hides the error.
                val cur = session.snapshot.value.nodes
                if (cur == null || !cur.verified) {
                    _message.value = t.message ?: "节点列表刷新失败"
                }
            }
        }
    }

    fun setProductMode(mode: ProductMode) = launch { session.setProductMode(mode) }

    fun setTransportMode(mode: TransportMode) = launch { session.setTransportMode(mode) }

    fun refreshNodes() = launch { session.refreshNodes() }

    fun selectNode(id: String) = launch { session.selectNode(id) }

    // Bypasses the helper, so it neither waits on nor sets busy.
    fun switchNode(id: String) {
        viewModelScope.launch {
            try {
                session.switchNode(id)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                if (t is ApiException && t.isUpgradeRequired()) {
                    return@launch
                }
                val snap = session.snapshot.value
                // Skips the message when the snapshot already carries a lastError, so the same
                // failure is not shown twice.
                if (snap.lastError.isNullOrBlank()) {
                    _message.value = t.message ?: "切换失败"
                }
            }
        }
    }

    private val latencyCache = NodeLatencyCache()
    // Maps node id to a millisecond latency or null.
    private val _latency = MutableStateFlow<Map<String, Long?>>(emptyMap())
    val latency: StateFlow<Map<String, Long?>> = _latency.asStateFlow()

    private val _probing = MutableStateFlow(false)
    val probing: StateFlow<Boolean> = _probing.asStateFlow()

    /** Probes node latency; each result is added to latencyCache and published. */
    fun probeNodes(nodes: List<Node>) {
        // Guards only against overlapping probe runs and is independent of busy.
        if (_probing.value) return
        _probing.value = true
        viewModelScope.launch {
            try {
                NodeLatencyProber.probe(nodes, latencyProbe) { id, ms ->
                    latencyCache.put(id, ms)
                    // Republishing the cache after each result lets the UI update as nodes answer,
                    // not only after all finish.
                    _latency.value = latencyCache.snapshot()
                }
            } finally {
                // Cleared even on failure or cancellation so later probes are not locked out;
                // probe errors are not caught here.
                _probing.value = false
            }
        }
    }

    fun connect() = launch { session.connect() }

    fun disconnect() = launch { session.disconnect() }

    fun reportError(message: String) {
        _message.value = message
    }

    fun importBootstrapArmor(text: String) = launch {
        importArmor(text)
        // Set only if importArmor returns normally; a thrown error becomes the message instead.
        _message.value = "已导入签名服务目录"
    }

    /** Saves the base URL and, when given, the billing URL and nodes HMAC secret. */
    fun saveSettings(base: String, billing: String?, hmac: String?) = launch {
        session.updateBaseUrl(base)
        if (billing != null) session.updateBillingUrl(billing)
        if (hmac != null) session.updateNodesHmacSecret(hmac)
    }

    fun updateBaseUrl(url: String) = launch { session.updateBaseUrl(url) }

    fun updateBillingUrl(url: String) = launch { session.updateBillingUrl(url) }

    fun updateNodesHmacSecret(secret: String) = launch { session.updateNodesHmacSecret(secret) }

    // When busy, the action is dropped without any message. A failure with no text shows the
    // exception's class name, e.g. "IllegalStateException".
    private fun launch(showError: Boolean = true, block: suspend () -> Unit) {
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                block()
            } catch (t: Throwable) {
                if (showError && !(t is ApiException && t.isUpgradeRequired())) {
                    _message.value = t.message ?: t.javaClass.simpleName
                }
            } finally {
                // Runs on success, failure and cancellation alike, so busy never stays stuck.
                _busy.value = false
            }
        }
    }

    // Ignores modelClass and always builds a VpnViewModel from the stored dependencies, cast to
    // the requested type.
    class Factory(
        private val session: SessionRepository,
        private val latencyProbe: TcpConnectProbe = JavaTcpConnectProbe(),
        private val importArmor: (String) -> Unit = {},
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            VpnViewModel(session, latencyProbe, importArmor) as T
    }
}
