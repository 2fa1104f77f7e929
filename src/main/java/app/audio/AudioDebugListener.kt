/*
 * Listens to analytics callbacks for one player and passes what it sees to a shared LiveSession
 * host. Most audio events become single-line key=value log entries. Rendered output, dropped
 * frames, decoder changes and completed loads update fields and counters on the host. Each entry
 * records whether this listener's own player is still host.player, since the two can differ. The
 * render gate is reopened on rendered output and read under its lock on sink timestamp errors,
 * where a large gap posts a DiscontinuityHandoffTask to the host handler.
 */
package app.audio

import android.os.SystemClock
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import app.playback.PlaybackStateNames
import java.io.IOException

/**
 * Keeps the player it was attached to so every callback can compare it by identity with
 * host.player; all state it changes lives on host.
 */
class AudioDebugListener(
    private val player: Player,
    private val host: LiveSession
) : AnalyticsListener {
        override fun onRenderedFirstFrame(
            eventTime: AnalyticsListener.EventTime,
            output: Any,
            durationUs: Long
        ) {
            // The gate is reopened only when the event came from the current player and its period
            // resolves to a position; closed is written under the gate's lock because
            // onAudioSinkError reads closed and suspended under the same lock.
            if (player === host.player && host.currentPeriodPosition(eventTime) != null) {
                host.frameSeen = true
                val gate = host.renderGate
                synchronized(gate) {
                    gate.closed = false
                }
            }
            // Runs even when the check above fails, so the host is told of every rendered output
            // along with its durationUs.
            host.onFirstFrameRendered("analytics", durationUs)
        }

        override fun onAudioUnderrun(
            eventTime: AnalyticsListener.EventTime,
            bufferSize: Int,
            bufferSizeMs: Long,
            elapsedSinceLastFeedMs: Long
        ) {
            // The pre-increment stores the new total on the host and logs it, so the first
            // underrun logs count=1.
            val count = ++host.audioUnderruns
            val epoch = host.sourceEpoch
            val snapshotMs = eventTime.realtimeMs
            val sameSnapshotPlayer = player === host.player
            val snapshotPeriod = eventTime.mediaPeriodId
            val hasSnapshotPeriod = snapshotPeriod != null
            // True only when the event names a period and it equals the period its own snapshot
            // held as current; a null period gives false.
            val matchesSnapshotCurrentPeriod =
                snapshotPeriod != null && snapshotPeriod == eventTime.currentMediaPeriodId
            // These reads use the live host.player, not the event snapshot, so they can describe a
            // newer player than the one that raised the underrun.
            val playing = host.player.isPlaying
            val state = PlaybackStateNames.describe(host.player.playbackState)
            // Negative differences are clamped: bufferedPosition 10_000 with currentPosition
            // 10_200 gives -200, which is logged as 0.
            val bufferAheadMs = (host.player.bufferedPosition - host.player.currentPosition)
                .coerceAtLeast(0)
            host.logInfo(
                buildString {
                    append("audioUnderrun")
                    append(" currentSourceEpoch=").append(epoch)
                    append(" eventRealtimeMs=").append(snapshotMs)
                    append(" count=").append(count)
                    append(" originatingPlayerIsCurrent=").append(sameSnapshotPlayer)
                    append(" eventPeriodKnown=").append(hasSnapshotPeriod)
                    append(" eventPeriodMatchesSnapshotCurrent=").append(matchesSnapshotCurrentPeriod)
                    append(" bufferSizeBytes=").append(bufferSize)
                    append(" bufferSizeMs=").append(bufferSizeMs)
                    append(" elapsedSinceLastFeedMs=").append(elapsedSinceLastFeedMs)
                    append(" playing=").append(playing)
                    append(" state=").append(state)
                    append(" bufferAheadMs=").append(bufferAheadMs)
                }
            )
        }

        override fun onAudioInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?
        ) {
            host.logInfo(
                buildString {
                    append("audioInputFormat")
                    append(" currentSourceEpoch=").append(host.sourceEpoch)
                    append(" eventRealtimeMs=").append(eventTime.realtimeMs)
                    append(" originatingPlayerIsCurrent=").append(player === host.player)
                    append(" mime=").append(format.sampleMimeType)
                    append(" channels=").append(format.channelCount)
                    append(" sampleRate=").append(format.sampleRate)
                    // Without a reuse evaluation, -1 and 0 are logged for the result and discard
                    // reasons.
                    append(" reuseResult=").append(decoderReuseEvaluation?.result ?: -1)
                    append(" discardReasons=").append(decoderReuseEvaluation?.discardReasons ?: 0)
                }
            )
        }

        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializationDurationMs: Long
        ) {
            host.videoDecoderName = decoderName
        }

        override fun onLoadCompleted(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData
        ) {
            // Loads of data type 1 log their task, byte count and duration; only type 4 loads,
            // checked below, touch the manifest counters.
            if (mediaLoadData.dataType == 1) {
                host.logInfo(
                    "mediaLoadCompleted taskId=${loadEventInfo.loadTaskId}" +
                        " bytes=${loadEventInfo.bytesLoaded}" +
                        " durationMs=${loadEventInfo.loadDurationMs}"
                )
            }
            if (mediaLoadData.dataType != 4) return
            // The refresh time comes from SystemClock.elapsedRealtime at callback time, not from
            // the event's realtimeMs.
            host.manifestLoadCount++
            host.lastManifestRefreshMs = SystemClock.elapsedRealtime()
        }

        override fun onAudioDecoderReleased(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String
        ) {
            host.logInfo(
                buildString {
                    append("audioDecoderLifecycle")
                    append(" state=released")
                    append(" currentSourceEpoch=").append(host.sourceEpoch)
                    append(" eventRealtimeMs=").append(eventTime.realtimeMs)
                    append(" originatingPlayerIsCurrent=").append(player === host.player)
                    append(" codec=").append(decoderName)
                }
            )
        }

        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long
        ) {
            host.logInfo(
                buildString {
                    append("audioDecoderLifecycle")
                    append(" state=initialized")
                    append(" currentSourceEpoch=").append(host.sourceEpoch)
                    append(" eventRealtimeMs=").append(eventTime.realtimeMs)
                    append(" originatingPlayerIsCurrent=").append(player === host.player)
                    append(" codec=").append(decoderName)
                    append(" initializedTimestampMs=").append(initializedTimestampMs)
                    append(" durationMs=").append(initializationDurationMs)
                }
            )
        }

        override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
            // Only AudioSink.UnexpectedDiscontinuityException carries media and system times; any other sink error is
            // ignored.
            val cap = audioSinkError as? AudioSink.UnexpectedDiscontinuityException ?: return
            val gate = host.renderGate
            val mediaTimeUs = cap.actualPresentationTimeUs
            val systemTimeUs = cap.expectedPresentationTimeUs
            var gap: Long? = null
            // Only a gap of at least 3 s counts, and only while the render gate is open and not suspended.
            synchronized(gate) {
                if (!gate.closed && !gate.suspended &&
                    mediaTimeUs >= 0L && systemTimeUs >= 0L && mediaTimeUs > systemTimeUs
                ) {
                    // For example, media 5_500_000 us and system 2_000_000 us give 3_500_000 us,
                    // stored as 3500 ms; a 2_900_000 us gap leaves gap null and the method
                    // returns.
                    val gapUs = mediaTimeUs - systemTimeUs
                    if (gapUs >= 3_000_000L) {
                        gap = gapUs / 1000L
                    }
                }
            }
            // The lock is already released here, before the period lookup and the host checks
            // below.
            val gapMs = gap ?: return
            val eventPeriod = host.currentPeriodPosition(eventTime) ?: return
            // Only recover on the player that is current.
            if (player !== host.player) return
            // The handoff is built now, so it captures sourceEpoch, player, currentUrl, period and
            // sessionGeneration as they stand at this error, and the task posted to host.handler
            // runs later with those values.
            if (host.isTsStallRecoverable()) {
                host.mainHandler.post(
                    DiscontinuityHandoffTask(
                        host,
                        host.sourceEpoch,
                        host.player,
                        host.currentUrl,
                        eventPeriod,
                        host.sessionGeneration,
                        gapMs
                    )
                )
            }
        }

        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime,
            droppedFrames: Int,
            elapsedMs: Long
        ) {
            // Adds to a running total on the host; nothing here resets it.
            host.droppedVideoFrames += droppedFrames
        }

        override fun onLoadError(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
            error: IOException,
            wasCanceled: Boolean
        ) {
            // When debug logging is off the method returns at once, so the HTTP status lookup does
            // not run either.
            if (!DebugLogging.isEnabled()) return
            val dataSpec = loadEventInfo.dataSpec
            host.logInfo(
                buildString {
                    append("liveLoadError")
                    append(" dataType=").append(mediaLoadData.dataType)
                    append(" taskId=").append(loadEventInfo.loadTaskId)
                    // A null status from the host is logged as unknown.
                    append(" httpStatus=").append(host.getHttpStatusCode(error) ?: "unknown")
                    append(" position=").append(dataSpec.position)
                    append(" length=").append(dataSpec.length)
                    append(" bytesLoaded=").append(loadEventInfo.bytesLoaded)
                    append(" loadDurationMs=").append(loadEventInfo.loadDurationMs)
                    append(" wasCanceled=").append(wasCanceled)
                    append(" errorClass=").append(error::class.java.simpleName)
                }
            )
        }
    }
