/*
 * Turns player analytics callbacks into log lines and counters on a VodSession. Load start, retry,
 * completion and error are logged with URI, track type and data type. Video format changes feed
 * the session's observed frame rate, and decoder initialisation is logged. Dropped frames, audio
 * underruns and first-frame renders update session counters, and the dropped-frame and first-frame
 * handlers also send a log entry to the session's state listener under its label.
 */
package app.audio

import android.os.Build
import android.os.SystemClock
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.io.IOException

internal class PlayerAnalyticsListener(private val player: VodSession) : AnalyticsListener {
    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
        player.logError(
            "load error uri=${loadEventInfo.uri} wasCanceled=$wasCanceled trackType=${mediaLoadData.trackType} dataType=${mediaLoadData.dataType} format=${Format.toLogString(mediaLoadData.trackFormat)}",
            error,
        )
    }

    override fun onLoadStarted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        retryCount: Int,
    ) {
        val uri = loadEventInfo.uri
        val trackType = mediaLoadData.trackType
        val dataType = mediaLoadData.dataType
        // A nonzero retry count is logged as a warning and skips the start message, so only the
        // first attempt is reported as started.
        if (retryCount > 0) {
            player.logWarning("load retry retryCount=$retryCount uri=$uri trackType=$trackType dataType=$dataType")
            return
        }
        player.logInfo("load started uri=$uri trackType=$trackType dataType=$dataType format=${Format.toLogString(mediaLoadData.trackFormat)}")
    }

    override fun onLoadCompleted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
        player.logInfo("load completed uri=${loadEventInfo.uri} bytes=${loadEventInfo.bytesLoaded} trackType=${mediaLoadData.trackType} dataType=${mediaLoadData.dataType}")
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        // Only finite, positive frame rates are passed on; any other value is reported as null.
        player.observeVideoFrameRate(format.frameRate.takeIf { it.isFinite() && it > 0f }?.toDouble(), "videoInputFormatChanged")
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
    ) {
        player.logInfo("video decoder initialized name=$decoderName initMs=$initializedTimestampMs softwareHevcPreferred=${player.preferSoftwareHevc}")
    }

    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long,
    ) {
        // Zero or negative counts are ignored, so the running total only grows.
        if (droppedFrames <= 0) return
        player.droppedVideoFrames += droppedFrames
        // Tone mapping is reported as in use only when it is enabled, the HDR-safe renderer is set
        // and the device runs below Android 12 (API S).
        val toneMappingWillBeUsed = DeviceCapabilities.isToneMappingEnabled() && player.hdrSafeRenderer && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        val tracks = player.player.getCurrentTracks()
        player.logWarning(
            "dropped video frames=$droppedFrames elapsedMs=$elapsedMs hdrSafeRenderer=${player.hdrSafeRenderer} openGlToneMap=$toneMappingWillBeUsed surfaceAttached=${player.surfaceAttached} observedFps=${player.fallbackFrameRate ?: "-"} video=${Format.toLogString(VodSession.selectedVideoFormat(tracks))}",
        )
        player.stateListener.invoke(
            player.sessionLabel,
            mapOf("log" to VodSession.buildLogEntry("WARN", "dropped video frames=$droppedFrames elapsedMs=$elapsedMs")),
        )
    }

    override fun onAudioUnderrun(eventTime: AnalyticsListener.EventTime, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {
        // Each callback counts as one underrun, and the buffer sizes are not recorded.
        player.audioUnderruns = player.audioUnderruns + 1
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        player.firstFrameCallbackCount += 1
        player.lastFirstFrameRealtimeMs = SystemClock.elapsedRealtime()
        // renderedFrameRealtimeMs keeps the first render time, while lastFirstFrameRealtimeMs is
        // overwritten on every callback.
        if (player.renderedFrameRealtimeMs == null) {
            player.renderedFrameRealtimeMs = SystemClock.elapsedRealtime()
        }
        player.markSelectedVideoVisible("renderedFirstFrame")
        player.logInfo("first frame rendered renderTimeMs=$renderTimeMs output=${output.javaClass.simpleName}")
        player.stateListener.invoke(
            player.sessionLabel,
            mapOf("log" to VodSession.buildLogEntry("INFO", "first frame rendered renderTimeMs=$renderTimeMs")),
        )
        // State is pushed last, so listeners receive the updated counters and timestamps.
        player.pushState()
    }
}
