package com.cyvara.vpn.core.update

import com.cyvara.vpn.core.api.RateLimit
import com.cyvara.vpn.core.crypto.DiscoveryConfig
import com.cyvara.vpn.core.store.KeyValueStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The shared update state machine.
 *
 * Ordering:
 * 1. load the cached manifest and decide;
 * 2. fetch the channel-scoped document, but advance the document-version floor
 * only after [UpdateManifests.verify] succeeds;
 * 3. PUBLISH the decision only after the signed document-version floor and the
 * cached body have been persisted.
 *
 * The document-version floor is kept per channel.
 */
class UpdateCenter(
    private val store: KeyValueStore,
    private val discovery: DiscoveryConfig,
    private val track: UpdateTrack,
    private val currentVersion: String,
    private val abis: List<String>,
    private val apiBases: () -> List<String>,
    private val fileBases: () -> List<String> = { emptyList() },
    private val transport: UpdateTransport,
    private val allowCleartext: Boolean,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val pointer: () -> UpdatePointer? = { null },
    private val delay: (Long) -> Unit = { Thread.sleep(it) },
    /** The running build code. */
    private val currentBuild: Long = 0,
) {
    private val lock = Any()
    // Built during construction, before any other thread can see the object, so the lock is not
    // taken here.
    private val _state = MutableStateFlow(restoreLocked())
    val state: StateFlow<UpdateSnapshot> = _state.asStateFlow()

    private var blockedUntilSeconds = 0L
    private var checkInFlight = false

    fun blocksConnect(): Boolean = _state.value.blocksConnect

    fun channel(): String = synchronized(lock) {
        // Any stored value other than "beta", including none, reads as "stable".
        store.get("update-channel")?.takeIf { it == "beta" } ?: "stable"
    }

    fun setChannel(channel: String) {
        // Unknown channel names are ignored, leaving the stored channel unchanged.
        if (channel != "stable" && channel != "beta") return
        synchronized(lock) {
            store.put("update-channel", channel)
            // Re-decide against the other channel, from ITS cached document, so
            // the screen changes without waiting for the network.
            val pendingInstall = _state.value.pendingInstall
            // Runs after the put above, so channelLocked() already reads the new channel. The
            // dismissed flag is not carried over.
            val restored = restoreLocked()
            _state.value = restored.copy(
                // Only the pending install carries over the switch.
                pendingInstall = pendingInstall,
            )
        }
    }

    fun intervalSeconds(): Long = synchronized(lock) {
        // A missing, non-numeric or non-positive value falls back to 21,600 s (6 hours).
        store.get("update-interval-seconds")?.toLongOrNull()?.takeIf { it > 0 } ?: UpdateSchedule.DEFAULT_INTERVAL_SECONDS
    }

    /** The persistent install id, created on first use. */
    fun installId(): String = synchronized(lock) { installIdLocked() }

    /**
     * RECOMMENDED: dismiss for THIS process only and stop prompting. Not
     * persisted.
     */
    fun later() {
        synchronized(lock) {
            val target = _state.value.targetVersion ?: return
            // A required update cannot be dismissed at all.
            if (_state.value.requirement == UpdateRequirement.FORCED) return
            _state.value = _state.value.copy(dismissed = true, pendingInstall = false)
            // Keyed by version and build, so a new build of the same version prompts again.
            // check() and accept() re-apply this to every new decision.
            dismissedInProcess = UpdateManifests.offerKey(target, _state.value.targetBuild)
        }
    }

    private var dismissedInProcess: String? = null

    /**
     * RECOMMENDED: "skip this version", PER CHANNEL and persistent. Stored as
     * the concrete offer key. OPTIONAL only.
     */
    fun skip() {
        synchronized(lock) {
            val target = _state.value.targetVersion ?: return
            // Only OPTIONAL offers can be skipped; RECOMMENDED and FORCED ones keep prompting.
            if (_state.value.requirement != UpdateRequirement.OPTIONAL) return
            store.put(
                UpdateStoreKeys.skip(track.wire, channelLocked()),
                UpdateManifests.offerKey(target, _state.value.targetBuild),
            )
            _state.value = _state.value.copy(
                requirement = UpdateRequirement.UP_TO_DATE,
                dismissed = true,
                pendingInstall = false,
            )
        }
    }

    /**
     * Ask to hand the verified package to the system installer.
     *
     * While connected this call only RECORDS THE INTENT; the platform layer
     * picks it up through [consumePendingInstall].
     */
    fun requestInstall(connected: Boolean) {
        synchronized(lock) {
            if (_state.value.requirement == UpdateRequirement.UP_TO_DATE) return
            if (!track.selfUpdate) return
            // Only records the intent while connected; when not connected no state changes.
            if (connected) {
                _state.value = _state.value.copy(dismissed = true, pendingInstall = true)
            }
        }
    }

    /**
     * Does the app still owe the user an install hand-off? Clears the intent so
     * it fires exactly once.
     */
    fun consumePendingInstall(): Boolean {
        synchronized(lock) {
            if (!_state.value.pendingInstall) return false
            // Clears dismissed too, so the offer can prompt again after the hand-off.
            _state.value = _state.value.copy(pendingInstall = false, dismissed = false)
            return true
        }
    }

    /**
     * The server requires a newer client. The hold is persisted for this
     * version and build, and the update becomes mandatory.
     */
    fun requireServerUpgrade() {
        synchronized(lock) {
            // Keyed by channel, current version and build, so running a different build or
            // switching channel no longer matches this hold.
            store.put(UpdateStoreKeys.serverHold(track.wire, channelLocked(), currentVersion, currentBuild), "1")
            _state.value = applyHold(_state.value)
        }
    }

    /**
     * Run one check. No-op while another is in flight or while inside a rate
     * limit window.
     */
    fun check() {
        val request: CheckRequest
        synchronized(lock) {
            if (checkInFlight) return
            // Honour a live cooldown.
            if (nowSeconds() < blockedUntilSeconds) return
            val wantsInstall = _state.value.pendingInstall
            val targetVersion = _state.value.targetVersion
            val targetBuild = _state.value.targetBuild
            // Re-decides from the store first, so a cached document, skip or hold written since
            // the last check shows even if the network fails.
            val fresh = restoreLocked()
            // Only carry a deferred install over if the offer it was deferred
            // for is STILL the decision.
            val stillTheOffer = wantsInstall &&
                fresh.targetVersion == targetVersion &&
                fresh.targetBuild == targetBuild
            _state.value = fresh.copy(
                dismissed = fresh.dismissed ||
                    (fresh.targetVersion != null &&
                    UpdateManifests.offerKey(fresh.targetVersion, fresh.targetBuild) == dismissedInProcess),
                pendingInstall = stillTheOffer,
            )

            // Without metadata keys there is nothing to check against.
            if (discovery.metadataKeys.isEmpty()) return

            checkInFlight = true
            val channel = channelLocked()
            // Captured under the lock so the walk uses one consistent channel, floor and etag even
            // if the state changes meanwhile.
            request = CheckRequest(
                channel = channel,
                floor = floor(channel),
                etag = store.get(UpdateStoreKeys.etag(track.wire, channel)),
                hidden = installIdLocked(),
            )
        }

        // The walk is network work and runs outside the lock; only state
        // mutation is serialised.
        val result: Result<UpdateFetchOutcome> = runCatching {
            UpdateSourceWalk.fetch(
                apiBases = apiBases(),
                fileBases = fileBases(),
                platform = track.wire,
                channel = request.channel,
                current = currentVersion,
                floor = request.floor,
                etag = request.etag,
                pointer = pointer(),
                transport = transport,
                allowCleartext = allowCleartext,
                hidden = request.hidden,
                build = currentBuild,
                delay = delay,
            )
        }

        synchronized(lock) {
            try {
                // A thrown walk is treated exactly like a failed one: the restored decision
                // stands.
                when (val outcome = result.getOrDefault(UpdateFetchOutcome.Failed)) {
                    // Nothing new: keep the restored decision.
                    UpdateFetchOutcome.Unchanged,
                    UpdateFetchOutcome.NoRelease,
                    UpdateFetchOutcome.Failed -> Unit

                    is UpdateFetchOutcome.Throttled -> {
                        val ms = RateLimit.cooldownMs(outcome.retryAfterHeader, outcome.rateLimitReset)
                        // Rounds the cooldown down to whole seconds but never below one, so a
                        // throttle always blocks at least the next second: 2500 ms gives 2 s, 400
                        // ms gives 1 s.
                        blockedUntilSeconds = nowSeconds() + (ms / 1000).coerceAtLeast(1)
                    }

                    is UpdateFetchOutcome.Ready -> accept(outcome.envelope, outcome.etag, request.channel)
                }
            } finally {
                // Cleared in finally so a throwing accept cannot leave checks blocked forever. The
                // early returns above happen before the flag is set, so they need no reset.
                checkInFlight = false
            }
        }
    }

    private fun accept(envelope: String, etag: String?, channel: String) {
        val manifest = runCatching {
            // Verified against the floor stored for the request's channel, which may differ from
            // the channel selected by now; everything below is persisted under that same channel.
            UpdateManifests.verify(envelope, discovery, track.wire, channel, floor(channel), nowSeconds())
        }.getOrNull() ?: return // an unverifiable document is as good as no feed

        // Persist the floor and the body BEFORE publishing.
        store.put(UpdateStoreKeys.floor(track.wire, channel), manifest.documentVersion.toString())
        store.put(UpdateStoreKeys.body(track.wire, channel), envelope)
        // An empty signed minimum clears the stored one.
        if (manifest.minSupported.isEmpty()) {
            store.put(UpdateStoreKeys.minSupported(track.wire, channel), null)
        } else {
            store.put(UpdateStoreKeys.minSupported(track.wire, channel), manifest.minSupported)
        }
        // A signed BUILD floor, stored alongside the version one.
        store.put(UpdateStoreKeys.minSupportedBuild(track.wire, channel), manifest.minSupportedBuild.toString())
        // Stored as given; intervalSeconds() rejects non-positive values when reading it back.
        store.put("update-interval-seconds", manifest.checkIntervalSeconds.toString())
        // Keyed by the CHANNEL the request used.
        etag?.let { store.put(UpdateStoreKeys.etag(track.wire, channel), it) }

        // A channel switched meanwhile owns the state now; this channel's decision is not published.
        if (channel != channelLocked()) return
        val skippedOffer = store.get(UpdateStoreKeys.skip(track.wire, channel))
        val decided = UpdateManifests.decide(
            client = currentVersion,
            manifest = manifest,
            serverMinSupported = manifest.minSupported,
            deviceHash = installIdLocked(),
            skippedVersion = skippedOffer,
            track = track,
            deviceAbis = abis,
            channel = channel,
            currentBuild = currentBuild,
        )
        // The persisted server hold overrides a freshly verified document, so a newer feed cannot
        // lift a FORCED state for this build.
        _state.value = applyHold(
            if (decided.targetVersion != null &&
                UpdateManifests.offerKey(decided.targetVersion, decided.targetBuild) == dismissedInProcess) {
                decided.copy(dismissed = true)
            } else {
                decided
            },
        )
    }

    /**
     * The last decided state, restored WITHOUT any network call. Safe to show
     * before asking anyone.
     */
    fun restore(): UpdateSnapshot = synchronized(lock) { restoreLocked() }

    private fun restoreLocked(): UpdateSnapshot {
        val channel = channelLocked()
        val minSupported = store.get(UpdateStoreKeys.minSupported(track.wire, channel)) ?: ""
        val cached = store.get(UpdateStoreKeys.body(track.wire, channel))
            // Re-verify the cache too: a tampered cache must not impose a
            // requirement.
            ?.let {
                runCatching {
                    // Verified with the same stored floor the body was accepted under, and with
                    // trusted = false.
                    UpdateManifests.verify(it, discovery, track.wire, channel, floor(channel), nowSeconds(), trusted = false)
                }.getOrNull()
            }
        val skippedOffer = store.get(UpdateStoreKeys.skip(track.wire, channel))
        val minSupportedBuild =
            store.get(UpdateStoreKeys.minSupportedBuild(track.wire, channel))?.toLongOrNull() ?: 0L
        return applyHold(
            UpdateManifests.decide(
            client = currentVersion,
            manifest = cached,
            serverMinSupported = minSupported,
            deviceHash = installIdLocked(),
            skippedVersion = skippedOffer,
            track = track,
            deviceAbis = abis,
            channel = channel,
            currentBuild = currentBuild,
            minSupportedBuild = minSupportedBuild,
            )
        )
    }

    private fun applyHold(snapshot: UpdateSnapshot): UpdateSnapshot {
        val held = store.get(UpdateStoreKeys.serverHold(track.wire, channelLocked(), currentVersion, currentBuild)) == "1"
        // An already FORCED snapshot keeps its own notes and dismissed flag.
        if (!held || snapshot.requirement == UpdateRequirement.FORCED) return snapshot
        // Fallback notes apply only where the snapshot has none, and a forced state is never left
        // dismissed.
        return snapshot.copy(
            requirement = UpdateRequirement.FORCED,
            notesZh = snapshot.notesZh.ifBlank {
                "\u5f53\u524d\u7248\u672c\u5df2\u505c\u6b62\u652f\u6301\uff0c\u8bf7\u66f4\u65b0\u3002"
            },
            notesEn = snapshot.notesEn.ifBlank { "This version is no longer supported. Please update." },
            dismissed = false,
        )
    }

    private fun channelLocked(): String =
        store.get("update-channel")?.takeIf { it == "beta" } ?: "stable"

    private fun floor(channel: String): Long =
        store.get(UpdateStoreKeys.floor(track.wire, channel))?.toLongOrNull() ?: 0

    private fun installIdLocked(): String {
        val stored = store.get("update-install-id")
        val id = UpdateInstallId.getOrCreate(stored)
        // Writes only when the id changed, so it is created once and then reused.
        if (stored != id) store.put("update-install-id", id)
        return id
    }

    private data class CheckRequest(
        val channel: String,
        val floor: Long,
        val etag: String?,
        val hidden: String,
    )
}
