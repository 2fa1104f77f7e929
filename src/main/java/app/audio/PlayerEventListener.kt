/*
 * Turns player callbacks into LiveSession state changes, logs and recovery actions, and holds no
 * state of its own. Changes of playback state (onPlaybackStateChanged) drive a stall-and-gap tracker, the rebuffer
 * flags and the handling of an ended stream. Track changes (onTracksChanged) log the audio groups and may
 * schedule a pipeline rebuild. Errors (onPlayerError) record their details and send an event to eventSink,
 * then walk an ordered chain of cases: the first case that matches returns, and anything left over
 * falls through to a reconnect. Rebuild and recovery work is posted to mainHandler with the values
 * captured when the callback ran.
 */
package app.audio

import android.media.MediaCodec
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker
import app.text.PlayerText
import kotlin.math.max

class PlayerEventListener(val controller: LiveSession) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // timelineGapTracker serves as the gap tracker: its start holds the PendingStall, its times holds
        // the times of recorded gaps, and counted set to true blocks recovery.
        val gapTracker: EpisodeTracker = controller.timelineGapTracker
        // When gap tracking is off, the tracker is passed to reset() and only the shared state
        // handling below runs.
        if (!controller.shouldTrackTimelineGaps()) {
            gapTracker.reset()
        } else {
            val now = SystemClock.elapsedRealtime()
            if (playbackState != 2) {
                if (playbackState != 3) {
                    // Any state other than 2 or 3 drops a pending stall, so a later resume is
                    // never measured against it.
                    gapTracker.start = null
                } else {
                    val position = max(controller.player.getCurrentPosition(), 0L)
                    val history = gapTracker.times
                    val pending = gapTracker.start as PendingStall?
                    val gap: TimelineGap? = if (pending == null) {
                        null
                    } else {
                        // The pending stall is cleared before it is measured, so each stall yields
                        // at most one gap.
                        gapTracker.start = null
                        val stalledForMs = now - pending.startedAtMs
                        // Example: a stall began at position 10,000 at time 50,000, and state 3
                        // arrives at time 52,000 with position 17,000. Then stalledForMs is 2,000
                        // and gapMs is 17,000 - 10,000 - 2,000 = 5,000, which is at least 3,000,
                        // so the gap is recorded.
                        val gapMs = position - pending.positionMs - stalledForMs
                        if (gapMs < 3000L) {
                            null
                        } else {
                            // Only gaps from the last ten minutes count towards recurrence.
                            while (history.isNotEmpty() && now - history.first() > 600000L) {
                                history.removeFirst()
                            }
                            history.addLast(now)
                            // Recovery needs at least two gaps inside the ten-minute window. Gaps
                            // at times 0 and 300,000 leave two entries, so recovery is requested.
                            // Gaps at 0 and 700,000 drop the first entry, which leaves one, so it
                            // is not.
                            TimelineGap(gapMs, !gapTracker.counted && history.size >= 2)
                        }
                    }
                    if (gap != null) {
                        controller.logInfo("material live timeline gap gapMs=${gap.gapMs} recorded")
                        if (gap.shouldRecover) {
                            // Generation and player are captured now, so the posted recovery
                            // receives the values from the moment the gap was seen, not whatever
                            // is current when it runs.
                            val generation = controller.playerGeneration
                            val player = controller.player
                            controller.mainHandler.post {
                                controller.recoverFromTimelineGap(generation, player)
                            }
                        }
                    }
                }
            } else if (max(controller.player.getBufferedPosition() - controller.player.getCurrentPosition(), 0L) <= 100L) {
                // Buffer ran dry: remember where and when the stall began.
                val position = max(controller.player.getCurrentPosition(), 0L)
                // Only the first stall's start is kept; further state-2 callbacks during the same
                // stall do not move it.
                if (gapTracker.start as PendingStall? == null) {
                    gapTracker.start = PendingStall(position, now)
                }
            } else {
                // In state 2, more than 100 between getBufferedPosition() and getCurrentPosition() does not count as a stall, so
                // any pending stall is discarded.
                gapTracker.start = null
            }
        }
        // Any state other than 2 notifies the watchdog and resets the refill tracker's start and counted.
        if (playbackState != 2) {
            controller.watchdog.noteNonLoadingState()
            val refill: EpisodeTracker = controller.refillTracker
            refill.start = null
            refill.counted = false
        }
        if (playbackState != 2 && playbackState != 3) {
            controller.rebufferPending = false
            controller.lastProgressMs = null
            controller.clearPendingSeek()
            // State 4 while getPlayWhenReady() is true counts as an unexpected end. Nothing is scheduled once a
            // terminal stop has been issued.
            if (playbackState == 4 && controller.player.getPlayWhenReady()) {
                if (!controller.terminalStopIssued) {
                    controller.logError(
                        "live stream ENDED unexpectedly (upstream live source ended) \u2014 treating as error, scheduling reconnect",
                        null,
                    )
                    // A terminal stop happens only with MPEG-TS enabled, the per-source fallback
                    // policy and the STANDARD surface role. Every other case reconnects.
                    if (controller.mpegTsEnabled && DeviceCapabilities.usesRestPerSourceFallbackPolicy()) {
                        if (controller.surfaceRole == SurfaceRole.STANDARD) {
                            controller.terminalStop("live-source-ended-with-alternative", "SOURCE_DELIVERY_EXHAUSTED")
                        } else {
                            controller.scheduleReconnect("live-stream-ended", false)
                        }
                    } else {
                        controller.scheduleReconnect("live-stream-ended", false)
                    }
                }
            }
        } else if (playbackState != 3) {
            // State 2: rebufferPending is set when getBufferedPosition() - getCurrentPosition() is under 8,000. A difference of
            // 3,000 sets it, stamps lastProgressMs and clears the pending seek; a difference of
            // 9,000 leaves it false.
            val rebufferForMs = max(controller.player.getBufferedPosition() - controller.player.getCurrentPosition(), 0L)
            controller.rebufferPending = rebufferForMs < 8000L
            if (controller.rebufferPending) {
                controller.lastProgressMs = SystemClock.elapsedRealtime()
                controller.clearPendingSeek()
            }
        } else if (controller.rebufferPending) {
            // Reaching state 3 after a pending rebuffer clears the flag and stamps progress. State
            // 3 without a pending rebuffer changes nothing here.
            controller.rebufferPending = false
            controller.lastProgressMs = SystemClock.elapsedRealtime()
        }
        val stateName = PlayerText.playbackStateName(playbackState)
        // When currentUrl is null, the logged URL falls back to the player's getCurrentMediaItem()?.localConfiguration?.uri.
        controller.logThrottled(
            "playbackState=$stateName "
                + "isLoading=${controller.player.isLoading()} "
                + "position=${controller.player.getCurrentPosition()} "
                + "buffered=${controller.player.getBufferedPosition()} "
                + "url=${controller.currentUrl ?: controller.player.getCurrentMediaItem()?.localConfiguration?.uri}",
        )
        controller.publishIfDue()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        controller.logThrottled(
            "isPlaying=$isPlaying "
                + "state=${PlayerText.playbackStateName(controller.player.getPlaybackState())} "
                + "position=${controller.player.getCurrentPosition()} "
                + "buffered=${controller.player.getBufferedPosition()}",
        )
        // Not playing while getPlaybackState() is 3 and without a user pause is treated as becoming noisy. A
        // resume is posted after a 100 ms delay.
        if (!isPlaying &&
            controller.player.getPlaybackState() == 3 &&
            !controller.userPaused
        ) {
            controller.logInfo("audioBecomingNoisy: auto-resuming after 100ms")
            controller.mainHandler.postDelayed({ controller.resumeAfterBecomingNoisy() }, 100L)
        }
        controller.publishIfDue()
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        controller.logThrottled(
            "isLoading=$isLoading "
                + "state=${PlayerText.playbackStateName(controller.player.getPlaybackState())} "
                + "position=${controller.player.getCurrentPosition()} "
                + "buffered=${controller.player.getBufferedPosition()}",
        )
        controller.publishIfDue()
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Whenever playWhenReady turns false, for any reason, the tracker is also passed to reset().
        if (!playWhenReady) controller.timelineGapTracker.reset()
        // Reason 2 is a loss of audio focus: hold auto-resume until the user acts again.
        if (reason == 2) {
            val shouldStop = !playWhenReady
            if (!playWhenReady && !controller.manualStop) {
                controller.logInfo(
                    "playWhenReady=false reason=audioFocusLoss; gating auto-resume " +
                        "until the next deliberate playback action",
                )
            }
            // manualStop follows !playWhenReady only when the reason is 2. A reason-2 callback
            // with playWhenReady true clears it, and other reasons leave it unchanged.
            controller.manualStop = shouldStop
        }
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        if (repeatMode != 0) {
            controller.timelineGapTracker.reset()
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // onMediaItemTransition, onPositionDiscontinuity and onTracksChanged all bump sessionGeneration.
        controller.sessionGeneration += 1
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        controller.sessionGeneration += 1
    }

    override fun onTracksChanged(tracks: Tracks) {
        controller.sessionGeneration += 1
        // The names are looked up with type arguments 2 and 1 and are used only in the log line.
        val videoTrack = controller.selectedTrackName(tracks, 2)
        val audioTrack = controller.selectedTrackName(tracks, 1)
        // Codec/channel support of the audio groups (at most four groups of four tracks each).
        val audioCodecs = tracks.groups
            .filter { it.mediaTrackGroup.type == C.TRACK_TYPE_AUDIO }
            .take(4)
            .map { group ->
                (0 until group.length).take(4).map { idx ->
                    val fmt = group.getTrackFormat(idx)
                    // Known MIME strings are copied as they are, a null becomes "unknown", and any
                    // other value is logged as "other", which keeps the log values from a fixed
                    // set.
                    val mime = when (fmt.sampleMimeType) {
                        "audio/mp4a-latm" -> "audio/mp4a-latm"
                        "audio/ac3" -> "audio/ac3"
                        "audio/eac3" -> "audio/eac3"
                        "audio/eac3-joc" -> "audio/eac3-joc"
                        "audio/true-hd" -> "audio/true-hd"
                        "audio/vnd.dts" -> "audio/vnd.dts"
                        "audio/vnd.dts.hd" -> "audio/vnd.dts.hd"
                        "audio/mpeg" -> "audio/mpeg"
                        "audio/mpeg-L1" -> "audio/mpeg-L1"
                        "audio/mpeg-L2" -> "audio/mpeg-L2"
                        "audio/opus" -> "audio/opus"
                        "audio/flac" -> "audio/flac"
                        "audio/vorbis" -> "audio/vorbis"
                        "audio/raw" -> "audio/raw"
                        null -> "unknown"
                        else -> "other"
                    }
                    "mime=$mime,channels=${fmt.channelCount},rate=${fmt.sampleRate}," +
                        "selected=${group.isTrackSelected(idx)},supported=${group.isTrackSupported(idx)}"
                }
                    .let { entries ->
                        if (group.length > 4) entries + "more" else entries
                    }
                    .joinToString(prefix = "[", postfix = "]", separator = ";")
            }
            .let { groups ->
                if (tracks.groups.count { it.mediaTrackGroup.type == C.TRACK_TYPE_AUDIO } > 4) {
                    // Example result:
                    // "[[mime=audio/opus,channels=2,rate=48000,selected=true,supported=true];more]"
                    // when a fifth audio group exists. Inside a group, "more" is added when it has
                    // over four tracks.
                    groups + "more"
                } else {
                    groups
                }
            }
            .joinToString(prefix = "[", postfix = "]", separator = ";")
        controller.logInfo("tracksChanged video=$videoTrack audio=$audioTrack audioGroups=$audioCodecs")
        // tracksDirty is set on every track change, before the resolution check.
        controller.tracksDirty = true
        // Once the real resolution is known, rebuild with the matching buffer
        // configuration if the pipeline was built with the other one.
        val selVideoFormat = LiveSession.selectedVideoFormat(tracks)
        if (selVideoFormat != null && selVideoFormat.width > 0) {
            // A width of 3840 gives uhd true, and 1920 gives false. lowMemoryMode follows this on
            // every known width, even when no rebuild follows.
            val uhd = selVideoFormat.width >= 2560
            controller.lowMemoryMode = uhd
            // A rebuild is posted only if the wanted config differs from the built one and nothing
            // else is in flight: no pending rebuild, no terminal stop, no pending source switch
            // and no frame seen yet.
            if (uhd != controller.uhdSurface &&
                !controller.pendingRebuild &&
                !controller.terminalStopIssued &&
                controller.pendingSourceSwitch == null &&
                !controller.frameSeen
            ) {
                val capturedUrl = controller.currentUrl
                if (capturedUrl != null) {
                    // pendingRebuild is set before posting, so later track callbacks do not post a
                    // second rebuild. The URL and the live flag are captured for the posted call.
                    controller.pendingRebuild = true
                    val isLive = controller.player.getPlayWhenReady()
                    controller.logInfo(
                        "selected video width=${selVideoFormat.width} wants ${if (uhd) "UHD" else
                            "standard"} buffer config (built=${if (controller.uhdSurface) "UHD" else "standard"})" +
                            "; rebuilding during join",
                    )
                    controller.mainHandler.post {
                        controller.rebuildPipelineForCurrentMedium(capturedUrl, isLive)
                    }
                }
            }
        }
        controller.publishState()
    }

    override fun onPlayerError(error: PlaybackException) {
        // The code name and HTTP status are stored on the controller first, so the message, the
        // event and the published state all read the same values.
        val errorCodeName = error.getErrorCodeName()
        val httpStatus = controller.getHttpStatusCode(error)
        controller.lastErrorCode = errorCodeName
        controller.lastHttpStatus = httpStatus
        // Example: the message "Source error" with a 404 and one cause becomes "Source error
        // (ERROR_CODE_IO_BAD_HTTP_STATUS, HTTP 404) cause: IOException: reset". An empty or blank
        // message falls back to the code name.
        controller.lastErrorMessage = (
            (error.message ?: error.localizedMessage)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: errorCodeName
            )
            .let { base ->
                val details = buildList {
                    add(errorCodeName)
                    if (httpStatus != null) add("HTTP $httpStatus")
                }
                // Keep the cause chain so codec/surface failures can be told apart
                // from media-source failures.
                val causes = buildList {
                    var cause: Throwable? = error.cause
                    var depth = 0
                    // At most four causes are walked, each message is cut to 200 characters, and a
                    // cause with no message shows only its class name.
                    while (cause != null && depth < 4) {
                        val message = cause.message
                            ?.trim()
                            ?.take(200)
                            ?.takeIf { it.isNotEmpty() }
                        add(
                            if (message == null) {
                                cause.javaClass.simpleName
                            } else {
                                "${cause.javaClass.simpleName}: $message"
                            },
                        )
                        if (cause is MediaCodec.CodecException) {
                            add("diagnosticInfo=${cause.diagnosticInfo}")
                        }
                        cause = cause.cause
                        depth++
                    }
                }.takeIf { it.isNotEmpty() }
                // With no cause chain the suffix is empty, so the text ends right after the
                // parenthesis.
                val causeText = causes?.joinToString(prefix = " cause: ", separator = " <- ") ?: ""
                "$base (${details.joinToString(", ")})$causeText"
            }
        // Statuses for which the URL fallback is left to Dart: everything except
        // 408, 429 and 5xx.
        fun dartLivenessFallbackWindowPermits(status: Int?): Boolean =
            when {
                // Examples: a 404 or a null status permits the fallback, while 408, 429 and 503 do
                // not.
                status == null -> true
                status == 408 || status == 429 -> false
                status in 500..599 -> false
                else -> true
            }
        // 3002: malformed manifest.
        val dartLivenessFallbackPermitted =
            error.errorCode == 3002 ||
                (
                    errorCodeName == "ERROR_CODE_IO_BAD_HTTP_STATUS" &&
                        !controller.frameSeen &&
                        (
                            !DeviceCapabilities.usesRestPerSourceFallbackPolicy() ||
                                controller.surfaceRole != SurfaceRole.STANDARD ||
                                dartLivenessFallbackWindowPermits(httpStatus)
                            )
                    )

        // The eligibility flag is ready before the event is sent. A bad status before the first
        // frame is refused only when the per-source policy, the STANDARD role and a 408, 429 or
        // 5xx status all apply together.
        controller.logError(
            "player error code=$errorCodeName " +
                "httpStatus=${httpStatus ?: "none"} message=${controller.lastErrorMessage ?: "unknown"}",
            error,
        )
        // The event is sent before any case below runs, so Dart sees every error, including the
        // ones resolved locally.
        controller.eventSink.invoke(
            controller.sessionId,
            mapOf(
                "error" to controller.lastErrorMessage?.let { LogFormatter.format(it) },
                "errorCodeName" to errorCodeName,
                "httpStatus" to httpStatus,
                "dartUrlFallbackEligible" to dartLivenessFallbackPermitted,
                "log" to LiveSession.errorLogEntry("player error: ${controller.lastErrorMessage ?: errorCodeName}"),
            ),
        )
        // 1002: behind live window.
        if (error.errorCode == 1002) {
            val now = SystemClock.elapsedRealtime()
            val previous = controller.bufferStartMs
            // Resnapping is throttled to once per 30,000 ms. Example: a first 1002 at time 100,000
            // resnaps. A second at 120,000 (20,000 later) falls through to reconnect and leaves
            // bufferStartMs at 100,000, so a third at 140,000 resnaps again.
            if (previous == null || now - previous > 30000L) {
                controller.bufferStartMs = now
                controller.logInfo(
                    "behind live window; resnapping to live edge",
                )
                // The error fields are cleared so the published state no longer reports an error
                // after the resnap.
                controller.lastErrorMessage = null
                controller.lastErrorCode = null
                controller.lastHttpStatus = null
                controller.player.seekTo(
                    controller.player.getCurrentMediaItemIndex(), C.TIME_UNSET,
                )
                controller.player.prepare()
                controller.publishState()
                return
            }
            controller.logInfo("behind live window again within 30s; falling through to reconnect")
        }
        // A 3002 never reaches the reconnect below.
        if (error.errorCode == 3002) {
            controller.logInfo(
                "malformed live manifest; leaving URL-form fallback to Dart",
            )
            controller.publishState()
            return
        }
        // Preview players leave reconnecting to the next settled focus.
        if (controller.profile != PlaybackProfile.STANDARD) {
            controller.logInfo(
                "preview player error $errorCodeName; leaving reconnect to the next settled focus",
            )
            controller.publishState()
            return
        }
        // 2000: unspecified IO error. A playlist reset in the cause chain ends the
        // session instead of rebuilding the same source.
        if (
            DeviceCapabilities.usesRestPerSourceFallbackPolicy() &&
            controller.profile == PlaybackProfile.STANDARD &&
            controller.surfaceRole == SurfaceRole.STANDARD &&
            controller.mpegTsEnabled &&
            controller.frameSeen &&
            error.errorCode == 2000
        ) {
            var cause: Throwable? = error
            var depth = 0
            var isTypedPlaylistReset = false
            // The error itself and up to seven of its causes are checked for an HlsPlaylistTracker.PlaylistResetException.
            while (cause != null && depth < 8) {
                if (cause is HlsPlaylistTracker.PlaylistResetException) {
                    isTypedPlaylistReset = true
                    break
                }
                cause = cause.cause
                depth++
            }
            if (isTypedPlaylistReset) {
                controller.terminalStop(
                    "hls-playlist-reset",
                    "SOURCE_DELIVERY_EXHAUSTED",
                )
                controller.publishState()
                return
            }
        }
        // 1003: timeout. Surface-detach/release timeouts point to a hung pipeline;
        // the second one in an episode stops for good.
        if (error.errorCode == 1003) {
            var cause: Throwable? = error
            var depth = 0
            var detachSignal = false
            // The error and up to four causes are checked, with messages compared in lower case.
            while (cause != null && depth < 5) {
                val message = (cause.message ?: "").lowercase()
                if (
                    message.contains("detaching surface timed out") ||
                    message.contains("release timed out")
                ) {
                    detachSignal = true
                    break
                }
                cause = cause.cause
                depth++
            }
            if (detachSignal) {
                controller.hungPipelineSignals += 1
                // The first detach signal logs and falls through to the reconnect. The second,
                // while hungPipelineSignals has not been reset, stops for good.
                if (controller.hungPipelineSignals >= 2) {
                    controller.logError(
                        "hung playback pipeline confirmed (signal ${controller.hungPipelineSignals} this episode) \u2014 terminal stop instead of further same-layer retries",
                        null,
                    )
                    controller.terminalStop(
                        "hung-pipeline:$errorCodeName",
                        "RECONNECT_EXHAUSTED",
                    )
                    controller.publishState()
                    return
                }
                controller.logInfo(
                    "hung-pipeline signal 1/2 (surface-detach/release timeout); allowing one rebuild cycle",
                )
            }
        }
        // This return comes after the 1003 check, so a hung pipeline is still counted even when
        // Dart would take the fallback.
        if (dartLivenessFallbackPermitted) {
            controller.logInfo(
                "bad HTTP status before first frame; leaving URL fallback to Dart",
            )
            controller.publishState()
            return
        }
        // After rendered frames a 4xx status (except 408/429) first reprepares the
        // current player once; when it recurs, the URL form is rotated.
        if (
            errorCodeName == "ERROR_CODE_IO_BAD_HTTP_STATUS" &&
            controller.frameSeen &&
            DeviceCapabilities.usesRestPerSourceFallbackPolicy() &&
            controller.surfaceRole == SurfaceRole.STANDARD
        ) {
            val state: SourceEpisodeState = controller.sourceState
            val now = SystemClock.elapsedRealtime()
            // The decision is taken under the lock on sourceState, so concurrent errors read and
            // stamp firstPermanentStatusAt consistently. Statuses outside 4xx, or equal to 408 or 429, yield null.
            val decision: PermanentStatusDecision? = synchronized(state) {
                if (httpStatus != null && httpStatus in 400..499 && httpStatus != 408 && httpStatus != 429) {
                    // Any permanent 4xx clears healthySince. The first such error stamps firstPermanentStatusAt and reprepares; a
                    // later one, while firstPermanentStatusAt is still set, stops with RECONNECT_EXHAUSTED.
                    state.healthySince = null
                    if (state.firstPermanentStatusAt != null) {
                        PermanentStatusDecision.ROTATE_URL_FORM
                    } else {
                        state.firstPermanentStatusAt = now
                        PermanentStatusDecision.REPREPARE_CURRENT_PLAYER
                    }
                } else {
                    null
                }
            }
            when (decision) {
                PermanentStatusDecision.REPREPARE_CURRENT_PLAYER -> {
                    controller.logInfo(
                        "permanent HTTP status after rendered frames; reprepare current player once",
                    )
                    controller.scheduleReconnect("player-error:$errorCodeName", true)
                    controller.publishState()
                    return
                }
                PermanentStatusDecision.ROTATE_URL_FORM -> {
                    controller.logError(
                        "recurring permanent HTTP status after rendered frames; rotate URL form instead of repeating same-source rebuilds",
                        null,
                    )
                    controller.terminalStop(
                        "recurring-permanent-http",
                        "RECONNECT_EXHAUSTED",
                    )
                    controller.publishState()
                    return
                }
                null -> {}
            }
        }
        // This is the default for every error that no case above returned on.
        controller.scheduleReconnect("player-error:$errorCodeName", false)
        controller.publishState()
    }
}
