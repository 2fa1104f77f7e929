/*
 * Multiplexes many posted jobs behind one Runnable type: the integer kind picks a branch in run(),
 * and that branch casts target to the type it expects. The largest branches are watchdog loops for
 * live and on-demand playback sessions. Each loop re-posts itself every 350 ms on the session
 * handler and, on each tick, compares the player's current position, buffer and frame state with
 * timestamps and samples saved on the session by earlier ticks. From that comparison a tick logs,
 * tries soft or surface recovery, reconnects, rebuilds the source, or fails playback. The
 * remaining kinds are one-shot steps for UI widgets, list animations, fragments, RPC timeouts and
 * channel or stream housekeeping.
 */
package app.playback

import actions.ActionRef

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.MediaItem.ClippingConfiguration
import androidx.media3.common.MediaItem.LiveConfiguration
import androidx.media3.common.MediaItem.RequestMetadata
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.upstream.Loader
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import app.audio.DeviceCapabilities
import app.audio.LiveSession
import app.audio.Snapshot
import app.audio.SurfaceProbeListener
import app.audio.SurfaceRole
import app.audio.VodSession

import autoscroll.ListAutoScroller

import callbacks.PendingHolder

import channel.DeferredAction
import channel.DelegatingTask
import channel.IdleTimerTask
import channel.ListenerTask
import channel.ManagedChannel
import channel.Rescheduler
import channel.StreamController
import channel.StreamTask
import channel.Subchannel
import channel.SubchannelRef
import channel.SubchannelShutdownTask
import channel.SubchannelStatusTask

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.internal.ClientConnection
import com.google.android.gms.common.api.internal.SignInCoordinator
import com.google.android.gms.common.internal.ApiClient
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.collect.ImmutableList

import dropdown.DropDownList

import fragment.DialogController
import fragment.FragmentNode

import gmsclient.SignOutTask

import io.grpc.ClientCall
import io.grpc.Status

import java.io.IOException
import java.util.Collections
import java.util.Locale
import java.util.Objects

import media.ClippingSpec
import media.LiveSpec
import media.LocalEntry
import media.MediaEntry

import recycler.ChangeInfo
import recycler.DefaultListAnimator
import recycler.MoveInfo
import recycler.PendingAnimationRunner
import recycler.RemoveAnimationListener
import recycler.ScrollbarController

import refs.ChannelHandle

import stream.RemoteStream
import stream.StreamState

import viewsupport.ViewHelper

// One Runnable type shared by many posted tasks; `kind` selects the task run on `target`.
class DispatchRunnable : Runnable {
    /**
     * Branch selector for run(). Kinds 0 to 28 have their own branch, and every other value falls
     * through to the stream-drain branch at the end.
     */
    @JvmField
    val kind: Int

    /**
     * Object the chosen branch works on. Each branch casts it to one fixed type, so a kind paired
     * with the wrong target type fails with ClassCastException when the task runs.
     */
    @JvmField
    val target: Any?

    constructor(target: Any?, kind: Int) {
        // General constructor. The caller must pair kind with a target of the type that branch
        // casts to.
        this.kind = kind
        this.target = target
    }

