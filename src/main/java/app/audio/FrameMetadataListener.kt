/*
 * Turns per-frame video metadata into frame-rate estimates and progress bookkeeping for either a
 * LiveSession (kind 0) or a VodSession. Both branches keep the previous presentation time and a
 * window of up to 12 frame deltas, and they estimate from timestamps at most once per second. Live
 * rates are arbitrated by priority under the frameRateArbiter lock and posted to the main handler. VOD
 * rates are handed to observeVideoFrameRate.
 */
package app.audio

import android.media.MediaFormat
import android.os.SystemClock
import androidx.media3.common.Format
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import app.audio.tasks.VideoFrameRunnable
import app.audio.util.estimateFrameRate
import kotlin.math.abs
import kotlin.math.max

internal class FrameMetadataListener(
    private val kind: Int,
    private val target: Any,
) : VideoFrameMetadataListener {
    override fun onVideoFrameAboutToBeRendered(
        presentationTimeUs: Long,
        releaseTimeNs: Long,
        format: Format,
        mediaFormat: MediaFormat?,
    ) {
        // Kind 0 always returns inside its branch; any other kind falls through to the VodSession
        // code below.
        when (kind) {
            0 -> {
                val session = target as LiveSession
                session.onFirstFrameRendered("metadata", null)
                val previousPts = session.lastFramePtsUs
                // lastFramePtsUs holds the previous frame's presentation time in microseconds
                // here.
                session.lastFramePtsUs = presentationTimeUs
                if (previousPts == null) return

                val deltaUs = presentationTimeUs - previousPts
                if (deltaUs <= 0L) return
                // Only gaps of 15 to 100 ms enter the window, about 66.7 down to 10 fps; a 40,000
                // µs gap at 25 fps is kept. A gap over 100 ms clears the window so older deltas do
                // not skew the estimate.
                if (deltaUs < 15_000L || deltaUs > 100_000L) {
                    if (deltaUs > 100_000L) session.frameDeltasUs.clear()
                    return
                }

                if (session.frameDeltasUs.size >= 12) session.frameDeltasUs.removeFirst()
                session.frameDeltasUs.addLast(deltaUs)
                val now = SystemClock.elapsedRealtime()
                // lastFrameRateEstimateMs records the last estimation run, limiting runs to one per second
                // of real time.
                if (now - session.lastFrameRateEstimateMs < 1_000L) return
                session.lastFrameRateEstimateMs = now

                val mediaFormatRate =
                    mediaFormat?.takeIf { it.containsKey(MediaFormat.KEY_FRAME_RATE) }?.let { source ->
                        runCatching { source.getFloat(MediaFormat.KEY_FRAME_RATE).toDouble() }
                            .recoverCatching { source.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble() }
                            .getOrNull()
                    }
                val tracker = session.frameRateArbiter
                val formatRate = format.frameRate.toDouble()
                val timestampRate = estimateFrameRate(session.frameDeltasUs.toList())
                // Only a candidate of at least the accepted priority that moves the rate by 0.05 or more is reported.
                val candidate =
                    synchronized(tracker) {
                        // The first non-null candidate wins, in this order: format (3), codec
                        // media format (2), timestamps (1).
                        val observed =
                            tracker.observeCandidate(
                                formatRate,
                                "videoFrameMetadata.format",
                                sourcePriority = 3,
                            )
                                ?: tracker.observeCandidate(
                                    mediaFormatRate,
                                    "videoFrameMetadata.mediaFormat",
                                    sourcePriority = 2,
                                )
                                ?: tracker.observeCandidate(
                                    timestampRate,
                                    "videoFrameMetadata.timestamps",
                                    sourcePriority = 1,
                                )
                        if (observed != null && observed.sourcePriority >= tracker.acceptedPriority) {
                            val lastRate = tracker.lastFrameRate
                            if (lastRate == null || !(abs(lastRate - observed.frameRate) < 0.05)) {
                                tracker.acceptedPriority = observed.sourcePriority
                                tracker.lastFrameRate = observed.frameRate
                                return@synchronized VideoFrameRateObservation(
                                    observed.frameRate,
                                    observed.source,
                                    observed.sourcePriority,
                                    tracker.generation,
                                )
                            }
                            // A near-identical rate still raises acceptedPriority, which stops a
                            // later lower-priority source from displacing it. Example: last 25.0
                            // and observed 25.03 reports nothing but locks in priority 3.
                            tracker.acceptedPriority = max(tracker.acceptedPriority, observed.sourcePriority)
                        }
                        null
                    } ?: return
                val rounded = candidate.frameRate
                if (!rounded.isFinite() || rounded !in 10.0..240.0) return
                val source = candidate.source
                val generation = candidate.generation
                // The lock was released after choosing the candidate, so the generation is checked
                // again before posting.
                val isCurrent =
                    synchronized(session.frameRateArbiter) { generation == session.frameRateArbiter.generation }
                if (!isCurrent) return
                val previous = session.smoothedFrameRate
                // The update is skipped when the smoothed rate is already within 0.05; otherwise
                // it is posted to the main handler.
                if (previous == null || !(abs(previous - rounded) < 0.05)) {
                    session.mainHandler.post(
                        FrameRateUpdateTask(session, generation, rounded, source),
                    )
                }
                return
            }
            else -> Unit
        }

        val session = target as VodSession
        val now = SystemClock.elapsedRealtime()
        // When presentation time advances more than 2 s of real time after the last advance, a gap
        // is recorded starting 2 s after that advance. Example: last advance at 10,000 ms and now
        // 13,500 ms records 12,000. lastProgressRealtimeMs moves only on an advance.
        synchronized(session.positionTracker) {
            val prev = session.positionTracker.lastPresentationUs
            session.positionTracker.lastPresentationUs = presentationTimeUs
            if (prev != null && presentationTimeUs > prev) {
                val lastRt = session.positionTracker.lastProgressRealtimeMs
                if (lastRt != null && now > lastRt + 2_000L) {
                    session.positionTracker.settleAt(lastRt + 2_000L)
                }
                session.positionTracker.lastProgressRealtimeMs = now
            }
        }
        session.frameMetadataCallbackCount += 1
        session.frameMetadataRealtimeMs = SystemClock.elapsedRealtime()
        // The runnable is posted on every frame until the video counts as visible and no surface
        // bind is pending.
        if (session.videoVisibleRealtimeMs == null || session.surfaceBindPending) {
            session.mainHandler.post(VideoFrameRunnable(19, session, format))
        }
        // Unlike the live branch, every source goes straight to observeVideoFrameRate: the format
        // rate on every frame, and the timestamp and codec rates once per second.
        session.observeVideoFrameRate(
            format.frameRate.takeIf { it.isFinite() && it > 0f }?.toDouble(),
            "videoFrameMetadata.format",
        )

        val prevPtsUs = session.lastPtsUs
        session.lastPtsUs = presentationTimeUs
        if (prevPtsUs == null) return
        val dtUs = presentationTimeUs - prevPtsUs
        if (dtUs <= 0) return
        // These are the same 15–100 ms window and clearing rules as the live branch, applied to
        // the VOD session's own frameDeltasUs.
        if (dtUs < 15_000L || dtUs > 100_000L) {
            if (dtUs > 100_000L) session.frameDeltasUs.clear()
            return
        }
        if (session.frameDeltasUs.size >= 12) session.frameDeltasUs.removeFirst()
        session.frameDeltasUs.addLast(dtUs)
        val now2 = SystemClock.elapsedRealtime()
        // lastFrameRateEstimateMs acts as the time of the last timestamp estimate, limiting it and the
        // media-format read to once per second.
        if (now2 - session.lastFrameRateEstimateMs < 1_000L) return
        session.lastFrameRateEstimateMs = now2
        session.observeVideoFrameRate(
            estimateFrameRate(session.frameDeltasUs.toList()),
            "videoFrameMetadata.timestamps",
        )
        val mediaFormatRate =
            mediaFormat?.takeIf { it.containsKey(MediaFormat.KEY_FRAME_RATE) }?.let { source ->
                runCatching { source.getFloat(MediaFormat.KEY_FRAME_RATE).toDouble() }
                    .recoverCatching { source.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble() }
                    .getOrNull()
            }
        session.observeVideoFrameRate(mediaFormatRate, "videoFrameMetadata.mediaFormat")
    }
}