    // Live-session watchdog tick; it reschedules itself every 350 ms.
    private fun tickLiveSession() {
        // A session with no source URL and player state 1 is still waiting for its source. The
        // tick only re-posts itself, so no watchdog timer starts counting before a source exists.
        val session = target as LiveSession
        if (session.currentUrl == null && session.player.getPlaybackState() == Player.STATE_IDLE) {
            session.mainHandler.postDelayed(this, 350L)
            return
        }
        // A single reading serves the grace and quality-log checks. Later watchdogs take their own
        // fresh elapsedRealtime readings.
        val now = SystemClock.elapsedRealtime()
        // The grace object is guarded by its own monitor. A grace period is in force while firstPermanentStatusAt is
        // non-null, and healthySince holds the time the current run of healthy playback began.
        val grace = session.sourceState
        // Healthy means a first frame has been rendered, the player reports playing, and the
        // playback state is 3, which the log texts below call READY.
        val active = session.hasRenderedFrame && session.player.isPlaying() &&
            session.player.getPlaybackState() == Player.STATE_READY
        synchronized(grace) {
            if (grace.firstPermanentStatusAt != null) {
                // Any unhealthy tick clears healthySince, so the 180 s must be continuous. For example, if
                // playback is healthy from 0 to 170 s and stalls at 171 s, counting starts over on
                // the next healthy tick.
                if (!active) {
                    grace.healthySince = null
                } else {
                    // The first healthy tick stores now as the start, and later healthy ticks
                    // reuse that stored value.
                    val startedAt = grace.healthySince ?: now.also { grace.healthySince = it }
                    // After 180000 ms of unbroken healthy playback, the grace period ends by
                    // clearing both firstPermanentStatusAt and healthySince.
                    if (now - startedAt >= 180000L) {
                        synchronized(grace) {
                            grace.firstPermanentStatusAt = null
                            grace.healthySince = null
                        }
                    }
                }
            }
        }
        // Session maintenance runs on every live tick that gets past the idle wait, before any
        // watchdog decision.
        if (session.needsMaintenance(now)) {
            session.performMaintenance()
        }
        // The quality line is written at most once per 60000 ms. For example, after a log at
        // t=5000, the next one comes on the first tick at or after t=65000.
        if (now - session.lastQualityLogAt >= 60000L) {
            session.lastQualityLogAt = now
            val player = session.player
            // The player's thread check runs before the decoder counters are read.
            player.verifyApplicationThread()
            // Counters are null until a video decoder exists. In that case renderedFrames is
            // logged as -1.
            val counters = player.videoDecoderCounters
            val renderedFrames: Int?
            if (counters != null) {
                synchronized(counters) {}
                renderedFrames = counters.renderedOutputBufferCount
            } else {
                renderedFrames = null
            }
            val lastFrameAt = session.lastRenderedFrameAt
            // Frame age is clamped at zero, and -1 is logged when no rendered frame time has been
            // recorded.
            val frameAge: Long? = if (lastFrameAt != null) Math.max(now - lastFrameAt, 0L) else null
            // Buffer ahead is the buffered position minus the current position, floored at 0. This
            // formula recurs in every watchdog below. For example, buffered 12400 and position
            // 10000 give 2400 ms.
            val bufferAhead = Math.max(session.player.getBufferedPosition() - session.player.getCurrentPosition(), 0L)
            val sourceEpoch = session.sourceEpoch
            val profile = session.profile.name.lowercase(Locale.ROOT)
            val role = session.surfaceRole.name.lowercase(Locale.ROOT)
            session.logInfo(
                "qualityGate sourceEpoch=" + sourceEpoch + " profile=" + profile + " role=" + role +
                    " reconnects=" + session.reconnectCount + " droppedFrames=" + session.droppedVideoFrames +
                    " audioUnderruns=" + session.audioUnderruns + " renderedFrames=" + (renderedFrames ?: -1) +
                    " frameAgeMs=" + (frameAge ?: -1L) + " playing=" + session.player.isPlaying() +
                    " state=" + PlaybackStateNames.describe(session.player.getPlaybackState()) +
                    " surface=" + session.surfaceAttached + " bufferAheadMs=" + bufferAhead
            )
        }
        // On the refill tracker, flag counted marks that the current episode has already been counted, start
        // holds the start of the episode, and times is a deque of counted refill times.
        val refill = session.refillTracker
        val rebuffer = session.rebufferTracker
        val suspended = session.isSuspended()
        // This is the number of long refills within 180 s that makes the session hand off the
        // source. It is 2 by default and drops to 1 for ts sources.
        var refillThreshold = 2
        // The source-rebuffer branch runs only when the player wants to play, is not suspended or
        // seeking, has a surface, has no suppression, and the session reports source rebuffering.
        // On such ticks, every other watchdog in the else branch is skipped.
        if (!suspended && session.player.getPlayWhenReady() && !session.seekInProgress && session.surfaceAttached &&
            session.player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE && session.isSourceRebuffering()
        ) {
            val bufferAhead = Math.max(session.player.getBufferedPosition() - session.player.getCurrentPosition(), 0L)
            val tickAt = SystemClock.elapsedRealtime()
            // Long refills are counted only for fallback sources with the standard role and while
            // extended live checks are on.
            val trackRefills = session.liveSourceFallbackAvailable && DeviceCapabilities.extendedLiveChecks() &&
                session.surfaceRole == SurfaceRole.STANDARD
            if (session.sourceExtension() == "ts") {
                refillThreshold = 1
            }
            if (trackRefills) {
                val refills = refill.times
                val firstRefillAt = refill.start as Long?
                if (firstRefillAt == null) {
                    refill.start = tickAt
                } else if (!refill.counted && tickAt - firstRefillAt >= 15000L) {
                    refill.counted = true
                    // Entries older than 180000 ms are pruned before the new one is added, so the
                    // deque holds only long refills from the last three minutes. For example, with
                    // threshold 2, refills counted at t=10 s and t=100 s trigger the handoff. The
                    // same refills spaced 200 s apart would not.
                    while (!refills.isEmpty() && tickAt - refills.first() > 180000L) {
                        refills.removeFirst()
                    }
                    refills.addLast(tickAt)
                    if (refills.size >= refillThreshold) {
                        session.logInfo("recurring long source refills ext=" + session.sourceExtension() + " - handing off alternate URL")
                        rebuffer.reset()
                        // After failing playback, the tick re-posts itself and returns, skipping
                        // the rebuffer timeout logic. The rebuffer reset above makes any later
                        // episode start clean.
                        session.terminalStop("recurring-source-rebuffer", "SOURCE_DELIVERY_EXHAUSTED")
                        session.mainHandler.postDelayed(this, 350L)
                        return
                    }
                }
            }
            // When refills are not tracked, the episode fields are cleared, so turning tracking on
            // later never inherits a stale start time.
            if (!trackRefills) {
                refill.start = null
                refill.counted = false
            }
            // The rebuffer tracker keeps startedAt, lastGrowthAt, peakBufferedMs and the extended
            // flag across ticks of one rebuffer episode.
            val requiredReserve = session.requiredReserveMs
            val startedAt = rebuffer.startedAt
            val reason: String?
            if (startedAt == null) {
                rebuffer.startedAt = tickAt
                rebuffer.lastGrowthAt = tickAt
                rebuffer.peakBufferedMs = bufferAhead
                reason = null
            } else {
                // Growth counts only when the buffer beats the peak by at least 250 ms, so jitter
                // cannot hold off the stagnation timer. For example, with a peak of 3000, a
                // reading of 3200 is ignored and 3300 becomes the new peak.
                if (bufferAhead >= rebuffer.peakBufferedMs + 250L) {
                    rebuffer.peakBufferedMs = bufferAhead
                    rebuffer.lastGrowthAt = tickAt
                }
                val elapsed = tickAt - startedAt
                // The timeout is extended once, to 40 s, and only when elapsed is in [30000,
                // 40000), the buffer grew within the last 10 s, and buffer ahead is at least three
                // quarters of the required reserve. For example, with a reserve of 8000, an ahead
                // of 6000 gives 24000 >= 24000, which qualifies.
                if (!rebuffer.extended && 30000L <= elapsed && elapsed < 40000L &&
                    tickAt - rebuffer.lastGrowthAt < 10000L && 4 * bufferAhead >= requiredReserve.toLong() * 3
                ) {
                    rebuffer.extended = true
                }
                val timeout = if (rebuffer.extended) 40000L else 30000L
                // Stagnation (20 s without growth) is checked first, so it names the reason when
                // both limits have passed.
                reason = if (tickAt - rebuffer.lastGrowthAt >= 20000L) {
                    "source-rebuffer-stagnant"
                } else if (elapsed >= timeout) {
                    "source-rebuffer-timeout"
                } else {
                    null
                }
            }
            // Every rebuffering tick resets the clock-stall, buffering-wedge and depletion state.
            // Time spent in source rebuffering is therefore never counted by those watchdogs once
            // normal ticks resume.
            session.resetClockStall()
            session.bufferingSince = null
            session.depletedSamples.clear()
            session.depletedTicks = 0
            if (reason != null) {
                session.logInfo(reason + " bufferedAhead=" + bufferAhead + "ms requiredReserve=" + session.requiredReserveMs + "ms - reconnecting source")
                // The tracker is reset before reconnecting, so the next episode is timed from
                // scratch.
                rebuffer.reset()
                session.scheduleReconnect(reason, false)
            }
        } else {
            // Leaving the rebuffer state resets the episode trackers. The counted refill times in
            // the deque are kept and pruned by age on later counts.
            rebuffer.reset()
            refill.start = null
            refill.counted = false
            val window = session.depletionWindow
            val samples = session.depletedSamples
            // The labelled block lets the depletion check stop early through return@depletion
            // while the rest of the tick still runs.
            run depletion@{
                // Depletion ticks count only while the player wants to play, is not seeking, has
                // no suppression, and is in state 3 or 2. Any other tick clears both the counter
                // and the samples.
                if (session.player.getPlayWhenReady() && !session.seekInProgress &&
                    session.player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE &&
                    (session.player.getPlaybackState() == Player.STATE_READY || session.player.getPlaybackState() == Player.STATE_BUFFERING)
                ) {
                    // Samples are collected only after 15 consecutive qualifying ticks, which is
                    // about 5.25 s at 350 ms per tick.
                    if (++session.depletedTicks >= 15) {
                        val bufferAhead = Math.max(session.player.getBufferedPosition() - session.player.getCurrentPosition(), 0L)
                        // Buffer probes are logged only during the first 90000 ms after the source
                        // started and at most every 5000 ms. A lastBufferProbeAt of 0 means no
                        // probe has been logged yet.
                        if (!session.isSuspended() && session.sourceStartedAt > 0L) {
                            val probeAt = SystemClock.elapsedRealtime()
                            if (probeAt - session.sourceStartedAt <= 90000L) {
                                val lastProbe = session.lastBufferProbeAt
                                if (lastProbe == 0L || probeAt - lastProbe >= 5000L) {
                                    session.lastBufferProbeAt = probeAt
                                    val position = Math.max(session.player.getCurrentPosition(), 0L)
                                    val buffered = Math.max(session.player.getBufferedPosition(), 0L)
                                    val state = PlaybackStateNames.describe(session.player.getPlaybackState())
                                    val loading = session.player.isLoading()
                                    session.logInfo(
                                        "bufferProbe aheadMs=" + bufferAhead + " position=" + position +
                                            " buffered=" + buffered + " state=" + state + " isLoading=" + loading
                                    )
                                }
                            }
                        }
                        // The samples deque is a sliding window of at most `window` entries, and
                        // the oldest sample is dropped before a new one is appended.
                        if (samples.size >= window) {
                            samples.removeFirst()
                        }
                        samples.addLast(bufferAhead)
                        // A verdict waits until the window is full, and any sample above 100 ms
                        // cancels it for this tick. For example, with a window of 10, ten readings
                        // all at or below 100 ms trigger the reconnect, while a single reading of
                        // 150 ms delays it until that reading leaves the window.
                        if (samples.size >= window) {
                            if (!samples.isEmpty()) {
                                for (sample in samples) {
                                    if (sample > 100L) {
                                        return@depletion
                                    }
                                }
                            }
                            // A reconnect happens only while attempts remain. Once attempts run
                            // out, the full window is re-checked each tick with no action.
                            if (session.reconnectAttempts < session.maxReconnectAttempts) {
                                // The duration in the log is an estimate of ticks times 350. For
                                // example, 10 ticks log as about 3500 ms.
                                val ticks = samples.size
                                session.logInfo(
                                    "buffer depleted for " + ticks + " consecutive ticks (~" + ticks * 350 +
                                        "ms), ExoPlayer rebuffering stuck \u2014 triggering reconnect"
                                )
                                // The window and counter are cleared before reconnecting, so the
                                // depletion check must fill up again from zero.
                                samples.clear()
                                session.depletedTicks = 0
                                session.scheduleReconnect("buffer-depleted", false)
                            }
                        }
                    }
                } else {
                    samples.clear()
                    session.depletedTicks = 0
                }
            }
            // A buffering wedge is tracked while the state is 2 with playWhenReady and no seek.
            // Suspension or any other state clears the timer.
            if (session.player.getPlaybackState() == Player.STATE_BUFFERING && session.player.getPlayWhenReady() && !session.seekInProgress) {
                if (session.isSuspended()) {
                    session.bufferingSince = null
                } else {
                    val checkAt = SystemClock.elapsedRealtime()
                    val since = session.bufferingSince
                    if (since == null) {
                        session.bufferingSince = checkAt
                    } else {
                        // A wedge waits 15000 ms while no soft recovery has happened and the
                        // session has never recovered. After a recovery, the wait drops to 5000
                        // ms.
                        val limit = if (session.softRecoveryCount <= 0 && !session.recoveredOnce) 15000L else 5000L
                        // Without a surface the timer keeps running, so the check fires on the
                        // first tick after the surface returns, if the wait has passed by then.
                        if (checkAt - since >= limit && session.surfaceAttached) {
                            // A deferred recovery restarts the wedge timer from now instead of
                            // acting.
                            if (session.shouldDeferRecovery("buffering-wedge", "bufferingFor=" + (checkAt - since) + "ms")) {
                                session.bufferingSince = checkAt
                            } else {
                                val bufferAhead = Math.max(session.player.getBufferedPosition() - session.player.getCurrentPosition(), 0L)
                                // Buffering with less than the required reserve counts as ordinary
                                // buffering, and the timer restarts. For example, with a reserve
                                // of 8000, an ahead of 5000 restarts the timer, while 9000 is
                                // treated as a wedge.
                                if (bufferAhead < session.requiredReserveMs) {
                                    session.bufferingSince = checkAt
                                } else if (session.reconnectAttempts >= session.maxReconnectAttempts) {
                                    // With reconnect attempts used up, a wedge with a full reserve
                                    // fails playback instead of reconnecting.
                                    session.terminalStop("buffering-wedge-post-exhaustion", "RECONNECT_EXHAUSTED")
                                } else {
                                    // The timer restarts before recovery is tried, so a soft or
                                    // surface recovery gets a fresh waiting period before the
                                    // wedge can fire again.
                                    session.bufferingSince = checkAt
                                    // Recovery escalates in order. Soft recovery is tried only if
                                    // none has happened yet, then surface recovery, and a
                                    // reconnect happens only when both are unavailable.
                                    if ((session.softRecoveryCount != 0 || !session.trySoftRecovery("buffering-wedge")) &&
                                        !session.trySurfaceRecovery("buffering-wedge")
                                    ) {
                                        val bufferingFor = checkAt - since
                                        val loading = session.player.isLoading()
                                        session.logInfo(
                                            "buffering wedge detected: buffering for " + bufferingFor +
                                                "ms with playWhenReady (bufferedAhead=" + bufferAhead +
                                                "ms, isLoading=" + loading +
                                                ") \u2014 decoder/pipeline hung, triggering reconnect"
                                        )
                                        // The frame-check and depletion state are cleared along
                                        // with the reconnect, so those watchdogs cannot fire on
                                        // stale readings straight after it.
                                        session.lastFrameCheckAt = null
                                        session.depletedSamples.clear()
                                        session.depletedTicks = 0
                                        session.scheduleReconnect("buffering-wedge", false)
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                session.bufferingSince = null
            }
            // State is published once per tick, but only on ticks outside the source-rebuffer
            // branch.
            session.publishState("ticker")
            // The frame watchdog runs only while the player is playing in state 3 and is not a
            // header preview.
            if (session.player.isPlaying() && session.player.getPlaybackState() == Player.STATE_READY && !session.isHeaderPreview()) {
                // While detached, the frame timer keeps moving to now, so missing frames never
                // build up without a surface.
                if (!session.surfaceAttached) {
                    session.lastFrameCheckAt = SystemClock.elapsedRealtime()
                } else if (!session.hasVideoTrack()) {
                    session.lastFrameCheckAt = null
                } else if (!session.hasRenderedFrame) {
                    val checkAt = SystemClock.elapsedRealtime()
                    val since = session.lastFrameCheckAt
                    if (since == null) {
                        session.lastFrameCheckAt = checkAt
                    } else {
                        val missingFor = checkAt - since
                        if (missingFor >= session.frameStallThresholdMs) {
                            val bufferAhead = Math.max(session.player.getBufferedPosition() - session.player.getCurrentPosition(), 0L)
                            session.stallDurationMs = missingFor
                            session.stallBufferedMs = bufferAhead
                            // A first-frame stall tries only surface recovery before reconnecting.
                            // Soft recovery is not part of this path.
                            if (session.reconnectAttempts >= session.maxReconnectAttempts) {
                                session.terminalStop("first-frame-stall-exhausted", "RECONNECT_EXHAUSTED")
                            } else if (!session.trySurfaceRecovery("first-frame-stall")) {
                                session.logInfo(
                                    "first video frame missing for " + missingFor +
                                        "ms while playing (state=READY, bufferedAhead=" + bufferAhead +
                                        "ms) \u2014 surface recovery unavailable, triggering reconnect"
                                )
                                session.lastFrameCheckAt = null
                                session.depletedSamples.clear()
                                session.depletedTicks = 0
                                session.scheduleReconnect("first-frame-stall", false)
                            }
                        }
                    }
                } else if (session.isWarmingUp() && session.frameCounter.renderedCount() < 2) {
                    session.lastFrameCheckAt = SystemClock.elapsedRealtime()
                } else {
                    // A later stall is measured from lastFrameCheckAt. This tick sets it only when
                    // it is null.
                    val since = session.lastFrameCheckAt
                    if (since == null) {
                        session.lastFrameCheckAt = SystemClock.elapsedRealtime()
                    } else {
                        val stalledFor = SystemClock.elapsedRealtime() - since
                        if (stalledFor >= session.frameStallThresholdMs) {
                            val bufferAhead = Math.max(session.player.getBufferedPosition() - session.player.getCurrentPosition(), 0L)
                            // With less than 2000 ms buffered, no action is taken and the timer is
                            // left running. The check fires on the first tick where the buffer is
                            // back above 2000 and frames are still missing. The starved log is
                            // written at most every 5000 ms.
                            if (bufferAhead < 2000L) {
                                val logAt = SystemClock.elapsedRealtime()
                                if (logAt - session.lastStarvedLogAt >= 5000L) {
                                    session.lastStarvedLogAt = logAt
                                    session.logInfo(
                                        "frame stall skipped: buffer starved (bufferedAhead=" + bufferAhead +
                                            "ms < 2000ms, noFramesFor=" + stalledFor +
                                            "ms) \u2014 leaving recovery to rebuffer/buffer-depleted watchdog"
                                    )
                                }
                            } else {
                                session.stallDurationMs = stalledFor
                                session.stallBufferedMs = bufferAhead
                                // A deferred recovery moves the timer back to the last motion
                                // time, or to now when no motion is recorded.
                                if (session.shouldDeferRecovery("frame-stall", "noFramesFor=" + stalledFor + "ms")) {
                                    val motionAt = session.lastMotionAt
                                    session.lastFrameCheckAt = motionAt ?: SystemClock.elapsedRealtime()
                                } else if (session.reconnectAttempts >= session.maxReconnectAttempts) {
                                    session.terminalStop("frame-stall-exhausted", "RECONNECT_EXHAUSTED")
                                } else if (session.isHeaderPreview() && session.frameCounter.renderedCount() >= 2) {
                                    session.logInfo(
                                        "header preview frame stall: no decoded frames for " + stalledFor +
                                            "ms with bufferedAhead=" + bufferAhead + "ms - rebuilding immediately"
                                    )
                                    session.lastFrameCheckAt = null
                                    session.depletedSamples.clear()
                                    session.depletedTicks = 0
                                    session.scheduleReconnect("header-preview-frame-stall", false)
                                } else if (!session.trySoftRecovery("frame-stall") && !session.trySurfaceRecovery("frame-stall")) {
                                    session.logInfo(
                                        "frame stall detected: no decoded frames for " + stalledFor +
                                            "ms while playing (state=READY, bufferedAhead=" + bufferAhead +
                                            "ms) \u2014 decoder/renderer hung, triggering reconnect"
                                    )
                                    session.lastFrameCheckAt = null
                                    session.depletedSamples.clear()
                                    session.depletedTicks = 0
                                    session.scheduleReconnect("frame-stall", false)
                                }
                            }
                        }
                    }
                }
            }
            // The visual probe runs only when enabled and only while playing in state 3 with a
            // video track and a rendered first frame. Every other case resets the probe state.
            if (!session.isVisualProbeEnabled()) {
                session.resetVisualProbe()
            } else if (session.player.isPlaying() && session.player.getPlaybackState() == Player.STATE_READY &&
                session.hasVideoTrack() && session.hasRenderedFrame
            ) {
                val probeAt = SystemClock.elapsedRealtime()
                val lastProbe = session.lastVisualProbeAt
                // The probe runs at most once per 1000 ms, and 0 means it has never run.
                if (lastProbe == 0L || probeAt - lastProbe >= 1000L) {
                    session.lastVisualProbeAt = probeAt
                    val playerView = session.playerView
                    // A TextureView found in the player view takes priority. The PixelCopy path is
                    // used only when no TextureView exists.
                    val textureView = if (playerView != null) LiveSession.findTextureView(playerView) else null
                    if (textureView != null) {
                        var timestamp: Long? = null
                        // The texture timestamp is read only from an available view with a
                        // non-zero size. Non-positive values are ignored, and a thrown exception
                        // is logged and the probe skipped.
                        if (textureView.isAvailable && textureView.width > 0 && textureView.height > 0) {
                            val surfaceTexture = textureView.surfaceTexture
                            if (surfaceTexture != null) {
                                try {
                                    val value = surfaceTexture.timestamp
                                    if (value > 0L) {
                                        timestamp = value
                                    }
                                } catch (e: Throwable) {
                                    session.logInfo("visual timestamp probe skipped: " + e.javaClass.simpleName)
                                }
                            }
                        }
                        if (timestamp != null) {
                            session.onVisualTimestamp(false, "texture timestamp", timestamp, probeAt)
                        }
                    } else {
                        val surfacePlayerView = session.playerView
                        val surfaceView = if (surfacePlayerView != null) LiveSession.findSurfaceView(surfacePlayerView) else null
                        // A PixelCopy starts only on SDK 26 or later, with no copy already
                        // pending, a view with a non-zero size and a valid surface, so at most one
                        // copy is ever in flight.
                        if (surfaceView != null && session.supportsPixelCopy() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            (!session.pixelCopyPending && (surfaceView.width > 0 && surfaceView.height > 0 &&
                                surfaceView.holder.surface.isValid))
                        ) {
                            // The pending flag is set before the request. If the request throws,
                            // the flag is cleared and the bitmap recycled here. Otherwise the
                            // bitmap and the probe epoch captured now go to the listener.
                            session.pixelCopyPending = true
                            val epoch = session.visualProbeEpoch
                            val bitmap = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888)
                            try {
                                val listener = SurfaceProbeListener(session, epoch, bitmap, probeAt)
                                PixelCopy.request(surfaceView, bitmap, listener, session.mainHandler)
                            } catch (e: Throwable) {
                                session.pixelCopyPending = false
                                bitmap.recycle()
                                session.logInfo("surface visual probe skipped: " + e.javaClass.simpleName)
                            }
                        }
                    }
                }
            } else {
                session.resetVisualProbe()
            }
            // A suspended session skips the clock diagnostics and clock-stall check entirely and
            // clears the clock-stall state.
            val paused = session.isSuspended()
            if (paused) {
                session.resetClockStall()
            } else {
                val diagAt = SystemClock.elapsedRealtime()
                // The clock diagnostic line is written at most every 10000 ms.
                if (diagAt - session.lastClockDiagAt >= 10000L) {
                    session.lastClockDiagAt = diagAt
                    val liveDiag: String
                    if (DeviceCapabilities.extendedLiveChecks()) {
                        val duration = session.player.getDuration()
                        // A duration equal to the sentinel compared here, or one that is zero or
                        // negative, is logged as null.
                        val windowDuration: Long? =
                            if (duration == C.TIME_UNSET || duration <= 0L) null else duration
                        val player = session.player
                        val timelineWindow = player.window
                        val timeline = player.getCurrentTimeline()
                        // The live offset is the current Unix time (from the window's epoch
                        // offset), minus the window start, minus the content position. For
                        // example, 1000000 - 990000 - 7000 gives 3000 ms. A sentinel or negative
                        // result logs as null.
                        val liveOffset: Long =
                            if (timeline.isEmpty() ||
                                timeline.getWindow(player.getCurrentMediaItemIndex(), timelineWindow, 0L).windowStartTimeMs ==
                                C.TIME_UNSET
                            ) {
                                C.TIME_UNSET
                            } else {
                                Util.getNowUnixTimeMs(timelineWindow.elapsedRealtimeEpochOffsetMs) -
                                    timelineWindow.windowStartTimeMs - player.getContentPosition()
                            }
                        val currentLiveOffset: Long? =
                            if (liveOffset == C.TIME_UNSET || liveOffset < 0L) null else liveOffset
                        val lastManifestAt = session.lastManifestRefreshMs
                        // Manifest age is null when no manifest load time has been recorded.
                        val manifestAge: Long? = if (lastManifestAt != null) diagAt - lastManifestAt else null
                        val manifestLoads = session.manifestLoadCount
                        liveDiag = "liveWindowDurationMs=" + windowDuration + " currentLiveOffsetMs=" + currentLiveOffset +
                            " manifestLoadCount=" + manifestLoads + " lastSuccessfulManifestAgeMs=" + manifestAge + " "
                    } else {
                        liveDiag = ""
                    }
                    val transferDiag: String
                    if (session.transferDiagEnabled) {
                        val stats = session.transferStats
                        val snapshot: Snapshot?
                        if (stats != null) {
                            val epoch = session.sourceEpoch
                            val bytesTotal = stats.bytesTotal.get()
                            val statsEpoch = stats.epoch
                            // The first sample, or one taken after the source epoch changes, only
                            // sets a new baseline. The snapshot then has no deltas and epochReset
                            // is true.
                            if (statsEpoch == null || statsEpoch != epoch) {
                                stats.epoch = epoch
                                stats.lastSampleAt = diagAt
                                stats.lastBytes = bytesTotal
                                stats.epochStartedAt = diagAt
                                snapshot = Snapshot(bytesTotal, null, null, null, 0L, true)
                            } else {
                                // A last non-zero transfer at or before the epoch start means no
                                // bytes have arrived in this epoch, so the age is null.
                                val lastNonzeroAt = stats.lastNonzeroAt.get()
                                val nonzeroAge: Long? =
                                    if (lastNonzeroAt <= stats.epochStartedAt) null else Math.max(diagAt - lastNonzeroAt, 0L)
                                // Deltas cover the time since the previous diagnostic and are
                                // floored at 0. For example, going from 1000000 bytes at t=10000
                                // to 1250000 bytes at t=20000 gives a delta of 250000 over 10000
                                // ms.
                                snapshot = Snapshot(
                                    bytesTotal, Math.max(bytesTotal - stats.lastBytes, 0L),
                                    Math.max(diagAt - stats.lastSampleAt, 0L), nonzeroAge,
                                    Math.max(diagAt - stats.epochStartedAt, 0L), false
                                )
                                // The baseline advances after each sample, so the next delta
                                // covers only the following interval.
                                stats.lastSampleAt = diagAt
                                stats.lastBytes = bytesTotal
                            }
                        } else {
                            snapshot = null
                        }
                        val bufferAhead = Math.max(session.player.getBufferedPosition() - session.player.getCurrentPosition(), 0L)
                        // A missing snapshot logs every load field as -1, except epochReset, which
                        // logs as null.
                        val epochReset: Boolean? = snapshot?.epochReset
                        val epochStableMs = snapshot?.epochStableMs ?: -1L
                        val bytesTotal = snapshot?.bytesTotal ?: -1L
                        val bytesDelta = snapshot?.bytesDelta ?: -1L
                        val intervalMs = snapshot?.intervalMs ?: -1L
                        val lastNonzeroAgeMs = snapshot?.lastNonzeroAgeMs ?: -1L
                        val loading = session.player.isLoading()
                        val allocator = session.allocator
                        // Allocated bytes are the allocation count times the allocation size, read
                        // under the allocator's lock. The value is -1 when no allocator exists.
                        val allocatedBytes: Int = if (allocator != null) {
                            synchronized(allocator) {
                                allocator.allocatedCount * allocator.individualAllocationLength
                            }
                        } else {
                            -1
                        }
                        val loadStats = session.transferStats
                        val targetBytes = loadStats?.targetBytes ?: -1
                        val backBufferMs = loadStats?.backBufferMs ?: -1
                        transferDiag = "loadTransferScope=player loadEpochReset=" + epochReset +
                            " loadEpochStableMs=" + epochStableMs +
                            " loadPlayerBytesTotal=" + bytesTotal +
                            " loadPlayerBytesDelta=" + bytesDelta +
                            " loadPlayerIntervalMs=" + intervalMs +
                            " loadPlayerLastNonzeroAgeMs=" + lastNonzeroAgeMs +
                            " isLoading=" + loading +
                            " loadBufferedAheadMs=" + bufferAhead +
                            " loadAllocatedBytes=" + allocatedBytes +
                            " loadTargetBytes=" + targetBytes +
                            " loadBackBufferMs=" + backBufferMs + " "
                    } else {
                        transferDiag = ""
                    }
                    val rawPosition = session.player.getCurrentPosition()
                    val lastClockPosition = session.lastClockPosition
                    val progressAt = session.clockProgressAt
                    val progressAge: Long? = if (progressAt != null) diagAt - progressAt else null
                    val playWhenReady = session.player.getPlayWhenReady()
                    val suppression = session.player.getPlaybackSuppressionReason()
                    val state = PlaybackStateNames.describe(session.player.getPlaybackState())
                    val playing = session.player.isPlaying()
                    val buffered = session.player.getBufferedPosition()
                    val surface = session.surfaceAttached
                    val videoTrack = session.hasVideoTrack()
                    val frameCheckAt = session.lastFrameCheckAt
                    val frameAge: Long? = if (frameCheckAt != null) diagAt - frameCheckAt else null
                    val motionAt = session.lastMotionAt
                    val motionAge: Long? = if (motionAt != null) diagAt - motionAt else null
                    val softRecoveries = session.softRecoveryCount
                    val reconnects = session.reconnectAttempts
                    val extension = session.sourceExtension()
                    val sourceFallback = session.liveSourceFallbackAvailable
                    val bufferClass = if (session.uhdSurface) "uhd" else "standard"
                    session.logInfo(
                        "clockStallDiag rawPos=" + rawPosition + " lastClockPos=" + lastClockPosition +
                            " progressAge=" + progressAge + "ms pwr=" + playWhenReady +
                            " suppress=" + suppression + " state=" + state + " isPlaying=" + playing +
                            " buffered=" + buffered + " " + liveDiag +
                            transferDiag + "surface=" + surface + " videoTrack=" + videoTrack +
                            " frameAge=" + frameAge + "ms motionAge=" + motionAge +
                            "ms softRec=" + softRecoveries + " recon=" + reconnects + " ext=" + extension +
                            " sourceFallback=" + sourceFallback + " bufferClass=" + bufferClass
                    )
                }
                // The clock-stall check needs playWhenReady with no suppression. Source
                // rebuffering clears its state instead.
                if (session.player.getPlayWhenReady() && session.player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                    if (session.isSourceRebuffering()) {
                        session.resetClockStall()
                    } else {
                        val checkAt = SystemClock.elapsedRealtime()
                        val rawPosition = session.player.getCurrentPosition()
                        val position = Math.max(rawPosition, 0L)
                        val buffered = Math.max(session.player.getBufferedPosition(), 0L)
                        // Position and buffered values are floored at 0 before the difference is
                        // taken, so a negative raw position cannot inflate buffer ahead.
                        val bufferAhead = Math.max(buffered - position, 0L)
                        val stallLimit = 8000L
                        // With less than 8000 ms buffered, the clock-stall state is reset, leaving
                        // low-buffer stalls to the depletion and wedge watchdogs.
                        if (bufferAhead < (if (paused) 4000L else 8000L)) {
                            session.resetClockStall()
                        } else {
                            val lastPosition = session.lastClockPosition
                            if (lastPosition == null) {
                                session.lastClockPosition = position
                                session.clockProgressAt = checkAt
                            } else if (position > lastPosition + 500L) {
                                session.lastClockPosition = position
                                session.clockProgressAt = checkAt
                            } else if (position + 500L < lastPosition) {
                                session.lastClockPosition = position
                                session.clockProgressAt = checkAt
                            } else {
                                val progressAt = session.clockProgressAt
                                // The stall is measured from the last progress time. A null
                                // progress time counts as now, giving 0.
                                val stalledFor = checkAt - (progressAt ?: checkAt)
                                // The stall fires once the position has stayed within 500 ms of
                                // the baseline for 8000 ms.
                                if (stalledFor >= (if (paused) 12000L else stallLimit)) {
                                    session.clockStallMs = stalledFor
                                    session.clockStallBufferedMs = bufferAhead
                                    // A deferred recovery clears all clock-stall state, so the
                                    // full 8000 ms must pass again.
                                    if (session.shouldDeferRecovery("playback-clock-stall", "stalledFor=" + stalledFor + "ms")) {
                                        session.resetClockStall()
                                    } else if (session.reconnectAttempts >= session.maxReconnectAttempts) {
                                        session.terminalStop("playback-clock-stall-exhausted", "RECONNECT_EXHAUSTED")
                                    } else if (!session.trySoftRecovery("playback-clock-stall")) {
                                        val profile = session.profile.name.lowercase(Locale.ROOT)
                                        val loading = session.player.isLoading()
                                        session.logInfo(
                                            "playback clock stall detected: profile=" + profile +
                                                " position=" + rawPosition +
                                                " normalizedPosition=" + position +
                                                " buffered=" + buffered +
                                                " bufferedAhead=" + bufferAhead +
                                                "ms stalledFor=" + stalledFor +
                                                "ms isLoading=" + loading +
                                                " - triggering reconnect"
                                        )
                                        // The clock, frame and depletion state are all cleared
                                        // along with the reconnect.
                                        session.resetClockStall()
                                        session.lastFrameCheckAt = null
                                        session.depletedSamples.clear()
                                        session.depletedTicks = 0
                                        session.scheduleReconnect("playback-clock-stall", false)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    session.resetClockStall()
                }
            }
        }
        // Every path through a live tick ends by re-posting itself. The early returns above
        // re-post before returning.
        session.mainHandler.postDelayed(this, 350L)
    }

    /**
     * Runs the branch chosen by kind on the cast target.
     */
    override fun run() {
        when (kind) {
            // Reads the holder's value and discards the result.
            0 -> {
                (target as PendingHolder).value
            }
            // Follows the LiveData posting pattern. The pending value is taken and the slot reset
            // to NOT_SET under mDataLock, so a post that arrives after the swap schedules a fresh
            // dispatch instead of merging into this one. setValue runs outside the lock.
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val liveData = target as LiveData<Any?>
                val pending = synchronized(liveData.mDataLock) {
                    val value = liveData.mPendingData
                    liveData.mPendingData = liveData.NOT_SET
                    value
                }
                liveData.setValue(pending)
            }
            2 -> (target as Loader.ReleaseCallback).onLoaderReleased()
            3 -> (target as ClientConnection).handleConnected()
            // Builds a disconnect message from the client's class name and passes it to disconnect on the
            // client.
            4 -> {
                val connection = (target as SignOutTask).clientConnection as ClientConnection
                val name = connection.client.javaClass.name
                val client = connection.client
                val message = name + " disconnecting because it was signed out."
                (client as ApiClient).disconnect(message)
            }
            // Completes through callbacks.onSignInFailed with an outcome built from code 4 and two null fields.
            5 -> {
                val outcome = ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null, null)
                (target as SignInCoordinator).callbacks.onSignInFailed(outcome)
            }
            6 -> {
                val helper = target as ListAutoScroller
                val list = helper.target
                val scroller = helper.scroller
                if (helper.animating) {
                    // A pending reset restarts the scroller's timing from the current animation
                    // time, with stopTime unset and a stop value of 0.5.
                    if (helper.needsReset) {
                        helper.needsReset = false
                        val startTime = AnimationUtils.currentAnimationTimeMillis()
                        scroller.startTime = startTime
                        scroller.stopTime = -1L
                        scroller.deltaTime = startTime
                        scroller.stopValue = 0.5f
                    }
                    // Animation ends once the ramp-down after stopTime has elapsed, or when
                    // shouldAnimate returns false.
                    if (scroller.stopTime > 0L &&
                        AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.rampDownDuration ||
                        !helper.shouldAnimate()
                    ) {
                        helper.animating = false
                    } else {
                        // Sends the list one ACTION_CANCEL event (action 3) at position 0,0, so
                        // its ongoing touch gesture is dropped before programmatic scrolling
                        // starts.
                        if (helper.needsCancel) {
                            helper.needsCancel = false
                            val uptimeMillis = SystemClock.uptimeMillis()
                            val event = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0)
                            list.onTouchEvent(event)
                            event.recycle()
                        }
                        // A deltaTime of 0 means the scroller was never started, so no delta can
                        // be computed.
                        if (scroller.deltaTime == 0L) {
                            throw RuntimeException("Cannot compute scroll delta before calling start()")
                        }
                        val currentTime = AnimationUtils.currentAnimationTimeMillis()
                        val value = scroller.getValueAt(currentTime)
                        val elapsed = currentTime - scroller.deltaTime
                        scroller.deltaTime = currentTime
                        // The delta is elapsed × 4v(1−v) × velocity, which peaks when the ramp
                        // value v is 0.5. For example, 16 ms at v=0.5 with velocity 2 scrolls by
                        // 32, and at v=0.25 by 24.
                        val delta = (elapsed * (value * 4.0f + -4.0f * value * value) * scroller.targetVelocityY).toInt()
                        helper.scrollTarget.scrollListBy(delta)
                        ViewHelper.cachedField
                        // Re-posts on the next animation frame while the animation continues.
                        list.postOnAnimation(this)
                    }
                }
            }
            7 -> {
                // Fails the task with a TIMEOUT IOException. The warning is logged only when this
                // call actually completed the task, meaning no response had already settled it.
                if ((target as TaskCompletionSource<*>).trySetException(IOException("TIMEOUT"))) {
                    Log.w("Rpc", "No response")
                }
            }
            8 -> {
                val stream = target as RemoteStream
                // Closes the stream only if it is still open, so a stream that is already closed
                // is left untouched.
                if (stream.isOpen()) {
                    stream.close(StreamState.Initial, Status.OK)
                }
            }
            9 -> {
                val list = target as DropDownList
                // Clears the stored hover runnable before refreshing the drawable state.
                list.resolveHoverRunnable = null
                list.drawableStateChanged()
            }
            10 -> {
                val searchText = target as SearchView.SearchAutoComplete
                // Shows the keyboard at most once per pending request, then clears the flag.
                if (searchText.mHasPendingShowSoftInputRequest) {
                    (searchText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(searchText, 0)
                    searchText.mHasPendingShowSoftInputRequest = false
                }
            }
            11 -> {
                // Shows the overflow menu only when the menu view exists.
                val menuView = (target as Toolbar).mMenuView
                if (menuView != null) {
                    menuView.showOverflowMenu()
                }
            }
            12 -> tickLiveSession()
            13 -> {
                // The on-demand ticker waits the same way as the live one while it has no URL and
                // state 1.
                val vod = target as VodSession
                if (vod.sourceUrl == null && vod.player.getPlaybackState() == Player.STATE_IDLE) {
                    vod.mainHandler.postDelayed(this, 350L)
                } else {
                    vod.pushState()
                    VodSession.autoResumeIfPaused(vod, "ticker")
                    run hdrRetry@{
                        // The HDR retry happens at most once per session and never after the
                        // software decoder has been forced.
                        if (DeviceCapabilities.hdrRetryEnabled() && !vod.softwareHevcFallbackAttempted && !vod.preferSoftwareHevc) {
                            val startedAt = vod.videoVisibleRealtimeMs
                            if (startedAt != null) {
                                // A retry needs at least 4000 ms since start, active loading in
                                // state 3 while playing, and a position still at 0 despite at
                                // least 15000 ms buffered. For example, at 4.5 s with position 0
                                // and buffered 16000, the retry fires.
                                if (SystemClock.elapsedRealtime() - startedAt >= 4000L && vod.player.getPlayWhenReady() &&
                                    vod.player.isPlaying() && vod.player.getPlaybackState() == Player.STATE_READY && vod.player.isLoading()
                                ) {
                                    // The larger of the content and current positions is used, and
                                    // a negative result is treated as 0.
                                    val position = Math.max(vod.player.getContentPosition(), vod.player.getCurrentPosition())
                                    if ((if (position < 0L) 0L else position) <= 0L && vod.player.getBufferedPosition() >= 15000L) {
                                        val tracks = vod.player.getCurrentTracks()
                                        val format = VodSession.selectedVideoFormat(tracks)
                                        if (format != null && DeviceCapabilities.hdrRetryEnabled()) {
                                            // The selected format qualifies if it carries HDR
                                            // color info, has the Dolby Vision MIME type, or has
                                            // codecs starting with dvhe or dvh1
                                            // (case-insensitive). Any other format leaves the
                                            // retry through return@hdrRetry.
                                            if (!ColorInfo.isTransferHdr(format.colorInfo) &&
                                                format.sampleMimeType != "video/dolby-vision"
                                            ) {
                                                val codecs = format.codecs
                                                val lowerCodecs = codecs?.lowercase(Locale.ROOT) ?: ""
                                                if (!lowerCodecs.startsWith("dvhe") && !lowerCodecs.startsWith("dvh1")) {
                                                    return@hdrRetry
                                                }
                                            }
                                            // Nothing changes without a URL. With one, both flags
                                            // are set before rebuilding, so a second stall can
                                            // never trigger another retry.
                                            val url = vod.sourceUrl
                                            if (url != null) {
                                                val playWhenReady = vod.player.getPlayWhenReady()
                                                // The forced flag is set before the decoder
                                                // configuration is applied again.
                                                vod.preferSoftwareHevc = true
                                                vod.softwareHevcFallbackAttempted = true
                                                vod.videoVisibleRealtimeMs = null
                                                vod.renderedFrameRealtimeMs = null
                                                vod.logWarning(
                                                    "zero-progress HDR stall detected buffered=" + vod.player.getBufferedPosition() +
                                                        " retrying with software HEVC decoder"
                                                )
                                                // Sends a WARN log event to the event sink under
                                                // this session's id.
                                                val event = VodSession.buildLogEntry(
                                                    "WARN",
                                                    "zero-progress HDR stall detected, retrying with software HEVC decoder"
                                                )
                                                vod.stateListener(vod.sessionLabel, mapOf("log" to event))
                                                vod.rebuildPlayer(vod.httpHeaders, vod.bufferTargetSeconds)
                                                // Playback is reset to position 0 and any pending
                                                // error is cleared before the new item is set.
                                                vod.resetPositionTracker(0L, false)
                                                vod.lastError = null
                                                // The media item is rebuilt from only the URL.
                                                // Clipping, live settings, metadata and request info
                                                // are all defaults, and a null parse result leaves
                                                // the entry without a local part.
                                                val uri: Uri? = Uri.parse(url)
                                                val localEntry = if (uri != null) {
                                                    LocalEntry(uri, null, null, Collections.EMPTY_LIST, ImmutableList.of<Nothing>(), C.TIME_UNSET)
                                                } else {
                                                    null
                                                }
                                                vod.player.setMediaItem(
                                                    MediaEntry(
                                                        "", ClippingSpec(ClippingConfiguration.Builder()), localEntry,
                                                        LiveSpec(LiveConfiguration.Builder()), MediaMetadata.EMPTY, RequestMetadata.EMPTY
                                                    )
                                                )
                                                // Prepares again and restores the playWhenReady
                                                // value captured before the rebuild.
                                                vod.player.prepare()
                                                vod.player.setPlayWhenReady(playWhenReady)
                                                vod.userPaused = !playWhenReady
                                                vod.pushState()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The on-demand ticker always re-posts, whether or not a retry happened.
                    vod.mainHandler.postDelayed(this, 350L)
                }
            }
            14 -> {
                val scrollbar = target as ScrollbarController
                val animator = scrollbar.showHideAnimator
                val state = scrollbar.animationState
                // State 1 cancels the running animator before the hide. State 2 starts the hide
                // directly, and any other state does nothing.
                if (state != 1) {
                    if (state != 2) {
                        return
                    }
                } else {
                    animator.cancel()
                }
                // Marks the state as 3 and fades from the current animated value to 0 over 500 ms.
                scrollbar.animationState = 3
                animator.setFloatValues(animator.animatedValue as Float, 0.0f)
                animator.setDuration(500L)
                animator.start()
            }
            15 -> {
                // Starts list animations that are pending. Removals start now. Moves and changes
                // start after the remove duration when there are removals. Additions wait for
                // removals plus the longer of the move and change durations.
                val recyclerView = target as RecyclerView
                val itemAnimator = recyclerView.mItemAnimator
                if (itemAnimator != null) {
                    val animator = itemAnimator as DefaultListAnimator
                    val removeDuration = animator.removeDuration
                    val removals = animator.pendingRemovals
                    val noRemovals = removals.isEmpty()
                    val moves = animator.pendingMoves
                    val noMoves = moves.isEmpty()
                    val changes = animator.pendingChanges
                    val noChanges = changes.isEmpty()
                    val additions = animator.pendingAdditions
                    val noAdditions = additions.isEmpty()
                    // Does nothing when all four pending lists are empty. The runner flag below is
                    // still cleared.
                    if (!noRemovals || !noMoves || !noAdditions || !noChanges) {
                        // Each removal fades to alpha 0 over the remove duration and is tracked in
                        // removeAnimations while its listener is attached.
                        val count = removals.size
                        var index = 0
                        while (index < count) {
                            val item = removals[index]
                            index++
                            val holder = item as RecyclerView.ViewHolder
                            val view = holder.itemView
                            val viewAnimator = view.animate()
                            // The holder is added to the running set before its animation starts.
                            animator.removeAnimations.add(holder)
                            viewAnimator.setDuration(removeDuration).alpha(0.0f)
                                .setListener(RemoveAnimationListener(animator, holder, viewAnimator, view))
                                .start()
                        }
                        removals.clear()
                        // Moves are copied into their own batch and the pending list is cleared,
                        // so new moves can collect while this batch waits to run.
                        if (!noMoves) {
                            val list = ArrayList<Any?>()
                            list.addAll(moves)
                            animator.movesList.add(list)
                            moves.clear()
                            val runner = PendingAnimationRunner(animator, list, 0)
                            // When removals exist, the batch is posted on the first item's view
                            // after the remove duration. Otherwise it runs at once.
                            if (!noRemovals) {
                                val view = (list[0] as MoveInfo).holder.itemView
                                ViewHelper.cachedField
                                view.postOnAnimationDelayed(runner, removeDuration)
                            } else {
                                runner.run()
                            }
                        }
                        // Changes are batched the same way as moves, delayed on the old holder's
                        // view when removals exist.
                        if (!noChanges) {
                            val list = ArrayList<Any?>()
                            list.addAll(changes)
                            animator.changesList.add(list)
                            changes.clear()
                            val runner = PendingAnimationRunner(animator, list, 1)
                            if (!noRemovals) {
                                val view = (list[0] as ChangeInfo).oldHolder.itemView
                                ViewHelper.cachedField
                                view.postOnAnimationDelayed(runner, removeDuration)
                            } else {
                                runner.run()
                            }
                        }
                        if (!noAdditions) {
                            val list = ArrayList<Any?>()
                            list.addAll(additions)
                            animator.additionsList.add(list)
                            additions.clear()
                            val runner = PendingAnimationRunner(animator, list, 2)
                            // Additions run at once only when nothing else is animating.
                            if (noRemovals && noMoves && noChanges) {
                                runner.run()
                            } else {
                                // The delay is the removal time plus the longer of the move and
                                // change times. For example, a remove of 120 with a move of 250
                                // and no changes waits 370 ms.
                                val removeDelay = if (noRemovals) 0L else removeDuration
                                val delay = Math.max(
                                    if (!noMoves) animator.moveDuration else 0L,
                                    if (!noChanges) animator.changeDuration else 0L
                                ) + removeDelay
                                val view = (list[0] as RecyclerView.ViewHolder).itemView
                                ViewHelper.cachedField
                                view.postOnAnimationDelayed(runner, delay)
                            }
                        }
                    }
                }
                // The posted-runner flag is cleared even without an item animator, so the
                // RecyclerView can post this task again.
                recyclerView.mPostedAnimatorRunner = false
            }
            16 -> {
                (target as StaggeredGridLayoutManager).checkForGaps()
            }
            17 -> {
                // Passes the controller's dialog to its dismiss listener.
                val dialogController = target as DialogController
                dialogController.dismissListener.onDismiss(dialogController.dialog)
            }
            18 -> {
                val fragmentNode = target as FragmentNode
                // ensureAnimationInfo is called only when the animation info already exists.
                if (fragmentNode.animationInfo != null) {
                    fragmentNode.ensureAnimationInfo()
                }
            }
            // Executes the queued transactions, passing true.
            19 -> {
                (target as FragmentManager).executePendingTransactions()
            }
            // Drains the work held by the delegate.
            20 -> (target as DelegatingTask).delegate.drain()
            21 -> ((target as ActionRef).action as DeferredAction).perform()
            22 -> {
                // Both subchannel fields are cleared before the transport is shut down with an
                // UNAVAILABLE status that describes the address change.
                val subchannel = (target as SubchannelRef).subchannel as Subchannel
                val transport = subchannel.pendingTransport
                subchannel.shutdownHandle = null
                subchannel.pendingTransport = null
                transport.shutdown(Status.UNAVAILABLE.withDescription("InternalSubchannel closed transport due to address change"))
            }
            // Moves the managed channel into idle.
            23 -> ((target as ChannelHandle).channel as ManagedChannel).enterIdle()
            24 -> {
                // Cancels the idle timer, then reprocesses the delayed transport only when work is
                // pending.
                val managedChannel = (target as IdleTimerTask).channel
                managedChannel.idleTimer.cancel()
                if (managedChannel.hasPendingWork) {
                    managedChannel.delayedTransport.reprocess()
                }
            }
            25 -> {
                // Shutdown status is delivered through the subchannel's executor instead of inline
                // on this thread.
                val subchannel = (target as SubchannelShutdownTask).subchannel
                val status = ManagedChannel.SHUTDOWN_STATUS
                subchannel.executor.execute(SubchannelStatusTask(subchannel, status, 0))
            }
            26 -> {
                // The handle to this posted task is cleared first. A new schedule happens only
                // while the state is enabled.
                val rescheduler = target as Rescheduler
                rescheduler.pendingTask = null
                if (rescheduler.state.isEnabled()) {
                    rescheduler.schedule()
                }
            }
            // Notifies the call listener that the call is ready.
            27 -> ((target as ListenerTask).listener as ClientCall.Listener<*>).onReady()
            28 -> {
                val controller = target as StreamController
                // The scheduler is released only if the controller has not been cancelled.
                if (!controller.cancelled) {
                    controller.scheduler.release()
                }
            }
            else -> {
                // Default branch for every kind not matched above. The target is treated as a
                // StreamTask, and its substream is drained through the context's StreamController.
                val task = target as StreamTask
                val controller = task.context.stream as StreamController
                val substream = task.substream
                StreamController.METADATA_KEY
                controller.drain(substream)
            }
        }
    }

    /**
     * Builds a kind 5 task.
     */
    constructor(client: SignInCoordinator?) {
        kind = 5
        // A null client throws NullPointerException here, even though the parameter type allows
        // null.
        Objects.requireNonNull(client)
        target = client
    }

    /**
     * The second argument is ignored, and the kind is always 0.
     */
    constructor(holder: PendingHolder?, ignoredKind: Int) {
        kind = 0
        target = holder
    }
}
